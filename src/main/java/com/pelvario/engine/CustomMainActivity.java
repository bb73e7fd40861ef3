package com.pelvario.engine;

import android.os.Bundle;

/**
 * The launcher activity: shows the game layout, starts the engine and billing.
 */
public class CustomMainActivity extends MainActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is made and shown first; postCreate and then billing setup run after it.
		m_gameLayout = new CustomRelativeLayout(this);
		setContentView(m_gameLayout);
		postCreate();
		startIAB();
	}
}
