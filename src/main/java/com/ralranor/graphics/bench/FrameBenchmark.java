package com.ralranor.graphics.bench;

import com.ralranor.client.Client;
import com.ralranor.client.ClientSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * <p>Times frames while a benchmark runs, optionally holding the camera on a saved scene.
 *
 * <p>Each recorded frame stores the interval between frame starts, the time from
 * {@link #frameStart} to {@link #frameEnd}, and the scene drawing time bracketed by
 * {@link #sceneStart}/{@link #sceneEnd}. A run ends on the clock, not on a frame count. Results go to
 * the {@code bench} directory as a per-frame CSV, a screenshot and a line in {@code summary.csv}.
 */
public final class FrameBenchmark {

	/**
	 * IDLE means no timing; SETTLING waits out the settle deadline; RECORDING stores a sample each
	 * frame until recordEnd.
	 */
	private enum State {
		IDLE, SETTLING, RECORDING
	}

	private static final File DIRECTORY = new File("bench");

	private static final int DEFAULT_SECONDS = 30;
	private static final int MAX_SECONDS = 600;

	/** How long a freshly applied scene settles before recording. */
	private static final long SETTLE_NANOS = 6_000_000_000L;

	/** How long after a {@code tele} to wait before closing interfaces. */
	private static final long CLOSE_PANEL_NANOS = 2_000_000_000L;

	private static final long NANOS_PER_MS = 1_000_000L;

	private static final CameraScenes scenes = new CameraScenes(DIRECTORY);

	/** The camera is ours between {@code SETTLING} and {@code RECORDING}, and free the rest of the time. */
	private static State state = State.IDLE;

	/** Non-null while the camera is held on a scene. */
	private static CameraScenes.Scene heldScene;

	private static final Deque<CameraScenes.Scene> queue = new ArrayDeque<>();
	private static int queueSeconds;

	private static String label;
	private static int seconds;

	/** Deadlines and marks on the {@link System#nanoTime()} clock. */
	private static long settleUntil;
	private static long closeInterfacesAt;
	private static long recordStart;
	private static long recordEnd;

	private static long frameStartTime;
	private static long lastFrameStart;
	private static long sceneStartTime;
	private static long sceneTime;

	/**
	 * Parallel arrays indexed by count; all three grow together, doubling when full.
	 */
	private static long[] intervals = new long[4096];
	private static long[] frames = new long[4096];
	private static long[] sceneFrames = new long[4096];
	private static int count;

	private FrameBenchmark() {
	}

	/**
	 * Opens a frame.
	 */
	public static void frameStart() {
		// With no run and no held scene every hook is a no-op, so the client pays nothing outside
		// benchmarks.
		if (state == State.IDLE && heldScene == null) {
			return;
		}
		long now = System.nanoTime();

		Client client = Client.instance;
		if (heldScene != null) {
			// Reapplied every frame, which is what holds the camera against user input while a
			// scene is held.
			client.setBenchmarkCamera(heldScene.yaw, heldScene.pitch, heldScene.zoom);
		}
		// Close interfaces once the teleport has had time to land.
		if (closeInterfacesAt != 0L && now >= closeInterfacesAt) {
			closeInterfacesAt = 0L;
			client.clearTopInterfaces();
		}

		// A manual run sets settleUntil to 0, so it starts recording on the very next frame.
		if (state == State.SETTLING && now >= settleUntil) {
			beginRecording(now);
		}
		frameStartTime = now;
		// Reset per frame because sceneEnd adds to it; several scene passes in one frame sum.
		sceneTime = 0L;
	}

	/**
	 * Brackets scene drawing. Accumulates, so a frame may hold several.
	 */
	public static void sceneStart() {
		if (state == State.RECORDING) {
			sceneStartTime = System.nanoTime();
		}
	}

	public static void sceneEnd() {
		if (state == State.RECORDING) {
			// A sceneEnd whose sceneStart came before recording began would measure from a stale
			// mark.
			sceneTime += System.nanoTime() - sceneStartTime;
		}
	}

	/**
	 * Closes a frame and records its timings, finishing the run once its time is up.
	 */
	public static void frameEnd() {
		if (state != State.RECORDING) {
			return;
		}
		long now = System.nanoTime();
		// The first recorded frame has no predecessor, so it is skipped, and count is one less
		// than the frames drawn.
		if (lastFrameStart != 0L) {
			if (count == frames.length) {
				int length = count * 2;
				intervals = Arrays.copyOf(intervals, length);
				frames = Arrays.copyOf(frames, length);
				sceneFrames = Arrays.copyOf(sceneFrames, length);
			}
			// The interval is from the previous frame's start to this one's, so it includes time
			// outside frameStart and frameEnd.
			intervals[count] = frameStartTime - lastFrameStart;
			frames[count] = now - frameStartTime;
			sceneFrames[count] = sceneTime;
			count++;
		}
		lastFrameStart = frameStartTime;

		// Checked after storing, so the frame that crosses the deadline is still counted.
		if (now >= recordEnd) {
			finish(now);
		}
	}

	/**
	 * Handles a benchmark command from chat.
	 *
	 * @return {@code true} if {@code line} was a benchmark command and is not to be sent to the server.
	 */
	public static boolean handleCommand(String line) {
		String[] args = line.trim().split("\\s+");
		String command = args[0].toLowerCase(Locale.ROOT);
		try {
		// parseSeconds throws NumberFormatException for both non-numbers and out-of-range values,
		// caught below as one message.
		switch (command) {
			case "::bench":
				// Stopping while settling discards the run, and the queue with it; stopping while
				// recording writes what was measured.
				if (args.length > 1 && args[1].equalsIgnoreCase("stop")) {
					if (state == State.RECORDING) {
						// Finish rather than discard, so what was measured is not lost.
						queue.clear();
						finish(System.nanoTime());
					} else {
						stopAll("Benchmark stopped.");
					}
					return true;
				}
				startRun(null, args.length > 1 ? parseSeconds(args[1]) : DEFAULT_SECONDS,
						args.length > 2 ? args[2] : "manual");
				return true;
			case "::benchmode":
				benchMode(args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "");
				return true;
			case "::camscene":
				camscene(args);
				return true;
			case "::benchscene": {
				if (args.length < 2) {
					say("Usage: ::benchscene <name> [seconds]");
					return true;
				}
				CameraScenes.Scene scene = scenes.get(args[1]);
				if (scene == null) {
					say("No scene called " + args[1] + ". Save one with ::camscene save <name>.");
					return true;
				}
				startRun(scene, args.length > 2 ? parseSeconds(args[2]) : DEFAULT_SECONDS, scene.name);
				return true;
			}
			case "::benchall":
				benchAll(args.length > 1 ? parseSeconds(args[1]) : DEFAULT_SECONDS);
				return true;
			default:
				return false;
		}
		} catch (NumberFormatException badSeconds) {
			say("Seconds must be a whole number from 1 to " + MAX_SECONDS + ".");
			return true;
		}
	}

	private static void camscene(String[] args) {
		if (args.length < 2) {
			say("Usage: ::camscene save <name> | <name> | list | delete <name> | release");
			return;
		}
		String sub = args[1].toLowerCase(Locale.ROOT);
		try {
			if (sub.equals("save") && args.length > 2) {
				Client client = Client.instance;
				CameraScenes.Scene scene = scenes.save(args[2],
						client.getPlayerWorldX(), client.getPlayerWorldY(), client.plane,
						client.getCameraYaw(), client.getCameraPitch(), Client.clientZoom);
				say("Saved scene " + scene);
			} else if (sub.equals("list")) {
				List<CameraScenes.Scene> list = scenes.all();
				say(list.isEmpty() ? "No saved scenes." : list.size() + " scenes:");
				for (CameraScenes.Scene scene : list) {
					say("  " + scene);
				}
			} else if (sub.equals("delete") && args.length > 2) {
				say(scenes.delete(args[2]) ? "Deleted scene " + args[2] + "." : "No scene called " + args[2] + ".");
			} else if (sub.equals("release")) {
				if (state != State.IDLE) {
					say("A benchmark is running; use ::bench stop.");
				} else {
					heldScene = null;
					say("Camera released.");
				}
			} else {
				// Any other word is taken as a scene name, so a scene called "list" or "release"
				// cannot be viewed this way.
				CameraScenes.Scene scene = scenes.get(args[1]);
				if (scene == null) {
					say("No scene called " + args[1] + ".");
				} else {
					// Viewing a scene is the same as benchmarking one without timing it.
					goTo(scene);
					say("Holding scene " + scene.name + ". ::camscene release frees the camera.");
				}
			}
		} catch (IOException save) {
			say("Could not save scenes: " + save.getMessage());
		}
	}

	/**
	 * Switches the client to another window mode.
	 */
	private static void benchMode(String mode) {
		// Mode numbers 0, 1 and 2 match those settingsColumns reads back from Client.clientSize.
		int size = mode.equals("fixed") ? 0 : mode.equals("resizable") ? 1 : mode.equals("fullscreen") ? 2 : -1;
		if (size < 0) {
			say("Usage: ::benchmode fixed | resizable | fullscreen");
			return;
		}
		if (state != State.IDLE) {
			say("A benchmark is running; use ::bench stop first.");
			return;
		}
		Client.instance.toggleSize(size);
	}

	private static void benchAll(int secondsEach) {
		if (state != State.IDLE) {
			say("A benchmark is already running.");
			return;
		}
		List<CameraScenes.Scene> list = scenes.all();
		if (list.isEmpty()) {
			say("No saved scenes. Save some with ::camscene save <name>.");
			return;
		}
		queue.clear();
		queue.addAll(list);
		queueSeconds = secondsEach;
		say("Benchmarking " + list.size() + " scenes, " + secondsEach + " s each (about "
				+ (list.size() * (secondsEach + SETTLE_NANOS / 1_000_000_000L)) + " s).");
		// The list was checked non-empty, so first is never null.
		CameraScenes.Scene first = queue.poll();
		startRun(first, secondsEach, first.name);
	}

	private static void startRun(CameraScenes.Scene scene, int runSeconds, String runLabel) {
		if (state != State.IDLE) {
			say("A benchmark is already running.");
			return;
		}
		label = runLabel.replaceAll("[^A-Za-z0-9_-]", "_");
		seconds = runSeconds;

		if (scene != null) {
			goTo(scene);
			state = State.SETTLING;
			settleUntil = System.nanoTime() + SETTLE_NANOS;
			say("Loading scene " + scene.name + ", then recording " + seconds + " s.");
		} else {
			// Already on it: nothing to teleport to, nothing to settle for.
			state = State.SETTLING;
			// Zero is always in the past on the nanoTime clock as used here, so the next
			// frameStart begins recording.
			settleUntil = 0L;
			say("Recording " + seconds + " s. Keep the camera still.");
		}
	}

	/**
	 * Holds the camera on a scene, sending a {@code tele} first when the player is not on its tile.
	 */
	private static void goTo(CameraScenes.Scene scene) {
		Client client = Client.instance;
		// Teleport only when off the tile, so holding a scene in place sends nothing to the
		// server.
		boolean needsTeleport = client.getPlayerWorldX() != scene.x
				|| client.getPlayerWorldY() != scene.y
				|| client.plane != scene.plane;
		if (needsTeleport) {
			client.sendServerCommand("tele " + scene.x + " " + scene.y + " " + scene.plane);
			// Interfaces are closed two seconds later from frameStart, giving the teleport time to
			// land.
			closeInterfacesAt = System.nanoTime() + CLOSE_PANEL_NANOS;
		}
		heldScene = scene;
	}

	private static void beginRecording(long now) {
		// A scene that could not be teleported to is still timed, after a warning.
		if (heldScene != null) {
			Client client = Client.instance;
			boolean onTile = client.getPlayerWorldX() == heldScene.x
					&& client.getPlayerWorldY() == heldScene.y
					&& client.plane == heldScene.plane;
			if (!onTile) {
				say("@red@Not on the scene's tile (teleport needs a staff account); recording anyway.");
			}
		}
		state = State.RECORDING;
		count = 0;
		lastFrameStart = 0L;
		recordStart = now;
		// seconds is an int multiplied by a long literal, so 600 s gives 600,000,000,000 ns
		// without int overflow.
		recordEnd = now + seconds * 1_000_000_000L;
	}

	private static void finish(long now) {
		// Measured from recording start, not summed frames, so the time before the first stored
		// frame is included.
		double duration = (now - recordStart) / 1_000_000_000.0;
		Result result = new Result(label,
				java.util.Arrays.copyOf(intervals, count),
				java.util.Arrays.copyOf(frames, count),
				java.util.Arrays.copyOf(sceneFrames, count),
				duration);

		// Taken before the state change, from the frame that ended the run.
		BufferedImage shot = Client.instance.captureGameScreen();
		// Idle before anything else, so the next run can start while its predecessor is written.
		state = State.IDLE;

		say(result.chatLine());
		write(result, shot);

		// The next queued scene starts at once; heldScene stays set, so the camera is not released
		// between scenes.
		CameraScenes.Scene next = queue.poll();
		if (next != null) {
			startRun(next, queueSeconds, next.name);
		} else {
			// Release the camera.
			heldScene = null;
		}
	}

	private static void stopAll(String reason) {
		queue.clear();
		state = State.IDLE;
		heldScene = null;
		say(reason);
	}

	private static int parseSeconds(String arg) {
		int value = Integer.parseInt(arg);
		if (value < 1 || value > MAX_SECONDS) {
			throw new NumberFormatException(arg);
		}
		return value;
	}

	private static void say(String text) {
		Client.instance.pushMessage(text, 0, "");
	}

	/**
	 * Writes the per-frame CSV, the screenshot and the summary line on a background thread.
	 */
	private static void write(Result result, BufferedImage shot) {
		// Second resolution: two runs with the same label finishing within one second would share
		// file names.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		// Captured now, not when the thread runs: a queued run may write after the next has resized.
		String settings = settingsColumns(shot);

		Thread writer = new Thread(() -> {
			try {
				if (!DIRECTORY.isDirectory() && !DIRECTORY.mkdirs()) {
					throw new IOException("Could not create " + DIRECTORY.getAbsolutePath());
				}
				String base = result.label + "-" + stamp;

				try (PrintWriter out = new PrintWriter(new FileWriter(new File(DIRECTORY, base + ".csv")))) {
					out.println("frame,interval_ms,draw_ms,scene_ms");
					for (int i = 0; i < result.frames.length; i++) {
						out.printf(Locale.ROOT, "%d,%.3f,%.3f,%.3f%n", i,
								ms(result.intervals[i]), ms(result.frames[i]), ms(result.scenes[i]));
					}
				}
				if (shot != null) {
					ImageIO.write(shot, "png", new File(DIRECTORY, base + ".png"));
				}

				File summary = new File(DIRECTORY, "summary.csv");
				// The header is written only when the file is new, so changing HEADER leaves older
				// files with the old columns.
				boolean fresh = !summary.isFile();
				try (PrintWriter out = new PrintWriter(new FileWriter(summary, true))) {
					if (fresh) {
						out.println("time,label,mode,width,height,view_distance,hd_textures,fog,"
								+ Result.HEADER);
					}
					out.println(stamp + "," + result.label + "," + settings
							+ "," + result.csvColumns());
				}
				System.out.println("[Bench] " + result.chatLine() + " -> " + new File(DIRECTORY, base).getAbsolutePath());
			} catch (IOException e) {
				System.err.println("[Bench] Could not write results: " + e);
			}
		}, "bench-writer");
		// Daemon, so an unfinished write does not keep the client from exiting and may be lost.
		writer.setDaemon(true);
		writer.start();
	}

	private static String settingsColumns(BufferedImage shot) {
		String mode = Client.clientSize == 0 ? "fixed" : Client.clientSize == 1 ? "resizable" : "fullscreen";
		// The screenshot size is preferred so the row matches the image saved with it.
		int width = shot == null ? Client.clientWidth : shot.getWidth();
		int height = shot == null ? Client.clientHeight : shot.getHeight();
		return mode + "," + width + "," + height
				+ "," + ClientSettings.drawDistance()
				+ "," + Client.getOption("hd_tex")
				+ "," + (ClientSettings.showFog == 1);
	}

	private static double ms(long nanos) {
		return (double) nanos / NANOS_PER_MS;
	}

	/**
	 * The timings of one run, from which every statistic is derived.
	 */
	static final class Result {

		static final String HEADER = "seconds,frames,avg_fps,low1_fps,interval_p50_ms,"
				+ "interval_p99_ms,draw_mean_ms,draw_p50_ms,draw_p95_ms,draw_p99_ms,draw_max_ms,"
				+ "scene_mean_ms,scene_p99_ms";

		final String label;
		final long[] intervals;
		final long[] frames;
		final long[] scenes;
		final double duration;

		Result(String label, long[] intervals, long[] draws, long[] scenes, double duration) {
			this.label = label;
			this.intervals = intervals;
			this.frames = draws;
			this.scenes = scenes;
			this.duration = duration;
		}

		/** Frames drawn divided by the time taken to draw them. */
		double avgFps() {
			// Zero duration gives 0 rather than infinity.
			return duration <= 0.0 ? 0.0 : frames.length / duration;
		}

		/** The mean of the worst one percent of frame intervals, as frames per second. */
		double low1Fps() {
			if (intervals.length == 0) {
				return 0.0;
			}
			long[] sorted = intervals.clone();
			java.util.Arrays.sort(sorted);
			// At least one interval is used, so fewer than 100 frames report the single worst; 250
			// intervals average the worst 2.
			int worst = Math.max(1, sorted.length / 100);
			long sum = 0;
			for (int i = sorted.length - worst; i < sorted.length; i++) {
				sum += sorted[i];
			}
			// Integer division drops sub-nanosecond remainders before converting to ms.
			double meanMs = ms(sum / worst);
			return meanMs <= 0.0 ? 0.0 : 1000.0 / meanMs;
		}

		String chatLine() {
			if (frames.length == 0) {
				return label + ": no frames recorded.";
			}
			return String.format(Locale.ROOT,
					"%s: %.1f FPS (1%% low %.1f), draw %.2f ms (p99 %.2f), scene %.2f ms",
					label, avgFps(), low1Fps(), ms(mean(frames)), ms(percentile(frames, 99)),
					ms(mean(scenes)));
		}

		String csvColumns() {
			return String.format(Locale.ROOT,
					"%.1f,%d,%.2f,%.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f",
					duration, frames.length, avgFps(), low1Fps(),
					ms(percentile(intervals, 50)), ms(percentile(intervals, 99)),
					ms(mean(frames)), ms(percentile(frames, 50)), ms(percentile(frames, 95)),
					ms(percentile(frames, 99)), ms(percentile(frames, 100)),
					ms(mean(scenes)), ms(percentile(scenes, 99)));
		}

		static long mean(long[] values) {
			if (values.length == 0) {
				return 0L;
			}
			long sum = 0L;
			for (long v : values) {
				sum += v;
			}
			// The long sum holds any realistic run; the mean is truncated to whole nanoseconds.
			return sum / values.length;
		}

		/**
		 * @param p 0 to 100, nearest-rank
		 */
		static long percentile(long[] values, int p) {
			if (values.length == 0) {
				return 0L;
			}
			long[] sorted = values.clone();
			java.util.Arrays.sort(sorted);
			// Nearest-rank: p99 of 50 values is rank ceil(49.5) = 50, the maximum; p of 0 is
			// clamped to rank 1, the minimum.
			int rank = (int) Math.ceil((p / 100.0) * sorted.length);
			return sorted[Math.min(sorted.length, Math.max(1, rank)) - 1];
		}
	}
}
