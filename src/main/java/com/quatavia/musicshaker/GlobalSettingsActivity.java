/*
 * Lets the user keep the list of music folders that the playlist is built from, stored in private
 * shared preferences as one string. On resume it sends a "disable sensors" broadcast and shows one
 * checkbox per stored folder. Its buttons add a folder through a FolderPicker, drop the unchecked
 * folders, or close the screen. On pause it writes every checkbox back as a checked flag followed
 * by its path, sends "reset songlist" if anything was edited, and then sends "enable sensors".
 * PlaylistAdapter reads the same preference key, separator and format list.
 */
package com.quatavia.musicshaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.quatavia.musicshaker.util.FolderPicker;

public class GlobalSettingsActivity extends Activity {
	public static String PREFS_NAME = "PREFS_PRIVATE";
	
	/**
	 * Fallback folder used when no paths are stored yet and when the list is left empty on pause;
	 * it is stored without a flag, so readers treat it as checked.
	 */
	public static final String DEFAULT_MEDIA_PATH = 
			Environment.getExternalStorageDirectory().toString() + "/MUSIC/";
	
	public final static String CURSOR_POS_KEY = "cursor_position";
	
	public static String PATHS_PREF_KEY = "paths";
	
	public static String PATHS_SEPARATOR = ";";
	
	public static String PATH_CHANGED = "path.changed";

	/**
	 * Lower-case extensions, without the dot, that PlaylistAdapter's filter compares against
	 * lower-cased file names.
	 */
	public static final String[] ACCEPTED_FORMAT = {
		"mp3", "ogg", "3gp", "mp4", "m4a", "flac", "wav"
	};

	private SharedPreferences prefs;

	private SharedPreferences.Editor prefsEditor;
	
	private LinearLayout pathsList;

	private Button addPathBtn;
	
	private Button okBtn;
	
	/**
	 * Set by any checkbox toggle, removal or added folder; onPause sends the "reset songlist"
	 * broadcast only when it is true.
	 */
	private boolean pathsListChanged = false;
	
	private String[] listDP = new String[99];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.global_settings);
		setTitle(R.string.global_settings_activity_title);

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		pathsList = (LinearLayout) findViewById(R.id.pathsList);
		addPathBtn = (Button) findViewById(R.id.addPathBtn);
		okBtn = (Button) findViewById(R.id.pathOkBtn);

		addPathBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderPicker();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button removeUnselectedBtn = (Button) findViewById(R.id.removeUnselectedBtn);
		removeUnselectedBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Stepping i back after a removal is needed because removeView shifts later
				// children down; without it the box after each removed one would be skipped.
				for (int i = 0; i < pathsList.getChildCount(); i++) {
					CheckBox cb = (CheckBox) pathsList.getChildAt(i);
					if (!cb.isChecked()) {
						pathsList.removeView(cb);
						i--;
					}
					pathsListChanged = true;
				}	
			}
		});

	} // onCreate

	@Override
	protected void onResume() {
		sendBroadcast(new Intent("disable sensors"));
		refreshPathList();
		super.onResume();
	} // onResume

	/**
	 * Used to refresh the path list
	 */

	private void refreshPathList() {
		// The stored form is flag;path;flag;path;, so "true;/a;false;/b;" splits to true, /a,
		// false, /b, because split drops the trailing empty entry; a lone default path has no
		// flag.
		String pathsFromPrefs = prefs.getString(PATHS_PREF_KEY, DEFAULT_MEDIA_PATH);
		listDP = pathsFromPrefs.split(PATHS_SEPARATOR);			
		pathsList.removeAllViews();

		for (int i = 0; i < listDP.length; i++) {
			String value = listDP[i];

			if (value.length() > 0) {
				CheckBox cb = new CheckBox(this);

				// A flag entry moves i onto the path after it, so the text set below is the path
				// and the loop resumes at the next flag.
				if (value.equals("false")) {
					cb.setChecked(false);
					i++;
				} else if (value.equals("true")) {
					cb.setChecked(true);
					i++;
				} else {
					// A path without a checked flag is treated as checked
					cb.setChecked(true);
				}
				
				cb.setText(listDP[i]);
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						pathsListChanged = true;
					}			
				});
				pathsList.addView(cb, pathsList.getChildCount());
			}
		}
	} // refreshPathList


	public void showFolderPicker() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FolderPicker fp = (FolderPicker) dialog;
				String newPath = fp.getPath();

				CheckBox cb = new CheckBox(GlobalSettingsActivity.this);

				// An empty path adds nothing and leaves the picker open, since cancel is called
				// only after a folder is added.
				if (newPath.length() > 0) {
					cb.setText(newPath);
					cb.setChecked(true);
					pathsList.addView(cb);
					fp.cancel();
					pathsListChanged = true;
				}
			}
		};

		FolderPicker folderPicker = new FolderPicker(GlobalSettingsActivity.this, listener,
				R.layout.folder_chooser, false);
		folderPicker.show();
	} // showFolderPicker


	/**
	 * Saves the path list to the SharedPreferences object
	 */
	@Override
	protected void onPause() {
		super.onPause();

		String newPathsList = "";
		
		// Do not let the pathsList be empty
		if (pathsList.getChildCount() == 0) {
			// Storing the bare default path keeps the preference from becoming an empty string,
			// and marking the list changed makes the song list be rebuilt.
			newPathsList = DEFAULT_MEDIA_PATH;
			pathsListChanged = true;
		}

		for (int i = 0; i < pathsList.getChildCount(); i++) {
			CheckBox cb = (CheckBox) pathsList.getChildAt(i);
			// Each box adds two entries, so a checked /a then an unchecked /b gives
			// "true;/a;false;/b;" with a trailing separator.
			newPathsList += cb.isChecked();
			newPathsList +=  PATHS_SEPARATOR ;
			newPathsList += cb.getText();
			newPathsList += PATHS_SEPARATOR ;
		}
		
		prefsEditor.putString(PATHS_PREF_KEY, newPathsList);
		// commit writes synchronously, so the new string is stored before the broadcasts below are
		// sent.
		prefsEditor.commit();
		if (pathsListChanged) sendBroadcast(new Intent("reset songlist"));
		sendBroadcast(new Intent("enable sensors"));
	} // onPause

}
