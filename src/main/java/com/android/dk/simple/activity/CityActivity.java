/*
 * Lists the cities of the province named by the PROVINCE extra and hands the tapped city back to
 * the caller. The CityDataManager singleton is initialised before it is queried. A click returns
 * the row's text in the CITY extra with RESULT_OK and closes the screen.
 */
package com.android.dk.simple.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.city.CityDataManager;

import java.util.List;

import app.util.AppUtils;
import app.util.TitleBar;

public class CityActivity extends BaseActivity {
	private CityDataManager cityRepository;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);

	       TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        }, null);
	        titleBar.setLeftIcon(R.drawable.ic_arrow_back);
	        titleBar.setTitle(R.string.select_city, this);

		cityRepository = CityDataManager.getInstance();
		// init runs before getCityNames so the manager's data is ready for the lookup; it receives
		// the application context rather than the activity.
		cityRepository.init(getApplicationContext());
		String currentProvince = getIntent().getStringExtra("PROVINCE");
		List<String> cities = cityRepository.getCityNames(currentProvince);

		ListView listView = findViewById(R.id.city_list_view);
		// Each row uses a layout whose root is a single TextView, which the click handler below
		// depends on.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				AppUtils.wrapWithLightTheme(this),
				R.layout.row_list_item_single_textview,
				cities
		);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row view is itself the TextView, so the returned city is exactly the
				// displayed text, not a list position.
				String selectedCity = (String) ((TextView) view).getText();
				Intent resultData = new Intent();
				resultData.putExtra("CITY", selectedCity);
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});
	}
}
