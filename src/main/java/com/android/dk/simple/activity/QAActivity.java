/*
 * Shows a help screen with four text entries. Three of them open outside video pages through a
 * system chooser, and one opens an in-app help page in HelpPageActivity. onClick handles only
 * those four ids. It refuses with a throttled toast when offline, goes straight to onQaItemClick
 * on a connection reported as "wifi", and otherwise asks through showNet, whose positive button
 * performs the same onQaItemClick.
 */
package com.android.dk.simple.activity;

import app.net.ApiClient;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import java.lang.reflect.Field;


import app.util.AppUtils;

import app.util.TitleBar;

import app.dialog.AlertDialogHelper;

/**
 * 问答
 *
 */
@SuppressLint("NewApi")
public class QAActivity extends BaseActivity implements OnClickListener {

	/**
	 * 列表点击进行网页加载
	 */
	private void onQaItemClick(View v) {
		// Ids other than the four entries return without doing anything.
		switch (v.getId()) {
		case R.id.tv_xindongjie:
			// A chooser titled with the invite string lets the user pick which app opens the page
			// each time.
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://v.youku.com/v_show/id_XMzg1ODkyNDUxMg==.html?spm=a2h0j.11185381.listitem_page1.5!3~A")), getString(R.string.invite)));

			break;

		case R.id.tv_xizhaoxi:
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://v.youku.com/v_show/id_XMzg1ODkyNTI1Mg==.html?spm=a2h0j.11185381.listitem_page1.5!2~A")), getString(R.string.invite)));
			break;

		case R.id.tv_xinrenyuxiao:
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://v.youku.com/v_show/id_XMzg1ODkyNTY1Ng==.html?spm=a2h3j.8428770.3416059.1")), getString(R.string.invite)));

			break;

		case R.id.tv_user_ant:
			// The help entry stays inside the app, passing the page address and a localized title
			// as the "url" and "title" extras.
			Intent qant = new Intent(QAActivity.this, HelpPageActivity.class);
			qant.putExtra("url", "https://apis.qa-service.example/qa_ant/");
			qant.putExtra("title", getResources().getString(R.string.help_user_ant));
			startActivity(qant);
			break;

		default:
			return;
		}

	}

	/**
	 * 跳转网页的点击事件
	 */
	@Override
	public void onClick(View v) {
		// The four entry ids share one path. The wifi branch breaks early, so showNet is reached
		// only on other network types.
		switch (v.getId()) {
		case R.id.tv_xindongjie:
		case R.id.tv_xizhaoxi:
		case R.id.tv_xinrenyuxiao:
		case R.id.tv_user_ant:
			if (!ApiClient.isNetworkAvailable(this)) {
				AppUtils.showToastThrottled(getString(R.string.no_network));
				return;
			}
			if (AppUtils.getNetworkType(this).equals("wifi")) {
				onQaItemClick(v);
				break;
			}
			showNet(v);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qa);

		// The back arrow in the title bar finishes the activity.
		TitleBar titleBar = new TitleBar(this, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		titleBar.setTitle(getString(R.string.qa));
		titleBar.setLeftIcon(R.drawable.btn_arrow_left_selector);

		((TextView) findViewById(R.id.tv_xindongjie)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_xizhaoxi)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_xinrenyuxiao)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_user_ant)).setOnClickListener(this);
	}

	// 提示
	public void showNet(final View v) {
		// The dialog has an empty title and the net_talk message. The first listener replays the
		// deferred click on the captured view.
		new AlertDialogHelper(this, "", getString(R.string.net_talk),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onQaItemClick(v);
					}
				}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Sets the private mShowing field of the dialog's superclass to true through
				// reflection. Any failure is printed and otherwise ignored.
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
