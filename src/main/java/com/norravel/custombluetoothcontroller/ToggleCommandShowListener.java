package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the Set button of a toggle's commands dialog: the order, the on and off commands and
 * the default state go into the toggle's config, and the toggle shows the label of that state. In
 * the repeat order the second command is the interval, so Set keeps the dialog open while it is
 * empty.
 */
class ToggleCommandShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog dialog;
    final Spinner order;
    final EditText command2;
    final int index;
    final EditText command1;
    final Spinner state;
    final ToggleButton toggle;

    ToggleCommandShowListener(SetupActivity activity, AlertDialog dialog, Spinner order, EditText command2, int index, EditText command1, Spinner state, ToggleButton toggle) {
        this.activity = activity;
        this.dialog = dialog;
        this.order = order;
        this.command2 = command2;
        this.index = index;
        this.command1 = command1;
        this.state = state;
        this.toggle = toggle;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order.getSelectedItemPosition() == 1 && command2.getText().length() == 0) {
                    command2.setError("Enter the interval");
                    Utils.shakeView(command2);
                    return;
                }
                ToggleConfig config = activity.toggles.get(index);
                config.setOrder(order.getSelectedItemPosition());
                config.setOnCommand(command1.getText().toString());
                config.setOffCommand(command2.getText().toString());
                // state entry 0 is "on", entry 1 "off"
                config.setDefaultState(state.getSelectedItemPosition() == 0 ? "on" : "off");
                String label = config.getDefaultState().equals("on") ? config.getOnLabel() : config.getOffLabel();
                if (config.getType() == 1) {
                    activity.loadBackground(toggle, label, toggle.getWidth(), toggle.getHeight());
                } else {
                    toggle.setText(label);
                }
                dialog.dismiss();
                activity.onSettingChanged();
            }
        });
    }
}
