package com.quatavia.musicshaker.dialog;

import android.app.DialogFragment;

/**
 * Base of the app's alerts: a native DialogFragment, as the app's fragments are native.
 */
public class MyDialogFragment extends DialogFragment {
}
