/*
 * Keeps pending tooltips per layout and, each time a layout is shown, schedules at most one
 * not-yet-shown tooltip matching the orientation to appear after 1.5 s. The pending description
 * and the tooltip on screen are both tracked, so a later layout change can cancel the delayed
 * show, dismiss what is visible and unmark the tooltip so it is offered again. The dismiss
 * listener clears that tracking.
 */
package com.quatavia.musicshaker.tooltip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.components.MyToolTip;
import com.quatavia.musicshaker.fragment.MyFragment;

import java.util.HashMap;

public class TooltipManager {

    private final Context mContext;
    /**
     * Layout name to the tooltips of that layout keyed by id; a second tooltip with the same id in
     * the same layout replaces the first.
     */
    private final HashMap<String, HashMap<String, ToTooltip>> totooltips;
    private final Handler displayHandler;
    private MyToolTip currentlyDisplayedTootlip;
    private Runnable showRunnable;
    private ToTooltip currentlyDisplayedToTootlip;

    public TooltipManager(Context context) {
        this.mContext = context;
        this.totooltips = new HashMap<String, HashMap<String, ToTooltip>>();
        // Created without a Looper argument, so it binds to the thread constructing the manager,
        // and delayed shows run there.
        this.displayHandler = new Handler();
    }

    public void addTotooltip(ToTooltip newTT) {
        String layoutname = newTT.getLayoutName();
        HashMap<String, ToTooltip> ttArray = totooltips.get(layoutname);
        if (ttArray == null) {
            ttArray = new HashMap<String, ToTooltip>();
            totooltips.put(layoutname, ttArray);
        }
        if (ttArray.containsKey(newTT.getId())) {
            ttArray.remove(newTT.getId());
        }
        ttArray.put(newTT.getId(), newTT);
    }

    public void onLayoutChanged(final String layoutname, MyFragment.Orientation currentOrientation) {

        // The pending or still-visible tooltip was already marked as shown when it was scheduled;
        // removing the mark lets it be picked again on a later layout.
        if (currentlyDisplayedToTootlip != null) {
            this.displayHandler.removeCallbacks(showRunnable);
            currentlyDisplayedToTootlip.resetHasbeenDisplayedOnce(mContext);
        }
        currentlyDisplayedToTootlip = null;

        if (currentlyDisplayedTootlip != null) {
            currentlyDisplayedTootlip.dismiss();
        }
        currentlyDisplayedTootlip = null;

        HashMap<String, ToTooltip> ttArray = totooltips.get(layoutname);
        if (ttArray == null || ttArray.size() <= 0) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // HashMap order is unspecified, so weight does not decide which eligible tooltip wins; the
        // break after the first unmarked match keeps one scheduled per call.
        for (final ToTooltip toTooltip : ttArray.values()) {
            final ToTooltip toTooltip2 = toTooltip;
            // The orientation is checked first: hasbeenDisplayedOnce marks the tooltip as shown,
            // so a tooltip meant for the other orientation stays unmarked.
            if (toTooltip.getOrientation() == MyFragment.Orientation.ORIENTATION_UNKNOWN || toTooltip.getOrientation() == currentOrientation) {
                if (toTooltip.hasbeenDisplayedOnce(prefs) == false) {

                    Log.d("MY", toTooltip.getId() + " never displayed");

                    // Show the tooltip after the user has stayed on the layout
                    // for 1.5sec
                    final MyToolTip.OnDismissListener dismissListener = new MyToolTip.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            currentlyDisplayedTootlip = null;
                            currentlyDisplayedToTootlip = null;
                        }
                    };
                    showRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // An anchor that cannot be resolved means nothing appears, yet the
                            // tooltip stays marked as displayed.
                            if (toTooltip2.getAnchor() != null) {
                                MyToolTip tt = new MyToolTip(mContext, toTooltip2);
                                tt.show();
                                tt.setOnDismissListener(dismissListener);
                                currentlyDisplayedTootlip = tt;
                            }
                            Log.d("MY", "show " + toTooltip2.getId());
                        }
                    };
                    displayHandler.postDelayed(showRunnable, 1500);
                    currentlyDisplayedToTootlip = toTooltip;

                    break;
                }
            }
        }
    }

}
