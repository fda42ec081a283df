package com.fennolor.central;

import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

/**
 * An alarm as the screens edit it. It reads and writes the setting item it wraps, so changes made
 * here show in the item at once.
 */
public class Alarm {

    /** Snooze lengths offered, in minutes. */
    private static final int[] SNOOZE_DURATIONS = { 5, 10, 15, 20, 25, 30 };

    private final CtAlarmClockSettingItem mItem;

    public Alarm(CtAlarmClockSettingItem item) {
        mItem = item;
    }

    CtAlarmClockSettingItem settingItem() {
        return mItem;
    }

    public static int[] snoozeDurations() {
        return SNOOZE_DURATIONS;
    }

    public int id() { return mItem.getId(); }
    public String name() { return mItem.getName(); }
    public void setName(String name) { mItem.setName(name); }
    public int hourOfDay() { return mItem.getHourOfDay(); }
    public void setHourOfDay(int hourOfDay) { mItem.setHourOfDay(hourOfDay); }
    public int minute() { return mItem.getMinute(); }
    public void setMinute(int minute) { mItem.setMinute(minute); }
    public byte repeat() { return mItem.getAlarmRepeatMask(); }
    public void setRepeat(byte repeat) { mItem.setAlarmRepeatMask(repeat); }
    public boolean isEnabled() { return mItem.isEnabled(); }
    public void setEnable(boolean enable) { mItem.setEnabled(enable); }
    public boolean snoozeEnabled() { return mItem.isSnoozeEnabled(); }
    public void setEnableSnooze(boolean enable) { mItem.setSnoozeEnabled(enable); }
    public int snoozeInMinutes() { return mItem.getSnoozeDurationMinutes(); }
    public void setSnoozeInMinutes(int minutes) { mItem.setSnoozeDurationMinutes(minutes); }
    public int volume() { return mItem.getVolumeSetting(); }
    public void setVolume(int volume) { mItem.setVolumeSetting(volume); }

    public Sound sound() {
        Sound sound = new Sound();
        sound.type = Sound.intToType(mItem.getAlarmType());
        sound.filePath = mItem.getAlarmTone();
        return sound;
    }

    public void setSound(Sound sound) {
        mItem.setAlarmType(Sound.typeToInt(sound.type));
        mItem.setAlarmTone(sound.filePath);
    }

    public Output output() {
        Output output = new Output();
        // Output.Type's order matches the item's OUTPUT_LOCAL, OUTPUT_BLUETOOTH, OUTPUT_BOTH
        output.type = Output.Type.values()[mItem.getOutputType()];
        output.name = mItem.getOutputName();
        return output;
    }

    public void setOutput(Output output) {
        mItem.setOutput(output.type.ordinal(), output.name);
    }

    /** The sound an alarm plays: its kind and its content URI. */
    public static class Sound {
        public enum Type { alarmTone, ringTone, music }

        public Type type = Type.alarmTone;
        public String filePath = null;

        /** Display name, or null when the sound no longer exists. */
        public String name() {
            return CtAlarmClockAppLogic.instance().getAlarmToneName(typeToInt(type), filePath);
        }

        /** The item's sound type code. */
        public static int typeToInt(Type type) {
            switch (type) {
                case ringTone: return CtAlarmClockSettingItem.ALARM_TYPE_RINGTONE;
                case music: return CtAlarmClockSettingItem.ALARM_TYPE_MUSIC;
                default: return CtAlarmClockSettingItem.ALARM_TYPE_ALARM_TONE;
            }
        }

        public static Type intToType(int type) {
            switch (type) {
                case CtAlarmClockSettingItem.ALARM_TYPE_RINGTONE: return Type.ringTone;
                case CtAlarmClockSettingItem.ALARM_TYPE_MUSIC: return Type.music;
                default: return Type.alarmTone;
            }
        }
    }

    /** Where an alarm plays: the phone, the Bluetooth speaker of this name, or both. */
    public static class Output {
        public enum Type { local, bluetooth, both }

        public Type type = Type.local;
        public String name = null;
    }
}
