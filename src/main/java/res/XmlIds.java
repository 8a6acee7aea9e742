package res;

import com.norravel.custombluetoothcontroller.R;

/** Xml ids of the app's resources, under the names the code reads them by. */
public final class XmlIds
{
    public static final int settings = R.xml.settings;
}
