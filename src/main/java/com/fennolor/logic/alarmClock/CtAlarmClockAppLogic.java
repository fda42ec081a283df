package com.fennolor.logic.alarmClock;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.alarm.CtAlarmReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

/**
 * The alarm clock: keeps the alarms (CtAlarmClockSettings), sets each enabled one with the system
 * for its next time, plays it when it rings, and snoozes or ends it. Observers get
 * CtAlarmClockAppLogicCallbackWrapper events on the main thread.
 */
public class CtAlarmClockAppLogic extends Observable {

    private static final String TAG = "CtAlarmClockAppLogic";
    /** A ringing alarm nobody answers stops after this and counts as missed. */
    private static final long RING_TIMEOUT_MS = 5 * 60 * 1000;

    private static CtAlarmClockAppLogic sInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext = null;
    private CtAlarmClockSettings mSettings = null;

    private final ArrayList<MediaPlayer> mRingPlayers = new ArrayList<MediaPlayer>();
    private int mRingingAlarmId = -1;
    private MediaPlayer mTonePlayer = null;
    private String mTone = null;

    private final Runnable mRingTimeout = new Runnable() {
        @Override
        public void run() {
            CtAlarmClockSettingItem item = mSettings.getAssociatedAlarmSetting(mRingingAlarmId);
            stopRinging();
            if (item != null) {
                endAlarm(item);
                giveNotification(CtAlarmClockAppLogicEvents.MISS_ALARM_NOTIFICATION, item);
            }
        }
    };

    public static synchronized CtAlarmClockAppLogic instance() {
        if (sInstance == null)
            sInstance = new CtAlarmClockAppLogic();
        return sInstance;
    }

    /**
     * Binds the logic to the application; later calls with the same application do nothing. The
     * first call sets every enabled alarm with the system again, since alarms set before a restart
     * of the device are gone.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (mContext == appContext)
            return;
        mContext = appContext;
        mSettings = new CtAlarmClockSettings(appContext);
        for (CtAlarmClockSettingItem item : mSettings.getAllAlarmSettings()) {
            if (item.isEnabled())
                setAlarm(item, false);
        }
    }

    public ArrayList<CtAlarmClockSettingItem> getAllAlarmSettings() {
        return mSettings.getAllAlarmSettings();
    }

    /** The enabled alarm that rings first, or null. */
    public CtAlarmClockSettingItem getNextEnabledAlarm() {
        CtAlarmClockSettingItem next = null;
        for (CtAlarmClockSettingItem item : mSettings.getAllAlarmSettings()) {
            if (item.isEnabled() && (next == null || item.getTriggerTime().before(next.getTriggerTime())))
                next = item;
        }
        return next;
    }

    public void addAlarm(CtAlarmClockSettingItem item) {
        updateAlarm(item, true);
    }

    /**
     * Stores the alarm and sets it for its next time, or cancels it when disabled.
     *
     * @param refreshList whether observers get REFRESH_ALARM_LIST; a list that changed the item
     *                    itself passes false
     */
    public void updateAlarm(CtAlarmClockSettingItem item, boolean refreshList) {
        if (item.isEnabled()) {
            setAlarm(item, true);
        } else {
            cancelAlarm(item);
            mSettings.saveAlarmSetting(item);
        }
        if (refreshList)
            giveNotification(CtAlarmClockAppLogicEvents.REFRESH_ALARM_LIST);
    }

    public void toggleAlarmState(CtAlarmClockSettingItem item, boolean refreshList) {
        item.setEnabled(!item.isEnabled());
        updateAlarm(item, refreshList);
    }

    public void deleteAlarm(CtAlarmClockSettingItem item) {
        cancelAlarm(item);
        mSettings.removeAlarmSetting(item.getId());
        giveNotification(CtAlarmClockAppLogicEvents.REFRESH_ALARM_LIST);
    }

    /** Answers with SHOW_EDIT_ALARM_VIEW carrying the item. */
    public void handleEditItem(CtAlarmClockSettingItem item) {
        giveNotification(CtAlarmClockAppLogicEvents.SHOW_EDIT_ALARM_VIEW, item);
    }

