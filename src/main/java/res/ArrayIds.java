package res;

import com.norravel.custombluetoothcontroller.R;

/** Array ids of the app's resources, under the names the code reads them by. */
public final class ArrayIds
{
    public static final int themes = R.array.themes;
}
