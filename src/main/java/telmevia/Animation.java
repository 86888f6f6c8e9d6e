/*
 * Plays keyframe animations for a Sprite. frames is indexed by sequence, then frame, then byte.
 * play picks a sequence, advance steps its timing once per tick, and draw blits the current
 * frame's parts.
 */
package telmevia;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	public int frameIndex = 0, sequence = 0;
	int frameTicks = 0;
	public boolean visible = true, loop = true;
	public String name = "", label = "";
	public byte[][][] frames = null;
	public Sprite sprite = null;
	public boolean paused = false;

	/**
	 * The copy shares the frames and sprite references and starts with default playback state.
	 */
	public final Animation copy() {
		Animation animation = new Animation();
		animation.sprite = sprite;
		animation.label = label;
		animation.name = name;
		animation.frames = frames;
		return animation;
	}

	public final void play(int index, boolean repeat) {
		sequence = index;
		frameTicks = 0;
		frameIndex = 0;
		loop = repeat;
		paused = false;
	}

	public final void advance() {
		if (frames[sequence] != null) {
			if (paused) {
				return;
			}

			// The first byte of a frame is its duration in ticks
			++frameTicks;
			// A frame lasts its duration plus one tick, because the test is strictly greater. For
			// example, duration 2 advances on the third tick.
			if (frameTicks > frames[sequence][frameIndex][0]) {
				++frameIndex;
				frameTicks = 0;
			}

			if (frameIndex >= frames[sequence].length) {
				if (loop) {
					frameIndex = 0;
					return;
				}

				// Without looping, playback holds on the last frame.
				frameIndex = frames[sequence].length - 1;
			}
		}

	}

	public final void draw(Graphics g, int x, int y) {
		if (frames != null && visible) {
			if (frames[sequence] == null) {
				return;
			}

			if (frames[sequence][frameIndex] == null) {
				return;
			}

			// Each part is four bytes: cell, x offset, y offset, flip flags
			for (int i = 1; i < frames[sequence][frameIndex].length; i += 4) {
				// The cell is read unsigned and the offsets as signed bytes. Flag bits 0 and 1
				// select horizontal and vertical flip.
				sprite.draw(g, frames[sequence][frameIndex][i] & 255, frames[sequence][frameIndex][i + 1] + x, frames[sequence][frameIndex][i + 2] + y, (frames[sequence][frameIndex][i + 3] & 1) != 0, (frames[sequence][frameIndex][i + 3] & 2) != 0);
			}
		}

	}
}
