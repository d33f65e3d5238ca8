/*
 * Robolectric builds the application class named in the manifest, so the first test can check it
 * is DKApplication. After clearAll the settings read as a first start: the guide page is due, the
 * user name is empty and the agreement has not been accepted. The second test checks that a toast
 * requested from a worker thread appears once the main looper runs.
 */
package com.android.dk.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.database.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartSetsUpTheApplicationForTheGuideRoute() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DKApplication);
        SettingsStore.getInstance().clearAll();
        assertTrue(SettingsStore.getInstance().isGuidePage());
        assertEquals("", SettingsStore.getInstance().getUserName());
        assertFalse(SettingsStore.getInstance().isShowAgreement());
    }

    @Test
    public void toastFromAWorkerThreadShowsOnTheMainThread() throws Exception {
        Thread worker = new Thread(() -> DKApplication.showToast("saved"));
        worker.start();
        // join is capped at 2 s. A dead worker afterwards shows that showToast returned without
        // waiting for the main looper, which is paused until idle runs.
        worker.join(2000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
