/*
 * Provides a settings screen for two on/off options, a speech interval and a background level, all
 * read from and written straight to SettingsStore. initViews rebuilds the display from the stored
 * values. onClick flips each switch based on its current label, cycles the background level, and
 * opens a single-choice dialog for the interval. The interval row is visible only while the second
 * switch is on.
 */
package com.android.dk.simple.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.database.SettingsStore;

import app.util.TitleBar;

public class RopeSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView switchStatusText;
    private TextView secondSwitchStatusText;
    RelativeLayout subOptionLayout;
    private TextView intervalText;
    ImageView levelIcon;
    int levelIndex = 0;
    /**
     * Position in the 15/30/45/60/90/120-second list. It preselects the dialog item and follows
     * both the stored interval and each dialog choice. A stored interval with any other value
     * leaves it at 0 and the label as laid out.
     */
    int selectedIntervalIndex = 0; // 默认选中15秒（值0）

    private void initViews() {
        findViewById(R.id.switchButton).setOnClickListener(this);
        findViewById(R.id.seconSwitchButton).setOnClickListener(this);
        findViewById(R.id.bgSettingButton).setOnClickListener(this);
        subOptionLayout = (RelativeLayout) findViewById(R.id.subOptionLayout);
        subOptionLayout.setOnClickListener(this);
        switchStatusText = (TextView) findViewById(R.id.switchText);
        secondSwitchStatusText = (TextView) findViewById(R.id.secondSwitchText);
        intervalText = (TextView) findViewById(R.id.txtInterval);
        levelIcon = (ImageView) findViewById(R.id.ivSettingIcon);

        // The labels carry the switch state for this screen. onClick decides the new value by
        // comparing the label with txt_switch_off, so the labels must be set from SettingsStore
        // here.
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            switchStatusText.setText(getString(R.string.txt_switch_on));
        } else {
            switchStatusText.setText(getString(R.string.txt_switch_off));
        }


        if (SettingsStore.getInstance().isRopeSpeakStatus()) {
            secondSwitchStatusText.setText(getString(R.string.txt_switch_on));
            // Speech being on at startup shows the interval row; off hides it.
            subOptionLayout.setVisibility(View.VISIBLE);
        } else {
            secondSwitchStatusText.setText(getString(R.string.txt_switch_off));
            subOptionLayout.setVisibility(View.GONE);
        }

        // Stored levels 0 to 5 each map to one drawable. Any other value matches no branch and
        // keeps the layout's default image.
        if (SettingsStore.getInstance().getRopeBackground() == 0) {
            levelIcon.setImageResource(R.drawable.setting_bg_not);
        } else if (SettingsStore.getInstance().getRopeBackground() == 1) {
            levelIcon.setImageResource(R.drawable.setting_bg_level_one);
        } else if (SettingsStore.getInstance().getRopeBackground() == 2) {
            levelIcon.setImageResource(R.drawable.setting_bg_level_two);
        } else if (SettingsStore.getInstance().getRopeBackground() == 3) {
            levelIcon.setImageResource(R.drawable.setting_bg_level_three);
        } else if (SettingsStore.getInstance().getRopeBackground() == 4) {
            levelIcon.setImageResource(R.drawable.setting_bg_level_four);
        } else if (SettingsStore.getInstance().getRopeBackground() == 5) {
            levelIcon.setImageResource(R.drawable.setting_bg_level_five);
        }


        // Reverse of the dialog mapping: stored seconds to list index, with the same label text
        // that the dialog writes.
        if (SettingsStore.getInstance().getRopeSpeakInterval() == 15) {
            selectedIntervalIndex = 0;
            intervalText.setText("15秒");
        } else if (SettingsStore.getInstance().getRopeSpeakInterval() == 30) {
            selectedIntervalIndex = 1;
            intervalText.setText("30秒");
        } else if (SettingsStore.getInstance().getRopeSpeakInterval() == 45) {
            selectedIntervalIndex = 2;
            intervalText.setText("45秒");
        } else if (SettingsStore.getInstance().getRopeSpeakInterval() == 60) {
            selectedIntervalIndex = 3;
            intervalText.setText("60秒");
        } else if (SettingsStore.getInstance().getRopeSpeakInterval() == 90) {
            selectedIntervalIndex = 4;
            intervalText.setText("90秒");
        } else if (SettingsStore.getInstance().getRopeSpeakInterval() == 120) {
            selectedIntervalIndex = 5;
            intervalText.setText("120秒");
        }
    }

    /**
     * Shows the six intervals with the current one checked. Picking one saves the seconds, updates
     * the label and closes the dialog at once, with no confirm step. For example, choosing index 3
     * stores 60 and shows 60秒.
     */
    private void showIntervalDialog() {
        String[] intervals = {"15秒", "30秒", "45秒", "60秒", "90秒", "120秒"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setSingleChoiceItems(intervals, selectedIntervalIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIntervalIndex = which;
                        if (which == 0) {
                            SettingsStore.getInstance().setRopeSpeakInterval(15);
                             intervalText.setText("15秒");
                        }else if (which == 1) {
                            SettingsStore.getInstance().setRopeSpeakInterval(30);
                            intervalText.setText("30秒");
                        }else if (which == 2) {
                            SettingsStore.getInstance().setRopeSpeakInterval(45);
                            intervalText.setText("45秒");
                        }else if (which == 3) {
                            SettingsStore.getInstance().setRopeSpeakInterval(60);
                            intervalText.setText("60秒");
                        }else if (which == 4) {
                            SettingsStore.getInstance().setRopeSpeakInterval(90);
                            intervalText.setText("90秒");
                        }else if (which == 5) {
                            SettingsStore.getInstance().setRopeSpeakInterval(120);
                            intervalText.setText("120秒");
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.switchButton:
                // The new state comes from what the label currently shows, not from SettingsStore,
                // so label and stored value must stay in step.
                if (switchStatusText.getText().equals(getString(R.string.txt_switch_off))) {
                    SettingsStore.getInstance().setRopeMusicStatus(true);
                    switchStatusText.setText(getString(R.string.txt_switch_on));
                } else {
                    SettingsStore.getInstance().setRopeMusicStatus(false);
                    switchStatusText.setText(getString(R.string.txt_switch_off));
                }

                break;

            // Turning speech on reveals the interval row. Turning it off hides the row but keeps
            // the stored interval for next time.
            case R.id.seconSwitchButton:
                if (secondSwitchStatusText.getText().equals(getString(R.string.txt_switch_off))) {
                    SettingsStore.getInstance().setRopeSpeakStatus(true);
                    secondSwitchStatusText.setText(getString(R.string.txt_switch_on));
                    subOptionLayout.setVisibility(View.VISIBLE);
                } else {
                    SettingsStore.getInstance().setRopeSpeakStatus(false);
                    secondSwitchStatusText.setText(getString(R.string.txt_switch_off));
                    subOptionLayout.setVisibility(View.GONE);

                }
                break;
            case R.id.subOptionLayout:
                showIntervalDialog();
                break;
            // Each tap advances the stored level by one and wraps 5 back to 0; for example, 3
            // becomes 4 with the level-four image. A stored value outside 0–5 matches no branch,
            // so the tap changes nothing.
            case R.id.bgSettingButton:
                if (SettingsStore.getInstance().getRopeBackground() == 0) {
                    levelIcon.setImageResource(R.drawable.setting_bg_level_one);
                    SettingsStore.getInstance().setRopeBackground(1);
                } else if (SettingsStore.getInstance().getRopeBackground() == 1) {
                    levelIcon.setImageResource(R.drawable.setting_bg_level_two);
                    SettingsStore.getInstance().setRopeBackground(2);

                } else if (SettingsStore.getInstance().getRopeBackground() == 2) {
                    levelIcon.setImageResource(R.drawable.setting_bg_level_three);
                    SettingsStore.getInstance().setRopeBackground(3);

                } else if (SettingsStore.getInstance().getRopeBackground() == 3) {
                    levelIcon.setImageResource(R.drawable.setting_bg_level_four);
                    SettingsStore.getInstance().setRopeBackground(4);

                } else if (SettingsStore.getInstance().getRopeBackground() == 4) {
                    levelIcon.setImageResource(R.drawable.setting_bg_level_five);
                    SettingsStore.getInstance().setRopeBackground(5);

                } else if (SettingsStore.getInstance().getRopeBackground() == 5) {
                    levelIcon.setImageResource(R.drawable.setting_bg_not);
                    SettingsStore.getInstance().setRopeBackground(0);

                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The title bar's listener finishes this activity, returning to whatever screen opened it.
        TitleBar titleBar = new TitleBar(this,new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 RopeSettingActivity.this.finish();
             }
        }, null);
        titleBar.setTitle(R.string.title_rope_settings, this);
        titleBar.setLeftIcon(R.drawable.left_img);
        // Views are bound and filled from SettingsStore only after the layout is set.
        initViews();
    }
}
