package resources;

import com.norravel.custombluetoothcontroller.R;

/** Layout ids of the app's resources, under the names the code reads them by. */
public final class LayoutIds
{
    public static final int activityMain = R.layout.activity_main;
    public static final int controllerDialog = R.layout.controller_dialog;
    public static final int deviceDialog = R.layout.device_dialog;
    public static final int editRow = R.layout.edit_row;
    public static final int thumbnailItem = R.layout.thumbnail_item;
    public static final int uuidDialog = R.layout.uuid_dialog;
}
