/*
 * Shows a full-screen, always-on grid of twelve workout programs and opens
 * TreadmillProgramActivity for the one tapped. onCreate configures the window, fills the programs
 * list from the paired speed and level arrays plus the name table, then builds the RecyclerView.
 * The RecyclerView's adapter shares that same list. A tap plays a sound from the shared
 * SoundEffectPlayer and passes the chosen ProgramModeBean as an Intent extra, and onDestroy resets
 * that player's audio route.
 */
package com.android.dk.simple.last;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.adapter.ProgramAdapter;
import com.android.dk.simple.bean.ProgramModeBean;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import app.util.SoundEffectPlayer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChoseProgramActivity extends BaseAppcompatActivity {

    /**
     * Backing list shared by reference with the ProgramAdapter. It is filled in addPrograms before
     * the adapter is created, so no change notification is needed.
     */
    List<ProgramModeBean> programs = new ArrayList<>();
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    private ProgramAdapter adapter;
    private boolean isLoading = false;
    private int selectedIndex = 0;
    private boolean autoScroll = true;
    private boolean showHint = false;
    /**
     * Process-wide SoundEffectPlayer obtained with the application context in onCreate; it is used
     * for the tap sound and reset in onDestroy.
     */
    private SoundEffectPlayer deviceManager;
    private int initialPage = 1;
    private int pageSize = 10;

    /**
     * Each speed array and each level array below holds 20 entries. addPrograms pairs them by
     * program, with the speed array as the first constructor argument and the level array as the
     * second.
     */
    int[] warmupSpeeds = new int[]{20, 30, 30, 40, 50, 30, 40, 50, 50, 30, 40, 50, 40, 40, 40, 20, 30, 30, 50, 30};
    int[] randomSpeeds = new int[]{20, 40, 40, 50, 60, 40, 60, 60, 60, 40, 50, 60, 40, 40, 40, 20, 20, 50, 40, 20};

    int[] jogSpeeds = new int[]{20, 40, 40, 60, 60, 40, 70, 70, 70, 40, 70, 70, 40, 40, 40, 20, 40, 50, 30, 20};
    int[] raceSpeeds = new int[]{30, 50, 50, 60, 70, 70, 50, 70, 70, 80, 80, 50, 90, 50, 50, 60, 60, 40, 40, 30};


    int[] fatBurnSpeeds = new int[]{20, 40, 40, 50, 60, 70, 70, 50, 60, 70, 80, 80, 50, 40, 30, 30, 60, 50, 40, 20};
    int[] hillSpeeds = new int[]{20, 40, 40, 40, 50, 60, 80, 80, 60, 70, 80, 80, 60, 40, 40, 20, 50, 40, 30, 20};

    int[] timeRaceSpeeds = new int[]{20, 30, 30, 30, 40, 50, 30, 40, 50, 30, 40, 50, 30, 30, 30, 60, 60, 50, 30, 30};

    int[] mileageSpeeds = new int[]{20, 30, 30, 60, 70, 70, 40, 60, 70, 40, 60, 90, 40, 40, 40, 20, 30, 40, 40, 20};
    int[] calorieSpeeds = new int[]{20, 40, 40, 70, 70, 40, 70, 80, 40, 80, 90, 90, 40, 40, 40, 50, 60, 30, 30, 20};

    int[] mountainSpeeds = new int[]{20, 40, 50, 60, 70, 50, 40, 60, 80, 80, 60, 60, 50, 40, 40, 20, 40, 40, 30, 30};
    int[] beachSpeeds = new int[]{20, 50, 80, 100, 70, 70, 100, 100, 70, 70, 100, 100, 50, 50, 90, 90, 50, 50, 40, 30};
    int[] crossCountrySpeeds = new int[]{30, 40, 90, 90, 50, 90, 50, 80, 50, 90, 70, 50, 50, 70, 90, 90, 50, 70, 60, 30};


    int[] warmupLevels = new int[]{1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 1, 2, 2, 1, 1, 3, 3, 2, 2, 2};
    int[] randomLevels = new int[]{1, 2, 2, 2, 2, 3, 3, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 3, 2, 2};

    int[] jogLevels = new int[]{2, 3, 3, 2, 2, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 6, 6, 3, 2, 2};
    int[] raceLevels = new int[]{2, 3, 3, 2, 2, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 6, 6, 3, 2, 2};


    int[] fatBurnLevels = new int[]{3, 3, 3, 4, 4, 5, 5, 5, 4, 4, 4, 4, 5, 5, 3, 3, 3, 2, 2, 2};
    int[] hillLevels = new int[]{3, 5, 5, 5, 4, 4, 4, 3, 3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 3, 2};

    int[] timeRaceLevels = new int[]{4, 4, 4, 4, 3, 3, 6, 6, 6, 7, 7, 8, 8, 9, 9, 6, 6, 5, 4, 4};

    int[] mileageLevels = new int[]{4, 5, 5, 5, 6, 6, 6, 7, 8, 9, 9, 9, 10, 10, 10, 12, 12, 8, 6, 3};
    int[] calorieLevels = new int[]{5, 5, 5, 6, 6, 6, 4, 4, 6, 6, 5, 5, 8, 8, 9, 9, 9, 7, 4, 2};


    int[] mountainLevels = new int[]{5, 6, 6, 6, 7, 5, 8, 8, 4, 4, 4, 5, 5, 8, 8, 10, 10, 8, 6, 3};
    int[] beachLevels = new int[]{4, 5, 3, 2, 6, 6, 2, 2, 2, 2, 2, 4, 5, 6, 3, 2, 5, 5, 2, 0};
    int[] crossCountryLevels = new int[]{1, 2, 3, 2, 3, 5, 5, 0, 0, 2, 3, 5, 7, 3, 3, 5, 6, 5, 3, 3};

    /**
     * Twelve names indexed 0 to 11, matched in addPrograms to the array pairs in the order the
     * pairs are declared.
     */
    String[] programNames = new String[]{"热身模式", "随机运动", "奔跑模式", "竞赛模式", "减肥模式", "山地模式", "时间赛", "里程赛", "卡路里消耗", "登山模式", "沙滩模式", "越野模式"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, since Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131361861);
        AppUtils.hideNavigationBar(this);
        deviceManager = SoundEffectPlayer.getInstance(getApplicationContext());
        // addPrograms must precede initViews: the adapter is built on the programs list and is
        // never told of later additions.
        addPrograms();
        initViews();

    }


    /**
     * Builds one ProgramModeBean per name; for example, index 0 combines warmupSpeeds,
     * warmupLevels and programNames[0]. Calling this again would append a second set of twelve.
     */
    private void addPrograms() {
        programs.add(new ProgramModeBean(warmupSpeeds, warmupLevels, programNames[0]));
        programs.add(new ProgramModeBean(randomSpeeds, randomLevels, programNames[1]));
        programs.add(new ProgramModeBean(jogSpeeds, jogLevels, programNames[2]));
        programs.add(new ProgramModeBean(raceSpeeds, raceLevels, programNames[3]));
        programs.add(new ProgramModeBean(fatBurnSpeeds, fatBurnLevels, programNames[4]));
        programs.add(new ProgramModeBean(hillSpeeds, hillLevels, programNames[5]));
        programs.add(new ProgramModeBean(timeRaceSpeeds, timeRaceLevels, programNames[6]));
        programs.add(new ProgramModeBean(mileageSpeeds, mileageLevels, programNames[7]));
        programs.add(new ProgramModeBean(calorieSpeeds, calorieLevels, programNames[8]));
        programs.add(new ProgramModeBean(mountainSpeeds, mountainLevels, programNames[9]));
        programs.add(new ProgramModeBean(beachSpeeds, beachLevels, programNames[10]));
        programs.add(new ProgramModeBean(crossCountrySpeeds, crossCountryLevels, programNames[11]));
    }


    private void initViews() {
        // This view only closes the screen, returning to whatever activity started it.
        findViewById(2131231000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(2131231215);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        adapter = new ProgramAdapter(this, programs);
        // With four columns the twelve programs fill exactly three rows.
        layoutManager = new GridLayoutManager(this, 4);// 每行4列
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ProgramAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, List<ProgramModeBean> list, int position) {
                deviceManager.playSound(deviceManager.getFirstSoundId());
                // The whole ProgramModeBean travels in the Intent, so it must be Serializable or
                // Parcelable for putExtra to accept it. The receiver has to read it back under the
                // key programModeBean.
                Intent startFuleIntent = new Intent(ChoseProgramActivity.this, TreadmillProgramActivity.class);
                startFuleIntent.putExtra("programModeBean", list.get(position));
                startActivity(startFuleIntent);
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared player's audio route when this screen is torn down; the singleton
        // player itself is not released here.
        deviceManager.resetAudioRoute();
    }
}
