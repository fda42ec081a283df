/*
 * Screen for editing one alarm. It takes a copy of the alarm service's current alarm and shows its
 * name, time, repeat days, snooze, sound, output and volume. The user changes each one through the
 * time picker, the snooze switch, the volume seek bar or a dialog fragment whose listener writes
 * into that copy and refreshes the matching row. onResume reloads the alarms, takes a fresh copy
 * and calls every update method. Saving calls update, updateLastSelectedRingtone and apply on the
 * service's current alarm and closes the screen; the back key asks for confirmation first.
 */
package com.fennolor.central.tablet;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolor.central.Alarm;
import com.fennolor.central.AlarmServices;
import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.DialogFragmentAlarmOutputSelection;
import com.fennolor.central.DialogFragmentAlarmRepeat;
import com.fennolor.central.DialogFragmentAlarmSnooze;
import com.fennolor.central.DialogFragmentAlarmSound;
import com.fennolor.central.DialogFragmentConfirmation;
import com.fennolor.central.DialogFragmentRename;
import com.fennolor.central.R;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;

public class AlarmSettingsPageActivity extends FragmentActivity {
    private static final String TAG = "AlarmSettingsPageActivity";
    /**
     * Integer sound types as returned by getUpdatedAlarmSoundType; updateSound maps 0, 1 and 2 to
     * ring tone, music and alarm tone.
     */
    private static final int RING_TONE = 0;
    private static final int MUSIC = 1;
    private static final int ALARM_TONE = 2;
    private TextView mName;
    private ImageButton mNameSetting;
    private ImageButton mOutputSetting;
    private TextView mAlarmRepeatSun;
    private TextView mAlarmRepeatMon;
    private TextView mAlarmRepeatTue;
    private TextView mAlarmRepeatWed;
    private TextView mAlarmRepeatThu;
    private TextView mAlarmRepeatFri;
    private TextView mAlarmRepeatSat;
    private TextView mSnooze;
    private Switch mSnoozeSettingSwitch;
    private TextView mSound;
    private TextView mOutput;
    private ImageButton mRepeatSetting;
    private ImageButton mSoundSetting;
    private Button mSaveSetting;
    private ThumbSeekBar mVolume;
    private TimePicker mTimePicker;
    /**
     * Working copy of the service's current alarm; the listeners and dialogs edit this object, and
     * onResume and updateSound replace it with a fresh copy, dropping any edits held only in the
     * old one.
     */
    private Alarm mAlarm;
    private AlarmServices mAlarmServices;
    private DialogFragmentRename mDialogRename = null;
    private DialogFragmentRename.Listener mDialogRenameListener = null;
    private DialogFragmentAlarmRepeat mDialogRepeat = null;
    private DialogFragmentAlarmRepeat.Listener mDialogRepeatListener = null;
    private DialogFragmentAlarmSnooze mDialogSnooze = null;
    private DialogFragmentAlarmSnooze.Listener mDialogSnoozeListener = null;
    private DialogFragmentAlarmSound mDialogSound = null;
    private DialogFragmentAlarmSound.Listener mDialogSoundListener = null;
    private DialogFragmentAlarmOutputSelection mDialogOutputSelection = null;
    private DialogFragmentAlarmOutputSelection.Listener mDialogOutputSelectionListener = null;
    private DialogFragmentConfirmation mDialogBackKeyConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogBackKeyConfirmationListener = null;
    private BottomBarController mBottomBarController;
    public static final int SET_NAME_DIALOG = 2;
    public static final int SET_TIME_DIALOG = 3;
    public static final int SET_REPEAT_DIALOG = 4;
    public static final int SET_SNOOZE_DIALOG = 5;
    public static final int SET_SOUND_DIALOG = 6;
    public static final int SET_LOCATION_DIALOG = 7;
    private static final int DEFAULT_SNOOZE_MINUTE = 15;
    /**
     * Static, so it is shared by every instance of this screen; it counts snooze switch toggles
     * since the last onPause, which resets it to zero, and updateSnooze uses it to tell a first
     * toggle from later ones.
     */
    private static int snoozeUpdatedTimes;
    /**
     * Set when the sound button is tapped and cleared in onResume and on save; while true,
     * updateSound skips loading a pending tone from the service, so the sound just chosen in the
     * dialog is not overwritten.
     */
    private boolean mIsEditingSound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.v(TAG, "onCreate()");
        setContentView(R.layout.alarm_settings_view);
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.alarm);
        mName = (TextView)findViewById(R.id.alarmName);
        mSnooze = (TextView)findViewById(R.id.alarmSnooze);
        mSound = (TextView)findViewById(R.id.alarmSound);
        mOutput = (TextView)findViewById(R.id.alarmLocation);
        mAlarmRepeatSun = (TextView)findViewById(R.id.alarmSunday);
        mAlarmRepeatMon = (TextView)findViewById(R.id.alarmMonday);
        mAlarmRepeatTue = (TextView)findViewById(R.id.alarmTuesday);
        mAlarmRepeatWed = (TextView)findViewById(R.id.alarmWednesday);
        mAlarmRepeatThu = (TextView)findViewById(R.id.alarmThursday);
        mAlarmRepeatFri = (TextView)findViewById(R.id.alarmFriday);
        mAlarmRepeatSat = (TextView)findViewById(R.id.alarmSaturday);
        mVolume = (ThumbSeekBar)findViewById(R.id.alarmVolume);
        mNameSetting = (ImageButton)findViewById(R.id.alarmNameSettingButton);
        mRepeatSetting = (ImageButton)findViewById(R.id.alarmRepeatSettingButton);
        mSoundSetting = (ImageButton)findViewById(R.id.alarmSoundSettingButton);
        mOutputSetting = (ImageButton)findViewById(R.id.alarmLocationSettingButton);
        mSnoozeSettingSwitch = (Switch)findViewById(R.id.alarmSnoozeSettingSwitch);
        mSaveSetting = (Button)findViewById(R.id.saveButton);
        mTimePicker = (TimePicker)findViewById(R.id.timePicker);
        AppServices.instance().init(getApplicationContext());
        mAlarmServices = AppServices.instance().alarmServices();
        // This copy is replaced again in onResume, which runs before the screen is shown.
        mAlarm = mAlarmServices.currentAlarm().getCopy();
        mNameSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        mRepeatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });
        mSoundSetting.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEditingSound = true;
                showSoundDialog();
            }
        });
        mOutputSetting.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutputSelectionDialog();
            }
        });
        // The switch state is set before its listener is attached, so this first setChecked does
        // not count as a toggle or call updateSnooze.
        mSnoozeSettingSwitch.setChecked(mAlarm.snoozeEnabled());
        mSnoozeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAlarm.setEnableSnooze(isChecked);
                updateSnooze();
                // The counter is bumped after updateSnooze, so the first toggle after a resume
                // still sees zero there.
                snoozeUpdatedTimes++;
            }
        });
        mSaveSetting.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAlarmSetting();
            }
        });
        TableRow snoozeRow = (TableRow)findViewById(R.id.alarmSnoozeSettingRow);
        // Tapping the row opens the snooze dialog only while snooze is enabled; with it off, the
        // tap does nothing.
        snoozeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAlarm.snoozeEnabled()) {
                    showSnoozeDialog();
                }
            }
        });
        // Every picker change, including the ones made by updateTime, is written straight into the
        // working copy.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mAlarm.setHourOfDay(hourOfDay);
                mAlarm.setMinute(minute);
            }
        });
        // Reaches into the picker's own child views: the first child, if it is a ViewGroup, and
        // that group's third child, if it is a Button, gets a click handler. If the layout
        // differs, no handler is set.
        View timepickerAmPmButtonContainer = mTimePicker.getChildAt(0);
        if (timepickerAmPmButtonContainer instanceof ViewGroup) {
            View timepickerAmPmButton = ((ViewGroup)timepickerAmPmButtonContainer).getChildAt(2);
            if (timepickerAmPmButton instanceof Button) {
                timepickerAmPmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding 12 modulo 24 flips the half of the day, for example 9 becomes 21
                        // and 21 becomes (21 + 12) % 24 = 9.
                        mTimePicker.setCurrentHour((mTimePicker.getCurrentHour() + 12) % 24);
                    }
                });
            }
        }
        mVolume.setOnSeekBarChangeListener(new OnThumbSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;
                // User drags are applied to the alarm only while the process flag is true, and the
                // accepted position is stored in currentProgress. A drag while it is false snaps
                // the bar back to the stored position. Changes made by code, such as updateVolume,
                // are just recorded.
                if (fromUser && process) {
                    mAlarm.setVolume(progress);
                    thumbSeekBar.currentProgress = seekBar.getProgress();
                } else if (fromUser && !process) {
                    seekBar.setProgress(thumbSeekBar.currentProgress);
                } else {
                    thumbSeekBar.currentProgress = seekBar.getProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Delegates to the listener base class, whose handling is not shown here.
                super.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.refreshDrawableState();
            }
        });
    }

    public void updateName() {
        mName.setText(mAlarm.name());
    }

    public void updateTime() {
        int hour = mAlarm.hourOfDay();
        int minute = mAlarm.minute();
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }

    public void updateRepeat() {
        // The array starts at Monday, so bit 0 of the repeat byte is Monday and bit 6 is Sunday.
        // For example, 0x41 (bits 0 and 6) colours Monday and Sunday red and the other five days
        // white.
        TextView[] dayText = {
                mAlarmRepeatMon,
                mAlarmRepeatTue,
                mAlarmRepeatWed,
                mAlarmRepeatThu,
                mAlarmRepeatFri,
                mAlarmRepeatSat,
                mAlarmRepeatSun
        };
        byte repeatValue = mAlarm.repeat();
        int dayValue = 0;
        for (int i = 0; i < dayText.length; ++i) {
            dayValue = 1 << i;
            // A day counts as selected only when its bit is set, and selected days are shown in
            // red.
            int colorId = ((repeatValue & dayValue) == dayValue) ? R.color.red : R.color.white;
            int color = getResources().getColor(colorId);
            dayText[i].setTextColor(color);
        }
    }

    public void updateSound() {
        int updatedAudioSimpleType = mAlarmServices.getUpdatedAlarmSoundType();
        String updatedAudioSoundURI = mAlarmServices.getUpdatedAlarmSoundTone();
        Boolean stillEditing = AppServices.instance().alarmServices().currentAlarm().inEditingMode();
        // A pending tone from the service is applied only when its type is not -1, its URI is not
        // null, the current alarm is not in editing mode and no sound was picked on this screen.
        if (updatedAudioSimpleType != -1 && updatedAudioSoundURI != null
                && stillEditing == false && mIsEditingSound == false) {
            Alarm.Sound updateSound = new Alarm.Sound();
            switch (updatedAudioSimpleType) {
                case RING_TONE:
                    updateSound.type = Alarm.Sound.Type.ringTone;
                    updateSound.filePath = updatedAudioSoundURI;
                    break;

                case MUSIC:
                    updateSound.type = Alarm.Sound.Type.music;
                    updateSound.filePath = updatedAudioSoundURI;
                    break;

                case ALARM_TONE:
                    updateSound.type = Alarm.Sound.Type.alarmTone;
                    updateSound.filePath = updatedAudioSoundURI;
                    break;

                // Any other type value leaves the new Sound with its default fields, and it is
                // still passed to updateAlarmTone below.
                default:
                    break;

            }
            // The tone is written to the service's alarm and updated there, then the working copy
            // is retaken, so the row below shows the stored result.
            mAlarmServices.currentAlarm().updateAlarmTone(updateSound);
            mAlarmServices.currentAlarm().update();
            mAlarm = mAlarmServices.currentAlarm().getCopy();
        }
        String soundName = mAlarm.sound().name();
        // A sound with no name is shown with the none label in orange; the save button text is
        // white in both branches.
        if (soundName == null) {
            soundName = getResources().getString(R.string.none);
            mSound.setTextColor(getResources().getColor(R.color.orange));
            mSaveSetting.setTextColor(getResources().getColor(R.color.white));
        } else {
            mSound.setTextColor(getResources().getColor(R.color.white));
            mSaveSetting.setTextColor(getResources().getColor(R.color.white));
        }
        mSound.setText(soundName);
    }

    public void updateOutput() {
        Alarm.Output output = mAlarm.output();
        String outputName = null;
        // Local output shows the mobile device label, Bluetooth output shows the output's own
        // name, and any other type shows a formatted string that combines the mobile device label
        // with the output name.
        if (output.type == Alarm.Output.Type.local) {
            mOutput.setText(R.string.mobile_device);
        } else if (output.type == Alarm.Output.Type.bluetooth) {
            mOutput.setText(output.name);
        } else {
            outputName = String.format(getString(R.string.alarm_output_format),
                    getString(R.string.mobile_device), output.name);
            mOutput.setText(outputName);
        }
    }

    public void updateSnooze() {
        Resources resources = mSnooze.getResources();
        boolean isSnoozeEnabled = mAlarm.snoozeEnabled();
        String snoozeText = null;
        // With snooze off and the current alarm not in editing mode, the row shows the alarm's
        // minutes if the switch has been toggled since the last pause. Otherwise it shows 15 and
        // writes 15 back to the copy. For example, a first switch-off after resume leaves the
        // counter at 0, so the snooze resets to 15 minutes.
        if (isSnoozeEnabled == false
                && AppServices.instance().alarmServices().currentAlarm().inEditingMode() == false) {
            if (snoozeUpdatedTimes > 0) {
                int minute = mAlarm.snoozeInMinutes();
                snoozeText = resources.getQuantityString(R.plurals.duration_in_minutes, minute,
                        minute);
            } else {
                snoozeText = resources.getQuantityString(R.plurals.duration_in_minutes,
                        DEFAULT_SNOOZE_MINUTE, DEFAULT_SNOOZE_MINUTE);
                mAlarm.setSnoozeInMinutes(DEFAULT_SNOOZE_MINUTE);
                mSnoozeSettingSwitch.setChecked(false);
            }
        } else {
            int minute = mAlarm.snoozeInMinutes();
            snoozeText = resources.getQuantityString(R.plurals.duration_in_minutes, minute, minute);
        }
        // White text marks enabled snooze and grey marks disabled snooze; the minutes are still
        // shown when it is off.
        if (isSnoozeEnabled) {
            mSnooze.setTextColor(getResources().getColor(R.color.white));
        } else {
            mSnooze.setTextColor(getResources().getColor(R.color.grey));
        }
        // Brings the switch in line with the copy. CompoundButton calls the change listener only
        // when the checked state actually changes.
        mSnoozeSettingSwitch.setChecked(mAlarm.snoozeEnabled());
        mSnooze.setText(snoozeText);
    }

    public void updateVolume() {
        mVolume.setProgress(mAlarm.volume());
    }

    /**
     * Enables the working copy, then calls update, updateLastSelectedRingtone and apply in that
     * order on the service's current alarm before closing the screen.
     */
    protected void SaveAlarmSetting() {
        mAlarm.setEnable(true);
        AppServices.instance().alarmServices().currentAlarm().update();
        AppServices.instance().alarmServices().currentAlarm().updateLastSelectedRingtone();
        AppServices.instance().alarmServices().currentAlarm().apply();
        mIsEditingSound = false;
        showAlarmPageActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so a pending tone from the service can be loaded by updateSound when the
        // screen returns.
        mIsEditingSound = false;
        mAlarmServices = AppServices.instance().alarmServices();
        mAlarmServices.refreshAlarms();
        mAlarm = mAlarmServices.currentAlarm().getCopy();
        // Paired with disableNotifications in onPause, so notifications are on only while this
        // screen is in the foreground.
        AppServices.instance().deviceManager().enableNotifications();
        updateName();
        updateRepeat();
        updateSnooze();
        // updateSound can replace mAlarm, so the rows drawn after it, output, volume and time,
        // read from the refreshed copy.
        updateSound();
        updateOutput();
        updateVolume();
        updateTime();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDialogSound != null) {
            // Closes an open sound dialog so that it does not outlive the paused screen.
            mDialogSound.dismiss();
        }
        AppServices.instance().deviceManager().disableNotifications();
        // Resets the static toggle counter, so the next updateSnooze after resuming treats snooze
        // as untouched.
        snoozeUpdatedTimes = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release view references
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to the confirmation flow. Other keys return false
        // without reaching the base class handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyPressed();
            return true;
        }
        return false;
    }

    public void onBackKeyPressed() {
        // Stops sound playback through the alarm service before the confirmation dialog appears.
        mAlarmServices.stopSound();
        showConfirmBackKeyDialog();
    }

    public void showConfirmBackKeyDialog() {
        // The listener is built once and reused, while a new dialog is created on each call.
        if (mDialogBackKeyConfirmationListener == null) {
            mDialogBackKeyConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onConfirmed() {
                    // Confirming cancels the service's current alarm and then closes the screen
                    // without saving.
                    onCancel();
                    showAlarmPageActivity();
                }

                @Override
                public void onDialogDismissed() {
                    // Detaches the listener and drops the reference, so a later call starts with a
                    // fresh dialog.
                    if (mDialogBackKeyConfirmation != null) {
                        mDialogBackKeyConfirmation.setListener(null);
                    }
                    mDialogBackKeyConfirmation = null;
                }
            };
        }
        mDialogBackKeyConfirmation = DialogFragmentConfirmation.newInstance(
                R.string.confirm, R.string.backkeyconfirmation);
        mDialogBackKeyConfirmation.setListener(mDialogBackKeyConfirmationListener);
        mDialogBackKeyConfirmation.show(getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    private void onCancel() {
        AppServices.instance().alarmServices().currentAlarm().cancel();
    }

    private void showAlarmPageActivity() {
        finish();
    }

    private void showRenameDialog() {
        // Each dialog method follows the same pattern: a listener built once and reused, a new
        // dialog seeded from the working copy, and a dismiss handler that detaches the listener
        // and clears the field.
        if (mDialogRenameListener == null) {
            mDialogRenameListener = new DialogFragmentRename.Listener() {
                @Override
                public void onNameChanged(String name) {
                    // The new name goes into the working copy and the label at once; it reaches
                    // the service only when the alarm is saved.
                    mAlarm.setName(name);
                    mName.setText(name);
                }

                @Override
                public void onDialogDismissed() {
                    mDialogRename.setListener(null);
                    mDialogRename = null;
                }
            };
        }
        mDialogRename = DialogFragmentRename.newInstance(mAlarm.name(), 30, R.string.rename);
        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(getSupportFragmentManager(), "DialogFragmentRename");
    }

    private void showRepeatDialog() {
        if (mDialogRepeatListener == null) {
            mDialogRepeatListener = new DialogFragmentAlarmRepeat.Listener() {
                @Override
                public void onOk(byte repeat) {
                    // The dialog returns the whole repeat byte, which replaces the old one before
                    // the day labels are recoloured.
                    mAlarm.setRepeat(repeat);
                    updateRepeat();
                }

                @Override
                public void onDialogDismissed() {
                    mDialogRepeat.setListener(null);
                    mDialogRepeat = null;
                }
            };
        }
        mDialogRepeat = DialogFragmentAlarmRepeat.newInstance(mAlarm.repeat());
        mDialogRepeat.setListener(mDialogRepeatListener);
        mDialogRepeat.show(getSupportFragmentManager(), "DialogRepeat");
    }

    private void showSnoozeDialog() {
        if (mDialogSnoozeListener == null) {
            mDialogSnoozeListener = new DialogFragmentAlarmSnooze.Listener() {

                @Override
                public void onOk(int minute) {
                    // Choosing a duration also turns snooze on, so updateSnooze shows the row as
                    // enabled and checks the switch.
                    mAlarm.setEnableSnooze(true);
                    mAlarm.setSnoozeInMinutes(minute);
                    updateSnooze();
                }

                @Override
                public void onDialogDismissed() {
                    mDialogSnooze.setListener(null);
                    mDialogSnooze = null;
                }
            };
        }
        mDialogSnooze = DialogFragmentAlarmSnooze.newInstance(mAlarm.snoozeInMinutes());
        mDialogSnooze.setListener(mDialogSnoozeListener);
        mDialogSnooze.show(getSupportFragmentManager(), "DialogSnooze");
    }

    private void showSoundDialog() {
        if (mDialogSoundListener == null) {
            mDialogSoundListener = new DialogFragmentAlarmSound.Listener() {
                @Override
                public void onOk(Alarm.Sound sound, int volume) {
                    // Sound and volume are stored together, then both rows are refreshed. The
                    // sound flag set by the button keeps updateSound from loading a pending tone
                    // over this choice.
                    mAlarm.setSound(sound);
                    mAlarm.setVolume(volume);
                    updateSound();
                    updateVolume();
                }

                @Override
                public void onDialogDismissed() {
                    mDialogSound.setListener(null);
                    mDialogSound = null;
                }
            };
        }
        mDialogSound = DialogFragmentAlarmSound.newInstance(mAlarm.sound(), mAlarm.volume());
        mDialogSound.setListener(mDialogSoundListener);
        mDialogSound.show(getSupportFragmentManager(), "DialogSound");
    }

    private void showOutputSelectionDialog() {
        if (mDialogOutputSelectionListener == null) {
            mDialogOutputSelectionListener = new DialogFragmentAlarmOutputSelection.Listener() {
                @Override
                public void onOk(Alarm.Output output) {
                    // The chosen output replaces the old one in the copy, and updateOutput picks
                    // the label by its type.
                    mAlarm.setOutput(output);
                    updateOutput();
                }

                @Override
                public void onDialogDismissed() {
                    mDialogOutputSelection.setListener(null);
                    mDialogOutputSelection = null;
                }
            };
        }
        mDialogOutputSelection = DialogFragmentAlarmOutputSelection.newInstance(mAlarm.output());
        mDialogOutputSelection.setListener(mDialogOutputSelectionListener);
        mDialogOutputSelection.show(getSupportFragmentManager(), "DialogOutputSelection");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the bundle's class loader is set here. The views are filled from the alarm in
        // onResume, which runs after this method.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
    }
}
