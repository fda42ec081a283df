/*
 * Builds three lists of audio files from the media store, each with titles and content URIs. Alarm
 * tones and ringtones come from both the internal and the external table, and music only from the
 * external one. All three load in the constructor, and only the music list can be reloaded later.
 * Each list keeps names and paths in step, so one index gives a title and the URI stored with an
 * alarm, and the find methods search by that URI. When a query is refused, that table adds
 * nothing, and the isAccessible methods report an empty list.
 */
package com.fennolor.central;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * The sounds an alarm can play, from the media store: alarm tones, ringtones and music files. Each
 * has a title and a content URI (the path stored with the alarm).
 */
public class AlarmSoundManager {

    private static final String TAG = "AlarmSoundManager";

    private final ContentResolver mResolver;
    private final SoundList mAlarmTones = new SoundList();
    private final SoundList mRingTones = new SoundList();
    private final SoundList mMusicFiles = new SoundList();

    public AlarmSoundManager(Context context) {
        mResolver = context.getContentResolver();
        // The internal rows are added first and the external rows after them, so each table is
        // sorted by title but the joined list is not sorted as a whole.
        mAlarmTones.load(mResolver, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_ALARM);
        mAlarmTones.load(mResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_ALARM);
        mRingTones.load(mResolver, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_RINGTONE);
        mRingTones.load(mResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_RINGTONE);
        // Music is loaded through the same method that reloads it, so the first load and a reload
        // work the same way.
        refreshMusicList();
    }

    public void refreshMusicList() {
        // Both lists are cleared together so names and paths keep the same length and indices
        // before the new rows are added.
        mMusicFiles.names.clear();
        mMusicFiles.paths.clear();
        mMusicFiles.load(mResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_MUSIC);
    }

    public int numAlarmTones() { return mAlarmTones.names.size(); }
    public String getAlarmToneName(int index) { return mAlarmTones.names.get(index); }
    public String getAlarmTonePath(int index) { return mAlarmTones.paths.get(index); }
    /** Index of the tone with this path, or -1. */
    public int findAlarmTone(String path) { return mAlarmTones.paths.indexOf(path); }
    /** Whether there is an alarm tone that can be read. */
    public boolean isAccessibleAlarmTone() { return !mAlarmTones.paths.isEmpty(); }

    public int numRingTones() { return mRingTones.names.size(); }
    public String getRingToneName(int index) { return mRingTones.names.get(index); }
    public String getRingTonePath(int index) { return mRingTones.paths.get(index); }
    public int findRingTone(String path) { return mRingTones.paths.indexOf(path); }
    public boolean isAccessibleRingtone() { return !mRingTones.paths.isEmpty(); }

    public int numMusicFiles() { return mMusicFiles.names.size(); }
    public String getMusicFileName(int index) { return mMusicFiles.names.get(index); }
    public String getMusicFilePath(int index) { return mMusicFiles.paths.get(index); }
    public int findMusicFile(String path) { return mMusicFiles.paths.indexOf(path); }
    public boolean isAccessibleMusic() { return !mMusicFiles.paths.isEmpty(); }

    private static class SoundList {
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> paths = new ArrayList<String>();

        /** Adds the audio files of the table whose flag column is set, by title. */
        void load(ContentResolver resolver, Uri table, String flagColumn) {
            Cursor cursor = null;
            try {
                // The projection puts the row id in column 0 and the title in column 1, which the
                // loop below relies on. Only rows whose flag is nonzero are returned, sorted by
                // title.
                cursor = resolver.query(table, new String[] { BaseColumns._ID, MediaStore.MediaColumns.TITLE },
                        flagColumn + " != 0", null, MediaStore.MediaColumns.TITLE);
                // The query can return null, and then the list stays as it was.
                while (cursor != null && cursor.moveToNext()) {
                    names.add(cursor.getString(1));
                    // The path is the table's URI with the row id appended. For example, row 42 of
                    // the external table becomes that table's URI followed by /42, so rows from
                    // the two tables never share a path.
                    paths.add(ContentUris.withAppendedId(table, cursor.getLong(0)).toString());
                }
            } catch (SecurityException e) {
                // no permission to read the shared media: those files are not offered
                CtUtilityLogger.w(TAG, "cannot read " + table + ": " + e);
            } finally {
                // The cursor is closed even when the query or a read throws.
                if (cursor != null)
                    cursor.close();
            }
        }
    }
}
