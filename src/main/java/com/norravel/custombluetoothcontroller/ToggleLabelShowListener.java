package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the buttons of a toggle's label dialog. Set stores the on and off texts, or the images
 * chosen in the two grids (a built-in image as its position, a custom one as its uri), and the
 * toggle shows the label of its default state. With an image missing, Set keeps the dialog open.
 * The neutral button opens the image picker and keeps the dialog open too.
 */
class ToggleLabelShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog[] dialogHolder;
    final Spinner type;
    final int index;
    final EditText onText;
    final EditText offText;
    final ToggleButton toggle;
    final ThumbnailAdapter onAdapter;
    final ThumbnailAdapter offAdapter;

    ToggleLabelShowListener(SetupActivity activity, AlertDialog[] dialogHolder, Spinner type, int index, EditText onText, EditText offText, ToggleButton toggle, ThumbnailAdapter onAdapter, ThumbnailAdapter offAdapter) {
        this.activity = activity;
        this.dialogHolder = dialogHolder;
        this.type = type;
        this.index = index;
        this.onText = onText;
        this.offText = offText;
        this.toggle = toggle;
        this.onAdapter = onAdapter;
        this.offAdapter = offAdapter;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pickImages();
            }
        });
        dialogHolder[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleConfig config = activity.toggles.get(index);
                if (type.getSelectedItemPosition() == 0) {
                    config.setType(0);
                    config.setOnLabel(onText.getText().toString());
                    config.setOffLabel(offText.getText().toString());
                    toggle.setText(config.getDefaultState().equals("on") ? config.getOnLabel() : config.getOffLabel());
                    // the text goes back onto the toggle's own colour and shape
                    if (config.getShape().equals("square")) {
                        toggle.setBackgroundColor(config.getColor());
                    } else {
                        GradientDrawable circle = new GradientDrawable();
                        circle.setShape(GradientDrawable.OVAL);
                        circle.setColor(config.getColor());
                        toggle.setBackground(circle);
                    }
                } else {
                    if (onAdapter.selectedPosition == null || offAdapter.selectedPosition == null) {
                        Utils.shakeView(type);
                        return;
                    }
                    int length = SetupActivity.backgroundResIds.length;
                    int on = onAdapter.selectedPosition;
                    int off = offAdapter.selectedPosition;
                    config.setType(1);
                    config.setOnLabel(on < length ? String.valueOf(on) : (String) activity.userIcons.get(on - length));
                    config.setOffLabel(off < length ? String.valueOf(off) : (String) activity.userIcons.get(off - length));
                    toggle.setText(null);
                    activity.loadBackground(toggle, config.getDefaultState().equals("on") ? config.getOnLabel() : config.getOffLabel(), toggle.getWidth(), toggle.getHeight());
                }
                dialogHolder[0].dismiss();
                activity.onSettingChanged();
            }
        });
    }
}
