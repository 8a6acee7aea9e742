package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.TextView;

/**
 * Cancel of a slider's size dialog: the slider gets the size the dialog opened with, and its label
 * follows.
 */
class SliderSizeCancelListener implements DialogInterface.OnClickListener {

    final SetupActivity activity;
    final int index;
    final Editable savedX;
    final Editable savedY;

    SliderSizeCancelListener(SetupActivity activity, int index, Editable savedX, Editable savedY) {
        this.activity = activity;
        this.index = index;
        this.savedX = savedX;
        this.savedY = savedY;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SeekBarConfig config = activity.sliders.get(index);
        activity.applySize(config, savedX, savedY);
        TextView label = activity.sliderLabels.get(index);
        if (label != null) {
            activity.positionSliderLabel(label, config);
        }
    }
}
