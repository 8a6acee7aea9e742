/*
 * Robolectric tests that drive SetupActivity the way a user would: through its menu button, the
 * list dialogs that Add opens, taps and drags on controls, and the dialogs those open. They then
 * check the activity's control lists and counters, view sizes and positions, and the default
 * SharedPreferences. The helpers at the top build the activity with a "controller" extra and walk
 * popups and dialogs through the latest one Robolectric recorded. So each helper must run right
 * after the step that opens its popup or dialog, and each step idles the main looper so posted
 * work has finished before the next step reads the screen.
 */
package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Each test opens its own activities. The checks on reopened screens rely only on preferences
 * written earlier in the same test.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    // positions in the Add list and its sub-lists
    static final int BUTTON = 0, TOGGLE = 1, SLIDER = 2, JOYSTICK = 3, PICKER = 4, GAUGE = 5, DISPLAY_OR_INPUT = 6, INPUT = 7;
    /**
     * These index the second list that Add shows: the shape list after BUTTON or TOGGLE, the
     * orientation list after SLIDER. They overlap because they index different lists.
     */
    static final int SQUARE = 0, CIRCLE = 1, VERTICAL = 0, HORIZONTAL = 1;

    /**
     * setup() runs the create-to-resume lifecycle. Idling then runs whatever that posted. The
     * controller is returned so a test can recreate the activity.
     */
    static ActivityController<SetupActivity> start(int controller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("controller", controller);
        ActivityController<SetupActivity> controllerOfActivity = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controllerOfActivity;
    }

    /**
     * For tests that never need lifecycle control over the activity.
     */
    static SetupActivity open(int controller) {
        return start(controller).get();
    }

    /**
     * The store that Save writes and that a newly opened SetupActivity or ConnectActivity reads
     * back, as the tests below show.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Always the most recently shown dialog, so a later dialog replaces it. The cast fails if that
     * dialog is not an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int position) {
        // Clicks a row of the latest dialog's list, passing the position as both position and id
        // with no view. Idling then lets the next list dialog appear before another pick.
        dialog().getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    // taps the menu button and then the item with this id
    static void menu(SetupActivity activity, int itemId) {
        activity.menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id instead of tapping a popup
        // row. findItem gives null for an id the menu lacks.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    // Add, then each position in the lists that follow
    static void add(SetupActivity activity, int... positions) {
        // For example, add(activity, BUTTON, SQUARE) picks 0 in the kind list and then 0 in the
        // shape list, while add(activity, JOYSTICK) needs only one pick.
        menu(activity, R.id.add);
        for (int position : positions) {
            pick(position);
        }
    }

    static void touch(SetupActivity activity, View view, int action, float x, float y) {
        // The event goes straight into activity.onTouch, not through the view's dispatch, so the
        // activity's own handler is exercised. x and y are the event's coordinates, and recycle
        // returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        activity.onTouch(view, event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    // a tap on a control, then the item with this id in the menu it opens
    static void controlMenu(SetupActivity activity, View view, int itemId) {
        // A DOWN and an UP at the same point with no MOVE between them count as a tap. The drag
        // test below shows that a move opens no menu.
        touch(activity, view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(activity, view, MotionEvent.ACTION_UP, 5, 5);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /**
     * There is no idle here. The asserts after typing show that sizes and positions change while
     * the text changes, before any dialog button.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        // Idling lets the spinner's selection callback run before the next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first from root, root itself included, and returns the first view of the
     * type, or null when none is found.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View content(AlertDialog dialog) {
        // The decor view is the root of the dialog's window, so findViewById reaches the views of
        // its custom layout.
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void addsEachKindOfControlFromTheMenu() {
        // Controller 0 is used throughout except where a test checks other prefixes.
        SetupActivity activity = open(0);
        add(activity, BUTTON, SQUARE);
        add(activity, TOGGLE, CIRCLE);
        add(activity, SLIDER, VERTICAL);
        add(activity, JOYSTICK);
        add(activity, PICKER);
        add(activity, GAUGE);
        // with the text display there, position 6 of the shorter list is the input field
        add(activity, DISPLAY_OR_INPUT);
        add(activity, DISPLAY_OR_INPUT);

        assertEquals("square", activity.buttons.get(0).getShape());
        assertEquals("circle", activity.toggles.get(0).getShape());
        // Defaults of a new control: 11 slider steps, 24 joystick angle commands and 11 power
        // commands, and 3 gauge sections.
        assertEquals(11, activity.sliders.get(0).getCommands().size());
        assertEquals(0, activity.sliders.get(0).orientation);
        JoyStick joystick = activity.joysticks.get(0);
        assertEquals(24, joystick.getAngleCommands().size());
        assertEquals(11, joystick.getPowerCommands().size());
        // the label shown with a new joystick is also its saved flag
        assertTrue(joystick.valueIndicator);
        assertNotNull(activity.joystickLabels.get(0));
        assertEquals(3, activity.gauges.get(0).getSections().size());
        // each count follows its list, as onTouch and saveState loop over the counts
        assertEquals(6, activity.buttonCount + activity.toggleCount + activity.sliderCount + activity.joystickCount
                + activity.ambilWarnaCount + activity.gaugeCount);
        assertNotNull(activity.serialInView);
        assertNotNull(activity.inputField);
        assertNotNull(activity.actionButton);
        // menu button, 6 controls, 2 labels, display, input field and its send button
        assertEquals(12, activity.container.getChildCount());

        // a tap on the send button opens its size dialog
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Unlike touch(), this goes through the button's own dispatch, and the events are not
            // recycled.
            activity.actionButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        ShadowLooper.idleMainLooper();
        // Typing 60 sets the send button's height at once, with no dialog button pressed.
        type(content(dialog()), R.id.button_size_input, "60");
        assertEquals(60, activity.actionButton.getLayoutParams().height);
    }

    @Test
    public void dragMovesAControlAndItsLabelWhileATapOpensItsMenu() {
        SetupActivity activity = open(0);
        add(activity, SLIDER, HORIZONTAL);
        View seekBar = activity.sliders.get(0).getSeekBar();
        TextView label = activity.sliderLabels.get(0);
        // Worked drag: DOWN at 10, MOVE to 60, then MOVE to 110. The slider moves 100 from x,
        // while the label, read after the first move, moves the remaining 50.
        float x = seekBar.getX();
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        touch(activity, seekBar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity, seekBar, MotionEvent.ACTION_MOVE, 60, 10);
        float labelX = label.getX();
        touch(activity, seekBar, MotionEvent.ACTION_MOVE, 110, 10);
        touch(activity, seekBar, MotionEvent.ACTION_UP, 110, 10);
        assertEquals(x + 100, seekBar.getX(), 0.01);
        assertEquals(labelX + 50, label.getX(), 0.01);
        // a drag opens no menu
        assertSame(before, ShadowPopupMenu.getLatestPopupMenu());

        // A tap at the point where the last drag ended opens the slider's own popup, which has a
        // progress colour item.
        touch(activity, seekBar, MotionEvent.ACTION_DOWN, 110, 10);
        touch(activity, seekBar, MotionEvent.ACTION_UP, 110, 10);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.progress_color));

        // the position dialog moves the label with the slider, and Cancel brings both back
        x = seekBar.getX();
        labelX = label.getX();
        // Neutral in the size dialog opens the position dialog.
        controlMenu(activity, seekBar, R.id.size);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog position = dialog();
        // Typing x − 40 moves the slider there, and the label moves by the same offset, newX − x.
        type(content(position), R.id.position_orderTextX, String.valueOf((int) x - 40));
        assertEquals((int) x - 40, seekBar.getX(), 0.01);
        assertEquals(labelX + seekBar.getX() - x, label.getX(), 0.01);
        // Cancel puts both views back at the x values read before the dialog opened.
        press(position, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(x, seekBar.getX(), 0.01);
        assertEquals(labelX, label.getX(), 0.01);
    }

    @Test
    public void buttonCommandsLabelColourAndSizeThroughTheirDialogs() {
        SetupActivity activity = open(0);
        add(activity, BUTTON, SQUARE);
        Button button = activity.buttons.get(0).getButton();

        controlMenu(activity, button, R.id.commands);
        AlertDialog commands = dialog();
        // Position 1 of the order spinner is the order that needs an interval in command2.
        select(content(commands), R.id.order_spinner, 1);
        type(content(commands), R.id.command1, "0x0A");
        // the repeat order needs its interval
        press(commands, DialogInterface.BUTTON_POSITIVE);
        // OK leaves the dialog open while the interval is empty. Only after command2 is filled
        // does OK close it and store order 1 and both commands.
        assertTrue(commands.isShowing());
        type(content(commands), R.id.command2, "200");
        press(commands, DialogInterface.BUTTON_POSITIVE);
        assertFalse(commands.isShowing());
        assertEquals(1, activity.buttons.get(0).getOrder());
        assertEquals("0x0A", activity.buttons.get(0).getCommand1());
        assertEquals("200", activity.buttons.get(0).getCommand2());

        controlMenu(activity, button, R.id.label);
        AlertDialog label = dialog();
        type(content(label), R.id.label_text, "Go");
        press(label, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Go", button.getText().toString());
        assertEquals("Go", activity.buttons.get(0).getLabel());

        // an image label: built-in image 3 is stored as its position
        controlMenu(activity, button, R.id.label);
        label = dialog();
        // Spinner position 1 selects an image label. OK with no image chosen keeps the dialog
        // open.
        select(content(label), R.id.label_type_spinner, 1);
        press(label, DialogInterface.BUTTON_POSITIVE);
        assertTrue(label.isShowing());
        GridView grid = content(label).findViewById(R.id.image_grid);
        // Grid position 3 is stored as the label text "3" with type 1.
        grid.performItemClick(null, 3, 3);
        press(label, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.buttons.get(0).getType());
        assertEquals("3", activity.buttons.get(0).getLabel());

        // a colour picked in the picker dialog, on a square button
        controlMenu(activity, button, R.id.color);
        AlertDialog picker = dialog();
        // The colour is set on the picker view inside the dialog, and OK applies it.
        AmbilWarnaControl control = find(content(picker), AmbilWarnaControl.class);
        control.setColor(0xff00ff00);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xff00ff00, activity.buttons.get(0).getColor());
        // On a square button the background is a ColorDrawable of the picked colour.
        assertEquals(0xff00ff00, ((ColorDrawable) button.getBackground()).getColor());
        // the colour replaces the image label
        assertEquals(0, activity.buttons.get(0).getType());

        controlMenu(activity, button, R.id.size);
        AlertDialog size = dialog();
        type(content(size), R.id.width, "150");
        // Width 150 applies while typing. Cancel restores the default, 100 dp converted by dpToPx.
        assertEquals(150, button.getLayoutParams().width);
        press(size, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.dpToPx(100), button.getLayoutParams().width);

        // the size dialog's Position button
        float x = button.getX();
        controlMenu(activity, button, R.id.size);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog position = dialog();
        // Typing 30 sets X to 30 at once, and Cancel restores the X read before.
        type(content(position), R.id.position_orderTextX, "30");
        assertEquals(30, button.getX(), 0.01);
        press(position, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(x, button.getX(), 0.01);
    }

    @Test
    public void toggleCommandsThroughTheirDialog() {
        SetupActivity activity = open(0);
        add(activity, TOGGLE, SQUARE);
        controlMenu(activity, activity.toggles.get(0).getToggle(), R.id.commands);
        AlertDialog commands = dialog();
        // State spinner position 0 gives the default state "on", and the toggle's text follows as
        // "ON".
        select(content(commands), R.id.state_spinner, 0);
        type(content(commands), R.id.command1, "on1");
        type(content(commands), R.id.command2, "off1");
        press(commands, DialogInterface.BUTTON_POSITIVE);
        ToggleConfig config = activity.toggles.get(0);
        assertEquals("on1", config.getOnCommand());
        assertEquals("off1", config.getOffCommand());
        assertEquals("on", config.getDefaultState());
        // the toggle shows the label of its new default state
        assertEquals("ON", config.getToggle().getText().toString());
    }

    @Test
    public void sliderStepsAndJoystickCommandsThroughTheirDialogs() {
        SetupActivity activity = open(0);
        add(activity, SLIDER, HORIZONTAL);
        add(activity, JOYSTICK);

        controlMenu(activity, activity.sliders.get(0).getSeekBar(), R.id.commands);
        AlertDialog commands = dialog();
        // set_steps rebuilds the step list from step_count, so 4 gives 4 rows.
        type(content(commands), R.id.step_count, "4");
        content(commands).findViewById(R.id.set_steps).performClick();
        assertEquals(4, ((ListView) content(commands).findViewById(R.id.step_list)).getAdapter().getCount());
        // Neutral opens the fill dialog. With prefix "0x" and fill values checked, steps 0 to 3
        // become "0x00" to "0x03", padded to two digits.
        press(commands, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog fill = dialog();
        type(content(fill), R.id.step_prefix, "0x");
        ((CheckBox) content(fill).findViewById(R.id.step_fill_values)).setChecked(true);
        press(fill, DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) content(commands).findViewById(R.id.show_label_check)).setChecked(false);
        press(commands, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("0x00", "0x01", "0x02", "0x03"), activity.sliders.get(0).getCommands());
        assertNull(activity.sliderLabels.get(0));
        assertFalse(activity.sliders.get(0).valueIndicator);

        JoyStick joystick = activity.joysticks.get(0);
        controlMenu(activity, joystick, R.id.commands);
        commands = dialog();
        press(commands, DialogInterface.BUTTON_NEUTRAL);
        fill = dialog();
        // Angle fill is checked, so entry 1 reads "A15". Power fill is left unchecked, so entry 10
        // holds just the prefix "0xB".
        type(content(fill), R.id.angle_prefix, "A");
        ((CheckBox) content(fill).findViewById(R.id.angle_fill_values)).setChecked(true);
        type(content(fill), R.id.power_prefix, "0xB");
        press(fill, DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) content(commands).findViewById(R.id.show_label_check)).setChecked(false);
        press(commands, DialogInterface.BUTTON_POSITIVE);
        assertEquals("A15", joystick.getAngleCommands().get(1).getCommand());
        assertEquals("0xB", joystick.getPowerCommands().get(10).getCommand());
        assertFalse(joystick.valueIndicator);
        assertNull(activity.joystickLabels.get(0));
    }

    @Test
    public void colourPickerAndGaugeSettingsThroughTheirDialogs() {
        SetupActivity activity = open(0);
        add(activity, PICKER);
        add(activity, GAUGE);

        // A tap on a colour picker opens a settings dialog straight away, with no popup menu, so
        // dialog() is read directly.
        touch(activity, activity.ambilWarnas.get(0), MotionEvent.ACTION_DOWN, 5, 5);
        touch(activity, activity.ambilWarnas.get(0), MotionEvent.ACTION_UP, 5, 5);
        AlertDialog picker = dialog();
        type(content(picker), R.id.prefix_input, "#");
        ((CheckBox) content(picker).findViewById(R.id.click_to_select_checkbox)).setChecked(false);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#", activity.ambilWarnas.get(0).prefix);
        // OK stores the prefix text and the unchecked click-to-select flag on the picker view.
        assertFalse(activity.ambilWarnas.get(0).clickToSelect);

        SpeedView gauge = activity.gauges.get(0);
        touch(activity, gauge, MotionEvent.ACTION_DOWN, 5, 5);
        touch(activity, gauge, MotionEvent.ACTION_UP, 5, 5);
        AlertDialog settings = dialog();
        View root = content(settings);
        type(root, R.id.size_input, "200");
        // The gauge takes width 200 at once, as the size is typed.
        assertEquals(200, gauge.getLayoutParams().width);
        type(root, R.id.minSpeed_input, "5");
        // With minimum 5 and maximum 5, OK is refused and the dialog stays open.
        type(root, R.id.maxSpeed_input, "5");
        // the maximum must be above the minimum
        press(settings, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isShowing());
        // A maximum of 12.5 gives 1 decimal place. Section inputs 50 and 80 become end offsets 0.5
        // and 0.8.
        type(root, R.id.maxSpeed_input, "12.5");
        type(root, R.id.section0_input, "50");
        type(root, R.id.section1_input, "80");
        // Setting this button's background is enough for OK to give the needle that colour.
        root.findViewById(R.id.needleColorButton).setBackgroundColor(0xffff00ff);
        press(settings, DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.isShowing());
        assertEquals(12.5f, gauge.getMaxSpeed(), 0.001);
        assertEquals(1, gauge.getDecimalPlaces());
        assertEquals(0.8f, gauge.getSections().get(1).getEndOffset(), 0.001);
        assertEquals(0.5f, gauge.getSections().get(0).getEndOffset(), 0.001);
        assertEquals(0xffff00ff, gauge.getIndicator().getColor());
    }

    @Test
    public void saveWritesTheLayoutUnderTheControllersPrefixAndReopeningShowsIt() {
        SetupActivity activity = open(0);
        add(activity, BUTTON, CIRCLE);
        add(activity, PICKER);
        add(activity, GAUGE);
        add(activity, DISPLAY_OR_INPUT);
        Button button = activity.buttons.get(0).getButton();
        // Drags the button from (0,0) to (40,60), so the saved X differs from the spot where it
        // was added.
        touch(activity, button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(activity, button, MotionEvent.ACTION_MOVE, 40, 60);
        touch(activity, button, MotionEvent.ACTION_UP, 40, 60);
        // Set on the config directly, so Save must read the config, not a dialog.
        activity.buttons.get(0).setCommand1("b1");
        menu(activity, R.id.save);
        assertTrue(activity.isFinishing());
        // controller 0 has the empty prefix, as everywhere else in the app
        assertEquals(1, prefs().getInt("noOfButtons", -1));
        // The empty prefix must not be turned into "null" when keys are built.
        assertFalse(prefs().contains("nullnoOfButtons"));
        // Per-control keys follow button_<index>_<field>, here index 0.
        assertEquals("b1", prefs().getString("button_0_command1", null));
        // The display added above is saved as the serialIn flag.
        assertTrue(prefs().getBoolean("serialIn", false));

        // The new activity rebuilds shape, command, X and width from the saved keys.
        SetupActivity reopened = open(0);
        assertEquals(1, reopened.buttons.size());
        assertEquals("circle", reopened.buttons.get(0).getShape());
        assertEquals("b1", reopened.buttons.get(0).getCommand1());
        assertEquals(button.getX(), reopened.buttons.get(0).getButton().getX(), 0.01);
        assertEquals(button.getWidth(), reopened.buttons.get(0).getButton().getWidth());
        assertEquals(1, reopened.ambilWarnas.size());
        assertEquals(3, reopened.gauges.get(0).getSections().size());
        assertNotNull(reopened.serialInView);

        // Controller 2 writes under "controller_2_", so its toggle count lands in
        // controller_2_noOfToggles and leaves noOfToggles unset.
        SetupActivity second = open(2);
        add(second, TOGGLE, SQUARE);
        menu(second, R.id.save);
        assertEquals(1, prefs().getInt("controller_2_noOfToggles", -1));
        assertEquals(0, prefs().getInt("noOfToggles", 0));
        // the connect screen builds the same layout from these keys (created last: nothing idles its
        // service connection in)
        Intent connect = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("selectedDevice", ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")).putExtra("controller", 0);
        // Only create() runs, enough to build the layout from the saved keys.
        View layout = Robolectric.buildActivity(ConnectActivity.class, connect).create().get().findViewById(R.id.connectLayout);
        // The first Button found in the connect layout sits at the X that was saved.
        assertEquals(button.getX(), find(layout, Button.class).getX(), 0.01);
        assertNotNull(find(layout, SpeedView.class));
        assertNotNull(find(layout, AmbilWarnaControl.class));
    }

    @Test
    public void clearAsksFirstThenEmptiesTheLayout() {
        SetupActivity activity = open(0);
        add(activity, PICKER);
        add(activity, JOYSTICK);
        menu(activity, R.id.clear);
        // The controls stay until the confirmation is accepted.
        AlertDialog confirm = dialog();
        assertEquals(2, activity.ambilWarnas.size() + activity.joysticks.size());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // After Clear only the menu button is left in the container.
        assertEquals(1, activity.container.getChildCount());
        assertEquals(0, activity.ambilWarnas.size());
        assertEquals(0, activity.joystickCount);
        // a colour picker added after Clear is the only one saved
        add(activity, PICKER);
        menu(activity, R.id.save);
        assertEquals(1, prefs().getInt("noOfAmbilWarnas", -1));
    }

    @Test
    public void helpOpensTheHelpScreen() {
        SetupActivity activity = open(0);
        menu(activity, R.id.help);
        // Help starts HelpActivity and nothing more is checked.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsavedLayoutSurvivesARotation() {
        // start() is used so the controller can recreate the activity.
        ActivityController<SetupActivity> controller = start(3);
        SetupActivity activity = controller.get();
        add(activity, BUTTON, SQUARE);
        add(activity, SLIDER, VERTICAL);
        activity.buttons.get(0).getButton().setX(70);
        // Changes the command list in place, without any dialog, to show the list itself is
        // carried over.
        activity.sliders.get(0).getCommands().set(2, "s2");
        // recreate() destroys the activity and builds a new one in the same controller, as a
        // rotation does.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        SetupActivity recreated = controller.get();
        assertEquals("controller_3_", recreated.controllerPrefix);
        assertEquals(70, recreated.buttons.get(0).getButton().getX(), 0.01);
        assertEquals("s2", recreated.sliders.get(0).getCommands().get(2));
        assertEquals(0, recreated.sliders.get(0).orientation);
        // The layout came through the recreate without anything written under controller_3_.
        assertFalse(prefs().contains("controller_3_noOfButtons"));
    }

    @Test
    public void backAsksBeforeLeavingUnsavedWork() {
        SetupActivity untouched = open(0);
        // With nothing added, Back finishes at once.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        SetupActivity activity = open(0);
        add(activity, BUTTON, SQUARE);
        add(activity, TOGGLE, SQUARE);
        add(activity, JOYSTICK);
        // Opens and cancels the button's size dialog six times.
        for (int i = 0; i < 6; i++) {
            controlMenu(activity, activity.buttons.get(0).getButton(), R.id.size);
            press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        // With the three controls added and the size dialogs cancelled, Back shows a confirmation
        // instead of finishing, and its positive button leaves.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImagesJoinTheLabelGridAndALongPressRemovesOne() {
        SetupActivity activity = open(0);
        add(activity, BUTTON, SQUARE);
        controlMenu(activity, activity.buttons.get(0).getButton(), R.id.label);
        AlertDialog label = dialog();
        select(content(label), R.id.label_type_spinner, 1);
        // Neutral starts an ACTION_OPEN_DOCUMENT request while the label dialog stays open.
        press(label, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(label.isShowing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(4996, request.requestCode);

        // Two URIs in the result's ClipData.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://images/1"));
        picked.addItem(new ClipData.Item(Uri.parse("content://images/2")));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the result to the activity, which stores the images as user_icons plus
        // user_icon_<n> keys in order.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs().getInt("user_icons", 0));
        assertEquals("content://images/2", prefs().getString("user_icon_1", null));
        GridView grid = content(label).findViewById(R.id.image_grid);
        int builtIn = SetupActivity.backgroundResIds.length;
        // The grid lists the built-in images first and the picked ones after them, so 2 picks give
        // builtIn + 2.
        assertEquals(builtIn + 2, grid.getAdapter().getCount());

        // Position builtIn is the first picked image. After the confirmation it is removed, the
        // second image moves down from user_icon_1 to user_icon_0, and user_icon_1 is deleted.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, builtIn, builtIn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("user_icons", 0));
        assertEquals("content://images/2", prefs().getString("user_icon_0", null));
        assertFalse(prefs().contains("user_icon_1"));
        assertEquals(builtIn + 1, grid.getAdapter().getCount());
    }
}
