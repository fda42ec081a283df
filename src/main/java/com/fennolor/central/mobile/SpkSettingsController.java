/*
 * Saves or restores the speaker's active profile on request, using the index ProfileSettings has
 * cached rather than asking the device at that moment. show registers the controller as a speaker
 * listener and then asks for the active profile, and hide unregisters it. The four listener
 * callbacks do nothing, so only the registration matters here.
 */
package com.fennolor.central.mobile;

import android.app.Activity;

import com.fennolor.central.AppServices;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Save and Restore of the active speaker profile for SpkSettingsPageActivity. While shown it
 * listens to the speaker profiles, so the cached active profile that Save and Restore use follows
 * the speaker.
 */
public class SpkSettingsController implements ProfileSettings.SpkListener {
    private static final String TAG = "SpkSettingsController";

    private final DeviceServices mServices;

    public SpkSettingsController(Activity activity) {
        // AppServices is initialised with the application context before deviceServices() is read,
        // so the final field is set even when no other component has initialised the services yet.
        AppServices.instance().init(activity.getApplicationContext());
        mServices = AppServices.instance().deviceServices();
    }

    public void show() {
        mServices.profileSettings().addSpkListener(this);
        mServices.profileSettings().getActiveSpkProfile();
    }

    public void hide() {
        mServices.profileSettings().removeSpkListener(this);
    }

    public void saveProfile() {
        byte profile = mServices.profileSettings().getCachedActiveSpkProfile();
        CtUtilityLogger.i(TAG, "saveProfile() - " + profile);
        mServices.profileSettings().saveSpkProfile(profile);
    }

    public void restoreProfile() {
        byte profile = mServices.profileSettings().getCachedActiveSpkProfile();
        CtUtilityLogger.i(TAG, "restoreProfile() - " + profile);
        mServices.profileSettings().restoreSpkProfile(profile);
    }

    @Override
    public void spkProfileReady() {
    }

    @Override
    public void spkProfileCategoryCountChange() {
    }

    @Override
    public void updateSpkProfile(int profileIndex) {
    }

    @Override
    public void updateSpkProfileImage() {
    }
}
