/*
 * Opens the sound effects screen from the player's options menu, turns effects on and raises the
 * bass boost, then checks what pausing saves and what a new MySoundEffects restores. It then
 * checks that reset clears the settings, and that a touch outside the equalizer's bars doesn't
 * turn the effects back on. The screen is built from the very intent that the menu item started,
 * and is paused and resumed around the checks.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.sound.MySoundEffects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sound effects: opened from the player's menu, set, reset and kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectsActivityTest {

    @Test
    public void effectsAreSetResetAndKept() throws Exception {
        AppRun app = AppRun.startPlaying();
        // Showing another tab and coming back, then rebuilding the menu, puts the player page's
        // items in the menu for clickMenuItem.
        app.showTab(2);
        app.showTab(1);
        app.activity.invalidateOptionsMenu();
        AppHost.run(300);
        shadowOf(app.activity).clickMenuItem(R.id.option_sound_effects);
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SoundEffectsActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<SoundEffectsActivity> screen = Robolectric.buildActivity(SoundEffectsActivity.class, opened).setup();
        AppHost.run(300);
        SoundEffectsActivity effects = screen.get();
        ToggleButton toggle = (ToggleButton) effects.findViewById(R.id.toggleBtn);
        toggle.performClick();
        assertTrue(PrefsHelper.isSoundEffectsEnabled(effects));
        ((ZguiSeekBar) effects.findViewById(R.id.bassBoostSB)).setProgress(50);
        // Pausing the screen saves the bar's 50 as a strength of 500, ten times the bar position.
        screen.pause();
        AppHost.run(300);
        assertEquals(500, PrefsHelper.getBassBoostStrength(effects));
        assertTrue(PrefsHelper.isSoundEffectsEnabled(effects));

        // the next player applies them
        MySoundEffects next = new MySoundEffects(effects, 1234);
        // A new MySoundEffects, as the next player would make one, restores from the preferences
        // and must enable its equalizer.
        next.restoreSoundFromPrefs();
        assertTrue(next.getEqualizer().getEnabled());

        screen.resume();
        AppHost.run(300);
        // Reset clears the saved switch and the bass strength, and unchecks the toggle on the
        // screen.
        effects.findViewById(R.id.resetBtn).performClick();
        AppHost.run(300);
        assertFalse(PrefsHelper.isSoundEffectsEnabled(effects));
        assertFalse(toggle.isChecked());
        assertEquals(0, PrefsHelper.getBassBoostStrength(effects));

        // a touch beside the equalizer's bars leaves the effects off
        View main = ((ViewGroup) effects.getWindow().getDecorView()).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1) on the screen's root view goes straight to its touch listener and must
        // not switch on the running player's equalizer.
        shadowOf(main).getOnTouchListener().onTouch(main, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.run(300);
        assertFalse(app.player().getSoundEffects().getEqualizer().getEnabled());
        assertFalse(toggle.isChecked());
    }
}
