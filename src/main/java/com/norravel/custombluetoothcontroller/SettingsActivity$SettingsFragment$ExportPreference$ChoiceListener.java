/*
 * Builds an export text holding every stored controller layout and shows it in a dialog, or opens
 * the restore dialog, depending on which item of the backup choice list was tapped. The choice
 * list and the export dialog sit in one-element arrays shared with the preference click listener,
 * so this listener can dismiss the list and publish the export dialog it creates. Export reads
 * each value from SettingsActivity.preferences in a fixed line order. It turns the text's bytes,
 * in the platform default charset, into a positive hex number of at least 40 digits and stores it
 * in the fragment's exportData. The leading '4' makes the first byte nonzero, so no leading bytes
 * are dropped. The restore branch keeps its dialog on the fragment and hands the input field to
 * the dialog's show listener.
 */
package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.math.BigInteger;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

class SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener implements DialogInterface.OnClickListener {
   final SettingsActivity$SettingsFragment$ExportPreferenceListener exportPreference;
   /**
    * One-element holder for the choice list dialog. The preference listener fills it after
    * building this listener, and onClick reads it to dismiss the list.
    */
   final androidx.appcompat.app.AlertDialog[] dialogRef;
   /**
    * One-element holder that this listener fills with the export dialog once that dialog is
    * created.
    */
   final androidx.appcompat.app.AlertDialog[] exportDialogRef;
   SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener(SettingsActivity$SettingsFragment$ExportPreferenceListener exportPreference, androidx.appcompat.app.AlertDialog[] dialogRef, androidx.appcompat.app.AlertDialog[] exportDialogRef) {
       this.exportPreference = exportPreference;
       this.dialogRef = dialogRef;
       this.exportDialogRef = exportDialogRef;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Closes the choice list first, so it does not stay open behind either dialog opened below.
      dialogRef[0].dismiss();
      // Item index 0 exports; any other index opens the restore dialog.
      if (which == 0) {
         SettingsActivity.SettingsFragment fragment = exportPreference.fragment;
         androidx.appcompat.app.AlertDialog.Builder dialogBuilder = fragment.createDialogBuilder(fragment.getActivity());
         dialogBuilder.setPositiveButton("Done", null);
         // The screen size in pixels supplies the default layout width and height for controllers
         // that never saved one.
         Display display = fragment.requireActivity().getWindowManager().getDefaultDisplay();
         DisplayMetrics metrics = new DisplayMetrics();
         display.getMetrics(metrics);
         SharedPreferences preferences = SettingsActivity.preferences;
         // The text opens with the line "4", then the controller count. Each record below starts
         // with its own newline instead of ending with one, so records join without blank lines.
         StringBuilder data = new StringBuilder("4\n");
         // Defaults to one controller when no count was stored.
         int controllerCount = preferences.getInt("number_of_controllers", 1);
         data.append(controllerCount);
         data.append('\n');

         for(int controller = 0; controller < controllerCount; ++controller) {
            String prefix;
            // Controller 0 uses unprefixed keys, while controller 2, for example, reads keys such
            // as "controller_2_layout_width".
            if (controller == 0) {
               prefix = "";
            } else {
               StringBuilder prefixBuilder = new StringBuilder();
               prefixBuilder.append("controller_");
               prefixBuilder.append(controller);
               prefixBuilder.append("_");
               prefix = prefixBuilder.toString();
            }

            // Blocks of consecutive controllers are split by a newline, because the block before
            // ends without one.
            if (controller > 0) {
               data.append('\n');
            }

            // Fixed header of each controller: size, six element counts, three serial flags, total
            // slider levels, orientation and name, one per line.
            data.append(preferences.getInt(prefix + "layout_width", metrics.widthPixels));
            data.append('\n');
            data.append(preferences.getInt(prefix + "layout_height", metrics.heightPixels));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfButtons", 0));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfToggles", 0));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfSliders", 0));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfJoySticks", 0));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfAmbilWarnas", 0));
            data.append('\n');
            data.append(preferences.getInt(prefix + "noOfGauges", 0));
            data.append('\n');
            data.append(preferences.getBoolean(prefix + "serialIn", false));
            data.append('\n');
            data.append(preferences.getBoolean(prefix + "serialOut", false));
            data.append('\n');
            data.append(preferences.getBoolean(prefix + "serialOut_sendButton", false));
            data.append('\n');
            // A stored total is written as is. Otherwise the total is summed from each slider's
            // level count; two sliders with 3 and 5 levels give 8.
            if (preferences.contains(prefix + "totalNoOfSlidersLevels")) {
               data.append(preferences.getInt(prefix + "totalNoOfSlidersLevels", 0));
               data.append('\n');
            } else {
               int totalLevels = 0;

               for(int slider = 0; slider < preferences.getInt(prefix + "noOfSliders", 0); ++slider) {
                  StringBuilder keyBuilder = new StringBuilder();
                  keyBuilder.append(prefix);
                  keyBuilder.append("slider_");
                  keyBuilder.append(slider);
                  keyBuilder.append("_");
                  totalLevels += preferences.getInt(keyBuilder.toString() + "noOfLevels", 0);
               }

               data.append(totalLevels);
               data.append('\n');
            }

            data.append(preferences.getString(prefix + "orientation", "portrait"));
            data.append('\n');
            // The name key is always numbered, even for controller 0 whose other keys carry no
            // prefix. It defaults to a 1-based label such as "Controller 1".
            data.append(preferences.getString("controller_" + controller + "_name", "Controller " + (controller + 1)));

            // Each button record is thirteen lines; the loop bound re-reads noOfButtons from
            // preferences on every pass.
            for(int button = 0; button < preferences.getInt(prefix + "noOfButtons", 0); ++button) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("button_");
               keyBuilder.append(button);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "height", 0));
               data.append('\n');
               data.append(preferences.getFloat(key + "textSize", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "textColor", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "buttonColor", 0));
               data.append('\n');
               data.append(preferences.getString(key + "buttonShape", "square"));
               data.append('\n');
               data.append(preferences.getInt(key + "commandType", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "onButtonType", 0));
               data.append('\n');
               data.append(preferences.getString(key + "command1", ""));
               data.append('\n');
               data.append(preferences.getString(key + "command2", ""));
               data.append('\n');
               data.append(preferences.getString(key + "onButton", ""));
            }

            // Each toggle record is fifteen lines, ending with the command type.
            for(int toggle = 0; toggle < preferences.getInt(prefix + "noOfToggles", 0); ++toggle) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("toggle_");
               keyBuilder.append(toggle);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "height", 0));
               data.append('\n');
               data.append(preferences.getFloat(key + "textSize", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "textColor", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "buttonColor", 0));
               data.append('\n');
               data.append(preferences.getString(key + "toggleShape", "square"));
               data.append('\n');
               // The def, onCommand and offCommand values fall back to a key form without the
               // underscore before the field, such as "toggle_0def" when "toggle_0_def" is absent,
               // and then to an empty string.
               data.append(preferences.getString(key + "def", preferences.getString(prefix + "toggle_" + toggle + "def", "")));
               data.append('\n');
               data.append(preferences.getInt(key + "onToggleType", 0));
               data.append('\n');
               data.append(preferences.getString(key + "onCommand", preferences.getString(prefix + "toggle_" + toggle + "onCommand", "")));
               data.append('\n');
               data.append(preferences.getString(key + "offCommand", preferences.getString(prefix + "toggle_" + toggle + "offCommand", "")));
               data.append('\n');
               data.append(preferences.getString(key + "onText", ""));
               data.append('\n');
               data.append(preferences.getString(key + "offText", ""));
               data.append('\n');
               data.append(preferences.getInt(key + "commandType", 0));
            }

            // Each slider record has eleven fixed lines followed by one line per level command.
            for(int slider = 0; slider < preferences.getInt(prefix + "noOfSliders", 0); ++slider) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("slider_");
               keyBuilder.append(slider);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "height", 0));
               data.append('\n');
               // The default thumb colour is resolved from the app's colour resource through the
               // activity.
               data.append(preferences.getInt(key + "thumbColor", androidx.core.content.ContextCompat.getColor(fragment.requireActivity(), ColorIds.sliderThumbDefault)));
               data.append('\n');
               data.append(preferences.getInt(key + "trailColor", Color.WHITE));
               data.append('\n');
               data.append(preferences.getInt(key + "noOfLevels", 0));
               data.append('\n');
               data.append(preferences.getBoolean(key + "sendOnRelease", false));
               data.append('\n');
               data.append(preferences.getInt(key + "orientation", 1));
               data.append('\n');
               data.append(preferences.getBoolean(key + "valueIndicator", false));
               data.append('\n');
               data.append(preferences.getInt(key + "valueIndicatorColor", Color.GRAY));
               data.append('\n');

               // Level commands are joined by newlines with none after the last, so three levels
               // add "a\nb\nc". Each command falls back to a key such as "slider_0_command2",
               // which has no underscore before the level.
               for(int level = 0; level < preferences.getInt(key + "noOfLevels", 0); ++level) {
                  data.append(preferences.getString(key + "command_" + level, preferences.getString(prefix + "slider_" + slider + "_command" + level, "")));
                  int nextLevel = level + 1;
                  StringBuilder separator;
                  if (nextLevel != preferences.getInt(key + "noOfLevels", 0)) {
                     separator = new StringBuilder();
                     separator.append("");
                     separator.append('\n');
                  } else {
                     separator = new StringBuilder();
                     separator.append("");
                     separator.append("");
                  }

                  data.append(separator.toString());
               }
            }

            // Each joystick record has eight fixed lines, 24 angle commands each followed by a
            // newline, then 11 power commands with no newline after the last: 43 lines in all.
            for(int joystick = 0; joystick < preferences.getInt(prefix + "noOfJoySticks", 0); ++joystick) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("joystick_");
               keyBuilder.append(joystick);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "size", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "buttonColor", Color.RED));
               data.append('\n');
               data.append(preferences.getInt(key + "padColor", Color.WHITE));
               data.append('\n');
               data.append(preferences.getBoolean(key + "sendOnRelease", false));
               data.append('\n');
               data.append(preferences.getBoolean(key + "valueIndicator", false));
               data.append('\n');
               data.append(preferences.getInt(key + "valueIndicatorColor", Color.GRAY));
               data.append('\n');

               // The counts 24 and 11 are fixed regardless of which keys exist, so a missing
               // command exports as an empty line.
               for(int angle = 0; angle < 24; ++angle) {
                  data.append(preferences.getString(key + "angleCommand_" + angle + "_command", ""));
                  data.append('\n');
               }

               for(int power = 0; power < 11; ++power) {
                  data.append(preferences.getString(key + "powerCommand_" + power + "_command", ""));
                  StringBuilder separator;
                  if (power != 10) {
                     separator = new StringBuilder();
                     separator.append("");
                     separator.append('\n');
                  } else {
                     separator = new StringBuilder();
                     separator.append("");
                     separator.append("");
                  }

                  data.append(separator.toString());
               }
            }

            for(int ambilWarna = 0; ambilWarna < preferences.getInt(prefix + "noOfAmbilWarnas", 0); ++ambilWarna) {
               String prefixText;
               String suffixText;
               // When a prefix key exists, the stored prefix and suffix are written. Otherwise the
               // prefix comes from the hash flag: "#" when the flag is true or missing, empty when
               // it is false. In that case the suffix is empty.
               if (preferences.contains(prefix + "ambilwarna_" + ambilWarna + "_prefix")) {
                  StringBuilder keyBuilder = new StringBuilder();
                  keyBuilder.append(prefix);
                  keyBuilder.append("ambilwarna_");
                  keyBuilder.append(ambilWarna);
                  keyBuilder.append("_");
                  String key = keyBuilder.toString();
                  StringBuilder prefixKey = new StringBuilder();
                  prefixKey.append(key);
                  prefixKey.append("prefix");
                  String storedPrefix = preferences.getString(prefixKey.toString(), "");
                  StringBuilder suffixKey = new StringBuilder();
                  suffixKey.append(key);
                  suffixKey.append("suffix");
                  suffixText = preferences.getString(suffixKey.toString(), "");
                  prefixText = storedPrefix;
               } else {
                  StringBuilder keyBuilder = new StringBuilder();
                  keyBuilder.append(prefix);
                  keyBuilder.append("ambilwarna_");
                  keyBuilder.append(ambilWarna);
                  keyBuilder.append("_");
                  String key = keyBuilder.toString();
                  StringBuilder hashKey = new StringBuilder();
                  hashKey.append(key);
                  hashKey.append("hash");
                  String hashPrefix;
                  if (preferences.getBoolean(hashKey.toString(), true)) {
                     hashPrefix = "#";
                  } else {
                     hashPrefix = "";
                  }

                  suffixText = "";
                  prefixText = hashPrefix;
               }

               // Each colour picker record is nine lines. Width and height default to 280 and 245
               // dp, converted to pixels by the fragment.
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("ambilwarna_");
               keyBuilder.append(ambilWarna);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", fragment.dpToPx(280)));
               data.append('\n');
               data.append(preferences.getInt(key + "height", fragment.dpToPx(245)));
               data.append('\n');
               data.append(preferences.getBoolean(key + "supportsAlpha", false));
               data.append('\n');
               data.append(preferences.getBoolean(key + "colorIndicator", true));
               data.append('\n');
               data.append(preferences.getBoolean(key + "sendOnRelease", false));
               data.append('\n');
               data.append(prefixText);
               data.append('\n');
               data.append(suffixText);
            }

            // Each gauge record is twenty-three lines, ending with the animation flag; its
            // defaults describe a 0 to 100 scale split at 75%, 90% and 100%.
            for(int gauge = 0; gauge < preferences.getInt(prefix + "noOfGauges", 0); ++gauge) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("gauge_");
               keyBuilder.append(gauge);
               keyBuilder.append("_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "size", fragment.dpToPx(250)));
               data.append('\n');
               data.append(preferences.getFloat(key + "textSizeFactor", 1.0F));
               data.append('\n');
               data.append(preferences.getString(key + "unit", "km/h"));
               data.append('\n');
               data.append(preferences.getFloat(key + "minValue", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "maxValue", 100.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "decimalPlaces", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "ticks", 11));
               data.append('\n');
               data.append(preferences.getInt(key + "marks", 19));
               data.append('\n');
               data.append(preferences.getString(key + "prefix", "gpre"));
               data.append('\n');
               data.append(preferences.getString(key + "suffix", "gsuf"));
               data.append('\n');
               data.append(preferences.getFloat(key + "section1Percent", 0.75F));
               data.append('\n');
               data.append(preferences.getFloat(key + "section2Percent", 0.9F));
               data.append('\n');
               data.append(preferences.getFloat(key + "section3Percent", 1.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "section1Color", Color.GREEN));
               data.append('\n');
               data.append(preferences.getInt(key + "section2Color", Color.YELLOW));
               data.append('\n');
               data.append(preferences.getInt(key + "section3Color", Color.RED));
               data.append('\n');
               data.append(preferences.getInt(key + "pinColor", Color.GRAY));
               data.append('\n');
               data.append(preferences.getInt(key + "needleColor", Color.BLUE));
               data.append('\n');
               data.append(preferences.getInt(key + "marksColor", Color.GRAY));
               data.append('\n');
               data.append(preferences.getInt(key + "textColor", Color.GRAY));
               data.append('\n');
               data.append(preferences.getBoolean(key + "animated", true));
            }

            // The seven serial input lines appear only when that controller's serialIn flag is
            // set, so a reader must check the header flag to know whether they follow.
            if (preferences.getBoolean(prefix + "serialIn", false)) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("serialIn_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "height", 0));
               data.append('\n');
               data.append(preferences.getFloat(key + "textSize", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "textColor", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "backgroundColor", 0));
            }

            // Five serial output lines are written. Three send button lines follow only when both
            // serialOut and serialOut_sendButton are set; the send button flag on its own adds
            // nothing.
            if (preferences.getBoolean(prefix + "serialOut", false)) {
               data.append('\n');
               StringBuilder keyBuilder = new StringBuilder();
               keyBuilder.append(prefix);
               keyBuilder.append("serialOut_");
               String key = keyBuilder.toString();
               data.append(preferences.getFloat(key + "x", 0.0F));
               data.append('\n');
               data.append(preferences.getFloat(key + "y", 0.0F));
               data.append('\n');
               data.append(preferences.getInt(key + "width", 0));
               data.append('\n');
               data.append(preferences.getInt(key + "height", 0));
               data.append('\n');
               data.append(preferences.getFloat(key + "textSize", 0.0F));
               if (preferences.getBoolean(prefix + "serialOut_sendButton", false)) {
                  data.append('\n');
                  StringBuilder sendKeyBuilder = new StringBuilder();
                  sendKeyBuilder.append(prefix);
                  sendKeyBuilder.append("serialOutSend_");
                  String sendKey = sendKeyBuilder.toString();
                  data.append(preferences.getFloat(sendKey + "x", 0.0F));
                  data.append('\n');
                  data.append(preferences.getFloat(sendKey + "y", 0.0F));
                  data.append('\n');
                  data.append(preferences.getInt(sendKey + "size", 0));
               }
            }
         }

         // The export code is the serialized layout data as a hex string
         fragment.exportData = String.format("%040x", new BigInteger(1, data.toString().getBytes()));
         // The view is inflated without a parent because it is handed to the dialog builder.
         View view = LayoutInflater.from(fragment.getActivity()).inflate(LayoutIds.exportDialog, null);
         Button copyButton = view.findViewById(ViewIds.exportCopyButton);
         Button shareButton = view.findViewById(ViewIds.exportShareButton);
         // Both button listeners receive this listener, which gives them a route to the fragment
         // through exportPreference and to exportDialogRef.
         copyButton.setOnClickListener(new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$ShareTextListener(this));
         shareButton.setOnClickListener(new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$CreateDocumentListener(this));
         dialogBuilder.setView(view);
         // Stored in the shared holder so code holding the same array can reach the export dialog
         // after it is shown.
         exportDialogRef[0] = dialogBuilder.create();
         exportDialogRef[0].show();
      } else {
         SettingsActivity.SettingsFragment fragment = exportPreference.fragment;
         androidx.appcompat.app.AlertDialog.Builder dialogBuilder = fragment.createDialogBuilder(fragment.getActivity());
         View view = LayoutInflater.from(fragment.getActivity()).inflate(LayoutIds.restoreDialog, null);
         EditText input = view.findViewById(ViewIds.restoreInput);
         Button restoreButton = view.findViewById(ViewIds.restoreButton);
         input.setHintTextColor(Color.GRAY);
         // The button inside the restore layout gets its own listener, separate from the dialog's
         // built-in buttons.
         restoreButton.setOnClickListener(new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$OpenDocumentListener(this));
         dialogBuilder.setView(view);
         // The positive "Restore" button gets a null listener here; the show listener set below
         // receives the input field.
         dialogBuilder.setNegativeButton(fragment.getString(StringIds.restoreDialogNegative), null).setPositiveButton("Restore", null);
         // Kept on the fragment instead of a local holder, so other fragment code can reach the
         // restore dialog after this call returns.
         fragment.restoreDialog = dialogBuilder.create();
         fragment.restoreDialog.setOnShowListener(new SettingsActivity$SettingsFragment$ExportPreference$ChoiceListener$RestoreDialogShowListener(this, input));
         fragment.restoreDialog.show();
      }
   }
}
