package com.quatavia.musicshaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.vo.TrackSorting;

/**
 * Shows spinner rows built from parallel arrays of label and icon resource ids, with an optional
 * per-row parameter button. The closed spinner shows only the icon. When a disabled icon set
 * exists and the sensor service is inactive, it shows the disabled icon. Drop-down rows show
 * label, icon and, in sensor-mode use, a button from the second row on that reports its position
 * to the listener. A listener is also told each time a drop-down row is built.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	private final Context mContext;
    private final Integer[] labels;
    private final Integer[] drawablesEnabled;
    private final Integer[] drawablesDisabled;
    private final boolean forSensorModes;
    private OnDropDownEventsListener listener;
    private boolean sensorServiceActive = false;

    public interface OnDropDownEventsListener {
        void onDropDownAttached();
        void onItemButtonClicked(int position);
    }

    public SpinnerAdapter(Context context, TrackSorting[] trackSortings) {
        // Passes resource id 0 and no items to ArrayAdapter because both getView and
        // getDropDownView build their own rows, and getCount takes its size from labels.
        super(context, 0);

        Integer[] sortingLabels = new Integer[trackSortings.length];
        Integer[] drawables = new Integer[trackSortings.length];

        // Splits each TrackSorting into the same index of the two arrays, so label and icon at
        // position i both come from trackSortings[i].
        int i = 0;
        for (TrackSorting ts : trackSortings) {
            sortingLabels[i] = ts.labelResId;
            drawables[i++] = ts.drawableResId;
        }

        mContext = context;
        labels = sortingLabels;
        drawablesEnabled = drawables;
        drawablesDisabled = null;
        forSensorModes = false;
    }

    public SpinnerAdapter(Context context,
                          Integer[] labels,
                          Integer[] drawablesEnabled,
                          Integer[] drawablesDisabled,
                          boolean forSensorModes) {
        super(context, 0);

        mContext = context;
        this.labels = labels;
        this.drawablesEnabled = drawablesEnabled;
        this.drawablesDisabled = drawablesDisabled;
        this.forSensorModes = forSensorModes;
    }

    public SpinnerAdapter(Context context,
                          Integer[] labels,
                          Integer[] drawables,
                          boolean forSensorModes) {

        this(context, labels, drawables, null, forSensorModes);
    }

    public void setSensorServiceActive(boolean active) {
        sensorServiceActive = active;
        // Rebuilding the views lets the closed spinner switch between enabled and disabled icons
        // straight after the service state changes.
        SpinnerAdapter.this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        View view = getCustomView(position, convertView, parent, false);

        // Called once per drop-down row built, not once per opening, so a list of four rows
        // notifies four times.
        if (listener != null)
            listener.onDropDownAttached();

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    public void setOnDropDownEventsListener(OnDropDownEventsListener listener) {
        this.listener = listener;
    }

    View getCustomView(final int position, View convertView, ViewGroup parent, boolean iconOnly) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.spinner_label);
        ImageView icon = (ImageView) convertView.findViewById(R.id.spinner_icon);
        ImageView btn = (ImageView) convertView.findViewById(R.id.spinner_param_btn);

        if (forSensorModes) {

            // the first sensor mode has no parameter button
            switch (position) {
                case 0:
                    btn.setVisibility(View.GONE);
                    break;
                default:
                    btn.setVisibility(View.VISIBLE);
                    // The listener is replaced on every bind, so a recycled button reports the
                    // position it is currently bound to, not an old one.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (listener != null)
                                listener.onItemButtonClicked(position);
                        }
                    });
                    break;
            }
        }
        else {
            btn.setVisibility(View.GONE);
        }

        if (label != null) {

            // The closed spinner hides the label and button even when sensor mode made the button
            // visible above.
            if (iconOnly) {
                label.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
            }

            // The position < labels.length check keeps the labels lookup in range; it does not
            // guard the drawables lookup below.
            label.setText(position < labels.length ? labels[position] : 0);

            Integer[] drawables = drawablesEnabled;

            // Example: disabled icons present, service inactive, iconOnly true gives the disabled
            // icon; any drop-down row, or an active service, gives the enabled icon.
            if (drawablesDisabled != null && !sensorServiceActive && iconOnly) {
                drawables = drawablesDisabled;
            }

            icon.setImageResource(drawables[position]);
        }

        return convertView;
    }
}
