/*
 * Times a fixed progress run of 30 steps at 25 ms each, 750 ms in all. jump() must be polled. When
 * the last step is reached it stores the target as the last result and sends frame 239. showResult
 * records a result without sending anything.
 */
package com.ralranor.ui.listener;

import com.ralranor.client.Client;

public class UpgradeSystemListener {

	private static final int STEPS = 30;
	private static final int STEP_MS = 25;

	private boolean jumping;
	private int step;
	private int targetIndex = -1;
	private long lastStep;

	private int lastResult = -1;
	private long lastResultTime;

	public void init(int winningIndex) {
		init(winningIndex, false);
	}

	public void init(int winningIndex, boolean skip) {
		targetIndex = winningIndex;
		jumping = true;
		step = skip ? STEPS : 0;
		lastStep = System.currentTimeMillis();
	}

	public void showResult(int winningIndex) {
		jumping = false;
		lastResult = winningIndex;
		lastResultTime = System.currentTimeMillis();
	}

	public void jump() {
		if (!jumping) {
			return;
		}
		final long now = System.currentTimeMillis();
		// lastStep moves forward by whole steps rather than jumping to now, so a late poll catches
		// up without drift; a poll 60 ms late adds 2 steps.
		while (step < STEPS && now - lastStep >= STEP_MS) {
			step++;
			lastStep += STEP_MS;
		}
		if (step >= STEPS) {
			onFinish();
		}
	}

	private void onFinish() {
		jumping = false;
		lastResult = targetIndex;
		lastResultTime = System.currentTimeMillis();
		Client.stream.createFrame(239);
		Client.stream.writeWord(targetIndex);
	}

	public boolean isJumping() {
		return jumping;
	}

	public int getPercentage() {
		// While running, step 15 gives 15 * 100 / 30 = 50; once stopped it reports 100 if a result
		// is held, otherwise 0.
		return jumping ? step * 100 / STEPS : lastResult >= 0 ? 100 : 0;
	}

	public int getLastResult() {
		return lastResult;
	}

	public long getLastResultTime() {
		return lastResultTime;
	}

	public void clearResult() {
		if (!jumping) {
			lastResult = -1;
		}
	}
}
