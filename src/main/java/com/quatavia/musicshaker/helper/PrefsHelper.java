/*
 * Static helpers that read and write the app's settings in the default SharedPreferences. Each
 * getter opens the preferences from a Context and returns the stored value, or a hard-coded
 * default when the key is missing. Most setters only stage a put or remove on an Editor the caller
 * passes in, usually one from getAPrefEditor, and leave apply or commit to the caller. isNewUser,
 * isUpdater, updateSensorAvailability, addLockedPlaylist and removeLockedPlaylist apply their own
 * changes instead. Some values are stored in an encoded form: ";"-terminated number lists,
 * hundredths packed into an int, Calendar milliseconds, and a JSON string for the last track.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.SettingsConstants;
import com.quatavia.musicshaker.util.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * This class manage every shared preferences.
 */
public class PrefsHelper {

    /**
     * Holds the last version number that isUpdater saw; 0 when never written.
     */
    private static final String LAST_VERSION_USED = "last version used";
    private static final String TTS_AUTO_SENSOR = "tts_for_auto_sensor";
    private static final String USE_HEADSET_BTN = "use_headset_btn";
    private static final String DEFAULT_ALBUM_IMG = "default_album_img";
    private static final String USE_DEFAULT_ARTWORK = "use_default_artwork";
    /**
     * Read by isPocketModeCompat and written by setPocketModeCompat; false when unset.
     */
    private static final String POCKET_COMPATIBILITY_MODE = "pocket_mode_compat";
    private static final String USE_LOCKSCREEN = "use_lockscreen";
    /**
     * This key and the headset and ordering keys below hold numbers stored as Strings, which their
     * getters parse into ints.
     */
    private static final String DEFAULT_TRACKITEM_ACTION = "pref_default_trackitem_action";
    /**
     * Parsed with Integer.parseInt, so a stored value that is not numeric makes the getter throw
     * NumberFormatException.
     */
    private static final String HEADSET_BTN_CLICK_ACTION = "pref_headset_btn_click";
    private static final String HEADSET_BTN_LONGCLICK_ACTION = "pref_headset_btn_longclick";
    private static final String LIBRARY_ALL_TRACKS_ORDERING_MODE = "pref_library_all_tracks_ordering_mode";
    /**
     * Unlike the String-encoded keys above, this one is read with getInt, so it must have been
     * written as an int; SharedPreferences throws ClassCastException for another stored type.
     */
    private static final String RECENTLY_ADDED_PERIOD = "pref_library_recently_added_period";


    /**
     * Both timer keys store Calendar.getTimeInMillis() values, which the getters turn back into
     * Calendar objects.
     */
    private static final String TIMER_PREVIOUS_DURATION = "last duration set on timer";
    private static final String TIMER_SET_DUARTION = "duration set";
    private static final String WAIT_END_OF_TRACK = "wait end of track to stop by timer";
    /**
     * Fallback for getPreviousTimerDuration when nothing is stored: -1800000 ms, which is half an
     * hour before the epoch instant.
     */
    private static final long DEFAULT_TIMER_DURATION = -1800000;
    private static final String RDM_PLAY_MODE = "rdm play mode";
    private static final String AUTO_SENSOR_MODE = "auto sensor mode";
    private static final String SLEEP_MODE = "sleep mode";


    /**
     * Stored as an int, unlike the boolean random and sensor modes above; 0 when unset.
     */
    private static final String RPT_PLAY_MODE = "rpt_play_mode";

    private static final String PLAYER_DISPLAY_MODE = "player_display_mode";
    /**
     * -1 is returned by getTracklistPlaylistId when no id has been stored.
     */
    private static final String TRACKLIST_IS_PLAYLIST_ID = "tracklist is playlist id";

    /**
     * True until isNewUser first reads it, and then set to false for good.
     */
    private static final String NEW_USER = "new user";
    /**
     * Float key, read with a default of 2000 when unset.
     */
    private static final String CUSTOM_MODE_ACCELEROMETER_MAX_MESURED_VALUE_KEY = "acc max value";
    private static final String IS_FIRST_TIME_USING_MODE_KEY = "first time using mode ";



