/*
 * Shows the abdominal device sports page and routes taps to the device screen, the scan screen,
 * fitness articles or news. The stored abdominal Bluetooth address decides whether zuohua opens
 * the device activity or the scan screen with type "abdominal-ble", and whether the scan prompt is
 * visible. The root view is inflated once and reused, listeners are bound in onActivityCreated,
 * and onResume refreshes the prompt after the user returns from pairing.
 */
package com.android.dk.simple.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AbdominalBleActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;

public class SportjianfujiFragment extends BaseFragment implements View.OnClickListener {

    private static SportjianfujiFragment instance = new SportjianfujiFragment();

    /**
     * scanLayout is the pairing prompt, shown only while no abdominal device address is stored.
     */
    private View rootView;
    LinearLayout scanLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated once and reused; the cached root is detached from any earlier container first,
        // because a View with a parent cannot be attached again.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_fuji, viewGroup, false);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Binds this fragment as the click listener of each control so onClick dispatches by id;
     * rootView must already be set, which holds because onActivityCreated calls this after
     * onCreateView.
     */
    private void initViews() {
        rootView.findViewById(R.id.zuohua).setOnClickListener(this);
        rootView.findViewById(R.id.ic_update).setOnClickListener(this);
        rootView.findViewById(R.id.article_1).setOnClickListener(this);
        rootView.findViewById(R.id.article_2).setOnClickListener(this);
        rootView.findViewById(R.id.article_3).setOnClickListener(this);
        scanLayout = rootView.findViewById(R.id.scan_layout);
        scanLayout.setOnClickListener(this);
        // An empty stored address means no abdominal device is paired, so the scan prompt stays
        // visible.
        if (!SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
            scanLayout.setVisibility(View.GONE);
        } else {
            scanLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Without a stored address this opens the scan screen instead of the device activity,
            // the same target as the scan prompt.
            case R.id.zuohua:
                if (SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "abdominal-ble"));
                } else
                    startActivity(new Intent(getActivity(), AbdominalBleActivity.class));
                break;
            // The three articles share the section title and differ only in the page they load.
            case R.id.article_1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.sport_jianfuzhen)).putExtra("url", "https://app.vendor.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.article_2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.sport_jianfuzhen)).putExtra("url", "https://app.vendor.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.article_3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.sport_jianfuzhen)).putExtra("url", "https://app.vendor.example/fitness_article/fitness_cut_wight_6.html"));
                break;
            // News list for this section, selected by type "2".
            case R.id.ic_update:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "2").putExtra("title", getResources().getString(R.string.sport_jianfuzhen)));
                break;
            case R.id.scan_layout:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                        .putExtra("type", "abdominal-ble"));
                break;
        }

    }

    /**
     * Re-reads the address on every resume so a device paired in the scan screen hides the prompt
     * once this page returns; skipped when no view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            if (SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
                scanLayout.setVisibility(View.VISIBLE);
            } else {
                scanLayout.setVisibility(View.GONE);
            }
        }
    }
}
