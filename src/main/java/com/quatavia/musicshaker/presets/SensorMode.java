/*
 * Holds one sensor configuration: which inputs (proximity, accelerometer, sound) are on, their
 * sensitivities and timings, the action ID bound to each sensor event, and resource IDs for its
 * icon, label and help text. Instances sort by id through compareTo. The id also selects fixed
 * readable and billing names using SensorModeHelper constants. getActionIDForEventID turns a
 * numeric event code into the stored action ID, while the action setters ignore -1 so a missing
 * value keeps the constructor default.
 */
package com.quatavia.musicshaker.presets;

public class SensorMode implements Comparable<SensorMode> {

    private int id = -1;
    private boolean proxEnabled;
    private boolean accEnabled;
    private int xSensitivity;
    private int ySensitivity;
    private int zSensitivity;
    private int soundSensitivity;
    private int longStayDurationProx;
    private int doubleWaveSpeed;
    private int actionIDForProxSimple;
    private int actionIDForProxDouble;
    private int actionIDForProxLong;
    private int actionIDForAccX;
    private int actionIDForAccY;
    private int actionIDForAccZ;
    private int accActiveAnalysisDuration;
    private boolean isAvailable;
    private boolean soundEnabled;

    /**
     * The three resource IDs stay -1 until their setters are called.
     */
    private int drawableID = -1;
    private int labelID = -1;
    private int helpTextID = -1;

    public SensorMode(int id) {
        this.id = id;
        // setSoundEnabled returns its argument, so this chain sets sound, proximity and
        // accelerometer all to false.
        this.accEnabled = this.proxEnabled = this.setSoundEnabled(false);
        this.isAvailable = true;
        // Each axis sensitivity starts at 9999 until a preset overrides it.
        this.zSensitivity = 9999;
        this.ySensitivity = 9999;
        this.xSensitivity = 9999;
        this.soundSensitivity = 0;
        this.actionIDForProxSimple = 0;
        this.actionIDForAccZ = 0;
        this.actionIDForAccY = 0;
        this.actionIDForAccX = 0;
        // Default actions are 0 for simple proximity and every accelerometer axis, 1 for double
        // proximity and 2 for long proximity.
        this.actionIDForProxDouble = 1;
        this.actionIDForProxLong = 2;
        this.accActiveAnalysisDuration = 60;
    }

    public void setAccEnabled(boolean accelerometre) {
        this.accEnabled = accelerometre;
    }

    public boolean isAccEnabled() {
        return accEnabled;
    }

    public void setProxEnabled(boolean proximity) {
        this.proxEnabled = proximity;
    }