    /**
     * These seven custom-mode keys are the ones resetCustomModeValues removes, together with six
     * literal "event_" keys.
     */
    private static final String CUSTOM_MODE_SENSITIVITY_X = "sensitivityValueX";
    private static final String CUSTOM_MODE_SENSITIVITY_Y = "sensitivityValueY";
    private static final String CUSTOM_MODE_SENSITIVITY_Z = "sensitivityValueZ";
    private static final String CUSTOM_MODE_ACCELEROMETER_ENABLED_VALUE_KEY = "accelerometerEnabled";
    private static final String CUSTOM_MODE_PROXIMITY_ENABLED_VALUE_KEY     = "proximityEnabled";
    private static final String CUSTOM_MODE_PROXIMITY_DOUBLE_WAVE_SPEED     = "customModeDoubleWaveSpeed";
    private static final String CUSTOM_MODE_PROXIMITY_LONG_STAY_DURATION    = "proxLSDuration";
    /**
     * Wave-over values are kept apart from the custom proximity values, and resetCustomModeValues
     * does not remove them.
     */
    private static final String WAVEOVER_MODE_LONG_STAY_DURATION = "waveoverLSDuration";
    private static final String WAVEOVER_MODE_DOUBLE_WAVE_SPEED = "waveoverDoubleWaveSpeed";
    /**
     * Also written by updateSensorAvailability when the microphone probe fails.
     */
    private static final String MODE_POCKET_ACC_SENSITIVITY = "pocketPresetAccSensitivty";
    private static final String MODE_HAMMER_SENSITIVITY = "hammerPresetSensitivty";
    /**
     * Stored as an int count of hundredths, not as a float; see setModeProxUncoveredValue.
     */
    private static final String MODE_PROXIMITY_UNCOVERED_VALUE_KEY = "proximity uncovered value";
    /**
     * An empty or missing value makes getLastVisitedFolder work out a storage root instead.
     */
    private static final String LAST_VISITED_FOLDER = "last_folder";
    private static final String SELECTED_PRESET_ID = "selectedPresetID";
    private static final String ORDERING_SPINNER_INDEX_KEY = "ordering spinner index2";
    /**
     * These four availability flags are written only by updateSensorAvailability. Their getters
     * default to true, so before the first probe every sensor and the mic count as available.
     */
    private static final String MIC_AVAILABILITY_KEY = "mic available";
    public static final String ACCELEROMETER_AVAILABILITY_KEY = "accelerometer available";
    private static final String PROXIMITY_AVAILABILITY_KEY = "proximity available";
    private static final String ORIENTATION_AVAILABILITY_KEY = "orientation available";

    /* SOUND EFFECTS */
    private static final String SOUND_EFFECTS_ENABLED = "SOUND_EFFECTS_ENABLED";
    /**
     * resetSoundEffectsSettings leaves this key, and EQUALIZER_PRESET_ID, in place.
     */
    private static final String SOUND_EFFECTS_AVAILABLE = "SOUND_EFFECTS_AVAILABLE";
    private static final String BASS_BOOST_LEVEL = "bassBoostLevel";
    private static final String VIRTUALIZER_LEVEL = "virtualizerLevel";
    private static final String EQUALIZER_PRESET_SPINNER_POS = "eqPresetSpinnerPos";
    private static final String EQUALIZER_PRESET_ID = "eqPresetId";
    /**
     * Holds band levels as ";"-terminated integers, for example "3;-2;0;".
     */
    private static final String EQUALIZER_BAND_LEVELS = "eqBandLevels";

    /* PLAYLIST */
    private static final String LOCKED_PLAYLISTS = "locked_playlists";

    /**
     * Holds the JSON text of the last track, or "" after setLastPlayedTrack(editor, null).
     */
    private static final String CURRENT_TRACK_KEY = "current_track";

    public static boolean isPocketModeCompat(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(POCKET_COMPATIBILITY_MODE, false);
    }

    public static boolean isTTS4AutoSensor(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Defaults to true, unlike the pocket compatibility flag.
        return sharedPref.getBoolean(TTS_AUTO_SENSOR, true);
    }

    public static void setTTS4AutoSensor(SharedPreferences.Editor editor, boolean value) {
        editor.putBoolean(TTS_AUTO_SENSOR, value);
    }

    public static boolean isUseHeadsetButton(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(USE_HEADSET_BTN, true);
    }

    public static boolean isUseDefaultArtwork(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(USE_DEFAULT_ARTWORK, true);
    }

    public static void setUseDefaultArtwork(SharedPreferences.Editor editor, boolean value) {
        editor.putBoolean(USE_DEFAULT_ARTWORK, value);
    }

