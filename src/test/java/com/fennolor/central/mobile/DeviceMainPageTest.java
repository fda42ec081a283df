package com.fennolor.central.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.widget.MultiDirectionSlidingDrawer;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.utility.CtUtilitySharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Jobs J1, J3, J4, J5 and J21 on the phone: splash, devices page, volume drawer, tabs, connection retry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMainPageTest {

    private static final long TIMEOUT_MS = 10000;

    private Application mApp;
    private SpeakerStandIn mSpeaker;
    private DeviceServices mServices;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** J1: the launcher activity (the splash) plays its animation and hands over to the phone's devices page. */
    @Test
    public void splashOpensTheDevicesPage() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(DeviceMainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** J3: the speaker's name, picture and feature tiles (two pages, indicator); the battery tile; a tile opens its page. */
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
        assertEquals(BatteryActivity.class.getName(), started(main).getComponent().getClassName());
    }

    /** J3: a speaker without buttons, battery, mixer or room calibration gets no tiles for them. */
    @Test
    public void tilesFollowTheSpeakersFeatures() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        mSpeaker.setSubFeatureMasks(0x1FFF, 0x7F & ~(0x2 | 0x4 | 0x10), 0xB3 & ~0x2);
        newProcess();
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        await(() -> mServices.isInControl() && tileOrNull(main, R.string.item_sbx_pro_profile) != null);
        for (int absent : new int[] {R.string.item_remote, R.string.item_battery, R.string.item_mixer,
                R.string.item_speaker_setup}) {
            assertNull(tileOrNull(main, absent));
        }
        tile(main, R.string.item_settings);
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

    /** J5, J21: Resources and Alarm tabs open their pages; Devices and Back return to the devices page. */
    @Test
    public void tabsOpenTheirPagesAndDevicesReturns() throws Exception {
        Activity main = startWithoutSpeaker();
        Activity resources = openTab(main, R.id.resourcesButton, ResourcesActivity.class);
        assertTrue(resources.findViewById(R.id.resourcesButton).isSelected());

        resources.findViewById(R.id.devicesButton).performClick();
        assertEquals(DeviceMainActivity.class.getName(), started(resources).getComponent().getClassName());
        shadowOf(resources).setIsTaskRoot(false);
        resources.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(DeviceMainActivity.class.getName(), started(resources).getComponent().getClassName());

        Activity alarm = openTab(main, R.id.alarmButton, AlarmPageActivity.class);
        assertTrue(alarm.findViewById(R.id.alarmButton).isSelected());
        alarm.findViewById(R.id.devicesButton).performClick();
        assertEquals(DeviceMainActivity.class.getName(), started(alarm).getComponent().getClassName());
    }

    /** J5: the device page left for another tab is what Devices reopens, once. */
    @Test
    public void devicesReopensTheLastDevicePageOnce() throws Exception {
        startWithoutSpeaker();
        BottomBarController.showDevicesPage(mApp);
        Activity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        Activity resources = openTab(battery, R.id.resourcesButton, ResourcesActivity.class);
        resources.findViewById(R.id.devicesButton).performClick();
        assertEquals(BatteryActivity.class.getName(), started(resources).getComponent().getClassName());
        resources.findViewById(R.id.devicesButton).performClick();
        assertEquals(DeviceMainActivity.class.getName(), started(resources).getComponent().getClassName());
    }

    /** J3 with no speaker: the phone placeholder and the default tiles, on one page without indicator. */
    @Test
    public void withNoSpeakerThePhoneAndDefaultTilesShow() throws Exception {
        Activity main = startWithoutSpeaker();
        assertEquals(mApp.getString(R.string.mobile_device), text(main.findViewById(R.id.deviceName)));
        ImageView image = main.findViewById(R.id.deviceImage);
        assertEquals(R.drawable.device_image_phone, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.indicator).getVisibility());
        tile(main, R.string.item_bluetooth);
        tile(main, R.string.item_settings);
        assertEquals(2, shownTiles(main.findViewById(R.id.pager)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.drawer).getVisibility());
    }

    /** J2 on the phone: a failed connection shows the retry button and, once, the guide; retry connects. */
    @Test
    public void failedConnectionOffersRetryWithTheGuideOnce() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        mSpeaker.setConnectFailure(true);
        newProcess();
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        View retry = main.findViewById(R.id.connect_to_rfcomm);
        View guide = main.findViewById(R.id.app_guide);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (guide.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, guide.getVisibility());

        mSpeaker.setConnectFailure(false);
        main.findViewById(R.id.btn_retry_rfcomm).performClick();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        assertTrue(CtUtilitySharedPreference.getPreference(mApp, "SBCentralPreference", "Hide App Guide Reset", false));
        await(() -> mServices.isInControl() && retry.getVisibility() == View.GONE);
    }

    /** J2 on a device page: a revoked control shows its message, then the devices page offers the retry button. */
    @Test
    public void revokedControlLeadsBackToTheRetryButton() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        newProcess();
        AppServices.instance().init(mApp);
        await(() -> mServices.getActiveDevice() != null); // device pages open once the speaker is ready
        Activity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        await(() -> mServices.isInControl());
        mSpeaker.revokeControl();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(SpeakerStandIn.NAME));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = started(battery);
        assertEquals("CONTROL_REVOKED", intent.getStringExtra("STATE"));
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class, intent).setup().get();
        View retry = main.findViewById(R.id.connect_to_rfcomm);
        assertEquals(View.VISIBLE, retry.getVisibility());

        mSpeaker.setConnectFailure(false); // the other host lets go
        retry.performClick();
        await(() -> mServices.isInControl() && retry.getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------------------------------------

    /** The stand-in speaker, then the devices page, once it shows the speaker's tiles and holds control. */
    private Activity startWithSpeaker() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        newProcess();
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        await(() -> mServices.isInControl() && tileOrNull(main, R.string.item_battery) != null);
        return main;
    }

    private Activity startWithoutSpeaker() throws Exception {
        SpeakerStandIn.resetDeviceLayer();
        newProcess();
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        idle();
        return main;
    }

    /** AppServices lives as long as the process: each test gets the one a fresh start has. */
    private void newProcess() throws Exception {
        AppServices services = AppServices.instance();
        set(services, "mDeviceServices", new DeviceServices());
        set(services, "mAppContext", null);
        set(services, "mInitCount", 0);
        mServices = services.deviceServices();
    }

    /** Presses a bottom-bar tab (the system reports the pressing page as the top one) and opens what it starts. */
    private Activity openTab(Activity from, int button, Class<? extends Activity> expected) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, from.getClass());
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        from.findViewById(button).performClick();
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private ImageButton tile(Activity main, int label) throws Exception {
        ImageButton button = tileOrNull(main, label);
        assertNotNull(button);
        return button;
    }

    /** The button of the shown tile with this label. */
    private ImageButton tileOrNull(Activity main, int label) {
        int[][] tiles = {
            {R.id.item_name_1, R.id.item_button_1}, {R.id.item_name_2, R.id.item_button_2},
            {R.id.item_name_3, R.id.item_button_3}, {R.id.item_name_4, R.id.item_button_4},
            {R.id.item_name_5, R.id.item_button_5}, {R.id.item_name_6, R.id.item_button_6},
        };
        ViewGroup pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (int[] tile : tiles) {
                TextView name = pager.getChildAt(i).findViewById(tile[0]);
                if (((View) name.getParent()).getVisibility() == View.VISIBLE
                        && mApp.getString(label).contentEquals(name.getText())) {
                    return pager.getChildAt(i).findViewById(tile[1]);
                }
            }
        }
        return null;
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

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Drags the seek bar's thumb as a finger would, to this progress. */
    private static void drag(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the speaker's replies (real time) while the app's clock runs too. */
    private static void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
