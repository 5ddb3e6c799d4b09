/*
 * Turns accelerometer and microphone readings into shake events. The first calls only measure how
 * often readings arrive, and that delay sizes four time-windowed poolers to cover the preset's
 * analysis duration. Afterwards each call queues the scaled axis values and the sound level. It
 * compares each axis's swing (maximum minus minimum over the window) to its sensitivity, requires
 * enough sound unless no microphone is used, notifies the listener, then starts a cooldown.
 * setPreset must run before measuring ends, since pooler sizes are fixed from its duration then.
 */
package com.quatavia.musicshaker.util;

import android.hardware.SensorManager;

import com.quatavia.musicshaker.CustomModeActivity;
import com.quatavia.musicshaker.SettingsConstants;
import com.quatavia.musicshaker.vo.SensorMode;

import java.util.ArrayList;
import java.util.Date;

public class AccelerometerDataAnalyzer {

    /**
     * An axis whose sensitivity is at or above this value is skipped and reports 0.
     */
    public static final int ACC_DISABLED_AXIS_SENSITIVITY_VALUE = 9999;

    private int activeAnalysisDuration = 0;
    private int soundSensitivity;
    private int xSensitivity;
    private int ySensitivity;
    private int zSensitivity;

    /**
     * Time in ms before which no axis may fire; set after any trigger.
     */
    private long waitUntil;

    private MyAccelerometerEventListener listener;

    private DatedPooler xValuePooler;
    private DatedPooler yValuePooler;
    private DatedPooler zValuePooler;
    private DatedPooler soundValuePooler;

    /**
     * Average ms between readings, or -1 while still measuring; addValues only analyzes once it is
     * set.
     */
    private int refreshDelay = -1;
    private final ArrayList<Long> times = new ArrayList<>();
    private int previousSoundValue = 0;

    public AccelerometerDataAnalyzer(MyAccelerometerEventListener listener) {
        this.listener = listener;
    }

    public void setPreset(SensorMode preset) {
        activeAnalysisDuration = preset.getAccActiveAnalysisDuration();
        xSensitivity = preset.getxSensitivity();
        ySensitivity = preset.getySensitivity();
        zSensitivity = preset.getzSensitivity();
        soundSensitivity = preset.getSoundSensitivity();
    }

