/*
 * Lets the user pick an alarm sound from alarm tones, ringtones or music files, set its volume and
 * preview it. Type, file path and volume arrive through the fragment arguments; onCreateView fills
 * a type spinner and one spinner per source from AlarmSoundManager, whose indexes match the
 * spinner positions. Picking a type shows only that source's row and preselects the stored file.
 * Every selection change and play toggle press goes through handleAlarmTone, which restarts or
 * stops the preview through AlarmServices. The OK and Cancel buttons both stop the preview; only
 * OK builds the chosen Alarm.Sound and reports it with the seek bar's volume.
 */
package com.fennolor.central;

import android.content.res.Resources;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;

public 
class DialogFragmentAlarmSound extends DialogFragment
{
	private static final String PARAM_ALARM_VOLUME = "volumeLevel";
	private static final String PARAM_ALARM_SOUND_TYPE = "soundType";
	private static final String PARAM_ALARM_SOUND_FILEPATH = "soundPath";
	private static final String TAG = "AlarmSoundDialog";

	/**
	 * Positions in the type spinner, fixed by the order of the adds in onCreateView; the MUSIC
	 * position exists only when music files were found.
	 */
	private static final int ALARM_TONE = 0;
	private static final int RING_TONE = 1;
	private static final int MUSIC = 2;

	/**
	 * Starts as the sound from the arguments and decides which file each show method preselects;
	 * onOk overwrites its type and path with the user's choice.
	 */
	private Alarm.Sound mSound;
	private int mVolume;
	private TableRow mAlarmToneRow;
	private TableRow mRingToneRow;
	private TableRow mMusicRow;
	private Spinner mAlarmType;
	private Spinner mAlarmTone;
	private Spinner mRingTone;
	private Spinner mMusic;
	private ThumbSeekBar mVolumeSeekBar;
	private ToggleButton mPlayButton;
	private Button mOkButton;
	private AlarmSoundManager mAlarmSoundManager;
	private AlarmServices mAlarmServices;

	/**
	 * Registered in onCreateView and removed in onDestroyView, which ties it to the view's
	 * lifetime.
	 */
	private AlarmServices.Listener mToneStoppedListener;

	private Listener mListener = null;
	public interface Listener
	{
		void onOk(Alarm.Sound sound, int volume);
		void onDialogDismissed();
	}

	public DialogFragmentAlarmSound()
	{
	}

	public void setListener(Listener listener)
	{
		this.mListener = listener;
	}

	/**
	 * sound must be non-null because its fields are read directly; the type enum is stored as an
	 * int through typeToInt and decoded again by intToType in onCreate.
	 */
	public static DialogFragmentAlarmSound newInstance(Alarm.Sound sound, int soundVolume)
	{
		DialogFragmentAlarmSound alarmSoundDialog = new DialogFragmentAlarmSound();

		Bundle args = new Bundle();
		args.putInt(PARAM_ALARM_SOUND_TYPE, Alarm.Sound.typeToInt(sound.type));
		args.putString(PARAM_ALARM_SOUND_FILEPATH, sound.filePath);
		args.putInt(PARAM_ALARM_VOLUME, soundVolume);
		alarmSoundDialog.setArguments(args);

		return alarmSoundDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSound = new Alarm.Sound();
		mSound.type =
			(getArguments() != null) ? Alarm.Sound.intToType(getArguments().getInt(PARAM_ALARM_SOUND_TYPE))
				: Alarm.Sound.Type.alarmTone;

		mSound.filePath = (getArguments() != null) ? getArguments().getString(PARAM_ALARM_SOUND_FILEPATH) : null;

		// Without arguments the dialog starts on an alarm tone with no file path and volume 0.
		mVolume = (getArguments() != null) ? getArguments().getInt(PARAM_ALARM_VOLUME) : 0;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CtUtilityView.unbindReferences(getView());
	}

