/*
 * Holds one alarm's settings and turns them into a ring time: calculateNextTriggerTime finds the
 * next matching day at the set hour and minute, and getTriggerTime prefers a stored trigger time
 * whenever one is set. The same fields go out in one fixed order to a Parcel and under named keys
 * to a JSON string, and come back through CREATOR and fromJsonString; copy reuses the Parcel path.
 * Id, snooze count and trigger time have package-only setters, so only code in this package
 * changes them.
 */
package com.fennolor.logic.alarmClock;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennolor.lib.utility.CtUtilityTime;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * One alarm: its time, repeat days (bit 0 = Monday ... bit 6 = Sunday), snooze, sound and output.
 * Screens pass it around as a Parcelable; CtAlarmClockSettings stores it.
 */
public class CtAlarmClockSettingItem implements Parcelable {

    /** Sound type codes, as returned by CtAlarmClockAppLogic.getUpdatedAlarmSoundType(). */
    public static final int ALARM_TYPE_RINGTONE = 0;
    public static final int ALARM_TYPE_MUSIC = 1;
    public static final int ALARM_TYPE_ALARM_TONE = 2;

    /** Where the alarm plays. */
    public static final int OUTPUT_LOCAL = 0;
    /**
     * CtAlarmClockAppLogic.startAlarm plays OUTPUT_LOCAL only on the built-in speaker,
     * OUTPUT_BLUETOOTH only on Bluetooth audio, and any other value, such as OUTPUT_BOTH, on both.
     */
    public static final int OUTPUT_BLUETOOTH = 1;
    public static final int OUTPUT_BOTH = 2;

    /**
     * A negative id makes CtAlarmClockAppLogic.cancelAlarm return before it touches the system
     * alarm.
     */
    private int mId;
    private String mName;
    private boolean mEnabled;
    private int mHourOfDay;
    private int mMinute;
    /**
     * Only the low seven bits count, since every test masks with 0x7F; with none set the alarm
     * rings once and CtAlarmClockAppLogic disables it afterwards.
     */
    private byte mRepeatMask;
    private boolean mSnoozeEnabled = false;
    private int mSnoozeDurationMinutes = 15;
    private int mSnoozeMaxCount = -1;
    private int mSnoozeCount = 0;
    private int mAlarmType = ALARM_TYPE_ALARM_TONE;
    /**
     * Null plays the system's default alarm sound.
     */
    private String mAlarmTone = null;
    /**
     * Divided by 100 into the player's gain, so 50 gives 0.5.
     */
    private int mVolume = 50;
    private int mOutputType = OUTPUT_LOCAL;
    private String mOutputName = null;
    /** When the alarm is set to ring next (snooze included), in ms; 0 while it is not set. */
    private long mTriggerTime = 0;

    /**
     * @param alarmId -1 for an alarm not stored yet; CtAlarmClockSettings gives it an id.
     */
    public CtAlarmClockSettingItem(String name, boolean enabled, int hourOfDay, int minute, int alarmId,
            byte repeatMask) {
        mName = name;
        mEnabled = enabled;
        mHourOfDay = hourOfDay;
        mMinute = minute;
        mId = alarmId;
        mRepeatMask = repeatMask;
    }

