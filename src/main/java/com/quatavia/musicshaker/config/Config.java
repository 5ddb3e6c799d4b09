package com.quatavia.musicshaker.config;

/**
 * Build-time switches; both fake trial flags stay false outside tests.
 */
public class Config {
	
	public static final boolean DEBUG = false;
	
	public static final int TRIAL_PERIOD_IN_DAYS = 30;
	
	//DEBUG:
	public static final boolean DEBUG_SENSOR_ACCELEROMETER = false;

	//IN-APP-PURCHASE:
	public static final boolean FAKE_TRIAL_PERIOD_EXPIRED = false; // should always be false, switching true only for tests
	public static final boolean FAKE_TRIAL_PERIOD_OK = false; // should always be false, switching true only for tests
	/**
	 * Public key for in-app purchase checks.
	 */
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

}
