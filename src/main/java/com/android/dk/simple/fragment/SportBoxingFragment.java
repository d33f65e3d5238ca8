/*
 * Serves as the boxing sport page: it inflates its layout once and connects a start button, a news
 * entry, four help articles and a no-device banner to onClick. The start button depends on the
 * stored boxing Bluetooth address: when it is empty, the scan screen opens with type "boxing",
 * otherwise BoxingBleActivity. initViews reads rootView, so onCreateView must run first, and
 * onResume re-checks the address so the banner hides after pairing.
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
import com.android.dk.simple.activity.BoxingBleActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;

public class SportBoxingFragment extends BaseFragment implements View.OnClickListener {

    private static SportBoxingFragment sInstance = new SportBoxingFragment();

    /**
     * Inflated once and reused, so later onCreateView calls return the same tree with its
     * listeners.
     */
    private View rootView;

    /**
     * Pairing banner, visible only while the stored boxing address is empty; assigned in initViews
     * before onResume uses it.
     */
    LinearLayout bleLayout;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        rootView.findViewById(R.id.btnBoxing).setOnClickListener(this);

        rootView.findViewById(R.id.tvNews).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes0).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes1).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes2).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes3).setOnClickListener(this);
        bleLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_ble);
        bleLayout.setOnClickListener(this);
        if (!SettingsStore.getInstance().getBoxingBLEAdress().equals("")) {
            bleLayout.setVisibility(View.GONE);
        } else {
            bleLayout.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_no_ble:
                // Always goes to scanning; the banner is only shown when no address is stored.
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type","boxing"));
                break;
            case R.id.btnBoxing:
                // An empty stored address means no boxing device was paired yet, so scanning comes
                // first.
                if (SettingsStore.getInstance().getBoxingBLEAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boxing");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getActivity(), BoxingBleActivity.class));
                }
                break;
            case R.id.tvNews:
                intent = new Intent(getActivity(), NewsActivity.class);
                // News uses type "17" with the fight title and works without a device.
                intent.putExtra("type", "17");
                intent.putExtra("title", getResources().getString(R.string.sport_fight));
                startActivity(intent);
                break;

            // The four description entries open the help page with the fight title and fixed
            // article addresses.
            case R.id.tvDes0:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_fight));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/boxing_article_1.html");
                startActivity(intent);
                break;
            case R.id.tvDes1:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_fight));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/boxing_article_2.html");
                startActivity(intent);
                break;
            case R.id.tvDes2:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_fight));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/boxing_article_3.html");
                startActivity(intent);
                break;
            case R.id.tvDes3:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_fight));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/boxing_article_4.html");
                startActivity(intent);
                break;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only once; afterwards the cached view is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sportboxing_layout, container, false);
        }

        // Detach the cached view from its previous parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Removes the cached view from its old container, since attaching a view that already has
        // a parent throws IllegalStateException.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the check before the first inflation, then re-reads the address to update the
        // banner after returning from the scan screen.
        if (rootView != null) {
            if (!SettingsStore.getInstance().getBoxingBLEAdress().equals("")) {
                bleLayout.setVisibility(View.GONE);
            } else {
                bleLayout.setVisibility(View.VISIBLE);
            }
        }
    }


}
