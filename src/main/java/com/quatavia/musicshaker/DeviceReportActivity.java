/*
 * Records accelerometer and proximity readings while the user runs a capture, then writes them to
 * two CSV files on external storage and hands them to a mail app as attachments. Pressing start
 * registers this activity as the listener for both sensors and starts a SoundMeter. Each
 * accelerometer event stores its three axes with the current sound amplitude, and each proximity
 * event stores a timestamp and distance. Stop, or pausing the activity, unregisters the listeners
 * and stops the meter. Send builds both files, attaches whichever were written, and the screen
 * closes once the mail app returns.
 */
package com.quatavia.musicshaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import au.com.bytecode.opencsv.CSVWriter;

import com.quatavia.musicshaker.service.SoundMeter;
import com.quatavia.musicshaker.util.MiscUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class DeviceReportActivity extends Activity  implements SensorEventListener {

		Button startBtn, stopBtn , sendBtn;
		ViewFlipper vf;
		
		private SensorManager mSensorEventManager;
		private Sensor mProximitySensor;
		private Sensor mAccSensor;
		int numberOfAccValue=0;
		/**
		 * Each row holds x, y, z and the sound amplitude read when that accelerometer event
		 * arrived; rows keep accumulating across start and stop presses.
		 */
		private ArrayList<String[]> accValues = new ArrayList<String[]>();
		/**
		 * Each row holds a millisecond timestamp and the proximity value.
		 */
		private ArrayList<String[]> proxValues = new ArrayList<String[]>();
		private SoundMeter soundSensor;
		     /** Called when the activity is first created. */
		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.device_report_layout);
		        
		        startBtn = ((Button)this.findViewById(R.id.startBtn));
		        stopBtn = ((Button)this.findViewById(R.id.stopBtn));
		        sendBtn = ((Button)this.findViewById(R.id.sendBtn));
		        vf = ((ViewFlipper)this.findViewById(R.id.ViewFlipper01));
		        
		        
		        startBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enableSensors();
						stopBtn.setVisibility(View.VISIBLE);
						// Only one of start and stop is visible at a time while a capture runs.
						startBtn.setVisibility(View.GONE);
					}
				});
		        
		        stopBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						disableSensors();
						vf.showNext();
					}
				});
		        
		        sendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        
						MiscUtils.trimCache(DeviceReportActivity.this);
						
						File accFile = createCSV(accValues,"accValues.csv");
						File proxFile = createCSV(proxValues,"proxValues.csv");
						ArrayList<Uri> uras = new ArrayList<Uri>();
			        	// A null file means that CSV could not be written, so the attachment is
			        	// left out rather than adding a Uri for a missing file.
			        	if(accFile != null){
			        		uras.add(Uri.fromFile(accFile));
			        	}
			        	if(proxFile != null){
			        		uras.add(Uri.fromFile(proxFile));
			        	}
			        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			        	String mailContent="";
			            String aEmailList[] = { "device-reports@mail.example" };              
			         
			            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[SMP] Device report");
			            emailIntent.setType("text/plain");
			            // The body puts manufacturer and model on the first line and the OS
			            // release string on the second.
			            mailContent += Build.MANUFACTURER + " : " + Build.MODEL;
			            mailContent += "\n";
			            mailContent += Build.VERSION.RELEASE;
			            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailContent);
			            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uras);
			            // The request code is not checked in onActivityResult, so any result from
			            // the mail app closes this screen.
			            startActivityForResult(emailIntent,0);  
					}
				});
		    }
		
		@Override
		protected void onPause() {
			// Stops sensor callbacks while the activity is not in the foreground; disableSensors
			// swallows any exception, so pausing before start was ever pressed has no effect.
			disableSensors();
			super.onPause();
		}
		
		// Leave the report screen once the mail app returns
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Behaves like a back press, which by default finishes the activity.
			super.onBackPressed();
		}
		
		/**
		 * Writes every row, comma separated, to fileName at the external storage root and returns
		 * that File, or null if opening, writing or closing throws an IOException.
		 */
		private File createCSV(ArrayList<String[]> allValues, String fileName) {
			CSVWriter writer = null;
			String baseDir = "";		        
	        try {
	        	// Concatenating with the empty string converts the File returned here into its
	        	// path string.
	        	baseDir = baseDir+ android.os.Environment.getExternalStorageDirectory();
	    		String path = baseDir + "/"+fileName;
	    		writer = new CSVWriter(new FileWriter(path), ',' );
	    		try {
	    			for(String[] values : allValues){
	    				writer.writeNext(values);
	    			}
	    			writer.close();
					return new File(path);
					
				} catch (IOException e) {}
    	  } catch (IOException e) {
			return null;
		}
			return null;
		}
		
		private void enableSensors() {
			mSensorEventManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
			mAccSensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mProximitySensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    	// Both sensors deliver to this same listener, and onSensorChanged tells them apart by
	    	// sensor type.
	    	mSensorEventManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_GAME);
			mSensorEventManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_GAME);
			soundSensor = new SoundMeter(this);
			soundSensor.start();
		}
		
		private void disableSensors() {
				try{
				mSensorEventManager.unregisterListener(this,mProximitySensor);
				mSensorEventManager.unregisterListener(this,mAccSensor);
				soundSensor.stop();
				}catch(Exception e){
					
				}
		}
		
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				  // Only the first three values of the event are stored in the row below, whatever
				  // this count is.
				  numberOfAccValue = event.values.length;
				  String[] stringValues = {
						  String.valueOf(event.values[0]), 
						  String.valueOf(event.values[1]),
						  String.valueOf(event.values[2]),
						  String.valueOf(soundSensor.getAmplitude())
						  };
				  accValues.add(stringValues);
			  }else if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
				 Float proxValue = event.values[0];
				 long now = (new Date()).getTime();
				 // Joining with "#" and splitting again yields a two-element row, e.g. "1234#5.0"
				 // becomes {"1234", "5.0"}.
				 proxValues.add((now+"#"+proxValue).split("#"));
			  }  
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
}
