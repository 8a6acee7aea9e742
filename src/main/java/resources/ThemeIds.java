package resources;

import com.norravel.custombluetoothcontroller.R;

/** Style ids of the app's resources, under the names the code reads them by. */
public final class ThemeIds
{
    public static final int darkDialog = R.style.dialogDark;
    public static final int greenDialog = R.style.dialogGreen;
    public static final int lightDialog = R.style.dialogLight;
}