	@Override
	public void onDestroyView()
	{
		// Removed before super tears the view down, so a later tone-stopped event no longer
		// reaches mPlayButton.
		mAlarmServices.removeListener(mToneStoppedListener);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (mListener != null)
			mListener.onDialogDismissed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.alarm_sound_dialog, container, false);
		getDialog().setTitle(R.string.sound);

		mAlarmType = view.findViewById(R.id.alarmType);
		mAlarmToneRow = view.findViewById(R.id.alarmToneRow);
		mRingToneRow = view.findViewById(R.id.ringtoneRow);
		mMusicRow = view.findViewById(R.id.musicRow);
		mAlarmTone = view.findViewById(R.id.alarmTone);
		mRingTone = view.findViewById(R.id.ringtone);
		mMusic = view.findViewById(R.id.music);
		mVolumeSeekBar = view.findViewById(R.id.alarmVolume);
		mPlayButton = view.findViewById(R.id.playButton);
		mAlarmSoundManager = AppServices.instance().alarmServices().alarmSoundManager();
		mAlarmServices = AppServices.instance().alarmServices();

		// Unchecks the play toggle when the tone stops, so the toggle matches actual playback.
		// onDestroyView removes it with this view.
		mToneStoppedListener = new AlarmServices.Listener()
		{
			@Override
			public void updateNextActiveAlarm() {}

			@Override
			public void onAlarmListChanged() {}

			@Override
			public void onAlarmToneStopped()
			{
				mPlayButton.setChecked(false);
			}
		};
		mAlarmServices.addListener(mToneStoppedListener);

