package res;

import com.norravel.custombluetoothcontroller.R;

/** Color ids of the app's resources, under the names the code reads them by. */
public final class ColorIds
{
    public static final int accent = R.color.accent;
    public static final int backgroundDefault = R.color.textDisplayBackground;
    public static final int backgroundGreen = R.color.textDisplayBackgroundGreen;
    public static final int sliderThumbDefault = R.color.sliderThumbDefault;
    public static final int textColor = R.color.textColor;
}
