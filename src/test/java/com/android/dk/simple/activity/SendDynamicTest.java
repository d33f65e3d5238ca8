/*
 * Drives SendDynamicActivity: picking a picture once the permissions are granted, uploading it
 * under a key derived from the account, sending the post to the stub server, the release button's
 * minimum length, the offline toast, and the failed upload for an account the server does not
 * know. Setup signs in, resets the click guard and clears AppUtils' static lastThrottledText by
 * reflection. Static fields keep their values across tests in one run, so a value left by an
 * earlier test would otherwise carry into this one. Uploads and posts run off the main thread, so
 * each check waits with waitFor or settle.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.settle;
import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.android.dk.simple.R;
import com.lwkandroid.imagepicker.ImagePickerActivity;
import com.lwkandroid.imagepicker.data.ImageBean;

import app.database.SettingsStore;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * A post with text and one picture: the picture is picked once the permissions are granted,
 * goes up with the server's upload token, and the post lands on the account's posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDynamicTest {
    private StubServer server;
    private StubServer.Account me;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = AccountFlowTest.signIn(server, "13912340061", "Ann");
        // Static click state persists across tests in one run; it is reset so this test's taps
        // start fresh.
        AccountFlowTest.resetClickGuard();
        java.lang.reflect.Field last = AppUtils.class.getDeclaredField("lastThrottledText");
        last.setAccessible(true);
        // set with a null target writes the static field.
        last.set(null, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static File picture(Context context) throws Exception {
        // The file is written to the app's cache dir, so the picker result below can point to a
        // real path.
        File file = new File(context.getCacheDir(), "ride.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the JPEG is complete on disk before its path is
        // handed out.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void aPostWithAPickedPictureReachesTheServer() throws Exception {
        // The permissions are granted before the tap, so the dialog's positive button leads
        // straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SendDynamicActivity composer = Robolectric.buildActivity(SendDynamicActivity.class).setup().get();

        // The empty picture asks for the permissions; granted, the picker opens, once.
        composer.findViewById(R.id.image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog click, which is what starts the picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // 112 is the request code the activity uses for the picker; the last test passes the same
        // code by hand.
        assertEquals(112, picker.requestCode);
        // A second poll returning null shows the picker was started only once.
        assertEquals(null, shadowOf(composer).getNextStartedActivityForResult());

        ArrayList<ImageBean> picked = new ArrayList<>();
        picked.add(new ImageBean(picture(composer).getAbsolutePath()));
        // receiveResult matches the earlier request by its intent and delivers the picked images
        // under the "ImageBeans" extra.
        shadowOf(composer).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("ImageBeans", picked));
        // The upload key starts with dynamic/icon_ and the md5 of the account id; only the prefix
        // is known, so the checks use startsWith.
        String key = "dynamic/icon_" + AppUtils.md5(me.accountId);
        waitFor(() -> server.files.keySet().stream().anyMatch(k -> k.startsWith(key)));
        assertTrue(server.files.keySet().stream().anyMatch(k -> k.startsWith(key)));
        // The uploader reports back on the main thread: let that run before the post is sent.
        AccountFlowTest.settle();

        ((EditText) composer.findViewById(R.id.editText)).setText("Morning ride done");
        // 17 characters enable the release button, while the next test shows that one character
        // does not.
        assertTrue(composer.findViewById(R.id.release).isEnabled());
        composer.findViewById(R.id.release).performClick();
        // Both conditions are awaited, so the stored post and the screen closing are both in place
        // before the asserts.
        waitFor(() -> me.posts.length() == 1 && composer.isFinishing());
        JSONObject post = me.posts.getJSONObject(0);
        assertEquals("Morning ride done", post.getString("content"));
        assertTrue(post.getString("images").startsWith("https://files.example/" + key));
        // Dropping the URL base leaves the storage key, which must exist among the server's files.
        String posted = post.getString("images").substring("https://files.example/".length());
        waitFor(() -> server.files.containsKey(posted));
        assertTrue(server.files.containsKey(posted));
        assertEquals(composer.getString(R.string.send_succcessed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aOneLetterTextCannotBeSentAndNoNetworkSendsNothing() throws Exception {
        SendDynamicActivity composer = Robolectric.buildActivity(SendDynamicActivity.class).setup().get();
        EditText text = composer.findViewById(R.id.editText);
        text.setText("a");
        assertFalse(composer.findViewById(R.id.release).isEnabled());

        // "ab" is accepted by length, so the release tap reaches the network check rather than the
        // length check.
        text.setText("ab");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        composer.findViewById(R.id.release).performClick();
        settle();
        assertEquals(composer.getString(R.string.no_nettwork_tip), ShadowToast.getTextOfLatestToast());
        // No post reached the server while offline.
        assertEquals(0, me.posts.length());
    }

    @Test
    public void anAccountTheServerDoesNotKnowGetsNoUploadToken() throws Exception {
        // 99999 is not an account on the stub server, so the request for an upload token fails.
        SettingsStore.getInstance().setAccountId("99999");
        SendDynamicActivity composer = Robolectric.buildActivity(SendDynamicActivity.class).setup().get();
        ArrayList<ImageBean> picked = new ArrayList<>();
        picked.add(new ImageBean(picture(composer).getAbsolutePath()));
        // onActivityResult is protected in Activity, so it is invoked by reflection; this delivers
        // the picture without the permission dialog or the picker.
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(composer, 112, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ImageBeans", picked));
        waitFor(() -> composer.getString(R.string.upload_failed_).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(composer.getString(R.string.upload_failed_), ShadowToast.getTextOfLatestToast());
        // The failed token request means nothing was uploaded.
        assertTrue(server.files.isEmpty());
    }
}
