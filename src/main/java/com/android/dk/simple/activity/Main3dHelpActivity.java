/*
 * Shows the help layout under a title bar whose left chevron finishes the screen; onCreate sets
 * the content view first, then initHelpDialog sets the bar's title and icon.
 */
package com.android.dk.simple.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.dk.simple.R;

import app.util.TitleBar;

public class Main3dHelpActivity extends Activity {

	TitleBar helpDialog;
	
	private void initHelpDialog() {
		helpDialog = new TitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		helpDialog.setTitle(R.string.help, this);
		helpDialog.setLeftIcon(R.drawable.ic_navigation_chevron_left);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_main_3d_help);
		initHelpDialog();
	}
}
