package com.pelvario.engine;

/**
 * These holders are written by setViewSettings and read when the GL view is made, to choose its
 * EGL config. The defaults are 16-bit colour and 16-bit depth, with no stencil and no CSAA.
 */
public class GL2JNILib {
	public static int mPixelSize    = 16;
	public static int mDepthSize    = 16;
	public static int mStencilSize  = 0;
    public static int mCSAA    = 0;
	public static int mDepthNonLinear  = 0;

	public static native void init();
	public static native void step();
    public static native void getViewSettings();
	public static native void resize(int width, int height);
	public static native void stateChanged(boolean focused);
	public static native void destroy();
    public static native void touchEvent(int action, int x, int y, int id);
    public static native void orientationChanged(int orientation);
    public static native void initGL();
	/**
	 * Needs MainActivity's instance and game layout to exist. Because it adds a view, it should
	 * run on the UI thread.
	 */
	public static void createView(){
		MainActivity.getInstance().m_glView = new GL2JNIView(MainActivity.getInstance(), false);

        MainActivity.getInstance().getGameLayout().addView(MainActivity.getInstance().m_glView);
	}
	/**
	 * The values must be set before createView for the view to pick them up.
	 */
	public static void setViewSettings(int pixelSize, int depthSize, int stencilSize, int csaa, int depthNonLinear){
		mPixelSize    = pixelSize;
		mDepthSize    = depthSize;
		mStencilSize  = stencilSize;
        mCSAA    = csaa;
        mDepthNonLinear = depthNonLinear;
	}

	/**
	 * Delegates to the GL view, so the view must already have been created.
	 */
	public static boolean setCurrentContext(int index)
    {
		return MainActivity.getInstance().getGLView().setCurrentContext(index);
	}
}
