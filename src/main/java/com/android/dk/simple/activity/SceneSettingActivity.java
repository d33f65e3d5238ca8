/*
 * Shows two settings, a scene type and a count from 1 to 5, and lets the user change each through
 * a single-choice dialog that writes the choice straight back to SettingsStore. onCreate builds
 * the title bar and then calls loadSettings, which wires both rows to onClick and fills their
 * labels from the store. onClick opens the dialog for the tapped row. sceneIndex and countIndex
 * are shared between loading and the dialogs, so each dialog opens with the stored value already
 * checked.
 */
package com.android.dk.simple.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.database.SettingsStore;

import app.util.TitleBar;

public class SceneSettingActivity extends BaseActivity implements View.OnClickListener{

	private TextView sceneText,countText;
	/**
	 * Position of the scene in the dialog list (0 running, 1 hiking, 2 cycling); if the stored
	 * scene matches none of them it stays 0 and the label is never set.
	 */
	int sceneIndex=0;
	/**
	 * Stored count minus one, so a stored count of 3 gives index 2; a stored count outside 1–5
	 * leaves it at 0 and the label unset.
	 */
	int countIndex=0;

	private void loadSettings() {
		findViewById(R.id.scene_layout).setOnClickListener(this);
		findViewById(R.id.count_layout).setOnClickListener(this);

		countText=findViewById(R.id.count_label);
		sceneText=findViewById(R.id.scene_label);
		// The store holds the localized display string itself, so a value saved under another
		// locale's strings matches no branch here.
		if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.running))){
			sceneIndex=0;
			sceneText.setText(getResources().getString(R.string.running));
		}else if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.hiking))){
			sceneIndex=1;
			sceneText.setText(getResources().getString(R.string.hiking));
		}else if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.cycling))){
			sceneIndex=2;
			sceneText.setText(getResources().getString(R.string.cycling));
		}

		// Maps the stored count to its list position and its label text, e.g. a stored 5 gives
		// countIndex 4 and the label "5".
		if(SettingsStore.getInstance().getSceneCircle()==1){
			countIndex=0;
			countText.setText("1");
		}else if(SettingsStore.getInstance().getSceneCircle()==2){
			countIndex=1;
			countText.setText("2");
		}else if(SettingsStore.getInstance().getSceneCircle()==3){
			countIndex=2;
			countText.setText("3");
		}else if(SettingsStore.getInstance().getSceneCircle()==4){
			countIndex=3;
			countText.setText("4");
		}else if(SettingsStore.getInstance().getSceneCircle()==5){
			countIndex=4;
			countText.setText("5");
		}

	}


	private void showCountDialog() {
		// Use an AlertDialog to show a single choice dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		String[] floorTexts = {"1","2","3","4","5"};
		// which is the tapped position, and the stored count is which + 1, e.g. tapping the third
		// entry (which 2) stores 3.
		builder.setSingleChoiceItems(floorTexts, countIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Store the chosen count and close the dialog
				if(which == 0){
					countIndex = 0;
					SettingsStore.getInstance().setSceneCircle(1);
					countText.setText("1");
				}else if(which == 1){
					countIndex = 1;
					SettingsStore.getInstance().setSceneCircle(2);
					countText.setText("2");
				}else if(which == 2){
					countIndex = 2;
					SettingsStore.getInstance().setSceneCircle(3);
					countText.setText("3");
				}else if(which == 3){
					countIndex = 3;
					SettingsStore.getInstance().setSceneCircle(4);
					countText.setText("4");
				}else if(which == 4){
					countIndex = 4;
					SettingsStore.getInstance().setSceneCircle(5);
					countText.setText("5");
				}
				// Dismissing after every tap makes one tap both save the choice and close the
				// dialog.
				dialog.dismiss();
			}
		});
		builder.create().show();
	}


	private void showSceneDialog() {
		// Use an AlertDialog to show a single choice dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		// The order must match the sceneIndex mapping in loadSettings, because both which and
		// sceneIndex are positions in this array.
		String[] floorTexts = {getResources().getString(R.string.running),getResources().getString(R.string.hiking),getResources().getString(R.string.cycling)};
		builder.setSingleChoiceItems(floorTexts, sceneIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Store the chosen scene and close the dialog
				if(which == 0){
					sceneIndex = 0;
					SettingsStore.getInstance().setSceneDegree(getResources().getString(R.string.running));
					sceneText.setText(getResources().getString(R.string.running));
				}else if(which == 1){
					sceneIndex = 1;
					SettingsStore.getInstance().setSceneDegree(getResources().getString(R.string.hiking));
					sceneText.setText(getResources().getString(R.string.hiking));
				}else {
					sceneIndex = 2;
					SettingsStore.getInstance().setSceneDegree(getResources().getString(R.string.cycling));
					sceneText.setText(getResources().getString(R.string.cycling));
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.count_layout:
				showCountDialog();
				break;
			case R.id.scene_layout:
				showSceneDialog();
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scene_setting);

		final TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// Removes the entry at position 1 of the shared activity list before closing;
					// if the list is too short, the exception is caught and printed so finish
					// still runs.
					ActivityStack.getInstance().getActivities().remove(1);
				}catch (Exception e){
					e.printStackTrace();
				}

				finish();
			}
		}, null);

		titleBar.setTitle(R.string.scen_setting, this);
		titleBar.setLeftIcon(R.drawable.title_back_white);
		// Must come after setContentView, since it looks up the row and label views.
		loadSettings();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
