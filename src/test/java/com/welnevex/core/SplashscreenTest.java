/*
 * The GL10 proxy keeps a set of enabled caps and client states, the last colour, and each array's
 * stride and buffer. At glDrawArrays it asserts that texturing and both client arrays are on and
 * reads four vertices from each array. The test then expects one white triangle fan over the whole
 * clip space, with t = 0 along the top edge.
 */
package com.welnevex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The splash quad, against a GL10 that keeps the state a driver would hold at glDrawArrays: what
 * is enabled, the colour and the arrays as GL reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

	// What GL reads of a 2-float array: vertex i starts stride bytes after vertex i - 1
	static float[] read(FloatBuffer buffer, int stride, int count) {
		// A stride of 0 means tightly packed, which is two floats apart; otherwise stride is in
		// bytes, so a 16-byte stride steps 4 floats.
		int step = (stride == 0) ? 2 : stride / 4;
		float[] values = new float[count * 2];
		for (int i = 0; i < count; i++) {
			// The absolute get reads from index 0 whatever position the buffer was left at.
			values[2 * i] = buffer.get(i * step);
			values[2 * i + 1] = buffer.get(i * step + 1);
		}
		return values;
	}

	@Test
	public void theBitmapIsDrawnOnOneQuadOverTheWholeScreen() {
		Set<Object> enabled = new HashSet<Object>();
		float[][] drawn = new float[3][];
		int[] mode = new int[1];
		Object[] pointers = new Object[4];
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "glEnable": case "glEnableClientState":   enabled.add(args[0]); break;
						case "glDisable": case "glDisableClientState": enabled.remove(args[0]); break;
						// Returns texture name 1 for the single name asked for.
						case "glGenTextures":   ((int[]) args[1])[0] = 1; break;
						case "glColor4f":       drawn[0] = new float[] { (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3] }; break;
						case "glVertexPointer":   pointers[0] = args[2]; pointers[1] = args[3]; break;
						case "glTexCoordPointer": pointers[2] = args[2]; pointers[3] = args[3]; break;
						case "glDrawArrays":
							mode[0] = (Integer) args[0];
							assertTrue(enabled.contains(GL10.GL_TEXTURE_2D));
							assertTrue(enabled.contains(GL10.GL_VERTEX_ARRAY));
							assertTrue(enabled.contains(GL10.GL_TEXTURE_COORD_ARRAY));
							drawn[1] = read((FloatBuffer) pointers[1], (Integer) pointers[0], 4);
							drawn[2] = read((FloatBuffer) pointers[3], (Integer) pointers[2], 4);
							break;
					}
					// Calls that return int answer 0 and every other call answers null.
					return (method.getReturnType() == int.class) ? 0 : null;
				});
		therunactivity activity = Robolectric.buildActivity(therunactivity.class).setup().get();
		splashscreen splash = new splashscreen(activity, "splash.png");
		// The test supplies a 4x4 bitmap through m_bitmap before setSize.
		splash.m_bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		splash.setSize(gl, 800, 480);

		splash.update(gl);

		assertEquals(GL10.GL_TRIANGLE_FAN, mode[0]);
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, drawn[0], 0);
		// The corners (-1,-1), (-1,1), (1,1), (1,-1) fill clip space whatever the 800x480 size,
		// and texture corner (0,0) sits at (-1,1), the top-left.
		assertArrayEquals(new float[] { -1, -1, -1, 1, 1, 1, 1, -1 }, drawn[1], 0);
		assertArrayEquals(new float[] { 0, 1, 0, 0, 1, 0, 1, 1 }, drawn[2], 0);
	}
}