    public int getId() { return mId; }
    void setId(int id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public int getHourOfDay() { return mHourOfDay; }
    public void setHourOfDay(int hourOfDay) { mHourOfDay = hourOfDay; }
    public int getMinute() { return mMinute; }
    public void setMinute(int minute) { mMinute = minute; }
    public byte getAlarmRepeatMask() { return mRepeatMask; }
    public void setAlarmRepeatMask(byte repeatMask) { mRepeatMask = repeatMask; }
    public boolean isSnoozeEnabled() { return mSnoozeEnabled; }
    public void setSnoozeEnabled(boolean enabled) { mSnoozeEnabled = enabled; }
    public int getSnoozeDurationMinutes() { return mSnoozeDurationMinutes; }
    public void setSnoozeDurationMinutes(int minutes) { mSnoozeDurationMinutes = minutes; }
    /** -1 means no limit. */
    public int getSnoozeMaxCount() { return mSnoozeMaxCount; }
    /** Snoozes since the alarm last rang to its end. */
    public int getSnoozeCount() { return mSnoozeCount; }
    void setSnoozeCount(int count) { mSnoozeCount = count; }
    public int getAlarmType() { return mAlarmType; }
    public void setAlarmType(int type) { mAlarmType = type; }
    public String getAlarmTone() { return mAlarmTone; }
    public void setAlarmTone(String uri) { mAlarmTone = uri; }
    /** 0..100 */
    public int getVolumeSetting() { return mVolume; }
    public void setVolumeSetting(int volume) { mVolume = volume; }
    public int getOutputType() { return mOutputType; }
    public String getOutputName() { return mOutputName; }

    public void setOutput(int type, String name) {
        mOutputType = type;
        mOutputName = name;
    }

    long getTriggerTimeMillis() { return mTriggerTime; }
    void setTriggerTimeMillis(long time) { mTriggerTime = time; }

    /** The time the alarm is set to ring; while it is not set, its next time. */
    public Calendar getTriggerTime() {
        // Zero marks an alarm that is not set, which cancelAlarm writes, so a disabled alarm shows
        // its next regular time.
        if (mTriggerTime == 0)
            return calculateNextTriggerTime();
        Calendar time = CtUtilityTime.getCurrentTime();
        time.setTimeInMillis(mTriggerTime);
        return time;
    }

    /**
     * The first time after now at the alarm's hour and minute that falls on a repeat day (any day
     * when no day is set).
     */
    public Calendar calculateNextTriggerTime() {
        Calendar now = CtUtilityTime.getCurrentTime();
        // A clone, so that now stays unchanged for the comparison below.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, mHourOfDay);
        next.set(Calendar.MINUTE, mMinute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow: at 08:00 an alarm for 07:30 gets
        // tomorrow 07:30.
        if (!next.after(now))
            next.add(Calendar.DAY_OF_MONTH, 1);
        // Example: mask 0x01 (Monday only), on a Wednesday at 08:00 for 07:30; next starts as
        // Thursday, bit (5+5)%7 = 3 is clear, and days are added until Monday, bit (2+5)%7 = 0.
        // With any of the seven bits set the loop ends within seven steps.
        if ((mRepeatMask & 0x7F) != 0) {
            // Calendar counts Sunday = 1 ... Saturday = 7; the mask counts Monday = bit 0
            while ((mRepeatMask & (1 << ((next.get(Calendar.DAY_OF_WEEK) + 5) % 7))) == 0)
                next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next;
    }

    /** A separate item with the same values. */
    public CtAlarmClockSettingItem copy() {
        // Round trip through a Parcel, so every field is copied by the same code that parcels the
        // item; the position is rewound to 0 before reading back.
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CtAlarmClockSettingItem item = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        // The keys must match those fromJsonString reads. A null name, tone or output name leaves
        // its key out, because JSONObject.put with a null value removes the key, and optString
        // reads the missing key back as null.
        json.put("id", mId).put("name", mName).put("enabled", mEnabled).put("hour", mHourOfDay)
                .put("minute", mMinute).put("repeat", mRepeatMask).put("snooze", mSnoozeEnabled)
                .put("snoozeMinutes", mSnoozeDurationMinutes).put("snoozeMax", mSnoozeMaxCount)
                .put("snoozeCount", mSnoozeCount).put("type", mAlarmType).put("tone", mAlarmTone)
                .put("volume", mVolume).put("output", mOutputType).put("outputName", mOutputName)
                .put("triggerTime", mTriggerTime);
        return json.toString();
    }

    static CtAlarmClockSettingItem fromJsonString(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // Every key other than name, tone and outputName is required: getInt, getBoolean or
        // getLong throws JSONException when it is missing or of the wrong type. The repeat mask is
        // cast back from int to byte.
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(json.optString("name", null),
                json.getBoolean("enabled"), json.getInt("hour"), json.getInt("minute"), json.getInt("id"),
                (byte) json.getInt("repeat"));
        item.mSnoozeEnabled = json.getBoolean("snooze");
        item.mSnoozeDurationMinutes = json.getInt("snoozeMinutes");
        item.mSnoozeMaxCount = json.getInt("snoozeMax");
        item.mSnoozeCount = json.getInt("snoozeCount");
        item.mAlarmType = json.getInt("type");
        item.mAlarmTone = json.optString("tone", null);
        item.mVolume = json.getInt("volume");
        item.mOutputType = json.getInt("output");
        item.mOutputName = json.optString("outputName", null);
        item.mTriggerTime = json.getLong("triggerTime");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly; booleans go out as 1 or 0.
        out.writeInt(mId);
        out.writeString(mName);
        out.writeInt(mEnabled ? 1 : 0);
        out.writeInt(mHourOfDay);
        out.writeInt(mMinute);
        out.writeByte(mRepeatMask);
        out.writeInt(mSnoozeEnabled ? 1 : 0);
        out.writeInt(mSnoozeDurationMinutes);
        out.writeInt(mSnoozeMaxCount);
        out.writeInt(mSnoozeCount);
        out.writeInt(mAlarmType);
        out.writeString(mAlarmTone);
        out.writeInt(mVolume);
        out.writeInt(mOutputType);
        out.writeString(mOutputName);
        out.writeLong(mTriggerTime);
    }

    public static final Parcelable.Creator<CtAlarmClockSettingItem> CREATOR =
            new Parcelable.Creator<CtAlarmClockSettingItem>() {
        @Override
        public CtAlarmClockSettingItem createFromParcel(Parcel in) {
            // The id comes first in the Parcel but fifth in the constructor, so the leading values
            // are read into locals; the mask read inside the call comes after them.
            int id = in.readInt();
            String name = in.readString();
            boolean enabled = in.readInt() != 0;
            int hourOfDay = in.readInt();
            int minute = in.readInt();
            CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(name, enabled, hourOfDay, minute, id,
                    in.readByte());
            item.mSnoozeEnabled = in.readInt() != 0;
            item.mSnoozeDurationMinutes = in.readInt();
            item.mSnoozeMaxCount = in.readInt();
            item.mSnoozeCount = in.readInt();
            item.mAlarmType = in.readInt();
            item.mAlarmTone = in.readString();
            item.mVolume = in.readInt();
            item.mOutputType = in.readInt();
            item.mOutputName = in.readString();
            item.mTriggerTime = in.readLong();
            return item;
        }

        @Override
        public CtAlarmClockSettingItem[] newArray(int size) {
            return new CtAlarmClockSettingItem[size];
        }
    };
}
