/*
 * Links action bar tabs to a ViewPager: selecting a tab animates the pager to the page index fixed
 * at construction, and reselecting the tab at position 0 sends a broadcast intent through the
 * stored context.
 */
package com.quatavia.musicshaker.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

public class TabListener implements ActionBar.TabListener {
    private ViewPager mPager;
    private Context mContext;
    private final int index;
    private boolean justSelected = false;

    public TabListener(int index, ViewPager mPager, Context context) {
        this.index = index;
        this.mPager = mPager;
        this.mContext = context;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The pager page comes from the constructor index, not from the tab's position, so the two
        // must be passed in matching order.
        mPager.setCurrentItem(index, true);
        justSelected = true;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Only position 0 triggers a broadcast; reselecting any other tab does nothing.
        switch (tab.getPosition()) {
        case 0:
            // library tab is reselected
            mContext.sendBroadcast(new Intent("library tab reselected"));
            break;
        }

    }

}
