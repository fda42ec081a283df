package com.fennolor.logic.alarmClock;

/**
 * The payload CtAlarmClockAppLogic hands to its observers: an event and its parameters.
 */
public class CtAlarmClockAppLogicCallbackWrapper {

    private final CtAlarmClockAppLogicEvents mEvent;
    private final Object[] mParams;

    public CtAlarmClockAppLogicCallbackWrapper(CtAlarmClockAppLogicEvents event, Object[] params) {
        mEvent = event;
        mParams = params;
    }

    public CtAlarmClockAppLogicEvents getEvent() {
        return mEvent;
    }

    public Object getParam(int index) {
        return mParams[index];
    }
}
