/*
 * Lets the user pick a province from a list, then either returns it directly or opens CityActivity
 * to choose a city and returns both. Province names come from the CityDataManager singleton, which
 * is initialised with the application context before the list adapter reads them. A province with
 * no city list returns at once under the "REGION" key. Otherwise the city result comes back
 * through onActivityResult, which forwards province and city to the caller through
 * returnSelection. The list sits inside a ScrollView, so its height is fixed to the total height
 * of its rows after the adapter is set.
 */
package com.android.dk.simple.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import java.util.List;

import app.util.AppUtils;

import app.util.TitleBar;

import app.city.CityDataManager;

public class ProvinceActivity extends BaseActivity {
	
	/**
	 * Set when a row is tapped, and read again by returnSelection after CityActivity returns.
	 */
	protected String selectedProvince;
	protected String selectedCity;
	
	private CityDataManager regionData;
	
	/**
	 * Used both after a city is chosen and by the title bar's back button. In both cases the
	 * caller gets RESULT_OK with "province" and "city" extras, even when one or both are still
	 * null.
	 */
	private void returnSelection() {
		Intent i = new Intent();
		i.putExtra("province", this.selectedProvince);
		i.putExtra("city", this.selectedCity);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any successful child result is taken as a city under the
		// "CITY" key.
		if (resultCode == RESULT_OK) {
			this.selectedCity = data.getStringExtra("CITY");
			returnSelection();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province_select);
		
		TitleBar titleBar = new TitleBar(this, new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		}, null);
		titleBar.setLeftIcon(R.drawable.btn_arrow_left_selector);
		titleBar.setTitle(R.string.user_profile_choose_province, this);

		regionData = CityDataManager.getInstance();

		regionData.init(getApplicationContext());

		final ScrollView sv_province_select = (ScrollView) findViewById(R.id.sv_province_select);
		final ListView lv_province = (ListView) findViewById(R.id.lv_province);

		// Rows are inflated with the context returned by AppUtils.wrapWithLightTheme instead of
		// with the activity itself.
		final Context context = AppUtils.wrapWithLightTheme(this);

		lv_province.setAdapter(new ArrayAdapter<String>(context,
				R.layout.simple_list_item, regionData
						.getProvinceNames()));
		lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The row layout's root must be a TextView for this cast to succeed. Its text is
				// the province name, used as the lookup key.
				TextView clickedView = (TextView) view;

				selectedProvince = (String) clickedView.getText();
				List<String> cities = regionData.getCityNames(selectedProvince);

				// A null city list sends only "REGION", not the "province" and "city" keys that
				// returnSelection uses.
				if (cities == null) {
					// 无下级城市, 直接返回
					Intent i = new Intent();
					i.putExtra("REGION", selectedProvince);
					setResult(RESULT_OK, i);
					finish();
				} else {
					// 选择城市
					Intent i = new Intent();
					i.setClass(getApplicationContext(), CityActivity.class);
					i.putExtra("PROVINCE", selectedProvince);
					// This request code is only sent; onActivityResult never compares it.
					startActivityForResult(i, 2);
				}

			}
		});
		// Runs after setAdapter because it measures the adapter's rows. The scroll then puts the
		// ScrollView back at the top.
		setListViewHeightBasedOnChildren(lv_province);
		sv_province_select.smoothScrollTo(0,0);
	}
	
	public void setListViewHeightBasedOnChildren(ListView listView) {
	        Adapter listAdapter = listView.getAdapter();
	        if (listAdapter == null) {
        	        return;
	        }
	        int totalHeight = 0;
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
		        View listItem = listAdapter.getView(i, null, listView);
		        // measure(0, 0) passes the MeasureSpec value 0, which means UNSPECIFIED, for both
		        // sides, so each row reports its natural height.
		        listItem.measure(0, 0);
		        totalHeight += listItem.getMeasuredHeight();
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        // Example: 3 rows of 48 px with a 1 px divider give 144 + 1 * 2 = 146 px.
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
	}
}
