/*
 * Lists help topics and, when a row is tapped, opens a dialog in the current theme with that row's
 * help message.
 */
package com.norravel.custombluetoothcontroller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "green" is the default; the same value picks both the activity theme and the dialog
        // style.
        String theme = preferences.getString("theme", "green");
        setTheme(theme.equals("green") ? StyleIds.theme_green : theme.equals("dark") ? StyleIds.theme_dark :StyleIds.theme_default);
        setContentView(LayoutIds.activity_help);
        ListView listView = findViewById(ViewIds.help_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this, theme.equals("green") ? StyleIds.dialog_green : theme.equals("dark") ? StyleIds.dialog_dark : StyleIds.dialog_default);
                // Positions 0 to 8 map to the nine help messages; any other position leaves the
                // dialog with no message, only the OK button.
                switch (position) {
                    case 0:
                        builder.setMessage(StringIds.help_message_0);
                        break;
                    case 1:
                        builder.setMessage(StringIds.help_message_1);
                        break;
                    case 2:
                        builder.setMessage(StringIds.help_message_2);
                        break;
                    case 3:
                        builder.setMessage(StringIds.help_message_3);
                        break;
                    case 4:
                        builder.setMessage(StringIds.help_message_4);
                        break;
                    case 5:
                        builder.setMessage(StringIds.help_message_5);
                        break;
                    case 6:
                        builder.setMessage(StringIds.help_message_6);
                        break;
                    case 7:
                        builder.setMessage(StringIds.help_message_7);
                        break;
                    case 8:
                        builder.setMessage(StringIds.help_message_8);
                        break;
                }
                // With a null listener, the OK button just dismisses the dialog.
                builder.setPositiveButton(StringIds.dialog_ok, null);
                builder.create().show();
            }
        });
    }
}
