package com.norravel.custombluetoothcontroller;

import androidx.preference.Preference;

import res.DialogStringIds;

/**
 * Opens the backup-options list when the preference is clicked. The list offers export at index 0;
 * other indexes lead to restore.
 */
class SettingsActivity$SettingsFragment$ExportPreferenceListener implements Preference.d_2 {
   final SettingsActivity.SettingsFragment fragment;
   SettingsActivity$SettingsFragment$ExportPreferenceListener(SettingsActivity.SettingsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public boolean a(Preference preference) {
      // One-element arrays let the item listener be created before the dialogs exist. dialogRef is
      // filled just below, before show().
      androidx.appcompat.app.b_2[] dialogRef = new androidx.appcompat.app.b_2[1];
      androidx.appcompat.app.b_2.a_2 builder = fragment.createDialogBuilder(fragment.p());
      androidx.appcompat.app.b_2[] exportDialogRef = new androidx.appcompat.app.b_2[1];
      builder.l("Cancel", null);
      builder.g(DialogStringIds.backupOptions, new SettingsActivity$SettingsFragment$ExportPreferenceListener$ExportDialogListener(this, dialogRef, exportDialogRef));
      dialogRef[0] = builder.a();
      dialogRef[0].show();
      return true;
   }
}
