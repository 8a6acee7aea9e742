package res;

import com.norravel.custombluetoothcontroller.R;

/** View and menu item ids of the app's resources, under the names the code reads them by. */
public final class Ids
{
    public static final int alphaBar = R.id.alphaBar;
    public static final int alphaBarView = R.id.alphaBarView;
    public static final int alphaCursor = R.id.alphaCursor;
    public static final int colorPreview = R.id.colorPreview;
    public static final int container = R.id.container;
    public static final int hueBar = R.id.hueBar;
    public static final int hueCursor = R.id.hueCursor;
    public static final int satValCursor = R.id.satValCursor;
    public static final int satValSquare = R.id.satValSquare;
}
