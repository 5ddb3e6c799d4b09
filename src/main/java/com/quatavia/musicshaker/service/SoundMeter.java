/*
 * Measures ambient loudness by recording from the microphone into a cache file and reading the
 * recorder's peak amplitude. start sets up and starts a MediaRecorder, and stop releases it and
 * deletes the sample file. getAmplitude reports -1 whenever no recorder is held, and
 * getAmplitudeEMA smooths successive readings.
 */
package com.quatavia.musicshaker.service;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.quatavia.musicshaker.SensorMusicPlayer;

import java.io.File;

public class SoundMeter
{

	/**
	 * This is the weight of the newest reading. With 0.6 and mEMA at 0, readings of 1000 then 1000
	 * give 600 then 840.
	 */
	private static final double EMA_FILTER = 0.6;

	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private final Context mContext;

	private int failedAttempt = 0;

	private String samplePath = "";

	public SoundMeter(Context context)
	{
		mContext = context;
	}


	public void start()
	{
		// release any previous recorder first
		stop();
		SensorMusicPlayer smp = (SensorMusicPlayer) mContext.getApplicationContext();
		mRecorder = new MediaRecorder();
		Log.d("SOUND_METER", "setAudioSource");
		try
		{
			// If the device rejects the CAMCORDER source, the meter stays without a recorder and
			// getAmplitude returns -1.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		catch (RuntimeException e)
		{
			Log.d("SOUND_METER", "setAudioSource failed");
			mRecorder = null;
			return;
		}
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		File dir = smp.getWritableCacheDir();
		if (dir == null)
		{
			mRecorder = null;
		}
		else
		{
			samplePath = dir.getAbsolutePath() + "/sample";
			mRecorder.setOutputFile(samplePath);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// give up with an error after more than maxAttempt consecutive failed starts
			int maxAttempt = 9;
			try
			{
				mRecorder.prepare();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A recorder that failed to prepare is released: getAmplitude then returns -1.
				mRecorder.release();
				mRecorder = null;
				failedAttempt++;
				if (failedAttempt > maxAttempt)
				{
					throw new Error(e.getMessage());
				}
				return;
			}
			// Smoothing restarts from 0 for each prepared recorder.
			mEMA = 0.0;

			try
			{
				mRecorder.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				failedAttempt++;
				if (failedAttempt > maxAttempt)
				{
					throw new Error(e.getMessage());
				}
				return;
			}
			failedAttempt = 0;
		}
	}

	public void stop()
	{

		try
		{
			if (mRecorder != null)
			{
				try
				{
					mRecorder.stop();
				}
				catch (RuntimeException e)
				{
					// never started, or stopped too soon after its start: it is released all the same
					com.quatavia.musicshaker.util.Log.e(e.getMessage());
				}
				// reset and release run even when stop threw, so the native recorder is freed
				// either way.
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
		}
		catch (Exception e)
		{
			com.quatavia.musicshaker.util.Log.e(e.getMessage());
		}
		// The sample file is deleted on every stop, including the one that start makes first.
		File sampleFile = new File(samplePath);
		if (sampleFile.exists())
		{
			sampleFile.delete();
		}
	}

	public int getAmplitude()
	{
		// MediaRecorder.getMaxAmplitude returns the peak since its previous call, so each reading
		// covers the interval since the last one.
		return (mRecorder != null) ? (mRecorder.getMaxAmplitude()) : -1;
	}

	public double getAmplitudeEMA()
	{
		// A -1 from a missing recorder enters the average like any other reading.
		double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
