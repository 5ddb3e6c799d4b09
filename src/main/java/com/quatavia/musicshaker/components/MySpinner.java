package com.quatavia.musicshaker.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that tells a selection made by the user from one made by the code:
 * setSilentSelection() moves it without calling onItemManualySelected().
 */
public class MySpinner extends Spinner implements AdapterView.OnItemSelectedListener {

	public interface MyOnItemSelectedListener extends AdapterView.OnItemSelectedListener {
		void onItemManualySelected(int position);
	}

	private MyOnItemSelectedListener listener;
	/** The position last selected, by the user or silently; other selections are manual. */
	private int knownPosition = AdapterView.INVALID_POSITION;

	public MySpinner(Context context) {
		super(context);
		setOnItemSelectedListener(this);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemSelectedListener(this);
	}

	public void setMyOnItemSelectedListener(MyOnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setSilentSelection(int position) {
		// Recorded before selecting, so the resulting callback matches it and is not reported as
		// manual.
		knownPosition = position;
		setSelection(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Manual means the position differs from the last one known.
		boolean manual = position != knownPosition;
		knownPosition = position;
		// With no listener the position is still tracked.
		if (listener != null) {
			listener.onItemSelected(parent, view, position, id);
			if (manual) {
				listener.onItemManualySelected(position);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (listener != null) {
			listener.onNothingSelected(parent);
		}
	}
}
