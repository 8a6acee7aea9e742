/*
 * Gives several names to each style: each of the three app themes has three fields, each dialog
 * style has two, and each splash style has one, so changing a style resource affects every alias
 * pointing at it.
 */
package res;

import com.norravel.custombluetoothcontroller.R;

/** Style ids of the app's resources, under the names the code reads them by. */
public final class StyleIds
{
    public static final int darkTheme = R.style.themeDark;
    public static final int dialogDark = R.style.dialogDark;
    public static final int dialogGreen = R.style.dialogGreen;
    public static final int dialogLight = R.style.dialogLight;
    public static final int dialog_dark = R.style.dialogDark;
    /**
     * The default dialog is the light one, R.style.dialogLight, also named dialogLight.
     */
    public static final int dialog_default = R.style.dialogLight;
    public static final int dialog_green = R.style.dialogGreen;
    /**
     * The fallback theme is the light theme, the same value as themeLight and theme_default.
     */
    public static final int fallbackTheme = R.style.themeLight;
    public static final int greenTheme = R.style.themeGreen;
    public static final int splashDark = R.style.splashDark;
    public static final int splashGreen = R.style.splashGreen;
    public static final int splashLight = R.style.splashLight;
    public static final int themeDark = R.style.themeDark;
    public static final int themeGreen = R.style.themeGreen;
    public static final int themeLight = R.style.themeLight;
    public static final int theme_dark = R.style.themeDark;
    /**
     * The default theme is the light theme, matching the default dialog, which is also light.
     */
    public static final int theme_default = R.style.themeLight;
    public static final int theme_green = R.style.themeGreen;
}
