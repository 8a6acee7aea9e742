/*
 * Acts on the edit and delete entries of a controller row's popup menu. Edit only marks the row in
 * the shared EditableListAdapter. Delete removes the name from the in-memory list, fixes the
 * adapter's selected and edited indices, and renumbers the stored configuration of every later
 * controller down by one in SharedPreferences. Controller 0 keeps its keys unprefixed and
 * controller n uses "controller_n_". All writes go through one editor that is applied only at the
 * end. Reads come from the live preferences, so none of this editor's pending puts are visible
 * while values are being copied.
 */
package com.norravel.custombluetoothcontroller;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import resources.ColorIds;
import resources.ViewIds;

class ControllerMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    
    final ControllerItemLongClickListener listener;
    /**
     * Row index captured when the menu was opened; every index fix-up below is measured against
     * it.
     */
    final int position;
    /**
     * The pressed row view, which is reused when the row is re-bound for editing.
     */
    final View view;
    
    ControllerMenuItemClickListener(ControllerItemLongClickListener listener, int position, View view){
        this.listener = listener;
        this.position = position;
        this.view = view;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem menuItem){
        // Ids other than editItem and deleteItem do nothing, but the click is still reported as
        // handled.
        int id = menuItem.getItemId();
        if(id == ViewIds.editItem){
         	// The edit state is set before the re-bind so the adapter sees which row and which
         	// starting text to show.
         	listener.adapter.editPosition = position;
            listener.adapter.editText = (String) listener.controllers.get(position);
            // Asks the adapter to re-bind the pressed row view in place, using the dialog's root
            // view as the parent, instead of waiting for a full list refresh.
            listener.adapter.getView(position, view, (ViewGroup) listener.view);
        }else if(id == ViewIds.deleteItem){
            // Every preference change made by a delete is collected here and only reaches the
            // preferences at apply() near the end.
            SharedPreferences.Editor editor = listener.activity.prefs.edit();
            // Keeps the stored default pointing at the same controller. If the default itself is
            // deleted it becomes -1 (none). If it sits after the deleted row it moves down, e.g.
            // default 3, delete 1 gives 2. A default before the row needs no change and nothing is
            // written.
            if(listener.adapter.selectedPosition == position){
                listener.adapter.selectedPosition = -1;
                editor.putInt("default_controller", -1);
            }else if(listener.adapter.selectedPosition > position){
                listener.adapter.selectedPosition--;
                editor.putInt("default_controller", listener.adapter.selectedPosition);
            }
            // After removal the list is one shorter and every later name has shifted down one
            // index, which the loop below mirrors in the preferences.
            listener.controllers.remove(position);
            // An editPosition of -1 means no row is being edited. Deleting the edited row resets
            // the edit state. An edited row after the deleted one follows it down by one.
            if(listener.adapter.editPosition != -1){
                if(listener.adapter.editPosition == position){
                    listener.adapter.reset();
                }else if(listener.adapter.editPosition > position){
                    listener.adapter.editPosition--;
                }
            }
            // Refreshes the visible list from the already-shortened in-memory list before the
            // preferences are rewritten.
            listener.adapter.notifyDataSetChanged();
            // An editor applies its removals before its puts, so when a later controller's name is
            // copied into this key inside the loop, that put still takes effect.
            editor.remove("controller_" + position + "_name");
            // Stores the new count, which is the shortened list size.
            editor.putInt("number_of_controllers", listener.controllers.size());
            // Passes the deleted controller's own key prefix to Utils.clearConfigPreferences;
            // position 0 maps to the empty prefix used by controller 0.
            Utils.clearConfigPreferences(((position == 0) ? "" : "controller_" + position + "_"), listener.activity.prefs);
            // Shifts each later controller down one slot. Example: with 4 controllers, deleting
            // index 1 leaves size 3, so i runs 1 and 2, copying controller 2 into 1 and controller
            // 3 into 2.
            for(int i = position; i < listener.controllers.size(); i++){
                // A source without a stored name gets "Controller " + (i+1), the default the
                // chooser uses for index i, so unnamed controllers are renumbered to match their
                // new slot.
                editor.putString("controller_" + i + "_name", listener.activity.prefs.getString("controller_" + (i+1) + "_name", "Controller " + (i+1)));
                String sourcePrefix = "controller_" + (i+1) + "_";
                // The target for slot 0 is the unprefixed key set; every other slot keeps the
                // "controller_i_" form.
                String targetPrefix = ((i == 0) ? "" : "controller_" + i + "_");
                editor.putString(targetPrefix + "orientation", listener.activity.prefs.getString(sourcePrefix + "orientation", "portrait"));
                // The current display size is used as the default layout width and height when the
                // source controller has none stored.
                DisplayMetrics metrics = new DisplayMetrics();
                listener.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                editor.putInt(targetPrefix + "layout_width", listener.activity.prefs.getInt(sourcePrefix + "layout_width", metrics.widthPixels));
                editor.putInt(targetPrefix + "layout_height", listener.activity.prefs.getInt(sourcePrefix + "layout_height", metrics.heightPixels));
                // Element counts are copied first. Each loop below is bounded by the source count,
                // so the target ends up with exactly the indices 0..count-1 for each element type.
                editor.putInt(targetPrefix + "noOfButtons", listener.activity.prefs.getInt(sourcePrefix + "noOfButtons", 0));
                editor.putInt(targetPrefix + "noOfToggles", listener.activity.prefs.getInt(sourcePrefix + "noOfToggles", 0));
                editor.putInt(targetPrefix + "noOfSliders", listener.activity.prefs.getInt(sourcePrefix + "noOfSliders", 0));
                editor.putInt(targetPrefix + "noOfJoySticks", listener.activity.prefs.getInt(sourcePrefix + "noOfJoySticks", 0));
                editor.putInt(targetPrefix + "noOfAmbilWarnas", listener.activity.prefs.getInt(sourcePrefix + "noOfAmbilWarnas", 0));
                editor.putInt(targetPrefix + "noOfGauges", listener.activity.prefs.getInt(sourcePrefix + "noOfGauges", 0));
                // Each button's position, size, text and colours, shape and command types are
                // copied. Missing sizes default to 100dp square, text size to 42 and shape to
                // "square".
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfButtons", 0); j++){
                    editor.putFloat(targetPrefix + "button_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "button_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "button_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "button_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "button_" + j + "_width", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_width", listener.activity.dpToPx(100)));
                    editor.putInt(targetPrefix + "button_" + j + "_height", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_height", listener.activity.dpToPx(100)));
                    editor.putFloat(targetPrefix + "button_" + j + "_textSize", listener.activity.prefs.getFloat(sourcePrefix + "button_" + j + "_textSize", 42));
                    editor.putInt(targetPrefix + "button_" + j + "_textColor", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_textColor", Color.BLUE));
                    editor.putInt(targetPrefix + "button_" + j + "_buttonColor", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_buttonColor", Color.parseColor("#E0E0E0")));
                    editor.putString(targetPrefix + "button_" + j + "_buttonShape", listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_buttonShape", "square"));
                    editor.putInt(targetPrefix + "button_" + j + "_commandType", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_commandType", 0));
                    editor.putInt(targetPrefix + "button_" + j + "_onButtonType", listener.activity.prefs.getInt(sourcePrefix + "button_" + j + "_onButtonType", 0));
                    // Command and on-button strings are copied only when the source has them, so a
                    // missing key stays missing on the target rather than getting a default.
                    if(listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_command1", null) != null) editor.putString(targetPrefix + "button_" + j + "_command1", listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_command1", null));
                    if(listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_command2", null) != null) editor.putString(targetPrefix + "button_" + j + "_command2", listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_command2", null));
                    if(listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_onButton", null) != null) editor.putString(targetPrefix + "button_" + j + "_onButton", listener.activity.prefs.getString(sourcePrefix + "button_" + j + "_onButton", null));
                }
                // Toggles are copied the same way, with defaults of 100x50dp, black text, "square"
                // shape and "off" as the default state. Their four optional command and label
                // strings are copied only when present.
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfToggles", 0); j++){
                    editor.putFloat(targetPrefix + "toggle_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "toggle_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "toggle_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "toggle_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "toggle_" + j + "_width", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_width", listener.activity.dpToPx(100)));
                    editor.putInt(targetPrefix + "toggle_" + j + "_height", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_height", listener.activity.dpToPx(50)));
                    editor.putFloat(targetPrefix + "toggle_" + j + "_textSize", listener.activity.prefs.getFloat(sourcePrefix + "toggle_" + j + "_textSize", 42));
                    editor.putInt(targetPrefix + "toggle_" + j + "_textColor", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_textColor", Color.BLACK));
                    editor.putInt(targetPrefix + "toggle_" + j + "_buttonColor", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_buttonColor", Color.parseColor("#E0E0E0")));
                    editor.putString(targetPrefix + "toggle_" + j + "_toggleShape", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_toggleShape", "square"));
                    editor.putString(targetPrefix + "toggle_" + j + "_def", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_def", "off"));
                    editor.putInt(targetPrefix + "toggle_" + j + "_onToggleType", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_onToggleType", 0));
                    editor.putInt(targetPrefix + "toggle_" + j + "_commandType", listener.activity.prefs.getInt(sourcePrefix + "toggle_" + j + "_commandType", 0));
                    if(listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_onCommand", null) != null) editor.putString(targetPrefix + "toggle_" + j + "_onCommand", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_onCommand", null));
                    if(listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_offCommand", null) != null) editor.putString(targetPrefix + "toggle_" + j + "_offCommand", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_offCommand", null));
                    if(listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_onText", null) != null) editor.putString(targetPrefix + "toggle_" + j + "_onText", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_onText", null));
                    if(listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_offText", null) != null) editor.putString(targetPrefix + "toggle_" + j + "_offText", listener.activity.prefs.getString(sourcePrefix + "toggle_" + j + "_offText", null));
                }
                // Sum of the level counts of all copied sliders, written once after the loop.
                int sliderLevels = 0;
                // Missing slider sizes default to 100x20dp, missing levels to 10, and missing
                // orientation to 1. Both thumb and trail colours fall back to
                // ColorIds.sliderDefault.
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfSliders", 0); j++){
                    editor.putFloat(targetPrefix + "slider_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "slider_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "slider_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "slider_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "slider_" + j + "_width", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_width", listener.activity.dpToPx(100)));
                    editor.putInt(targetPrefix + "slider_" + j + "_height", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_height", listener.activity.dpToPx(20)));
                    editor.putInt(targetPrefix + "slider_" + j + "_thumbColor", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_thumbColor", ContextCompat.getColor(listener.activity, ColorIds.sliderDefault)));
                    editor.putInt(targetPrefix + "slider_" + j + "_trailColor", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_trailColor", ContextCompat.getColor(listener.activity, ColorIds.sliderDefault)));
                    editor.putInt(targetPrefix + "slider_" + j + "_noOfLevels", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_noOfLevels", 10));
                    editor.putBoolean(targetPrefix + "slider_" + j + "_sendOnRelease", listener.activity.prefs.getBoolean(sourcePrefix + "slider_" + j + "_sendOnRelease", false));
                    editor.putBoolean(targetPrefix + "slider_" + j + "_valueIndicator", listener.activity.prefs.getBoolean(sourcePrefix + "slider_" + j + "_valueIndicator", false));
                    editor.putInt(targetPrefix + "slider_" + j + "_valueIndicatorColor", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_valueIndicatorColor", Color.GRAY));
                    editor.putInt(targetPrefix + "slider_" + j + "_orientation", listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_orientation", 1));
                    // Per-level commands are walked using the source's level count, so a slider
                    // with 10 levels copies command slots 0..9.
                    for(int k = 0; k < listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_noOfLevels", 10); k++){
                        // Looks up "_command_k" first and falls back to the key without the
                        // underscore, "_commandk". Whichever is found is written only under the
                        // underscore form.
                        if(listener.activity.prefs.getString(sourcePrefix + "slider_" + j + "_command_" + k, listener.activity.prefs.getString(sourcePrefix + "slider_" + j + "_command" + k, null)) != null) editor.putString(targetPrefix + "slider_" + j + "_command_" + k, listener.activity.prefs.getString(sourcePrefix + "slider_" + j + "_command_" + k, listener.activity.prefs.getString(sourcePrefix + "slider_" + j + "_command" + k, null)));
                    }
                    // Uses the same default of 10 as the copy above. Example: sliders with 10 and
                    // 5 levels give a stored total of 15.
                    sliderLevels += listener.activity.prefs.getInt(sourcePrefix + "slider_" + j + "_noOfLevels", 10);
                }
                editor.putInt(targetPrefix + "totalNoOfSlidersLevels", sliderLevels);
                // Joysticks are copied with a default size of 100dp, a red button and a white pad.
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfJoySticks", 0); j++){
                    editor.putFloat(targetPrefix + "joystick_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "joystick_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "joystick_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "joystick_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "joystick_" + j + "_size", listener.activity.prefs.getInt(sourcePrefix + "joystick_" + j + "_size", listener.activity.dpToPx(100)));
                    editor.putInt(targetPrefix + "joystick_" + j + "_buttonColor", listener.activity.prefs.getInt(sourcePrefix + "joystick_" + j + "_buttonColor", Color.RED));
                    editor.putInt(targetPrefix + "joystick_" + j + "_padColor", listener.activity.prefs.getInt(sourcePrefix + "joystick_" + j + "_padColor", Color.WHITE));
                    // Angle commands occupy fixed slots 0..23 and power commands slots 0..10,
                    // independent of any stored count. Only filled slots are copied.
                    for(int k = 0; k < 24; k++){
                        if(listener.activity.prefs.getString(sourcePrefix + "joystick_" + j + "_angleCommand_" + k + "_command", null) != null) editor.putString(targetPrefix + "joystick_" + j + "_angleCommand_" + k + "_command", listener.activity.prefs.getString(sourcePrefix + "joystick_" + j + "_angleCommand_" + k + "_command", null));
                    }
                    for(int k = 0; k < 11; k++){
                        if(listener.activity.prefs.getString(sourcePrefix + "joystick_" + j + "_powerCommand_" + k + "_command", null) != null) editor.putString(targetPrefix + "joystick_" + j + "_powerCommand_" + k + "_command", listener.activity.prefs.getString(sourcePrefix + "joystick_" + j + "_powerCommand_" + k + "_command", null));
                    }
                    editor.putBoolean(targetPrefix + "joystick_" + j + "_sendOnRelease", listener.activity.prefs.getBoolean(sourcePrefix + "joystick_" + j + "_sendOnRelease", false));
                    editor.putBoolean(targetPrefix + "joystick_" + j + "_valueIndicator", listener.activity.prefs.getBoolean(sourcePrefix + "joystick_" + j + "_valueIndicator", false));
                    editor.putInt(targetPrefix + "joystick_" + j + "_valueIndicatorColor", listener.activity.prefs.getInt(sourcePrefix + "joystick_" + j + "_valueIndicatorColor", Color.GRAY));
                }
                // The ambilwarna entries default to 280x245dp. Their colour-indicator and
                // send-on-release flags default to true, and their prefix and suffix to empty
                // strings.
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfAmbilWarnas", 0); j++){
                    editor.putFloat(targetPrefix + "ambilwarna_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "ambilwarna_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "ambilwarna_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "ambilwarna_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "ambilwarna_" + j + "_width", listener.activity.prefs.getInt(sourcePrefix + "ambilwarna_" + j + "_width", listener.activity.dpToPx(280)));
                    editor.putInt(targetPrefix + "ambilwarna_" + j + "_height", listener.activity.prefs.getInt(sourcePrefix + "ambilwarna_" + j + "_height", listener.activity.dpToPx(245)));
                    editor.putBoolean(targetPrefix + "ambilwarna_" + j + "_supportsAlpha", listener.activity.prefs.getBoolean(sourcePrefix + "ambilwarna_" + j + "_supportsAlpha", false));
                    editor.putBoolean(targetPrefix + "ambilwarna_" + j + "_colorIndicator", listener.activity.prefs.getBoolean(sourcePrefix + "ambilwarna_" + j + "_colorIndicator", true));
                    editor.putBoolean(targetPrefix + "ambilwarna_" + j + "_sendOnRelease", listener.activity.prefs.getBoolean(sourcePrefix + "ambilwarna_" + j + "_sendOnRelease", true));
                    editor.putString(targetPrefix + "ambilwarna_" + j + "_prefix", listener.activity.prefs.getString(sourcePrefix + "ambilwarna_" + j + "_prefix", ""));
                    editor.putString(targetPrefix + "ambilwarna_" + j + "_suffix", listener.activity.prefs.getString(sourcePrefix + "ambilwarna_" + j + "_suffix", ""));
                }
                // Each gauge is copied with its range (default 0 to 100), its three section
                // thresholds (0.75, 0.9, 1.0) and section colours (green, yellow, red), plus its
                // tick, mark and text settings.
                for(int j = 0; j < listener.activity.prefs.getInt(sourcePrefix + "noOfGauges", 0); j++){
                    editor.putFloat(targetPrefix + "gauge_" + j + "_x", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_x", 0));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_y", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_y", 0));
                    editor.putInt(targetPrefix + "gauge_" + j + "_size", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_size", listener.activity.dpToPx(250)));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_textSizeFactor", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_textSizeFactor", 1));
                    editor.putString(targetPrefix + "gauge_" + j + "_unit", listener.activity.prefs.getString(sourcePrefix + "gauge_" + j + "_unit", "km/h"));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_minValue", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_minValue", 0));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_maxValue", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_maxValue", 100));
                    editor.putInt(targetPrefix + "gauge_" + j + "_decimalPlaces", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_decimalPlaces", 0));
                    editor.putInt(targetPrefix + "gauge_" + j + "_ticks", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_ticks", 11));
                    editor.putInt(targetPrefix + "gauge_" + j + "_marks", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_marks", 19));
                    editor.putString(targetPrefix + "gauge_" + j + "_prefix", listener.activity.prefs.getString(sourcePrefix + "gauge_" + j + "_prefix", "gpre"));
                    editor.putString(targetPrefix + "gauge_" + j + "_suffix", listener.activity.prefs.getString(sourcePrefix + "gauge_" + j + "_suffix", "gsuf"));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_section1Percent", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_section1Percent", 0.75f));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_section2Percent", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_section2Percent", 0.9f));
                    editor.putFloat(targetPrefix + "gauge_" + j + "_section3Percent", listener.activity.prefs.getFloat(sourcePrefix + "gauge_" + j + "_section3Percent", 1f));
                    editor.putInt(targetPrefix + "gauge_" + j + "_section1Color", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_section1Color", Color.GREEN));
                    editor.putInt(targetPrefix + "gauge_" + j + "_section2Color", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_section2Color", Color.YELLOW));
                    editor.putInt(targetPrefix + "gauge_" + j + "_section3Color", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_section3Color", Color.RED));
                    editor.putInt(targetPrefix + "gauge_" + j + "_pinColor", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_pinColor", Color.GRAY));
                    editor.putInt(targetPrefix + "gauge_" + j + "_needleColor", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_needleColor", Color.BLUE));
                    editor.putInt(targetPrefix + "gauge_" + j + "_marksColor", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_marksColor", Color.GRAY));
                    editor.putInt(targetPrefix + "gauge_" + j + "_textColor", listener.activity.prefs.getInt(sourcePrefix + "gauge_" + j + "_textColor", Color.GRAY));
                    editor.putBoolean(targetPrefix + "gauge_" + j + "_animated", listener.activity.prefs.getBoolean(sourcePrefix + "gauge_" + j + "_animated", true));
                }
                // The serial input box is copied only when the source has it enabled. Otherwise
                // nothing is written for it on the target. Its default background colour depends
                // on whether the activity theme is "green".
                if(listener.activity.prefs.getBoolean(sourcePrefix + "serialIn", false)){
                    editor.putBoolean(targetPrefix + "serialIn", true);
                    editor.putFloat(targetPrefix + "serialIn_x", listener.activity.prefs.getFloat(sourcePrefix + "serialIn_x", 0));
                    editor.putFloat(targetPrefix + "serialIn_y", listener.activity.prefs.getFloat(sourcePrefix + "serialIn_y", 0));
                    editor.putInt(targetPrefix + "serialIn_width", listener.activity.prefs.getInt(sourcePrefix + "serialIn_width", listener.activity.dpToPx(250)));
                    editor.putInt(targetPrefix + "serialIn_height", listener.activity.prefs.getInt(sourcePrefix + "serialIn_height", listener.activity.dpToPx(100)));
                    editor.putFloat(targetPrefix + "serialIn_textSize", listener.activity.prefs.getFloat(sourcePrefix + "serialIn_textSize", 42));
                    editor.putInt(targetPrefix + "serialIn_textColor", listener.activity.prefs.getInt(sourcePrefix + "serialIn_textColor", Color.BLACK));
                    editor.putInt(targetPrefix + "serialIn_backgroundColor", listener.activity.prefs.getInt(sourcePrefix + "serialIn_backgroundColor", ContextCompat.getColor(listener.activity, (listener.activity.theme.equals("green")) ? ColorIds.serialInBackgroundGreen : ColorIds.serialInBackground)));
                }
                // The serial output box follows the same rule. Its send-button position and size
                // are copied only when the source has a send button.
                if(listener.activity.prefs.getBoolean(sourcePrefix + "serialOut", false)){
                    editor.putBoolean(targetPrefix + "serialOut", true);
                    editor.putFloat(targetPrefix + "serialOut_x", listener.activity.prefs.getFloat(sourcePrefix + "serialOut_x", 0));
                    editor.putFloat(targetPrefix + "serialOut_y", listener.activity.prefs.getFloat(sourcePrefix + "serialOut_y", 0));
                    editor.putInt(targetPrefix + "serialOut_width", listener.activity.prefs.getInt(sourcePrefix + "serialOut_width", listener.activity.dpToPx(125)));
                    editor.putInt(targetPrefix + "serialOut_height", listener.activity.prefs.getInt(sourcePrefix + "serialOut_height", listener.activity.dpToPx(50)));
                    editor.putFloat(targetPrefix + "serialOut_textSize", listener.activity.prefs.getFloat(sourcePrefix + "serialOut_textSize", 42));
                    editor.putBoolean(targetPrefix + "serialOut_sendButton", listener.activity.prefs.getBoolean(sourcePrefix + "serialOut_sendButton", false));
                    if(listener.activity.prefs.getBoolean(sourcePrefix + "serialOut_sendButton", false)){
                        editor.putFloat(targetPrefix + "serialOutSend_x", listener.activity.prefs.getFloat(sourcePrefix + "serialOutSend_x", 0));
                        editor.putFloat(targetPrefix + "serialOutSend_y", listener.activity.prefs.getFloat(sourcePrefix + "serialOutSend_y", 0));
                        editor.putInt(targetPrefix + "serialOutSend_size", listener.activity.prefs.getInt(sourcePrefix + "serialOutSend_size", listener.activity.dpToPx(36)));
                    }
                }
                // The source index has been vacated by the shift, so its prefix is passed to
                // clearConfigPreferences once all of its values have been read. On the last pass
                // this is the old highest controller.
                Utils.clearConfigPreferences(sourcePrefix, listener.activity.prefs);
            }
            // Removes the name key of the old last index, which has no controller any more, e.g.
            // deleting from 4 controllers removes "controller_3_name".
            editor.remove("controller_" + listener.controllers.size() + "_name");
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
        // Every menu click is reported as consumed, including ids not handled above.
        return true;
    }
    
}
