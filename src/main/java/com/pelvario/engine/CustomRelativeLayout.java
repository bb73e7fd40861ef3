package com.pelvario.engine;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The game's root layout; GL2JNILib.createView adds the GL view to it.
 */
public class CustomRelativeLayout extends RelativeLayout {
	/**
	 * Takes the activity as its context and adds no children of its own.
	 */
	public CustomRelativeLayout(Context context) {
		super(context);
	}
}
