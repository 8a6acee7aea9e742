package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import java.util.ArrayList;
import java.util.Locale;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * onTouch consumes taps without calling performClick, which this lint check would otherwise
 * report.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {

    static boolean initialized = false;
    static Integer[] backgroundResIds;

    String theme;

    /**
     * Each count must equal the size of its list. The loops in onTouch use the count as their
     * bound, so a stale count either skips entries or reads past the end.
     */
    int sliderCount;
    int buttonCount;
    int toggleCount;
    int actionCount;
    int joystickCount;
    int gaugeCount;
    int ambilWarnaCount;

    ImageButton menuButton;
    RelativeLayout container;

    ArrayList toggles;
    ArrayList buttons;
    ArrayList buttons2;
    ArrayList sliders;
    ArrayList joysticks;
    ArrayList gauges;
    ArrayList controls;

    TextView serialInView;
    EditText inputField;

    long remainingTimeNanos;
    long lastTapTime;
    final int initialValue;

    Button actionButton;
    Handler handler;
    Runnable tickTask;
    ArrayList sliderLabels;
    ArrayList joystickLabels;
    int buttonSlotA;
    String orientation;
    boolean adShowing;
    boolean shouldShowAd;
    ThumbnailAdapter [] controlItems;
    String controllerPrefix;
    boolean canRequestAds;
    int pendingIndex;
    int layoutHeight;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware menu key opens the same options as the on-screen menu button, and the key
        // is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            options(menuButton);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (!adShowing)
        {
            // Time since lastTapTime is subtracted from the remaining budget, and the tick is
            // stopped. This is skipped while an ad is showing, so time during the ad is not
            // charged.
            remainingTimeNanos += lastTapTime - System.nanoTime();
            handler.removeCallbacks(tickTask);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with onPause: the tick restarts only when onPause would have stopped it.
        if (!adShowing)
            scheduleTick();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The timer, action count and ad flag are saved only when no ad is showing. The other
        // values are always saved, followed by the control state.
        if (!adShowing)
        {
            outState.putLong("remainingTimeNanos", remainingTimeNanos);
            outState.putInt("actions", actionCount);
            outState.putBoolean("shouldShowAd", shouldShowAd);
        }

        outState.putString("controllerPrefix", controllerPrefix);
        outState.putString("orientation", orientation);
        outState.putBoolean("canRequestAds", canRequestAds);
        saveState(outState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        { // when the view is pressed
            // The offset is the view position minus the finger position, so adding the new finger
            // position keeps the grab point under the finger. Example: the view is at x=100 and
            // the finger at 130, so dX=-30. Moving the finger to 180 puts the view at 150.
            float dX = view.getX() - motionEvent.getRawX();
            float dY = view.getY() - motionEvent.getRawY();

            float xOrigin = view.getX();
            float yOrigin = view.getY();
            view.setTag(R.id.view_dx, dX); // X offset between touch and view
            view.setTag(R.id.view_dy, dY); // Y offset between touch and view
            view.setTag(R.id.view_origin_x, xOrigin); // start X of the view
            view.setTag(R.id.view_origin_y, yOrigin); // start Y of the view
            // The drag flag is reset on every press, and ACTION_UP reads it to tell a tap from a
            // move.
            view.setTag(R.id.view_is_dragged, false); // you're not dragging yet!
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            view.setX(motionEvent.getRawX() + (float) view.getTag(R.id.view_dx));
            view.setY(motionEvent.getRawY() + (float) view.getTag(R.id.view_dy));

            // movement past the threshold counts as a drag
            if (Math.abs(view.getX() - (Float) view.getTag(R.id.view_origin_x)) > dpToPx(15)
                    || Math.abs(view.getY() - (Float) view.getTag(R.id.view_origin_y)) > dpToPx(15)) {
                // Once the view has moved more than 15dp from where the press started, the flag
                // stays true until the next ACTION_DOWN, even if the view is moved back.
                view.setTag(R.id.view_is_dragged, true);
            }

            // Types are matched on the exact runtime class name, so a subclass of any listed
            // widget gets no type. During a move only sliders and joysticks have labels to follow,
            // and every other view stops here after being moved.
            String className = view.getClass().getName();
            String type = null;
            switch (className){
                case "com.erz.joysticklibrary.JoyStick":
                    type = "joystick";
                    break;
                case "android.widget.SeekBar":
                    type = "slider";
                    break;
            }

            if (type == null)
                return true;

            switch (type) {
                case "slider":
                    for (int index = 0; index < sliderCount; index++) {
                        if (view == ((SeekBarConfig)sliders.get(index)).getSeekBar()) {
                            TextView label = (TextView) sliderLabels.get(index);
                            // The label lists can hold null for a control that has no label. The
                            // label list must be indexed in step with its control list.
                            if (label == null)
                                return true;

                            positionSliderLabel(label, (SeekBarConfig) sliders.get(index));
                            return true;
                        }
                    }
                    break;
                case "joystick":
                    for (int index = 0; index < joystickCount; index++) {
                        if (view == joysticks.get(index)) {
                            TextView label = (TextView) joystickLabels.get(index);
                            if (label == null)
                                return true;

                            // Unlike the slider case, this does not return, so the loop goes on
                            // checking the remaining joysticks.
                            positionJoystickLabel(label, (JoyStick) joysticks.get(index));
                        }
                    }
                    break;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        { // when the view is released

            // Only a release that never passed the drag threshold counts as a tap and opens
            // settings. A drag just leaves the view where it was dropped.
            if (!(boolean)view.getTag(R.id.view_is_dragged))
            {
                String className = view.getClass().getName();
                String type = null;

                switch (className){
                    case "android.widget.ToggleButton":
                        type = "toggle";
                        break;
                    case "android.widget.SeekBar":
                        type = "slider";
                        break;
                    case "android.widget.EditText":
                        type = "serialOut";
                        break;
                    case "com.erz.joysticklibrary.JoyStick":
                        type = "joystick";
                        break;
                    case "com.github.anastr.speedviewlib.SpeedView":
                        type = "gauge";
                        break;
                    case "android.widget.TextView":
                        type = "serialIn";
                        break;
                    case "android.widget.Button":
                        type = "button";
                        break;
                    case "yuku.ambilwarna.widget.AmbilWarnaControl":
                        type = "ambilWarna";
                        break;
                }

                if (type != null)
                {
                    // position is the index in the per-type list, and childPosition is the index
                    // in the container. Either stays null if the view is not found. Serial views
                    // have no type list, so their position is always null.
                    Integer position = null;
                    Integer childPosition = null;

                    switch (type) {
                        case "button":
                            for (int index = 0; index < buttonCount; index++) {
                                if (view == ((ControlButtonConfig) buttons.get(index)).getButton()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "toggle":
                            for (int index = 0; index < toggleCount; index++) {
                                if (view == ((ToggleConfig) toggles.get(index)).getToggle()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "slider":
                            for (int index = 0; index < sliderCount; index++) {
                                if (view == ((SeekBarConfig) sliders.get(index)).getSeekBar()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "joystick":
                            for (int index = 0; index < joystickCount; index++) {
                                if (view == joysticks.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "gauge":
                            for (int index = 0; index < gaugeCount; index++) {
                                if (view == gauges.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "ambilWarna":
                            for (int index = 0; index < ambilWarnaCount; index++) {
                                if (view == buttons2.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                    }

                    // the first child of the container is skipped
                    for (int childIndex = 1; childIndex < container.getChildCount(); childIndex++)
                    {
                        if (view == container.getChildAt(childIndex)){
                            childPosition = childIndex;
                            break;
                        }
                    }

                    // The serial views need only the container index. They are handed position 0
                    // because they have no list entry.
                    if ((type.equals("serialIn") || type.equals("serialOut")) && childPosition != null)
                    {
                        final PopupMenu menu = new PopupMenu(this, view);
                        menu.getMenuInflater().inflate(type.equals("serialIn") ? R.menu.menu_serial_in : R.menu.menu_serial_out, menu.getMenu());
                        final int finalChildPosition1 = childPosition;
                        final String finalType = type;
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                handleItemAction(finalType, 0, menuItem.getItemId(), finalChildPosition1);
                                return true;
                            }
                        });
                        menu.show();
                    }
                    else {
                        // A control found in only one of its type list or the container gets no
                        // dialog or menu.
                        if (position != null && childPosition != null) {
                            if (type.equals("ambilWarna")) {
                                // Colour pickers are looked up in buttons2, and ambilWarnaCount is
                                // the bound for that list.
                                final AmbilWarnaControl picker = (AmbilWarnaControl) buttons2.get(position);
                                AlertDialog.Builder dialogBuilder = createDialogBuilder(this);

                                // A one-element array lets the listeners below refer to the
                                // dialog, which is only created after they are built.
                                final AlertDialog[] dialog = {null};

                                dialogBuilder.setTitle("Settings");

                                View layout = View.inflate(this, R.layout.picker_dialog, null);

                                final EditText widthInput = layout.findViewById(R.id.width_input);

                                final EditText heightInput = layout.findViewById(R.id.height_input);

                                final EditText hexInput = layout.findViewById(R.id.prefix_input);
                                final EditText hintInput = layout.findViewById(R.id.suffix_input);

                                final CheckBox supportsAlpha = layout.findViewById(R.id.supports_alpha_checkbox);
                                final CheckBox clickToSelect = layout.findViewById(R.id.click_to_select_checkbox);
                                final CheckBox colorIndicator = layout.findViewById(R.id.color_indicator_checkbox);

                                addHexWatcher(hexInput);

                                RelativeLayout supportsAlphaBox = layout.findViewById(R.id.layout_supports_alpha);
                                RelativeLayout clickToSelectBox = layout.findViewById(R.id.layout_click_to_select);
                                RelativeLayout colorIndicatorBox = layout.findViewById(R.id.layout_color_indicator);

                                final Button removeButton = layout.findViewById(R.id.deleteButton);

                                widthInput.setText(String.valueOf(picker.getWidth()));
                                heightInput.setText(String.valueOf(picker.getHeight()));
                                hexInput.setText(picker.q);
                                hintInput.setText(picker.r);
                                // The size is captured before the dialog opens. Cancel writes
                                // these values back, and Set never touches width or height.
                                final int originWidth = picker.getWidth();
                                final int originHeight = picker.getHeight();
                                supportsAlpha.setChecked(picker.a);
                                clickToSelect.setChecked(picker.b);
                                colorIndicator.setChecked(picker.c);

                                supportsAlphaBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        supportsAlpha.setChecked(!supportsAlpha.isChecked());
                                    }
                                });

                                clickToSelectBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clickToSelect.setChecked(!clickToSelect.isChecked());
                                    }
                                });

                                colorIndicatorBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        colorIndicator.setChecked(!colorIndicator.isChecked());
                                    }
                                });

                                final int finalChildPosition = childPosition;
                                final int finalPosition = position;
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The view is removed from the container and from its type
                                        // list together. The count is then recomputed from the
                                        // list size, because the loops in onTouch iterate over the
                                        // count, not the list.
                                        container.removeViewAt(finalChildPosition);
                                        buttons2.remove(finalPosition);
                                        ambilWarnaCount = buttons2.size();

                                        if (dialog[0] != null && dialog[0].isShowing()) {
                                            dialog[0].dismiss();
                                        }
                                        onSettingChanged();
                                    }
                                });

                                // The delete button text takes its colour from the current theme.
                                removeButton.setTextColor(ContextCompat.getColor(this, theme.equals("green") ? R.color.delete_green : R.color.delete_default));

                                dialogBuilder.setView(layout);

                                dialogBuilder
                                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                picker.q = hexInput.getText().toString();
                                                picker.r = hintInput.getText().toString();
                                                // Set applies the texts and flags from the dialog,
                                                // then onSettingChanged runs.
                                                picker.setSupportsAlpha(supportsAlpha.isChecked());
                                                picker.b = clickToSelect.isChecked();
                                                picker.setColorIndicator(colorIndicator.isChecked());
                                                onSettingChanged();
                                            }
                                        })
                                        .setNeutralButton(R.string.dialog_neutral, createDialogClickListener(picker))
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                picker.setWidth(originWidth);
                                                picker.setHeight(originHeight);
                                            }
                                        });


                                dialog[0] = dialogBuilder.create();
                                dialog[0].show();

                                // The size bindings are attached after show(), once the dialog
                                // exists and can be passed in.
                                bindSizeControls(layout, picker, widthInput, heightInput, dialog[0], "ambilWarnaSize", null);

                            } else if (type.equals("gauge")) {
                                final SpeedView gauge = (SpeedView) gauges.get(position);
                                AlertDialog.Builder dialogBuilder = createDialogBuilder(this);

                                final AlertDialog[] dialog = {null};
                                dialogBuilder.setTitle("Settings");

                                View layout = View.inflate(this, R.layout.gauge_dialog, null);

                                final EditText sizeInput = layout.findViewById(R.id.size_input);

                                final EditText textSizeInput = layout.findViewById(R.id.text_size_input);

                                final EditText minSpeedInput = layout.findViewById(R.id.minSpeed_input);
                                final EditText maxSpeedInput = layout.findViewById(R.id.maxSpeed_input);
                                final EditText unitInput = layout.findViewById(R.id.unit_input);

                                final EditText ticksInput = layout.findViewById(R.id.ticks_input);
                                final EditText marksInput = layout.findViewById(R.id.marks_input);

                                final EditText prefixInput = layout.findViewById(R.id.prefix_input);
                                final EditText suffixInput = layout.findViewById(R.id.suffix_input);

                                final EditText section0Input = layout.findViewById(R.id.section0_input);
                                final EditText section1Input = layout.findViewById(R.id.section1_input);
                                final EditText section2Input = layout.findViewById(R.id.section2_input);

                                final Button section0Color = layout.findViewById(R.id.section0BackgroundButton);
                                final Button section1Color = layout.findViewById(R.id.section1BackgroundButton);
                                final Button section2Color = layout.findViewById(R.id.section2BackgroundButton);
                                final Button centerColor = layout.findViewById(R.id.centerCircleColorButton);
                                final Button needleColor = layout.findViewById(R.id.needleColorButton);
                                final Button marksColor = layout.findViewById(R.id.markTextColorButton);
                                final Button textColor = layout.findViewById(R.id.textColorButton);


                                final CheckBox shouldAnimate = layout.findViewById(R.id.should_animate_checkbox);

                                RelativeLayout shouldAnimateBox = layout.findViewById(R.id.layout_should_animate);

                                final Button removeButton = layout.findViewById(R.id.deleteButton);

                                sizeInput.setText(String.valueOf(gauge.getSize()));
                                // The text size factor is edited as a whole-number percentage. For
                                // example, 0.75 shows as 75, and any fraction below one percent is
                                // dropped.
                                textSizeInput.setText(String.valueOf((int)(gauge.getTextSizeFactor() * 100)));

                                // The format string is built from the gauge's decimal places. With
                                // 2 places it becomes "%.2f", so 12.5 shows as "12.50".
                                // Locale.ENGLISH keeps '.' as the separator whatever the device
                                // locale is.
                                minSpeedInput.setText(String.format(Locale.ENGLISH, "%.".concat(String.valueOf(gauge.getDecimalPlaces())).concat("f"), gauge.getMinSpeed()));
                                maxSpeedInput.setText(String.format(Locale.ENGLISH, "%.".concat(String.valueOf(gauge.getDecimalPlaces())).concat("f"), gauge.getMaxSpeed()));
                                unitInput.setText(gauge.getUnit());

                                ticksInput.setText(String.valueOf(gauge.getTicks().size()));
                                marksInput.setText(String.valueOf(gauge.getMarksNumber()));

                                prefixInput.setText(gauge.getPrefix());

                                // These watchers are attached only after prefixInput has been
                                // filled, so its initial text never passes through them.
                                addHexWatcher(prefixInput);
                                addDependentHexWatcher(prefixInput,suffixInput);

                                suffixInput.setText(gauge.getSuffix());

                                // The gauge must have at least three sections, or get(2) throws.
                                // Each value is shown multiplied by 100 and truncated to an int.
                                // For example, 0.355 is shown as 35.
                                section0Input.setText(String.valueOf((int)((gauge.getSections().get(0).c())*100)));
                                section1Input.setText(String.valueOf((int)((gauge.getSections().get(1).c())*100)));
                                section2Input.setText(String.valueOf((int)((gauge.getSections().get(2).c())*100)));

                                section0Color.setBackgroundColor(gauge.getSections().get(0).b());
                                section1Color.setBackgroundColor(gauge.getSections().get(1).b());
                                section2Color.setBackgroundColor(gauge.getSections().get(2).b());
                                centerColor.setBackgroundColor(gauge.getCenterCircleColor());
                                needleColor.setBackgroundColor(gauge.getIndicator().f());
                                marksColor.setBackgroundColor(gauge.getMarkColor());
                                textColor.setBackgroundColor(gauge.getTextColor());

                                // On the dark theme these two buttons get black text, and on any
                                // other theme white text.
                                marksColor.setTextColor(theme.equals("dark") ? Color.BLACK : Color.WHITE);
                                textColor.setTextColor(theme.equals("dark") ? Color.BLACK : Color.WHITE);

                                // Section percentages are kept non-decreasing: raising section 0
                                // above section 1 or 2 pulls them up to match. Each setText here
                                // fires that field's own watcher, so a change cascades down to
                                // section 2. Example: with 30/50/70, typing 60 here makes section
                                // 1 read 60 and leaves section 2 at 70.
                                section0Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (!temp.isEmpty()) {
                                            // Values over 100 are clamped to "100", with the
                                            // cursor at position 3, the end of that text.
                                            // Rewriting the field re-enters this watcher once with
                                            // "100", which no longer exceeds the limit, so the
                                            // loop stops. An empty field is skipped because there
                                            // is nothing to parse.
                                            if (Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                section0Input.setText(temp);
                                                section0Input.setSelection(3);
                                            }

                                            if (Integer.parseInt(temp) == 100) {
                                                section1Input.setText(temp);
                                                section2Input.setText(temp);
                                            }
                                            // An empty neighbour is left alone. Otherwise it is
                                            // only overwritten when this value is larger, so
                                            // lowering section 0 never lowers the others.
                                            if (section1Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section1Input.getText().toString())) {
                                            } else {
                                                section1Input.setText(temp);
                                            }
                                            if (section2Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section2Input.getText().toString())) {
                                            } else {
                                                section2Input.setText(temp);
                                            }
                                        }
                                    }
                                });
                                // Section 1 applies the same clamp and keeps section 2 at least as
                                // large. It never touches section 0, so lowering section 1 below
                                // section 0 is allowed here.
                                section1Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (s.length() != 0) {
                                            if (Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                section1Input.setText(temp);
                                                section1Input.setSelection(3);
                                            }
                                            if (Integer.parseInt(temp) == 100) {
                                                section2Input.setText(temp);
                                            }
                                            if (section2Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section2Input.getText().toString())) {
                                            } else {
                                                section2Input.setText(temp);
                                            }
                                        }
                                    }
                                });
                                // Section 2 is the last section, so it only needs the 0 to 100
                                // clamp.
                                section2Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (s.length() != 0) {
                                            if(Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                section2Input.setText(temp);
                                                section2Input.setSelection(3);
                                            }
                                        }
                                    }
                                });

                                // The section colour pickers are bound with no title.
                                bindColorPicker(section0Color, null);
                                bindColorPicker(section1Color, null);
                                bindColorPicker(section2Color, null);

                                bindColorPicker(centerColor, "Pin Color");
                                bindColorPicker(needleColor, "Needle Color");
                                bindColorPicker(marksColor, "Marks Color");
                                bindColorPicker(textColor, "Text Color");

                                shouldAnimate.setChecked(gauge.getShouldAnimate());

                                removeButton.setTextColor(ContextCompat.getColor(this, theme.equals("green") ? R.color.delete_green : R.color.delete_default));

                                shouldAnimateBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        shouldAnimate.setChecked(!shouldAnimate.isChecked());
                                    }
                                });

                                final int finalChildPosition = childPosition;
                                final int finalPosition = position;
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Same removal rule as the colour picker: the container
                                        // child, the gauges entry and gaugeCount change together.
                                        container.removeViewAt(finalChildPosition);
                                        gauges.remove(finalPosition);
                                        gaugeCount = gauges.size();

                                        if (dialog[0] != null && dialog[0].isShowing()){
                                            dialog[0].dismiss();
                                        }
                                        onSettingChanged();
                                    }
                                });

                                // A snapshot of the size and text factor is taken before the size
                                // bindings run, so Cancel can put the gauge back. The copy is a
                                // new LayoutParams object, so later edits to the gauge's own
                                // params don't change it.
                                final RelativeLayout.LayoutParams oldGLayoutParams = new RelativeLayout.LayoutParams(gauge.getLayoutParams());
                                final float oldTextSizeFactor = gauge.getTextSizeFactor();

                                dialogBuilder.setView(layout);
                                // Set has no click listener here. Instead, the inputs, the gauge
                                // and the dialog array go to GaugeDialogShowListener, which runs
                                // when the dialog is shown.
                                dialogBuilder
                                        .setPositiveButton("Set", null)
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                gauge.setLayoutParams(oldGLayoutParams);
                                                gauge.setTextSizeFactor(oldTextSizeFactor);
                                            }
                                        })
                                        .setNeutralButton(R.string.dialog_neutral, createDialogClickListener(gauge));


                                dialog[0] = dialogBuilder.create();

                                dialog[0].setOnShowListener(new GaugeDialogShowListener(this, dialog, minSpeedInput, maxSpeedInput, prefixInput, suffixInput, section0Input, section1Input, section2Input, gauge, unitInput, ticksInput, marksInput, section0Color, section1Color, section2Color, centerColor, needleColor, marksColor, textColor, shouldAnimate));

                                dialog[0].show();
                                bindSeekBar(layout, sizeInput, dialog[0], "gauge", gauge);
                                bindSeekBar(layout, textSizeInput, dialog[0], "gaugeTextSize", gauge);

                            } else {
                                final PopupMenu menu = new PopupMenu(this, view);
                                // Only button, toggle, slider and joystick can reach here, so the
                                // final fallback is the joystick menu.
                                menu.getMenuInflater().inflate(type.equals("button") ? R.menu.menu_button
                                        : type.equals("toggle") ? R.menu.menu_toggle : type.equals("slider") ? R.menu.menu_slider : R.menu.menu_joystick, menu.getMenu());
                                final String finalType = type;
                                final Integer finalPosition = position;
                                final Integer finalChildPosition = childPosition;
                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        handleItemAction(finalType, finalPosition, menuItem.getItemId(), finalChildPosition);
                                        return true;
                                    }
                                });
                                menu.show();
                            }
                        }
                    }
                }
            }
        }

        // Every event is consumed, so a control's own touch handling never runs while it is in
        // this screen. Presses only move or configure it.
        return true;
    }

}
