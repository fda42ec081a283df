/*
 * Binds the shared profile grid of ProfileSelectionPage to the speaker profiles in
 * profileSettings: the count, names, icons, active index and loading all come from the speaker
 * calls, and Edit and Info go to the Listener's speaker methods. While the page is resumed it is
 * registered as a SpkListener, and each of the four speaker callbacks only schedules a grid redraw
 * through refresh.
 */
package com.fennolor.central.tablet;

import com.fennolor.central.R;
import com.fennolor.central.device.ProfileSettings;

/**
 * Speaker profile selection (phone and tablet): picking a profile makes it active on the speaker,
 * with the EQ preset of the same index, as FragmentSpkProfileInfoPage does.
 */
public class FragmentSpkProfileSelectionPage extends ProfileSelectionPage<FragmentSpkProfileSelectionPage.Listener> implements ProfileSettings.SpkListener {
    public interface Listener {
        void editSpkProfile(int profileNum);
        void showSpkProfileInfo(int profileNum);
    }

    public static FragmentSpkProfileSelectionPage newInstance(int index) {
        FragmentSpkProfileSelectionPage f = new FragmentSpkProfileSelectionPage();
        initNewInstance(f, index, R.layout.fragment_profile_selection_mobile);
        return f;
    }

    @Override
    protected int getNumProfiles() {
        return mDeviceServices.profileSettings().getNumSpkProfiles();
    }

    @Override
    protected int getActiveProfile() {
        // The cached value is read because the grid calls this for every row it binds and on every
        // icon tap.
        return mDeviceServices.profileSettings().getCachedActiveSpkProfile();
    }

    @Override
    protected int getProfileResource(int index, ProfileSettings.ProfileResource type) {
        return mDeviceServices.profileSettings().getSpkProfileResource(index, type);
    }

    @Override
    protected void loadProfile(int index) {
        mDeviceServices.profileSettings().loadSpkProfile(index);
    }

    @Override
    protected void editProfile(Listener listener, int index) {
        listener.editSpkProfile(index);
    }

    @Override
    protected void showProfileInfo(Listener listener, int index) {
        listener.showSpkProfileInfo(index);
    }

    @Override
    protected void listen(boolean listen) {
        if (listen) {
            mDeviceServices.profileSettings().addSpkListener(this);
            // Its return value is not used; the grid reads getCachedActiveSpkProfile when it
            // redraws.
            mDeviceServices.profileSettings().getActiveSpkProfile();
        } else {
            mDeviceServices.profileSettings().removeSpkListener(this);
        }
    }

    /**
     * Any of these callbacks may arrive off the UI thread; refresh posts the redraw to the main
     * looper instead of touching the grid here.
     */
    @Override
    public void spkProfileReady() {
        refresh();
    }

    @Override
    public void spkProfileCategoryCountChange() {
        refresh();
    }

    @Override
    public void updateSpkProfile(int profileIndex) {
        refresh();
    }

    @Override
    public void updateSpkProfileImage() {
        refresh();
    }
}
