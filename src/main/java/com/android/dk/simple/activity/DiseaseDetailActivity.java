/*
 * Shows the detail of one drug or disease, loaded by id from SportDataDao, as an expandable list
 * in which each heading has exactly one child holding that section's text. mode 2, the default,
 * loads a drug through getMedical; any other value loads a disease through getIllness. When the
 * record has content, onCreate posts it to handler with arg1 0 for a drug or 1 for a disease. The
 * handler builds the section texts and headings, sets the title, attaches the adapter and expands
 * every group. If the record is empty, only a loading dialog is shown, and onDestroy dismisses it
 * and drops pending messages before clearing handler.
 */
package com.android.dk.simple.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.database.SportDataDao;
import app.util.AppUtils;
import app.util.TitleBar;

import medical.DiseaseDetail;
import medical.DiseaseInfo;

public class DiseaseDetailActivity extends Activity
{

    private ExpandableListView listView;
    private DiseaseInfo herb;
    private DiseaseDetail disease;
    private TitleBar titleBar;
    /**
     * Section texts in the same order as the adapter's titles; child views and getChild index into
     * it by group position.
     */
    private String[] sections;
    private DiseaseSectionAdapter adapter;
    private SportDataDao dataManager;
    private ProgressDialog loadingDialog;
    private int mode;

    /**
     * Creates the loading dialog that the handler and onDestroy dismiss if it is showing.
     */
    private void showLoading(String id) {

        loadingDialog = AppUtils.createLoadingDialog(
                DiseaseDetailActivity.this, true, null, null);
    }

    /**
     * Created on the main thread, so a message posted from onCreate is handled after onCreate
     * returns, once the title bar and list view exist.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled, and any open loading dialog is closed before the content is
            // shown.
            if (msg.what == 0) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // arg1 0 marks a drug: six section texts are paired with six headings given as
                // escaped string literals, in matching order.
                if (msg.arg1 == 0) {
                    if (msg.obj != null && msg.obj instanceof DiseaseInfo) {
                        herb = (DiseaseInfo) msg.obj;
                    }
                    sections = new String[]{herb.getIndication(),
                            herb.getComposition(), herb.getInteraction(),
                            herb.getAdverseReaction(), herb.getContraindication(),
                            herb.getPrecautions()};

                    titleBar.setTitle(herb.getName());
                    String[] titles = {"\u4e3b\u6cbb", "\u5316\u5b66\u6210\u5206", "\u76f8\u4e92\u4f5c\u7528",
                            "\u4e0d\u826f\u53cd\u5e94", "\u7981\u5fcc\u75c7", "\u6ce8\u610f\u4e8b\u9879"};
                    adapter = new DiseaseSectionAdapter(titles);
                } else if (msg.arg1 == 1) {
                    // arg1 1 marks a disease: seven section texts are paired with seven headings,
                    // in matching order.
                    if (msg.obj != null && msg.obj instanceof DiseaseDetail) {
                        disease = (DiseaseDetail) msg.obj;
                    }
                    sections = new String[]{disease.getClinicalManifestation(),
                            disease.getCause(), disease.getSymptom(),
                            disease.getExamination(), disease.getDiagnosis(),
                            disease.getTreatment(), disease.getPrevention()};

                    titleBar.setTitle(disease.getName());
                    String[] titles = {"\u4e34\u5e8a\u8868\u73b0", "\u75c5\u56e0", "\u75c7\u72b6", "\u68c0\u67e5",
                            "\u8bca\u65ad", "\u6cbb\u7597", "\u9884\u9632\u548c\u9884\u540e"};
                    adapter = new DiseaseSectionAdapter(titles);


                }
                listView.setAdapter(adapter);
                // Every group starts expanded, so all sections show without taps.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_disease_detail);
        titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiseaseDetailActivity.this.finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.back);
        // Falls back to 2, a drug, when the intent carries no mode; DiseaseActivity always sends
        // one.
        mode = getIntent().getIntExtra("mode", 2);
        dataManager = new SportDataDao();
        listView = (ExpandableListView) findViewById(R.id.listView);
        String id = getIntent().getStringExtra("id");

        // A drug with empty content, or a disease whose id is -1, counts as not found: the loading
        // dialog opens and no message is sent.
        if (mode == 2) {
            herb = dataManager.getMedical(id);
            if (herb.getContent().length() == 0) {
                showLoading(id);
            } else {
                // handler is null only after onDestroy has run.
                if (handler != null)
                    handler.obtainMessage(0, 0, 0, herb).sendToTarget();
            }
        } else {
            disease = dataManager.getIllness(id);
            if (disease.getId() == -1) {
                showLoading(id);
            } else {
                if (handler != null)
                    handler.obtainMessage(0, 1, 0, disease).sendToTarget();
            }

        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Each heading is one group with exactly one child, the matching entry of sections.
     */
    class DiseaseSectionAdapter extends BaseExpandableListAdapter
    {
        String[] titles;

        public DiseaseSectionAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Section texts do not act as selectable list items.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // A new row is inflated on every call, so convertView is never reused.
            LayoutInflater inflater = LayoutInflater
                    .from(DiseaseDetailActivity.this);
            convertView = inflater.inflate(
                    android.R.layout.simple_expandable_list_item_1, null);
            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(titles[groupPosition]);
            tv.setTextColor(getResources().getColor(R.color.theme_red));
            tv.setLineSpacing(1.2f, 1.2f);
            tv.setTextSize(18);

            // Padding values are raw pixels, not dp.
            tv.setPadding(90, 30, 0, 20);
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return titles[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return titles.length;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every group has a single child, so a fixed child id is enough.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return sections[groupPosition];
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater
                    .from(DiseaseDetailActivity.this);
            convertView = inflater.inflate(R.layout.expandable_list_item, null);
            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(sections[groupPosition]);
            tv.setTextColor(Color.parseColor("#454545"));
            tv.setLineSpacing(1.2f, 1.2f);
            tv.setTextSize(13);

            convertView.setBackgroundColor(Color.parseColor("#E0E0E0"));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so it does not outlive the activity, and pending messages are
        // removed before handler is nulled so none run afterwards.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