    public static boolean isUseLockscreen(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(USE_LOCKSCREEN, true);
    }

    public static void setPocketModeCompat(SharedPreferences.Editor editor, boolean value) {
        editor.putBoolean(POCKET_COMPATIBILITY_MODE, value);
    }

    public static int getHeadsetBtnClickAction (Context c){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // The default "2" is a String because the value is stored as text; the parse turns it into
        // the action code.
        String res = sharedPref.getString(HEADSET_BTN_CLICK_ACTION, "2");
        return Integer.parseInt(res);
    }

    public static void setDefaultAlbumArt (SharedPreferences.Editor editor, String value){
        editor.putString(DEFAULT_ALBUM_IMG, value);
    }

    public static String getDefaultAlbumArt(Context c){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Returns "" when no album art has been stored, so callers must handle an empty value.
        String res = sharedPref.getString(DEFAULT_ALBUM_IMG, "");
        return  res;
    }

    public static int getHeadsetBtnLongClickAction (Context c){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Same String-then-parse storage as the click action, with "0" as the default.
        String res = sharedPref.getString(HEADSET_BTN_LONGCLICK_ACTION, "0");
        return Integer.parseInt(res);
    }

    public static int getRecentlyAddedPeriod (Context c){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Returns 48 when the key is missing.
        int res = sharedPref.getInt(RECENTLY_ADDED_PERIOD, 48);
        return res;
    }

	/*
	 * If true, don't stop MusicService when the timer's time is out but wait until the end of the
	 * current playing song to stop the service
	 */
    public static void setWaitEndOfTrackPref(final SharedPreferences.Editor editor, final boolean b) {
        // Only stages the change; it has no effect until the caller applies the editor.
        editor.putBoolean(WAIT_END_OF_TRACK, b);
    }

    public static boolean getWaitEndOfTrackPref(final Context ctxt) {
        // Defaults to true, so waiting for the end of the track is on until it is turned off.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(WAIT_END_OF_TRACK, true);
    }

