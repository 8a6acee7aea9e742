package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

/**
 * Takes over the buttons of a button's label dialog. Set stores the text, or the image chosen in
 * the grid: a built-in image as its position, a custom one as its uri. With no image chosen, Set
 * keeps the dialog open. The neutral button opens the image picker and keeps the dialog open too.
 */
class ButtonLabelShowListener implements DialogInterface.OnShowListener {

    final SetupActivity activity;
    final AlertDialog[] dialogHolder;
    final Spinner type;
    final int index;
    final EditText text;
    final ThumbnailAdapter adapter;

    ButtonLabelShowListener(SetupActivity activity, AlertDialog[] dialogHolder, Spinner type, int index, EditText text, boolean[] firstChange, ThumbnailAdapter adapter) {
        this.activity = activity;
        this.dialogHolder = dialogHolder;
        this.type = type;
        this.index = index;
        this.text = text;
        this.adapter = adapter;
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
                ControlButtonConfig config = activity.buttons.get(index);
                Button button = config.getButton();
                if (type.getSelectedItemPosition() == 0) {
                    config.setType(0);
                    config.setLabel(text.getText().toString());
                    button.setText(config.getLabel());
                    // the text goes back onto the button's own colour and shape
                    if (config.getShape().equals("square")) {
                        button.setBackgroundColor(config.getColor());
                    } else {
                        GradientDrawable circle = new GradientDrawable();
                        circle.setShape(GradientDrawable.OVAL);
                        circle.setColor(config.getColor());
                        button.setBackground(circle);
                    }
                } else {
                    if (adapter.selectedPosition == null) {
                        Utils.shakeView(type);
                        return;
                    }
                    int position = adapter.selectedPosition;
                    config.setType(1);
                    config.setLabel(position < SetupActivity.backgroundResIds.length ? String.valueOf(position)
                            : (String) activity.userIcons.get(position - SetupActivity.backgroundResIds.length));
                    button.setText(null);
                    activity.loadBackground(button, config.getLabel(), button.getWidth(), button.getHeight());
                }
                dialogHolder[0].dismiss();
                activity.onSettingChanged();
            }
        });
    }
}
