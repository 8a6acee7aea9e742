package res;

import com.norravel.custombluetoothcontroller.R;

/** Array ids of the app's resources, under the names the code reads them by. */
public final class DialogStringIds
{
    public static final int backupOptions = R.array.backupOptions;
}
