package resources;

import com.norravel.custombluetoothcontroller.R;

/** Color ids of the app's resources, under the names the code reads them by. */
public final class ColorIds
{
    public static final int accent = R.color.accent;
    public static final int selectedBackground = R.color.selectedBackground;
    public static final int serialInBackground = R.color.textDisplayBackground;
    public static final int serialInBackgroundGreen = R.color.textDisplayBackgroundGreen;
    public static final int sliderDefault = R.color.sliderThumbDefault;
    public static final int textDisplayBackground = R.color.textDisplayBackground;
    public static final int textDisplayBackgroundGreen = R.color.textDisplayBackgroundGreen;
}
