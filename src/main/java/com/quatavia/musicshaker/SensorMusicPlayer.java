/*
 * Application singleton that, on creation, starts the main service and registers a media store
 * observer and an always-on internal broadcast receiver. It also applies the saved auto-sensor
 * mode and builds a disk-backed image cache. The receiver tracks screen and playback state, resets
 * sleep mode, shows toasts, skips unplayable tracks, and opens the lockscreen activity when the
 * screen goes off during playback. Other components reach the shared state through getInstance,
 * which returns null until onCreate has run. The media store change flag is only ever raised here,
 * so readers are expected to clear it after rescanning.
 */
package com.quatavia.musicshaker;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.quatavia.musicshaker.cache.image.ImageCache;
import com.quatavia.musicshaker.helper.MediaScannerWrapper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.AutoSensorService;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.MusicPlayerServiceFullState;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.tooltip.TooltipManager;

import java.io.File;
import java.util.Set;

public class SensorMusicPlayer extends Application {

	/**
	 * Assigned at the start of onCreate, so any code run from the later setup calls can already
	 * use getInstance.
	 */
	private static SensorMusicPlayer me;
	public Notification getCurrentNotification() {
		return currentNotif;
	}
	private Notification currentNotif;

	public static boolean userLeft = false;

	private boolean trackListIsProcessingADrop = false;

	public boolean isMediastoreChanged() {
		return mediastoreChanged;
	}

	/**
	 * Writes the static field, so the flag is shared process-wide regardless of which reference is
	 * used.
	 */
	public void setMediastoreChanged(boolean mediastoreChanged) {
		SensorMusicPlayer.mediastoreChanged = mediastoreChanged;
	}


	public static SensorMusicPlayer getInstance()
	{
		return me;
    }
    @Override
    public void onCreate() {
    	Log.d("", "App onCreate()");
        me = this;
            // Applies the current configuration once at startup, before the services and receivers
            // are set up.
            onConfigurationChanged(getBaseContext().getResources().getConfiguration());
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");


        Intent serviceIntent =  new Intent("com.quatavia.musicshaker.service.MainService") ;
        this.startService(serviceIntent);

    	// flags the media store as changed whenever the external audio library changes
    	MusicObserver musicObserver = new MusicObserver(new Handler(), this);
    	// With notifyForDescendants set to false, only changes notified on this exact URI or its
    	// ancestors reach the observer.
    	this.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, musicObserver);
    	// Must exist before the receiver is registered, because DO_TOAST_SOMETHING broadcasts call
    	// it.
    	toastHelper = new ToastHelper(this);
    	new MediaScannerWrapper(this);


        IntentFilter iF = new IntentFilter();
    	iF.addAction(MusicPlayerService.IS_TRACK_NOT_PLAYABLE);
    	iF.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
    	iF.addAction(MyIntentAction.IS_STOP_BY_SYSTEM);
    	iF.addAction(MyIntentAction.IS_FILE_JUST_DELETED);
    	iF.addAction(MyIntentAction.DO_TOAST_SOMETHING);
    	iF.addAction(Intent.ACTION_SCREEN_OFF);
    	iF.addAction(Intent.ACTION_SCREEN_ON);
    	iF.addAction(MusicPlayerService.ACTION_NEW_STATE);

    	// Only senders holding the internal permission can reach this receiver, and the null
    	// handler delivers on the main thread.
    	this.registerReceiver(permanentReceiver, iF, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

    	// Starts flagged so that the first reader of the library performs a scan.
    	setMediastoreChanged(true);

    		AutoSensorService.setAutoSensorMode(this, PrefsHelper.isAutoSensorMode(this));

	    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams( getApplicationContext(), "images" );
	    cacheParams.initDiskCacheOnCreate = true;
	    // Images are served from the disk cache only, with no in-memory layer.
	    cacheParams.memoryCacheEnabled = false;

	    mImageCache = new ImageCache( cacheParams );
		// The base onCreate runs last, after all setup above.
		super.onCreate();
	}
    private static boolean mediastoreChanged = false;

	public void displayFacebookPage() {
		try {
			// throws when the Facebook app is not installed, falling back to the mobile site
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		    startActivity(browserIntent);
		}
		catch(Exception e){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/pages/example-page/000000000000000?000000000000000?sk=wall&filter=1"));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		    startActivity(browserIntent);
		}
	}
	
	  @Override
	  public void onLowMemory() {
		super.onLowMemory();
	  }

