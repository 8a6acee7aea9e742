package resources;

import com.norravel.custombluetoothcontroller.R;

/** Style ids of the app's resources, under the names the code reads them by. */
public final class StyleIds
{
    public static final int appDark = R.style.themeDark;
    public static final int appDefault = R.style.themeLight;
    public static final int appGreen = R.style.themeGreen;
    public static final int dialogDark = R.style.dialogDark;
    public static final int dialogDefault = R.style.dialogLight;
    public static final int dialogGreen = R.style.dialogGreen;
    public static final int splashDark = R.style.splashDark;
    public static final int splashDefault = R.style.splashLight;
    public static final int splashGreen = R.style.splashGreen;
}
