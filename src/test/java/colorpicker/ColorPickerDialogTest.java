/*
 * Checks under Robolectric that ColorPickerDialog reports either exactly one picked color or
 * exactly one cancel to its listener. A helper opens the dialog on a bare activity and drags its
 * saturation-value square to black, and each test then closes the dialog a different way and
 * compares the recorded events.
 */
package colorpicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norravel.custombluetoothcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /**
     * Collects listener calls in order, with colors as hex and cancellations as "cancel";
     * cancelHandsNoColour clears it between its two rounds.
     */
    private final ArrayList<String> events = new ArrayList<>();

    /** Shows a red picker the way the setup screen does, and picks black on its square. */
    private AlertDialog showAndPickBlack() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Starts from red, so a black result can only come from the touch on the square below.
        new ColorPickerDialog(activity, new AlertDialog.Builder(activity, R.style.dialogGreen), Color.RED, true, new ColorPickerDialog.OnColorPickedListener() {
            @Override
            public void onCancel(ColorPickerDialog dialog) {
                events.add("cancel");
            }

            @Override
            public void onColorPicked(ColorPickerDialog dialog, int color) {
                events.add(Integer.toHexString(color));
            }
        }).show();
        // Runs the posted work so the dialog is showing before the latest dialog is fetched and
        // its square measured.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // the bottom left corner of the square has no saturation and no value
        View square = dialog.findViewById(R.id.satValSquare);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // An x of 0 and a y of the square's height hit its bottom left corner; DOWN then UP
            // makes one complete touch there.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 0, square.getHeight(), 0);
            square.dispatchTouchEvent(event);
            event.recycle();
        }
        return dialog;
    }

    @Test
    public void okHandsThePickedColourToTheListener() {
        showAndPickBlack().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Color.BLACK is 0xFF000000, so the list must hold exactly "ff000000": one pick and no
        // cancel.
        assertEquals(Arrays.asList(Integer.toHexString(Color.BLACK)), events);
    }

    @Test
    public void cancelHandsNoColour() {
        // The negative button must report only the cancel, with no color, even though black was
        // picked on the square.
        showAndPickBlack().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cancel"), events);

        // back cancels as well
        events.clear();
        // Dialog.cancel is what back triggers, and it too must reach onCancel exactly once.
        showAndPickBlack().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cancel"), events);
    }
}
