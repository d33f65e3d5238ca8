/*
 * Shows a set of navigation buttons, each of which opens either an outside web page through a
 * system chooser or a bundled HTML page in VideoActivity. onCreate calls bindClickListeners after
 * the layout is set, and that routes every button to onClick. onClick first refuses the tap with a
 * throttled toast when no network is available. On a connection whose type string is exactly
 * "wifi", the tap goes straight to onNavItemClick. On any other type, showNet asks first, and only
 * the dialog's positive button reaches onNavItemClick.
 */
package com.android.dk.simple.activity;

import app.net.ApiClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import java.lang.reflect.Field;


import app.util.AppUtils;

import app.util.TitleBar;

import app.dialog.AlertDialogHelper;

public class NavigationActivity extends BaseActivity implements OnClickListener {
	/**
	 * Built in onCreate. Its left button finishes the activity.
	 */
	TitleBar titleBar;

	// 导航块点击
	private void onNavItemClick(View view) {
		// Dispatches on the clicked view's id. An id with no case here falls to default and does
		// nothing, so a button bound in bindClickListeners also needs a case here to have any
		// effect.
		switch (view.getId()) {

		case R.id.btn_nav_album_search:
			// Wrapping the ACTION_VIEW intent in a chooser makes the system show an app picker
			// titled with the invite string each time, instead of opening a default app silently.
			// Every web case below follows the same pattern.
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://m.iqiyi.com")),
					getString(R.string.invite)));
			break;

		case R.id.btn_nav_music_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://music.163.com/m/")),
					getString(R.string.invite)));
			break;
		case R.id.btn_nav_singer_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://m.kugou.com/singer/class")),
					getString(R.string.invite)));
			break;
		case R.id.btn_nav_xingcheng_paihang:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://m.douyu.com/")),
					getString(R.string.invite)));
			break;
		case R.id.btn_nav_xiuxi_paihang:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://m.huya.com/")),
					getString(R.string.invite)));
			break;
		case R.id.btn_nav_site_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://www.baidu.com")),
					getString(R.string.invite)));
			break;

		case R.id.btn_nav_dongman_search:
			// The local HTML assets go through openVideo instead of a chooser, so they open inside
			// the app in VideoActivity rather than in an outside app.
			openVideo("file:///android_asset/html/video1.html");
			break;

		case R.id.btn_nav_game_search:
			openVideo("file:///android_asset/html/video2.html");
			break;

		case R.id.btn_female_search:
			openVideo("file:///android_asset/html/video3.html");
			break;

		case R.id.btn_nav_liexian_paihang:
			openVideo("file:///android_asset/html/video4.html");
			break;
		case R.id.btn_nav_youjia_paihang:
			openVideo("file:///android_asset/html/video4.html");
			break;

		case R.id.btn_nav_video_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://m.v.qq.com")),
					getString(R.string.invite)));
			break;
		case R.id.btn_nav_le_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://m.le.com/")),
					getString(R.string.invite)));
			break;
		case R.id.btn_youku_search:
			startActivity(Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.youku.com")),
					getString(R.string.invite)));
			break;
		default:
			break;
		}
	}

	/**
	 * Must run after setContentView, because findViewById looks views up in the current layout.
	 * Each id registered here has a matching case in onNavItemClick.
	 */
	private void bindClickListeners() {
		findViewById(R.id.btn_youku_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_le_search).setOnClickListener(this);

		findViewById(R.id.btn_nav_video_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_album_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_music_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_singer_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_xingcheng_paihang).setOnClickListener(this);
		findViewById(R.id.btn_nav_xiuxi_paihang).setOnClickListener(this);

		findViewById(R.id.btn_nav_site_search).setOnClickListener(this);

		findViewById(R.id.btn_nav_dongman_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_game_search).setOnClickListener(this);
		findViewById(R.id.btn_female_search).setOnClickListener(this);
		findViewById(R.id.btn_nav_liexian_paihang).setOnClickListener(this);
		findViewById(R.id.btn_nav_youjia_paihang).setOnClickListener(this);

	}

	private void openVideo(String url) {
		// This check runs when the page is actually opened. If the tap went through the showNet
		// dialog, that can be later than the check in onClick.
		if (!ApiClient.isNetworkAvailable(this)) {
			AppUtils.showToastThrottled(getString(R.string.no_network));
			return;
		}
		Intent intent = new Intent(this, VideoActivity.class);
		// The asset page address travels under the "url" extra key.
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@Override
	public void onClick(final View view) {
		if (!ApiClient.isNetworkAvailable(this)) {
			AppUtils.showToastThrottled(getString(R.string.no_network));
			return;
		}
		// Any network type other than the exact string "wifi" takes the confirmation path through
		// showNet.
		if (AppUtils.getNetworkType(this).equals("wifi")) {
			onNavItemClick(view);
		} else {
			showNet(view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_navigate);
		titleBar = new TitleBar(this, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		titleBar.setLeftIcon(R.drawable.btn_arrow_left_selector);
		titleBar.setTitle(R.string.games_nav, this);
		bindClickListeners();
	}

	public void showNet(final View view) {

		// The dialog has an empty title and the net_talk message. The first listener runs the
		// deferred navigation for the same view, which is captured as final.
		new AlertDialogHelper(this, "", getString(R.string.net_talk),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNavItemClick(view);
					}
				}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Uses reflection to set the private mShowing field, declared in the dialog's
				// superclass, to true. Any reflection failure, such as the field not existing, is
				// printed and otherwise ignored.
				try {
					Field field = dialogInterface.getClass()
							.getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialogInterface, Boolean.TRUE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).show();
	}
}
