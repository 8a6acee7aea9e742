/*
 * Names more layout ids under a second class, covering the color control and the dialogs that edit
 * a control's commands, fill, label, size, toggle label and value.
 */
package res;

import com.norravel.custombluetoothcontroller.R;

/** Layout ids of the app's resources, under the names the code reads them by. */
public final class Layouts
{
    public static final int colorControl = R.layout.color_control;
    public static final int dialog_commands = R.layout.dialog_commands;
    /**
     * Joystick and slider each keep their own commands and fill layouts, so a change to one
     * control's dialog needs the matching id for that control, not the other's.
     */
    public static final int dialog_joystick_commands = R.layout.dialog_joystick_commands;
    public static final int dialog_joystick_fill = R.layout.dialog_joystick_fill;
    public static final int dialog_label = R.layout.dialog_label;
    public static final int dialog_size = R.layout.dialog_size;
    public static final int dialog_slider_commands = R.layout.dialog_slider_commands;
    public static final int dialog_slider_fill = R.layout.dialog_slider_fill;
    public static final int dialog_toggle_label = R.layout.dialog_toggle_label;
    public static final int dialog_value = R.layout.dialog_value;
}
