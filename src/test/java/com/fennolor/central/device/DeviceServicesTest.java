package com.fennolor.central.device;

import static com.fennolor.central.TestApp.await;
import static com.fennolor.central.TestApp.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.logic.device.DeviceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device session, its events and the speaker and mic profiles (jobs J2, J6, J9). */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    @Test
    public void appServicesStartOnceAndCountEachInit() throws Exception {
        AppServices app = AppServices.instance();
        for (String field : new String[] {"mAppContext", "mAlarmServices", "mQuickControl", "mDeviceManager"}) {
            set(app, field, null);
        }
        set(app, "mInitCount", 0);
        DeviceServices before = app.deviceServices();
        assertNotNull(before);

        ConnectedSpeaker s = new ConnectedSpeaker();
        app.init(s.app);
        app.init(s.app);
        assertEquals(2, app.getInitCount());
        assertSame(before, app.deviceServices());
        assertEquals("Speaker Stand-in", app.deviceServices().getActiveDevice().displayName());
    }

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
        profiles.addSpkListener(new Recorder(s));
        s.speaker.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        s.expect(DeviceEvent.eDeviceEvent_Disconnected);
        assertEquals(-1, profiles.getNumSpkProfiles());
    }

    @Test
    public void profileLoadSaveRestoreReachTheSpeaker() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        ProfileSettings profiles = s.services.profileSettings();
        profiles.addSpkListener(new Recorder(s));
        profiles.addMicListener(new Recorder(s));
        final int surround = etParam.eParamCMSS3D_Enable.ordinal();

        profiles.loadMicProfile(1);
        s.expect("mic 1");
        assertEquals(1, s.speaker.getActiveProfile(1));

        profiles.loadSpkProfile(2);
        s.expect("spk 2");
        assertEquals(2, profiles.getCachedActiveSpkProfile());
        s.services.quickControlSettings().setSurroundEnable(true);
        profiles.saveSpkProfile(2);
        profiles.loadSpkProfile(0);
        await(() -> s.speaker.getActiveProfile(0) == 0 && s.speaker.getParam(150, surround) == 0f);
        profiles.loadSpkProfile(2);
        await(() -> s.speaker.getActiveProfile(0) == 2 && s.speaker.getParam(150, surround) == 1f);

        profiles.restoreSpkProfile(2);
        await(() -> s.speaker.getParam(150, surround) == 0f);
    }

    private static class Recorder implements ProfileSettings.SpkListener, ProfileSettings.MicListener {
        private final ConnectedSpeaker mSpeaker;

        Recorder(ConnectedSpeaker speaker) {
            mSpeaker = speaker;
        }

        public void spkProfileReady() {
        }

        public void spkProfileCategoryCountChange() {
        }

        public void updateSpkProfile(int profileIndex) {
            mSpeaker.heard.add("spk " + profileIndex);
        }

        public void updateSpkProfileImage() {
        }

        public void micProfileReady() {
        }

        public void micProfileCategoryCountChange() {
        }

        public void updateMicProfile(int profileIndex) {
            mSpeaker.heard.add("mic " + profileIndex);
        }
    }
}
