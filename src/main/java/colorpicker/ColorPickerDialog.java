/*
 * Wraps a colour control in an alert dialog built from the caller's builder and reports the
 * outcome to one listener. The control holds the colour being edited, and OK reads it at click
 * time. The Cancel button and a cancel of the dialog itself both report through onCancel.
 * Construct the wrapper, then call show.
 */
package colorpicker;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import yuku.ambilwarna.widget.AmbilWarnaControl;

//Colour picker dialog: an AmbilWarnaControl in a dialog made from the given builder, with OK and Cancel

public class ColorPickerDialog {

    /**
     * Callbacks receive the wrapper rather than the platform dialog, so one listener can tell
     * several pickers apart.
     */
    public interface OnColorPickedListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorPicked(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;

    public ColorPickerDialog(Context context, AlertDialog.Builder builder, int color, boolean supportsAlpha, final OnColorPickedListener listener) {
        // No change listener is passed, so the colour leaves this class only through getColor when
        // OK is pressed.
        final AmbilWarnaControl control = new AmbilWarnaControl(context, supportsAlpha, color, null);

        dialog = builder.setView(control)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // This reads the control when the button is clicked, so the reported
                        // colour is the last one set in the view, starting from the colour passed
                        // in.
                        listener.onColorPicked(ColorPickerDialog.this, control.getColor());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                // Back or a touch outside the dialog cancels it as well
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
