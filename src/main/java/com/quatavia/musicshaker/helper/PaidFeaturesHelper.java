package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quatavia.musicshaker.billing.Inventory;
import com.quatavia.musicshaker.billing.Purchase;
import com.quatavia.musicshaker.util.MiscUtils;
import com.quatavia.musicshaker.vo.SensorMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/* 
 	Static helper to check if the user has paid for a feature and updates
 	if there is a new purchase. 
 	It also adds trial functionality.
 	It stores in SharedPreferences what purchases the user has made.
 */
public class PaidFeaturesHelper {
	
	/**
	 * A feature counts as bought only when its pref holds exactly its matching value. A missing
	 * key reads as "" and so counts as not bought.
	 */
	private static final String SM_ALL_YES_VALUE 	= "34257";
	private static final String SM_CUSTOM_YES_VALUE = "25776";
	private static final String SM_POCKET_YES_VALUE = "04854";
	private static final String SM_HAMMER_YES_VALUE 	= "13458";
	private static final String SM_WAVE_OVER_YES_VALUE = "48797";
	
	// Please never remove or update the following keys. Users would lose their purchases.
	private static final String SM_ALL_PREFKEY 			= "eq5";
	private static final String SM_CUSTOM_PREFKEY 		= "eq4";
	private static final String SM_POCKET_PREFKEY 		= "eq3";
	private static final String SM_HAMMER_PREFKEY 			= "eq2";
	private static final String SM_WAVE_OVER_PREFKEY 	= "eq1";
	
	// Those strings are literal IDs that are specified in the Google Play console
	public static final String FEATURE_ALL_ID = "all_features";
	public static final String FEATURE_CUSTOM_ID = "sm_custom";
	public static final String FEATURE_POCKET_ID = "sm_pocket";
	public static final String FEATURE_HAMMER_ID = "sm_hammer";
	public static final String FEATURE_WAVE_OVER_ID = "sm_wave_over";
	
	
	public static boolean isWaveOverBought(Context c){
		return PreferenceManager.getDefaultSharedPreferences(c).getString(SM_WAVE_OVER_PREFKEY, "").equals(SM_WAVE_OVER_YES_VALUE)
			|| isAllFeaturesBought(c);
	}

	public static boolean isHammerBought(Context c){
		return PreferenceManager.getDefaultSharedPreferences(c).getString(SM_HAMMER_PREFKEY, "").equals(SM_HAMMER_YES_VALUE)
			|| isAllFeaturesBought(c);
	}
	
	public static boolean isPocketBought(Context c){
		return PreferenceManager.getDefaultSharedPreferences(c).getString(SM_POCKET_PREFKEY, "").equals(SM_POCKET_YES_VALUE)
			|| isAllFeaturesBought(c);
	}
	
	public static boolean isCustomBought(Context c){
		return PreferenceManager.getDefaultSharedPreferences(c).getString(SM_CUSTOM_PREFKEY, "").equals(SM_CUSTOM_YES_VALUE)
			|| isAllFeaturesBought(c);
	}
	
	// Checks if the Trial version is still OK
	public static boolean isTrialOK(Context c) {
		// Days are whole days rounded down, so the trial still passes at 30 days and 23 hours, and
		// ends once 31 full days have passed.
		return getDaysSinceInstall(c) <= 30;
	}
	
	// Checks if paid features are availables or if trial is still ok.
	public static boolean isMainSensorModeAvailable(Context c) {
		// Custom is not needed here. Each of the three checks also passes when all features are
		// bought.
		return isTrialOK(c) || (isWaveOverBought(c) && isHammerBought(c) && isPocketBought(c));
	}
	
	public static boolean isAllFeaturesBought(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(SM_ALL_PREFKEY, "").equals(SM_ALL_YES_VALUE);
	}

