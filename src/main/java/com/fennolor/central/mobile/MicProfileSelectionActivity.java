package com.fennolor.central.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fennolor.central.R;
import com.fennolor.central.tablet.FragmentMicProfileSelectionPage;

/**
 * Microphone profile selection (more than one profile). Edit opens MicSettingsPageActivity, Info
 * the profile's description.
 */
public class MicProfileSelectionActivity extends ProfilePageActivity implements FragmentMicProfileSelectionPage.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPagerView(R.string.item_crystalvoice_profile, FragmentMicProfileSelectionPage.newInstance(0));
    }

    /**
     * Also reached by a page the system restored, which has lost its listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentMicProfileSelectionPage) {
            ((FragmentMicProfileSelectionPage) fragment).setListener(this);
        }
    }

    @Override
    public void editMicProfile(int profileNum) {
        Intent intent = new Intent(this, MicSettingsPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    @Override
    public void showMicProfileInfo(int profileNum) {
        ProfileInfoActivity.show(this, ProfileInfoActivity.TYPE_MICROPHONE, profileNum);
    }
}