    public boolean isProxEnabled() {
        return proxEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Returns the value it stored so the call can sit inside a chained assignment, as the
     * constructor does.
     */
    public boolean setSoundEnabled(boolean acousticEnabled) {
        this.soundEnabled = acousticEnabled;
        return acousticEnabled;
    }

    public void setxSensitivity(int xSensitivity) {
        this.xSensitivity = xSensitivity;
    }

    public int getxSensitivity() {
        return xSensitivity;
    }

    public void setySensitivity(int ySensitivity) {
        this.ySensitivity = ySensitivity;
    }

    public int getySensitivity() {
        return ySensitivity;
    }

    public void setzSensitivity(int zSensitivity) {
        this.zSensitivity = zSensitivity;
    }

    public int getzSensitivity() {
        return zSensitivity;
    }

    public int getSoundSensitivity() {
        return soundSensitivity;
    }

    public void setSoundSensitivity(int accelerometreSensitivity) {
        this.soundSensitivity = accelerometreSensitivity;
    }

    public void setLongStayDurationProx(int longStayDuration) {
        this.longStayDurationProx = longStayDuration;
    }

    public int getLongStayDurationProx() {
        return longStayDurationProx;
    }

    public void setDoubleWaveSpeed(int doubleTime) {
        this.doubleWaveSpeed = doubleTime;
    }

    public int getDoubleWaveSpeed() {
        return doubleWaveSpeed;
    }

    /**
     * Set the drawable id corresponding to this mode.
     * 
     * @param drawableID
     *            : drawable id
     */
    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

    public int getDrawableID() {
        return drawableID;
    }

    @Override
    public int compareTo(SensorMode another) {
        // Subtracting ids orders modes ascending by id; for example, id 1 against id 3 gives -2,
        // so mode 1 sorts first.
        return id - another.id;
    }

    public int getId() {
        return id;
    }

    public void setLabelID(int labelID) {
        this.labelID = labelID;
    }

    public int getLabelID() {
        return labelID;
    }

    public void setHelpTextID(int helpTextID) {
        this.helpTextID = helpTextID;
    }

    public int getHelpTextID() {
        return helpTextID;
    }

    /**
     * Event codes map as 20 simple, 22 double and 21 long proximity, and 10, 11 and 12 for the x,
     * y and z accelerometer axes. Any other code returns -1. On a fresh instance, code 22 returns
     * 1.
     */
    public int getActionIDForEventID(int eventID) {
        int res = -1;
        switch (eventID) {
        // prox
        case 20:
            res = actionIDForProxSimple;
            break;
        case 22:
            res = actionIDForProxDouble;
            break;
        case 21:
            res = actionIDForProxLong;
            break;

        // acc
        case 10:
            res = actionIDForAccX;
            break;
        case 11:
            res = actionIDForAccY;
            break;
        case 12:
            res = actionIDForAccZ;
            break;
        default: // no actionID is set
            break;
        }
        return res;
    }

    /**
     * A value of -1 is ignored, so reading a missing preference with default -1 keeps the current
     * action ID.
     */
    public void setActionIDForAccX(int actionID) {
        if (actionID != -1) {
            actionIDForAccX = actionID;
        }
    }

    public void setActionIDForAccY(int actionID) {
        if (actionID != -1) {
            actionIDForAccY = actionID;
        }
    }

    public void setActionIDForAccZ(int actionID) {
        if (actionID != -1) {
            actionIDForAccZ = actionID;
        }
    }

    public void setActionIDForProxSimple(int actionID) {
        if (actionID != -1) {
            actionIDForProxSimple = actionID;
        }
    }

    public void setActionIDForProxDouble(int actionID) {
        if (actionID != -1) {
            actionIDForProxDouble = actionID;
        }
    }

    public void setActionIDForProxLong(int actionID) {
        if (actionID != -1) {
            actionIDForProxLong = actionID;
        }
    }

    public int getAccActiveAnalysisDuration() {
        return accActiveAnalysisDuration;
    }

    public void setAccActiveAnalysisDuration(int accActiveAnalysisDuration) {
        this.accActiveAnalysisDuration = accActiveAnalysisDuration;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    /**
     * Returns null for the no-sensor id and for any id not listed.
     */
    public String getReadableName() {
        String res = null;
        switch (id) {
        case SensorModeHelper.SENSOR_MODE_CUSTOM_ID:
            res = "custom";
            break;
        case SensorModeHelper.SENSOR_MODE_HAMMER_ID:
            res = "hammer";
            break;
        case SensorModeHelper.SENSOR_MODE_POCKET_ID:
            res = "pocket";
            break;
        case SensorModeHelper.SENSOR_MODE_WAVEOVER_ID:
            res = "wave_over";
            break;
        case SensorModeHelper.SENSOR_MODE_NOSENSOR_ID:
        default:
        }
        return res;
    }

    /**
     * Returns an empty string, not null, for the no-sensor id and for unknown ids.
     */
    public String getInAppBillingID() {
        String res = "";
        switch (id) {
        case SensorModeHelper.SENSOR_MODE_CUSTOM_ID:
            res = "sm_custom";
            break;
        case SensorModeHelper.SENSOR_MODE_HAMMER_ID:
            res = "sm_hammer";
            break;
        case SensorModeHelper.SENSOR_MODE_POCKET_ID:
            res = "sm_pocket";
            break;
        case SensorModeHelper.SENSOR_MODE_WAVEOVER_ID:
            res = "sm_wave_over";
            break;
        case SensorModeHelper.SENSOR_MODE_NOSENSOR_ID:
        default:
        }
        return res;
    }

    @Override
    public String toString() {
        // Lists only the id, the two enable flags and the four sensitivities; timings, the sound
        // flag and the action IDs are left out.
        return "id:" + id + ", prox(" + proxEnabled + "), acc(" + accEnabled + "):{" + xSensitivity + ";" + ySensitivity + ";"
                + zSensitivity + ";" + soundSensitivity + "}";
    }
}
