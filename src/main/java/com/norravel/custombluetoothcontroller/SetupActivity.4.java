package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.erz.joysticklibrary.JoyStick;
import java.util.ArrayList;
import java.util.Arrays;
import resources.DrawableIds;
import resources.StringIds;
import resources.ThemeIds;

@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {

    // container holding all added controls
    RelativeLayout container;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String layoutName;
    String theme;

    // uris of the icons picked by the user
    ArrayList userIcons;
    ArrayList iconIds;
    IconAdapter[] iconAdapters;

    public AlertDialog.Builder createDialogBuilder(Context context) {
        // Any theme other than green or dark falls back to the light dialog style.
        if (theme.equals("green")) return new AlertDialog.Builder(context, ThemeIds.greenDialog);
        if (theme.equals("dark")) return new AlertDialog.Builder(context, ThemeIds.darkDialog);
        return new AlertDialog.Builder(context, ThemeIds.lightDialog);
    }

    boolean getSavedBoolean(String key, boolean value, @Nullable Bundle savedInstanceState) {
        // A saved instance state takes precedence over the stored preferences when the activity is
        // recreated.
        return (savedInstanceState != null) ? savedInstanceState.getBoolean(key, value) : prefs.getBoolean(key, value);
    }

    // adds a watcher that removes anything other than 0 - F after a 0x prefix and shakes the field
    void addHexWatcher(EditText editText) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // remove any non 0 - F characters, skipping the 'x' of the prefix
                if (s.toString().startsWith("0x") || s.toString().startsWith("0X"))
                    for (int i = 0; i < s.length(); i++)
                        if (i != 1 && Character.digit(s.charAt(i), 16) == -1) {
                            char temp = s.charAt(i);
                            s.delete(i, i + 1);
                            editText.setError("'" + temp + "' is not a hex character");
                            Utils.shakeView(editText);
                        }
            }
        };

        // apply
        editText.addTextChangedListener(watcher);
    }

    // for the serial input in text view
    TextView serialInView;
    EditText inputField;
    Button actionButton;

    // adds the serial input field and its toggle button
    public void addInputField() {
        inputField = new EditText(this);
        inputField.setText(StringIds.defaultInput);
        container.addView(inputField, dpToPx(125), dpToPx(50));
        inputField.setOnTouchListener(this);

        addToggleButton();
    }

    // places the toggle button at the bottom right corner of the input field
    public void addToggleButton() {
        // -- toggle text view type button --
        actionButton = new Button(this); // init
        // Before layout, the field's width and height are still 0, so the 125 x 50 dp size given
        // to addView is used instead. With the field at 0,0 the button lands at x = 125 dp and y =
        // 50 - 36 = 14 dp, flush with the field's bottom edge.
        actionButton.setX(inputField.getX() + (inputField.getWidth() == 0 ? dpToPx(125) : inputField.getWidth()));
        actionButton.setY(inputField.getY() + (inputField.getHeight() == 0 ? dpToPx(50) : inputField.getHeight()) - dpToPx(36));
        actionButton.setBackgroundResource(theme.equals("dark") ? DrawableIds.toggleButtonDark : DrawableIds.toggleButtonLight);
        container.addView(actionButton, dpToPx(36), dpToPx(36));
        setupDraggableButton();
    }

    // only checks the second field when the first one starts with a 0x prefix
    void addDependentHexWatcher(EditText editText, EditText dependentEditText) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // remove any non 0 - F characters
                if (editText.getText().toString().startsWith("0x") || editText.getText().toString().startsWith("0X"))
                    for (int i = 0; i < s.length(); i++)
                        if (Character.digit(s.charAt(i), 16) == -1) {
                            char temp = s.charAt(i);
                            s.delete(i, i + 1);
                            dependentEditText.setError("'" + temp + "' is not a hex character");
                            Utils.shakeView(dependentEditText);
                        }
            }
        };

        // apply
        dependentEditText.addTextChangedListener(watcher);
    }

    int toggleCount, sliderCount, joystickCount, buttonCount, gaugeCount, ambilWarnaCount; // counts the elements added
    // for the toggles and sliders
    ArrayList toggles, sliders, joysticks, buttons, gauges;
    // all the layouts are added for quick resetting and preview updating
    ArrayList controls;
    // for the x and y labels of the joysticks and sliders
    ArrayList sliderLabels, joystickLabels;

    // resets the container state
    public void resetState() {
        // Child 0 is kept and every view after it is removed, so the container must hold at least
        // that first view before resetting.
        container.removeViews(1, container.getChildCount() - 1);

        toggles.clear();
        sliders.clear();
        sliderLabels.clear();
        joysticks.clear();
        joystickLabels.clear();
        buttons.clear();
        gauges.clear();
        controls.clear();
        serialInView = null;
        inputField = null;
        actionButton = null;

        // The counters restart at zero together with the cleared lists, so controls added
        // afterwards are numbered from zero again.
        buttonCount = toggleCount = sliderCount = joystickCount = ambilWarnaCount = gaugeCount = 0;
        onSettingChanged();
    }

    // JOYSTICK POLAR COORD LABEL
    TextView createJoystickLabel(JoyStick joyStick) {
        TextView label = new TextView(this);
        label.setText("angle: " + 0 + "\n" + "power: " + 0);
        label.setTextColor(joyStick.B);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // position the label once the joystick has been laid out
        joyStick.post(() -> {
            label.setX(joyStick.getX());
            label.setY(joyStick.getY() + joyStick.getHeight());
        });
        return label;
    }

    // SLIDER LABEL
    TextView createReadoutLabel(SliderHolder seekBar) {
        TextView label = new TextView(this);
        label.setText("0");
        label.setTextColor(seekBar.step);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // position the label once the slider has been laid out
        seekBar.getSeekBar().post(() -> {
            label.setX(seekBar.getSeekBar().getX());
            label.setY(seekBar.getSeekBar().getY() + seekBar.getSeekBar().getHeight());
        });
        return label;
    }

    // converts dp to px using the horizontal screen density
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // This scales by the horizontal physical dpi, not the density bucket. For example, an xdpi
        // of 320 gives 320 / 160 = 2, so 125 dp becomes 250 px.
        return Math.round((dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)));
    }

    final int initialValue;

    public void scheduleTick(){
        if(remainingTimeNanos > 0){
            lastTapTime = System.nanoTime();
            // Nanoseconds are converted to milliseconds, so 1,500,000,000 ns schedules after 1500
            // ms. Nothing is scheduled when no time remains.
            handler.postDelayed(tickTask, remainingTimeNanos / 1000000);
        }
    }

    long lastTapTime, remainingTimeNanos;
    Handler handler;
    Runnable tickTask;

    int actionCount;
    int touchOffsetX, touchOffsetY;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 4996) {
            ArrayList uris = new ArrayList<>();
            if (data != null) {
                // Only the read-grant bit from the result is kept for the persistable request.
                int grantFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                // Multiple picks arrive as ClipData, and a single pick arrives as getData.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                        // A uri whose grant cannot be persisted is still stored as an icon.
                        try {
                            getContentResolver()
                                    .takePersistableUriPermission(data.getClipData().getItemAt(i).getUri(), grantFlags);
                        } catch (SecurityException ignored) {}
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                    try {
                        getContentResolver().takePersistableUriPermission(data.getData(), grantFlags);
                    } catch (SecurityException ignored) {}
                }

                // store the picked icons
                for (int i = 0; i < uris.size(); i++) {
                    // The key index is read before the add, so keys stay consecutive after
                    // existing ones. Two stored icons plus one pick writes user_icon_2, and
                    // user_icons becomes 3.
                    prefsEditor.putString("user_icon_" + userIcons.size(), ((Uri) uris.get(i)).toString());
                    userIcons.add(((Uri) uris.get(i)).toString());
                }
                prefsEditor.putInt("user_icons", userIcons.size());
                prefsEditor.apply();

                // make room for the new icons in the open icon lists
                ArrayList ids = iconIds;
                // The lists are padded only while the first icon adapter exists; the second
                // adapter is padded only if it exists too.
                if (ids != null && iconAdapters[0] != null) {
                    // These add null placeholders, one per picked uri, so the id and drawable
                    // lists grow by the same count as userIcons.
                    ids.addAll(Arrays.asList(new Integer[uris.size()]));
                    iconAdapters[0].icons.addAll(Arrays.asList(new Drawable[uris.size()]));
                    iconAdapters[0].notifyDataSetChanged();
                    IconAdapter secondAdapter = iconAdapters[1];
                    if (secondAdapter != null) {
                        secondAdapter.icons.addAll(Arrays.asList(new Drawable[uris.size()]));
                        iconAdapters[1].notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ask before leaving when controls were added and changed
        if (container.getChildCount() > 3 && actionCount > 5) {
            AlertDialog.Builder builder = createDialogBuilder(this);
            builder.setIcon(theme.equals("dark") ? DrawableIds.warningDark : DrawableIds.warningLight).setTitle("Unsaved progress")
                    .setMessage("Are you sure you want to exit without saving?");
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming finishes the activity directly instead of calling
                    // super.onBackPressed.
                    SetupActivity.this.finish();
                }
            }).setNegativeButton("Cancel", null);
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }
}
