/*
 * Shows a popup describing one speaker profile, with a button for each profile category and, when
 * any category holds more than one profile, a row of up to four profile buttons for the chosen
 * category. newInstance passes a global profile index and onCreate reads it back. onCreateView
 * then builds the per-category counts, finds the category that holds the index, and selects and
 * describes it. Profiles are numbered globally across the categories in order, so onClick and
 * showProfileInfo convert between a global index and a category plus slot using those counts. The
 * current index, category and selected slot are fields shared by every handler, and
 * initProfileCategories fills them before anything else reads them.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ProfileCategory;
import com.fennolor.central.device.ProfileItem;
import com.fennolor.lib.utility.CtUtilityLogger;

public class DialogFragmentSpkProfileInfo extends DialogFragment
		implements View.OnClickListener {
	private static final String TAG = "DialogFragmentSpkProfileInfo";
	/**
	 * Bundle key for the global profile index, written by newInstance and read in onCreate.
	 */
	private static final String PARAM_PROFILE_IDX = "currentProfile";
	/**
	 * Number of profile slots in the layout: initProfiles fills at most this many items of a
	 * category, and hideProfileButton hides all of them.
	 */
	private static final int MAX_PROFILE_HANDLED_BY_LAYOUT = 4;

	View mDialogView;

	private DeviceServices mDeviceServices;

	private ImageView mProfileInfo;
	private TextView mProfileInfoTitleText;
	private TextView mProfileInfoText;

	/**
	 * Stays true only while every category holds one profile or none. initProfileCategories clears
	 * it when it sees a count above one, which switches the dialog to the layout with a row of
	 * profile buttons per category.
	 */
	private boolean mSingleProfilePerCategoryLayout = true;
	private int mNumCategory = -1;

	/**
	 * Profile count for each category, 0 for a category with no record. Summing these in order
	 * converts between global indexes and per-category slots.
	 */
	private int [] mNumProfileInCategory = null;

	/**
	 * Global index of the shown profile across all categories. mProfileCategory is the category
	 * that holds it, and it stays -1 if the index lies beyond the total count.
	 */
	private int mProfileIndex = -1;
	private int mProfileCategory = -1;

	/**
	 * Slot 0 to 3 of the profile button currently marked selected, so that the next click can
	 * clear it.
	 */
	private int mSelectedProfileIconButton = 0;

	private View [] mProfileLayout = null;

	public static DialogFragmentSpkProfileInfo newInstance(int currentProfile) {
		DialogFragmentSpkProfileInfo f = new DialogFragmentSpkProfileInfo();

		// Supply the current profile as an argument.
		Bundle args = new Bundle();
		// Kept in the arguments rather than a field, so the value survives the system recreating
		// the fragment.
		args.putInt(PARAM_PROFILE_IDX, currentProfile);
		f.setArguments(args);
		
		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG, "onCreate()");

        //set as popup without title
        setStyle(STYLE_NO_TITLE, 0);
		// Get current profile
		mProfileIndex = (getArguments() != null ?
				getArguments().getInt(PARAM_PROFILE_IDX) : 0);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreateView() ");

		mDialogView = inflater.inflate(R.layout.spk_profile_info_dialog, container);

		// The profile settings read through this object supply every category record and item used
		// below.
		mDeviceServices = AppServices.instance().deviceServices();

		mProfileLayout = new View[MAX_PROFILE_HANDLED_BY_LAYOUT];
		mProfileLayout[0] = mDialogView.findViewById(R.id.profile_1);
		mProfileLayout[1] = mDialogView.findViewById(R.id.profile_2);
		mProfileLayout[2] = mDialogView.findViewById(R.id.profile_3);
		mProfileLayout[3] = mDialogView.findViewById(R.id.profile_4);

		mProfileInfoTitleText = (TextView) mDialogView.findViewById(R.id.profile_title);
		mProfileInfo = (ImageView) mDialogView.findViewById(R.id.profile);
		mProfileInfoText = (TextView) mDialogView.findViewById(R.id.profile_info);

		// Must run before the branch below, because it fills the counts, picks mProfileCategory
		// and sets the layout flag that the branch tests.
		initProfileCategories();

		// With several profiles in a category, the profile row is filled for the current category.
		// Otherwise each category is a single profile, so the rows are hidden and the category
		// button alone picks the profile.
		if (!mSingleProfilePerCategoryLayout) {
			initProfiles(mProfileIndex, mProfileCategory);
			setProfileCategoryButton(mProfileCategory, true);
			showProfileInfo(mProfileIndex, mProfileCategory);
		} else {
			setProfileCategoryButton(mProfileCategory, true);
			showProfileInfo(mProfileIndex, mProfileCategory);
			hideProfileButton();
		}
		
		getDialog().setCanceledOnTouchOutside(true);

		return mDialogView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window from dimension resources each time the fragment resumes, once the
        // dialog window exists.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width), getResources().getDimensionPixelSize(R.dimen.spk_profile_info_popup_height));
    }

	/**
	 * Only categories 0 to 2 have a button; any other value yields null, so every caller checks
	 * for it.
	 */
	private ImageButton getCategoryIconButton(int category) {
		ImageButton ret = null;

		switch (category) {
		case 0:
			ret = (ImageButton) mDialogView.findViewById(R.id.profileCategoryButton1);
			break;
		case 1:
			ret = (ImageButton) mDialogView.findViewById(R.id.profileCategoryButton2);
			break;
		case 2:
			ret = (ImageButton) mDialogView.findViewById(R.id.profileCategoryButton3);
			break;
		}

		return ret;		
	}

	private void initProfileCategories() {
		int loc_profileHandledByThisCategory = 0;

		mNumCategory = mDeviceServices.profileSettings().getSpkProfileCategoryCount();
		mNumProfileInCategory = new int [mNumCategory];
		mProfileCategory = -1;

		// Load the base on category list
		for (int index = 0; index < mNumCategory; index++) {
			ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(index);
			if (category != null) {
				mNumProfileInCategory[index] = category.getNum();
				loc_profileHandledByThisCategory += mNumProfileInCategory[index];

				// The first category whose running total exceeds the index holds it. For counts
				// {2,3,1} and index 3, the totals are 2 and then 5, so category 1 is picked.
				if ((mProfileCategory == -1) && (mProfileIndex < loc_profileHandledByThisCategory))
					mProfileCategory = index;

				if (mNumProfileInCategory[index] > 1)
					mSingleProfilePerCategoryLayout = false;

				// Buttons beyond the third category do not exist, so those categories still count
				// toward the totals but get no button.
				ImageButton btn = getCategoryIconButton(index);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setImageResource(category.getPopupIcon());
				}
			} else {
				// Number of profile under this category
				mNumProfileInCategory[index] = 0;
				// A category without a record counts as zero profiles, and its button is hidden so
				// it cannot be chosen.
				ImageButton btn = getCategoryIconButton(index);
				if (btn != null) {
					btn.setVisibility(View.GONE);
				}
			}
		}
	}

	private void hideProfileButton() {
		CtUtilityLogger.d(TAG, "hideProfileCategoryButton()");

		// Hides the icon, name and row of every slot; this is used when the category buttons alone
		// select the profile.
		for (int index = 0; index < MAX_PROFILE_HANDLED_BY_LAYOUT; index++) {
			getProfileIconButton(index).setVisibility(View.GONE);
			getProfileNameTextView(index).setVisibility(View.GONE);
			getProfileInfoLayout(index).setVisibility(View.GONE);
		}
	}

	private void setProfileCategoryButton(int category, boolean selected) {
		CtUtilityLogger.d(TAG, "setProfileCategoryButton()");

		ImageButton btn = getCategoryIconButton(category);
		if (btn != null)
			btn.setSelected(selected);	
	}

	private void setProfileButton(int profile, boolean selected) {
		CtUtilityLogger.d(TAG, "setProfileButton()");

		ImageButton btn = getProfileIconButton(profile);
		if (btn != null)
			btn.setSelected(selected);
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();
		int newProfileCategory = -1;
		int newProfileIconButton = -1;
		boolean categoryButtonClicked = false;

		// Each id maps to either a category number 0 to 2 or a profile slot 0 to 3, and the other
		// variable stays -1.
		switch (id) {
		case R.id.profileCategoryButton1:
			categoryButtonClicked = true;
			newProfileCategory = 0;
			break;
		case R.id.profileCategoryButton2:
			categoryButtonClicked = true;
			newProfileCategory = 1;
			break;
		case R.id.profileCategoryButton3:
			categoryButtonClicked = true;
			newProfileCategory = 2;
			break;
		case R.id.profile_button_1:
			categoryButtonClicked = false;
			newProfileIconButton = 0;
			break;
		case R.id.profile_button_2:
			categoryButtonClicked = false;
			newProfileIconButton = 1;
			break;
		case R.id.profile_button_3:
			categoryButtonClicked = false;
			newProfileIconButton = 2;
			break;
		case R.id.profile_button_4:
			categoryButtonClicked = false;
			newProfileIconButton = 3;
			break;
		}


		if (!mSingleProfilePerCategoryLayout) {

			int newProfileIndex = 0;

			if (!categoryButtonClicked) {

				// A profile button keeps the current category and only changes the slot.
				newProfileCategory = mProfileCategory;

				// Look for the new profile index in this profile category
				int profileIndexCounter = 0;
				// Adds the counts of the categories before the current one and then the slot. For
				// counts {2,3,1}, category 1 and slot 2, this gives 2 + 2 = 4.
				for (int index = 0; ; index++) {

					if (index == newProfileCategory)
						profileIndexCounter += newProfileIconButton;
					else
						profileIndexCounter += mNumProfileInCategory[index];					

					if (index >= newProfileCategory)
						break;
				}

				// A category click instead jumps to the first profile of that category.
				newProfileIndex = profileIndexCounter;
			} else {

				// First profile of the new category
				newProfileIndex = numProfilesBefore(newProfileCategory);
			}


			mProfileIndex = newProfileIndex;

			// Init profiles of the selected category
			initProfiles(newProfileIndex, newProfileCategory);

			// Update the UI status of the previous selection as unselected
			setProfileButton(mSelectedProfileIconButton, false);

			// The old category button is cleared before mProfileCategory changes, because
			// setProfileCategoryButton looks the button up by number. A new category always starts
			// on its first slot.
			if (categoryButtonClicked) {
				// Update the UI status as unselected
				setProfileCategoryButton(mProfileCategory, false);
				// Assign new category
				mProfileCategory = newProfileCategory;
				// Update the UI status as selected
				setProfileCategoryButton(newProfileCategory, true);

				mSelectedProfileIconButton = 0;

			} else {
				mSelectedProfileIconButton = newProfileIconButton;
			}

			// Update the UI status of the profile icon button as selected
			setProfileButton(mSelectedProfileIconButton, true);

			// Show profile info
			showProfileInfo(mProfileIndex, mProfileCategory);
		} else {

			// Without profile rows, only a category click changes the selection; a repeated click
			// on the current category just shows the same profile again.
			if (categoryButtonClicked) {
				// Update the UI status as unselected
				setProfileCategoryButton(mProfileCategory, false);
				// Assign new category
				mProfileCategory = newProfileCategory;
				// Update the UI status as selected
				setProfileCategoryButton(newProfileCategory, true);
			}

			// With at most one profile per category, the global index is the count of the
			// profiles in the earlier categories. For example, category 2 with counts {1,0,1}
			// gives 1, local item 1 - 1 = 0 in showProfileInfo.
			mProfileIndex = numProfilesBefore(mProfileCategory);

			// Show profile info
			showProfileInfo(mProfileIndex, mProfileCategory);			
		}

	}

	/**
	 * Fills the four slots from the category's items in order, showing a row with name, thumbnail
	 * and click listener for each item and hiding the rest. Nothing changes when the category has
	 * no record.
	 */
	private void initProfiles(int profileIndex, int profileCategory) {
		int index = 0;

		// Load the base on category list
		ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(profileCategory);
		if (category != null) {
			for (index = 0; index < MAX_PROFILE_HANDLED_BY_LAYOUT; index ++) {
				ProfileItem item = category.getItem(index);
				if (item != null) {
					mProfileLayout[index].setVisibility(View.VISIBLE);

					getProfileNameTextView(index).setText(item.m_name);

					ImageButton iconButton = getProfileIconButton(index);
					iconButton.setOnClickListener(this);
					iconButton.setBackgroundResource(item.m_icon_thumb);
					// An item's m_index is compared with the global index, so a slot is marked
					// selected, and remembered in mSelectedProfileIconButton, only when it holds
					// the profile being shown.
					boolean selected = (profileIndex == item.m_index);
					setProfileButton(index, selected);
					if (selected)
						mSelectedProfileIconButton = index;
				} else
					mProfileLayout[index].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps slot 0 to 3 to its button; other values yield null.
	 */
	private ImageButton getProfileIconButton(int index) {
		ImageButton ret = null;

		switch (index) {
		case 0 : ret = (ImageButton) mDialogView.findViewById(R.id.profile_button_1);
		break;
		case 1 : ret = (ImageButton) mDialogView.findViewById(R.id.profile_button_2);
		break;
		case 2 : ret = (ImageButton) mDialogView.findViewById(R.id.profile_button_3);
		break;
		case 3 : ret = (ImageButton) mDialogView.findViewById(R.id.profile_button_4);
		break;
		}

		return ret;
	}

	private TextView getProfileNameTextView(int index) {
		TextView ret = null;

		switch (index) {
		case 0 : ret = (TextView) mDialogView.findViewById(R.id.profile_name_1);
		break;
		case 1 : ret = (TextView) mDialogView.findViewById(R.id.profile_name_2);
		break;
		case 2 : ret = (TextView) mDialogView.findViewById(R.id.profile_name_3);
		break;
		case 3 : ret = (TextView) mDialogView.findViewById(R.id.profile_name_4);
		break;
		}

		return ret;
	}

	/**
	 * Looks up by id the same row views that mProfileLayout holds.
	 */
	private RelativeLayout getProfileInfoLayout(int index) {
		RelativeLayout ret = null;

		switch (index) {
		case 0 : ret = (RelativeLayout) mDialogView.findViewById(R.id.profile_1);
		break;
		case 1 : ret = (RelativeLayout) mDialogView.findViewById(R.id.profile_2);
		break;
		case 2 : ret = (RelativeLayout) mDialogView.findViewById(R.id.profile_3);
		break;
		case 3 : ret = (RelativeLayout) mDialogView.findViewById(R.id.profile_4);
		break;
		}

		return ret;
	}

	/** The number of profiles in the categories before the given one: its first global index. */
	private int numProfilesBefore(int profileCategory) {
		int count = 0;
		for (int index = 0; index < profileCategory; index++) {
			count += mNumProfileInCategory[index];
		}
		return count;
	}

	/**
	 * Turns the global index into a slot within the category by subtracting the earlier
	 * categories' counts, then shows that item's popup image and description. For example, index 4
	 * in category 1 with counts {2,3,1} is slot 2.
	 */
	private void showProfileInfo(final int global_index, final int profileCategory) {
		CtUtilityLogger.d(TAG, "showProfileInfo()");
		
		int index = global_index;
		ProfileItem item = null;
		
		if (index != -1) {
			// Calc index based on previous category profile
			index -= numProfilesBefore(profileCategory);
		} else {
			// An index of -1 falls back to the category's first item.
			index = 0;
		}

		// Load the base on category list
		ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(profileCategory);
		if (category != null)
			item = category.getItem(index);

		// When no item exists at that slot, nothing is updated and the previous title, image and
		// text remain.
		if (item != null) {
			// The title is shown only in the one-profile-per-category layout, where no row of
			// named profile buttons is visible.
			if (!mSingleProfilePerCategoryLayout) {
				mProfileInfoTitleText.setVisibility(View.GONE);
			} else {
				mProfileInfoTitleText.setText(item.m_name);
				mProfileInfoTitleText.setVisibility(View.VISIBLE);
			}
			mProfileInfo.setImageResource(item.m_icon_popup);
			mProfileInfoText.setText(item.m_description);
		}
	}


}
