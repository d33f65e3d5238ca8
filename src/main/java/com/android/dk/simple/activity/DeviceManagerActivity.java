/*
 * Lists the user's bound fitness devices stored in SportDataDao and lets the user unbind one by
 * tapping it. onResume rebuilds the whole list each time the screen shows. Each row is tagged with
 * its position and recorded in maps under the same number. A tap opens a confirmation dialog;
 * confirming starts UnbindDeviceTask on a new thread, which sends the unbind request and, on an
 * accepted reply, posts UnbindResultHandler to the UI thread. That handler deletes the local
 * record, removes the row through maps and clears the stored address for that device type; devices
 * added from AddDeviceActivity appear when onResume runs again.
 */
package com.android.dk.simple.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.UserDeviceBean;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import app.net.ApiClient;
import app.net.ApiUrls;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.TitleBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout layout;
    SportDataDao dataManager;
    /**
     * Copy of the devices read in the last onResume; row j of the list shows element j of this
     * list.
     */
    List<UserDeviceBean> bdlist = new ArrayList<UserDeviceBean>();
    /**
     * Rows keyed by the number they were added under, which equals each row's tag;
     * UnbindResultHandler looks up the row to remove here and then drops its key.
     */
    HashMap<Integer, View> maps = new HashMap<Integer, View>();
    /**
     * Next key for maps; reset to zero on each rebuild and never lowered, so keys stay equal to
     * the tags set in the loop.
     */
    int count = 0;
    /**
     * Insertion position for the next row in layout; rows are appended in order during a rebuild,
     * and UnbindResultHandler lowers it by one when a row is removed.
     */
    int index = 0;
    TitleBar titlebar;

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("####  224444444 devicemanager");
        // Every piece of list state is reset before the database is read again, so a repeated
        // onResume neither duplicates rows nor leaves stale keys in maps.
        bdlist.clear();
        layout.removeAllViews();
        count = 0;
        index = 0;
        maps.clear();
        List<UserDeviceBean> devices = dataManager.getUserDevices();
        for (UserDeviceBean userdeviceBean : devices) {
            bdlist.add(userdeviceBean);
        }
        for (int j = 0; j < bdlist.size(); j++) {
            final UserDeviceBean bean = bdlist.get(j);
            final View view = getLayoutInflater().inflate(R.layout.device_item,
                    null);
            DebugLog.log(bdlist.size() + "  " + bean.getType() + "  " + bean.getDeviceId());
            TextView tv = (TextView) view.findViewById(R.id.tv);
            TextView deviceid = (TextView) view.findViewById(R.id.deviceid);
            ImageView iv = (ImageView) view.findViewById(R.id.image);
            // The type string chooses icon and label, tested in this order. The first test is a
            // prefix test, so any type beginning with "ble" shows as a bike, and "ellipticalb-ble"
            // also matches by prefix. A type matching no branch keeps whatever image and text the
            // device_item layout defines.
            if (bean.getType().startsWith("ble")) {
                iv.setImageResource(R.drawable.bike_b);
                String typeName = getResources().getString(R.string.bike);
                tv.setText(typeName);
            } else if (bean.getType().equals("mec-treadmill-ble")) {
                iv.setImageResource(R.drawable.tread_b);
                String typeName = getResources().getString(R.string.treadmill);
                tv.setText(typeName);
            } else if (bean.getType().equals("boat-ble")) {
                iv.setImageResource(R.drawable.boat_b);
                String typeName = getResources().getString(R.string.boat);
                tv.setText(typeName);
            } else if (bean.getType().equals("step-ble")) {
                iv.setImageResource(R.drawable.step_b);
                String typeName = getResources().getString(R.string.stepper);
                tv.setText(typeName);
            } else if (bean.getType().startsWith("ellipticalb-ble")) {
                iv.setImageResource(R.drawable.elliptical_b);
                String typeName = getResources().getString(R.string.elliptical);
                tv.setText(typeName);
            } else if (bean.getType().equals("heart-ble")) {
                iv.setImageResource(R.drawable.heart_c);
                String typeName = getResources().getString(R.string.heart_rate);
                tv.setText(typeName);
            } else if (bean.getType().equals("abdominal-ble")) {
                iv.setImageResource(R.drawable.abdominal_b);
                String typeName = getResources().getString(R.string.abdominal);
                tv.setText(typeName);
            } else if (bean.getType().equals("rope-ble")) {
                iv.setImageResource(R.drawable.tiaosheng_b);
                String typeName = getResources().getString(R.string.rope);
                tv.setText(typeName);
            } else if (bean.getType().equals("hula-ble")) {
                iv.setImageResource(R.drawable.hula_b);
                String typeName = getResources().getString(R.string.hula);
                tv.setText(typeName);
            } else if (bean.getType().equals("jianfulun")) {
                iv.setImageResource(R.drawable.jianfulun_b);
                String typeName = getResources().getString(R.string.jianfulun);
                tv.setText(typeName);
            } else if (bean.getType().equals("bengchuang")) {
                iv.setImageResource(R.drawable.bengchuanghuazhuan_f);
                String typeName = getResources().getString(R.string.bengchuang);
                tv.setText(typeName);
            } else if (bean.getType().equals("niuyaopan")) {
                iv.setImageResource(R.drawable.niuyaopan_b);
                String typeName = getResources().getString(R.string.niuyaopan);
                tv.setText(typeName);
            } else if (bean.getType().equals("shuaizhiji")) {
                iv.setImageResource(R.drawable.shuaizhiji_b);
                String typeName = getResources().getString(R.string.shuaizhiji);
                tv.setText(typeName);
            } else if (bean.getType().equals("boxing")) {
                iv.setImageResource(R.drawable.boxing_b);
                String typeName = getResources().getString(R.string.title_boxing);
                tv.setText(typeName);
            } else if (bean.getType().equals("lahsneqi")) {
                iv.setImageResource(R.drawable.lashenqi_b);
                String typeName = getResources().getString(R.string.title_lashenqi);
                tv.setText(typeName);
            } else if (bean.getType().equals("huaxueji")) {
                iv.setImageResource(R.drawable.huaxueji_b);
                String typeName = getResources().getString(R.string.title_huaxueji);
                tv.setText(typeName);
            }
            // The device id is shown under the type label whatever the type.
            deviceid.setText(bean.getDeviceId());

            // Row height is 60 dp converted to pixels for the screen density; width fills the
            // list.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(this,
                    60.0F));

            view.setLayoutParams(lp);
            // The margins go onto the params object already handed to the view, so they still
            // reach the row; the values are raw pixels, not dp.
            lp.setMargins(40, 24, 40, 24);
            // The tag j is read back later as the maps key; it equals count because both start at
            // zero and rise together in this loop.
            view.setTag(j);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The bean and tapped row are captured here so the later unbind knows which
                    // record and which row to remove.
                    confirmUnbind(bean, v);
                }
            });
            maps.put(count, view);

            layout.addView(view, index);
            index++;
            count++;
        }

    }

    /**
     * The network call runs off the UI thread; the row stays on screen until an accepted reply
     * comes back.
     */
    private void unbindDevice(UserDeviceBean ub, View view) {
        new Thread(new UnbindDeviceTask(this, ub, view)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        titlebar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceManagerActivity.this.finish();
            }
        }, null);
        titlebar.setTitle(R.string.device_manager, this);
        titlebar.setLeftIcon(R.drawable.back);
        layout = (LinearLayout) this.findViewById(R.id.deveice_list);
        this.findViewById(R.id.ib_add_device).setOnClickListener(this);

        dataManager = new SportDataDao();

        // Without BLE support the method shows a toast and returns before the Bluetooth adapter is
        // touched; the list is still built in onResume.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on directly if it is off, without asking the user.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the add button is routed here; each device row has its own listener.
        switch (v.getId()) {
            case R.id.ib_add_device:
                Intent intent = new Intent(this, AddDeviceActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The confirm button calls unbindDevice with the same bean and row. The other button runs the
     * reflective handler below and does not unbind.
     */
    public void confirmUnbind(final UserDeviceBean ub, final View view) {
        AlertDialogHelper alert = new AlertDialogHelper(this, "", this.getString(R.string.unBindAlert), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                unbindDevice(ub, view);
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /**
                 * 关闭Dialog
                 */
                try {
                    // Reflection sets the private mShowing flag declared on the dialog's
                    // superclass to true; any failure, such as the field not being found, is
                    // printed and ignored.
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);

                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.show();
    }

    /**
     * Holds the activity, the device record and its row so the reply handling can reach them after
     * the network call finishes.
     */
    static class UnbindDeviceTask implements Runnable
    {

        final DeviceManagerActivity activity;
        final UserDeviceBean ub;
        final View view;

        UnbindDeviceTask(DeviceManagerActivity activity, UserDeviceBean ub, View view) {
            this.activity = activity;
            this.ub = ub;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                // The request body carries the current account id with the device's id and type,
                // sent by PUT to the unbind endpoint.
                JSONObject param = new JSONObject();
                param.put("accountId", SettingsStore.getInstance().getAccountId());
                param.put("deviceId", ub.getDeviceId());
                param.put("type", ub.getType());
                String res = ApiClient.putJson(ApiUrls.USER_API_BASE + "userdevice/unbindDeviceForBLE", param);
                DebugLog.log("%%%%% " + res);
                // A null reply, or one of two characters or fewer, is ignored. Otherwise the
                // unbind counts as done when success is true, or when success is false and the
                // message is one specific server text or is empty or missing; for example
                // {"success":false} counts as done. Any other reply, or an exception from the
                // network or JSON parsing, leaves the database and list unchanged.
                if (res != null && res.length() > 2) {
                    if (new JSONObject(res).optBoolean("success") || (!new JSONObject(res).optBoolean("success") && new JSONObject(res).optString("message").equals("当前用户未绑定蓝牙设备")) || ((!new JSONObject(res).optBoolean("success") && new JSONObject(res).optString("message").equals("")))) {
                        // The result handler changes views, so it is posted to the main thread
                        // through runOnUiThread.
                        Runnable runnable = new UnbindResultHandler(this);
                        activity.runOnUiThread(runnable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Applies a confirmed unbind on the UI thread, reaching the activity's fields through the task
     * it wraps.
     */
    static class UnbindResultHandler implements Runnable
    {

        final UnbindDeviceTask unbindDeviceTask;

        UnbindResultHandler(UnbindDeviceTask unbindDeviceTask)
        {
            this.unbindDeviceTask = unbindDeviceTask;
        }

        @Override
        public void run() {
            // The local record is deleted by the same device id and type that were sent to the
            // server.
            unbindDeviceTask.activity.dataManager.deleteUserDevice(unbindDeviceTask.ub.getDeviceId(),
                    unbindDeviceTask.ub.getType());
            // The row's tag is its maps key. The row is removed from the layout and its key
            // dropped, and index goes down by one to match the shorter list.
            int position = (Integer) unbindDeviceTask.view.getTag();
            unbindDeviceTask.activity.layout.removeView(unbindDeviceTask.activity.maps.get(position));
            unbindDeviceTask.activity.maps.remove(Integer.valueOf(position));
            unbindDeviceTask.activity.index--;
            DebugLog.log(position + "   191  ");
            // Clears the saved BLE address for the device's kind, using the same set of type tests
            // as the list in onResume. Bike and elliptical types also clear their saved type. A
            // type with no branch clears nothing.
            if (unbindDeviceTask.ub.getType().startsWith("ble")) {
                SettingsStore.getInstance()
                        .setBleAdress("");
                SettingsStore.getInstance()
                        .setBikeBLEType("");
            } else if (unbindDeviceTask.ub.getType().equals("mec-treadmill-ble")) {
                SettingsStore.getInstance().setTreadmillBleAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("boat-ble")) {
                SettingsStore.getInstance().setBoatBleAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("step-ble")) {
                SettingsStore.getInstance().setStepperBleAdress("");
            } else if (unbindDeviceTask.ub.getType().startsWith("ellipticalb-ble")) {
                SettingsStore.getInstance().setEllipticableBleAdress("");
                SettingsStore.getInstance().setEllipticableBleType("");
            } else if (unbindDeviceTask.ub.getType().equals("heart-ble")) {
                SettingsStore.getInstance().setHeartBleAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("abdominal-ble")) {
                SettingsStore.getInstance().setAbdominalBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("rope-ble")) {
                SettingsStore.getInstance().setRopeBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("hula-ble")) {
                SettingsStore.getInstance().setHulaBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("boxing")) {
                SettingsStore.getInstance().setBoxingBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("jianfulun")) {
                SettingsStore.getInstance().setJianfulunBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("shuaizhiji")) {
                SettingsStore.getInstance().setShuaizhijiBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("huaxueji")) {
                SettingsStore.getInstance().setHuaxuejiBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("lahsneqi")) {
                SettingsStore.getInstance().setLashenqiBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("bengchuang")) {
                SettingsStore.getInstance().setBengchuangBLEAdress("");
            } else if (unbindDeviceTask.ub.getType().equals("niuyaopan")) {
                SettingsStore.getInstance().setNiuyaopanBLEAdress("");
            }
            // The success toast goes through a throttled helper.
            AppUtils.showToastThrottled(unbindDeviceTask.activity.getResources().getString(R.string.unBindSuccess));

        }
    }
    }
}
