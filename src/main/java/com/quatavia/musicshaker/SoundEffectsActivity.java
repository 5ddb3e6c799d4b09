/*
 * Shows and edits the equalizer band levels, bass boost and virtualizer strength of the sound
 * effects held by a bound MusicPlayerService, and keeps them in the default SharedPreferences.
 * onResume binds the service and registers a preference listener. onServiceConnected then reads
 * the band count, looks up the views, attaches listeners, picks the visible bars and fills the
 * preset spinner. After the first layout pass it measures the bars and loads the views from prefs.
 * onPause saves the state, unbinds and unregisters the listener, so each resume rebuilds these
 * views and listeners.
 */
package com.quatavia.musicshaker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quatavia.musicshaker.components.VerticalProgressBar;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.sound.MySoundEffects;
import com.quatavia.musicshaker.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SoundEffectsActivity extends MyActivity implements ServiceConnection {
    /**
     * Fallback {min, max} band level range, used when the equalizer reports no bands or reading
     * its range throws.
     */
    private static final short[] EQUALIZER_BAND_LEVEL_RANGE_DEFAULT = {-1500, 1500};

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private ArrayList<Rect> rectList;
    private ArrayList<VerticalProgressBar> barList;
    private View barContainer;
    private View main;
    private Spinner presetSpinner;
    /**
     * Stays 0 until the service connects, so a pause before that sizes the stored band array at
     * zero and skips the equalizer reads.
     */
    private int numberOfBands = 0;
    private ToggleButton toggleButton;
    private Button okButton;
    private Button resetButton;
    private ZguiSeekBar bassBoostSB;
    private ZguiSeekBar virtualizerSB;
    /**
     * Pixel height of a bar's hit rect, also set as each bar's max, so a bar's progress counts
     * pixels up from its bottom.
     */
    private float barPixHeight;
    private MySoundEffects soundEffects;
    private MusicPlayerService musicPlayerService;
    private boolean rectInitialized = false; // so that onLayout doesn't reset views constantly
    /**
     * Index 0 is the lowest band level and index 1 the highest; both conversions between bar
     * progress and band level depend on this order.
     */
    private short[] bandLevelRange = EQUALIZER_BAND_LEVEL_RANGE_DEFAULT;
    /**
     * Cached flag that setSoundEffectsEnabled compares against, so the pref write and toggle
     * update happen only when the value changes.
     */
    private boolean soundEffectsEnabled;
    /**
     * True only when the equalizer reports presets, which is when the spinner gets an adapter; it
     * guards every spinner read and write.
     */
    private boolean presetsFound = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up later, in initVars once the service connects, not here.
        setContentView(R.layout.sound_effects_main);
    }

    private void updateViewsFromPrefs() {
        refreshBarViewsFromPrefs();

        // Read into the field before the toggle is set, so later setSoundEffectsEnabled calls
        // compare against the stored value.
        soundEffectsEnabled = PrefsHelper.isSoundEffectsEnabled(this);
        if( presetsFound ) {
            presetSpinner.setSelection( PrefsHelper.getEqualizerPresetSpinnerPos( this ) );
        }

        toggleButton.setChecked(soundEffectsEnabled);
        // Stored strengths are ten times the slider progress, e.g. a stored 500 shows as progress
        // 50.
        bassBoostSB.setProgress( PrefsHelper.getBassBoostStrength(this)/10 );
        bassBoostSB.setVisualyDisabledWhenZero(true);
        virtualizerSB.setProgress(PrefsHelper.getVirtualizerStrength(this)/10);
        virtualizerSB.setVisualyDisabledWhenZero(true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Binding is asynchronous; views, listeners and soundEffects are set only in
        // onServiceConnected.
        connectToMusicPlayerService();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // need to recall restoreSoundFromPrefs instead of only updating the views in case
                // equalizer values have changed.
                soundEffects.restoreSoundFromPrefs();

                // The listener also fires for this activity's own writes, such as the commit in
                // setSoundEffectsEnabled, so the views refresh after each stored change.
                updateViewsFromPrefs();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onPause() {
        // Cleared so that, with the fresh lists initVars makes on the next connection, the bars
        // are measured again after resume.
        rectInitialized = false;
        // Must run before unbinding because it reads band levels from the service's equalizer.
        storeEqStateInPrefs();
        unbindService(this);

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);

        super.onPause();
    }

    /**
     * Reads each band level from the equalizer and writes them, plus toggle, preset position and
     * slider strengths, to prefs. If a read throws, the loop stops and the remaining entries stay
     * 0. When toggleButton is null (views not yet looked up), only the band levels are saved.
     */
    private void storeEqStateInPrefs() {
        short i = 0;
        int[] bandsLevels = new int[ numberOfBands ];
        try {
            for( i = 0; i < numberOfBands; i++  ) {
                bandsLevels[i] = soundEffects.getEqualizer().getBandLevel(i);
            }
        }
        catch( Exception e ) {
            Log.e( e.getMessage() );
        }

        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        PrefsHelper.setEqualizerBandsLevel( prefEditor, bandsLevels );

        // also, store the other stuff in prefs

        if( toggleButton == null ) {
            prefEditor.apply();
        }
        else {
            PrefsHelper.setSoundEffectsEnabled( prefEditor, toggleButton.isChecked());

            if( presetsFound ) {
                PrefsHelper.setEqualizerPresetSpinnerPos( prefEditor, presetSpinner.getSelectedItemPosition());
            }

            // Inverse of the /10 in updateViewsFromPrefs, e.g. progress 50 is stored as 500.
            PrefsHelper.setBassBoostStrength( prefEditor, bassBoostSB.getProgress()*10);

            PrefsHelper.setVirtualizerStrength( prefEditor, virtualizerSB.getProgress()*10);

            // Same setter as the toggle state above on the same editor, so the cached flag is the
            // value that ends up stored.
            PrefsHelper.setSoundEffectsEnabled( prefEditor, soundEffectsEnabled);

            prefEditor.apply();
        }
    }

    // gets the eq value based on the bar's length / height (pixel wise) compared to the max height
    private int getBarBandLevel( VerticalProgressBar bar ){
        float progress = bar.getProgress();
        float max = bar.getMax();
        // Float division keeps the fraction, e.g. 75/100 gives 0.75 instead of 0.
        float progPerc = progress/max;

        // now turn that into something the equalizer understands..
        int bandLevel = Math.round( ((bandLevelRange[1] - bandLevelRange[0]) * progPerc) + bandLevelRange[0] );

        return bandLevel;
    }

    // Sets the bar's progress to represent the given equalizer band level
    private void setBarProgressFromBandLevel( VerticalProgressBar bar, int bandLevel) {
        float bandLevelRangePerc = bandLevelRange[1] - bandLevelRange[0];
        // E.g. level 750 in {-1500, 1500} gives 2250 / 3000 = 0.75; with max 200 the bar gets
        // progress 150. Before initRectsAndBars sets max, the bar's earlier max is used.
        float barProgRangePerc = (bandLevel - bandLevelRange[0])/bandLevelRangePerc;

        int progress = Math.round(bar.getMax() * barProgRangePerc );
        bar.setProgress( progress );
    }

    private void initListeners() {
        // Touches are taken on the root content view and matched against the rects from
        // initRectsAndBars. Each bar under the point is set to the touch height and its band level
        // is pushed to the equalizer. Returning true consumes the event so move events keep
        // arriving.
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Until the first layout pass has filled rectList, touches are ignored.
                if( rectList.size() > 0 ) {
                    int x = Math.round(event.getX());
                    int y = Math.round(event.getY());

                    for (short i = 0; i < barList.size(); i++) {
                        Rect rect = rectList.get(i);
                        if (rect.contains(x, y)) {
                            // a touch on a bar switches effects on and moves the preset spinner to
                            // the "Custom" entry at position 0
                            soundEffects.setAllEnabled( true );
                            presetSpinner.setSelection(0);
                            setSoundEffectsEnabled(true);
                            VerticalProgressBar bar = barList.get(i);
                            int[] coords = new int[2];
                            bar.getLocationOnScreen(coords);
                            // Height from the touch point to the bar bottom: with barPixHeight
                            // 300, bar top at 200 and touch y 350, progress is 300 - 350 + 200 =
                            // 150, half full.
                            float newProgress = barPixHeight - y + coords[1];
                            bar.setProgress(Math.round(newProgress));

                            // need to get this to be the EQ gain value
                            Integer newLevel = getBarBandLevel(bar);
                            soundEffects.getEqualizer().setBandLevel(i, newLevel.shortValue());
                        }
                    }
                }
                return true; // indicate event was handled
            }
        });

        // The toggle already shows the new state, so this only updates the field and prefs;
        // turning off also stores the equalizer state.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSoundEffectsEnabled( toggleButton.isChecked() );
            }
        });

        resetButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set this all to false

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( SoundEffectsActivity.this );
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes the reset synchronously and fires the prefs listener, which
                // reloads the effects and views from the reset values.
                PrefsHelper.resetSoundEffectsSettings( editor ).commit();

                setSoundEffectsEnabled( false );
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onPause, which stores the current state.
                onBackPressed();
            }
        });

        presetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // With no item view the id stays 0, so the equalizer preset with id 0 is applied.
                Short presetId = 0;

                // don't assume a view is there
                if( view != null ) {
                    TextView tv = (TextView) view.findViewById(R.id.text2);
                    // need to set the preset Id value here..
                    presetId = Short.parseShort(tv.getText().toString());
                }

                // if not "custom" spinner value
                if( presetId != -1 ) {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SoundEffectsActivity.this).edit();
                    // The reset goes through the editor applied below.
                    // setSoundEffectsEnabled(false) below only stores state when the flag
                    // actually changes.
                    PrefsHelper.resetSoundEffectsSettings(editor);
                    setSoundEffectsEnabled(false);

                    // Applies the preset to the equalizer; storeEqStateInPrefs below reads the
                    // resulting band levels back into prefs.
                    soundEffects.getEqualizer().usePreset(presetId);
                    // store preset ID, which is the value not the spinner item position
                    PrefsHelper.setEqualizerPresetId(editor, presetId);

                    // Applied before storeEqStateInPrefs, which makes its own editor for the band
                    // levels.
                    editor.apply();
                    storeEqStateInPrefs();
                }
            }

            public void onNothingSelected( AdapterView<?> adapterView )
            {
                return;
            }
        });

        bassBoostSB.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change sets the strength (e.g. progress 100
                // gives 1000) and turns effects on.
                soundEffects.getBassBoost().setStrength((short) (progress*10));
                setSoundEffectsEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sets the strength again on release. Any runtime failure from the effect closes
                // the screen; the last catch covers the RuntimeException subclasses not caught
                // before it.
                try {
                    int progress = seekBar.getProgress();
                    soundEffects.getBassBoost().setStrength((short) (progress*10));
                    setSoundEffectsEnabled(true);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    SoundEffectsActivity.this.onBackPressed();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    SoundEffectsActivity.this.onBackPressed();
                }
                catch( UnsupportedOperationException e ) {
                    e.printStackTrace();
                    SoundEffectsActivity.this.onBackPressed();
                }
                catch( RuntimeException e ) {
                    e.printStackTrace();
                    SoundEffectsActivity.this.onBackPressed();
                }
            }
        } );

        virtualizerSB.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same progress-times-ten mapping as bass boost; there is no release handler here.
                soundEffects.getVirtualizer().setStrength((short) (progress*10));
                setSoundEffectsEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        } );
    }

    private void setSoundEffectsEnabled( boolean value ) {
        // avoid setting toggle to false more than once

        if (soundEffectsEnabled != value ) {
            soundEffectsEnabled = value;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = preferences.edit();

            // commit writes synchronously and fires the prefs listener, which reloads the effects
            // from prefs and refreshes the views.
            PrefsHelper.setSoundEffectsEnabled(prefEditor, value).commit();

            toggleButton.setChecked(value);

            // Turning off also saves the current band levels and controls.
            if (!value) {
                storeEqStateInPrefs();
            }
        }
    }

    private void initRectsAndBars() {
        // Runs once per connection until onPause clears the flag; each pass appends to rectList.
        if( !rectInitialized ){

            for( int i=0; i<barList.size(); i++ ) {

                Rect rect = new Rect();

                VerticalProgressBar bar = barList.get(i);
                // The hit rect is in parent coordinates; only its vertical position is moved to
                // the bar's on-screen top below.
                bar.getHitRect(rect);
                barPixHeight = rect.height(); // ok to assign each loop since they all have the same height value

                int[] coords = new int[2];
                bar.getLocationOnScreen(coords);
                rect.offset(0,coords[1] );

                // Setting max to the pixel height makes touch height and progress the same unit.
                bar.setMax( Math.round(barPixHeight) );

                rectList.add( rect );
            }

            rectInitialized = true;
        }
    }

    private void refreshBarViewsFromPrefs() {
        Vector<Short> values = PrefsHelper.getEqualizerBandsLevel( this );
        // Null leaves the bars as they are; bars past the stored values get level 0, e.g. half
        // height with range {-1500, 1500}.
        if( values != null ) {

            int i = 0;
            int value;
            for (VerticalProgressBar bar : barList) {
                value = 0;
                if (i < values.size()) {
                    value = values.get(i).shortValue();
                }

                setBarProgressFromBandLevel(bar, value);
                i++;
            }
        }
    }

    private void initVars() {
        // First child of the decor view is the root of the window content, which receives the bar
        // touches.
        main = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);

        bassBoostSB = (ZguiSeekBar) findViewById(R.id.bassBoostSB);
        virtualizerSB = (ZguiSeekBar) findViewById(R.id.virtualizerSB);

        // numberOfBands must already be set, which onServiceConnected does before calling this;
        // both catches fall back to the default range.
        if( numberOfBands > 0 ) {
            try {
                bandLevelRange = soundEffects.getEqualizer().getBandLevelRange();
            } catch( RuntimeException e ) {
                bandLevelRange = EQUALIZER_BAND_LEVEL_RANGE_DEFAULT;
            } catch( Exception e ) {
                bandLevelRange = EQUALIZER_BAND_LEVEL_RANGE_DEFAULT;
            }
        }

        // Fresh lists on each connection replace those built on an earlier connection.
        barList = new ArrayList<VerticalProgressBar>();
        rectList = new ArrayList<Rect>();

        barContainer = findViewById( R.id.barContainer );

        toggleButton = (ToggleButton) findViewById(R.id.toggleBtn);
        okButton = (Button) findViewById(R.id.okBtn);
        resetButton = (Button) findViewById(R.id.resetBtn);
        presetSpinner = (Spinner) findViewById( R.id.eqPresetSpinner );
    }

    private void connectToMusicPlayerService() {
        Intent intent = new Intent(this, MusicPlayerService.class);
        bindService( intent, this, BIND_AUTO_CREATE );
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("service " + name.getClassName() + " available");

        // The cast holds only for the service's in-process LocalBinder.
        MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
        musicPlayerService = binder.getService();
        soundEffects = musicPlayerService.getSoundEffects();

        // Read before initVars, which decides on it whether to query the range, and initVars runs
        // before initListeners, which attaches to the views it finds.
        numberOfBands = soundEffects.getEqualizer().getNumberOfBands();
        initVars();
        initListeners();

        if( numberOfBands <= 0 ) {
            barContainer.setVisibility( View.GONE );
        }
        else {
            Resources res = getResources();
            int id;
            // The layout has ten bars, ProgressBar00 to ProgressBar09, looked up by name. With 5
            // bands, bars 00 to 04 are used and 05 to 09 are hidden; more than ten bands still
            // shows ten.
            for( int i=0; i<10; i++ ) {
                id = res.getIdentifier( String.valueOf("ProgressBar0" + i), "id", getPackageName() );

                VerticalProgressBar bar = (VerticalProgressBar) findViewById( id );
                if( i < numberOfBands ) {
                    barList.add(bar);
                } else {
                    bar.setVisibility( View.GONE );
                }
            }
        }

        int numberOfPreset = 0;
        try {
            numberOfPreset = soundEffects.getEqualizer().getNumberOfPresets();
        }
        catch ( InvalidParameterException e ) {
            e.printStackTrace();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        // Spinner position 0 is Custom with id -1, and position p above 0 holds preset p - 1, so
        // the stored position differs from the preset id.
        if ( numberOfPreset > 0 ) {
            presetsFound = true;
            String[] from = {"eqPresetName", "eqPresetId"};
            int[] to = {R.id.text1, R.id.text2};
            List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
            Map<String, String> data;


            // put the "Custom" entry in as the first item in the list
            data = new HashMap<String, String>(numberOfPreset);
            // 0 is "custom" preset.
            data.put("eqPresetName", "Custom");
            data.put("eqPresetId", "-1");
            list.add(data);

            for(short i = 0; i < numberOfPreset; i ++) {
                data = new HashMap<String,String>(numberOfPreset);
                data.put("eqPresetName", soundEffects.getEqualizer().getPresetName(i));
                data.put("eqPresetId", "" + i );
                list.add(data);
            }

            // Binds the name to text1 and the preset id to text2, which onItemSelected parses.
            SimpleAdapter spinnerAdapter = new SimpleAdapter(this, list, R.layout.eq_preset_spinner_item, from, to);
            presetSpinner.setAdapter(spinnerAdapter);
        } else {
            // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
            presetSpinner.setVisibility(View.INVISIBLE);
        }

        if( barList.size() > 0 ) {
            // want to init the bars and rect only when they have been rendered on the screen
            // to do this, setup a listener until it is rendered and then call the init method.
            final VerticalProgressBar bar = barList.get(barList.size() - 1 );
            // The last bar is observed; the listener removes itself after its first run, so
            // measuring and loading prefs happen once per connection.
            ViewTreeObserver vto = bar.getViewTreeObserver();

            ViewTreeObserver.OnGlobalLayoutListener barsReadyListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    initRectsAndBars();
                    updateViewsFromPrefs();

                    // branch on android version to avoid deprecated method for OS >= 16
                    if (Build.VERSION.SDK_INT < 16) {
                        bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            };
            vto.addOnGlobalLayoutListener(barsReadyListener);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // soundEffects keeps its reference after disconnection.
        musicPlayerService = null;
    }
}
