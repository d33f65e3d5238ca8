/*
 * Edits the signed-in user's profile (sex, birthday, height, weight, nickname, address,
 * self-description and avatar) and saves it both to the server and to the local SportDataDao row.
 * onCreate binds the views, then loadUserInfo fills them from the stored row. Each picker or child
 * activity shows its new value and also writes it into the updates map, usually setting a matching
 * changed flag. Saving turns updates into JSON and posts it on a background thread, which reports
 * back through messageHandler; a successful save leads to signInUser, which then finishes or opens
 * MainActivity. An avatar goes by a separate path: the picked or cropped image gets an upload
 * token, is uploaded to storage, and its key is saved as the single field imageUrl.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.views.BorderImageView;
import com.android.dk.simple.views.DateWheelDialog;
import com.android.dk.simple.views.DecimalPickerDialog;
import com.android.dk.simple.views.WeightPickerDialog;
import com.google.gson.Gson;
import com.lwkandroid.imagepicker.ImagePicker;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.dialog.AlertDialogHelper;

import app.net.ApiClient;
import app.net.ApiUrls;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PhotoHelper;
import app.util.TitleBar;

import permission.PermissionRequest;
import permission.PermissionResult;

import functions.ResultConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen behind the activity_personal_info layout. A user counts as new when the stored nickname
 * is empty; that choice sets the title bar's buttons, which fields must be set before saving, and
 * what happens after a successful save.
 */
@SuppressLint("NewApi")
public class UserInfoActivity extends BaseActivity {