		mOkButton = view.findViewById(R.id.okButton);
		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onOk(); }
		});

		Button cancelButton = view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onCancel(); }
		});

		ArrayAdapter<CharSequence> alarmTypeAdapter = new ArrayAdapter<>(view.getContext(),
				android.R.layout.simple_spinner_item);
		Resources res = mAlarmType.getResources();

		alarmTypeAdapter.add(res.getString(R.string.alarm_tone));
		alarmTypeAdapter.add(res.getString(R.string.ringtone));

		// The Music entry is added only when the manager reports at least one music file, so
		// position MUSIC may not exist; init checks getCount for that case.
		final int numFiles = mAlarmSoundManager.numMusicFiles();
		if (numFiles > 0)
			alarmTypeAdapter.add(res.getString(R.string.music));

		alarmTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
		mAlarmType.setAdapter(alarmTypeAdapter);

		// A type change first swaps the visible row and its preselection, then handleAlarmTone
		// restarts the preview with the new source if the play toggle is on.
		mAlarmType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id)
			{
				switch (pos)
				{
					case ALARM_TONE:
						showAlarmTone();
						break;

					case RING_TONE:
						showRingTone();
						break;

					case MUSIC:
						showMusic();
						break;

					default:
						Log.i(TAG, "onItemSelected() - unhandled: " + pos);
						break;
				}

				handleAlarmTone();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent)
			{
				Log.i(TAG, "onNothingSelected()");
			}
		});

		ArrayAdapter<CharSequence> alarmToneAdapter = new ArrayAdapter<>(view.getContext(),
				android.R.layout.simple_spinner_item);
		// Spinner position i holds the manager's alarm tone i, so getAlarmTonePath can take the
		// selected position directly; the ringtone and music spinners below keep the same rule.
		final int numAlarms = mAlarmSoundManager.numAlarmTones();
		for (int i = 0; i < numAlarms; ++i)
			alarmToneAdapter.add(mAlarmSoundManager.getAlarmToneName(i));

		alarmToneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
		mAlarmTone.setAdapter(alarmToneAdapter);

		mAlarmTone.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id)
			{
				handleAlarmTone();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent)
			{
			}
		});

		ArrayAdapter<CharSequence> ringToneAdapter = new ArrayAdapter<>(view.getContext(),
				android.R.layout.simple_spinner_item);
		final int numRings = mAlarmSoundManager.numRingTones();
		for (int i = 0; i < numRings; ++i)
			ringToneAdapter.add(mAlarmSoundManager.getRingToneName(i));

		ringToneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
		mRingTone.setAdapter(ringToneAdapter);

		mRingTone.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id)
			{
				handleAlarmTone();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent)
			{
			}
		});

		// The music list is refreshed before it is counted and read, so this spinner lists the
		// manager's current files.
		mAlarmSoundManager.refreshMusicList();
		ArrayAdapter<CharSequence> musicfiletypeAdapter = new ArrayAdapter<>(view.getContext(),
				android.R.layout.simple_spinner_item);

		final int numMusics = mAlarmSoundManager.numMusicFiles();
		for (int i = 0; i < numMusics; ++i)
			musicfiletypeAdapter.add(mAlarmSoundManager.getMusicFileName(i));

		musicfiletypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
		mMusic.setAdapter(musicfiletypeAdapter);

		mMusic.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id)
			{
				handleAlarmTone();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent)
			{
			}
		});

		mVolumeSeekBar.setOnSeekBarChangeListener(new OnThumbSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				ThumbSeekBar thumbSeekBar = (ThumbSeekBar) seekBar;

				// While process is true, a user drag changes the live preview volume (only when
				// the play toggle is on) and records the new value in currentProgress.
				if (fromUser && process)
				{
					if (mPlayButton.isChecked())
						mAlarmServices.setPlayVolume(progress);
					thumbSeekBar.currentProgress = seekBar.getProgress();
				}

				else
				{
					// While process is false a user drag snaps back: with currentProgress 40, a
					// drag to 60 calls setProgress(40), which returns here with fromUser false and
					// records 40 again.
					if (fromUser && !process)
						seekBar.setProgress(thumbSeekBar.currentProgress);
				
					else
						thumbSeekBar.currentProgress = seekBar.getProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				super.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seekBar.refreshDrawableState();
			}
		});

		// ToggleButton flips its checked state before the click listener runs, so handleAlarmTone
		// sees the new state: checked starts the preview, unchecked stops it.
		mPlayButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) { handleAlarmTone();}
		});

		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);

		// init runs last because selecting the type fires the type listener, which needs every
		// row, spinner and button bound above.
		init();
		return view;
	}

	public void onOk()
	{
		// The preview is stopped and the toggle cleared before anything is reported, so no sound
		// keeps playing once the dialog closes.
		mPlayButton.setChecked(false);
		mAlarmServices.stopSound();
		if (mListener != null)
		{
			switch (mAlarmType.getSelectedItemPosition())
			{
				case ALARM_TONE:
				{
					mSound.type = Alarm.Sound.Type.alarmTone;
					mSound.filePath = mAlarmSoundManager.getAlarmTonePath(mAlarmTone.getSelectedItemPosition());
					break;
				}
				
				case RING_TONE:
				{
					mSound.type = Alarm.Sound.Type.ringTone;
					mSound.filePath = mAlarmSoundManager.getRingTonePath(mRingTone.getSelectedItemPosition());
					break;
				}
				
				case MUSIC:
				{
					CtUtilityLogger.d(TAG, "music position - " + String.valueOf(mMusic.getSelectedItemPosition()));
					mSound.type = Alarm.Sound.Type.music;
					mSound.filePath = mAlarmSoundManager.getMusicFilePath(mMusic.getSelectedItemPosition());
					break;
				}
				
				// No type selected (position -1): the dialog closes without calling the listener.
				default:
				{
					this.dismiss();
					return;
				}
			}

			// The volume is read from the seek bar at confirm time, not from the value passed in.
			mVolume = mVolumeSeekBar.getProgress();
			mListener.onOk(mSound, mVolume);
		}

		this.dismiss();
	}

	public void onCancel()
	{
		// Stops any preview just as onOk does but reports nothing; onDialogDismissed still follows
		// through onDismiss.
		mPlayButton.setChecked(false);
		mAlarmServices.stopSound();
		this.dismiss();
	}

	private void init()
	{
		// pos stays -1 only for a type that none of the cases below name.
		int pos = -1;
		switch (mSound.type)
		{
			case alarmTone:
				pos = ALARM_TONE;
				break;

			case ringTone:
				pos = RING_TONE;
				break;

			case music:
				// Without music files the type spinner has no MUSIC entry; the alarm tone is shown.
				pos = (mAlarmType.getCount() > MUSIC) ? MUSIC : ALARM_TONE;
				break;

		}

		mAlarmType.setSelection(pos);
		// This setProgress reaches the seek bar listener with fromUser false, which seeds
		// currentProgress with the starting volume.
		mVolumeSeekBar.setProgress(mVolume);
	}

	private void showAlarmTone()
	{
		mAlarmToneRow.setVisibility(View.VISIBLE);
		mRingToneRow.setVisibility(View.GONE);
		mMusicRow.setVisibility(View.GONE);

		// -1 means the stored path is not among the alarm tones, so the first tone is selected
		// instead.
		int pos = mAlarmSoundManager.findAlarmTone(mSound.filePath);
		if (pos == -1)
			pos = 0;
		mAlarmTone.setSelection(pos);
		// OK and play are usable only while the manager reports alarm tones as accessible; the
		// other two show methods apply the same rule to their own source.
		mOkButton.setEnabled(mAlarmSoundManager.isAccessibleAlarmTone());
		mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleAlarmTone());
	}

	private void showRingTone()
	{
		mAlarmToneRow.setVisibility(View.GONE);
		mRingToneRow.setVisibility(View.VISIBLE);
		mMusicRow.setVisibility(View.GONE);

		int pos = mAlarmSoundManager.findRingTone(mSound.filePath);
		if (pos == -1)
			pos = 0;

		mRingTone.setSelection(pos);
		mOkButton.setEnabled(mAlarmSoundManager.isAccessibleRingtone());
		mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleRingtone());
	}

	private void showMusic()
	{
		mAlarmToneRow.setVisibility(View.GONE);
		mRingToneRow.setVisibility(View.GONE);
		mMusicRow.setVisibility(View.VISIBLE);

		int pos = mAlarmSoundManager.findMusicFile(mSound.filePath);
		if (pos == -1)
			pos = 0;

		mMusic.setSelection(pos);
		mOkButton.setEnabled(mAlarmSoundManager.isAccessibleMusic());
		mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleMusic());
	}

	/**
	 * Called on every spinner change and every toggle click. With the toggle on it stops the
	 * current sound and plays the current selection at the seek bar's volume, so switching files
	 * during a preview swaps the sound; with the toggle off it only stops.
	 */
	private void handleAlarmTone()
	{
		if (mPlayButton.isChecked())
		{
			mAlarmServices.stopSound();

			Alarm.Sound selectedtone = new Alarm.Sound();

			switch (mAlarmType.getSelectedItemPosition())
			{
				case ALARM_TONE:
					selectedtone.type = Alarm.Sound.Type.alarmTone;
					selectedtone.filePath = mAlarmSoundManager.getAlarmTonePath(mAlarmTone.getSelectedItemPosition());
					break;
				
				case RING_TONE:
					selectedtone.type = Alarm.Sound.Type.ringTone;
					selectedtone.filePath = mAlarmSoundManager.getRingTonePath(mRingTone.getSelectedItemPosition());
					break;
				
				case MUSIC:
					selectedtone.type = Alarm.Sound.Type.music;
					selectedtone.filePath = mAlarmSoundManager.getMusicFilePath(mMusic.getSelectedItemPosition());
					break;
				
				default:
					break;
			}
			mAlarmServices.playSound(selectedtone, mVolumeSeekBar.getProgress());
		}
		else
		{
			mAlarmServices.stopSound();
		}
	}
}
