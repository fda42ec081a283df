/*
 * Keeps each alarm as JSON text in a private preference file, under the key prefix plus the alarm
 * id, beside a counter for the next id and the default sound pair. saveAlarmSetting takes a fresh
 * id from the counter for an alarm whose id is negative, then writes the id and the JSON in one
 * commit. getAllAlarmSettings scans every key with the prefix and parses each value through read,
 * which turns a missing or unparsable entry into null. It then drops those nulls and sorts the
 * rest by id.
 */
package com.fennolor.logic.alarmClock;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.lib.utility.CtUtilityLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * The stored alarms, one JSON text per alarm in a private preference file, so that they outlast the
 * app. Also keeps the sound last chosen for an alarm, the default of new alarms.
 */
public class CtAlarmClockSettings {

    private static final String TAG = "CtAlarmClockSettings";
    private static final String PREFERENCE_FILE = "CtAlarmClockSettings";
    /**
     * The id is appended to this prefix, as in "alarm.3". getAllAlarmSettings finds alarms only by
     * this prefix, so no other key may start with it.
     */
    private static final String KEY_ALARM = "alarm.";
    private static final String KEY_NEXT_ID = "nextAlarmId";
    private static final String KEY_DEFAULT_TYPE = "defaultAlarmType";
    private static final String KEY_DEFAULT_TONE = "defaultAlarmTone";

    private final SharedPreferences mPreferences;

    public CtAlarmClockSettings(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /** The stored alarm with this id, or null if there is none. */
    public CtAlarmClockSettingItem getAssociatedAlarmSetting(int alarmId) {
        return read(mPreferences.getString(KEY_ALARM + alarmId, null));
    }

    /** All stored alarms, oldest first. */
    ArrayList<CtAlarmClockSettingItem> getAllAlarmSettings() {
        ArrayList<CtAlarmClockSettingItem> items = new ArrayList<CtAlarmClockSettingItem>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_ALARM)) {
                // Values under the prefix are expected to be the strings saveAlarmSetting writes.
                CtAlarmClockSettingItem item = read((String) entry.getValue());
                if (item != null)
                    items.add(item);
            }
        }
        Collections.sort(items, new Comparator<CtAlarmClockSettingItem>() {
            @Override
            public int compare(CtAlarmClockSettingItem a, CtAlarmClockSettingItem b) {
                // Ascending ids put alarms in the order they were first saved, since each new id
                // is one above the previous one.
                return a.getId() - b.getId();
            }
        });
        return items;
    }

    /** Stores the alarm; one without an id gets a new one, never used before. */
    void saveAlarmSetting(CtAlarmClockSettingItem item) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // A negative id marks a new alarm: the first gets 0 and the counter becomes 1, the next
        // gets 1, and so on.
        if (item.getId() < 0) {
            int id = mPreferences.getInt(KEY_NEXT_ID, 0);
            item.setId(id);
            editor.putInt(KEY_NEXT_ID, id + 1);
        }
        try {
            editor.putString(KEY_ALARM + item.getId(), item.toJsonString());
        } catch (JSONException e) {
            CtUtilityLogger.e(TAG, "saveAlarmSetting: " + e);
        }
        // commit writes both entries synchronously in one batch.
        editor.commit();
    }

    void removeAlarmSetting(int alarmId) {
        mPreferences.edit().remove(KEY_ALARM + alarmId).commit();
    }

    int getDefaultAlarmType() {
        // Until setDefaultAlarmSound is called, the defaults are -1 and null.
        return mPreferences.getInt(KEY_DEFAULT_TYPE, -1);
    }

    String getDefaultAlarmTone() {
        return mPreferences.getString(KEY_DEFAULT_TONE, null);
    }

    void setDefaultAlarmSound(int type, String tone) {
        mPreferences.edit().putInt(KEY_DEFAULT_TYPE, type).putString(KEY_DEFAULT_TONE, tone).commit();
    }

    private static CtAlarmClockSettingItem read(String text) {
        if (text == null)
            return null;
        try {
            return CtAlarmClockSettingItem.fromJsonString(text);
        } catch (JSONException e) {
            CtUtilityLogger.e(TAG, "unreadable alarm: " + e);
            return null;
        }
    }
}
