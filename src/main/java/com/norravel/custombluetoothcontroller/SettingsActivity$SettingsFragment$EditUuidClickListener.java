/*
 * Responds to a click on the UUID preference by building and showing a dialog with three text
 * inputs, filled from the stored serial, service and characteristic UUIDs. The builder comes from
 * the fragment. Button behaviour is attached afterwards by ShowListener, which receives the
 * dialog, the fields and the uuids array that SaveListener later overwrites with the edited text.
 */
package com.norravel.custombluetoothcontroller;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

class SettingsActivity$SettingsFragment$EditUuidClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SettingsActivity$SettingsFragment$EditUuidClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final AlertDialog.Builder dialogBuilder = this.fragment.createDialogBuilder(this.fragment.getActivity());
        View view = View.inflate(this.fragment.getActivity(), LayoutIds.uuidDialog, null);
        final EditText serialField = view.findViewById(ViewIds.serialUuidInput);
        final EditText serviceField = view.findViewById(ViewIds.serviceUuidInput);
        final EditText characteristicField = view.findViewById(ViewIds.characteristicUuidInput);
        // The array is read once here and then shared by reference with ShowListener and
        // SaveListener. Missing keys fall back to the same values that DefaultsListener writes.
        final String[] uuids = new String[]{SettingsActivity.preferences.getString("serial_uuid", "00001101-0000-1000-8000-00805F9B34FB"), SettingsActivity.preferences.getString("service_uuid", "0000FFE0-0000-1000-8000-00805F9B34FB"), SettingsActivity.preferences.getString("characteristic_uuid", "0000FFE1-0000-1000-8000-00805F9B34FB")};
        serialField.setText(uuids[0]);
        serviceField.setText(uuids[1]);
        characteristicField.setText(uuids[2]);
        // No click handlers are passed for the buttons here; ShowListener installs them on the
        // positive and neutral buttons after show.
        dialogBuilder.setView(view);
        // The negative button keeps the default dismiss-on-click behaviour, since nothing replaces
        // its listener later.
        dialogBuilder.setPositiveButton(StringIds.save, null).setNegativeButton(StringIds.cancel, null).setNeutralButton(StringIds.restoreDefaults, null);
        final AlertDialog dialog = dialogBuilder.create();
        // The show listener has to be registered before show() so that it runs for this showing.
        dialog.setOnShowListener(new SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener(this, dialog, uuids, serialField, serviceField, characteristicField));
        dialog.show();
        // Returning true reports the preference click as handled.
        return true;
    }
}
