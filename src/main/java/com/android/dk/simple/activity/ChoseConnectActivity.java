/*
 * Lets the user choose between a BLE connection and a wired "line" connection, and stores the
 * choice in SettingsStore. setupViews reads the stored way once into connectType and shows a
 * matching status line. onClick compares the tapped option against that cached value. If they
 * match, it just closes; otherwise it saves the new way. When the launching intent carries
 * from_connect equal to 3, the title bar has no back action and a new choice opens MainActivity
 * before this screen finishes. For other callers the screen simply closes.
 */
package com.android.dk.simple.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.database.SettingsStore;

import app.util.DebugLog;
import app.util.TitleBar;

public class ChoseConnectActivity extends BaseActivity implements View.OnClickListener {
    private ImageView bleButton;
    private ImageView lineButton;
    private TextView statusText;
    private String connectType;
    private TitleBar titleBar;

    boolean connectFlag = false;
    private void setupViews() {
        // from_connect defaults to 0 when absent, and only the value 3 changes behaviour. With 3,
        // the title bar gets no left click handler and no back icon, so leaving the screen means
        // picking an option.
        int fromValue = getIntent().getIntExtra("from_connect", 0);
        if (fromValue == 3) {
            titleBar = new TitleBar(this, null, null);
        } else {
            titleBar = new TitleBar(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, null);
            titleBar.setLeftIcon(R.drawable.ic_arrow_back);
        }
        titleBar.setTitle(R.string.chose_connect);
        bleButton = (ImageView) findViewById(R.id.ble_chose);
        lineButton = (ImageView) findViewById(R.id.line_chose);
        statusText = (TextView) findViewById(R.id.chose_status);
        bleButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        // Cached once here and read again in onClick. equals is called on it directly, so
        // getConnectWay is expected to return a non-null string. Any value other than "ble" or
        // "line" hides the status text.
        connectType = SettingsStore.getInstance().getConnectWay();
        if (connectType.equals("ble")) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.ble_status_text));
        } else if (connectType.equals("line")) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.line_status_text));
        } else {
            statusText.setVisibility(View.GONE);
        }
        DebugLog.log("chose   :"+connectType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ble_chose:
                // Tapping the option that is already stored closes the screen without writing
                // settings or starting MainActivity.
                if (connectType.equals("ble")) {
                    finish();
                    return;
                }
                // Bluetooth setup is best effort. Any exception is printed and the choice is still
                // saved below. A missing BLE feature, however, returns early with a toast, so
                // "ble" is not stored on such devices.
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(BLUETOOTH_SERVICE);
                    if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        Toast.makeText(this, R.string.llea, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SettingsStore.getInstance().setConnectWay("ble");
                // Only the from_connect value 3 opens MainActivity; other callers just see this
                // screen close back to them.
                if (getIntent().getIntExtra("from_connect", 0) == 3) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;

            case R.id.line_chose:
                // The line option has no hardware check; it only stores "line" and follows the
                // same from_connect rule as the BLE branch.
                if (connectType.equals("line")) {
                    finish();
                    return;
                }
                SettingsStore.getInstance().setConnectWay("line");
                if (getIntent().getIntExtra("from_connect", 0) == 3) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
}}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_connect);
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