    /**
     * Title bar built in initViews. Its right action saves the profile, and for an existing user
     * its left action finishes the screen.
     */
    TitleBar avatarDialog;
    private TextView birthdayText;
    private TextView saveButton;
    private TextView weightText;
    private TextView heightText;
    private TextView nickNameText;
    /**
     * Created in loadUserInfo before initAvatar reads from it. Background threads also use it, so
     * it must exist before any save or upload starts.
     */
    private SportDataDao userDatabase;
    private TextView provinceText;
    private TextView instructionText;
    /**
     * 1 means male and 0 means female. These match the item indexes in showSexDialog, so the value
     * can preselect the current choice there.
     */
    int sex;
    /**
     * Local user row, loaded only for existing users. The indexes read here are 3 nickname, 8 sex,
     * 9 height, 13 province, 14 city, 16 birthday, 17 weight and 18 instruction.
     */
    Object[] userInfo;
    BorderImageView avatarView;
    private TextView sexText;
    /**
     * Gallery path worked out for request 10001. It is also the fallback image when the compressed
     * picture turns out very small.
     */
    private String realPath;
    private Uri imageUri;
    /**
     * Crop destination returned by PhotoHelper.startCrop. processCropResult decodes it later.
     */
    private File outputFile, avatarFile;
    private PhotoHelper fileManager;
    private int count = 0;
    /**
     * Pending profile changes, keyed by the server's field names. saveUserInfo sends them all as
     * one JSON object. loadUserInfo seeds sex, province and city for existing users, so their map
     * is usually not empty.
     */
    private HashMap<String, String> updates = new HashMap<String, String>();
    /**
     * True when a nickname is already stored. It selects the update branch in submitUserInfo and
     * where signInUser navigates afterwards.
     */
    private boolean isExistingUser = false;
    private String weight;
    /**
     * Each flag is set when its picker or child activity returns a value. A new user cannot save
     * until all six are true; the instruction field has no flag.
     */
    boolean sexChanged = false, nickNameChanged = false, heightChanged = false, weightChanged = false, birthdayChanged = false, addressChanged = false;
    private String cachePath;
    /**
     * Runs on the main thread and turns result codes posted by the worker threads into UI actions.
     * onDestroy sets it to null, and sendMessageWhat checks for that.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 0x123 marks a saved profile. The sign-in call then runs before the screen closes.
            if (msg.what == 0x123) {
                DebugLog.log("ccccccccccccccccccc  " + SettingsStore.getInstance().getThirdAccountID().equals(""));
                signInUser();
            }
            // 0x125 marks a failed save: an empty response, a missing nickname for a new user, or
            // an exception.
            if (msg.what == 0x125) {
                DKApplication.showToast(getResources().getString(R.string.topic_post_failed));
            }
            // 0x129 follows sign-in for a new user. It opens the main screen and removes this one
            // from the back stack.
            if (msg.what == 0x129) {
                startActivity(new Intent(UserInfoActivity.this, MainActivity.class));
                finish();
            }
            // 0x130 follows sign-in for an existing user, who simply returns to the previous
            // screen.
            if (msg.what == 0x130) {
                finish();
            }
        }
    };

    /**
     * Handles the result of crop request 10002. It decodes the cropped file off the main thread
     * and sends it to fetchUploadTokenAndUpload, but only when the crop returned data with
     * RESULT_OK.
     */
    private void processCropResult(int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        DebugLog.log(outputFile.getPath());
                        Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getPath());
                        if (bitmap != null) {
                            // The JPEG at quality 70 is written into baos only to measure its
                            // size. The bitmap passed on is the decoded one, not these bytes.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        }
                        // fall back to the original picture when the cropped one is too small
                        if (baos.toByteArray().length <= 10 * 1024 && realPath != null) {
                            bitmap = BitmapFactory.decodeFile(realPath);
                        }
                        DebugLog.log("2822222 " + bitmap);
                        //上传至服务器
                        if (ApiClient.isNetworkAvailable(UserInfoActivity.this))
                            fetchUploadTokenAndUpload(bitmap);
                        else AppUtils.showToastThrottled(AppUtils.getStringById(R.string.network_error));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Fills the form from the local row. It must run after initViews, because it writes into the
     * bound TextViews and the avatar view.
     */
    private void loadUserInfo() {
        userDatabase = new SportDataDao();
        // The DAO is created first because initAvatar reads the stored imageUrl from it.
        initAvatar();
        // A new user starts as male (sex 1) with no stored row, so userInfo stays null and all
        // fields keep their layout defaults.
        if (SettingsStore.getInstance().getNickname().equals("")) {//新用户 为''
            sex = 1;
            isExistingUser = false;
        } else {//老用户已存在
            isExistingUser = true;
            userInfo = userDatabase.getUserRow();
        }
        //先处理一下在本地数据库是否有数据，如果有数据的话，根据情况将相应的值显示出来
        if (userInfo != null && userInfo.length > 2) {
            // The DAO can return the text "null" for unset columns, so each field is checked
            // against both "null" and empty. Sex "1" shows male; any other non-empty value shows
            // female.
            if (!"null".equals(userInfo[8].toString()) && userInfo[8].toString().length() > 0)
                if (userInfo[8].toString().equals("1")) {
                    sex = 1;
                    sexText.setText(getResources().getString(R.string.male));
                    // Putting the loaded sex into updates means saving without touching the sex
                    // still sends the current value.
                    updates.put("sex", sex + "");
                } else {
                    sex = 0;
                    sexText.setText(getResources().getString(R.string.female));
                    updates.put("sex", sex + "");
                }
            if (!userInfo[16].toString().equals("null") && userInfo[16].toString().length() > 0) {
                birthdayText.setText(userInfo[16].toString());
            } else birthdayText.setText(getString(R.string.not_set));
            // A height of "0.0" is treated as unset. Otherwise the unit suffix is appended, and
            // the height picker later strips it again.
            if (!userInfo[9].toString().equals("null") && !userInfo[9].toString().equals("0.0") && userInfo[9].toString().length() > 0) {

                heightText.setText(userInfo[9].toString() + getResources().getString(R.string.CM));
            } else heightText.setText(getResources().getString(R.string.not_set));
            if (!userInfo[17].toString().equals("null") && !userInfo[17].toString().equals("0.0") && userInfo[17].toString().length() > 0) {

                // Weight is shown with one decimal, for example 65 becomes 65.0 followed by the
                // unit. The weight picker removes the last two characters to get the number back.
                weightText.setText(AppUtils.oneDecimalFormat.format(Double.valueOf(userInfo[17].toString())) + getResources().getString(R.string.KG));
            } else weightText.setText(getResources().getString(R.string.not_set));
            if (!userInfo[3].toString().equals("null") && userInfo[3].toString().length() > 0) {

                nickNameText.setText(userInfo[3].toString());
            } else nickNameText.setText(getResources().getString(R.string.not_set));

            // Province and city are shown together, separated by a space, and are also seeded into
            // updates so a save keeps them.
            if (!userInfo[13].toString().equals("null") && userInfo[13].toString().length() > 0) {

                provinceText.setText(userInfo[13].toString() + " " + userInfo[14].toString());
                updates.put("province", userInfo[13].toString());
                updates.put("city", userInfo[14].toString());
            } else provinceText.setText(getResources().getString(R.string.not_set));
            if (!userInfo[18].toString().equals("null") && userInfo[18].toString().length() > 0) {
                instructionText.setText(userInfo[18].toString());
            }
        }
    }


    /**
     * Asks for camera and storage access. Each granted result opens the image picker. A denial
     * shows a toast only when the system will no longer show a rationale, meaning the user must
     * grant it in settings.
     */
    private void requestPermissions() {
        new PermissionRequest(UserInfoActivity.this)
                .requestEach(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new ResultConsumer<PermissionResult>() {
                    @Override
                    public void accept(PermissionResult permissionResult) throws Exception {
                        if (permissionResult.granted)
                            openImagePicker();
                        else {
                            if (!permissionResult.shouldShowRationale) {
                                AppUtils.showToastThrottled(getResources().getString(R.string.grant_permission));
                            }
                        }

                    }
                });
    }

    /**
     * Builds the title bar and binds the form rows to clickListener. Both title-bar variants save
     * the same way: a fast-click guard, then a network check before saveUserInfo.
     */
    private void initViews() {
        if (SettingsStore.getInstance().getNickname().equals("")) {
            // A new user gets no left-button handler and no back icon. This keeps them on the form
            // until the profile is saved.
            avatarDialog = new TitleBar(this, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickGuard.isFastClick()) {
                        if (ApiClient.isNetworkAvailable(getApplicationContext()))
                            saveUserInfo();
                        else {
                            AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                        }
                    }
                }
            }, true);
        } else {
            avatarDialog = new TitleBar(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickGuard.isFastClick()) {
                        if (ApiClient.isNetworkAvailable(getApplicationContext()))
                            saveUserInfo();
                        else {
                            AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                        }
                    }
                }
            }, true);
            // Only existing users get the back icon, which matches the finish() handler above.
            avatarDialog.setLeftIcon(R.drawable.back_black);
        }
        avatarDialog.setTitle(getString(R.string.user_info));
        avatarDialog.setRightText(getString(R.string.save));

        RelativeLayout weightLayout = (RelativeLayout) findViewById(R.id.activity_personal_relativeLayout5);
        RelativeLayout heightLayout = (RelativeLayout) findViewById(R.id.activity_personal_relativeLayout4);
        RelativeLayout birthdayLayout = (RelativeLayout) findViewById(R.id.activity_personal_relativeLayout3);
        RelativeLayout nicknLayout = (RelativeLayout) findViewById(R.id.activity_personal_relativeLayout6);
        heightText = (TextView) findViewById(R.id.activity_personal_textHeight);
        birthdayText = (TextView) findViewById(R.id.activity_personal_textAge);
        weightText = (TextView) findViewById(R.id.activity_personal_textWeight);
        nickNameText = (TextView) findViewById(R.id.activity_personal_textName);
        saveButton = (TextView) findViewById(R.id.activity_personal_saveButton);
        weightLayout.setOnClickListener(clickListener);
        heightLayout.setOnClickListener(clickListener);
        birthdayLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        nicknLayout.setOnClickListener(clickListener);
        provinceText = (TextView) findViewById(R.id.activity_personal_textAddress);
        sexText = (TextView) findViewById(R.id.activity_personal_textSex);
        findViewById(R.id.sex_title).setOnClickListener(
                clickListener);
        findViewById(R.id.address_title).setOnClickListener(
                clickListener);
        avatarView = (BorderImageView) findViewById(R.id.activity_personal_imageView2);
        findViewById(R.id.activity_personal_textit).setOnClickListener(clickListener);
        instructionText = (TextView) findViewById(R.id.instruction);
        instructionText.setOnClickListener(clickListener);
    }

    /**
     * Same pipeline as processCropResult, but for a path returned by the image picker (request
     * 10009). The picker has already cropped it to 400x400.
     */
    private void loadPickedImage(String bean) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(bean);
                    DebugLog.log("272   XXXXXXXXX  " + bean);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                    // fall back to the original picture when the picked one is too small
                    if (baos.toByteArray().length <= 10 * 1024 && realPath != null) {
                        bitmap = BitmapFactory.decodeFile(realPath);
                    }
                    DebugLog.log("2822222 " + bitmap);
                    //开始上传图片到服务器
                    if (ApiClient.isNetworkAvailable(UserInfoActivity.this))
                        fetchUploadTokenAndUpload(bitmap);
                    else AppUtils.showToastThrottled(AppUtils.getStringById(R.string.network_error));


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Checks that the form may be saved, then sends every pending field in one request. An empty
     * updates map just closes the screen.
     */
    private void saveUserInfo() {
        // For a new user, any unchanged one of the six tracked fields blocks the save. For
        // example, a user who set everything but the birthday gets the submission error toast.
        if (!isExistingUser && (!sexChanged || !nickNameChanged || !heightChanged || !weightChanged || !birthdayChanged || !addressChanged)) {
            AppUtils.showToastThrottled(getResources().getString(R.string.submission_error));
            return;
        }
        JSONObject jsonLinkedString = null;
        try {
            Gson gson = new Gson();
            // Gson turns the string map into JSON text, for example {"sex":"1"}, and that text is
            // parsed into a JSONObject for the request body.
            jsonLinkedString = new JSONObject(gson.toJson(updates));
            DebugLog.log("   3777 " + jsonLinkedString.toString());
            // An empty map serializes to "{}", which is two characters. So a length above 2 means
            // at least one field is pending.
            if (jsonLinkedString.toString().length() > 2) {
                submitUserInfo(jsonLinkedString);
                // The toast appears as soon as the request thread starts, before the server has
                // answered. The real outcome arrives later through messageHandler.
                if (isExistingUser)
                    AppUtils.showToastThrottled(getResources().getString(R.string.step_toast));
                else
                    AppUtils.showToastThrottled(getResources().getString(R.string.submission_success));
            } else {
                finish();
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }


    /**
     * Reads the uploadToken field, so it must only run after fetchUploadTokenAndUpload has stored
     * a token. The bitmap is scaled to 400x400 and uploaded as PNG bytes.
     */
    private void uploadAvatar(Bitmap bitmap) {

        Bitmap scaledBitmap = PhotoHelper.scaleBitmap(bitmap, 400, 400);
        byte[] fileBytes = AppUtils.bitmapToPngBytes(scaledBitmap);
        UploadManager uploadManager = new UploadManager(ApiClient.uploadConfiguration());
        // The key depends only on the account id's MD5, so every upload for one account replaces
        // the same object.
        uploadManager.put(fileBytes, "avatar/icon_" + AppUtils.md5(SettingsStore.getInstance().getAccountId()), uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        DebugLog.log("   key  332  " + key + "    CCCCC  " + res + "    " + info);
                        if (info.isOK()) {
                            // The timestamp query makes the stored URL change on every upload even
                            // though the key stays the same. Image caches then fetch the new
                            // picture.
                            String imageUrl = key + "?v=" + DateUtils.getCurrentTimestamp();
                            DebugLog.log("30000111   " + imageUrl);
                            // Only the imageUrl field is sent, through its own request, separate
                            // from the form's updates map.
                            updateUserField("imageUrl", imageUrl);
                            ImageUtils.loadImageForActivity(UserInfoActivity.this, "https://cdn.service.example/" + imageUrl, avatarView);
                        } else {
                            AppUtils.showToastThrottled(AppUtils.getStringById(R.string.network_error));
                        }
                    }
                }, null);
    }

    private void showSexDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The items are ordered female then male, so the sex value (0 or 1) preselects the current
        // one. A tap updates the text, the map and the flag, then closes the dialog.
        builder.setCancelable(true)
                .setSingleChoiceItems(
                        new String[]{getResources().getString(R.string.female),
                                getResources().getString(R.string.male)},
                        sex, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (which == 1) {
                                    sex = 1;
                                    sexText.setText(getResources().getString(R.string.male));
                                } else {
                                    sex = 0;
                                    sexText.setText(getResources().getString(R.string.female));
                                }
                                sexChanged = true;
                                updates.put("sex", sex + "");
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Posts an empty message with the given code from any thread to the main-thread handler.
     */
    private void sendMessageWhat(int msgWhat) {
        Handler handler = messageHandler;
        // The handler is null after onDestroy. A worker that finishes late then posts nothing, and
        // nothing touches the destroyed activity.
        if (handler != null) {
            Message msg = new Message();
            msg.what = msgWhat;
            handler.sendEmptyMessage(msg.what);
        }
    }

    /**
     * 更新服务器和本地数据库中的单个用户字段
     */
    private void updateUserField(final String fieldName, final String fieldValue) {

        // The network call runs off the main thread. The endpoint path is the save URL followed by
        // accountId, "/" and userName, the same path submitUserInfo uses.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(fieldName, fieldValue);
                    String uri = ApiUrls.SAVE_USER_INFO_URL + SettingsStore.getInstance().getAccountId() + "/" + SettingsStore.getInstance().getUserName();
                    String jsonString = ApiClient.postJson(uri, jsonObject);
                    DebugLog.log(jsonObject + "  3899  " + jsonString);
                    // The local column changes only when the server returned more than two
                    // characters, so the local row is not updated after a failed upload save.
                    if (null != jsonString && jsonString.length() > 2) {
                        userDatabase.updateUserField(fieldName, fieldValue);
                    } else {
                        sendMessageWhat(0);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessageWhat(0);
                }
            }
        }).start();
    }

    /**
     * 提交用户信息到服务器
     *
     * @param params
     */
    private void submitUserInfo(final JSONObject params) {

        // Posts the whole updates object, then syncs the local database according to
        // isExistingUser. Every path ends in either 0x123 (sign in next) or 0x125 (failure toast).
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = ApiUrls.SAVE_USER_INFO_URL + SettingsStore.getInstance().getAccountId() + "/" + SettingsStore.getInstance().getUserName();
                    String response = ApiClient.postJson(uri, params);
                    DebugLog.log(params + "  3899  " + response);
                    if (TextUtils.isEmpty(response))
                        sendMessageWhat(0x125);
                    else {
                        JSONObject jsonObject = new JSONObject(response);
                        // For an existing user, each sent key is copied into the local row,
                        // whatever the server body says. This only happens after a non-empty
                        // reply.
                        if (isExistingUser) {
                            Iterator iterator = params.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                String value = params.getString(key);
                                DebugLog.log("466668888   " + key + "   " + value);
                                userDatabase.updateUserField(key, value);
                                // The stored nickname also decides "new user" status, so it is
                                // copied to SettingsStore only when the nickname actually changed.
                                if (nickNameChanged) {
                                    if (key.equals("nickName")) {
                                        SettingsStore.getInstance().setNickname(params.getString(key));
                                    }
                                }
                            }
                            sendMessageWhat(0x123);
                        } else {
                            // For a new user the local row is rebuilt from the server's reply. Any
                            // old row for the returned account is deleted first, so there is never
                            // a duplicate.
                            String accountID = jsonObject.optString("accountId");
                            userDatabase.deleteUserByAccountId(accountID);
                            // Without a nickname in the reply, the profile is not treated as
                            // created. No row is inserted and 0x125 is posted.
                            if (!jsonObject.optString("nickName").equals("null")) {
                                SettingsStore.getInstance().setNickname(jsonObject.optString("nickName"));
                                // Sex "null" is stored as "-1". Height "null" becomes "0.0";
                                // otherwise only its integer part is kept, for example "175.5" is
                                // split on "." and stored as "175".
                                userDatabase.insertUser(accountID, jsonObject.optString("numeroSign"), jsonObject.optString("nickName"), jsonObject.optString("imageUrl"), jsonObject.optString("phone"), jsonObject.optString("email"), jsonObject.optString("idCard"), jsonObject.getString("sex").equals("null") ? "-1" : jsonObject.getString("sex"), jsonObject.getString("height").equals("null") ? "0.0" : jsonObject.optString("height").split("\\.")[0], jsonObject.optString("qq"), jsonObject.optString("weixin"), jsonObject.optString("weibo"), jsonObject.optString("province"), jsonObject.optString("city"), jsonObject.optString("addressDetail"), jsonObject.optString("birthday"), jsonObject.optString("weight"), jsonObject.optString("instruction"));
                                sendMessageWhat(0x123);
                            } else
                                sendMessageWhat(0x125);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessageWhat(0x125);
                }
            }
        }).start();
    }

    /**
     * Upload token from the last token request. It is written on a worker thread and read by
     * uploadAvatar.
     */
    private String uploadToken = "";

    /**
     * Requests an upload token for this account, then uploads the compressed bitmap. Both steps
     * run on one worker thread, so the token is stored before the upload reads it.
     */
    public void fetchUploadTokenAndUpload(final Bitmap bitmap) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String imageName = "";
                try {
                    String imageUrl = userDatabase.getUserField("imageUrl");
                    // The imageName parameter is added only when an avatar URL is already stored.
                    // The name matches the key uploadAvatar writes, so the token covers that
                    // existing object.
                    if (!imageUrl.equals("null") && !imageUrl.equals(""))
                        imageName = "&imageName=avatar/icon_" + AppUtils.md5(SettingsStore.getInstance().getAccountId());
                    String uri = ApiUrls.AVATAR_TOKEN_URL;

                    DebugLog.log("   308" + uri + "?accountId=" + SettingsStore.getInstance().getAccountId() + imageName);
                    String response = ApiClient.getBody(uri + "?accountId=" + SettingsStore.getInstance().getAccountId() + imageName);
                    // An empty response, or a null bitmap, skips the upload without any message.
                    // Parse errors are only printed.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // optString returns "" when the reply has no uptoken, and that empty value
                        // is then used as the token.
                        uploadToken = jsonObject.optString("uptoken");

                        DebugLog.log("  179   ");
                        if (bitmap != null)
                            uploadAvatar(PhotoHelper.compressBitmapForUpload(bitmap));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Explains why the camera and storage permissions are needed before asking for them. The
     * positive button starts requestPermissions.
     */
    public void showPermissionDialog() {
        new AlertDialogHelper(this, getString(R.string.permissions), getString(R.string.allow_camera_and_phone_state), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // keep the dialog marked as showing so it does not close
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        }).show();

    }


    /**
     * Prepares the PhotoHelper used by the crop flow and shows the current avatar. It needs
     * userDatabase and avatarView to be set already.
     */
    public void initAvatar() {
        fileManager = new PhotoHelper(this);
        // Creates the picture file the avatar is meant to be saved to. The directory and file name
        // are passed as given.
        avatarFile = fileManager.createPictureFile("/dk/avatar", " myAvatar.jpg");
        DebugLog.log("1571571   " + avatarFile);

        // The stored imageUrl includes the ?v= timestamp, so the CDN address changes whenever a
        // new avatar is uploaded.
        ImageUtils.loadImageForActivity(this, "https://cdn.service.example/" + userDatabase.getUserField("imageUrl"), avatarView);

    }


    //clickListener
    private View.OnClickListener clickListener = new View.OnClickListener() {

        // Sends each tappable row to its editor. The pickers and the sex dialog update fields at
        // once, while child activities return values through onActivityResult using the request
        // codes set here.
        public void onClick(View view) {
            Intent intent = null;

            switch (view.getId()) {

                case R.id.activity_personal_relativeLayout3:
                    String currentDate = birthdayText.getText()
                            .toString();
                    // An unset birthday opens the wheel at a fixed default date instead of the
                    // "not set" text.
                    if (currentDate.equals(getResources().getString(R.string.not_set)))
                        currentDate = "1990-08-12";

                    DateWheelDialog gdlg = new DateWheelDialog(
                            UserInfoActivity.this, currentDate,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });

                    // Only the callback stores the value. The dialog's button listener above does
                    // nothing.
                    gdlg.setCallback(new DateWheelDialog.DateSelectListener() {
                        @Override
                        public void onDateSelected(String date) {
                            birthdayText.setText(date);
                            updates.put("birthday", date);
                            birthdayChanged = true;
                        }
                    });
                    break;
                // Request 1008 with type 2 opens the shared text editor for the self-description.
                // Its result sets no changed flag.
                case R.id.instruction:
                    intent = new Intent();
                    intent.putExtra("type", 2);
                    intent.setClass(getApplicationContext(), UpdateNickActivity.class);
                    startActivityForResult(intent, 1008);
                    break;
                case R.id.activity_personal_relativeLayout4:
                    String currentHeight = heightText.getText()
                            .toString();
                    // The shown height ends with the unit, so the last two characters are removed
                    // to get the number. For example, 175 plus the unit gives "175". An unset
                    // height opens at 170.
                    if (currentHeight
                            .equals(getResources().getString(R.string.not_set)))
                        currentHeight = "170";
                    else
                        currentHeight = currentHeight.substring(0,
                                currentHeight.length() - 2);
                    WeightPickerDialog ldlg = new WeightPickerDialog(
                            UserInfoActivity.this, currentHeight,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
                    ldlg.setCallback(new WeightPickerDialog.WeightSelectListener() {
                        @Override
                        public void onValueSelected(String value) {
                            heightText.setText(value
                                    + getResources().getString(R.string.CM));
                            updates.put("height", value);
                            heightChanged = true;
                        }
                    });
                    break;
                case R.id.activity_personal_relativeLayout5:
                    weight = weightText.getText()
                            .toString();
                    // Weight uses the same stripping. An unset or "0.0" value opens the picker at
                    // 60.0.
                    if (weight
                            .equals(getResources().getString(R.string.not_set)) || weight.equals("0.0"))
                        weight = "60.0";
                    else
                        weight = weight.substring(0,
                                weight.length() - 2);
                    DecimalPickerDialog hdlg = new DecimalPickerDialog(
                            UserInfoActivity.this, weight,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });

                    hdlg.setCallback(new DecimalPickerDialog.DecimalSelectListener() {
                        @Override
                        public void onValueSelected(String value) {
                            weightText.setText(value
                                    + getResources().getString(R.string.KG));
                            // weight is kept as a field so the next time the picker opens it
                            // starts from the chosen value.
                            weight = value;
                            updates.put("weight", weight);
                            weightChanged = true;
                        }
                    });
                    break;
                // Request 1002 with type 1 opens the same editor activity for the nickname.
                case R.id.activity_personal_relativeLayout6:
                    intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.setClass(getApplicationContext(), UpdateNickActivity.class);
                    startActivityForResult(intent, 1002);
                    break;
                case R.id.sex_title:
                    showSexDialog();
                    break;
                // Request 10005 returns a province and city from ProvinceActivity.
                case R.id.address_title:
                    intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            ProvinceActivity.class);
                    startActivityForResult(intent, 10005);
                    break;
                // The in-page save button uses the same guard as the title bar's right action.
                case R.id.activity_personal_saveButton:
                    if (!ClickGuard.isFastClick()) {
                        if (ApiClient.isNetworkAvailable(getApplicationContext()))
                            saveUserInfo();
                        else {
                            AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                        }
                    }
                    break;
                // The avatar row first explains the permissions, and only then asks for them.
                case R.id.activity_personal_textit:
                    showPermissionDialog();

                    break;
                default:

            }
        }
    };

    /**
     * Returns to onActivityResult with request 10009 and the picked images under the "ImageBeans"
     * extra.
     */
    public void openImagePicker() {
        // single picture with camera entry, cropped 1:1 to 400x400
        new ImagePicker()
                .pickType(ImagePickType.SINGLE)
                .maxNum(9)
                .needCamera(true)
                .cachePath(cachePath)
                .doCrop(1, 1, 400, 400)
                .displayer(new GlideImagePickerDisplayer())
                .start(UserInfoActivity.this, 10009);
    }

    /**
     * Registers the user with the sign-in endpoint after a successful save. It uses the account
     * id, phone, nickname and full avatar URL, then posts the navigation code.
     */
    public void signInUser() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("openId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("phone", SettingsStore.getInstance().getUserName());
                    jsonObject.put("userName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("avatar", "https://cdn.service.example/" + new SportDataDao().getUserField("imageUrl"));
                    String urlSt = "https://api.service.example/sport/account/userSignIn";
                    String jsonString = ApiClient.putJson(urlSt, jsonObject);
                    DebugLog.log("WWWWWWW2222222  " + jsonString);
                    if (null != jsonString && jsonString.length() > 0) {
                        // Only a reply code of 200 stores the returned data.accountId as the
                        // third-party account id. Any other code shows a toast, and navigation
                        // still continues.
                        if (new JSONObject(jsonString).optInt("code") == 200) {
                            JSONObject dataJson = new JSONObject(new JSONObject(jsonString).optString("data"));
                            SettingsStore.getInstance().setThirdAccountID(dataJson.optString("accountId"));
                        } else {
                            AppUtils.showToastThrottled(getResources().getString(R.string.firsttime_toast));
                        }
                        DebugLog.log("WWWWWWW2222222 ...   " + SettingsStore.getInstance().getThirdAccountID());
                    }
                    // An exception anywhere above is swallowed and skips this step, so the screen
                    // stays open without navigating.
                    if (isExistingUser)
                        sendMessageWhat(0x130);
                    else
                        sendMessageWhat(0x129);
                } catch (Exception e) {
                }
            }


        }).start();
    }

    /**
     * Dispatches the results of the picker, crop, address and editor screens. Each branch writes
     * only when resultCode is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 10002:
                //裁剪图片
                processCropResult(resultCode, data);

                break;
            case 10001:
                // Gallery result. SDK 23 and above resolve the Uri to a file path; older versions
                // keep the raw Uri. Either value is given to PhotoHelper before cropping starts
                // with request 10002.
                if (data != null && resultCode == RESULT_OK) {
                    DebugLog.log("5555555   " + data.getData());
                    if (Build.VERSION.SDK_INT >= 29)
                        realPath = AppUtils.getRealPathFromUri(UserInfoActivity.this, data.getData());
                    else if (Build.VERSION.SDK_INT > 22)
                        realPath = AppUtils.getRealPathFromUri(this, data.getData());
                    else
                        imageUri = data.getData();

                    fileManager.setCropSource(realPath, imageUri);
                    outputFile = fileManager.startCrop(true, 10002);
                    DebugLog.log("zzzzzz  userinfo  52999   " + realPath + "   " + imageUri + "  " + outputFile);
                }
                break;
            case 10003:
                // Camera result. startCrop is called with false instead of the gallery flag, and
                // the crop again comes back as 10002.
                if (resultCode == RESULT_OK)
                    outputFile = fileManager.startCrop(false, 10002);
                break;
            case 10005: //province
                if (resultCode == Activity.RESULT_OK) {
                    String province = data.getStringExtra("province");
                    String city = data.getStringExtra("city");
                    // Both parts must be non-empty, and the network must be available, before the
                    // address is accepted and addressChanged is set.
                    if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
                        if (ApiClient.isNetworkAvailable(getApplicationContext())) {
                            provinceText.setText(province + " " + city);
                            updates.put("province", province);
                            updates.put("city", city);
                            addressChanged = true;
                        } else {
                            DKApplication.showToast(AppUtils.getStringById(R.string.network_error));
                        }
                    }
                }
                break;
            case 10009:
                if (resultCode == RESULT_OK && data != null) {
                    //获得用户选择的图片，以集合形式返回
                    List<ImageBean> resultList = data.getParcelableArrayListExtra("ImageBeans");
                    DebugLog.log("    =========选择的图片：" + resultList.toString());
                    String imageUrl = "";
                    // The loop keeps the last path. With SINGLE pick type the list holds one
                    // image, so that image is the one uploaded.
                    for (ImageBean bean : resultList)
                        imageUrl = bean.getImagePath();
                    loadPickedImage(imageUrl);
                    DebugLog.log("    =========******选择的图片：" + imageUrl);
                }
                break;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    nickNameText.setText(data.getStringExtra("nickname"));
                    updates.put("nickName", data.getStringExtra("nickname"));
                    nickNameChanged = true;
                }
                break;
            case 1008:
                // The instruction goes into updates only, without a flag, so it is never required
                // for a new user's save.
                if (resultCode == Activity.RESULT_OK) {
                    instructionText.setText(data.getStringExtra("instruction"));
                    updates.put("instruction", data.getStringExtra("instruction"));
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initViews must run before loadUserInfo, which writes into the views it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        initViews();
        loadUserInfo();
    }


    /**
     * Drops the PhotoHelper's context reference, along with any pending handler messages.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (fileManager != null) {
            fileManager.clearContext();
        }
        // Setting the handler to null makes late worker threads post nothing, because
        // sendMessageWhat checks for null.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }
}
