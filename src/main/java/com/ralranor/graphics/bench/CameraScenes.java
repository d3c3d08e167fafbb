package com.ralranor.graphics.bench;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * <p>A scene is a camera view: where the player stands and how the benchmark frames it. Scenes are
 * stored in {@code scenes.properties} inside the given directory, one line per scene, as plain text.
 */
public final class CameraScenes {

	/** One saved view: a tile, a direction, and a zoom. */
	public static final class Scene {

		/**
		 * Scene names are the property keys, so a name holds no '=', ':' or whitespace in a form
		 * that survives a later load unless Properties escapes it on store.
		 */
		public final String name;
		public final int x;
		public final int y;
		public final int plane;
		public final int yaw;
		public final int pitch;
		public final int zoom;

		Scene(String name, int x, int y, int plane, int yaw, int pitch, int zoom) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.plane = plane;
			this.yaw = yaw;
			this.pitch = pitch;
			this.zoom = zoom;
		}

		/**
		 * Must stay the inverse of decode: six comma-separated integers in this order, e.g.
		 * 3200,3200,0,512,256,600.
		 */
		String encode() {
			return x + "," + y + "," + plane + "," + yaw + "," + pitch + "," + zoom;
		}

		/**
		 * Returns null, never throws, for a value without exactly six fields or with a non-integer
		 * field, so one bad line cannot break get or all.
		 */
		static Scene decode(String name, String value) {
			// A trailing comma yields five parts, since split drops trailing empty strings, and
			// the value is rejected.
			String[] parts = value.split(",");
			if (parts.length != 6) {
				return null;
			}
			try {
				return new Scene(name,
						Integer.parseInt(parts[0].trim()),
						Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()),
						Integer.parseInt(parts[3].trim()),
						Integer.parseInt(parts[4].trim()),
						Integer.parseInt(parts[5].trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		@Override
		public String toString() {
			return name + " (" + x + ", " + y + ", " + plane + ", yaw " + yaw
					+ ", pitch " + pitch + ", zoom " + zoom + ")";
		}
	}

	private final File file;

	public CameraScenes(File directory) {
		file = new File(directory, "scenes.properties");
	}

	public Scene get(String name) {
		String value = load().getProperty(name);
		return value == null ? null : Scene.decode(name, value);
	}

	/**
	 * Sorted by name so listings and a benchall queue run in a stable order; undecodable entries
	 * are skipped silently.
	 */
	public List<Scene> all() {
		Properties properties = load();
		List<String> names = new ArrayList<>(properties.stringPropertyNames());
		Collections.sort(names);
		List<Scene> scenes = new ArrayList<>();
		for (String name : names) {
			Scene scene = Scene.decode(name, properties.getProperty(name));
			if (scene != null) {
				scenes.add(scene);
			}
		}
		return scenes;
	}

	/**
	 * Saves the camera as it is now, overwriting any scene of the same name.
	 */
	public Scene save(String name, int x, int y, int plane, int yaw, int pitch, int zoom) throws IOException {
		Scene scene = new Scene(name, x, y, plane, yaw, pitch, zoom);
		Properties properties = loadForWrite();
		properties.setProperty(name, scene.encode());
		store(properties);
		return scene;
	}

	public boolean delete(String name) throws IOException {
		Properties properties = loadForWrite();
		if (properties.remove(name) == null) {
			return false;
		}
		store(properties);
		return true;
	}

	/**
	 * An unreadable or missing file yields an empty set: callers see no scenes rather than an
	 * error.
	 */
	private Properties load() {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.err.println("[Bench] Could not read " + file + ": " + e);
			}
		}
		return properties;
	}

	/**
	 * Like load, but a read failure is thrown so a later store cannot replace the saved scenes.
	 */
	private Properties loadForWrite() throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	private void store(Properties properties) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Could not create " + parent);
		}
		// Truncates and rewrites the file; a failure part way can leave it short.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Benchmark camera scenes: name=x,y,plane,yaw,pitch,zoom");
		}
	}
}
