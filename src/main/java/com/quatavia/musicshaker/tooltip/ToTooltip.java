/*
 * Holds what is needed to build one tooltip later: its text resource, its layout, an id, a weight
 * for ordering, a target orientation, and an anchor. The anchor is given either directly as a View
 * or as a menu item to look up later. A per-id flag in SharedPreferences records whether it has
 * been handed out for display, and can be cleared to allow it again.
 */
package com.quatavia.musicshaker.tooltip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quatavia.musicshaker.fragment.MyFragment;

/**
 * ToTooltip means "to be Tooltip" This object stores the information needed to
 * create the actual Tooltip when the view that needs one has been rendered on
 * the screen.
 */
public class ToTooltip implements Comparable<ToTooltip> {

    private final int mTextRes;
    private final String mLayoutName;
    private final String mId;
    private final int mWeight;
    private View mAnchor;
    private Menu mMenu;
    private int menuAnchorId;

    private MyFragment.Orientation mOrientation;

    private int positionId = 0;

    /**
     * Menu-anchored form: no View is stored, so getAnchor resolves the menu item's action view
     * each time it is asked.
     */
    public ToTooltip(String id, int mTextId, int mWeight, String mLayoutName, Menu menu, int menuAnchorId, MyFragment.Orientation orientation) {
        this.mTextRes = mTextId;
        this.mWeight = mWeight;
        this.mLayoutName = mLayoutName;
        this.mOrientation = orientation;
        this.mId = id;
        this.mMenu = menu;
        this.menuAnchorId = menuAnchorId;
    }

    /**
     * View-anchored form: no menu is stored, so if the anchor is later set to null getAnchor finds
     * nothing and returns null.
     */
    public ToTooltip(String id, int textRes, int mWeight, String mLayoutName, View mAnchor, MyFragment.Orientation orientation) {
        this.mAnchor = mAnchor;
        this.mTextRes = textRes;
        this.mWeight = mWeight;
        this.mLayoutName = mLayoutName;
        this.mOrientation = orientation;
        this.mId = id;
    }

    /**
     * Lookup failures, including a NoSuchMethodError or a missing menu or item, are printed and
     * give a null result.
     */
    public View getAnchor() {
        View res = null;
        if (mAnchor == null) {
            try {
                MenuItem menuItem = mMenu.findItem(menuAnchorId);
                res = menuItem.getActionView();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            res = mAnchor;
        }
        return res;
    }

    public void setAnchor(View anchor) {
        this.mAnchor = anchor;
    }

    public int getTextId() {
        return mTextRes;
    }

    int getWeight() {
        return mWeight;
    }

    public String getLayoutName() {
        return mLayoutName;
    }

    /**
     * Read-and-mark: the first call for an id returns false and stores true under "tooltip1_" plus
     * the id, so every later call returns true until the key is removed.
     */
    public boolean hasbeenDisplayedOnce(SharedPreferences pref) {
        String key = "tooltip1_" + mId;
        boolean res = pref.getBoolean(key, false);
        if (!res) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }
        return res;
    }

    /**
     * Removes the mark from the default preferences, which only undoes hasbeenDisplayedOnce when
     * that was given the same preferences.
     */
    public void resetHasbeenDisplayedOnce(Context context) {
        String key = "tooltip1_" + mId;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public int compareTo(ToTooltip another) {
        // Higher weight sorts first: weights 5 and 2 give 2 - 5 = -3, so the weight-5 tooltip
        // comes before the weight-2 one.
        return another.getWeight() - this.mWeight;
    }

    public String getId() {
        return mId;
    }

    public int getPositionId() {
        return positionId;
    }

    public void setPositionId(int positionId) {
        this.positionId = positionId;
    }

    public MyFragment.Orientation getOrientationTarget() {
        return mOrientation;
    }

    public MyFragment.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(MyFragment.Orientation mOrientation) {
        this.mOrientation = mOrientation;
    }

}
