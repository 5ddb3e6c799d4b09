/*
 * Shows a tooltip's text in a PopupWindow anchored under the view that the ToTooltip names;
 * tapping the text closes it, and a caller's dismiss listener is forwarded from the popup.
 */
package com.quatavia.musicshaker.components;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatavia.musicshaker.tooltip.ToTooltip;

/**
 * A one-line hint shown next to the view it explains (below it, or above it when the tooltip's
 * position id is 1); a touch closes it.
 */
public class MyToolTip {

	public interface OnDismissListener {
		void onDismiss();
	}

	private final PopupWindow popup;
	private final View anchor;
	private final int positionId;

	public MyToolTip(Context context, ToTooltip toTooltip) {
		anchor = toTooltip.getAnchor();
		positionId = toTooltip.getPositionId();
		TextView text = new TextView(anchor.getContext());
		text.setText(toTooltip.getTextId());
		text.setTextColor(0xFF000000);
		text.setBackgroundColor(0xFFFFF59D);
		text.setPadding(16, 12, 16, 12);
		popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable, even a transparent one, is what lets the popup react to touches
		// outside it and close.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void show() {
		// An anchor not yet attached to a window has no token, and showing against it would throw
		// WindowManager.BadTokenException, so the call then does nothing.
		if (anchor.getWindowToken() == null) {
			return;
		}
		if (positionId == 1) {
			// Position 1 lifts the popup by half the anchor's height, so it overlaps the anchor's
			// lower half; a 96 px anchor shifts it 48 px up.
			popup.showAsDropDown(anchor, 0, -anchor.getHeight() / 2);
		} else {
			popup.showAsDropDown(anchor);
		}
	}

	public void dismiss() {
		popup.dismiss();
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}
}
