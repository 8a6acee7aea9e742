package resources;

import com.norravel.custombluetoothcontroller.R;

/** Array ids of the app's resources, under the names the code reads them by. */
public final class DialogMessageIds
{
    public static final int controlTypes = R.array.controlTypes;
    public static final int controlTypesWithoutDisplay = R.array.controlTypesWithoutDisplay;
    public static final int controlTypesWithoutDisplayAndInput = R.array.controlTypesWithoutDisplayAndInput;
    public static final int controlTypesWithoutInput = R.array.controlTypesWithoutInput;
    public static final int shapes = R.array.shapes;
    public static final int sliderOrientations = R.array.sliderOrientations;
}
