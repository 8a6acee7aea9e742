/*
 * Opens the system document picker to create a plain-text file, suggesting
 * custom_bluetooth_controller.txt as the name, when the user picks file export in the export
 * dialog.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Intent;
import android.view.View;

class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$CreateDocumentListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener;

    SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$CreateDocumentListener(SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/plain").putExtra("android.intent.extra.TITLE", "custom_bluetooth_controller.txt");
        // The result returns to the fragment with request code 205, which is the only thing that
        // separates it from the 206 request sent by OpenDocumentListener.
        this.choiceListener.exportPreference.fragment.startActivityForResult(intent, 205);
        // The export dialog closes now, before the picker returns a result.
        this.choiceListener.exportDialogRef[0].dismiss();
    }
}
