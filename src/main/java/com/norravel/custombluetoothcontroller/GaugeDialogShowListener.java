/*
 * Hooks the dialog's positive button once the dialog is shown, so a click runs this validation
 * instead of the default dismiss. The constructor stores the dialog's input views and the target
 * gauge. onShow attaches the click handler, and a valid click pushes every setting onto the gauge,
 * dismisses the dialog and then calls onSettingChanged on the activity. dialog[0] must hold the
 * dialog before it is shown, because both getButton and dismiss read it.
 */
package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;

/**
 * Takes over the Set button of a gauge's settings dialog: range, unit, ticks, marks, prefix and
 * suffix, the three section ends (percent) with their colours, the pin, needle, marks and text
 * colours and the animate flag go onto the gauge. The decimal places follow the longest fraction
 * typed in the range. A range that is not a number, or whose minimum is not below its maximum,
 * keeps the dialog open.
 */
class GaugeDialogShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    /**
     * One-element holder shared with the creator of the dialog; only index 0 is read.
     */
    final AlertDialog[] dialog;
    final EditText minSpeed;
    final EditText maxSpeed;
    final EditText prefix;
    final EditText suffix;
    final EditText section0;
    final EditText section1;
    final EditText section2;
    final SpeedView gauge;
    final EditText unit;
    final EditText ticks;
    final EditText marks;
    final Button section0Color;
    final Button section1Color;
    final Button section2Color;
    final Button centerColor;
    final Button needleColor;
    final Button marksColor;
    final Button textColor;
    final CheckBox shouldAnimate;

    GaugeDialogShowListener(SetupActivity activity, AlertDialog[] dialog, EditText minSpeed, EditText maxSpeed, EditText prefix, EditText suffix,
                            EditText section0, EditText section1, EditText section2, SpeedView gauge, EditText unit, EditText ticks, EditText marks,
                            Button section0Color, Button section1Color, Button section2Color, Button centerColor, Button needleColor,
                            Button marksColor, Button textColor, CheckBox shouldAnimate) {
        this.activity = activity;
        this.dialog = dialog;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.prefix = prefix;
        this.suffix = suffix;
        this.section0 = section0;
        this.section1 = section1;
        this.section2 = section2;
        this.gauge = gauge;
        this.unit = unit;
        this.ticks = ticks;
        this.marks = marks;
        this.section0Color = section0Color;
        this.section1Color = section1Color;
        this.section2Color = section2Color;
        this.centerColor = centerColor;
        this.needleColor = needleColor;
        this.marksColor = marksColor;
        this.textColor = textColor;
        this.shouldAnimate = shouldAnimate;
    }

    // digits after the decimal point, 0 for a whole number
    static int decimals(String number) {
        // For "12.50", indexOf gives 2 and length gives 5, so 5 - 2 - 1 = 2. For "7" there is no
        // point, so the result is 0.
        return number.contains(".") ? number.length() - number.indexOf('.') - 1 : 0;
    }

    static int color(Button button) {
        // The button's background must be a ColorDrawable, or the cast throws ClassCastException.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    // an empty field counts as 0
    static int number(EditText field) {
        // Text that is not a whole number, such as "3.5", makes parseInt throw
        // NumberFormatException.
        return field.getText().length() == 0 ? 0 : Integer.parseInt(field.getText().toString());
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        // Replacing the listener after show means the dialog no longer closes on its own, so the
        // early returns below leave it open; getButton only returns the button once the dialog is
        // shown.
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float min;
                float max;
                try {
                    // An empty field also throws here; either bad field puts the error on
                    // maxSpeed.
                    min = Float.parseFloat(minSpeed.getText().toString());
                    max = Float.parseFloat(maxSpeed.getText().toString());
                } catch (NumberFormatException e) {
                    maxSpeed.setError("Wrong Number Format");
                    Utils.shakeView(maxSpeed);
                    return;
                }
                // Equal values are rejected too, so "5" and "5" keep the dialog open.
                if (min >= max) {
                    maxSpeed.setError("The maximum must be above the minimum");
                    Utils.shakeView(maxSpeed);
                    return;
                }
                // "0.5" and "10.25" give max(1, 2) = 2 decimal places.
                gauge.setDecimalPlaces(Math.max(decimals(minSpeed.getText().toString()), decimals(maxSpeed.getText().toString())));
                gauge.setMinMaxSpeed(min, max);
                gauge.setUnit(unit.getText().toString());
                gauge.setTickNumber(number(ticks));
                gauge.setMarksNumber(number(marks));
                gauge.setPrefix(prefix.getText().toString());
                gauge.setSuffix(suffix.getText().toString());
                // the band is 8% of the gauge size, as when the gauge is built from the saved layout
                float width = 0.08f * gauge.getSize();
                // Typed percents become fractions, so 75 gives 0.75; each section starts where the
                // previous one ends.
                float end0 = number(section0) / 100f;
                float end1 = number(section1) / 100f;
                float end2 = number(section2) / 100f;
                // Clearing first stops the sections added by earlier saves from piling up.
                gauge.clearSections();
                gauge.addSections(new Section(0f, end0, color(section0Color), width),
                        new Section(end0, end1, color(section1Color), width),
                        new Section(end1, end2, color(section2Color), width));
                gauge.setCenterCircleColor(color(centerColor));
                gauge.getIndicator().setColor(color(needleColor));
                gauge.setMarkColor(color(marksColor));
                gauge.setTextColor(color(textColor));
                gauge.setSpeedTextColor(color(textColor));
                gauge.setUnitTextColor(color(textColor));
                gauge.setShouldAnimate(shouldAnimate.isChecked());
                // Moves the needle to the new minimum, since the old value may lie outside the new
                // range.
                gauge.setSpeedAt(gauge.getMinSpeed());
                dialog[0].dismiss();
                // Runs after dismiss, when the gauge already holds every new setting.
                activity.onSettingChanged();
            }
        });
    }
}
