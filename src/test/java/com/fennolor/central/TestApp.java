package com.fennolor.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.EqPresetBands;
import com.fennolor.central.device.EqSettings;
import com.fennolor.host.SpeakerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** Test helper: a fresh start of the app, and the waits, taps and lookups that its tests share. */
public final class TestApp {
    public static final long TIMEOUT_MS = 30000;

    /**
     * AppServices and the feature list live as long as the process (Robolectric keeps statics): a new device layer,
     * with the speaker stand-in paired and connected (else none), and what a fresh start has. Call before the app starts.
     */
    public static SpeakerStandIn newProcess(boolean speaker) throws Exception {
        SpeakerStandIn standIn = null;
        if (speaker) {
            standIn = SpeakerStandIn.pairAndConnect(RuntimeEnvironment.getApplication());
        } else {
            SpeakerStandIn.resetDeviceLayer();
        }
        AppServices services = AppServices.instance();
        set(services, "mDeviceServices", new DeviceServices());
        set(services, "mAppContext", null);
        set(services, "mInitCount", 0);
        set(MainFeatureItemAdapter.class, "sInstance", null);
        return standIn;
    }

    public static DeviceServices services() {
        return AppServices.instance().deviceServices();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the speaker's replies (real time) while the app's own delays run on Robolectric's clock. */
    public static void await(Callable<Boolean> check) throws Exception {
        await(check, 50);
    }

    public static void await(Callable<Boolean> check, long stepMs) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    /**
     * Waits until the EQ page shows EQ on after a fresh report: the page follows the speaker's reports, and one asked
     * for before a tap (by the page's opening query or a quick-control refresh) may untick the box after it. With the
     * speaker's EQ on, the fresh report is the first "on" heard, so every earlier report has been posted by then.
     */
    public static void awaitEqShownOn(CheckBox box, View band) throws Exception {
        final boolean[] on = {false};
        EqSettings.Listener fence = new EqSettings.Listener() {
            public void updateEqCheckbox(boolean enable) {
                on[0] |= enable;
            }

            public void updateEqPresetList() {
            }

            public void updateEqPresetSelection(int index) {
            }

            public void updateEqBand(EqSettings.EqBand band, int value) {
            }

            public void updateEqBands(EqPresetBands bands) {
            }
        };
        services().eqSettings().addListener(fence);
        services().eqSettings().getEqEnable();
        await(() -> on[0]);
        services().eqSettings().removeListener(fence);
        idle();
        await(() -> box.isChecked() && band.isEnabled());
    }

    /** The launcher activity (the splash), once its animation has run. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return splash;
    }

    /** Sets up the activity that the intent names. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        return controller;
    }

    /** Starts the activity that this one started last. */
    public static Activity next(Activity from) throws Exception {
        return start(started(from)).get();
    }

    /** The intent of the activity that this one started last. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    public static Intent started(Activity from, Class<?> expected) {
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Presses a bottom-bar tab (the system reports the pressing page as the top one) and opens what it starts. */
    public static Activity openTab(Activity from, int button, Class<? extends Activity> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, from.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        from.findViewById(button).performClick();
        return start(started(from, expected)).get();
    }

    /** The button of the phone devices page's shown tile with this label (null: none). */
    public static ImageButton tile(Activity main, int label) {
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
                        && main.getString(label).contentEquals(name.getText())) {
                    return pager.getChildAt(i).findViewById(tile[1]);
                }
            }
        }
        return null;
    }

    /** Taps the devices page's tile with this label, once it shows. */
    public static Activity tapTile(Activity main, int label) throws Exception {
        await(() -> tile(main, label) != null);
        tile(main, label).performClick();
        return main;
    }

    /** The view of the activity's first page (fragment) with a view that passes the check (null: none). */
    public static View page(Activity activity, Predicate<Fragment> check) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && check.test(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** A fresh view of the adapter's item at this position. */
    public static View item(AdapterView<?> view, int position) {
        return view.getAdapter().getView(position, null, view);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses OK on the open dialog. */
    public static void confirm() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags the seek bar's thumb as a finger would, to this progress. */
    public static void drag(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        touch(bar, from, bar.getHeight() / 2f, to, bar.getHeight() / 2f);
    }

    /** Drags an upright seek bar's thumb (maximum at the top) to this progress. */
    public static void dragUpright(SeekBar bar, int progress) {
        int length = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getHeight() - bar.getPaddingLeft() - length * bar.getProgress() / (float) bar.getMax();
        float to = bar.getHeight() - bar.getPaddingLeft() - length * progress / (float) bar.getMax();
        touch(bar, bar.getWidth() / 2f, from, bar.getWidth() / 2f, to);
    }

    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        idle(); // a level set off the main thread moves the thumb only when the main looper runs
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }
}
