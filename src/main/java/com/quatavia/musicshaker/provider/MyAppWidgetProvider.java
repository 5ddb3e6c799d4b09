/*
 * Drives the home-screen widget: for each widget ID it builds a RemoteViews with the last played
 * track, the image of the saved sensor mode preset, and click targets. Tapping the body opens
 * MainActivity; the four buttons start TracklistService or MusicPlayerService with a playback
 * action and a widget-origin flag. onReceive re-broadcasts those playback actions and redraws a
 * single widget on an update broadcast, then hands the intent to the base class, which dispatches
 * onUpdate and the other callbacks.
 */
package com.quatavia.musicshaker.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;

public class MyAppWidgetProvider extends AppWidgetProvider {
	
	public static final String INTENT_FROM_WIDGET_KEY = "intent from widget key";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Each ID in the array is redrawn separately with the same views built from shared
		// preferences.
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Update each appWidget
			updateMyWidget(context, appWidgetManager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	private void updateMyWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Null when nothing has been played, in which case both text fields are blanked below.
		Track track = PrefsHelper.getLastPlayedTrack(context);

		// Get the layout for the App Widget and attach an on-click listener
		// to the button
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

		// Find the mode image and set appropriately
		views.setImageViewResource(R.id.modeImg, SensorModeHelper.getInstance(context).getPresetByID(PrefsHelper.getSavedSensorModeId(context)).getDrawableEnabledID());

		//Intent to launch an activity when clicked
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(MyIntentAction.DO_LAUNCH_ACTIVITY_FROM_WIDGET);
		// Every widget shares this launch intent; FLAG_UPDATE_CURRENT keeps the one that earlier
		// widgets hold valid.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appWidgetMainLayout, pi);

		// Find the Text View and set appropriately
		if(track != null) {
			views.setTextViewText(R.id.appWidgetArtistTV, track.artist);
			views.setTextViewText(R.id.appWidgetTitleTV, track.title);
		}
		else {
			views.setTextViewText(R.id.appWidgetArtistTV, "");
			views.setTextViewText(R.id.appWidgetTitleTV, "");
		}

		// Prev and next target TracklistService; play-pause and stop target MusicPlayerService.
		Intent previousIntent = new Intent(context, TracklistService.class);
		previousIntent.setAction(TracklistService.DO_PLAYBACK_PREVIOUS);
		Intent playPauseIntent = new Intent(context, TracklistService.class);
		// Despite its name, this intent carries the next-track action and is wired to the next
		// button below.
		playPauseIntent.setAction(TracklistService.DO_PLAYBACK_NEXT);
		Intent pauseIntent = new Intent(context, MusicPlayerService.class);
		pauseIntent.setAction(MusicPlayerService.START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE);
		Intent stopPendingIntent = new Intent(context, MusicPlayerService.class);
		stopPendingIntent.setAction(MusicPlayerService.DO_PLAYBACK_STOP);

		// The extra lets the receiving services tell a widget tap from other callers.
		previousIntent.putExtra(INTENT_FROM_WIDGET_KEY, true);
		playPauseIntent.putExtra(INTENT_FROM_WIDGET_KEY, true);
		pauseIntent.putExtra(INTENT_FROM_WIDGET_KEY, true);
		stopPendingIntent.putExtra(INTENT_FROM_WIDGET_KEY, true);

		// Register an onClickListener
		views.setOnClickPendingIntent(R.id.widgetPrevBtn, PendingIntent.getService(context, 0, previousIntent, 0));
		// All four use request code 0, but their actions differ, so each gets its own
		// PendingIntent; extras alone would not tell them apart.
		views.setOnClickPendingIntent(R.id.widgetNextBtn, PendingIntent.getService(context, 0, playPauseIntent, 0));
		views.setOnClickPendingIntent(R.id.widgetPlayPauseBtn, PendingIntent.getService(context, 0, pauseIntent, 0));
		views.setOnClickPendingIntent(R.id.widgetStopBtn, PendingIntent.getService(context, 0, stopPendingIntent, 0));

		// Replaces the whole layout of this one widget with the views built above.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The four playback actions checked next are the same ones the widget buttons send to the
		// services.
		final String action = intent.getAction();

		// address buttons from widget
		if(action.equals(TracklistService.DO_PLAYBACK_NEXT) || action.equals(MusicPlayerService.START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE) || action.equals(TracklistService.DO_PLAYBACK_PREVIOUS) || action.equals(MusicPlayerService.DO_PLAYBACK_STOP)) {
			// These button actions are re-broadcast to the rest of the app, without this receiver
			// as their target.
			context.sendBroadcast(new Intent(intent).setComponent(null));
		}
		// refresh widget
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// Only one widget is redrawn here, read from EXTRA_APPWIDGET_ID; if that key is
			// missing, getInt yields 0.
			if(intent.getExtras() != null) {
				final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				final int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				updateMyWidget(context, widgetManager, mAppWidgetId);
			}
		}

		// Runs after the branches above, so an update broadcast carrying the ID list also reaches
		// onUpdate.
		super.onReceive(context, intent);
	}

}
