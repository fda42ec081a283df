package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.widget.MultiDirectionSlidingDrawer;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.utility.CtUtilitySharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** Jobs J1-J5, J21 on the phone: splash, devices page, volume drawer, tabs, connection retry (and J20 guide reset). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMainPageTest {

    private static final String PREFERENCES = "SBCentralPreference";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpeakerStandIn mSpeaker;
    private ActivityController<DeviceMainActivity> mMain;

    /** J1: the launcher activity (the splash) plays its animation and hands over to the phone's devices page. */
    @Test
    public void splashOpensTheDevicesPage() throws Exception {
        Activity splash = launch();
        started(splash, DeviceMainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** J3: the speaker's name, picture and feature tiles (two pages, indicator); the battery tile; a tile opens its page;
     *  after a quick return the page follows the speaker again. */
    @Test
    public void mainPageShowsTheSpeakerAndOpensItsFeatures() throws Exception {
        Activity main = startWithSpeaker();
        assertEquals(SpeakerStandIn.NAME, text(main.findViewById(R.id.deviceName)));
        ImageView image = main.findViewById(R.id.deviceImage);
        assertEquals(R.drawable.device_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());

        ImageButton battery = tile(main, R.string.item_battery);
        await(() -> battery.getDrawable().getLevel() == 7);
        battery.performClick();
        started(main, BatteryActivity.class);

        // back, and off to another page at once (before the page's delayed device-ready check), then back again
        mSpeaker.setBatteryLevel(1);
        mMain.pause().stop().restart().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mMain.restart().resume();
        await(() -> tile(main, R.string.item_battery) != null && tile(main, R.string.item_battery).getDrawable().getLevel() == 1);
    }

    /** J3: a speaker without buttons, battery, mixer or room calibration gets no tiles for them. */
    @Test
    public void tilesFollowTheSpeakersFeatures() throws Exception {
        mSpeaker = newProcess(true);
        mSpeaker.setSubFeatureMasks(0x1FFF, 0x7F & ~(0x2 | 0x4 | 0x10), 0xB3 & ~0x2);
        Activity main = main();
        await(() -> services().isInControl() && tile(main, R.string.item_sbx_pro_profile) != null);
        for (int absent : new int[] {R.string.item_remote, R.string.item_battery, R.string.item_mixer,
                R.string.item_speaker_setup}) {
            assertNull(tile(main, absent));
        }
        assertNotNull(tile(main, R.string.item_settings));
    }

    /** J4: the drawer's slider and mute button show the speaker's values and change them. */
    @Test
    public void volumeDrawerSetsTheSpeakersVolumeAndMute() throws Exception {
        Activity main = startWithSpeaker();
        MultiDirectionSlidingDrawer drawer = main.findViewById(R.id.drawer);
        SeekBar volume = main.findViewById(R.id.seekBarSpkVolume_mp);
        await(() -> drawer.getVisibility() == View.VISIBLE && volume.getMax() > 0
                && volume.getProgress() == volume.getMax() / 2);
        drawer.getHandle().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        assertTrue(main.findViewById(R.id.blockView).isClickable());

        drag(volume, volume.getMax());
        await(() -> mSpeaker.getVolume(0) == 100);
        main.findViewById(R.id.buttonSpk_mp).performClick();
        await(() -> mSpeaker.isMuted(0));
        assertTrue(main.findViewById(R.id.buttonSpk_mp).isSelected());
    }

    /** J5, J21: Resources and Alarm tabs open their pages; Devices and Back return; Back on Devices opens Alarm. */
    @Test
    public void tabsOpenTheirPagesAndDevicesReturns() throws Exception {
        Activity main = startWithoutSpeaker();
        Activity resources = openTab(main, R.id.resourcesButton, ResourcesActivity.class);
        assertTrue(resources.findViewById(R.id.resourcesButton).isSelected());

        resources.findViewById(R.id.devicesButton).performClick();
        started(resources, DeviceMainActivity.class);
        shadowOf(resources).setIsTaskRoot(false);
        resources.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        started(resources, DeviceMainActivity.class);

        Activity alarm = openTab(main, R.id.alarmButton, AlarmPageActivity.class);
        assertTrue(alarm.findViewById(R.id.alarmButton).isSelected());
        alarm.findViewById(R.id.devicesButton).performClick();
        started(alarm, DeviceMainActivity.class);

        shadowOf(main).setIsTaskRoot(false); // Back on the devices page: the Alarm tab, with the app sent behind
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        started(main, AlarmPageActivity.class);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    /** J5: the device page left for another tab is what Devices reopens, once. */
    @Test
    public void devicesReopensTheLastDevicePageOnce() throws Exception {
        startWithoutSpeaker();
        BottomBarController.showDevicesPage(mApp);
        Activity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        Activity resources = openTab(battery, R.id.resourcesButton, ResourcesActivity.class);
        resources.findViewById(R.id.devicesButton).performClick();
        started(resources, BatteryActivity.class);
        resources.findViewById(R.id.devicesButton).performClick();
        started(resources, DeviceMainActivity.class);
    }

    /** J3 with no speaker: the phone placeholder and the default tiles, on one page without indicator; kept when turned. */
    @Test
    public void withNoSpeakerThePhoneAndDefaultTilesShow() throws Exception {
        Activity main = startWithoutSpeaker();
        assertEquals(mApp.getString(R.string.mobile_device), text(main.findViewById(R.id.deviceName)));
        ImageView image = main.findViewById(R.id.deviceImage);
        assertEquals(R.drawable.device_image_phone, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.indicator).getVisibility());
        assertNotNull(tile(main, R.string.item_bluetooth));
        assertNotNull(tile(main, R.string.item_settings));
        assertEquals(2, shownTiles(main.findViewById(R.id.pager)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.drawer).getVisibility());

        main = mMain.recreate().get();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(mApp.getString(R.string.mobile_device), text(main.findViewById(R.id.deviceName)));
    }

    /**
     * J2 on the phone: a failed connection shows the retry button and, once, the guide; retry connects.
     * J20: the Settings page's guide reset shows it again on the next failed connection.
     */
    @Test
    public void failedConnectionOffersRetryWithTheGuideOnce() throws Exception {
        Activity main = startFailing();
        View retry = main.findViewById(R.id.connect_to_rfcomm);
        View guide = main.findViewById(R.id.app_guide);
        await(() -> guide.getVisibility() == View.VISIBLE, 1000);
        assertEquals(View.VISIBLE, retry.getVisibility());

        mSpeaker.setConnectFailure(false);
        main.findViewById(R.id.btn_retry_rfcomm).performClick();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        assertTrue(CtUtilitySharedPreference.getPreference(mApp, PREFERENCES, "Hide App Guide Reset", false));
        await(() -> services().isInControl() && retry.getVisibility() == View.GONE);

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.btn_reset_help_guide).performClick();
        assertFalse(CtUtilitySharedPreference.getPreference(mApp, PREFERENCES, "Hide App Guide Reset", true));
        settings.pause().stop().destroy();
        View again = startFailing().findViewById(R.id.app_guide); // the app starts again, and the speaker refuses
        await(() -> again.getVisibility() == View.VISIBLE, 1000);
    }

    /** J2 on a device page: a revoked control shows its message, then the devices page offers the retry button. */
    @Test
    public void revokedControlLeadsBackToTheRetryButton() throws Exception {
        mSpeaker = newProcess(true);
        AppServices.instance().init(mApp);
        await(() -> services().getActiveDevice() != null); // device pages open once the speaker is ready
        Activity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        await(() -> services().isInControl());
        mSpeaker.revokeControl();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(SpeakerStandIn.NAME));
        confirm();

        Intent intent = started(battery);
        assertEquals("CONTROL_REVOKED", intent.getStringExtra("STATE"));
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class, intent).setup().get();
        View retry = main.findViewById(R.id.connect_to_rfcomm);
        assertEquals(View.VISIBLE, retry.getVisibility());

        mSpeaker.setConnectFailure(false); // the other host lets go
        retry.performClick();
        await(() -> services().isInControl() && retry.getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------------------------------------

    private Activity main() {
        mMain = Robolectric.buildActivity(DeviceMainActivity.class).setup();
        return mMain.get();
    }

    /** The stand-in speaker, then the devices page, once it shows the speaker's tiles and holds control. */
    private Activity startWithSpeaker() throws Exception {
        mSpeaker = newProcess(true);
        Activity main = main();
        await(() -> services().isInControl() && tile(main, R.string.item_battery) != null);
        return main;
    }

    private Activity startWithoutSpeaker() throws Exception {
        newProcess(false);
        Activity main = main();
        idle();
        return main;
    }

    /** The devices page, with a speaker that refuses the app's link. */
    private Activity startFailing() throws Exception {
        mSpeaker = newProcess(true);
        mSpeaker.setConnectFailure(true);
        return main();
    }

    private static int shownTiles(ViewGroup pager) {
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (int id : new int[] {R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5, R.id.item_6}) {
                View item = pager.getChildAt(i).findViewById(id);
                shown += (item.getVisibility() == View.VISIBLE && ((View) item.getParent()).getVisibility() == View.VISIBLE) ? 1 : 0;
            }
        }
        return shown;
    }
}
