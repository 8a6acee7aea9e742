/*
 * Handles the positive button of the restore dialog by passing the typed text to the fragment's
 * restoreSettings.
 */
package com.norravel.custombluetoothcontroller;

import android.view.View;

class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener$RestoreClickListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener showListener;

    SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener$RestoreClickListener(SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        // Empty input does nothing. This handler never dismisses the dialog itself, because it
        // replaced the button's default listener.
        if (!this.showListener.input.getText().toString().isEmpty()) {
            this.showListener.choiceListener.exportPreference.fragment.restoreSettings(this.showListener.input.getText().toString());
        }
    }
}
