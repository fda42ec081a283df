package com.fennolor.central.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fennolor.central.R;
import com.fennolor.central.tablet.FragmentSpkProfileSelectionPage;

/**
 * Speaker profile selection (more than one profile). Edit opens the active profile's settings,
 * Info the profile's description.
 */
public class SpkProfileSelectionActivity extends ProfilePageActivity implements FragmentSpkProfileSelectionPage.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPagerView(R.string.item_sbx_pro_profile, createPage());
    }

    protected FragmentSpkProfileSelectionPage createPage() {
        return FragmentSpkProfileSelectionPage.newInstance(0);
    }

    /**
     * Also reached by a page the system restored, which has lost its listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentSpkProfileSelectionPage) {
            ((FragmentSpkProfileSelectionPage) fragment).setListener(this);
        }
    }

    @Override
    public void editSpkProfile(int profileNum) {
        Intent intent = new Intent(this, SpkSettingsPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    @Override
    public void showSpkProfileInfo(int profileNum) {
        ProfileInfoActivity.show(this, ProfileInfoActivity.TYPE_SPEAKER, profileNum);
    }
}
