/*
 * Each field is a static final int copied from the generated R.layout class, so renaming a layout
 * file also changes the R field on the right, and the matching line here has to change with it.
 */
package res;

import com.norravel.custombluetoothcontroller.R;

/** Layout ids of the app's resources, under the names the code reads them by. */
public final class LayoutIds
{
    /**
     * Camel-case names such as this one sit beside underscore names copied from the file names;
     * both kinds read R.layout directly.
     */
    public static final int activitySetup = R.layout.activity_setup;
    public static final int activity_buy = R.layout.activity_buy;
    public static final int activity_help = R.layout.activity_help;
    public static final int deviceDialog = R.layout.device_dialog;
    public static final int deviceListItem = R.layout.device_list_item;
    public static final int dialog_button_size = R.layout.dialog_button_size;
    public static final int dialog_order = R.layout.dialog_order;
    public static final int editableListItem = R.layout.editable_list_item;
    public static final int exportDialog = R.layout.export_dialog;
    public static final int restoreDialog = R.layout.restore_dialog;
}
