/*
 * Shows the active microphone profile's name above its CrystalVoice settings page, with Restore
 * and, unless the profile saves itself, Save for an updatable profile. onCreate sets up the
 * buttons once from the cached active profile, and each button acts on whichever profile is cached
 * as active when it is tapped, then finishes the screen. Between onResume and onPause this screen
 * is a microphone listener, and updateMicProfile refreshes the name by posting to the main-looper
 * handler.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.BottomBarTab;
import com.fennolor.central.R;
import com.fennolor.central.device.ProfileSettings;
import com.fennolor.central.tablet.FragmentCrystalVoiceSettingsPage;

/**
 * The microphone counterpart of SpkSettingsPageActivity: the active microphone profile and its
 * CrystalVoice settings page (the tablet's FragmentCrystalVoiceSettingsPage), with Restore, and
 * Save unless the profile saves itself; both are offered only for an updatable profile and close
 * the screen.
 */
public class MicSettingsPageActivity extends ProfilePageActivity implements ProfileSettings.MicListener {

    /**
     * Tied to the main looper, so runnables posted from listener callbacks run on the UI thread
     * whatever thread calls them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mProfileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(R.layout.mic_settings_view_mobile, BottomBarTab.devices);
        mProfileName = (TextView) findViewById(R.id.profileName);
        // Only on a fresh start: after recreation the fragment manager restores the page itself,
        // and adding it again would put a second copy in micSettingsPage.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.micSettingsPage, FragmentCrystalVoiceSettingsPage.newInstance(0)).commit();
        }

        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button restoreButton = (Button) findViewById(R.id.restoreButton);
        // Both start hidden and stay so when there are no microphone profiles or the active
        // profile is not updatable.
        saveButton.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);

        final ProfileSettings profiles = mDeviceServices.profileSettings();
        if (profiles.getNumMicProfiles() > 0) {
            byte activeProfile = profiles.getCachedActiveMicProfile();
            if (profiles.isMicProfileUpdatable(activeProfile)) {
                if (profiles.isMicProfileAutoSave(activeProfile)) {
                    // With auto-save only Restore shows, so it is moved from the left edge to the
                    // right, with no left margin and 5 pixels on the right.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) restoreButton.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 5;
                    restoreButton.setLayoutParams(layoutParams);
                } else {
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The cached active profile is read at tap time, not taken from
                            // onCreate.
                            profiles.saveMicProfile(profiles.getCachedActiveMicProfile());
                            finish();
                        }
                    });
                    saveButton.setVisibility(View.VISIBLE);
                }
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        profiles.restoreMicProfile(profiles.getCachedActiveMicProfile());
                        finish();
                    }
                });
                restoreButton.setVisibility(View.VISIBLE);
            }
        }
        showProfileName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeMicListener in onPause, so name updates are taken only while the
        // screen is resumed.
        mDeviceServices.profileSettings().addMicListener(this);
        mDeviceServices.profileSettings().getActiveMicProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDeviceServices.profileSettings().removeMicListener(this);
    }

    private void showProfileName() {
        ProfileSettings profiles = mDeviceServices.profileSettings();
        mProfileName.setText(profiles.getMicProfileResource(profiles.getCachedActiveMicProfile(),
            ProfileSettings.ProfileResource.NAME));
    }

    /**
     * Only profile updates change this screen.
     */
    @Override
    public void micProfileReady() {
    }

    @Override
    public void micProfileCategoryCountChange() {
    }

    @Override
    public void updateMicProfile(int profileIndex) {
        // The callback's profileIndex is not used: showProfileName always shows the cached active
        // profile.
        mHandler.post(new Runnable() {
            public void run() {
                showProfileName();
            }
        });
    }
}
