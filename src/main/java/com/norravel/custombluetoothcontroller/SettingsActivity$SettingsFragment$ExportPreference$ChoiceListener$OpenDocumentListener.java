/*
 * Launches the system picker to open an existing plain-text document, with the result returned to
 * the fragment under request code 206.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Intent;
import android.view.View;

class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$OpenDocumentListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener;

    SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$OpenDocumentListener(SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE").setType("text/plain");
        // Unlike the create path, this does not dismiss the export dialog, so it stays open while
        // the picker runs.
        this.choiceListener.exportPreference.fragment.startActivityForResult(intent, 206);
    }
}
