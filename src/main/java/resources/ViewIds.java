/*
 * Keeps view ids and menu item ids side by side as plain ints, so nothing at compile time tells a
 * layout view id from a menu item id.
 */
package resources;

import com.norravel.custombluetoothcontroller.R;

/** View and menu item ids of the app's resources, under the names the code reads them by. */
public final class ViewIds
{
    public static final int adView = R.id.adView;
    /**
     * add, clear, help and save are single-word ids in the same int namespace as the views below;
     * their type gives no hint of which kind each is.
     */
    public static final int add = R.id.add;
    /**
     * Three separate UUID input ids, for characteristic, serial and service; each has to match its
     * own view in the layout that contains them.
     */
    public static final int characteristicUuidInput = R.id.characteristicUuidInput;
    public static final int clear = R.id.clear;
    public static final int connectButton = R.id.connectButton;
    public static final int controllersList = R.id.controllersList;
    public static final int deleteItem = R.id.deleteItem;
    public static final int deviceListLayout = R.id.deviceListLayout;
    public static final int deviceStatusText = R.id.deviceStatusText;
    public static final int discoverButton = R.id.discoverButton;
    public static final int editItem = R.id.editItem;
    public static final int findDeviceButton = R.id.findDeviceButton;
    public static final int foundDevicesList = R.id.foundDevicesList;
    public static final int foundDevicesTitle = R.id.foundDevicesTitle;
    public static final int help = R.id.help;
    public static final int mainLayout = R.id.mainLayout;
    /**
     * Dark and light menu buttons are two distinct ids, so code has to look up the one present in
     * the current layout.
     */
    public static final int menuButtonDark = R.id.menuButtonDark;
    public static final int menuButtonLight = R.id.menuButtonLight;
    public static final int pairedDevicesList = R.id.pairedDevicesList;
    public static final int rowInput = R.id.rowInput;
    public static final int rowLabel = R.id.rowLabel;
    /**
     * Same field name as resources.StringIds.save, but this one is R.id.save; both are ints, so
     * importing the wrong class still compiles and silently uses the wrong kind of id.
     */
    public static final int save = R.id.save;
    public static final int serialUuidInput = R.id.serialUuidInput;
    public static final int serviceUuidInput = R.id.serviceUuidInput;
    public static final int setupButton = R.id.setupButton;
    public static final int thumbnailButton = R.id.thumbnailButton;
}