	// Calculate the days since the install of the app. It stores the base-64 encoded
	// install time in a hidden file on the sdcard.
	public static int getDaysSinceInstall(Context ctxt) {
		
		Date now = new Date();
		
		File root = Environment.getExternalStorageDirectory();    	
		File gpxfile = new File(root, ".do_not_delete2");
		boolean existsOnSdCard = false;
		try {
			// createNewFile returns false when the file already exists, so an existing file means
			// an install time was stored. On IOException the flag stays false and the write branch
			// below is tried.
			if(gpxfile.createNewFile()) {
				existsOnSdCard = false;
			} else {
				existsOnSdCard = true;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(existsOnSdCard){
			// Acquire installation date millis
			
			Long date = Long.parseLong("0");
			try{
				date = Long.parseLong(MiscUtils.decodeBase64(MiscUtils.getTextFromFile(gpxfile)));
			}catch(NumberFormatException e){
				// Unreadable install date: drop the file and treat the trial as expired
				gpxfile.delete();
				return 999;
			}
			
			Date firstNow = new Date(date);
			// One day is 86,400,000 ms, so a difference of 2,592,000,000 ms gives 30.
			long diffinDay = (now.getTime() - firstNow.getTime())/(1000 * 60 * 60 * 24);
			return Integer.parseInt(Long.toString(diffinDay));

		}else{
			try {
				gpxfile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(gpxfile);
				OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
				myOutWriter.append(MiscUtils.encodeBase64(now.getTime()+""));

				myOutWriter.close();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	
	// Check if the current sensor mode is available and bought
	public static int getSensorModePurchaseStatus(Context ctxt, SensorMode sm) {
		// Returns 1 when the mode is usable and 0 when its billing ID is known but not bought.
		// Returns -1 when the ID matches no feature ID. Mode id 0 is always free.
		int toReturn = -1;
		String billingID = sm.getInAppBillingID();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);

		if(sm.getId() == 0) {
			toReturn = 1; // free
		}else if (prefs.getString(SM_ALL_PREFKEY, "").equals(SM_ALL_YES_VALUE)) {
			toReturn = 1; // all features available/bought
		} else if(billingID.equals(FEATURE_WAVE_OVER_ID)) {
			if (prefs.getString(SM_WAVE_OVER_PREFKEY, "").equals(SM_WAVE_OVER_YES_VALUE)) {
				toReturn = 1; // wave over available/bought
			} else {
				toReturn = 0;
			}
		} else if(billingID.equals(FEATURE_HAMMER_ID)) {
			if (prefs.getString(SM_HAMMER_PREFKEY, "").equals(SM_HAMMER_YES_VALUE)) {
				toReturn = 1; // hammer available/bought
			} else {
				toReturn = 0;
			}
		} else if(billingID.equals(FEATURE_POCKET_ID)) {
			if (prefs.getString(SM_POCKET_PREFKEY, "").equals(SM_POCKET_YES_VALUE)) {
				toReturn = 1; // pocket available/bought
			} else {
				toReturn = 0;
			}
		} else if(billingID.equals(FEATURE_CUSTOM_ID)) {
			if (prefs.getString(SM_CUSTOM_PREFKEY, "").equals(SM_CUSTOM_YES_VALUE)) {
				toReturn = 1; // custom available/bought
			} else {
				toReturn = 0;
			}
		}
		return toReturn;
	}
	
	
	// When the in app billing service updates purchases, store the result in shared
	// prefs so that what has been bought can be read without querying the billing service.
	public static void updatePurchasesInPrefs(Context ctxt,Inventory inventory) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
		
		Purchase sm_waveOver = inventory.getPurchase(FEATURE_WAVE_OVER_ID);
		Purchase sm_hammer = inventory.getPurchase(FEATURE_HAMMER_ID);
		Purchase sm_pocket = inventory.getPurchase(FEATURE_POCKET_ID);
		Purchase sm_custom = inventory.getPurchase(FEATURE_CUSTOM_ID);
		Purchase sm_all = inventory.getPurchase(FEATURE_ALL_ID);
		
		updateSmPurchase(editor,sm_hammer,SM_HAMMER_PREFKEY,SM_HAMMER_YES_VALUE);
		updateSmPurchase(editor,sm_waveOver,SM_WAVE_OVER_PREFKEY,SM_WAVE_OVER_YES_VALUE);
		updateSmPurchase(editor,sm_pocket,SM_POCKET_PREFKEY,SM_POCKET_YES_VALUE);
		updateSmPurchase(editor,sm_custom,SM_CUSTOM_PREFKEY,SM_CUSTOM_YES_VALUE);
		// Every key is rewritten on each update, so a purchase the inventory no longer reports is
		// cleared.
		updateSmPurchase(editor,sm_all,SM_ALL_PREFKEY,SM_ALL_YES_VALUE);
		
		// apply() updates the in-memory prefs at once and writes to disk in the background.
		editor.apply();
	}
	
	private static void updateSmPurchase (SharedPreferences.Editor editor,Purchase purchase,String key,String yesValue) {
		if(purchase != null) {
			// A purchase missing from the inventory (null) writes "", which reads as not bought.
			editor.putString(key, yesValue);
		} else {
			editor.putString(key, "");
		}
	}
}
