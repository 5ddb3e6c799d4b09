package com.quatavia.musicshaker.fragment;

/**
 * Implemented by fragments that must react when the user picks an action.
 */
public interface ActionProviderFragment {

    /**
     * Called when an action was chosen.
     */
    public void onActionChosen();
}
