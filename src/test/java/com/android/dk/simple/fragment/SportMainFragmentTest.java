/*
 * Checks that the sport tab's tab strip and ViewPager stay in step with the sport order kept in
 * SettingsStore, and that the order dialog rewrites that order. A new StubServer and a signed-in
 * account are set up before each test. The ClickGuard state is reset so the first tap gets
 * through. The tests read the stored order as a JSON array and compare it with the tab and page
 * counts after MainActivity is built.
 */
package com.android.dk.simple.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.activity.MainActivity;

import app.database.SettingsStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * The sport tab shows one page per stored sport, in the stored order, which the order dialog
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SportMainFragmentTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        AccountFlowTest.signIn(server, "13912345682", "Hal");
        // Resetting the ClickGuard lets the first tap in a test register even if another test
        // tapped less than a second earlier.
        AccountFlowTest.resetClickGuard();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns -1 when no SportMainFragment is attached, so a missing fragment fails the equality
     * check instead of throwing.
     */
    private static int pages(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SportMainFragment) {
                return ((ViewPager) f.getView().findViewById(R.id.viewpager)).getAdapter().getCount();
            }
        }
        return -1;
    }

    @Test
    public void everyStoredSportGetsAPageAndTheOrderDialogReordersThem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray sports = new JSONArray(SettingsStore.getInstance().getSportSort());
        ViewGroup tabs = main.findViewById(R.id.tabContainer);
        assertEquals(sports.length(), tabs.getChildCount());
        assertEquals(sports.length(), pages(main));

        main.findViewById(R.id.image_btn_order).performClick();
        android.app.Dialog order = ShadowDialog.getLatestDialog();
        ((ViewGroup) order.findViewById(R.id.order_list)).getChildAt(2).findViewById(R.id.iv_sort).performClick();
        order.findViewById(R.id.order_done).performClick();
        // Idling lets the changes from the done tap reach SettingsStore before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(sports.getString(2), new JSONArray(SettingsStore.getInstance().getSportSort()).getString(1));
    }

    @Test
    public void anOrderStoredInAnotherLanguageStillGivesEachTabItsPage() throws Exception {
        JSONArray sports = new JSONArray(SettingsStore.getInstance().getSportSort());
        // The first stored entry is replaced with a name from another language before MainActivity
        // is built, so the tab strip is built from that altered order.
        SettingsStore.getInstance().setSportSort(sports.put(0, "Laufen").toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.tabContainer);
        // Whatever names are stored, the ViewPager must have exactly one page per tab.
        assertEquals(tabs.getChildCount(), pages(main));
    }
}
