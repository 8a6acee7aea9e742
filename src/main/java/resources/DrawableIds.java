/*
 * Maps readable names onto R.drawable ids for light and dark variants of buttons, warnings and
 * thumbnails.
 */
package resources;

import com.norravel.custombluetoothcontroller.R;

/** Drawable ids of the app's resources, under the names the code reads them by. */
public final class DrawableIds
{
    public static final int discoverButtonDark = R.drawable.discover_button_dark;
    public static final int discoverButtonLight = R.drawable.discover_button_light;
    public static final int errorThumbnail = R.drawable.error_thumbnail;
    public static final int mainButtonDark = R.drawable.main_button_dark;
    public static final int mainButtonLight = R.drawable.main_button_light;
    public static final int placeholder = R.drawable.placeholder;
    /**
     * The toggle button drawables use the resource names icon_dark31 and icon_light31, so
     * searching for "toggle" among the drawable files finds neither.
     */
    public static final int toggleButtonDark = R.drawable.icon_dark31;
    public static final int toggleButtonLight = R.drawable.icon_light31;
    /**
     * Plain warning is the same drawable as warningLight, so code using it shows the light variant
     * whatever the theme.
     */
    public static final int warning = R.drawable.warning_light;
    public static final int warningDark = R.drawable.warning_dark;
    public static final int warningLight = R.drawable.warning_light;
}
