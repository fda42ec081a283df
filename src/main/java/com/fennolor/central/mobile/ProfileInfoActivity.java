/*
 * Pages through the descriptions of all speaker or microphone profiles, one fragment per profile
 * index. show packs the profile type and starting index into the intent; onCreate reads them back,
 * sizes a state pager adapter from that type's profile count, and wires the page indicator and the
 * wrap-around arrows to the pager. The title follows the shown page: showTitle sets it for the
 * starting index, and onPageSelected sets it after every later swipe or arrow tap.
 */
package com.fennolor.central.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.BottomBarTab;
import com.fennolor.central.FragmentMicProfileInfoPage;
import com.fennolor.central.FragmentSpkProfileInfoPage;
import com.fennolor.central.R;
import com.fennolor.central.device.ProfileSettings;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The descriptions of the speaker's (or microphone's) profiles, one page each, opened at the
 * chosen profile; each page can make its profile the active one. The title is the shown profile's
 * name, and the arrows wrap around.
 */
public class ProfileInfoActivity extends ProfilePageActivity implements ViewPager.OnPageChangeListener {
    /**
     * Any type other than TYPE_SPEAKER is treated as microphone.
     */
    public static final int TYPE_SPEAKER = 0;
    public static final int TYPE_MICROPHONE = 1;
    private static final String EXTRA_TYPE = "profileType";
    private static final String EXTRA_INDEX = "profileInfoIndex";

    private int mType;
    private ViewPager mPager;
    private TextView mTitle;

    public static void show(Context context, int type, int profileIndex) {
        Intent intent = new Intent(context, ProfileInfoActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_INDEX, profileIndex);
        // Keeps the calling screen from receiving onUserLeaveHint for this switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(R.layout.mic_profiles_info_mobile, BottomBarTab.devices);
        // A missing type extra means speaker.
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_SPEAKER);
        final ProfileSettings profiles = mDeviceServices.profileSettings();
        // Clamped at zero so a negative count gives an empty pager.
        final int count = Math.max(0, (mType == TYPE_SPEAKER) ? profiles.getNumSpkProfiles() : profiles.getNumMicProfiles());

        mTitle = (TextView) findViewById(R.id.profileInfoTitle);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Fragment getItem(int position) {
                return (mType == TYPE_SPEAKER) ? FragmentSpkProfileInfoPage.newInstance(position)
                    : FragmentMicProfileInfoPage.newInstance(position);
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        // Set on the indicator, which is attached to the pager and passes page changes on to
        // onPageSelected.
        indicator.setOnPageChangeListener(this);

        View left = findViewById(R.id.leftButton);
        View right = findViewById(R.id.rightButton);
        // With one profile or none, the arrows and dots are hidden and the modulo by count is
        // never reached.
        if (count > 1) {
            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Adding count keeps the result non-negative: with 3 profiles, page 0 goes to
                    // (0+3-1)%3 = 2.
                    mPager.setCurrentItem((mPager.getCurrentItem() + count - 1) % count, false);
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Wraps from the last page to the first: with 3 profiles, page 2 goes to 3%3 =
                    // 0.
                    mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count, false);
                }
            });
        } else {
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }

        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Selecting the page that is already current, such as 0, raises no page change, so the
        // title is set directly.
        mPager.setCurrentItem(index, false);
        showTitle(index);
    }

    private void showTitle(int index) {
        ProfileSettings profiles = mDeviceServices.profileSettings();
        mTitle.setText((mType == TYPE_SPEAKER) ? profiles.getSpkProfileResource(index, ProfileSettings.ProfileResource.NAME)
            : profiles.getMicProfileResource(index, ProfileSettings.ProfileResource.NAME));
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        showTitle(position);
    }
}
