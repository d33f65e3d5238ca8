/*
 * Shows a three-page image guide in a ViewPager with a row of indicator dots and an enter button.
 * onCreate reads the type extra into entryType, then calls initViews, which wires the button and
 * creates the adapter over an empty page list. initPages then fills the list, attaches the adapter
 * and page listener and sets up the indicators, so these calls must run in this order. The current
 * page is tracked in currentIndex, which selectIndicator updates from both swipes and dot taps,
 * and the current dot is marked by being disabled.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.adapter.GuideViewPagerAdapter;

import app.database.SettingsStore;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;
    private ArrayList<View> pages;
    private GuideViewPagerAdapter pagerAdapter;

    private int currentIndex;

    /**
     * Filled from the first pageCount children of indicatorContainer, so the layout must hold at
     * least that many ImageViews.
     */
    private ImageView[] indicators;
    private LinearLayout indicatorContainer;
    ImageView enterButton;

    int pageCount = 3;
    int entryType=0;

    private void initIndicators() {
        indicators = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            indicators[i] = (ImageView) indicatorContainer.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag holds the dot's index and is set just after the listener. A tap
                    // moves the pager and updates the dots.
                    int position = (Integer) v.getTag();
                    goToPage(position);
                    selectIndicator(position);
                }
            });
            indicators[i].setTag(i);
        }
        currentIndex = 0;
        indicators[currentIndex].setEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pages_viewPager);
        indicatorContainer = (LinearLayout) findViewById(R.id.indicators_linear);
        enterButton = (ImageView) findViewById(R.id.enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With entryType 0 the tap routes by stored settings. No user name goes to
                // RegisterActivity when the agreement flag is set and to LicensingActivity
                // otherwise, no nickname goes to UserInfoActivity, and anything else goes to
                // MainActivity; the guide flag is then cleared. Any other entryType only closes
                // the guide.
                if (entryType == 0) {


                    if (SettingsStore.getInstance().getUserName().equals("")) {

                        if(SettingsStore.getInstance().isShowAgreement()) {

                            startActivity(new Intent(GuideActivity.this,
                                    RegisterActivity.class));

                        }else {
                            Intent intent = new Intent(GuideActivity.this, LicensingActivity.class);
                            startActivity(intent);
                        }
                    } else if (SettingsStore.getInstance().getNickname().equals("")) {

                        startActivity(new Intent(GuideActivity.this,
                                UserInfoActivity.class));
                    } else {

                        startActivity(new Intent(GuideActivity.this,
                                MainActivity.class));
                    }

                    SettingsStore.getInstance().setGuidePage(false);

                }
                finish();
            }
        });

        pages = new ArrayList<View>();

        pagerAdapter = new GuideViewPagerAdapter(this, pages);

    }

    private void initPages() {
        ImageView imageView = null;
        for (int i = 0; i < pageCount; i++) {
            imageView = new ImageView(this);
            int resourceId = 0;
            if (i == 0) {
                resourceId = R.drawable.ic_guide_img1;
            } else if (i == 1) {
                resourceId = R.drawable.ic_guide_img2;
            } else if (i == 2) {
                resourceId = R.drawable.ic_guide_img3;
            }
            imageView.setImageResource(resourceId);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pages.add(imageView);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The enter button shows only while currentIndex is 2, the last of the three
                // pages. With entryType 1 its image is switched to main_go_btn.
                if (currentIndex ==2) {
                    if(entryType ==1){

                        enterButton.setImageResource(R.drawable.main_go_btn);

                    }

                    enterButton.setVisibility(View.VISIBLE);

                } else {

                    enterButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                selectIndicator(position);
            }
        });

        initIndicators();
    }

    private void selectIndicator(int page) {
        // Out-of-range pages and the page already selected are ignored. Otherwise the new dot is
        // disabled to mark it current and the old one is re-enabled.
        if (page < 0 || page > pageCount - 1) {
            return;
        }
        if (currentIndex == page) {
            return;
        }

        indicators[page].setEnabled(false);
        indicators[currentIndex].setEnabled(true);
        currentIndex = page;
    }

    private void goToPage(int page) {
        if (page < 0 || page >= pageCount) {
            return;
        }
        viewPager.setCurrentItem(page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        entryType = getIntent().getIntExtra("type",0);

        initViews();
        initPages();
    }
}
