/*
 * Attaches handlers to the Save and Restore defaults buttons of the UUID dialog once it is shown.
 * It passes this object to both listeners so they share the dialog, the three input fields and the
 * uuids array created by EditUuidClickListener.
 */
package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener implements DialogInterface.OnShowListener {
    final SettingsActivity$SettingsFragment$EditUuidClickListener clickListener;
    final androidx.appcompat.app.AlertDialog dialog;
    final String[] uuids;
    final EditText serialField;
    final EditText serviceField;
    final EditText characteristicField;

    SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener(SettingsActivity$SettingsFragment$EditUuidClickListener clickListener, androidx.appcompat.app.AlertDialog dialog, String[] uuids, EditText serialField, EditText serviceField, EditText characteristicField) {
        this.clickListener = clickListener;
        this.dialog = dialog;
        this.uuids = uuids;
        this.serialField = serialField;
        this.serviceField = serviceField;
        this.characteristicField = characteristicField;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The buttons are looked up here because AlertDialog creates them only on show. Setting a
        // listener on the button itself, rather than through the builder, stops a click from
        // dismissing the dialog automatically, which lets SaveListener keep it open on invalid
        // input.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$SaveListener(this));
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$DefaultsListener(this));
    }
}
