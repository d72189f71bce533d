/*
 * The chooser is built asking for 8 bits each of red, green and blue, no alpha and a 24-bit depth.
 * Each fallback step calls Egl.eglChooseConfig, which filters its list through Config.matches.
 * Every config that comes back and passes the chooser's own checks goes to Factory.createContext,
 * which records it and fails. The single test compares that record, in order, against the fallback
 * sequence the chooser is expected to walk.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chooser that GameGLSurfaceView sets, against an EGL that answers from a list of configs as a
 * driver would: sizes are minimums, the NV depth encoding is a requirement. No EGLContext can be
 * made in this host (the class needs the platform's native EGL), so every context creation fails
 * here and the test reads which configs were tried, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class GLES2ConfigChooserTest {

	/**
	 * Holds one config's ES level, depth size, alpha size and nonlinear flag; any other colour
	 * size reads 8 and stencil reads 0.
	 */
	static class Config extends EGLConfig {
		Config(int es, int depth, boolean nonLinear, int alpha) {
			m_es = es;
			m_depth = depth;
			m_nonLinear = nonLinear;
			m_alpha = alpha;
		}

		int attrib(int name) {
			switch (name) {
				case EGL10.EGL_DEPTH_SIZE:   return m_depth;
				case EGL10.EGL_ALPHA_SIZE:   return m_alpha;
				case EGL10.EGL_STENCIL_SIZE: return 0;
				default:                     return 8;
			}
		}

		/**
		 * Walks name/value pairs up to EGL_NONE. A renderable-type value of 0x40 is met only by ES
		 * 3 configs, and any other value only by configs that are not ES 3. The attribute 0x30E2
		 * is met only by nonLinear configs. Every other value is a minimum: es3Depth16 fails a
		 * depth-24 ask, since 16 < 24.
		 */
		boolean matches(int[] attribs) {
			for (int i = 0; attribs[i] != EGL10.EGL_NONE; i += 2) {
				if (attribs[i] == EGL10.EGL_RENDERABLE_TYPE) {
					if ((attribs[i + 1] == 0x40) != (m_es == 3)) return false;
				} else if (attribs[i] == 0x30E2) {
					if (!m_nonLinear) return false;
				} else if (attrib(attribs[i]) < attribs[i + 1]) {
					return false;
				}
			}
			return true;
		}

		final int m_es, m_depth, m_alpha;
		final boolean m_nonLinear;
	}

	static class Egl implements EGL10 {
		Egl(Config... configs) { m_configs = configs; }

		/**
		 * Sets count to the number of matches and, when configs is non-null, copies the first size
		 * matches in list order; found.get throws if size exceeds that count.
		 */
		public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
			List<Config> found = new ArrayList<Config>();
			for (Config c : m_configs) {
				if (c.matches(attribs)) found.add(c);
			}
			for (int i = 0; configs != null && i < size; i++) configs[i] = found.get(i);
			count[0] = found.size();
			return true;
		}
		/**
		 * The cast means config must be one of this Egl's Config objects.
		 */
		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			value[0] = ((Config) config).attrib(attribute);
			return true;
		}
		public int eglGetError() { return EGL10.EGL_SUCCESS; }

		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] v) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int r) { return null; }
		public EGLDisplay eglGetDisplay(Object n) { return null; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object b) { return false; }

		final Config[] m_configs;
	}

	/**
	 * Records every config offered and returns null, so no creation succeeds and the chooser keeps
	 * falling back.
	 */
	static class Factory extends GameGLSurfaceView.GLES2ContextFactory {
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			m_tried.add(config);
			return null;
		}

		final List<EGLConfig> m_tried = new ArrayList<EGLConfig>();
	}

	@Test
	public void depth24FallsBackTo16NonLinearThen16LinearThenES2AndColourMustMatch() {
		Config es3Depth16 = new Config(3, 16, false, 0);
		Config es3Depth16NonLinear = new Config(3, 16, true, 0);
		Config es3Depth24Alpha8 = new Config(3, 24, false, 8);
		Config es2Depth24 = new Config(2, 24, false, 0);
		Factory factory = new Factory();
		// Trace: at ES 3 depth 24 only es3Depth24Alpha8 matches, and it is never tried because its
		// alpha of 8 differs from the 0 asked. Depth 16 nonlinear finds es3Depth16NonLinear. Depth
		// 16 linear finds es3Depth16, then es3Depth16NonLinear, in list order. At ES 2, es2Depth24
		// is tried at depth 24 and again at the depth-16 linear step, since it is not nonLinear.
		GameGLSurfaceView.GLES2ConfigChooser chooser = new GameGLSurfaceView.GLES2ConfigChooser(8, 8, 8, 0, 24, 0, factory);
		Egl egl = new Egl(es3Depth16, es3Depth16NonLinear, es3Depth24Alpha8, es2Depth24);

		// Once every attempt has failed, chooseConfig is expected to end in
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> chooser.chooseConfig(egl, null));
		assertEquals(asList(es3Depth16NonLinear, es3Depth16, es3Depth16NonLinear, es2Depth24, es2Depth24),
				factory.m_tried);
	}
}
