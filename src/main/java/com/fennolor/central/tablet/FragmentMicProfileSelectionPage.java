/*
 * Fills in ProfileSelectionPage's hooks with the microphone side of ProfileSettings: the profile
 * count, the cached active index, per-profile resources, loading a profile, and the Edit and Info
 * actions, which go to the Listener. While listening, each mic profile notification (readiness, a
 * change in category count or an updated profile) calls refresh.
 */
package com.fennolor.central.tablet;

import com.fennolor.central.R;
import com.fennolor.central.device.ProfileSettings;

/**
 * Microphone profile selection (phone and tablet): picking a profile makes it active, with the EQ
 * preset of the same index, as FragmentMicProfileInfoPage does.
 */
public class FragmentMicProfileSelectionPage extends ProfileSelectionPage<FragmentMicProfileSelectionPage.Listener> implements ProfileSettings.MicListener {
    public interface Listener {
        void editMicProfile(int profileNum);
        void showMicProfileInfo(int profileNum);
    }

    public static FragmentMicProfileSelectionPage newInstance(int index) {
        FragmentMicProfileSelectionPage f = new FragmentMicProfileSelectionPage();
        // Passes the mobile selection layout, along with the index, to the shared setup in
        // ProfileSelectionPage.
        initNewInstance(f, index, R.layout.fragment_profile_selection_mobile);
        return f;
    }

    @Override
    protected int getNumProfiles() {
        return mDeviceServices.profileSettings().getNumMicProfiles();
    }

    @Override
    protected int getActiveProfile() {
        // Returns the cached index without a device request; the cache follows the device through
        // the listener that listen registers.
        return mDeviceServices.profileSettings().getCachedActiveMicProfile();
    }

    @Override
    protected int getProfileResource(int index, ProfileSettings.ProfileResource type) {
        return mDeviceServices.profileSettings().getMicProfileResource(index, type);
    }

    @Override
    protected void loadProfile(int index) {
        mDeviceServices.profileSettings().loadMicProfile(index);
    }

    @Override
    protected void editProfile(Listener listener, int index) {
        listener.editMicProfile(index);
    }

    @Override
    protected void showProfileInfo(Listener listener, int index) {
        listener.showMicProfileInfo(index);
    }

    @Override
    protected void listen(boolean listen) {
        if (listen) {
            // The listener is added before the active profile is requested, so the answer arrives
            // here as a notification and refreshes the page.
            mDeviceServices.profileSettings().addMicListener(this);
            mDeviceServices.profileSettings().getActiveMicProfile();
        } else {
            mDeviceServices.profileSettings().removeMicListener(this);
        }
    }

    @Override
    public void micProfileReady() {
        refresh();
    }

    @Override
    public void micProfileCategoryCountChange() {
        refresh();
    }

    @Override
    public void updateMicProfile(int profileIndex) {
        refresh();
    }
}
