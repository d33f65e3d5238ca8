/*
 * Shows a searchable, letter-indexed list of diseases or, when started with a mode other than 1,
 * drugs, read from SportDataDao. onCreate reads mode and creates the DAO before initViews.
 * initViews turns each database row into a DiseaseItem with a sort letter from its pinyin, sorts
 * the items with PinyinComparator and hands them to the adapter. The side bar jumps to the first
 * item under a touched letter, and each change in the search box refilters the full list. Tapping
 * an item opens DiseaseDetailActivity with the mode, the item's id as a string and its name.
 */
package com.android.dk.simple.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.R;
import com.android.dk.simple.commonUtil.SideBar;
import com.android.dk.simple.views.ClearEditText;

import app.database.SportDataDao;
import app.util.TitleBar;

import disease.DiseaseItem;
import disease.DiseaseListAdapter;
import disease.DiseaseManager;
import disease.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DiseaseActivity extends Activity
{

    private ListView listView;
    private SideBar sideBar;
    private TextView letterHint;
    private DiseaseListAdapter adapter;
    private ClearEditText searchBox;
    private TitleBar titleBar;
    private SportDataDao dataManager;
    private ProgressDialog loadingDialog;
    /** 数据 */
    private List<DiseaseItem> items;
    private DiseaseManager manager;
    /** 根据拼音进行排序 */
    private PinyinComparator comparator;
    /**
     * 1 means diseases and is the default when the intent has no extra; any other value means
     * drugs. The value is also forwarded to the detail screen.
     */
    private int mode;

    /**
     * Each row map must hold a name and a numeric id; a non-numeric id makes Integer.valueOf
     * throw. The sort letter is the upper-cased first character of the name's pinyin: a pinyin
     * starting with z gives "Z", and one starting with a digit such as "3" gives "#". An empty
     * pinyin string makes substring throw.
     */
    private List<DiseaseItem> updateItems(ArrayList<HashMap<String, String>> arrayList) {
        List<DiseaseItem> finalItems = new ArrayList<DiseaseItem>();
        for (int i = 0; i < arrayList.size(); i++) {
            DiseaseItem item = new DiseaseItem();
            item.setName(arrayList.get(i).get("name"));
            item.setId(Integer.valueOf(arrayList.get(i).get("id")));
            String sortString = manager.getPinyin(arrayList.get(i).get("name"))
                    .substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                item.setSortLetters(sortString.toUpperCase());
            } else {
                item.setSortLetters("#");
            }

            finalItems.add(item);
        }
        return finalItems;
    }

    /**
     * Same conversion as updateItems, applied to the drug rows.
     */
    private List<DiseaseItem> updateItems2(ArrayList<HashMap<String, String>> arrayList) {
        List<DiseaseItem> finalItems = new ArrayList<DiseaseItem>();
        for (int i = 0; i < arrayList.size(); i++) {
            DiseaseItem item = new DiseaseItem();
            item.setName(arrayList.get(i).get("name"));
            item.setId(Integer.valueOf(arrayList.get(i).get("id")));
            String sortString = manager.getPinyin(arrayList.get(i).get("name"))
                    .substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                item.setSortLetters(sortString.toUpperCase());
            } else {
                item.setSortLetters("#");
            }

            finalItems.add(item);
        }
        return finalItems;
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterItems(String filterStr) {
        // Filtering always starts from the full items list, so deleting characters brings hidden
        // entries back.
        List<DiseaseItem> finalItems = new ArrayList<DiseaseItem>();
        // An empty filter shows the whole list again.
        if (TextUtils.isEmpty(filterStr)) {
            finalItems = items;
        } else {
            finalItems.clear();
            for (DiseaseItem item : items) {
                String name = item.getName();
                // A name is kept when it contains the filter text anywhere, ignoring case, or when
                // its pinyin starts with the filter. For example, the filter "ab" keeps any name
                // containing "AB" in any position.
                if (name.toUpperCase().indexOf(filterStr.toString().toUpperCase()) != -1
                        || manager.getPinyin(name).toUpperCase().startsWith(filterStr.toUpperCase())) {
                    finalItems.add(item);
                }
            }
        }
        // The result is sorted again so letter sections stay contiguous for the adapter and side
        // bar.
        Collections.sort(finalItems,
                comparator);
        adapter.updateListView(finalItems);
    }

    private void initViews() {
        // manager and comparator must exist before updateItems runs below, because it calls
        // manager.getPinyin.
        manager = DiseaseManager.getInstance();
        comparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        letterHint = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(letterHint);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter with no items gives -1 and leaves the list where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.lv_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(DiseaseActivity.this, DiseaseDetailActivity.class);
                intent.putExtra("mode", mode);
                // Both modes send the same extras; the detail screen decides what to load from
                // mode.
                if (mode == 1) {
                    intent.putExtra("id", "" + ((DiseaseItem) adapter.getItem(position)).getId());
                    intent.putExtra("name", ((DiseaseItem) adapter.getItem(position)).getName());
                } else {
                    intent.putExtra("id", "" + ((DiseaseItem) adapter.getItem(position)).getId());
                    intent.putExtra("name", ((DiseaseItem) adapter.getItem(position)).getName());
                }

                startActivity(intent);
            }
        });
        if (mode == 1) {
            items = updateItems(dataManager.getAllDiseases());
        } else {
            items = updateItems2(dataManager.getAllDrugs());
        }

        // Items are sorted before the adapter is built, so each letter's entries sit together.
        Collections.sort(items, comparator);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        adapter = new DiseaseListAdapter(this, items);
        listView.setAdapter(adapter);

        searchBox = (ClearEditText) findViewById(R.id.et_search_box);
        // Every text change reruns filterItems on the full list.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filterItems(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease);

        // Must be read before initViews, which picks the data source from it; the title is chosen
        // from it just below.
        mode = getIntent().getIntExtra("mode", 1);

        dataManager = new SportDataDao();
        titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiseaseActivity.this.finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.back);
        if (mode == 1) {
            titleBar.setTitle(R.string.disease);
        } else {
            titleBar.setTitle(R.string.drug);
        }
        initViews();
    }

}
