/*
 * Opens the backup choice list when the export preference is tapped. The choice listener gets two
 * one-element arrays, so it can reach the list dialog, which is created only afterwards, and share
 * the export dialog it builds.
 */
package com.norravel.custombluetoothcontroller;

import androidx.preference.Preference;

import res.DialogStringIds;

class SettingsActivity$SettingsFragment$ExportPreferenceListener implements Preference.OnPreferenceClickListener {
   final SettingsActivity.SettingsFragment fragment;
   SettingsActivity$SettingsFragment$ExportPreferenceListener(SettingsActivity.SettingsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public boolean onPreferenceClick(Preference preference) {
      androidx.appcompat.app.AlertDialog[] dialogRef = new androidx.appcompat.app.AlertDialog[1];
      androidx.appcompat.app.AlertDialog.Builder builder = fragment.createDialogBuilder(fragment.getActivity());
      androidx.appcompat.app.AlertDialog[] exportDialogRef = new androidx.appcompat.app.AlertDialog[1];
      builder.setNegativeButton("Cancel", null);
      builder.setItems(DialogStringIds.backupOptions, new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener(this, dialogRef, exportDialogRef));
      dialogRef[0] = builder.create();
      dialogRef[0].show();
      // Returning true marks the click as handled.
      return true;
   }
}
