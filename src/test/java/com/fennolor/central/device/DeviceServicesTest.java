package com.fennolor.central.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennolor.central.R;
import com.fennolor.logic.device.DeviceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device session, its events and the speaker and mic profiles (jobs J2, J6, J9). */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    @Test
    public void eventsReachListenersAndProfilesFollowTheDevice() throws Exception {
        ConnectedSpeaker s = new ConnectedSpeaker();
        ProfileSettings profiles = s.services.profileSettings();
        assertEquals(3, profiles.getNumSpkProfiles());
        assertEquals(2, profiles.getNumMicProfiles());
        assertEquals(R.string.spk_profile_dynamic_boost, profiles.getSpkProfileResource(0, ProfileSettings.ProfileResource.NAME));
        assertEquals(R.string.mic_profile_voice_focus, profiles.getMicProfileResource(1, ProfileSettings.ProfileResource.NAME));
        assertEquals(s.speaker.ADDRESS, s.services.getActiveDevice().deviceAddress());

        s.speaker.revokeControl();
        s.expect(DeviceEvent.eDeviceEvent_ControlRevoke);

        // a listener keeps ProfileSettings observing, so the disconnect clears its lists
        profiles.addSpkListener(new ProfileSettings.SpkListener() {
            public void spkProfileReady() {
            }

            public void spkProfileCategoryCountChange() {
            }

            public void updateSpkProfile(int profileIndex) {
            }

            public void updateSpkProfileImage() {
            }
        });
        s.speaker.disconnect();
        // Runs the work that the disconnect posted to the main looper, because expect only waits
        // on the queue and does not run the looper itself.
        shadowOf(Looper.getMainLooper()).idle();
        s.expect(DeviceEvent.eDeviceEvent_Disconnected);
        assertEquals(-1, profiles.getNumSpkProfiles());
    }
}
