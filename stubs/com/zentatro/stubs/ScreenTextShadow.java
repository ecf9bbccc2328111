/*
 * Stand-in for the GL display: Robolectric draws no GL, so this records each line of text the
 * renderer lays out in the current frame (then lays it out as usual), for the host and the tests
 * to read what the screen shows.
 */
package com.zentatro.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.zentatro.render.SpriteRenderer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SpriteRenderer.class)
public class ScreenTextShadow {
	private static final List<String> frame = new ArrayList<>();

	@RealObject
	private SpriteRenderer realRenderer;

	@Resetter
	public static synchronized void reset() {
		frame.clear();
	}

	/** The lines of text of the frame drawn last. */
	public static synchronized List<String> shown() {
		return new ArrayList<>(frame);
	}

	@Implementation
	protected void resetBatch() {
		synchronized (ScreenTextShadow.class) {
			frame.clear();
		}
		reflector(RendererReflector.class, realRenderer).resetBatch();
	}

	@Implementation
	protected void drawText(String text, float x, float y, float height) {
		synchronized (ScreenTextShadow.class) {
			frame.add(text);
		}
		reflector(RendererReflector.class, realRenderer).drawText(text, x, y, height);
	}

	@ForType(SpriteRenderer.class)
	interface RendererReflector {
		@Direct
		void resetBatch();

		@Direct
		void drawText(String text, float x, float y, float height);
	}
}
