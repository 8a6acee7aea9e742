package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import java.util.ArrayList;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Turns off the lint check that expects touch handlers to call performClick(), since this class
 * handles touches through onTouch.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {

    /**
     * These counts are kept apart from the list sizes. saveState trusts them, so they must change
     * together with the lists.
     */
    int actionCount, buttonCount, toggleCount, sliderCount, joystickCount, ambilWarnaCount, gaugeCount;
    String controllerPrefix, orientation;
    Button actionButton;
    ArrayList<ControlButtonConfig> buttons;
    ArrayList<ToggleConfig> toggles;
    ArrayList<SliderHolder> sliders;
    ArrayList<JoyStick> joysticks;
    ArrayList<AmbilWarnaControl> buttons2;
    ArrayList<SpeedView> gauges;
    EditText inputField;
    TextView serialInView;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    ImageButton menuButton;

    // Saves the layout and settings of every control under the controller prefix.
    void saveState(Bundle savedState) {
        // The counts are written first and drive every loop below. Each list must hold at least
        // that many items, or get(i) throws IndexOutOfBoundsException. Every key starts with
        // controllerPrefix so several controllers can share one store. Renaming a key string makes
        // earlier saves unreadable under the new name.
        putIntSetting(controllerPrefix+"noOfButtons", buttonCount, savedState);
        putIntSetting(controllerPrefix+"noOfToggles", toggleCount, savedState);
        putIntSetting(controllerPrefix+"noOfSliders", sliderCount, savedState);
        putIntSetting(controllerPrefix+"noOfJoySticks", joystickCount, savedState);
        putIntSetting(controllerPrefix+"noOfAmbilWarnas", ambilWarnaCount, savedState);
        putIntSetting(controllerPrefix+"noOfGauges", gaugeCount, savedState);
        for (int i = 0; i < buttonCount; i++) {
            // getX() and getY() include any translation applied while dragging. For example, left
            // 100 plus translationX 20 is saved as 120.
            putFloatSetting(controllerPrefix+"button_" + i + "_x", buttons.get(i).getButton().getX(), savedState);
            putFloatSetting(controllerPrefix+"button_" + i + "_y", buttons.get(i).getButton().getY(), savedState);
            // getWidth() and getHeight() return 0 until the view has been laid out, so saving
            // before layout stores 0.
            putIntSetting(controllerPrefix+"button_" + i + "_width", buttons.get(i).getButton().getWidth(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_height", buttons.get(i).getButton().getHeight(), savedState);
            // getTextSize() returns pixels, not sp. Passing this value to setTextSize(float),
            // which takes sp, would scale it a second time.
            putFloatSetting(controllerPrefix+"button_" + i + "_textSize", buttons.get(i).getButton().getTextSize(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_textColor", buttons.get(i).getButton().getCurrentTextColor(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_buttonColor", buttons.get(i).getSize(), savedState);
            putStringSetting(controllerPrefix+"button_" + i + "_buttonShape", buttons.get(i).getName(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_commandType", buttons.get(i).getOrder(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_onButtonType", buttons.get(i).getType(), savedState);
            // Null or empty strings are skipped, so their key is not written at all rather than
            // written as "". This method removes no keys, so a value saved earlier under the same
            // index stays in place.
            if (buttons.get(i).getCommand1() != null && !buttons.get(i).getCommand1().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_command1", buttons.get(i).getCommand1(), savedState);
            if (buttons.get(i).getCommand2() != null && !buttons.get(i).getCommand2().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_command2", buttons.get(i).getCommand2(), savedState);
            if (buttons.get(i).getLabel() != null && !buttons.get(i).getLabel().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_onButton", buttons.get(i).getLabel(), savedState);
        }
        // Toggles follow the same pattern as buttons. Position, size and text come from the toggle
        // view, and the rest comes from the config.
        for (int i = 0; i < toggleCount; i++) {
            putFloatSetting(controllerPrefix+"toggle_" + i + "_x", toggles.get(i).getToggle().getX(), savedState);
            putFloatSetting(controllerPrefix+"toggle_" + i + "_y", toggles.get(i).getToggle().getY(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_width", toggles.get(i).getToggle().getWidth(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_height", toggles.get(i).getToggle().getHeight(), savedState);
            putFloatSetting(controllerPrefix+"toggle_" + i + "_textSize", toggles.get(i).getToggle().getTextSize(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_textColor", toggles.get(i).getToggle().getCurrentTextColor(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_buttonColor", toggles.get(i).getPriority(), savedState);
            putStringSetting(controllerPrefix+"toggle_" + i + "_toggleShape", toggles.get(i).getKey(), savedState);
            putStringSetting(controllerPrefix+"toggle_" + i + "_def", toggles.get(i).getSubtitle(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_onToggleType", toggles.get(i).getChannel(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_commandType", toggles.get(i).getOrder(), savedState);
            if (toggles.get(i).getHint() != null && !toggles.get(i).getHint().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_onCommand", toggles.get(i).getHint(), savedState);
            if (toggles.get(i).getTooltip() != null && !toggles.get(i).getTooltip().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_offCommand", toggles.get(i).getTooltip(), savedState);
            if (toggles.get(i).getOnLabel() != null && !toggles.get(i).getOnLabel().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_onText", toggles.get(i).getOnLabel(), savedState);
            if (toggles.get(i).getOffLabel() != null && !toggles.get(i).getOffLabel().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_offText", toggles.get(i).getOffLabel(), savedState);
        }
        int maxLabels;
        // Sets both i and maxLabels to 0, so the total starts fresh on every save.
        for (int i = maxLabels = 0; i < sliderCount; i++) {
            putFloatSetting(controllerPrefix+"slider_" + i + "_x", sliders.get(i).getSeekBar().getX(), savedState);
            putFloatSetting(controllerPrefix+"slider_" + i + "_y", sliders.get(i).getSeekBar().getY(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_width", sliders.get(i).getSeekBar().getWidth(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_height", sliders.get(i).getSeekBar().getHeight(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_thumbColor", sliders.get(i).getMinValue(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_trailColor", sliders.get(i).getMaxValue(), savedState);
            // This counts every label, including null or empty ones that the loop below does not
            // write. With labels "a", "", "c", the count is 3, but only command_0 and command_2
            // are stored.
            putIntSetting(controllerPrefix+"slider_" + i + "_noOfLevels", sliders.get(i).getLabels().size(), savedState);
            putBooleanSetting(controllerPrefix+"slider_" + i + "_sendOnRelease", sliders.get(i).enabled, savedState);
            putBooleanSetting(controllerPrefix+"slider_" + i + "_valueIndicator", sliders.get(i).visible, savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_valueIndicatorColor", sliders.get(i).step, savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_orientation", sliders.get(i).currentValue, savedState);

            for(int j=0; j<sliders.get(i).getLabels().size(); j++) {
                if(sliders.get(i).getLabels().get(j) != null && !sliders.get(i).getLabels().get(j).isEmpty()) {
                    putStringSetting(controllerPrefix+"slider_" + i + "_command_" + j, sliders.get(i).getLabels().get(j), savedState);
                }
            }
            // Running total of label slots over all sliders. For example, sliders with 3 and 5
            // labels give 8.
            maxLabels += sliders.get(i).getLabels().size();
        }
        putIntSetting(controllerPrefix+"totalNoOfSlidersLevels", maxLabels, savedState);

        for (int i = 0; i < joystickCount; i++) {
            putFloatSetting(controllerPrefix+"joystick_" + i + "_x", joysticks.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"joystick_" + i + "_y", joysticks.get(i).getY(), savedState);
            // The joystick is saved with one size taken from its width, so its height is not kept
            // separately.
            putIntSetting(controllerPrefix+"joystick_" + i + "_size", joysticks.get(i).getWidth(), savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_buttonColor", joysticks.get(i).getButtonColor(), savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_padColor", joysticks.get(i).getPadColor(), savedState);
            // j is the position in the command list, not a count of stored commands. Skipped empty
            // entries leave gaps in the saved indices.
            for (int j = 0; j < joysticks.get(i).getAngleCommands().size(); j++)
                if (joysticks.get(i).getAngleCommands().get(j).a() != null && !joysticks.get(i).getAngleCommands().get(j).a().isEmpty()) {
                    putStringSetting(controllerPrefix+"joystick_" + i + "_angleCommand_" + j + "_command", joysticks.get(i).getAngleCommands().get(j).a(), savedState);
                }
            for (int j = 0; j < joysticks.get(i).getPowerCommands().size(); j++)
                if (joysticks.get(i).getPowerCommands().get(j).a() != null && !joysticks.get(i).getPowerCommands().get(j).a().isEmpty()) {
                    putStringSetting(controllerPrefix+"joystick_" + i + "_powerCommand_" + j + "_command", joysticks.get(i).getPowerCommands().get(j).a(), savedState);
                }
            putBooleanSetting(controllerPrefix+"joystick_" + i + "_sendOnRelease", joysticks.get(i).z, savedState);
            putBooleanSetting(controllerPrefix+"joystick_" + i + "_valueIndicator", joysticks.get(i).A, savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_valueIndicatorColor", joysticks.get(i).B, savedState);
        }
        for (int i = 0; i < ambilWarnaCount; i++) {
            // The view's position and size are saved first, followed by the control's own flags
            // and text.
            putFloatSetting(controllerPrefix+"ambilwarna_"+i+"_x", buttons2.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"ambilwarna_"+i+"_y", buttons2.get(i).getY(), savedState);
            putIntSetting(controllerPrefix+"ambilwarna_"+i+"_width", buttons2.get(i).getWidth(), savedState);
            putIntSetting(controllerPrefix+"ambilwarna_"+i+"_height", buttons2.get(i).getHeight(), savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_supportsAlpha", buttons2.get(i).a, savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_colorIndicator", buttons2.get(i).c, savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_sendOnRelease", buttons2.get(i).b, savedState);
            putStringSetting(controllerPrefix+"ambilwarna_"+i+"_prefix", buttons2.get(i).q, savedState);
            putStringSetting(controllerPrefix+"ambilwarna_"+i+"_suffix", buttons2.get(i).r, savedState);
        }
        // The gauge position is followed by one size value used for both dimensions of the view.
        for (int i = 0; i < gaugeCount; i++) {
            putFloatSetting(controllerPrefix+"gauge_"+i+"_x", gauges.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_y", gauges.get(i).getY(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_size", gauges.get(i).getSize(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_textSizeFactor", gauges.get(i).getTextSizeFactor(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_unit", gauges.get(i).getUnit(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_minValue", gauges.get(i).getMinSpeed(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_maxValue", gauges.get(i).getMaxSpeed(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_decimalPlaces", gauges.get(i).getDecimalPlaces(), savedState);
            // Only the number of ticks is stored, not their positions.
            putIntSetting(controllerPrefix+"gauge_"+i+"_ticks", gauges.get(i).getTicks().size(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_marks", gauges.get(i).getMarksNumber(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_prefix", gauges.get(i).getPrefix(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_suffix", gauges.get(i).getSuffix(), savedState);
            // Every gauge must hold at least three sections, or get(2) throws
            // IndexOutOfBoundsException. Only the first three are saved, so any later ones are
            // lost.
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section1Percent", gauges.get(i).getSections().get(0).c(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section2Percent", gauges.get(i).getSections().get(1).c(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section3Percent", gauges.get(i).getSections().get(2).c(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section1Color", gauges.get(i).getSections().get(0).b(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section2Color", gauges.get(i).getSections().get(1).b(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section3Color", gauges.get(i).getSections().get(2).b(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_pinColor", gauges.get(i).getCenterCircleColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_needleColor", gauges.get(i).getIndicator().f(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_marksColor", gauges.get(i).getMarkColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_textColor", gauges.get(i).getTextColor(), savedState);
            putBooleanSetting(controllerPrefix+"gauge_"+i+"_animated", gauges.get(i).getShouldAnimate(), savedState);
        }
        // The flag is written only when the view exists. When serialInView is null, no serialIn
        // key is written at all.
        if(serialInView != null) {
            putBooleanSetting(controllerPrefix + "serialIn", true, savedState);
            putFloatSetting(controllerPrefix + "serialIn_x", serialInView.getX(), savedState);
            putFloatSetting(controllerPrefix + "serialIn_y", serialInView.getY(), savedState);
            putIntSetting(controllerPrefix + "serialIn_width", serialInView.getWidth(), savedState);
            putIntSetting(controllerPrefix + "serialIn_height", serialInView.getHeight(), savedState);
            putFloatSetting(controllerPrefix + "serialIn_textSize", serialInView.getTextSize(), savedState);
            putIntSetting(controllerPrefix + "serialIn_textColor", serialInView.getCurrentTextColor(), savedState);
            // The background must be a ColorDrawable; any other drawable throws ClassCastException
            // here, and a null background fails on getColor().
            putIntSetting(controllerPrefix + "serialIn_backgroundColor", ((ColorDrawable) serialInView.getBackground()).getColor(), savedState);
        }
        if(inputField != null) {
            putBooleanSetting(controllerPrefix + "serialOut", true, savedState);
            putFloatSetting(controllerPrefix + "serialOut_x", inputField.getX(), savedState);
            putFloatSetting(controllerPrefix + "serialOut_y", inputField.getY(), savedState);
            putIntSetting(controllerPrefix + "serialOut_width", inputField.getWidth(), savedState);
            putIntSetting(controllerPrefix + "serialOut_height", inputField.getHeight(), savedState);
            putFloatSetting(controllerPrefix + "serialOut_textSize", inputField.getTextSize(), savedState);
            // Records whether the send button exists. Its position and size below are written only
            // when this is true.
            putBooleanSetting(controllerPrefix + "serialOut_sendButton", actionButton != null, savedState);
            if(actionButton != null) {
                putFloatSetting(controllerPrefix + "serialOutSend_x", actionButton.getX(), savedState);
                putFloatSetting(controllerPrefix + "serialOutSend_y", actionButton.getY(), savedState);
                // A single size is taken from the width. The button's height is not stored.
                putIntSetting(controllerPrefix + "serialOutSend_size", actionButton.getWidth(), savedState);
            }
        }
        // apply() writes the editor's pending changes in the background and returns at once
        // without reporting whether the write succeeded.
        prefsEditor.apply();
    }
}
