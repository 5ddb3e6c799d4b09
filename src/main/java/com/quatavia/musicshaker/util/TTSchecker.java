/*
 * Starts a text-to-speech engine and reports, through one listener callback, whether it can speak
 * the app's configured locale. Once the engine finishes initializing, the listener gets
 * EVERYTHING_OK with the ready engine, or DATA_MISSING, LANG_NOT_SUPPORTED or TTS_NOT_SUPPORTED
 * with null after the engine has been shut down.
 */
package com.quatavia.musicshaker.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.quatavia.musicshaker.R;

import java.util.Locale;

public class TTSchecker {
	
	public static final int EVERYTHING_OK = 1;
	public static final int DATA_MISSING = 2;
	public static final int LANG_NOT_SUPPORTED = 3;
	public static final int TTS_NOT_SUPPORTED = 4;	
	
	private final StatusLisetener mListener;
	private TextToSpeech tts;
	private final Context mContext;
	
	public TTSchecker(Context c, StatusLisetener ml){
		mContext = c;
		mListener = ml;
		
		tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
			
			@Override
			public void onInit(int status) {
				switch(status){
					case (TextToSpeech.SUCCESS):
						
						// The locale comes from the R.string.locale resource, so the checked
						// language follows the app's current translation.
						Locale l = new Locale(mContext.getResources().getString(R.string.locale));
						
						// Language, country or variant matches all count as usable; any other
						// result shuts the engine down.
						switch(tts.isLanguageAvailable(l)){
							case (TextToSpeech.LANG_MISSING_DATA):
								tts.shutdown();
								mListener.onStatusChecked(DATA_MISSING, null);
							break;							
							case (TextToSpeech.LANG_AVAILABLE):
							case (TextToSpeech.LANG_COUNTRY_AVAILABLE):
							case (TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE):
								tts.setLanguage(l);
								mListener.onStatusChecked(EVERYTHING_OK, tts);
							break;
							default:
								tts.shutdown();
								mListener.onStatusChecked(LANG_NOT_SUPPORTED, null);
							break;
						}
					break;

						default:
							tts.shutdown();
							mListener.onStatusChecked(TTS_NOT_SUPPORTED, null);
					break;
				}
			}
		});		
	}

	
	 public interface StatusLisetener{
		 public void onStatusChecked(int status, TextToSpeech tts);
	 }
	
}