    /** The alarm rings: its sound plays on its output until it is snoozed, stopped or missed. */
    public void startAlarm(CtAlarmClockSettingItem item) {
        stopRinging();
        mRingingAlarmId = item.getId();
        Uri uri = toneUri(item.getAlarmTone());
        if (item.getOutputType() != CtAlarmClockSettingItem.OUTPUT_BLUETOOTH)
            addRingPlayer(uri, item.getVolumeSetting(), AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        if (item.getOutputType() != CtAlarmClockSettingItem.OUTPUT_LOCAL)
            addRingPlayer(uri, item.getVolumeSetting(), AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        mHandler.postDelayed(mRingTimeout, RING_TIMEOUT_MS);
    }

    /** Silences the alarm and sets it to ring again after its snooze length. */
    public void snoozeAlarm(CtAlarmClockSettingItem item) {
        stopRinging();
        item.setSnoozeCount(item.getSnoozeCount() + 1);
        item.setTriggerTimeMillis(System.currentTimeMillis() + item.getSnoozeDurationMinutes() * 60000L);
        setAlarm(item, false);
        giveNotification(CtAlarmClockAppLogicEvents.REFRESH_ALARM_LIST);
    }

    /** Silences the alarm and ends it: a repeating one is set for its next day, another is disabled. */
    public void stopAlarm(CtAlarmClockSettingItem item) {
        stopRinging();
        endAlarm(item);
        giveNotification(CtAlarmClockAppLogicEvents.REFRESH_ALARM_LIST);
    }

    /** An alarm rang whose item is gone: it is cancelled with the system. */
    public void handleOrphanAlarm(int alarmId) {
        CtAlarmReceiver.cancelAlarm(mContext, alarmId);
    }

    /** Type of the sound last saved with an alarm, the default of new alarms; -1 if none. */
    public int getUpdatedAlarmSoundType() {
        return mSettings.getDefaultAlarmType();
    }

    public String getUpdatedAlarmSoundTone() {
        return mSettings.getDefaultAlarmTone();
    }

    public void updateDefaultAlarmSound(CtAlarmClockSettingItem item) {
        mSettings.setDefaultAlarmSound(item.getAlarmType(), item.getAlarmTone());
    }

    /** Title of the sound, or null when it no longer exists. */
    public String getAlarmToneName(int type, String uriPath) {
        if (uriPath == null)
            return null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Uri.parse(uriPath),
                    new String[] { MediaStore.MediaColumns.TITLE }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (SecurityException e) {
            CtUtilityLogger.w(TAG, "getAlarmToneName: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /** Plays the sound once as a preview; ALARM_TONE_STOPPED follows when it has played to its end. */
    public void playAlarmTone(String tone, int volume) {
        stopAlarmTone();
        mTone = tone;
        mTonePlayer = createPlayer(toneUri(tone), volume, false, 0);
        if (mTonePlayer != null) {
            mTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopAlarmTone();
                    giveNotification(CtAlarmClockAppLogicEvents.ALARM_TONE_STOPPED);
                }
            });
        }
    }

    /** Sets the preview volume (0..100), starting the preview of the last sound if none plays. */
    public void setAlarmToneVolume(int volume) {
        if (mTonePlayer != null)
            mTonePlayer.setVolume(volume / 100f, volume / 100f);
        else
            playAlarmTone(mTone, volume);
    }

    public void stopAlarmTone() {
        if (mTonePlayer != null) {
            mTonePlayer.release();
            mTonePlayer = null;
        }
    }

    private void endAlarm(CtAlarmClockSettingItem item) {
        item.setSnoozeCount(0);
        if ((item.getAlarmRepeatMask() & 0x7F) != 0) {
            setAlarm(item, true);
        } else {
            item.setEnabled(false);
            cancelAlarm(item);
            mSettings.saveAlarmSetting(item);
        }
    }

    /**
     * Stores the alarm and sets it with the system. Its trigger time becomes its next regular time
     * when asked to, or when the stored one has passed (a snooze still ahead is kept otherwise).
     */
    private void setAlarm(CtAlarmClockSettingItem item, boolean fromSettings) {
        if (fromSettings || item.getTriggerTimeMillis() <= System.currentTimeMillis()) {
            item.setTriggerTimeMillis(item.calculateNextTriggerTime().getTimeInMillis());
            item.setSnoozeCount(0);
        }
        mSettings.saveAlarmSetting(item);
        CtAlarmReceiver.setAlarm(mContext, item.getId(), item.getTriggerTimeMillis());
    }

    /** Cancels the alarm with the system; if it is ringing, it stops and its screen closes. */
    private void cancelAlarm(CtAlarmClockSettingItem item) {
        item.setTriggerTimeMillis(0);
        if (item.getId() < 0)
            return;
        CtAlarmReceiver.cancelAlarm(mContext, item.getId());
        if (item.getId() == mRingingAlarmId) {
            stopRinging();
            giveNotification(CtAlarmClockAppLogicEvents.CLOSE_ALARM_TRIGGER_VIEW, item);
        }
    }

    private void stopRinging() {
        mHandler.removeCallbacks(mRingTimeout);
        for (MediaPlayer player : mRingPlayers)
            player.release();
        mRingPlayers.clear();
        mRingingAlarmId = -1;
    }

    private void addRingPlayer(Uri uri, int volume, int deviceType) {
        MediaPlayer player = createPlayer(uri, volume, true, deviceType);
        if (player != null)
            mRingPlayers.add(player);
    }

    private static Uri toneUri(String tone) {
        return (tone != null) ? Uri.parse(tone) : Settings.System.DEFAULT_ALARM_ALERT_URI;
    }

    /**
     * A started player. The phone speaker plays on the alarm stream, the Bluetooth speaker on the
     * media stream (what a Bluetooth audio link carries); on Android 9 and later the player is also
     * pointed at that output device when present. Device type 0 leaves the routing to the system.
     */
    private MediaPlayer createPlayer(Uri uri, int volume, boolean looping, int deviceType) {
        boolean bluetooth = (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mContext, uri);
            if (Build.VERSION.SDK_INT >= 21) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(bluetooth ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } else {
                player.setAudioStreamType(bluetooth ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
            }
            if (Build.VERSION.SDK_INT >= 28 && deviceType != 0)
                player.setPreferredDevice(findOutputDevice(deviceType));
            player.setLooping(looping);
            player.setVolume(volume / 100f, volume / 100f);
            player.prepare();
            player.start();
            return player;
        } catch (IOException e) {
            CtUtilityLogger.e(TAG, "cannot play " + uri + ": " + e);
            player.release();
            return null;
        }
    }

    private AudioDeviceInfo findOutputDevice(int deviceType) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == deviceType)
                return device;
        }
        return null;
    }

    private void giveNotification(final CtAlarmClockAppLogicEvents event, final Object... params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(new CtAlarmClockAppLogicCallbackWrapper(event, params));
            }
        });
    }
}
