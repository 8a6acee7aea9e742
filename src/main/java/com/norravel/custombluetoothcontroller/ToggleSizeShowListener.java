package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the Set button of a toggle's size dialog: an image label of the default state that is
 * not a number is drawn again at the new size before the dialog closes.
 */
class ToggleSizeShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog dialog;
    final int index;
    final ToggleButton toggle;

    ToggleSizeShowListener(SetupActivity activity, AlertDialog dialog, int index, ToggleButton toggle) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
        this.toggle = toggle;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleConfig config = activity.toggles.get(index);
                String label = config.getDefaultState().equals("on") ? config.getOnLabel() : config.getOffLabel();
                if (config.getType() == 1) {
                    try {
                        Integer.parseInt(label);
                    } catch (NumberFormatException e) {
                        activity.loadBackground(toggle, label, toggle.getLayoutParams().width, toggle.getLayoutParams().height);
                    }
                }
                dialog.dismiss();
            }
        });
    }
}