    /**
     * Add a new sensorValue and return the current varying amplitudes the
     * sensor is watching
     */
    public int[] addValues(float[] sensorValues, int currentMicValue) {

        // Holds the X, Y and Z swings and the loudest sound in the window; calls made while
        // measuring return all zeros and their readings are discarded.
        int[] res = {0, 0, 0, 0};

        if (refreshDelay == -1) {
            initRateAndPoolers();
        } else {
            boolean tresholdReached = false;
            boolean tresholdValidatedBySound = false;

            // -1 means there is no microphone reading at all: sound can't validate a threshold
            boolean noMicValue = currentMicValue == -1;
            // A value of 0 or less is replaced by the last positive one.
            if (currentMicValue <= 0) {
                // reuse the last valid mic value
                currentMicValue = previousSoundValue;
            } else {
                previousSoundValue = currentMicValue;
            }

            soundValuePooler.queue(currentMicValue);
            int[] soundExtremes = soundValuePooler.getExtremes();
            if (soundExtremes != null) {
                // res[3] stays 0 until the sound window is full, so with a microphone no axis can
                // fire before then.
                res[3] = soundExtremes[1];
            }
            // true either when there is no sound detection or when there is
            // enough sound
            tresholdValidatedBySound = (noMicValue || (soundExtremes != null && res[3] >= soundSensitivity));

            if (xSensitivity < ACC_DISABLED_AXIS_SENSITIVITY_VALUE) {
                // Scaled by 100 to integers: 9.81 m/s² becomes 981, so sensitivities are in
                // hundredths of m/s².
                int current_x = Math.round(sensorValues[SensorManager.DATA_X] * 100);
                xValuePooler.queue(current_x);
                int forceX = xValuePooler.getTotalAmplitude();
                // Example: window values from 950 to 1100 give a swing of 150, which fires with a
                // sensitivity of 120. Resetting this axis and the sound window makes them refill
                // before they can fire again.
                if (forceX > xSensitivity && tresholdValidatedBySound && System.currentTimeMillis() > waitUntil) {
                    xValuePooler.reset();
                    soundValuePooler.reset();
                    listener.onXTresholdReached();
                    tresholdReached = true;
                }
                res[0] = forceX;
            }

            if (ySensitivity < ACC_DISABLED_AXIS_SENSITIVITY_VALUE) {
                int current_y = Math.round(sensorValues[SensorManager.DATA_Y] * 100);
                yValuePooler.queue(current_y);
                int forceY = yValuePooler.getTotalAmplitude();

                if (forceY > ySensitivity && tresholdValidatedBySound && System.currentTimeMillis() > waitUntil) {
                    listener.onYTresholdReached();
                    yValuePooler.reset();
                    soundValuePooler.reset();
                    tresholdReached = true;
                }
                res[1] = forceY;
            }

            if (zSensitivity < ACC_DISABLED_AXIS_SENSITIVITY_VALUE) {
                int current_z = Math.round(sensorValues[SensorManager.DATA_Z] * 100);
                zValuePooler.queue(current_z);
                int forceZ = zValuePooler.getTotalAmplitude();
                if (forceZ > zSensitivity && tresholdValidatedBySound && System.currentTimeMillis() > waitUntil) {
                    zValuePooler.reset();
                    soundValuePooler.reset();
                    listener.onZTresholdReached(forceZ, res[3]);
                    tresholdReached = true;
                }
                res[2] = forceZ;
            }

            // Sound validation and waitUntil were read before the axis checks, so more than one
            // axis can fire in one call; the cooldown starts once, after all three.
            if (tresholdReached) {
                // prevent the threshold from being reached again too soon
                waitUntil = System.currentTimeMillis() + CustomModeActivity.MIN_TIME_BETWEEN_SHAKE_EVENT;
            }
        }
        return res;
    }

    private void initRateAndPoolers() {
        Date d = new Date();
        long now = d.getTime();
        int valuesCount = times.size();

        // A timestamp counts only if it comes more than 8 ms after the previous one, so the eight
        // samples span at least 63 ms.
        if (valuesCount == 0 || now - times.get(valuesCount - 1) > 8) {
            times.add(now);
            valuesCount++;
        }

        int rateValueCalculationSize = 8;
        if (valuesCount == rateValueCalculationSize) {
            long firstValue = times.get(0);
            long lastValue = times.get(rateValueCalculationSize - 1);

            // initialize poolers
            refreshDelay = Math.round((lastValue - firstValue) / (rateValueCalculationSize - 1));
            if (refreshDelay > 0) {
                // Example: a 500 ms duration at 20 ms gives 25 slots, at least 2 and capped by the
                // setting's maximum; the integer division truncates before ceil, so 510 ms also
                // gives 25.
                int activePoolerSize = Math.min((int) Math.max(2, Math.ceil(activeAnalysisDuration / refreshDelay)), SettingsConstants.SENSOR_DATEDPOOLER_MAX_SIZE);
                xValuePooler = new DatedPooler(activePoolerSize, activeAnalysisDuration);
                yValuePooler = new DatedPooler(activePoolerSize, activeAnalysisDuration);
                zValuePooler = new DatedPooler(activePoolerSize, activeAnalysisDuration);
                soundValuePooler = new DatedPooler(activePoolerSize, activeAnalysisDuration);
            } else {
                // A non-positive delay restarts the measurement from scratch.
                times.clear();
                refreshDelay = -1;
            }
        }
    }

    public void updateXSensitivity(int value) {
        this.xSensitivity = value;
    }

    public void updateYSensitivity(int value) {
        this.ySensitivity = value;
    }

    public void updateZSensitivity(int value) {
        this.zSensitivity = value;
    }


    /**
     * The Z callback also receives the Z swing and the loudest sound level in the window.
     */
    public interface MyAccelerometerEventListener {
        public abstract void onXTresholdReached();

        public abstract void onYTresholdReached();

        public abstract void onZTresholdReached(int accelerationValue, int soundValue);
    }
}
