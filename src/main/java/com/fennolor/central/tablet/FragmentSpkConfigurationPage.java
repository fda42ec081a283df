/*
 * Tablet speaker configuration screen: a pager holding a speaker settings page, a speaker polarity
 * page, or both, each added only when the device services report support for it, with two text
 * buttons to switch between them. createLayout decides which pages exist and fills mPageFragments,
 * which MyAdapter serves by index. mPageSelection tracks the shown page through onPageSelected,
 * survives re-creation through saved state, and is reapplied to the buttons and pager in onStart.
 * Selecting index 0 also cancels speaker polarity calibration through the setup settings.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.FragmentSpkPolarityPage;
import com.fennolor.central.FragmentSpkSettingsPage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentSpkConfigurationPage extends BaseSizeDetectionFragment implements ViewPager.OnPageChangeListener {
    private static final String BUNDLE_SELECTION = "bundleSelection";
    private static final String TAG = "FragmentSpkConfigurationPage";
    private DeviceServices mDeviceServices;
    /**
     * Set at the end of createLayout; onStart and onDestroyView do nothing until it is true.
     */
    private boolean mLayoutCreated = false;
    private LinearLayout mSpeakersButtonLayout;
    private TextView mSpkSettings, mSpkPolarity;
    private ViewPager mPager;
    private FragmentStatePagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    /**
     * Pager index of the shown page; with both pages present, 0 is speaker settings and 1 is
     * polarity.
     */
    private int mPageSelection = 0;
    /**
     * Holds zero, one or two pages depending on device support; whichever page is added first sits
     * at index 0.
     */
    private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<>();

    public static FragmentSpkConfigurationPage newInstance(int itemIndex) {
        FragmentSpkConfigurationPage fragment = new FragmentSpkConfigurationPage();
        initNewInstance(fragment, itemIndex, R.layout.fragment_spk_configuration_tablet);
        return fragment;
    }

    protected void createLayout(View baseRootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        AppServices.instance().init(getActivity().getApplicationContext());
        this.mDeviceServices = AppServices.instance().deviceServices();
        this.mSpeakersButtonLayout = (LinearLayout) baseRootView.findViewById(R.id.speakersButtons);
        this.mSpkSettings = (TextView) baseRootView.findViewById(R.id.speakersSettings);
        this.mSpkPolarity = (TextView) baseRootView.findViewById(R.id.speakersPolarity);
        this.mPager = (ViewPager) baseRootView.findViewById(R.id.pager);
        this.mIndicator = (CirclePageIndicator) baseRootView.findViewById(R.id.indicator);
        this.mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());

        this.mPager.setAdapter(this.mAdapter);
        this.mPager.setOnPageChangeListener(this);

        // Attaching the indicator makes it the pager's page-change listener in place of the one
        // set above; registering this fragment on it keeps page events arriving here.
        this.mIndicator.setViewPager(this.mPager);
        this.mIndicator.setOnPageChangeListener(this);

        // Pages are added in a fixed order, so indices shift with support: with only speaker setup
        // supported, the polarity page is at index 0; each button gets a click listener only when
        // its page exists.
        if (this.mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
            this.mPageFragments.add(FragmentSpkSettingsPage.newInstance(0));
            this.mSpkSettings.setOnClickListener(this.mOnClickListener);
        }
        if (this.mDeviceServices.spkSetupSettings().supportSpeakerSetup()) {
            this.mPageFragments.add(FragmentSpkPolarityPage.newInstance(0));
            this.mSpkPolarity.setOnClickListener(this.mOnClickListener);
        }
        // The switch buttons are shown only when both pages exist; with one page or none the row
        // is hidden.
        if (this.mPageFragments.size() > 1) {
            this.mSpeakersButtonLayout.setVisibility(View.VISIBLE);
            this.mIndicator.setVisibility(View.VISIBLE);
        } else {
            this.mSpeakersButtonLayout.setVisibility(View.GONE);
            this.mIndicator.setVisibility(View.GONE);
        }
        // This sets the indicator to GONE after the branch above, so it ends hidden whatever the
        // page count.
        this.mIndicator.setVisibility(View.GONE);
        this.mLayoutCreated = true;
    }

    public void onStart() {
        super.onStart();
        CtUtilityLogger.v(TAG, "onStart() - mPageSelection: " + this.mPageSelection);
        if (this.mLayoutCreated) {
            // Only indices 0 and 1 change the button highlight; the pager is moved to the saved
            // index either way, and notifyDataSetChanged makes the adapter re-read its pages.
            switch (this.mPageSelection) {
                case 0:
                    this.mSpkSettings.setSelected(true);
                    this.mSpkPolarity.setSelected(false);
                    break;
                case 1:
                    this.mSpkSettings.setSelected(false);
                    this.mSpkPolarity.setSelected(true);
                    break;
            }
            this.mPager.setCurrentItem(this.mPageSelection, false);
            this.mAdapter.notifyDataSetChanged();
        }
    }

    public void onResume() {
        super.onResume();
        CtUtilityLogger.i(TAG, "onResume()");
    }

    public void onPause() {
        super.onPause();
        CtUtilityLogger.i(TAG, "onPause()");
    }

    public void onDestroyView() {
        super.onDestroyView();
        CtUtilityLogger.i(TAG, "onDestroyView()");
        // Page fragments live in the activity's fragment manager, so they are removed here unless
        // the layout was never built, the activity is finishing, or the list is empty; pages are
        // queued only if the manager still finds a fragment under their ID.
        if (this.mLayoutCreated && !getActivity().isFinishing() && !this.mPageFragments.isEmpty()) {
            try {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Iterator<BaseSizeDetectionFragment> it = this.mPageFragments.iterator();
                while (it.hasNext()) {
                    BaseSizeDetectionFragment page = it.next();
                    if (fragmentManager.findFragmentById(page.getId()) != null) {
                        transaction.remove(page);
                    }
                }
                // Allowing state loss lets this commit run after the activity state has been
                // saved; the list is cleared so a later createLayout starts from no pages, while
                // an exception skips the clear and only logs the message.
                transaction.commitAllowingStateLoss();
                this.mPageFragments.clear();
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        CtUtilityLogger.i(TAG, "onDestroy()");
    }

    public void onSaveInstanceState(Bundle outState) {
        CtUtilityLogger.v(TAG, "onSaveInstanceState()");
        // Stores the current index so onViewStateRestored can read it back when the fragment is
        // re-created.
        outState.putInt(BUNDLE_SELECTION, this.mPageSelection);
        super.onSaveInstanceState(outState);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onViewStateRestored()");
        // Runs before onStart, so the index restored here is the one onStart applies; the class
        // loader is set before the bundle is read.
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            this.mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Returns the stored page instances directly, so getItem hands back the same objects and
     * getCount follows mPageFragments.
     */
    class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            CtUtilityLogger.i(FragmentSpkConfigurationPage.TAG, "Fragment getItem:" + position);
            return FragmentSpkConfigurationPage.this.mPageFragments.get(position);
        }

        public int getCount() {
            return FragmentSpkConfigurationPage.this.mPageFragments.size();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int index) {
        CtUtilityLogger.i(TAG, "onPageSelected" + index);
        this.mPageSelection = index;

        switch (index) {
            case 0:
                this.mSpkSettings.setSelected(true);
                this.mSpkPolarity.setSelected(false);
                // Every selection of index 0 cancels polarity calibration; with both pages this
                // happens when moving from the polarity page to the settings page, and it also
                // happens when page 0 is the only page.
                this.mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
                return;
            case 1:
                this.mSpkSettings.setSelected(false);
                this.mSpkPolarity.setSelected(true);
                return;
            default:
                return;
        }
    }

    /**
     * Button clicks jump the pager without animation to fixed indices, 1 for polarity and 0 for
     * settings; the highlight, mPageSelection and the calibration cancel then follow from
     * onPageSelected.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.speakersPolarity:
                    FragmentSpkConfigurationPage.this.mPager.setCurrentItem(1, false);
                    FragmentSpkConfigurationPage.this.mAdapter.notifyDataSetChanged();
                    return;
                case R.id.speakersSettings:
                    FragmentSpkConfigurationPage.this.mPager.setCurrentItem(0, false);
                    FragmentSpkConfigurationPage.this.mAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    };
}
