/*
 * Reaches the fragment and the export dialog through its ChoiceListener. The activity it launches
 * is named explicitly by class, so no chooser or intent resolution is involved.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Intent;
import android.view.View;

/**
 * Passes the export text under the "text" extra and closes the export dialog.
 */
class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$ShareTextListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener;

    SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$ShareTextListener(SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.choiceListener.exportPreference.fragment.getActivity(), Utils.class);
        // exportData is read at click time, so it carries whatever the fragment last stored there.
        intent.putExtra("text", this.choiceListener.exportPreference.fragment.exportData);
        this.choiceListener.exportPreference.fragment.startActivity(intent);
        // exportDialogRef is a one-element holder for the dialog, and element 0 must be set before
        // any click reaches this line.
        this.choiceListener.exportDialogRef[0].dismiss();
    }
}
