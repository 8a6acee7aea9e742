package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the Set button of a button's commands dialog: the order and both commands go into the
 * button's config. In the repeat order the second command is the interval, so Set keeps the dialog
 * open while it is empty.
 */
class ButtonCommandShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog dialog;
    final Spinner order;
    final int index;
    final EditText command1;
    final EditText command2;

    ButtonCommandShowListener(SetupActivity activity, AlertDialog dialog, Spinner order, int index, EditText command1, EditText command2) {
        this.activity = activity;
        this.dialog = dialog;
        this.order = order;
        this.index = index;
        this.command1 = command1;
        this.command2 = command2;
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
                ControlButtonConfig config = activity.buttons.get(index);
                config.setOrder(order.getSelectedItemPosition());
                config.setCommand1(command1.getText().toString());
                config.setCommand2(command2.getText().toString());
                dialog.dismiss();
                activity.onSettingChanged();
            }
        });
    }
}
