package com.quatavia.musicshaker.fragment;

import android.app.Fragment;

/**
 * Base class for fragments.
 */
public abstract class MyFragment extends Fragment {

    /**
     * ORIENTATION_UNKNOWN is available for the state before any orientation has been set.
     */
    public enum Orientation {
        ORIENTATION_UNKNOWN,
        ORIENTATION_PORTRAIT,
        ORIENTATION_LANDSCAPE,
    }

    /**
     * Called when this Fragment gains focus.
     */
    public abstract void onFocusGain();

    /**
     * Called when the tab of this Fragment is reselected.
     */
    public abstract void onFragmentTabReselected();

    /**
     * Sets the orientation of this Fragment; subclasses must override it.
     *
     * @param orientation The orientation to use.
     */
    public void setOrientation(Orientation orientation) {
        // Throws an Error instead of staying abstract, so a subclass that does not override this
        // fails only when it is called.
        throw new Error("setOrientation() should be overridden");
    }

    /**
     * @return The orientation of this Fragment; subclasses must override it.
     */
    public Orientation getOrientation() {
        // Like setOrientation(), this fails at call time unless a subclass overrides it.
        throw new Error("getOrientation() should be overridden");
    }
}
