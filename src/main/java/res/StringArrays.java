package res;

import com.norravel.custombluetoothcontroller.R;

/** Array ids of the app's resources, under the names the code reads them by. */
public final class StringArrays
{
    public static final int action_button_options = R.array.action_button_options;
    public static final int order_options = R.array.order_options;
}
