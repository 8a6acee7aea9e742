/*
 * Keeps a size field, its seek bar and the view being sized in step while the user types. Each
 * edit first moves the bar, clamping an entry above max back to max in the field itself. It then
 * reads the field's current text, and only a value of at least activity.minSize resizes or
 * restyles the view, chosen by type. A text that will not parse as an int shows a field error and
 * changes nothing further.
 */
package com.norravel.custombluetoothcontroller;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;

/**
 * Mirrors a typed number into its seek bar (capped at max, empty reads as 0) and applies it to the
 * view by type. As in bindSizeControls, a value below minSize changes nothing, so a half-typed
 * number never shrinks the view. A joystick's label (joystickIndex[0], -1 for none) follows the
 * joystick.
 */
class SizeFieldWatcher implements TextWatcher {

    final SetupActivity activity;
    final SeekBar seekBar;
    /**
     * Upper bound for both the field and the bar, such as 300, so typing 450 leaves "300" in the
     * field.
     */
    final int max;
    final EditText field;
    /**
     * Selects the branch in onTextChanged; any other type only moves the bar.
     */
    final String type;
    final View view;
    /**
     * A one-element array read at each edit rather than copied, so the current index is used.
     */
    final int[] joystickIndex;

    SizeFieldWatcher(SetupActivity activity, SeekBar seekBar, int max, EditText field, String type, View view, int[] joystickIndex) {
        this.activity = activity;
        this.seekBar = seekBar;
        this.max = max;
        this.field = field;
        this.type = type;
        this.view = view;
        this.joystickIndex = joystickIndex;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (s == null || s.toString().isEmpty()) {
                seekBar.setProgress(0);
            } else if (Integer.parseInt(s.toString()) > max) {
                // setText resets the cursor, so setSelection puts it back after the last digit.
                field.setText(String.valueOf(max));
                field.setSelection(field.getText().length());
                seekBar.setProgress(max);
            } else {
                seekBar.setProgress(Integer.parseInt(s.toString()));
            }
            // Reads the field, not s, so a clamped entry yields max here: with max 300, typing 450
            // gives value 300.
            int value = field.getText().length() == 0 ? 0 : Integer.parseInt(field.getText().toString());
            // The bar has already moved, so a small value still shows on the bar.
            if (value >= activity.minSize) {
                switch (type) {
                    case "joystick":
                    case "gauge":
                    case "serialOutSendSize":
                        // these controls are square
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.width = value;
                        params.height = value;
                        view.setLayoutParams(params);
                        // The -1 check comes before get, so no lookup is made without a label.
                        if (type.equals("joystick") && joystickIndex[0] != -1 && activity.joystickLabels.get(joystickIndex[0]) != null) {
                            final TextView label = activity.joystickLabels.get(joystickIndex[0]);
                            // Posted to the view's queue, so the label is positioned after this
                            // change returns rather than against the old size.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.positionJoystickLabel(label, (JoyStick) view);
                                }
                            });
                        }
                        break;
                    case "buttonTextSize":
                    case "serialInTextSize":
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                        break;
                    case "gaugeTextSize":
                        // the bar holds the factor as a percentage
                        ((SpeedView) view).setTextSizeFactor(value / 100.0f);
                        break;
                }
            }
            // Clears an error left by an earlier bad entry once a value parses.
            field.setError(null);
        } catch (NumberFormatException ignored) {
            // Reached for a lone "-" or a number past the int range, such as 99999999999.
            field.setError("Wrong Number Format");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
