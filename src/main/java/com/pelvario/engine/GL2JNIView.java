package com.pelvario.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's OpenGL ES 2 view. Its EGL config follows GL2JNILib's view settings as they stand
 * when the view is made; its renderer and touches call the engine's GL entry points on the GL
 * thread.
 */
public class GL2JNIView extends GLSurfaceView {
	/**
	 * EGL attribute values that EGL10 does not define.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
	private static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
	private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
	/**
	 * Asks for an OpenGL ES 2 context; the view's context and every loader context use it.
	 */
	private static final int[] CONTEXT_ATTRIBS = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

	private final ContextFactory m_contextFactory = new ContextFactory();
	/** Loader contexts by index, each {EGLContext, EGLSurface}, shared with the view's context. */
	private final SparseArray<Object[]> m_loaderContexts = new SparseArray<Object[]>();

	public GL2JNIView(Context context, boolean translucent) {
		super(context);
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextFactory(m_contextFactory);
		setEGLConfigChooser(new ConfigChooser(translucent));
		setRenderer(new Renderer());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		int first = 0;
		int last = event.getPointerCount() - 1;
		// A secondary pointer going down or up reports only that pointer; every other action
		// reports all of them. Example: with three fingers down and the second lifting, only index
		// 1 is sent.
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			first = last = event.getActionIndex();
		}
		for (int i = first; i <= last; ++i) {
			// Coordinates are truncated to whole pixels and copied out now, because the runnable
			// reads them later on the GL thread.
			final int x = (int) event.getX(i);
			final int y = (int) event.getY(i);
			final int id = event.getPointerId(i);
			queueEvent(new Runnable() {
				public void run() {
					GL2JNILib.touchEvent(action, x, y, id);
				}
			});
		}
		// Always consumes the event, so the rest of the gesture keeps arriving.
		return true;
	}

	/**
	 * Makes the loader context of this index current on the calling thread, creating it with a 1x1
	 * pbuffer the first time. Fails until the view's own context exists.
	 */
	public boolean setCurrentContext(int index) {
		ContextFactory factory = m_contextFactory;
		EGL10 egl = factory.m_egl;
		// Null until createContext has run, and again once destroyContext starts.
		if (egl == null) return false;
		Object[] loader;
		// Same lock as createContext, so a loader is never stored for a context that is being
		// replaced.
		synchronized (m_loaderContexts) {
			loader = m_loaderContexts.get(index);
			if (loader == null) {
				// Shares objects with the view's context, so things a loader creates can be used
				// for drawing.
				EGLContext context = egl.eglCreateContext(factory.m_display, factory.m_config, factory.m_context, CONTEXT_ATTRIBS);
				if (context == EGL10.EGL_NO_CONTEXT) return false;
				// A context needs a surface to be made current; the config chooser asks for
				// pbuffer support for this.
				EGLSurface surface = egl.eglCreatePbufferSurface(factory.m_display, factory.m_config,
						new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
				if (surface == EGL10.EGL_NO_SURFACE) {
					// Nothing is stored on failure, so the next call for this index tries again.
					egl.eglDestroyContext(factory.m_display, context);
					return false;
				}
				loader = new Object[] { context, surface };
				m_loaderContexts.put(index, loader);
			}
		}
		EGLSurface surface = (EGLSurface) loader[1];
		// Made current outside the lock; EGL's result is returned as is.
		return egl.eglMakeCurrent(factory.m_display, surface, surface, (EGLContext) loader[0]);
	}

	private class ContextFactory implements GLSurfaceView.EGLContextFactory {
		volatile EGL10 m_egl;
		EGLDisplay m_display;
		EGLConfig m_config;
		EGLContext m_context;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			synchronized (m_loaderContexts) {
				m_loaderContexts.clear();	// loaders made for an earlier context do not share with this one
			}
			m_display = display;
			m_config = config;
			// Created with no share context; the loader contexts share with this one instead.
			m_context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, CONTEXT_ATTRIBS);
			// Set last and volatile: a thread that sees m_egl non-null also sees the display,
			// config and context above.
			m_egl = egl;
			return m_context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			// Cleared first, so setCurrentContext fails rather than using a context being
			// destroyed.
			m_egl = null;
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Reads GL2JNILib's view settings when the view is made, so later changes do not reach it.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private final int[] m_colour;	// red, green, blue, alpha
		private final int[] m_attribs;

		ConfigChooser(boolean translucent) {
			// A 16-bit opaque view asks for 5-6-5 colour with no alpha; anything else, including
			// every translucent view, asks for 8-8-8-8.
			m_colour = GL2JNILib.mPixelSize == 16 && !translucent ? new int[] { 5, 6, 5, 0 } : new int[] { 8, 8, 8, 8 };
			int[] settings = { EGL10.EGL_RED_SIZE, m_colour[0], EGL10.EGL_GREEN_SIZE, m_colour[1],
					EGL10.EGL_BLUE_SIZE, m_colour[2], EGL10.EGL_ALPHA_SIZE, m_colour[3],
					EGL10.EGL_DEPTH_SIZE, GL2JNILib.mDepthSize, EGL10.EGL_STENCIL_SIZE, GL2JNILib.mStencilSize,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT };
			// The 7 extra slots: 4 for coverage, 2 for depth encoding, 1 for EGL_NONE.
			int[] attribs = Arrays.copyOf(settings, settings.length + 7);	// room for the NV settings and EGL_NONE
			int n = settings.length;
			// A positive mCSAA asks for one coverage buffer with that many samples.
			if (GL2JNILib.mCSAA > 0) {
				attribs[n++] = EGL_COVERAGE_BUFFERS_NV;
				attribs[n++] = 1;
				attribs[n++] = EGL_COVERAGE_SAMPLES_NV;
				attribs[n++] = GL2JNILib.mCSAA;
			}
			if (GL2JNILib.mDepthNonLinear != 0) {
				attribs[n++] = EGL_DEPTH_ENCODING_NV;
				attribs[n++] = EGL_DEPTH_ENCODING_NONLINEAR_NV;
			}
			// EGL reads only up to EGL_NONE, so the zero-padded slots after it are ignored.
			attribs[n] = EGL10.EGL_NONE;
			m_attribs = attribs;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] count = new int[1];
			// At most 32 matching configs are looked at.
			EGLConfig[] configs = new EGLConfig[32];
			if (!egl.eglChooseConfig(display, m_attribs, configs, configs.length, count) || count[0] <= 0) {
				throw new IllegalArgumentException("no EGL config matches the view settings");
			}
			// EGL lists deeper colour first: take the first config whose colour sizes match exactly
			int[] sizeAttribs = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE };
			int[] value = new int[1];
			for (int i = 0; i < count[0]; ++i) {
				boolean exact = true;
				for (int c = 0; c < 4 && exact; ++c) {
					// A failed attribute query counts as not exact.
					exact = egl.eglGetConfigAttrib(display, configs[i], sizeAttribs[c], value) && value[0] == m_colour[c];
				}
				if (exact) return configs[i];
			}
			// With no exact match, EGL's first config is taken; its colour sizes are at least
			// those asked for.
			return configs[0];
		}
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		/**
		 * The renderer outlives a lost context: the first surface runs init, each later one only
		 * initGL.
		 */
		private boolean m_initialized = false;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (m_initialized) {
				GL2JNILib.initGL();
			} else {
				m_initialized = true;
				GL2JNILib.init();
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GL2JNILib.resize(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			GL2JNILib.step();
		}
	}
}
