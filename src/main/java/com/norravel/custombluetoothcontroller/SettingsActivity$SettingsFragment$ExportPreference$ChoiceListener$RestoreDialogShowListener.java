/*
 * Once the restore dialog is shown, replaces its positive button's listener with
 * RestoreClickListener, giving that listener the input field that holds the text to restore.
 */
package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener implements DialogInterface.OnShowListener {
    final SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener;
    final EditText input;

    SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener(SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener, EditText input) {
        this.choiceListener = choiceListener;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button is taken from fragment.restoreDialog rather than from the dialogInterface
        // argument, so that field must already point to the dialog being shown when onShow runs.
        this.choiceListener.exportPreference.fragment.restoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener$RestoreClickListener(this));
    }
}