	/**
	 * The position is not applied here; it travels as an int extra to whatever handles
	 * DO_PLAYBACK_AT_POSITION.
	 */
	public void setCurrentTrackPlaybackPosition(int parseInt) {
		Intent i = new Intent(MusicPlayerService.DO_PLAYBACK_AT_POSITION);
		i.putExtra(MusicPlayerService.DO_PLAYBACK_AT_POSITION_KEY, parseInt);
		sendBroadcast(i);
	}
	public Set<String> getAcceptedDir() {
		return acceptedDir;
	}
	public void setAcceptedDir(Set<String> acceptedDir) {
		this.acceptedDir = acceptedDir;
	}
	private Set<String> acceptedDir;

	private ToastHelper toastHelper;


    
	/**
	 * Prefers the internal cache directory, then the external one, and returns null when neither
	 * is an existing writable directory, so callers must handle null.
	 */
	public File getWritableCacheDir() {
		File res = this.getCacheDir();
				if( res == null ||
					!res.isDirectory() ||
					!res.canWrite() ) {
					res = this.getExternalCacheDir();
					
					if( res == null ||
						!res.isDirectory() ||
						!res.canWrite() ) {
						res = null;
					}
				}
				return res;
	}
	
	public void setTrackListIsProcessingADrop( boolean value ) {
		trackListIsProcessingADrop = value;
	}
	
	public boolean isTrackListIsProcessingADrop() {
		return trackListIsProcessingADrop;
	}
	
    public static ImageCache getImageCache(){
		return mImageCache;
	}
    
    private static ImageCache mImageCache ;

	/**
	 * Both flags change only in permanentReceiver; the defaults assume the screen is on and
	 * nothing is playing.
	 */
	private boolean screenIsOn = true;
	private boolean musicPlaying = false;

	public boolean isScreenOn() {
		return screenIsOn;
	}

	/**
	 * A static nested class, so it holds the application only through the explicit smp reference.
	 */
	public static class MusicObserver extends ContentObserver
	{
		final SensorMusicPlayer smp ;

		public MusicObserver(Handler handler,SensorMusicPlayer smp) {
			super(handler);
			this.smp = smp ;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// selfChange is ignored, so every change to the audio library raises the flag.
			smp.setMediastoreChanged( true ) ;
		}

	}


	private final BroadcastReceiver permanentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SharedPreferences.Editor sPE = PrefsHelper.getAPrefEditor(SensorMusicPlayer.this);
			if( action.equals( MyIntentAction.IS_STOP_BY_SYSTEM ) ) {
			PrefsHelper.setSleepMode(sPE, false);
			// apply saves asynchronously, without blocking the receiver.
			sPE.apply();
		}else if(  action.equals( MyIntentAction.IS_FILE_JUST_DELETED ) ){
			SensorMusicPlayer.this.setMediastoreChanged(true);
		}else if(  action.equals( Intent.ACTION_SCREEN_OFF ) ){
			screenIsOn = false;
			// the player shows over the keyguard while a track plays
			if (musicPlaying && PrefsHelper.isUseLockscreen(context)) {
				startActivity(new Intent(context, LockscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}else if(  MusicPlayerService.ACTION_NEW_STATE.equals( action ) ){
			MusicPlayerServiceFullState state = intent.getParcelableExtra(MusicPlayerService.EXTRA_FULL_STATE);
			// Any state other than Playing, such as paused or stopped, counts as not playing for
			// the lockscreen check.
			musicPlaying = state.playerState == MusicPlayerService.PlayerState.Playing;
		}else if(  action.equals( Intent.ACTION_SCREEN_ON ) ){
			screenIsOn = true;
		}else if(  action.equals( MyIntentAction.DO_TOAST_SOMETHING ) ){
			toastHelper.toastIt( MyIntents.getToastTextResidFromIntent(intent), MyIntents.getToastLengthFromIntent(intent));
		} else if ( MusicPlayerService.IS_TRACK_NOT_PLAYABLE.equals(action)) { 
			// skip a track that cannot be played
			SensorMusicPlayer.this.sendBroadcast( new Intent( TracklistService.DO_PLAYBACK_NEXT ));
		}
	}
};


	private TooltipManager ttManager;


	/**
	 * Created lazily on the first call, and the same instance is returned afterwards.
	 */
	public TooltipManager getTooltipManager() {
		if(ttManager == null) ttManager = new TooltipManager(this);

		return ttManager ;
	}



	/**
	 * Logs under the billing tag, then shows the same text in a dialog.
	 */
	void complain(String message) {
		Log.e("billing", "Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means OK only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d("billing", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Only the notification is kept, for getCurrentNotification; the RemoteViews argument is not
	 * stored.
	 */
	public void setCurrentNotifAndRemoteViews(Notification currentNotif, RemoteViews remoteViews ) {
		this.currentNotif = currentNotif ;
	}

}
