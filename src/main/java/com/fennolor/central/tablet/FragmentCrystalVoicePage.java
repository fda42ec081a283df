/*
 * Hosts the CrystalVoice settings in a swipeable pager on a tablet page, with an optional top bar
 * to save or restore the active mic profile and an optional label naming that profile.
 * createLayout wires the views, chooses the top bar buttons from the profile settings, and fills
 * mPageFragments, which the inner adapter serves to the pager. The selected page index in
 * mPageSelection is written by onPageSelected, kept across recreation through the saved state, and
 * applied again to the tab buttons and pager in onStart. onDestroyView removes the page fragments
 * from the activity's fragment manager. Tab buttons and the indicator appear only when more than
 * one page fragment is present; with the single page added here, they stay hidden.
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

public class FragmentCrystalVoicePage
		extends
			BaseSizeDetectionFragment
		implements
			ViewPager.OnPageChangeListener {
	private static final String	TAG					= "FragmentCrystalVoicePage";
	private static final String	BUNDLE_SELECTION	= "bundleSelection";

	/**
	 * Set at the end of createLayout; onStart and onDestroyView check it so they never touch view
	 * fields that have not been assigned.
	 */
	private boolean				mLayoutCreated		= false;
	/**
	 * Index of the visible page: 0 highlights the first tab button and 1 the second. If the saved
	 * state has no entry, it is read back as 0.
	 */
	private int					mPageSelection		= 0;		// default

	private RelativeLayout	mTopBarLayout;
	private TextView		mTitle;
	private LinearLayout	mTabButtonsLayout;
	private TextView		mTabButton1;
	private TextView		mTabButton2;
	private Button			mSaveButton;
	private Button			mRestoreButton;
	private TextView		mProfileName;

	private ViewPager							mPager;
	private CirclePageIndicator					mIndicator;
	/**
	 * Backing list for MyAdapter, whose count is this list's size; createLayout adds to it and
	 * onDestroyView clears it after removing its fragments.
	 */
	private ArrayList<BaseSizeDetectionFragment>		mPageFragments	= new ArrayList<BaseSizeDetectionFragment>();
	private FragmentStatePagerAdapter			mAdapter;

	private DeviceServices mDeviceServices;

	private Listener mListener;

	/**
	 * Implemented by the host so the page can be dismissed after a save or restore.
	 */
	public interface Listener {
		void closePage();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void closePage() {
		if (mListener != null) {
			mListener.closePage();
		}
	}

	public static FragmentCrystalVoicePage newInstance(int index) {
		FragmentCrystalVoicePage f = new FragmentCrystalVoicePage();
		initNewInstance(f, index, R.layout.common_tab_view_tablet);
		return f;
	}

	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");

		// init app services
		AppServices.instance().init(getActivity().getApplicationContext());
		// The init call just above has to run first so that the device services come from an
		// initialised AppServices.
		mDeviceServices = AppServices.instance().deviceServices();

		mTitle = (TextView) view.findViewById(R.id.title);
		mProfileName = (TextView) view.findViewById(R.id.profileName);
		mTabButtonsLayout = (LinearLayout) view.findViewById(R.id.tabButtons);

		mTabButton1 = (TextView) view.findViewById(R.id.tabButton1);
		mTabButton2 = (TextView) view.findViewById(R.id.tabButton2);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		// Built on the activity's fragment manager, not a child manager, so the page fragments are
		// registered there; onDestroyView removes them from that same manager.
		mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());

		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		// setViewPager makes the indicator the pager's page-change listener, replacing the one set
		// just above, and the indicator passes events on to the listener given next. Both calls
		// are needed for onPageSelected to keep firing.
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);

		mTopBarLayout = (RelativeLayout) view.findViewById(R.id.topBar);
		mSaveButton = (Button) view.findViewById(R.id.saveButton);
		mRestoreButton = (Button) view.findViewById(R.id.restoreButton);
		// Both buttons start hidden; only the updatable-profile branch below shows them.
		mSaveButton.setVisibility(View.GONE);
		mRestoreButton.setVisibility(View.GONE);

		// The top bar with save/restore is shown only when the mic profile is updatable
		byte currentMicProfile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
		if (mDeviceServices.profileSettings().isMicProfileUpdatable(currentMicProfile)) {
			// For an auto-save profile the Save button stays hidden, and Restore is pinned to the
			// right edge. The -1 rule value means true, and 0 clears the left alignment; the right
			// margin is 5 pixels.
			if (mDeviceServices.profileSettings().isMicProfileAutoSave(currentMicProfile)) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRestoreButton.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 5;
				mRestoreButton.setLayoutParams(layoutParams);
			}
			else {
				mSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the cached active profile again at click time, so the save applies
						// to whichever profile is active then, not the one seen when the layout
						// was built.
						byte currentMicProfile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
						mDeviceServices.profileSettings().saveMicProfile(currentMicProfile);
						closePage();
					}
				});
				mSaveButton.setVisibility(View.VISIBLE);
			}

			mRestoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byte currentMicProfile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
					mDeviceServices.profileSettings().restoreMicProfile(currentMicProfile);
					closePage();
				}
			});

			mRestoreButton.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.crystalvoice);
			mTitle.setVisibility(View.VISIBLE);
			mTopBarLayout.setVisibility(View.VISIBLE);
		}
		else {
			mTopBarLayout.setVisibility(View.GONE);
		}

		// With zero or one mic profile there is nothing to tell apart, so the name label is
		// hidden.
		if (mDeviceServices.profileSettings().getNumMicProfiles() <= 1) {
			mProfileName.setVisibility(View.GONE);
		}
		else {
			byte currentProfile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
			mProfileName.setText(mDeviceServices.profileSettings().getMicProfileResource(
						currentProfile, ProfileSettings.ProfileResource.NAME));
			mProfileName.setVisibility(View.VISIBLE);
		}

		mPageFragments.add(FragmentCrystalVoiceSettingsPage.newInstance(0));

		// Only one page is added above, so the else branch runs and the tabs and indicator are
		// hidden.
		if (mPageFragments.size() > 1) {
			mTabButton1.setOnClickListener(mOnClickListener);
			mTabButton2.setOnClickListener(mOnClickListener);
			mTabButtonsLayout.setVisibility(View.VISIBLE);
			mIndicator.setVisibility(View.VISIBLE);
		}
		else {
			mTabButtonsLayout.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
		}

		mLayoutCreated = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		CtUtilityLogger.v(TAG, "onStart() - mPageSelection: " + mPageSelection);
		if (mLayoutCreated) {
			// Indexes other than 0 and 1 leave both tab highlights unchanged, but the pager is
			// still moved to that index.
			switch (mPageSelection) {
			case 0:
				mTabButton1.setSelected(true);
				mTabButton2.setSelected(false);
				break;
			case 1:
				mTabButton1.setSelected(false);
				mTabButton2.setSelected(true);
				break;
			}
			mPager.setCurrentItem(mPageSelection, false);

			// Refreshes the adapter after jumping to the page without animation, as the tab click
			// handler also does.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.i(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.i(TAG, "onPause()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		CtUtilityLogger.i(TAG, "onDestroyView()");

		// Skipped while the activity is finishing, before layout creation, and when there are no
		// pages. Only fragments the manager still finds by id are removed. commitAllowingStateLoss
		// lets the commit go through even if state was already saved. Clearing the list means a
		// later createLayout starts from an empty list. Any exception is only logged.
		if (mLayoutCreated && !getActivity().isFinishing() && !mPageFragments.isEmpty()) {
			try {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				for (BaseSizeDetectionFragment fragment : mPageFragments) {
					if (fm.findFragmentById(fragment.getId()) != null) {
						transaction.remove(fragment);
					}
				}

				transaction.commitAllowingStateLoss();
				mPageFragments.clear();
			}
			catch (Exception e) {
				CtUtilityLogger.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CtUtilityLogger.i(TAG, "onDestroy()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		CtUtilityLogger.v(TAG, "onSaveInstanceState()");

		// Written before calling super so the page index travels with the fragment's saved state.
		outState.putInt(BUNDLE_SELECTION, mPageSelection);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		CtUtilityLogger.v(TAG, "onViewStateRestored()");

		if (savedInstanceState != null) {
			// The class loader is set on the bundle before the index is read from it.
			savedInstanceState.setClassLoader(getClass().getClassLoader());
			mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
		}

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		// Makes the root view visible when the base class asks for a redraw.
		getView().setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty; only page selection matters to this page.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected" + position);
		// Stores the position so that onStart and onSaveInstanceState can reuse it, then updates
		// the tab highlight in the same way as onStart.
		mPageSelection = position;

		switch (position) {
		case 0:
			mTabButton1.setSelected(true);
			mTabButton2.setSelected(false);
			break;
		case 1:
			mTabButton1.setSelected(false);
			mTabButton2.setSelected(true);
			break;
		}
	}

	/**
	 * getItem hands back the instances already held in mPageFragments instead of creating new
	 * ones, so the list contents decide what the pager shows.
	 */
	class MyAdapter
			extends
				FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
			return mPageFragments.get(position);
		}
	}

	/**
	 * Tab clicks jump to page 0 or 1 without animation; the tab highlight is then updated through
	 * onPageSelected.
	 */
	private View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														switch (view.getId()) {
														case R.id.tabButton1:
															mPager.setCurrentItem(0, false);
															mAdapter.notifyDataSetChanged();
															break;
														case R.id.tabButton2:
															mPager.setCurrentItem(1, false);
															mAdapter.notifyDataSetChanged();
															break;
														}
													}
												};
}
