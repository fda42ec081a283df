package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * The alarm clock for the tablet screens and the sound dialog: the alarm list as Alarm objects,
 * the alarm being edited (currentAlarm), and sound previews, on top of CtAlarmClockAppLogic.
 */
public class AlarmServices implements Observer {

    public interface Listener {
        void updateNextActiveAlarm();
        void onAlarmListChanged();
        void onAlarmToneStopped();
    }

    private final CtAlarmClockAppLogic mLogic;
    private final AlarmSoundManager mAlarmSoundManager;
    private final CurrentAlarm mCurrentAlarm = new CurrentAlarm();
    private final ArrayList<Alarm> mAlarms = new ArrayList<Alarm>();
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mReload = new Runnable() {
        @Override
        public void run() {
            mAlarms.clear();
            for (CtAlarmClockSettingItem item : mLogic.getAllAlarmSettings())
                mAlarms.add(new Alarm(item));
            notifyListChanged();
        }
    };

    public AlarmServices(Context appContext) {
        mLogic = CtAlarmClockAppLogic.instance();
        mLogic.init(appContext);
        mLogic.addObserver(this);
        mAlarmSoundManager = new AlarmSoundManager(appContext);
        mReload.run();
    }

    /**
     * Reloads the alarms from the store. The list changes, and listeners hear of it, in one step
     * posted to the main thread, so a list view never sees a count it was not told about.
     */
    public void refreshAlarms() {
        mHandler.post(mReload);
    }

    public int numAlarms() {
        return mAlarms.size();
    }

    public Alarm getAlarm(int position) {
        return mAlarms.get(position);
    }

    /** Stores the alarm and sets or cancels it; see CtAlarmClockAppLogic.updateAlarm. */
    public void updateAlarm(Alarm alarm, boolean refreshList) {
        mLogic.updateAlarm(alarm.settingItem(), refreshList);
        for (Listener listener : listeners())
            listener.updateNextActiveAlarm();
    }

    public void deleteAlarm(Alarm alarm) {
        mLogic.deleteAlarm(alarm.settingItem());
        mAlarms.remove(alarm);
        notifyListChanged();
    }

    /** Hour ("hh"), minute and AM/PM of the next enabled alarm, or null if none is enabled. */
    public String[] getNextEnabledAlarmTriggerTime() {
        CtAlarmClockSettingItem next = mLogic.getNextEnabledAlarm();
        if (next == null)
            return null;
        Calendar time = next.getTriggerTime();
        return new String[] { CtUtilityTime.getDateTimeString(time, "hh"),
                CtUtilityTime.getDateTimeString(time, "mm"), CtUtilityTime.getDateTimeString(time, "a") };
    }

    /** The day of the next enabled alarm as "Today", "Tomorrow", "In 3 days"... */
    public String getRelativeNextEnabledAlarmTriggerDate() {
        CtAlarmClockSettingItem next = mLogic.getNextEnabledAlarm();
        if (next == null)
            return null;
        return DateUtils.getRelativeTimeSpanString(next.getTriggerTime().getTimeInMillis(),
                System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    public int getUpdatedAlarmSoundType() {
        return mLogic.getUpdatedAlarmSoundType();
    }

    public String getUpdatedAlarmSoundTone() {
        return mLogic.getUpdatedAlarmSoundTone();
    }

    /** Previews the sound once; listeners hear onAlarmToneStopped when it has played. */
    public void playSound(Alarm.Sound sound, int volume) {
        mLogic.playAlarmTone(sound.filePath, volume);
    }

    public void stopSound() {
        mLogic.stopAlarmTone();
    }

    public void setPlayVolume(int volume) {
        mLogic.setAlarmToneVolume(volume);
    }

    public AlarmSoundManager alarmSoundManager() {
        return mAlarmSoundManager;
    }

    public CurrentAlarm currentAlarm() {
        return mCurrentAlarm;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void update(Observable observable, Object data) {
        CtAlarmClockAppLogicCallbackWrapper callback = (CtAlarmClockAppLogicCallbackWrapper) data;
        switch (callback.getEvent()) {
            case REFRESH_ALARM_LIST:
                mReload.run();
                break;
            case ALARM_TONE_STOPPED:
                for (Listener listener : listeners())
                    listener.onAlarmToneStopped();
                break;
            default:
                break;
        }
    }

    private void notifyListChanged() {
        for (Listener listener : listeners()) {
            listener.onAlarmListChanged();
            listener.updateNextActiveAlarm();
        }
    }

    private ArrayList<Listener> listeners() {
        return new ArrayList<Listener>(mListeners);
    }

    /**
     * The alarm being created or edited. The screen edits the working copy from getCopy(); only
     * apply() stores it, and cancel() drops it.
     */
    public class CurrentAlarm {
        private Alarm mAlarm = null;
        /** The listed alarm that the working copy was taken from; null for a new alarm. */
        private Alarm mListed = null;
        private boolean mEditing = false;

        /** Starts a new alarm: now, enabled, no repeat, with the last saved sound. */
        public void createNewAlarm(String defaultName) {
            Calendar now = CtUtilityTime.getCurrentTime();
            mAlarm = new Alarm(new CtAlarmClockSettingItem(defaultName, true, now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), -1, (byte) 0));
            mListed = null;
            mEditing = false;
        }

        /** Starts editing a copy of the listed alarm at this position. */
        public void editAlarm(int position) {
            mListed = getAlarm(position);
            mAlarm = new Alarm(mListed.settingItem().copy());
            mEditing = true;
        }

        public Alarm getCopy() {
            return mAlarm;
        }

        /** Whether an existing alarm is edited (not a new one). */
        public Boolean inEditingMode() {
            return mEditing;
        }

        public void updateAlarmTone(Alarm.Sound sound) {
            mAlarm.setSound(sound);
        }

        /** The alarm list shows the working copy in place of the alarm it was taken from. */
        public void update() {
            int position = mAlarms.indexOf(mListed);
            if (position >= 0) {
                mAlarms.set(position, mAlarm);
                mListed = mAlarm;
            }
        }

        /** Makes the working copy's sound the default of new alarms. */
        public void updateLastSelectedRingtone() {
            mLogic.updateDefaultAlarmSound(mAlarm.settingItem());
        }

        /** Stores the alarm (adding it when new) and sets it with the system. */
        public void apply() {
            if (mEditing)
                mLogic.updateAlarm(mAlarm.settingItem(), true);
            else
                mLogic.addAlarm(mAlarm.settingItem());
            mEditing = false;
        }

        public void cancel() {
            mLogic.stopAlarmTone();
            mEditing = false;
        }
    }
}
