/*
 * Shows a screen whose title bar has a left icon that closes it, and sets this activity as the
 * click listener for two text views.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.TitleBar;

@SuppressLint("NewApi")
public class MoreActivity extends Activity implements View.OnClickListener{

	/**
	 * The layout is set first because the title bar and the view lookups below need the content
	 * view in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131361858);
		
		TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
			}
		}, null);
		titleBar.setTitle(getString(2131493243));
		titleBar.setLeftIcon(2131165408);
		
		((TextView) this.findViewById(2131231409)).setOnClickListener(this);
		
		((TextView) this.findViewById(2131231586)).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {

		v.getId();

	}

}
