package res;

import com.norravel.custombluetoothcontroller.R;

/** Color ids of the app's resources, under the names the code reads them by. */
public final class Colors
{
    public static final int accent = R.color.accent;
    public static final int accent_green = R.color.accent_green;
}
