/*
 * Hosts the tablet SBX screen: a pager holding an SBX settings page and an equalizer page, two tab
 * buttons that switch between them, and a top bar whose save and restore buttons depend on the
 * cached active speaker profile. createLayout wires the views, adapter and listeners and fills
 * mPageFragments, which MyAdapter reads for both its count and its items. The shown page index
 * lives in mPageSelection: onPageSelected updates it, onSaveInstanceState and onViewStateRestored
 * carry it across re-creation, and onStart pushes it back into the tab states and the pager. A
 * save or restore click acts on the active profile and then asks the Listener to close the page.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentSBXPage extends BaseSizeDetectionFragment implements ViewPager.OnPageChangeListener {
    /**
     * Bundle key under which mPageSelection is saved and read back.
     */
    private static final String BUNDLE_SELECTION = "bundleSelection";
    private static final String TAG = "FragmentSBXPage";
    private TextView mTabButton1, mTabButton2;
    private Button mSaveButton, mRestoreButton;
    private TextView mTitle, mProfileName;
    private Listener mListener;
    private DeviceServices mDeviceServices;
    /**
     * Set only at the end of createLayout; onStart and onDestroyView skip their work until it is
     * true, because the views and pager are still null before then.
     */
    private boolean mLayoutCreated = false;
    private LinearLayout mTabButtonsLayout;
    private RelativeLayout mTopBarLayout;
    private ViewPager mPager;
    private FragmentStatePagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    /**
     * Index of the shown pager page, 0 for SBX and 1 for equalizer; kept current by onPageSelected
     * and restored from saved state.
     */
    private int mPageSelection = 0;
    /**
     * Backing list for MyAdapter; list order is page order, so index 0 has to be the SBX page to
     * match tabButton1 and index 1 the equalizer page to match tabButton2.
     */
    private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<>();

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Called after a save or restore; does nothing when no Listener has been set.
     */
    private void closePage() {
        if (this.mListener != null) {
            this.mListener.closePage();
        }
    }

    public static FragmentSBXPage newInstance(int itemIndex) {
        FragmentSBXPage fragment = new FragmentSBXPage();
        initNewInstance(fragment, itemIndex, R.layout.common_tab_view_tablet);
        return fragment;
    }

    protected void createLayout(View baseRootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        // Makes sure the shared services are initialised with the application context before
        // deviceServices() is read.
        AppServices.instance().init(getActivity().getApplicationContext());
        this.mDeviceServices = AppServices.instance().deviceServices();

        this.mTitle = (TextView) baseRootView.findViewById(R.id.title);
        this.mProfileName = (TextView) baseRootView.findViewById(R.id.profileName);
        this.mTabButtonsLayout = (LinearLayout) baseRootView.findViewById(R.id.tabButtons);
        this.mTabButton1 = (TextView) baseRootView.findViewById(R.id.tabButton1);
        this.mTabButton2 = (TextView) baseRootView.findViewById(R.id.tabButton2);
        this.mPager = (ViewPager) baseRootView.findViewById(R.id.pager);
        this.mIndicator = (CirclePageIndicator) baseRootView.findViewById(R.id.indicator);
        this.mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());

        this.mPager.setAdapter(this.mAdapter);
        this.mPager.setOnPageChangeListener(this);

        // Attaching the indicator makes it the pager's page-change listener in place of the one
        // set just above; registering this fragment on the indicator is what keeps onPageSelected
        // receiving the events it forwards.
        this.mIndicator.setViewPager(this.mPager);
        this.mIndicator.setOnPageChangeListener(this);

        this.mTopBarLayout = (RelativeLayout) baseRootView.findViewById(R.id.topBar);
        this.mSaveButton = (Button) baseRootView.findViewById(R.id.saveButton);
        this.mRestoreButton = (Button) baseRootView.findViewById(R.id.restoreButton);
        // Both buttons start hidden and are shown only by whichever branches below apply to the
        // active profile.
        this.mSaveButton.setVisibility(View.GONE);
        this.mRestoreButton.setVisibility(View.GONE);
        byte SPKProfileID = this.mDeviceServices.profileSettings().getCachedActiveSpkProfile();
        // A profile that cannot be updated gets no top bar at all, so neither button nor the title
        // is shown.
        if (!this.mDeviceServices.profileSettings().isSpkProfileUpdatable(SPKProfileID)) {
            this.mTopBarLayout.setVisibility(View.GONE);
        } else {
            if (this.mDeviceServices.profileSettings().isSpkProfileAutoSave(SPKProfileID)) {
                // With auto-save the save button stays hidden, so the restore button moves to the
                // right edge: -1 (RelativeLayout.TRUE) sets ALIGN_PARENT_RIGHT, 0 clears
                // ALIGN_PARENT_LEFT, and the margins become 0 on the left and 5 px on the right.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mRestoreButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.leftMargin = 0;
                params.rightMargin = 5;
                this.mRestoreButton.setLayoutParams(params);
            } else {
                this.mSaveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The active profile is read again at click time instead of reusing the ID
                        // read in createLayout.
                        byte SPKProfileID = FragmentSBXPage.this.mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                        FragmentSBXPage.this.mDeviceServices.profileSettings().saveSpkProfile(SPKProfileID);
                        FragmentSBXPage.this.closePage();
                    }
                });
                this.mSaveButton.setVisibility(View.VISIBLE);
            }
            this.mRestoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    byte SPKProfileID = FragmentSBXPage.this.mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                    FragmentSBXPage.this.mDeviceServices.profileSettings().restoreSpkProfile(SPKProfileID);
                    FragmentSBXPage.this.closePage();
                }
            });
            this.mRestoreButton.setVisibility(View.VISIBLE);
            this.mTitle.setText(R.string.sbx_studio_pro);
            this.mTitle.setVisibility(View.VISIBLE);
            this.mTopBarLayout.setVisibility(View.VISIBLE);
        }
        // The profile name is shown only when there is more than one speaker profile; with zero or
        // one profile it is hidden.
        if (this.mDeviceServices.profileSettings().getNumSpkProfiles() <= 1) {
            this.mProfileName.setVisibility(View.GONE);
        } else {
            byte profileID = this.mDeviceServices.profileSettings().getCachedActiveSpkProfile();
            // getSpkProfileResource hands back a string resource ID, which setText(int) resolves
            // to text.
            int name = this.mDeviceServices.profileSettings().getSpkProfileResource(profileID, ProfileSettings.ProfileResource.NAME);
            this.mProfileName.setText(name);
            this.mProfileName.setVisibility(View.VISIBLE);
        }

        this.mPageFragments.add(FragmentSBXSettingsPage.newInstance(0));
        this.mPageFragments.add(FragmentEQSettingsPage.newInstance(0));
        // Two pages were just added, so this branch runs and the tab buttons are shown in place of
        // the indicator.
        if (this.mPageFragments.size() > 1) {
            this.mTabButton1.setOnClickListener(this.mOnClickListener);
            this.mTabButton2.setOnClickListener(this.mOnClickListener);
            this.mTabButton1.setText(R.string.sbx);
            this.mTabButton2.setText(R.string.equalizer);
            this.mTabButtonsLayout.setVisibility(View.VISIBLE);
            this.mIndicator.setVisibility(View.GONE);
        } else {
            this.mTabButtonsLayout.setVisibility(View.GONE);
            this.mIndicator.setVisibility(View.GONE);
        }
        this.mLayoutCreated = true;
    }

    public void onStart() {
        super.onStart();
        CtUtilityLogger.v(TAG, "onStart() - mPageSelection: " + this.mPageSelection);
        // Reapplies the selected tab and page; a saved index other than 0 or 1 leaves both tab
        // highlights as they were but is still passed to the pager.
        if (this.mLayoutCreated) {
            switch (this.mPageSelection) {
                case 0:
                    this.mTabButton1.setSelected(true);
                    this.mTabButton2.setSelected(false);
                    break;
                case 1:
                    this.mTabButton1.setSelected(false);
                    this.mTabButton2.setSelected(true);
                    break;
            }
            // false jumps without animation; notifyDataSetChanged makes the adapter re-query its
            // count and items.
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
        // Page fragments are attached through the activity's fragment manager, not a child
        // manager, so they stay there after this view goes unless removed here; the cleanup is
        // skipped when the layout was never built, when the activity is finishing, or when there
        // is nothing to remove.
        if (this.mLayoutCreated && !getActivity().isFinishing() && !this.mPageFragments.isEmpty()) {
            try {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Iterator<BaseSizeDetectionFragment> it = this.mPageFragments.iterator();
                while (it.hasNext()) {
                    BaseSizeDetectionFragment page = it.next();
                    // Only pages for which the manager still finds a fragment under the page's ID
                    // are queued for removal.
                    if (fragmentManager.findFragmentById(page.getId()) != null) {
                        transaction.remove(page);
                    }
                }
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state has been saved.
                transaction.commitAllowingStateLoss();
                // createLayout appends to this list, so clearing it keeps a later createLayout
                // from adding pages after stale ones; if an exception is thrown the list is left
                // as it was and only the message is logged.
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
        outState.putInt(BUNDLE_SELECTION, this.mPageSelection);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs before onStart, so the index read here is what onStart then applies to the tabs and
     * pager; the class loader is set before the bundle is read.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onViewStateRestored()");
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
     * Serves pages straight from mPageFragments, so getItem returns the same stored instances and
     * getCount follows the list size.
     */
    class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            CtUtilityLogger.i(FragmentSBXPage.TAG, "Fragment getItem:" + position);
            return FragmentSBXPage.this.mPageFragments.get(position);
        }

        public int getCount() {
            return FragmentSBXPage.this.mPageFragments.size();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Fires both for swipes and for setCurrentItem calls from the tab buttons, and is where
     * mPageSelection changes while the page is shown.
     */
    public void onPageSelected(int index) {
        CtUtilityLogger.i(TAG, "onPageSelected" + index);
        this.mPageSelection = index;

        switch (index) {
            case 0:
                this.mTabButton1.setSelected(true);
                this.mTabButton2.setSelected(false);
                break;
            case 1:
                this.mTabButton1.setSelected(false);
                this.mTabButton2.setSelected(true);
                break;
        }
    }

    /**
     * Tab clicks only move the pager; the tab highlight and mPageSelection follow from the
     * onPageSelected call that the page change triggers.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tabButton1:
                    FragmentSBXPage.this.mPager.setCurrentItem(0, false);
                    FragmentSBXPage.this.mAdapter.notifyDataSetChanged();
                    return;
                case R.id.tabButton2:
                    FragmentSBXPage.this.mPager.setCurrentItem(1, false);
                    FragmentSBXPage.this.mAdapter.notifyDataSetChanged();
                    return;
            }
        }
    };

    /**
     * Implemented by the host to dismiss this page once a save or restore has been issued.
     */
    public interface Listener {
        void closePage();
    }
}
