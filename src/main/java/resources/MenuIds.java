package resources;

import com.norravel.custombluetoothcontroller.R;

/** Menu ids of the app's resources, under the names the code reads them by. */
public final class MenuIds
{
    public static final int controllerMenu = R.menu.controller_menu;
    public static final int controllerMenuSingle = R.menu.controller_menu_single;
    public static final int setup = R.menu.setup;
    public static final int setupDark = R.menu.setup_dark;
    public static final int setupDarkEmpty = R.menu.setup_dark_empty;
    public static final int setupEmpty = R.menu.setup_empty;
}
