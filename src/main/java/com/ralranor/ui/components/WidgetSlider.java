package com.ralranor.ui.components;

import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.util.MathUtils;

public class WidgetSlider {

	private final float minValue, maxValue;
	private float value;

	private final int sliderWidth;
	private final Sprite background, handle;
	private boolean moving = false;

	// True when built from the shared settings slider sprites.
	private final boolean themed;

	public WidgetSlider(int minValue, int maxValue, int defaultValue, Sprite background, Sprite handle) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = defaultValue;
		this.background = background;
		this.handle = handle;
		this.sliderWidth = background.myWidth;
		this.themed = false;
	}

	/**
	 * Slider using the settings slider track, fill and knob sprites.
	 */
	public WidgetSlider(int minValue, int maxValue, int defaultValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = defaultValue;
		this.background = SettingsAssets.sliderTrack;
		this.handle = SettingsAssets.sliderKnob;
		this.sliderWidth = background.myWidth;
		this.themed = true;
	}

	/** Visible height, so rows can be laid out off the actual artwork. */
	public int getHeight() {
		return themed ? handle.myHeight : background.myHeight;
	}

	public void render(int xPos, int yPos) {
		render(xPos, yPos, false);
	}

	public void render(int xPos, int yPos, boolean hovered) {
		if (!themed) {
			background.drawSprite(xPos, yPos);
			int handlePos = (int) MathUtils.map(value, minValue, maxValue, 0f, sliderWidth - (handle.myWidth / 2f));
			handle.drawSprite(xPos + handlePos, yPos - 1);
			return;
		}
		// Draw the track, then the fill up to the knob, then the knob.
		int knobLeft = xPos + knobLeft();
		// The track is centred vertically on the taller knob.
		int trackY = yPos + (handle.myHeight - background.myHeight) / 2;
		background.drawAdvancedSprite(xPos, trackY);
		// The current clip is saved so it can be restored after the fill is clipped to the knob's
		// centre.
		int clipTop = DrawingArea.clipTop, clipBottom = DrawingArea.clipBottom;
		int clipLeft = DrawingArea.clipLeft, clipRight = DrawingArea.clipRight;
		// The fill ends at the knob's centre.
		DrawingArea.setDrawingArea(clipBottom, clipLeft,
			Math.min(clipRight, knobLeft + handle.myWidth / 2), clipTop);
		SettingsAssets.sliderFill.drawAdvancedSprite(xPos, trackY);
		DrawingArea.setDrawingArea(clipBottom, clipLeft, clipRight, clipTop);
		(hovered ? SettingsAssets.sliderKnobHover : handle).drawAdvancedSprite(knobLeft, yPos);
	}

	private int knobLeft() {
		// A zero range (min equal to max) divides by zero; the result then relies on the clamp
		// below.
		float nt = (value - minValue) / (maxValue - minValue);
		nt = Math.max(0f, Math.min(1f, nt));
		// The knob's left edge spans 0 to width minus knob width, so it never overhangs the track
		// end.
		return Math.round(nt * (sliderWidth - handle.myWidth));
	}

	public void handleSlider(int mouseX) {
		setMoving(true);
		if (themed) {
			// Knob contact maps to the span the knob can actually travel, so
			// the endpoints are reachable.
			float nt = (mouseX - handle.myWidth / 2f) / (sliderWidth - handle.myWidth);
			nt = Math.max(0f, Math.min(1f, nt));
			value = minValue + (maxValue - minValue) * nt;
			return;
		}
		// Unthemed sliders are not clamped, so a mouse outside the track yields values beyond the
		// range.
		this.value = MathUtils.map(mouseX, 0f, sliderWidth - 1, minValue, maxValue);
	}

	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean val) {
		moving = val;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
