/*
 * Handles the Save button of the UUID edit dialog. It copies the three text fields into the shared
 * uuids array, lets the fragment format them, and checks each one with UUID.fromString. Any
 * invalid field gets an error message and a shake, and the preferences are written and the dialog
 * closed only when all three parse.
 */
package com.norravel.custombluetoothcontroller;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import java.util.UUID;

class SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$SaveListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener showListener;

    SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$SaveListener(SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        showListener.uuids[0] = showListener.serialField.getText().toString();
        showListener.uuids[1] = showListener.serviceField.getText().toString();
        showListener.uuids[2] = showListener.characteristicField.getText().toString();
        // Validation and saving both read the array after this call, so whatever formatUuids
        // leaves in the elements is what gets checked and stored.
        showListener.clickListener.fragment.formatUuids(showListener.uuids);
        // The three checks run independently instead of stopping at the first failure, so a bad
        // service value and a bad characteristic value both get marked in a single press.
        boolean hasError = false;
        try {
            UUID.fromString(showListener.uuids[0]);
        }
        catch (IllegalArgumentException e) {
            showListener.serialField.setError("UUID not valid");
            Utils.shakeView(showListener.serialField);
            hasError = true;
        }
        try {
            UUID.fromString(showListener.uuids[1]);
        }
        catch (IllegalArgumentException e) {
            showListener.serviceField.setError("UUID not valid");
            Utils.shakeView(showListener.serviceField);
            hasError = true;
        }
        try {
            UUID.fromString(showListener.uuids[2]);
        }
        catch (IllegalArgumentException e) {
            showListener.characteristicField.setError("UUID not valid");
            Utils.shakeView(showListener.characteristicField);
            hasError = true;
        }
        // On any error the dialog stays open for correction, because this handler replaced the
        // button's default dismissing behaviour.
        if (!hasError) {
            SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
            editor.putString("serial_uuid", showListener.uuids[0]);
            editor.putString("service_uuid", showListener.uuids[1]);
            editor.putString("characteristic_uuid", showListener.uuids[2]);
            editor.apply();
            showListener.dialog.dismiss();
            Toast.makeText(showListener.clickListener.fragment.getActivity(), "Saved", Toast.LENGTH_SHORT).show();
        }
    }
}
