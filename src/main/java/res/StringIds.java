/*
 * Maps readable names onto R.string ids; several fields point at a resource whose name differs
 * from the field name, so find a string by the R name on the right, not by the field name.
 */
package res;

import com.norravel.custombluetoothcontroller.R;

/** String ids of the app's resources, under the names the code reads them by. */
public final class StringIds
{
    public static final int about = R.string.about;
    /**
     * Reads R.string.size_title, the same resource as Strings.size_title, so both names show
     * identical text.
     */
    public static final int button_size_title = R.string.size_title;
    /**
     * Shares R.string.chooserLaunchFailed with resources.StringIds.chooserLaunchFailed.
     */
    public static final int chooserError = R.string.chooserLaunchFailed;
    public static final int dialog_ok = R.string.dialog_ok;
    /**
     * The help text is nine separate ids, numbered 0 to 8; each further message needs its own
     * resource and its own field here.
     */
    public static final int help_message_0 = R.string.help_message_0;
    public static final int help_message_1 = R.string.help_message_1;
    public static final int help_message_2 = R.string.help_message_2;
    public static final int help_message_3 = R.string.help_message_3;
    public static final int help_message_4 = R.string.help_message_4;
    public static final int help_message_5 = R.string.help_message_5;
    public static final int help_message_6 = R.string.help_message_6;
    public static final int help_message_7 = R.string.help_message_7;
    public static final int help_message_8 = R.string.help_message_8;
    public static final int noPairedDevices = R.string.noPairedDevices;
    public static final int order_info = R.string.order_info;
    public static final int pairedDevices = R.string.pairedDevicesTitle;
    public static final int premium_active = R.string.premium_active;
    public static final int premium_features = R.string.premium_features;
    public static final int restoreDialogNegative = R.string.restoreDialogNegative;
    /**
     * Points at R.string.dialog_neutral, the same resource as Strings.size_neutral_button, and not
     * at R.string.restoreDefaults, which resources.StringIds names.
     */
    public static final int restore_defaults = R.string.dialog_neutral;
    public static final int sampleText = R.string.sampleText;
    public static final int themeDialogButton = R.string.themeDialogButton;
    public static final int updateLog = R.string.updateLog;
    public static final int write_error = R.string.write_error;
}