    public static Calendar getPreviousTimerDuration(final Context ctxt) {
        Calendar myCalendar = Calendar.getInstance();
        // The stored millis are loaded into a Calendar in the default time zone; with nothing
        // stored it holds DEFAULT_TIMER_DURATION.
        myCalendar.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(ctxt).getLong(TIMER_PREVIOUS_DURATION, DEFAULT_TIMER_DURATION));
        return myCalendar;
    }

    public static void setPreviousTimerDuration(final SharedPreferences.Editor editor, final Calendar calendar) {
        // Stores the raw millis, so getPreviousTimerDuration rebuilds an equal instant.
        editor.putLong(TIMER_PREVIOUS_DURATION, calendar.getTimeInMillis());
    }

    public static void setTimerDuration(final SharedPreferences.Editor editor, final Calendar calendar) {
        // Written under a separate key from the previous duration; getTimerSetTime reads it back.
        editor.putLong(TIMER_SET_DUARTION, calendar.getTimeInMillis());
    }

    public static Calendar getTimerSetTime(final Context ctxt) {
        Calendar myCalendar = Calendar.getInstance();
        // With nothing stored, the Calendar is set to -1 ms, one millisecond before the epoch.
        myCalendar.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(ctxt).getLong(TIMER_SET_DUARTION, -1l));
        return myCalendar;
    }

    public static boolean isRdmPlayMode(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(RDM_PLAY_MODE, false);
    }

    public static void setRdmPlayMode(final SharedPreferences.Editor editor, final boolean value) {
        editor.putBoolean(RDM_PLAY_MODE, value);
    }

    public static boolean isAutoSensorMode(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(AUTO_SENSOR_MODE, false);
    }

    public static void setAutoSensorMode(final SharedPreferences.Editor editor, final boolean value) {
        editor.putBoolean(AUTO_SENSOR_MODE, value);
    }

    public static boolean isSleeprMode(final Context ctxt) {
        // Reads the key written by setSleepMode.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(SLEEP_MODE, false);
    }

    public static void setSleepMode(final SharedPreferences.Editor editor, final boolean value) {
        editor.putBoolean(SLEEP_MODE, value);
    }

    public static int getRptPlayMode(final Context ctxt) {
        // Returns 0 when the repeat mode has never been set.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(RPT_PLAY_MODE, 0);
    }

    public static void setRptPlayMode(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(RPT_PLAY_MODE, value);
    }

    public static int getPlayerDisplayMode(final Context ctxt) {
        // Returns 0 when no display mode has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(PLAYER_DISPLAY_MODE, 0);
    }

    public static void setPlayerDisplayMode(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(PLAYER_DISPLAY_MODE, value);
    }

    public static int getTracklistPlaylistId(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(TRACKLIST_IS_PLAYLIST_ID, -1);
    }

    public static void setTracklistPlaylistId(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(TRACKLIST_IS_PLAYLIST_ID, value);
    }



    public static boolean isNewUser(final Context ctxt) {
        // Returns true only while NEW_USER is unset or true. The same call then stores false, so
        // later calls return false.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        boolean res = prefs.getBoolean(NEW_USER, true);
        if (res == true) {

            // saving the value
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is switched off before returning, so the first-run answer is given only
            // once per data store.
            editor.putBoolean(NEW_USER, false);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a second call in the same process already sees false.
            editor.apply();

            // in that case, as we are in the isNewUser() method, we are also in an updater case
            isUpdater(ctxt);
        }
        return res;
    }

    /**
     * @param context: a Context object
     * @return: the previously used version number if the app has been updated, 0 otherwise
     * The goal of this method is to detect if there has been an update on the app. The current
     * version number is saved when it differs from the stored one.
     */
    public static int isUpdater(final Context context) {
        // With stored 12 and current 13, it returns 12 and stores 13; the next call finds 13 equal
        // to 13 and returns 0. With nothing stored and current 13, it returns the stored 0 but
        // still saves 13.
        int res = 0;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int versionNumber = MiscUtils.getVersionNumber(context);
        // A version number of 0 is treated as a failed lookup: the method returns 0 and writes
        // nothing.
        if (versionNumber == 0) {
            // there has been some error...
            res = 0;
        } else {
            res = prefs.getInt(LAST_VERSION_USED, 0);
            if (res != versionNumber) {
                // the app has been updated
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(LAST_VERSION_USED, versionNumber);
                // Applied here rather than left to the caller, so the update is reported only once
                // per version change.
                editor.apply();
            } else {
                // it's no an update
                res = 0;
            }
        }
        return res;
    }



    public static void setAccelerometerMaxMesuredValue(final SharedPreferences.Editor editor,
                                                       final float value) {
        editor.putFloat(CUSTOM_MODE_ACCELEROMETER_MAX_MESURED_VALUE_KEY, value);
    }

    public static float getAccelerometerMaxMesuredValue(final Context ctxt) {
        // Returns 2000 as a float when no maximum has been measured.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getFloat(CUSTOM_MODE_ACCELEROMETER_MAX_MESURED_VALUE_KEY, 2000);
    }





    /**
     * Remove all custom mode settings from the shared preferences
     *
     * @param prefsEditor
     */
    public static void resetCustomModeValues(final SharedPreferences.Editor prefsEditor) {
        // Only stages removals on the caller's editor; after apply, the custom getters fall back
        // to their defaults. The accelerometer maximum and the wave-over keys are not touched.
        prefsEditor.remove(CUSTOM_MODE_ACCELEROMETER_ENABLED_VALUE_KEY);
        prefsEditor.remove(CUSTOM_MODE_PROXIMITY_ENABLED_VALUE_KEY);
        prefsEditor.remove(CUSTOM_MODE_PROXIMITY_DOUBLE_WAVE_SPEED);
        prefsEditor.remove(CUSTOM_MODE_PROXIMITY_LONG_STAY_DURATION);
        prefsEditor.remove(CUSTOM_MODE_SENSITIVITY_X);
        prefsEditor.remove(CUSTOM_MODE_SENSITIVITY_Y);
        prefsEditor.remove(CUSTOM_MODE_SENSITIVITY_Z);
        // The "event_" keys are literals with no matching constants in this class, so renaming
        // them elsewhere would leave them out of this reset.
        prefsEditor.remove("event_22");
        prefsEditor.remove("event_21");
        prefsEditor.remove("event_20");
        prefsEditor.remove("event_10");
        prefsEditor.remove("event_11");
        prefsEditor.remove("event_12");
    }

    public static int getCustomXSensitivity(final Context ctxt) {
        // Each axis defaults to 2000 when no custom value is stored.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(CUSTOM_MODE_SENSITIVITY_X, 2000);
    }

    public static int getCustomYSensitivity(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(CUSTOM_MODE_SENSITIVITY_Y, 2000);
    }

    public static int getCustomZSensitivity(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(CUSTOM_MODE_SENSITIVITY_Z, 2000);
    }

    public static void setCustomXSensitivity(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(CUSTOM_MODE_SENSITIVITY_X, value);
    }

    public static void setCustomYSensitivity(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(CUSTOM_MODE_SENSITIVITY_Y, value);
    }

    public static void setCustomZSensitivity(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(CUSTOM_MODE_SENSITIVITY_Z, value);
    }

    public static boolean getCustomAccEnabled(final Context ctxt) {
        // The custom accelerometer and proximity switches both default to false.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(CUSTOM_MODE_ACCELEROMETER_ENABLED_VALUE_KEY, false);
    }

    public static boolean getCustomProxEnabled(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(CUSTOM_MODE_PROXIMITY_ENABLED_VALUE_KEY, false);
    }

    public static void setCustomAccEnabled(final SharedPreferences.Editor editor, final boolean value) {
        editor.putBoolean(CUSTOM_MODE_ACCELEROMETER_ENABLED_VALUE_KEY, value);
    }

    public static void setCustomProxEnabled(final SharedPreferences.Editor editor, final boolean value) {
        editor.putBoolean(CUSTOM_MODE_PROXIMITY_ENABLED_VALUE_KEY, value);
    }

    public static int getCustomProxLongStay(final Context ctxt) {
        // Defaults to 1000 when unset.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(CUSTOM_MODE_PROXIMITY_LONG_STAY_DURATION, 1000);
    }

    public static void setCustomProxLongStay(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(CUSTOM_MODE_PROXIMITY_LONG_STAY_DURATION, value);
    }

    public static int getCustomProxDoubleWaveSpeed(final Context ctxt) {
        // Defaults to 600, the same default the wave-over double-wave speed uses.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(CUSTOM_MODE_PROXIMITY_DOUBLE_WAVE_SPEED, 600);
    }

    public static void setCustomProxDoubleWaveSpeed(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(CUSTOM_MODE_PROXIMITY_DOUBLE_WAVE_SPEED, value);
    }

    public static int getWaveOverLongStay(final Context ctxt) {
        // Defaults to 500, half the custom proximity long-stay default.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(WAVEOVER_MODE_LONG_STAY_DURATION, 500);
    }

    public static void setWaveOverLongStay(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(WAVEOVER_MODE_LONG_STAY_DURATION, value);
    }

    public static int getWaveOverDoubleWaveSpeed(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(WAVEOVER_MODE_DOUBLE_WAVE_SPEED, 600);
    }

    public static void setWaveOverDoubleWaveSpeed(final SharedPreferences.Editor editor, final int value) {
        editor.putInt(WAVEOVER_MODE_DOUBLE_WAVE_SPEED, value);
    }

    public static void setModePocketAccSensitivity (final SharedPreferences.Editor editor, final int value){
        editor.putInt(MODE_POCKET_ACC_SENSITIVITY, value);
    }

    /**
     * The caller supplies the fallback, because this key has no default of its own here.
     */
    public static int getModePocketAccSensitivity (final Context ctxt, final int defaultValue){
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(MODE_POCKET_ACC_SENSITIVITY, defaultValue);
    }

    public static void setModeHammerSensitivity (final SharedPreferences.Editor editor, final int value){
        editor.putInt(MODE_HAMMER_SENSITIVITY, value);
    }

    public static int getModeHammerSensitivity (final Context ctxt, final int defaultValue){
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(MODE_HAMMER_SENSITIVITY, defaultValue);
    }



    public static void setModeProxUncoveredValue(final SharedPreferences.Editor editor, final float value) {
        // Scales to hundredths and rounds to an int: 0.237f becomes 23.7, rounded to 24, and is
        // read back as 0.24f, so precision beyond two decimals is lost.
        editor.putInt(MODE_PROXIMITY_UNCOVERED_VALUE_KEY, Math.round(100 * value));
    }

    public static float getModeProxUncoveredValue(final Context ctxt) {
        // Divides by 100f so the result is a float; an unset key gives 10 / 100f = 0.1f.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(MODE_PROXIMITY_UNCOVERED_VALUE_KEY, 10) / 100f;
    }

    public static String getLastVisitedFolder(Context ctxt) {
        // An empty stored string is treated the same as a missing key.
        String res = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(LAST_VISITED_FOLDER, "");
        if (res.length() == 0) {
            // Falls back through the external storage directory, then "/mnt/sdcard", then "/mnt",
            // taking the first one that exists. The fallback path is not saved.
            File rootFolder = new File(android.os.Environment.getExternalStorageDirectory().toString());
            if (rootFolder.exists() == false) {
                rootFolder = new File("/mnt/sdcard");
            }
            if (rootFolder.exists() == false) {
                rootFolder = new File("/mnt");
            }
            if (rootFolder.exists() == false) {
                // This last fallback is used without checking whether it exists.
                rootFolder = new File(Environment.getRootDirectory().toString());
            }
            res = rootFolder.getAbsolutePath();
        }
        return res;
    }

    public static void setLastVisitedFolder(Editor editor, String newFolder) {
        editor.putString(LAST_VISITED_FOLDER, newFolder);
    }

    public static void resetLastVisitedFolder(Editor editor) {
        // Removing the key makes the next getLastVisitedFolder call compute a fallback folder
        // again.
        editor.remove(LAST_VISITED_FOLDER);
    }

    public static void saveCurrentSensorModeId(final SharedPreferences.Editor editor, final int presetId) {
        editor.putInt(SELECTED_PRESET_ID, presetId);
    }

    public static int getSavedSensorModeId(final Context ctxt) {
        // The default comes from SensorModeHelper.DEFAULT_SELECTED_PRESET_ID.
        int res = PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(SELECTED_PRESET_ID, SensorModeHelper.DEFAULT_SELECTED_PRESET_ID);
        return res;
    }

    public static int getOrderingSpinnerPos(final Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(ORDERING_SPINNER_INDEX_KEY, 0);
    }

    /**
     * Returns the same editor so calls can be chained before apply.
     */
    public static Editor setOrderingSpinnerPos(Editor editor, int value) {
        editor.putInt(ORDERING_SPINNER_INDEX_KEY, value);
        return editor;
    }

    public static int getDefaultTrackItemClickAction (Context ctxt){
        // Integer.valueOf parses the stored String, and the result is auto-unboxed; a value that
        // is not numeric throws NumberFormatException.
        return Integer.valueOf( PreferenceManager.getDefaultSharedPreferences(ctxt).getString(DEFAULT_TRACKITEM_ACTION, "1") );
    }

    public static int getLibraryAllTracksOrderingMode (Context ctxt){
        return Integer.valueOf( PreferenceManager.getDefaultSharedPreferences(ctxt).getString(LIBRARY_ALL_TRACKS_ORDERING_MODE, "0") );
    }

    /**
     * Check if a sensor is available or not
     * @param mSensorEventManager: the SensorManager object used to list the available sensors
     */
    public static void updateSensorAvailability(SharedPreferences.Editor editor, SensorManager mSensorEventManager) {
        // Gathers the type code of every reported sensor so that each availability check below is
        // a single contains call.
        List<Sensor> availableSensors = mSensorEventManager.getSensorList(Sensor.TYPE_ALL);
        List<Integer> availableSensorsType = new ArrayList<>();
        for (int i = 0; i < availableSensors.size(); i++) {
            // we memorise the type of the available sensors
            availableSensorsType.add(availableSensors.get(i).getType());
        }
        MediaRecorder mRecorder;
        // Microphone availability test
        try {
            // Probes the mic by creating a recorder, setting the MIC source and releasing it; any
            // exception on the way marks the mic as unavailable.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.release();
            // OK, so the mic is available
            editor.putBoolean(MIC_AVAILABILITY_KEY, true);
        }
        catch (Exception e) { // IllegalStateException or RuntimeException
            Log.d("SOUND_METER", "setAudioSource failed");
            editor.putBoolean(MIC_AVAILABILITY_KEY, false);
            // we want a sensitivity value default with a mic absent
            editor.putInt(PrefsHelper.MODE_POCKET_ACC_SENSITIVITY, SettingsConstants.POCKET_SENSITIVITY_WHEN_NO_MIC);
        }
        // Accelerometer availability test
        editor.putBoolean(ACCELEROMETER_AVAILABILITY_KEY, availableSensorsType.contains(Sensor.TYPE_ACCELEROMETER));
        // Proximity availability test
        editor.putBoolean(PROXIMITY_AVAILABILITY_KEY, availableSensorsType.contains(Sensor.TYPE_PROXIMITY));
        // Orientation available
        editor.putBoolean(ORIENTATION_AVAILABILITY_KEY, availableSensorsType.contains(Sensor.TYPE_ORIENTATION));
        // Unlike most setters here, this method applies the editor itself, so anything else the
        // caller staged on it is applied too.
        editor.apply();
    }

    public static boolean isMicAvailable(Context ctxt) {
        // Defaults to true, so before updateSensorAvailability has run the mic is assumed to be
        // present.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(MIC_AVAILABILITY_KEY, true);
    }

    public static boolean isAccelerometerAvailable(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(ACCELEROMETER_AVAILABILITY_KEY, true);
    }

    public static boolean isProxSensorAvailable(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PrefsHelper.PROXIMITY_AVAILABILITY_KEY, true);
    }

    public static boolean isOrientationSensorAvailable(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PrefsHelper.ORIENTATION_AVAILABILITY_KEY, true);
    }

    public static boolean isSoundEffectsEnabled(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(SOUND_EFFECTS_ENABLED, false);
    }

    public static SharedPreferences.Editor setSoundEffectsEnabled(SharedPreferences.Editor editor, boolean value) {
        editor.putBoolean(SOUND_EFFECTS_ENABLED, value);
        return editor;
    }

    public static boolean isSoundEffectsAvailable(Context ctxt) {
        // Defaults to true; the flag is set only through setSoundEffectsAvailable.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(SOUND_EFFECTS_AVAILABLE, true);
    }

    public static void setSoundEffectsAvailable(SharedPreferences.Editor editor, boolean value) {
        editor.putBoolean(SOUND_EFFECTS_AVAILABLE, value);
    }

    public static short getBassBoostStrength(Context ctxt) {
        // Stored as an int but cast to short, so only the low 16 bits are kept: a stored 70000
        // would come back as 4464.
        short res = (short) PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(BASS_BOOST_LEVEL, 0);
        return res;
    }

    public static void setBassBoostStrength(SharedPreferences.Editor editor, int value) {
        editor.putInt(BASS_BOOST_LEVEL, value);
    }

    public static short getVirtualizerStrength(Context ctxt) {
        // Same int-to-short cast as the bass boost strength.
        short res = (short) PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(VIRTUALIZER_LEVEL, 0);
        return res;
    }

    public static void setVirtualizerStrength(SharedPreferences.Editor editor, int value) {
        editor.putInt(VIRTUALIZER_LEVEL, value);
    }

    public static int getEqualizerPresetSpinnerPos(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(EQUALIZER_PRESET_SPINNER_POS, 0);
    }

    public static void setEqualizerPresetSpinnerPos(SharedPreferences.Editor editor, int value) {
        editor.putInt(EQUALIZER_PRESET_SPINNER_POS, value);
    }

    public static int getEqualizerPresetId(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(EQUALIZER_PRESET_ID, 0);
    }

    public static void setEqualizerPresetId(SharedPreferences.Editor editor, int value) {
        editor.putInt(EQUALIZER_PRESET_ID, value);
    }

    public static Vector<Short> getEqualizerBandsLevel(Context ctxt) {
        // With nothing stored, the default gives five zero levels. "3;-2;0;" parses to [3, -2, 0];
        // parsing stops at the first empty segment, so "3;;4;" gives only [3], and text after the
        // last ";" is ignored.
        String stringValues = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(EQUALIZER_BAND_LEVELS, "0;0;0;0;0;");
        Vector<Short> result = new Vector<Short>();
        int delimiterIndex = stringValues.indexOf(";");
        while (delimiterIndex != -1) {
            String stringValue = stringValues.substring(0, delimiterIndex);
            if (stringValue.length() > 0) {
                // Short.parseShort throws NumberFormatException for a segment that is not numeric
                // or lies outside the short range.
                result.add(Short.parseShort(stringValue));
                stringValues = stringValues.substring(delimiterIndex + 1);
                delimiterIndex = stringValues.indexOf(";");
            } else {
                break;
            }
        }
        return result;
    }

    public static void setEqualizerBandsLevel(SharedPreferences.Editor editor, int[] values) {
        // Every value gets a trailing ";", so {3, -2} becomes "3;-2;". An empty array stores "",
        // which getEqualizerBandsLevel reads back as an empty vector.
        String res = "";
        for(int value : values) {
            res+= value;
            res+=";";
        }
        editor.putString(EQUALIZER_BAND_LEVELS, res);
    }

    /**
     * Check if a playlist has been locked (when the user has taggued it as "used to start Sensor Mode")
     * @param ctxt: a Context object
     * @param playlistId: the ID of the playlist to be checked (SQLite id)
     * @return: true is the playlist with id = playlistId has been locked, false otherwise
     */
    public static boolean isPlaylistLocked(Context ctxt, int playlistId) {
        // Scans the ";"-terminated ids one by one and returns on the first exact numeric match; an
        // empty or missing list gives false.
        String stringValues = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(LOCKED_PLAYLISTS, "");
        if (stringValues.length() != 0) {
            int delimiterIndex = stringValues.indexOf(";");
            while (delimiterIndex != -1) {
                String stringValue = stringValues.substring(0, delimiterIndex);
                if (stringValue.length() > 0) {
                    if (playlistId == Integer.parseInt(stringValue)) {
                        return true;
                    }
                    stringValues = stringValues.substring(delimiterIndex + 1);
                    delimiterIndex = stringValues.indexOf(";");
                } else {
                    // An empty segment, such as the one in ";;", ends the scan, and ids after it
                    // are not checked.
                    break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Add a playlist to the list of already used playlists (playlist which have been used to start
     * the Sensor Mode at least once)
     * @param ctxt: a Context object
     * @param value: the id of the playlist to memorize
     */
    public static void addLockedPlaylist(Context ctxt, int value) {
        // Appends the id with its terminator without checking whether it is already present, so
        // adding 4 twice stores "4;4;".
        String res = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(LOCKED_PLAYLISTS, "");
        res += value;
        res += ";";
        Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putString(LOCKED_PLAYLISTS, res);
        editor.apply();
    }

    /**
     * Remove a playlist to the list of memorized playlists
     * @param ctxt: a Context object
     * @param value: the id of the playlist to forget
     */
    public static void removeLockedPlaylist(Context ctxt, int value) {
        String res = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(LOCKED_PLAYLISTS, "");
        String valueStr = value + "";
        int index = -1;
        if (res.length() > 0) {
            // match the whole ";"-terminated entry, not a part of another id
            index = (";" + res).indexOf(";" + valueStr + ";");
        }
        if (index >= 0) {
            // Cuts the id and its ";" out: "12;2;" with index 3 keeps "12;". Only the first
            // occurrence is removed, so an id added twice stays locked.
            res = res.substring(0, index) + res.substring(index + valueStr.length() + 1);
        }
        // The list is written back even when the id was not found, which leaves it unchanged.
        Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
        editor.putString(LOCKED_PLAYLISTS, res);
        editor.apply();
    }

    public static Editor resetSoundEffectsSettings(Editor editor) {
        // Stages removal of five sound-effect keys; the equalizer preset id and the availability
        // flag are kept.
        editor
                .remove(EQUALIZER_BAND_LEVELS)
                .remove(SOUND_EFFECTS_ENABLED)
                .remove(EQUALIZER_PRESET_SPINNER_POS)
                .remove(BASS_BOOST_LEVEL)
                .remove(VIRTUALIZER_LEVEL);
        return editor;
    }

    public static Editor setLastPlayedTrack(Editor editor, Track value) {
        if (value == null) {
            // A null track is stored as "" rather than removed, so getLastPlayedTrack gets "" back
            // and not null.
            editor.putString(CURRENT_TRACK_KEY, "");
        } else {
            String jsonTrack = value.toJsonString();
            editor.putString(CURRENT_TRACK_KEY, jsonTrack);
        }
        return editor;
    }

    public static Track getLastPlayedTrack(Context ctxt) {
        // The null default separates "never saved" from a saved value; only null skips
        // Track.getTrack, and "" is still passed to it.
        String jsonTrack = PreferenceManager.getDefaultSharedPreferences(ctxt).getString(CURRENT_TRACK_KEY, null);
        return jsonTrack != null ? Track.getTrack(jsonTrack) : null;
    }

    /**
     * Useful when we need to get an Editor (as we have getters in this class, we added this method
     * that seems required to update shared preferences
     * @param ctxt: a Context object
     * @return: a Editor object that can be use to update Shared Preferences
     */
    public static Editor getAPrefEditor(Context ctxt) {
        // Each call returns a new Editor; its changes take effect only after the caller calls
        // apply or commit.
        return PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
    }
}
