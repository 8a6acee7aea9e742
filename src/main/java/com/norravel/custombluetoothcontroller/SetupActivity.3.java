package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.erz.joysticklibrary.JoyStick;
import java.util.ArrayList;
import java.util.Arrays;

import colorpicker.ColorPickerDialog;
import commands.JoyStickCommand;
import helpers.ColorPickerHelper;
import res.Colors;
import res.Layouts;
import res.StringArrays;
import res.Strings;
import res.ViewIds;

/**
 * Editor for the controller layout: places, sizes and configures buttons, toggles,
 * sliders, joysticks and the serial views.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {
    /**
     * Built-in background images. A numeric label is an index into this array, and its length is
     * where custom images start in the label grids.
     */
    static Integer[] backgroundResIds;
    static boolean initialized;
    boolean shouldShowAd;
    /**
     * Custom image names. A label equal to the entry at i sits at grid position
     * backgroundResIds.length + i.
     */
    ArrayList buttonList;
    /**
     * Rebuilt by each label dialog with backgroundResIds.length + buttonList.size() entries;
     * positions past the built-ins are null.
     */
    ArrayList controls;
    int controlCount;
    /**
     * Each count is set from its list's size after a delete, so it matches that list.
     */
    int buttonCount;
    int joystickCount;
    int toggleCount;
    int sliderCount;
    int nextViewId;
    int nextLabelId;
    /**
     * Configs for each control type; handleItemAction's index counts within these lists.
     */
    ArrayList buttons;
    ArrayList toggles;
    ArrayList sliders;
    ArrayList joysticks;
    ArrayList buttons2;
    ArrayList toggles2;
    /**
     * Label views index-aligned with sliders and joysticks; an entry is null while that control
     * shows no label.
     */
    ArrayList sliderLabels;
    ArrayList joystickLabels;
    /**
     * Holds every control view; childIndex in handleItemAction is a position in this layout.
     */
    RelativeLayout container;
    ImageButton imageButton;
    // Stores shared preferences state
    SharedPreferences prefs;
    // Edits shared preference fields
    SharedPreferences.Editor prefsEditor;
    String orientation;
    /**
     * "dark" selects the dark spinner variants in the dialogs, and "green" the green accent color.
     */
    String theme;
    final int initialValue;
    /**
     * The serialIn view, null once it has been deleted.
     */
    TextView serialInView;
    /**
     * The serialOut field, null once deleted; actionButton is removed along with it.
     */
    EditText inputField;
    /**
     * Null while no action button exists; the action-button dialog checks this to decide what to
     * add or remove.
     */
    Button actionButton;
    int selectedIndex;
    boolean adShowing;
    long lastTapTime;
    long remainingTimeNanos;
    Handler handler;
    Runnable tickTask;
    /**
     * Two slots for the label dialogs' grid adapters: a button fills slot 0 and clears slot 1,
     * while a toggle fills both.
     */
    ThumbnailAdapter[] controlItems;
    int layoutWidth;
    int layoutHeight;
    ColorPickerHelper adController;
    boolean settingsChanged;

    /**
     * Runs the menu action {@code actionId} on the control of the given type at {@code index};
     * {@code childIndex} is the control's position in the container.
     */
    public void handleItemAction(String type, int index, int actionId, int childIndex) {
        // type selects which list index counts in: buttons, joysticks, sliders or toggles, while
        // serialOut and serialIn act on the single views inputField and serialInView. index is a
        // position within that list and childIndex a position within container. The delete
        // branches use both, so they must name the same control.
        switch (type) {
            case "button":
                final Button button = ((ControlButtonConfig) buttons.get(index)).getButton();
                if (actionId == ViewIds.commands) {
                    // A one-element array, because the anonymous listener may only capture final
                    // locals yet must clear the flag after its first call.
                    final boolean[] firstChange = new boolean[]{true};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_commands, null);
                    builder.setView(dialogView);
                    final TextView labelA = dialogView.findViewById(ViewIds.command1_title);
                    final TextView labelB = dialogView.findViewById(ViewIds.command2_title);
                    final EditText command1 = dialogView.findViewById(ViewIds.command1);
                    final EditText command2 = dialogView.findViewById(ViewIds.command2);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.order_spinner_dark : ViewIds.order_spinner);

                    // Show the selection dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    // Titles and input type follow the saved order
                    if (((ControlButtonConfig) buttons.get(index)).getOrder() == 0) {
                        labelA.setText(Strings.command1_title);
                        labelB.setText(Strings.command2_title);
                    } else {
                        labelA.setText(Strings.alt_command1_title);
                        labelB.setText(Strings.alt_command2_title);
                        // Restrict the second command to numbers
                        command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    // Verify user input on the input fields
                    addHexWatcher(command1);
                    addHexWatcher(command2);
                    // Show the saved values and move the cursor to their end
                    command1.setText(((ControlButtonConfig) buttons.get(index)).getCommand1());
                    command2.setText(((ControlButtonConfig) buttons.get(index)).getCommand2());
                    // setSelection must follow setText, because a cursor position beyond the
                    // current text length throws. An empty saved value gives position 0.
                    command1.setSelection(command1.getText().length());
                    command2.setSelection(command2.getText().length());
                    // Display the saved selection
                    dropdown.setSelection(((ControlButtonConfig) buttons.get(index)).getOrder());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                if (!firstChange[0]) {
                                    labelA.setText(Strings.command1_title);
                                    labelB.setText(Strings.command2_title);
                                    command2.setInputType(InputType.TYPE_CLASS_TEXT);
                                    command1.setText(null);
                                    command2.setText(null);
                                    command2.setError(null);
                                }
                            } else if (position == 1) {
                                if (!firstChange[0]) {
                                    labelA.setText(Strings.alt_command1_title);
                                    labelB.setText(Strings.alt_command2_title);
                                    command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    command1.setText(null);
                                    command2.setText(null);
                                }
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.create();
                    // Set is given a null listener above, so a tap on it only dismisses the dialog
                    // unless ButtonCommandShowListener gives the button its own click handler once
                    // show() has created it.
                    dialog.setOnShowListener(new ButtonCommandShowListener(this, dialog, dropdown, index, command1, command2));
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Display the current size and move the cursor
                    width.setText(String.valueOf(button.getWidth()));
                    width.setSelection(width.getText().length());
                    height.setText(String.valueOf(button.getHeight()));
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(button.getLayoutParams());
                    // The Cancel listener restores initialLayout, and the dismiss listener then
                    // runs as well. So Cancel also calls onSettingChanged, with the restored
                    // layout already in place.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(button))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel: reset the layout
                                button.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            })
                            .setOnCancelListener(dialog -> {
                                // An image label that is not a number is redrawn at the current size
                                if (((ControlButtonConfig) buttons.get(index)).getType() == 1) {
                                    // The cancel listener runs on a back press or a tap outside
                                    // the dialog. The Cancel button goes through the negative
                                    // listener and dismiss instead.
                                    try {
                                        Integer.parseInt(((ControlButtonConfig) buttons.get(index)).getLabel());
                                    } catch (NumberFormatException e) {
                                        loadBackground(button, ((ControlButtonConfig) buttons.get(index)).getLabel(), button.getWidth(), button.getHeight());
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new ButtonSizeShowListener(this, dialog, index, button));
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, button, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.label) {
                    final boolean[] firstChange = new boolean[]{true};
                    // A one-element array lets the listeners, which are built before the dialog
                    // exists, read the dialog once create() has stored it.
                    final AlertDialog[] dialogHolder = new AlertDialog[]{null};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_label, null);
                    builder.setView(dialogView);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.label_type_spinner_dark : ViewIds.label_type_spinner);
                    final EditText text = dialogView.findViewById(ViewIds.label_text);
                    final GridView grid = dialogView.findViewById(ViewIds.image_grid);
                    // Built-in images first, followed by room for the saved custom ones
                    controls = new ArrayList(Arrays.asList(Arrays.copyOf(backgroundResIds, backgroundResIds.length + buttonList.size())));
                    // Find the grid position of the current image
                    Integer imgIndex = null;
                    // Grid positions follow controls. A numeric label N below
                    // backgroundResIds.length is position N, and a name found at buttonList index
                    // i is position backgroundResIds.length + i; with 8 built-ins and the name at
                    // i = 2, that is 10. An out-of-range number or an unknown name leaves imgIndex
                    // null, so nothing starts selected.
                    if (((ControlButtonConfig) buttons.get(index)).getType() == 1) {
                        try {
                            // Index of a built-in image
                            int trial = Integer.parseInt(((ControlButtonConfig) buttons.get(index)).getLabel());
                            if (trial < backgroundResIds.length) {
                                imgIndex = trial;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < buttonList.size(); i++) {
                                if (((ControlButtonConfig) buttons.get(index)).getLabel().equals(buttonList.get(i))) {
                                    imgIndex = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                    }
                    // controls has backgroundResIds.length + buttonList.size() entries.
                    // Arrays.copyOf pads the positions past the built-ins with null rather than
                    // resource ids, and the adapter also receives buttonList.
                    final ThumbnailAdapter adapter = new ThumbnailAdapter(this, controls, buttonList, imgIndex);
                    // Slot 0 gets this dialog's adapter and slot 1 is cleared, since a button
                    // label has one grid; the toggle label dialog fills both slots.
                    controlItems[0] = adapter;
                    controlItems[1] = null;
                    // Display the image choices
                    grid.setAdapter(adapter);
                    // Configure the dialog page
                    if (((ControlButtonConfig) buttons.get(index)).getType() == 0) {
                        // Show text entry field
                        text.setVisibility(View.VISIBLE);
                        if (((ControlButtonConfig) buttons.get(index)).getLabel() != null) {
                            text.setText(((ControlButtonConfig) buttons.get(index)).getLabel());
                        }
                        text.setSelection(text.getText().length());
                    } else {
                        // Show image options
                        grid.setVisibility(View.VISIBLE);
                    }
                    // Show the choice dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    dropdown.setSelection(((ControlButtonConfig) buttons.get(index)).getType());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Text label: show the text entry
                                if (!firstChange[0]) {
                                    grid.setVisibility(View.GONE);
                                    text.setVisibility(View.VISIBLE);
                                    text.setText(null);
                                    adapter.setSelectedPosition(null);
                                }
                                // This runs on the first, restoring call too, since it sits
                                // outside the firstChange check. dialogHolder[0] is only filled by
                                // create() further down, so this relies on the first selection
                                // callback arriving after show(), when getButton returns the
                                // neutral button.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            } else {
                                // Image label: show the image grid
                                if (!firstChange[0]) {
                                    text.setVisibility(View.GONE);
                                    grid.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter.selectedPosition != null && adapter.selectedPosition.equals(position)) {
                                            adapter.setSelectedPosition(null);
                                        } else {
                                            adapter.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                bindGridLongClick(grid, adapter);
                                // The neutral button is shown, relabelled with
                                // image_neutral_button, only while image labels are chosen. The
                                // item click and long-click handlers are set again on every image
                                // selection, each time replacing the previous ones.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setText(Strings.image_neutral_button);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    // create() must fill dialogHolder before show(), because the spinner listener
                    // above reaches the dialog only through this holder.
                    dialogHolder[0] = builder.create();
                    dialogHolder[0].setOnShowListener(new ButtonLabelShowListener(this, dialogHolder, dropdown, index, text, firstChange, adapter));
                    dialogHolder[0].show();
                } else if (actionId == ViewIds.text_size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    // Kept as the exact pixel value. The field shows Math.round of it, so 42.5 px
                    // appears as 43, and Cancel restores the unrounded size in COMPLEX_UNIT_PX so
                    // a cancelled dialog does not shift it by the rounding.
                    final float buttonSize = button.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    fontSize.setText(String.valueOf(Math.round(buttonSize)));
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    bindSeekBar(menuView, fontSize, dialog, "buttonTextSize", ((ControlButtonConfig) buttons.get(index)).getButton());
                } else if (actionId == ViewIds.text_color) {
                    new ColorPickerDialog(this, createDialogBuilder(this), button.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the text color
                            button.setTextColor(nonTransparentColor);
                            // Save settings for this view
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.color) {
                    // getSize() holds this button's color: it seeds the picker, and setSize stores
                    // the picked color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), ((ControlButtonConfig) buttons.get(index)).getSize(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the button color plus the saved setting
                            if (((ControlButtonConfig) buttons.get(index)).getName().equals("square")) {
                                button.setBackgroundColor(nonTransparentColor);
                            } else {
                                // Any name other than "square" gets a new oval GradientDrawable,
                                // so the color is drawn as a circle instead of filling the whole
                                // rectangle.
                                GradientDrawable circle = new GradientDrawable();
                                circle.setShape(GradientDrawable.OVAL);
                                circle.setColor(nonTransparentColor);
                                button.setBackground(circle);
                            }

                            ((ControlButtonConfig) buttons.get(index)).setSize(nonTransparentColor);
                            // A color replaces an image label, so switch back to a text label
                            if (((ControlButtonConfig) buttons.get(index)).getType() == 1) {
                                ((ControlButtonConfig) buttons.get(index)).setType(0);
                                ((ControlButtonConfig) buttons.get(index)).setLabel(null);
                            }
                            // Save settings for this view
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the button and update the saved count
                    container.removeViewAt(childIndex);
                    // This follows removeViewAt, so the view and its config go together.
                    // buttonCount is taken from the list size rather than decremented, which keeps
                    // it equal to the list.
                    buttons.remove(index);
                    buttonCount = buttons.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "joystick":
                final JoyStick joystick = (JoyStick) joysticks.get(index);
                if (actionId == ViewIds.commands) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_joystick_commands, null);
                    builder.setView(dialogView);
                    final ListView angleList = dialogView.findViewById(ViewIds.angle_list);
                    final ListView powerList = dialogView.findViewById(ViewIds.power_list);
                    final CheckBox enabledBox = dialogView.findViewById(ViewIds.enabled_check);
                    final RelativeLayout enabledRow = dialogView.findViewById(ViewIds.enabled_row);
                    final CheckBox labelBox = dialogView.findViewById(ViewIds.show_label_check);
                    final TextView labelRow = dialogView.findViewById(ViewIds.show_label_row);
                    final Button labelColorBox = dialogView.findViewById(ViewIds.label_color);
                    // Edit copies of the commands so that Cancel leaves the joystick unchanged
                    final ArrayList angleTempList = new ArrayList();
                    final ArrayList powerTempList = new ArrayList();
                    for (int i = 0; i < joystick.getAngleCommands().size(); i++) {
                        // Each entry is a new JoyStickCommand rather than the joystick's own
                        // object. Fill below changes entries in place with setCommand, and
                        // separate objects keep those edits away from the joystick until Set hands
                        // the lists over.
                        angleTempList.add(new JoyStickCommand(((JoyStickCommand) joystick.getAngleCommands().get(i)).getValue(),
                                ((JoyStickCommand) joystick.getAngleCommands().get(i)).getCommand()));
                    }
                    for (int i = 0; i < joystick.getPowerCommands().size(); i++) {
                        powerTempList.add(new JoyStickCommand(((JoyStickCommand) joystick.getPowerCommands().get(i)).getValue(),
                                ((JoyStickCommand) joystick.getPowerCommands().get(i)).getCommand()));
                    }
                    final HexFieldAdapter angleAdapter = new HexFieldAdapter(this, angleTempList);
                    final HexFieldAdapter powerAdapter = new HexFieldAdapter(this, powerTempList);
                    // Show the lists
                    angleList.setAdapter(angleAdapter);
                    powerList.setAdapter(powerAdapter);
                    enabledBox.setChecked(joystick.z);
                    // Toggle the check box when its row is pressed
                    enabledRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enabledBox.setChecked(!enabledBox.isChecked());
                        }
                    });
                    labelBox.setChecked(joystick.A);
                    // Toggle the check box when its row is pressed
                    labelRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelBox.setChecked(!labelBox.isChecked());
                        }
                    });
                    // Draw color box with the current label color
                    labelColorBox.setBackgroundColor(joystick.B);
                    // Launch color picker on tap
                    bindColorPicker(labelColorBox, "Text Color");
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Update the fields
                                    joystick.setAngleCommands(angleTempList);
                                    joystick.setPowerCommands(powerTempList);
                                    joystick.z = enabledBox.isChecked();
                                    boolean showLabel = labelBox.isChecked();
                                    // The cast relies on the box's background being a plain color,
                                    // as setBackgroundColor made it.
                                    joystick.B = ((ColorDrawable) labelColorBox.getBackground()).getColor();
                                    // joystick.A still tells whether a label was shown before
                                    if (joystick.A) {
                                        // The label is recoloured, removed or created from the old
                                        // flag together with showLabel. The flag is overwritten
                                        // only after this branch, so moving that assignment above
                                        // it would skip the remove and create steps.
                                        if (showLabel) {
                                            // Recolor the existing label
                                            ((TextView) joystickLabels.get(index)).setTextColor(joystick.B);
                                        } else {
                                            // Remove the label
                                            container.removeView((View) joystickLabels.get(index));
                                            // Set to null rather than removed, so joystickLabels
                                            // stays index-aligned with joysticks; the delete path
                                            // checks for null.
                                            joystickLabels.set(index, null);
                                        }
                                    } else if (showLabel) {
                                        // Create and show a label
                                        joystickLabels.set(index, createJoystickLabel(joystick));
                                        // The new label is stored at the joystick's own index
                                        // before it is added, which keeps the two lists aligned.
                                        container.addView((View) joystickLabels.get(index));
                                    }
                                    // Assigned only now, because the branch above needs the old
                                    // value.
                                    joystick.A = labelBox.isChecked();
                                    onSettingChanged();
                                }
                            }
                    )
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Fill", null);
                    // The Fill button gets a null listener here and is wired in onShow instead,
                    // because getButton returns null until the dialog is shown. A click listener
                    // set on the button view replaces the dialog's own handler, so tapping Fill
                    // opens the fill dialog on top and keeps this one open.
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder fillBuilder = createDialogBuilder(SetupActivity.this);
                                    final View fillView = View.inflate(SetupActivity.this, Layouts.dialog_joystick_fill, null);
                                    fillBuilder.setView(fillView);
                                    final EditText anglePrefix = fillView.findViewById(ViewIds.angle_prefix);
                                    final EditText angleSuffix = fillView.findViewById(ViewIds.angle_suffix);
                                    final EditText powerPrefix = fillView.findViewById(ViewIds.power_prefix);
                                    final EditText powerSuffix = fillView.findViewById(ViewIds.power_suffix);
                                    final CheckBox angleValues = fillView.findViewById(ViewIds.angle_fill_values);
                                    final CheckBox powerValues = fillView.findViewById(ViewIds.power_fill_values);
                                    addHexWatcher(anglePrefix);
                                    addHexWatcher(powerPrefix);
                                    addDependentHexWatcher(anglePrefix, angleSuffix);
                                    addDependentHexWatcher(powerPrefix, powerSuffix);
                                    final RelativeLayout angleValuesRow = fillView.findViewById(ViewIds.angle_fill_row);
                                    final RelativeLayout powerValuesRow = fillView.findViewById(ViewIds.power_fill_row);
                                    angleValuesRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            angleValues.setChecked(!angleValues.isChecked());
                                        }
                                    });
                                    powerValuesRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            powerValues.setChecked(!powerValues.isChecked());
                                        }
                                    });
                                    // Fill rewrites only the temporary copies shown in the two
                                    // lists. They reach the joystick only if Set is tapped
                                    // afterwards, and Cancel on the commands dialog drops them.
                                    fillBuilder.setPositiveButton("Fill", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface fillDialog, int which) {
                                                    // Fill angle list
                                                    for (int i = 0; i < joystick.getAngleCommands().size(); i++) {
                                                        // Optionally put each entry's value between prefix and suffix
                                                        String value = "";
                                                        // Each command becomes prefix + value + suffix, and
                                                        // value stays empty unless the values box is
                                                        // checked. A prefix starting with 0x or 0X writes
                                                        // the value in hex, padded to an even digit count:
                                                        // with prefix "0x" and suffix "FF", value 10 gives
                                                        // "0x0aFF" and value 256 gives "0x0100". Any other
                                                        // prefix writes it in decimal, so value 10 gives
                                                        // "10". The loop bound comes from the joystick's
                                                        // list while the entries come from the adapter, so
                                                        // it relies on the adapter holding one item per
                                                        // joystick command.
                                                        if (angleValues.isChecked()) {
                                                            if (anglePrefix.getText().toString().startsWith("0x") || anglePrefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the value in hex
                                                                value = Integer.toHexString(((JoyStickCommand) angleAdapter.items.get(i)).getValue());
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = ((JoyStickCommand) angleAdapter.items.get(i)).getValue() + "";
                                                            }
                                                        }
                                                        ((JoyStickCommand) angleAdapter.items.get(i)).setCommand(anglePrefix.getText().toString() + value + angleSuffix.getText().toString());
                                                    }
                                                    // Refresh the adapter
                                                    angleAdapter.notifyDataSetChanged();
                                                    // Fill power list
                                                    for (int i = 0; i < joystick.getPowerCommands().size(); i++) {
                                                        // Optionally put each entry's value between prefix and suffix
                                                        String value = "";
                                                        // Same rules as the angle list, using the power
                                                        // prefix, suffix and values box.
                                                        if (powerValues.isChecked()) {
                                                            if (powerPrefix.getText().toString().startsWith("0x") || powerPrefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the value in hex
                                                                value = Integer.toHexString(((JoyStickCommand) powerAdapter.items.get(i)).getValue());
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = ((JoyStickCommand) powerAdapter.items.get(i)).getValue() + "";
                                                            }
                                                        }
                                                        ((JoyStickCommand) powerAdapter.items.get(i)).setCommand(powerPrefix.getText().toString() + value + powerSuffix.getText().toString());
                                                    }
                                                    // Refresh the adapter
                                                    powerAdapter.notifyDataSetChanged();
                                                }
                                            }
                                    )
                                            .setNegativeButton("Cancel", null);
                                    fillBuilder.create().show();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    EditText width = menuView.findViewById(ViewIds.value);
                    width.setText(String.valueOf(joystick.getWidth()));
                    width.setSelection(width.getText().length());
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(joystick.getLayoutParams());
                    builder.setView(menuView)
                            .setTitle(Strings.size_title)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(joystick))
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", new JoystickSizeCancelListener(this, joystick, initialLayout, index))
                            .setOnDismissListener(dialog -> {
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    bindSeekBar(menuView, width, dialog, "joystick", joystick);
                } else if (actionId == ViewIds.color) {
                    new ColorPickerDialog(this, createDialogBuilder(this), joystick.getButtonColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            joystick.setButtonColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.pad_color) {
                    new ColorPickerDialog(this, createDialogBuilder(this), joystick.getPadColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            joystick.setPadColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the joystick, and if the text label is shown, remove that as well
                    container.removeViewAt(childIndex);
                    // The label is removed by reference, not by position, because removeViewAt
                    // above has already shifted every child after childIndex. A null entry means
                    // this joystick shows no label.
                    if (joystickLabels.get(index) != null) {
                        container.removeView((View) joystickLabels.get(index));
                    }
                    // Remove the control and update the saved count
                    joysticks.remove(index);
                    // Removed at the same index as in joysticks, so the remaining joysticks and
                    // their labels stay aligned.
                    joystickLabels.remove(index);
                    joystickCount = joysticks.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "slider":
                if (actionId == ViewIds.commands) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View dialogView = View.inflate(this, Layouts.dialog_slider_commands, null);
                    builder.setView(dialogView);
                    final ListView stepList = dialogView.findViewById(ViewIds.step_list);
                    // Edit a copy of the step commands so that Cancel leaves the slider unchanged
                    final ArrayList steps = new ArrayList(((SeekBarConfig) sliders.get(index)).getLabels());
                    // steps is a new list, so adding or dropping steps before Set leaves the
                    // slider's labels as they were. On Set, the slider takes this list itself.
                    final StringListAdapter stepAdapter = new StringListAdapter(this, steps);
                    // Show the list
                    stepList.setAdapter(stepAdapter);
                    final EditText stepNum = dialogView.findViewById(ViewIds.step_count);
                    // Populate the steps field with the current step count
                    final int[] currentSteps = new int[]{((SeekBarConfig) sliders.get(index)).getLabels().size()};
                    // One-element array so the click listener can update the remembered count. It
                    // starts at the slider's current number of steps.
                    stepNum.setText(String.valueOf(currentSteps[0]));
                    stepNum.setSelection(stepNum.getText().length());
                    final Button stepTrigger = dialogView.findViewById(ViewIds.set_steps);
                    final CheckBox enabledBox = dialogView.findViewById(ViewIds.enabled_check);
                    final RelativeLayout enabledRow = dialogView.findViewById(ViewIds.enabled_row);
                    final CheckBox labelBox = dialogView.findViewById(ViewIds.show_label_check);
                    final TextView labelRow = dialogView.findViewById(ViewIds.show_label_row);
                    final Button labelColorBox = dialogView.findViewById(ViewIds.label_color);
                    enabledBox.setChecked(((SeekBarConfig) sliders.get(index)).enabled);
                    stepTrigger.setTextColor(getResources().getColor(theme.equals("green") ? Colors.accent_green : Colors.accent));
                    // Add or remove steps based on the entered number
                    stepTrigger.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field is ignored, and so is a count equal to the current
                            // one. With 4 steps, entering 6 appends two empty commands. Entering 1
                            // is raised to 2, the field is rewritten, and steps 2 and 3 are
                            // dropped. Entering 70000 is lowered to 65536.
                            if (!stepNum.getText().toString().isEmpty()) {
                                int req = Integer.parseInt(stepNum.getText().toString());
                                if (req != currentSteps[0]) {
                                    // Keep the count between 2 and 65536
                                    if (req >= 65536) {
                                        req = 65536;
                                        stepNum.setText("65536");
                                    } else if (req < 2) {
                                        req = 2;
                                        stepNum.setText("2");
                                    }
                                    if (req > stepAdapter.getCount()) {
                                        // Add empty commands up to the new count
                                        for (int i = stepAdapter.getCount(); i < req; i++) {
                                            steps.add("");
                                        }
                                    } else if (req < stepList.getCount()) {
                                        // Drop the commands past the new count
                                        steps.subList(req, stepAdapter.getCount()).clear();
                                    }
                                    stepAdapter.notifyDataSetChanged();
                                    // Remembers the applied count, so pressing again with the same
                                    // number changes nothing.
                                    currentSteps[0] = req;
                                }
                            }
                        }
                    });
                    // Toggle the check box when its row is pressed
                    enabledRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enabledBox.setChecked(!enabledBox.isChecked());
                        }
                    });
                    labelBox.setChecked(((SeekBarConfig) sliders.get(index)).visible);
                    // Toggle the check box when its row is pressed
                    labelRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelBox.setChecked(!labelBox.isChecked());
                        }
                    });
                    // Show the selected color
                    labelColorBox.setBackgroundColor(((SeekBarConfig) sliders.get(index)).step);
                    // Launch color picker on tap
                    bindColorPicker(labelColorBox, "Text Color");
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Update the steps
                                    ((SeekBarConfig) sliders.get(index)).labels = steps;
                                    ((SeekBarConfig) sliders.get(index)).enabled = enabledBox.isChecked();
                                    // showLabel is read while visible still holds the old value.
                                    // The branch below needs both to choose between recolouring,
                                    // removing and creating the label, and visible is overwritten
                                    // only afterwards.
                                    boolean showLabel = labelBox.isChecked();
                                    ((SeekBarConfig) sliders.get(index)).step = ((ColorDrawable) labelColorBox.getBackground()).getColor();
                                    // visible still tells whether a label was shown before
                                    if (((SeekBarConfig) sliders.get(index)).visible) {
                                        if (showLabel) {
                                            // Recolor the existing label
                                            ((TextView) sliderLabels.get(index)).setTextColor(((SeekBarConfig) sliders.get(index)).step);
                                        } else {
                                            // Remove the label
                                            container.removeView((View) sliderLabels.get(index));
                                            // Set to null rather than removed, so sliderLabels
                                            // stays index-aligned with sliders; the delete path
                                            // checks for null.
                                            sliderLabels.set(index, null);
                                        }
                                    } else if (showLabel) {
                                        // Create and show a label
                                        sliderLabels.set(index, createReadoutLabel((SeekBarConfig) sliders.get(index)));
                                        container.addView((View) sliderLabels.get(index));
                                    }
                                    // Update the saved setting
                                    ((SeekBarConfig) sliders.get(index)).visible = labelBox.isChecked();
                                    onSettingChanged();
                                }
                            }
                    )
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Fill", null);
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            Button fillButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            fillButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Show the dialog that fills all steps at once
                                    AlertDialog.Builder fillBuilder = createDialogBuilder(SetupActivity.this);
                                    View fillView = LayoutInflater.from(SetupActivity.this).inflate(Layouts.dialog_slider_fill, null);
                                    fillBuilder.setView(fillView);
                                    final EditText prefix = fillView.findViewById(ViewIds.step_prefix);
                                    final EditText suffix = fillView.findViewById(ViewIds.step_suffix);
                                    final CheckBox panel = fillView.findViewById(ViewIds.step_fill_values);
                                    // Attach input verification
                                    addHexWatcher(prefix);
                                    addDependentHexWatcher(prefix, suffix);
                                    // Toggle the check box when its row is pressed
                                    ((RelativeLayout) fillView.findViewById(ViewIds.step_fill_row)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            panel.setChecked(!panel.isChecked());
                                        }
                                    });
                                    fillBuilder.setPositiveButton("Fill", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface fillDialog, int which) {
                                                    // The value is the step's position counting from 0.
                                                    // With prefix "0x", step 11 becomes "0b", giving
                                                    // "0x0b" plus the suffix; with any other prefix it
                                                    // is "11". Every step is overwritten, including ones
                                                    // already filled by hand.
                                                    for (int i = 0; i < steps.size(); i++) {
                                                        // Optionally put the step number between prefix and suffix
                                                        String value = "";
                                                        if (panel.isChecked()) {
                                                            if (prefix.getText().toString().startsWith("0x") || prefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the step number in hex
                                                                value = Integer.toHexString(i);
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = i + "";
                                                            }
                                                        }
                                                        steps.set(i, prefix.getText().toString() + value + suffix.getText().toString());
                                                    }
                                                    stepAdapter.notifyDataSetChanged();
                                                }
                                            }
                                    )
                                            .setNegativeButton("Cancel", null);
                                    fillBuilder.create().show();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText x = menuView.findViewById(ViewIds.width);
                    final EditText y = menuView.findViewById(ViewIds.height);
                    // Show the current size; a slider with currentValue 0 shows height first
                    if (((SeekBarConfig) sliders.get(index)).currentValue == 0) {
                        x.setText(String.valueOf(((SeekBarConfig) sliders.get(index)).getSeekBar().getHeight()));
                        y.setText(String.valueOf(((SeekBarConfig) sliders.get(index)).getSeekBar().getWidth()));
                    } else {
                        x.setText(String.valueOf(((SeekBarConfig) sliders.get(index)).getSeekBar().getWidth()));
                        y.setText(String.valueOf(((SeekBarConfig) sliders.get(index)).getSeekBar().getHeight()));
                    }
                    // Keep the shown values so the slider can be reset on cancel
                    Editable savedX = new Editable.Factory().newEditable(x.getText());
                    // Editable.Factory.newEditable makes a new copy, so later typing in x and y
                    // does not change the values handed to SliderSizeCancelListener.
                    Editable savedY = new Editable.Factory().newEditable(y.getText());
                    x.setSelection(savedX.length());
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(((SeekBarConfig) sliders.get(index)).getSeekBar()))
                            .setNegativeButton("Cancel", new SliderSizeCancelListener(this, index, savedX, savedY))
                            .setOnDismissListener(dialog -> {
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    bindSizeControls(menuView, ((SeekBarConfig) sliders.get(index)).getSeekBar(), x, y, dialog, "sliderSize", (SeekBarConfig) sliders.get(index));
                } else if (actionId == ViewIds.color) {
                    // getMinValue holds this slider's thumb color: it seeds the picker, and
                    // setMinValue stores the new color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), ((SeekBarConfig) sliders.get(index)).getMinValue(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Redraw the seek bar thumb in the new color
                            ShapeDrawable newThumb = new ShapeDrawable(new OvalShape());
                            newThumb.getPaint().setColor(nonTransparentColor);
                            // Both intrinsic sizes use the layout height, so the thumb is a circle
                            // as tall as the seek bar's layout height.
                            newThumb.setIntrinsicHeight(((SeekBarConfig) sliders.get(index)).getSeekBar().getLayoutParams().height);
                            newThumb.setIntrinsicWidth(((SeekBarConfig) sliders.get(index)).getSeekBar().getLayoutParams().height);
                            // Add the thumb to the seek bar
                            ((SeekBarConfig) sliders.get(index)).getSeekBar().setThumb(newThumb);
                            // Update the saved color
                            ((SeekBarConfig) sliders.get(index)).icon = newThumb;
                            ((SeekBarConfig) sliders.get(index)).setMinValue(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.progress_color) {
                    // getMaxValue holds this slider's progress color: it seeds the picker, and
                    // setMaxValue stores the new color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), ((SeekBarConfig) sliders.get(index)).getMaxValue(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the slider progress color
                            ((SeekBarConfig) sliders.get(index)).getSeekBar().getProgressDrawable().setColorFilter(nonTransparentColor, PorterDuff.Mode.SRC_ATOP);
                            // Update the saved color
                            ((SeekBarConfig) sliders.get(index)).setMaxValue(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the slider, and if the text label is shown, remove that as well
                    container.removeViewAt(childIndex);
                    // The label is removed by reference because removeViewAt above has shifted the
                    // child positions. A null entry means this slider shows no label.
                    if (sliderLabels.get(index) != null) {
                        container.removeView((View) sliderLabels.get(index));
                    }
                    // Remove the control and update the saved count
                    sliders.remove(index);
                    // Removed at the same index as in sliders, which keeps the label list aligned.
                    sliderLabels.remove(index);
                    sliderCount = sliders.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "toggle":
                final ToggleButton toggle = ((ToggleConfig) toggles.get(index)).getToggle();
                if (actionId == ViewIds.commands) {
                    final boolean[] firstChange = new boolean[]{true};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_commands, null);
                    builder.setView(dialogView);
                    final TextView textLabel = dialogView.findViewById(ViewIds.state_title);
                    final TextView labelA = dialogView.findViewById(ViewIds.command1_title);
                    final TextView labelB = dialogView.findViewById(ViewIds.command2_title);
                    final EditText command1 = dialogView.findViewById(ViewIds.command1);
                    final EditText command2 = dialogView.findViewById(ViewIds.command2);
                    final Spinner stateDropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.state_spinner_dark : ViewIds.state_spinner);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.order_spinner_dark : ViewIds.order_spinner);
                    // Show the state title and dropdown
                    textLabel.setVisibility(View.VISIBLE);
                    stateDropdown.setVisibility(View.VISIBLE);
                    // A getSubtitle() of "on" selects state entry 0, and any other value selects
                    // entry 1.
                    stateDropdown.setSelection(((ToggleConfig) toggles.get(index)).getSubtitle().equals("on") ? 0 : 1);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(StringArrays.order_options));
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Show the order dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    dropdown.setAdapter(spinnerArrayAdapter);
                    dropdown.setSelection(((ToggleConfig) toggles.get(index)).getOrder());
                    // Unlike the button dialog, the titles and the number input type are set here
                    // outside the firstChange check. So the first, restoring call is what gives
                    // them their initial state.
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                if (!firstChange[0]) {
                                    command2.setInputType(InputType.TYPE_CLASS_TEXT);
                                    command1.setText(null);
                                    command2.setText(null);
                                    command2.setError(null);
                                }
                                labelA.setText(Strings.toggle_command1_title);
                                labelB.setText(Strings.toggle_command2_title);
                            } else if (position == 1) {
                                if (!firstChange[0]) {
                                    command1.setText(null);
                                    command2.setText(null);
                                }
                                // Restrict the second command to numbers
                                command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                labelA.setText(Strings.alt_command1_title);
                                labelB.setText(Strings.alt_command2_title);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    // Load the currently assigned values
                    String onCommand = ((ToggleConfig) toggles.get(index)).getOnCommand();
                    command1.setText(onCommand);
                    command1.setSelection(command1.getText().length());
                    command2.setText(((ToggleConfig) toggles.get(index)).getOffCommand());
                    command2.setSelection(command2.getText().length());
                    // Verify user input on the input fields
                    addHexWatcher(command1);
                    addHexWatcher(command2);
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.create();
                    // As in the button dialog, Set has no listener of its own, so anything it
                    // should do beyond dismissing has to come from ToggleCommandShowListener.
                    dialog.setOnShowListener(new ToggleCommandShowListener(this, dialog, dropdown, command2, index, command1, stateDropdown, toggle));
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    width.setText(String.valueOf(toggle.getWidth()));
                    width.setSelection(width.getText().length());
                    height.setText(String.valueOf(toggle.getHeight()));
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(toggle.getLayoutParams());
                    // As with buttons, Cancel restores initialLayout before the dismiss listener
                    // saves, so the restored layout is what gets saved.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(toggle))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                toggle.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            })
                            .setOnCancelListener(dialog -> {
                                // An image label that is not a number is redrawn at the current size
                                String label;
                                // Use the label of the current state
                                if (((ToggleConfig) toggles.get(index)).getSubtitle().equals("on")) {
                                    label = ((ToggleConfig) toggles.get(index)).getOnLabel();
                                } else {
                                    label = ((ToggleConfig) toggles.get(index)).getOffLabel();
                                }
                                // getChannel() 1 marks image labels, the same value the label
                                // dialog's spinner selects for images.
                                if (((ToggleConfig) toggles.get(index)).getChannel() == 1) {
                                    try {
                                        Integer.parseInt(label);
                                    } catch (NumberFormatException e) {
                                        loadBackground(toggle, label, toggle.getWidth(), toggle.getHeight());
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new ToggleSizeShowListener(this, dialog, index, toggle));
                    dialog.show();
                    bindSizeControls(menuView, toggle, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.label) {
                    final boolean[] firstChange = new boolean[]{true};
                    final AlertDialog[] dialogHolder = new AlertDialog[]{null};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_toggle_label, null);
                    builder.setView(dialogView);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.label_type_spinner_dark : ViewIds.label_type_spinner);
                    final EditText text = dialogView.findViewById(ViewIds.on_label_text);
                    final EditText text2 = dialogView.findViewById(ViewIds.off_label_text);
                    final GridView grid = dialogView.findViewById(ViewIds.on_image_grid);
                    final GridView grid2 = dialogView.findViewById(ViewIds.off_image_grid);
                    // Built-in images first, followed by room for the saved custom ones
                    controls = new ArrayList(Arrays.asList(Arrays.copyOf(backgroundResIds, backgroundResIds.length + buttonList.size())));
                    // The same position rules as the button dialog apply to the on label and the
                    // off label separately. A numeric label below backgroundResIds.length is its
                    // own position, and a custom name at buttonList index i is
                    // backgroundResIds.length + i. Anything else leaves the position null.
                    Integer imgIndex = null;
                    Integer imgIndex2 = null;
                    String label = ((ToggleConfig) toggles.get(index)).getOnLabel();
                    String label2 = ((ToggleConfig) toggles.get(index)).getOffLabel();
                    // Find the grid positions of the current images
                    if (((ToggleConfig) toggles.get(index)).getChannel() == 1) {
                        try {
                            // Index of a built-in image
                            int trial = Integer.parseInt(label);
                            if (trial < backgroundResIds.length) {
                                imgIndex = trial;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < buttonList.size(); i++) {
                                if (label.equals(buttonList.get(i))) {
                                    imgIndex = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                        try {
                            // Index of a built-in image
                            int trial2 = Integer.parseInt(((ToggleConfig) toggles.get(index)).getOffLabel());
                            if (trial2 < backgroundResIds.length) {
                                imgIndex2 = trial2;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < buttonList.size(); i++) {
                                if (label2.equals(buttonList.get(i))) {
                                    imgIndex2 = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                    }
                    // Both adapters share controls and buttonList but keep separate selections,
                    // one for the on label and one for the off label.
                    final ThumbnailAdapter adapter1 = new ThumbnailAdapter(this, controls, buttonList, imgIndex);
                    final ThumbnailAdapter adapter2 = new ThumbnailAdapter(this, controls, buttonList, imgIndex2);
                    // Slot 0 holds the on grid's adapter and slot 1 the off grid's.
                    controlItems[0] = adapter1;
                    controlItems[1] = adapter2;
                    // Display the image choices
                    grid.setAdapter(adapter1);
                    grid2.setAdapter(adapter2);
                    // The container's height depends on whether the grids are shown
                    final RelativeLayout row = dialogView.findViewById(ViewIds.label_container);
                    final RelativeLayout.LayoutParams[] rowHeight = new RelativeLayout.LayoutParams[1];
                    // This layout may have no label container, so every height change is guarded.
                    // The params object is changed in place and then set again, so the new height
                    // takes effect.
                    if (row != null) {
                        rowHeight[0] = (RelativeLayout.LayoutParams) row.getLayoutParams();
                    }
                    // Configure the dialog page
                    if (((ToggleConfig) toggles.get(index)).getChannel() == 0) {
                        // Show text entry fields
                        text.setVisibility(View.VISIBLE);
                        text2.setVisibility(View.VISIBLE);
                        text.setText(((ToggleConfig) toggles.get(index)).getOnLabel());
                        text2.setText(((ToggleConfig) toggles.get(index)).getOffLabel());
                        // Move the text cursor
                        text.setSelection(text.getText().length());
                        text2.setSelection(text2.getText().length());
                    } else {
                        // Let the container fill the dialog for the grids
                        if (row != null) {
                            rowHeight[0].height = ViewGroup.LayoutParams.MATCH_PARENT;
                            row.setLayoutParams(rowHeight[0]);
                        }
                        // Show image options
                        grid.setVisibility(View.VISIBLE);
                        grid2.setVisibility(View.VISIBLE);
                    }
                    // Show the choice dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    // getChannel() doubles as the spinner position: 0 for text labels and 1 for
                    // image labels.
                    dropdown.setSelection(((ToggleConfig) toggles.get(index)).getChannel());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Text labels: show the text entries
                                if (!firstChange[0]) {
                                    if (row != null) {
                                        rowHeight[0].height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        row.setLayoutParams(rowHeight[0]);
                                    }
                                    grid.setVisibility(View.GONE);
                                    grid2.setVisibility(View.GONE);
                                    text.setVisibility(View.VISIBLE);
                                    text2.setVisibility(View.VISIBLE);
                                    text.setText(null);
                                    text2.setText(null);
                                    adapter1.setSelectedPosition(null);
                                    adapter2.setSelectedPosition(null);
                                }
                                // Outside the firstChange check, as in the button dialog, so it
                                // relies on dialogHolder[0] having been created and shown before
                                // the first selection callback.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            } else {
                                // Image labels: show the image grids
                                if (!firstChange[0]) {
                                    if (row != null) {
                                        rowHeight[0].height = ViewGroup.LayoutParams.MATCH_PARENT;
                                        row.setLayoutParams(rowHeight[0]);
                                    }
                                    text.setVisibility(View.GONE);
                                    text2.setVisibility(View.GONE);
                                    grid.setVisibility(View.VISIBLE);
                                    grid2.setVisibility(View.VISIBLE);
                                    adapter1.notifyDataSetChanged();
                                    adapter2.notifyDataSetChanged();
                                }
                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter1.selectedPosition != null && adapter1.selectedPosition.equals(position)) {
                                            adapter1.setSelectedPosition(null);
                                        } else {
                                            adapter1.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter1.notifyDataSetChanged();
                                    }
                                });
                                grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter2.selectedPosition != null && adapter2.selectedPosition.equals(position)) {
                                            adapter2.setSelectedPosition(null);
                                        } else {
                                            adapter2.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter2.notifyDataSetChanged();
                                    }
                                });
                                bindGridLongClick(grid, adapter1);
                                bindGridLongClick(grid2, adapter2);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setText(Strings.image_neutral_button);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    dialogHolder[0] = builder.create();
                    // create() fills dialogHolder before show(), which the spinner listener above
                    // depends on.
                    dialogHolder[0].setOnShowListener(new ToggleLabelShowListener(this, dialogHolder, dropdown, index, text, text2, toggle, adapter1, adapter2));
                    dialogHolder[0].show();
                } else if (actionId == ViewIds.text_size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // Same as for buttons: the field shows the pixel size rounded, and Cancel
                    // restores the exact value.
                    final float buttonSize = toggle.getTextSize();
                    fontSize.setText(String.valueOf(Math.round(buttonSize)));
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView);
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    bindSeekBar(menuView, fontSize, dialog, "buttonTextSize", toggle);
                } else if (actionId == ViewIds.text_color) {
                    new ColorPickerDialog(this, createDialogBuilder(this), toggle.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            toggle.setTextColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.color) {
                    // getPriority() holds this toggle's color: it seeds the picker, and
                    // setPriority stores the picked color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), ((ToggleConfig) toggles.get(index)).getPriority(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the toggle color plus the saved setting
                            if (((ToggleConfig) toggles.get(index)).getKey().equals("square")) {
                                // A getKey() of "square" keeps a flat fill; any other key gets an
                                // oval drawable.
                                toggle.setBackgroundColor(nonTransparentColor);
                            } else {
                                GradientDrawable circle = new GradientDrawable();
                                circle.setShape(GradientDrawable.OVAL);
                                circle.setColor(nonTransparentColor);
                                toggle.setBackground(circle);
                            }
                            ((ToggleConfig) toggles.get(index)).setPriority(nonTransparentColor);
                            // A color replaces image labels, so switch back to text labels
                            if (((ToggleConfig) toggles.get(index)).getChannel() == 1) {
                                ((ToggleConfig) toggles.get(index)).setChannel(0);
                                ((ToggleConfig) toggles.get(index)).setOnLabel(null);
                                ((ToggleConfig) toggles.get(index)).setOffLabel(null);
                            }
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the toggle and update the saved count
                    container.removeViewAt(childIndex);
                    // toggleCount is likewise taken from the list size after the removal.
                    toggles.remove(index);
                    toggleCount = toggles.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "serialOut":
                if (actionId == ViewIds.size) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    final View menuView = View.inflate(SetupActivity.this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title)
                            .setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Show the element's size settings
                    width.setText(String.valueOf(inputField.getWidth()));
                    height.setText(String.valueOf(inputField.getHeight()));
                    // Move the cursor into position
                    width.setSelection(width.getText().length());
                    // Save the layout so it can be reset in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(inputField.getLayoutParams());
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(inputField))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                inputField.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when settings are updated
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, inputField, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.text_size) {
                    // Font size
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    final float buttonSize = inputField.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // Show the size rounded to a whole number
                    fontSize.setText(String.valueOf(Math.round(buttonSize)));
                    // Move the cursor to the font size
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure seek bar for font size
                    bindSeekBar(menuView, fontSize, dialog, "serialInTextSize", inputField);
                } else if (actionId == ViewIds.action_button) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    // The checked item reflects the current state: 0 when actionButton exists and
                    // 1 when it does not. Picking the option that already holds does nothing and
                    // leaves the dialog open; only a real change dismisses it and saves.
                    builder.setTitle(Strings.action_button_title)
                            .setSingleChoiceItems(StringArrays.action_button_options, ((actionButton != null) ? 0 : 1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // Add action button if none already exists
                                        if (actionButton == null) {
                                            addToggleButton();
                                            // Dismiss the dialog after selection
                                            dialog.dismiss();
                                            // Commit the change
                                            onSettingChanged();
                                        }
                                    } else if (which == 1) {
                                        // Delete action button if it exists
                                        if (actionButton != null) {
                                            container.removeView(actionButton);
                                            actionButton = null;
                                            // Dismiss the dialog after selection
                                            dialog.dismiss();
                                            // Commit the change
                                            onSettingChanged();
                                        }
                                    }
                                }
                            });
                    builder.create().show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the action button if it exists
                    if (actionButton != null) {
                        // The action button goes with the serial output field, and both references
                        // end up null.
                        container.removeView(actionButton);
                    }
                    // Remove the serial output field
                    container.removeView(inputField);
                    inputField = null;
                    actionButton = null;
                    // Commit the removal
                    onSettingChanged();
                }
                break;
            case "serialIn":
                if (actionId == ViewIds.size) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    final View menuView = View.inflate(SetupActivity.this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title)
                            .setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Show the element's size settings
                    width.setText(String.valueOf(serialInView.getWidth()));
                    height.setText(String.valueOf(serialInView.getHeight()));
                    // Move the cursor into position
                    width.setSelection(width.getText().length());
                    // Save the layout so it can be reset in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(serialInView.getLayoutParams());
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(serialInView))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                serialInView.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when settings are updated
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, serialInView, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.text_size) {
                    // Font size
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = LayoutInflater.from(this).inflate(Layouts.dialog_value, null);
                    final float buttonSize = serialInView.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // Show the size rounded to a whole number
                    fontSize.setText(String.valueOf(Math.round(buttonSize)));
                    // Move the cursor to the font size
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                serialInView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure seek bar for font size
                    bindSeekBar(menuView, fontSize, dialog, "serialInTextSize", serialInView);
                } else if (actionId == ViewIds.text_color) {
                    new ColorPickerDialog(this, createDialogBuilder(this), serialInView.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            serialInView.setTextColor(nonTransparentColor);
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.background_color) {
                    // Start from the current background color
                    new ColorPickerDialog(this, createDialogBuilder(this), ((ColorDrawable) serialInView.getBackground()).getColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // setBackgroundColor keeps the background a ColorDrawable, which the
                            // cast seeding this picker requires the next time it opens.
                            serialInView.setBackgroundColor(nonTransparentColor);
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the serial input view
                    container.removeViewAt(childIndex);
                    serialInView = null;
                    // Commit the serial input removal
                    onSettingChanged();
                }
                break;
        }
    }

}
