package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the Set button of a button's size dialog: an image label that is not a number is
 * drawn again at the new size before the dialog closes.
 */
class ButtonSizeShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog dialog;
    final int index;
    final Button button;

    ButtonSizeShowListener(SetupActivity activity, AlertDialog dialog, int index, Button button) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
        this.button = button;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlButtonConfig config = activity.buttons.get(index);
                if (config.getType() == 1) {
                    try {
                        Integer.parseInt(config.getLabel());
                    } catch (NumberFormatException e) {
                        activity.loadBackground(button, config.getLabel(), button.getLayoutParams().width, button.getLayoutParams().height);
                    }
                }
                dialog.dismiss();
            }
        });
    }
}
