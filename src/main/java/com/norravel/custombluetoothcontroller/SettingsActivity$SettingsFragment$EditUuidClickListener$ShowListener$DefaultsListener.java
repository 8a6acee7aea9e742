/*
 * Writes fixed default values for the three stored UUID settings when the neutral button of the
 * UUID edit dialog is pressed. It then closes that dialog and shows a short toast, reaching both
 * through the ShowListener that installed it.
 */
package com.norravel.custombluetoothcontroller;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

class SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$DefaultsListener implements View.OnClickListener {
    final SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener showListener;

    SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener$DefaultsListener(SettingsActivity$SettingsFragment$EditUuidClickListener$ShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
        // These three strings match the fallbacks EditUuidClickListener passes to getString, so
        // restoring gives the same values as never having saved.
        editor.putString("serial_uuid", "00001101-0000-1000-8000-00805F9B34FB");
        editor.putString("service_uuid", "0000FFE0-0000-1000-8000-00805F9B34FB");
        editor.putString("characteristic_uuid", "0000FFE1-0000-1000-8000-00805F9B34FB");
        editor.apply();
        showListener.dialog.dismiss();
        Toast.makeText(showListener.clickListener.fragment.getActivity(), "Defaults restored", Toast.LENGTH_SHORT).show();
    }
}
