/*
 * Runs the disease index screen under Robolectric and checks its sorted list, side bar, search
 * filter and click-through to the detail screen, then repeats the list and detail path in drug
 * mode. Each test builds DiseaseActivity and reads DiseaseItem rows through the list adapter. It
 * drives the screen with touch events, text changes and item clicks. It takes the Intent a click
 * starts and builds DiseaseDetailActivity from it, so the detail screen gets the same extras, then
 * reads the detail sections from its expandable adapter.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.R;
import com.android.dk.simple.commonUtil.SideBar;

import disease.DiseaseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The disease and drug index on the local tables' first entries: A-Z order, the side bar,
 * the search (name or pinyin initials) and the detail sections.
 */
@RunWith(RobolectricTestRunner.class)
public class DiseaseIndexTest {

    /**
     * Casts the adapter's item, so it only works while the adapter holds DiseaseItem rows and row
     * is below the current, possibly filtered, count.
     */
    private static String name(ListView list, int row) {
        return ((DiseaseItem) list.getAdapter().getItem(row)).getName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(SideBar bar, String letter, int action) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        // Aims at the middle of the letter's slot and takes the bar's height as split evenly over
        // the 27 entries. With a 540-pixel bar, T (index 19) lands at 19.5 × 540 / 27 = 390. A
        // letter outside the string gives index -1, which puts y half a slot above the bar.
        float y = (letters.indexOf(letter) + 0.5f) * bar.getHeight() / letters.length();
        long now = SystemClock.uptimeMillis();
        // Only the action changes between calls, so a DOWN and an UP at the same point make a tap
        // on one letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
    }

    @Test
    public void theDiseasesAreFiledByLetterSearchedAndShownInSections() throws Exception {
        DiseaseActivity index = Robolectric.buildActivity(DiseaseActivity.class).setup().get();
        ListView list = index.findViewById(R.id.lv_list);
        // With no mode extra the screen lists the disease table, here seven entries.
        assertEquals(7, list.getAdapter().getCount());
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            letters.append(((DiseaseItem) list.getAdapter().getItem(i)).getSortLetters());
        }
        // Joining each row's sort letter shows that rows are grouped in A–Z order, with all rows
        // of a letter next to each other.
        assertEquals("GGGJTXY", letters.toString());
        // Within a letter by pinyin: gm, gxy, gzssz.
        assertEquals("感冒", name(list, 0));
        assertEquals("高血压", name(list, 1));
        assertEquals("腰椎间盘突出症", name(list, 6));

        // The side bar's T shows its letter; its first row carries the T header.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so pending main-thread work has run before the bar's size is
        // read for the touch position.
        SideBar bar = index.findViewById(R.id.sidrbar);
        touch(bar, "T", MotionEvent.ACTION_DOWN);
        // The dialog view is looked up from the window's decor view, since the text helper takes
        // any root.
        assertEquals("T", text(index.getWindow().getDecorView(), R.id.dialog));
        assertEquals(View.VISIBLE, index.findViewById(R.id.dialog).getVisibility());
        touch(bar, "T", MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, index.findViewById(R.id.dialog).getVisibility());
        // Row 4 is the first row with letter T (GGGJ come before it), so its header child should
        // be shown. A later row of the same letter would hide it.
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(4, null, list);
        assertEquals("T", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, row.getChildAt(0).getVisibility());
        assertEquals("糖尿病", ((TextView) row.getChildAt(1)).getText().toString());

        // By pinyin initials, by part of the name, and a search with no match.
        EditText search = index.findViewById(R.id.et_search_box);
        // The list count is checked right after setText, which relies on the filter updating the
        // adapter without a looper pass.
        search.setText("tnb");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("糖尿病", name(list, 0));
        search.setText("关节");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("xyz");
        assertEquals(0, list.getAdapter().getCount());
        // Clearing the box brings back all seven rows, so the click below sees the full list where
        // row 4 is the T entry again.
        search.setText("");
        assertEquals(7, list.getAdapter().getCount());

        // Position and id are both 4, matching the unfiltered row that was checked above.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(DiseaseDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("mode", 0));
        assertEquals("糖尿病", open.getStringExtra("name"));

        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        // Idled so the detail screen's sections are loaded before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("糖尿病", text(detail.getWindow().getDecorView(), R.id.actiontitle));
        ExpandableListView sections = detail.findViewById(R.id.listView);
        assertEquals(7, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("临床表现", sections.getExpandableListAdapter().getGroup(0));
        // The child is read from group 2, not group 0, so this checks that each section holds its
        // own text.
        assertEquals("多饮、多尿、多食、体重下降、乏力", sections.getExpandableListAdapter().getChild(2, 0));
    }

    @Test
    public void theDrugsOpenWithTheirIndicationFirst() throws Exception {
        // Mode 2 switches the same screen to the drug table, which has six rows.
        DiseaseActivity index = Robolectric.buildActivity(DiseaseActivity.class, new Intent().putExtra("mode", 2)).setup().get();
        ListView list = index.findViewById(R.id.lv_list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("阿司匹林肠溶片", name(list, 0));
        ((EditText) index.findViewById(R.id.et_search_box)).setText("blf");
        assertEquals("布洛芬缓释胶囊", name(list, 0));

        // Row 0 is the only match left after the search for the drug's pinyin initials, so the
        // click opens that drug.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("mode", 0));
        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("布洛芬缓释胶囊", text(detail.getWindow().getDecorView(), R.id.actiontitle));
        ExpandableListView sections = detail.findViewById(R.id.listView);
        // Drug details have six groups, one fewer than diseases, with the indication group first.
        assertEquals(6, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("主治", sections.getExpandableListAdapter().getGroup(0));
        assertEquals("布洛芬", sections.getExpandableListAdapter().getChild(1, 0));
    }
}
