/*
 * Names the R.string ids used for command, label, image and size dialog titles and buttons, as
 * static final ints.
 */
package res;

import com.norravel.custombluetoothcontroller.R;

/** String ids of the app's resources, under the names the code reads them by. */
public final class Strings
{
    public static final int action_button_title = R.string.action_button_title;
    public static final int alt_command1_title = R.string.alt_command1_title;
    public static final int alt_command2_title = R.string.alt_command2_title;
    public static final int command1_title = R.string.command1_title;
    public static final int command2_title = R.string.command2_title;
    public static final int image_neutral_button = R.string.image_neutral_button;
    /**
     * This neutral button label is R.string.dialog_neutral, the same resource
     * StringIds.restore_defaults reads.
     */
    public static final int size_neutral_button = R.string.dialog_neutral;
    /**
     * Also reachable as StringIds.button_size_title; both resolve to R.string.size_title.
     */
    public static final int size_title = R.string.size_title;
    public static final int text_size_title = R.string.text_size_title;
    public static final int toggle_command1_title = R.string.toggle_command1_title;
    public static final int toggle_command2_title = R.string.toggle_command2_title;
}
