/*
 * Puts back the layout params the joystick had before resizing, then re-places its label if it has
 * one.
 */
package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.erz.joysticklibrary.JoyStick;

/**
 * Cancel of a joystick's size dialog: the joystick gets its size back, and its label follows once
 * it has been laid out again.
 */
class JoystickSizeCancelListener implements DialogInterface.OnClickListener {

    final SetupActivity activity;
    final JoyStick joystick;
    final RelativeLayout.LayoutParams initialLayout;
    final int index;

    JoystickSizeCancelListener(SetupActivity activity, JoyStick joystick, RelativeLayout.LayoutParams initialLayout, int index) {
        this.activity = activity;
        this.joystick = joystick;
        this.initialLayout = initialLayout;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        joystick.setLayoutParams(initialLayout);
        // A null entry means this joystick has no label, so only the size is restored.
        final TextView label = activity.joystickLabels.get(index);
        if (label != null) {
            // Posting waits until the restored params have been laid out; calling directly would
            // place the label from the old bounds.
            joystick.post(new Runnable() {
                @Override
                public void run() {
                    activity.positionJoystickLabel(label, joystick);
                }
            });
        }
    }
}
