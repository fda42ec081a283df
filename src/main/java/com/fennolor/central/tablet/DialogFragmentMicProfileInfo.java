/*
 * Shows the profiles of the mic category whose index newInstance stores under PARAM_PROFILE_IDX,
 * reading the category from ProfileSettings in onCreateView. The three parallel id arrays tie row
 * i to its container, its icon button and its name. Rows past the category's item count are
 * hidden, and no more than four items are ever shown. A tap on a visible button calls showProfile,
 * which marks only that button as selected and fills the shared title, picture and description
 * from the item.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.device.ProfileCategory;
import com.fennolor.central.device.ProfileItem;

/**
 * Popup describing the microphone profiles of one mic profile category, in the speaker profile
 * popup's layout: up to four profile rows (icon and name, the first one selected) and, for the
 * selected profile, its picture and description. Mic categories have no icon, so the category
 * buttons stay hidden.
 */
public class DialogFragmentMicProfileInfo extends DialogFragment implements View.OnClickListener {
    private static final String PARAM_PROFILE_IDX = "currentProfile";
    /**
     * ROWS, BUTTONS and NAMES are indexed together, so they must keep the same length and order;
     * the row index is also the item's index within the category.
     */
    private static final int[] ROWS = {R.id.profile_1, R.id.profile_2, R.id.profile_3, R.id.profile_4};
    private static final int[] BUTTONS = {R.id.profile_button_1, R.id.profile_button_2, R.id.profile_button_3, R.id.profile_button_4};
    private static final int[] NAMES = {R.id.profile_name_1, R.id.profile_name_2, R.id.profile_name_3, R.id.profile_name_4};

    private View mDialogView;
    private ProfileCategory mCategory;

    public static DialogFragmentMicProfileInfo newInstance(int profileNum) {
        DialogFragmentMicProfileInfo f = new DialogFragmentMicProfileInfo();
        Bundle args = new Bundle();
        args.putInt(PARAM_PROFILE_IDX, profileNum);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.spk_profile_info_dialog, container);
        mDialogView.findViewById(R.id.profileCategoryButton1).setVisibility(View.GONE);
        mDialogView.findViewById(R.id.profileCategoryButton2).setVisibility(View.GONE);
        mDialogView.findViewById(R.id.profileCategoryButton3).setVisibility(View.GONE);

        mCategory = AppServices.instance().deviceServices().profileSettings()
                .getMicProfileCategoryRecord(getArguments().getInt(PARAM_PROFILE_IDX));
        // A null category counts as zero items, so every row is hidden and showProfile is skipped,
        // and mCategory is never dereferenced. With two items, rows 0 and 1 get names and icons,
        // rows 2 and 3 are gone, and row 0 is shown.
        int count = (mCategory == null) ? 0 : mCategory.getNum();
        for (int row = 0; row < ROWS.length; row++) {
            if (row < count) {
                ProfileItem item = mCategory.getItem(row);
                ((TextView) mDialogView.findViewById(NAMES[row])).setText(item.m_name);
                View button = mDialogView.findViewById(BUTTONS[row]);
                button.setBackgroundResource(item.m_icon_thumb);
                // Only filled rows get the click listener, so onClick only ever sees buttons whose
                // row has an item.
                button.setOnClickListener(this);
            } else {
                mDialogView.findViewById(ROWS[row]).setVisibility(View.GONE);
            }
        }
        if (count > 0) {
            showProfile(0);
        }
        getDialog().setCanceledOnTouchOutside(true);
        return mDialogView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window size is set from dimensions on each resume; the height is the speaker
        // popup's, which matches the shared layout.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
                getResources().getDimensionPixelSize(R.dimen.spk_profile_info_popup_height));
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view's id against the button ids to find its row.
        for (int row = 0; row < BUTTONS.length; row++) {
            if (view.getId() == BUTTONS[row]) {
                showProfile(row);
            }
        }
    }

    private void showProfile(int row) {
        for (int i = 0; i < BUTTONS.length; i++) {
            mDialogView.findViewById(BUTTONS[i]).setSelected(i == row);
        }
        ProfileItem item = mCategory.getItem(row);
        ((TextView) mDialogView.findViewById(R.id.profile_title)).setText(item.m_name);
        ((ImageView) mDialogView.findViewById(R.id.profile)).setImageResource(item.m_icon_popup);
        ((TextView) mDialogView.findViewById(R.id.profile_info)).setText(item.m_description);
    }
}
