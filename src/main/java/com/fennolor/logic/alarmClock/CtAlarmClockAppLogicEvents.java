package com.fennolor.logic.alarmClock;

/**
 * What CtAlarmClockAppLogic tells its observers, inside a CtAlarmClockAppLogicCallbackWrapper.
 */
public enum CtAlarmClockAppLogicEvents {
    /** The stored alarms changed. */
    REFRESH_ALARM_LIST,
    /** Answer to handleEditItem; param 0 is the item to edit. */
    SHOW_EDIT_ALARM_VIEW,
    /** A ringing alarm was not answered in time; param 0 is its item. */
    MISS_ALARM_NOTIFICATION,
    /** The ringing alarm was switched off or deleted elsewhere; param 0 is its item. */
    CLOSE_ALARM_TRIGGER_VIEW,
    /** A tone preview played to its end. */
    ALARM_TONE_STOPPED
}
