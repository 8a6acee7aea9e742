/*
 * Maps readable names onto R.string ids for the main and setup screens; most names match their
 * resource, with one exception noted below.
 */
package resources;

import com.norravel.custombluetoothcontroller.R;

/** String ids of the app's resources, under the names the code reads them by. */
public final class StringIds
{
    public static final int addControl = R.string.addControl;
    public static final int bluetoothUnavailable = R.string.bluetoothUnavailable;
    public static final int buttonShape = R.string.buttonShape;
    public static final int cancel = R.string.cancel;
    public static final int chooserLaunchFailed = R.string.chooserLaunchFailed;
    public static final int clearMessage = R.string.clearMessage;
    public static final int clearTitle = R.string.clearTitle;
    public static final int companionSearchStarted = R.string.companionSearchStarted;
    /**
     * defaultInput reads R.string.sampleText, which res.StringIds.sampleText also names.
     */
    public static final int defaultInput = R.string.sampleText;
    public static final int noPairedDevices = R.string.noPairedDevices;
    public static final int pairedDevicesTitle = R.string.pairedDevicesTitle;
    /**
     * This is R.string.restoreDefaults, a different resource from res.StringIds.restore_defaults,
     * which reads R.string.dialog_neutral.
     */
    public static final int restoreDefaults = R.string.restoreDefaults;
    /**
     * A string id named save; ViewIds.save is an R.id with the same field name.
     */
    public static final int save = R.string.save;
    public static final int textDisplay = R.string.textDisplay;
    public static final int toggleShape = R.string.toggleShape;
    public static final int yes = R.string.yes;
}
