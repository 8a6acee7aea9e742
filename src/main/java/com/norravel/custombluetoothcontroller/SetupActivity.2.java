package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.AdController;
import androidx.appcompat.app.AlertDialog;
import colorpicker.ColorPickerDialog;
import com.erz.joysticklibrary.JoyStick;
import java.util.ArrayList;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements android.view.View.OnTouchListener{

    static Integer[] backgroundResIds;
    static boolean initialized;
    boolean adShowing;
    ArrayList controls;
    ArrayList gauges;
    int buttonCount;
    int sliderCount;
    int joystickCount;
    int toggleCount;
    int gaugeCount;
    ArrayList sliders;
    ArrayList joysticks;
    ArrayList buttons;
    ArrayList toggles;
    /**
     * Index-aligned with sliders, and joystickLabels with joysticks; an entry may be null when
     * that control has no label.
     */
    ArrayList sliderLabels;
    ArrayList joystickLabels;
    RelativeLayout container;
    SharedPreferences.Editor prefsEditor;
    String orientation;
    String theme;
    final int initialValue;
    Button actionButton;
    int actionCount;
    boolean shouldShowAd;
    long lastTapTime;
    long timeToWait;
    long adTimestamp;
    Handler handler;
    Runnable tickTask;
    int layoutWidth;
    int layoutHeight;
    AdController adController;
    boolean paused;

    /**
     * Opens a dialog to place a control by X and Y. The handle moves live as the seek bars or text
     * fields change, Cancel puts it back where it was when the dialog opened, and every close
     * counts as a setting change.
     */
    void showPositionDialog(final View handle) {
        // One-element arrays let the anonymous listeners below read and change these locals.
        final boolean[] invertedRange = {false};
        final AlertDialog.Builder builder = createDialogBuilder(this);
        // Filled only at the end of this method, just before show, so the touch handlers can hide
        // and show the dialog.
        final AlertDialog[] dialog = {null};
        View rootView = View.inflate(this, LayoutIds.dialog_order, null);
        final TextView xLabelView = (TextView) rootView.findViewById(ViewIds.position_OrderX);
        final TextView yLabelView = (TextView) rootView.findViewById(ViewIds.position_OrderY);
        final SeekBar xSeekBar = (SeekBar) rootView.findViewById(this.theme.equals("green") ? ViewIds.position_orderSeekX : ViewIds.GridOrderXBlack);
        final SeekBar ySeekBar = (SeekBar) rootView.findViewById(this.theme.equals("green") ? ViewIds.position_orderSeekY : ViewIds.GridOrderYBlack);
        final EditText xEditText = (EditText) rootView.findViewById(ViewIds.position_orderTextX);
        final EditText yEditText = (EditText) rootView.findViewById(ViewIds.position_orderTextY);
        final int originalX = (int) handle.getX();
        final int originalY = (int) handle.getY();
        xSeekBar.setVisibility(0);
        ySeekBar.setVisibility(0);
        xLabelView.setText("X:");
        final int[] sliderIndex = {-1};
        yLabelView.setText("Y:");
        final String[] controlType = {""};
        if (handle instanceof SeekBar) {
            // Defaults to 1 so a SeekBar with no matching holder takes the horizontal branch.
            int orientation = 1;
            int i = 0;
            while (true) {
                if (i >= this.sliders.size()) {
                    break;
                } else if (((SliderHolder) this.sliders.get(i)).getSeekBar().equals(handle)) {
                    orientation = ((SliderHolder) this.sliders.get(i)).currentValue;
                    controlType[0] = "slider";
                    sliderIndex[0] = i;
                    break;
                } else {
                    i++;
                }
            }
            if (orientation == 0) {
                // A vertical slider is rotated, so width and height swap places for its position
                invertedRange[0] = true;
                xSeekBar.setMax(this.layoutWidth - handle.getHeight());
                ySeekBar.setMax(this.layoutHeight - handle.getWidth());
                // A rotated slider's Y is shown offset by height minus width. With Y 500, width
                // 300 and height 40, the field shows 240, and the Y watcher adds 260 back to get
                // 500.
                ySeekBar.setProgress((((int) handle.getY()) - handle.getWidth()) + handle.getHeight());
                yEditText.setText(String.valueOf((((int) handle.getY()) - handle.getWidth()) + handle.getHeight()));
            } else {
                xSeekBar.setMax(this.layoutWidth - handle.getWidth());
                ySeekBar.setMax(this.layoutHeight - handle.getHeight());
                ySeekBar.setProgress((int) handle.getY());
                yEditText.setText(String.valueOf((int) handle.getY()));
            }
        } else {
            xSeekBar.setMax(this.layoutWidth - handle.getWidth());
            ySeekBar.setMax(this.layoutHeight - handle.getHeight());
            ySeekBar.setProgress((int) handle.getY());
            yEditText.setText(String.valueOf((int) handle.getY()));
            if (handle instanceof JoyStick) {
                int i2 = 0;
                while (true) {
                    // Bounded by joystickCount, not the list size, so joystickCount must never
                    // exceed joysticks.size().
                    if (i2 >= this.joystickCount) {
                        break;
                    } else if (handle == this.joysticks.get(i2)) {
                        sliderIndex[0] = i2;
                        controlType[0] = "joystick";
                        break;
                    } else {
                        i2++;
                    }
                }
            }
        }
        // Each max is set before its progress because a SeekBar clamps progress to its max. These
        // fields are also filled before the watchers are attached, so prefilling them does not
        // move the handle.
        xSeekBar.setProgress((int) handle.getX());
        xEditText.setText(String.valueOf((int) handle.getX()));
        xSeekBar.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is down, 2 is move and 1 is up. Returning true consumes every event, so
                // the bar moves only through the calls here.
                if (event.getAction() == 0) {
                    int xTemp = xSeekBar.getProgress();
                    int newX = (int) ((event.getX() / xSeekBar.getWidth()) * xSeekBar.getMax());
                    // Half the thumb's width in progress units. A 40px thumb on a 500px bar with
                    // max 1000 gives 20 / 500 * 1000 = 40.
                    int thumbWidth = (int) ((xSeekBar.getThumb().getIntrinsicWidth() / 2.0f) / xSeekBar.getWidth() * xSeekBar.getMax());
                    // Jump to the touched spot only when the touch is outside the thumb
                    if (newX > xTemp + thumbWidth || newX < xTemp - thumbWidth) {
                        xSeekBar.setProgress(newX);
                        xEditText.setText(String.valueOf(newX));
                        xEditText.setSelection(xEditText.getText().length());
                    }
                    // The drag origin is saved so later moves are relative to where the finger
                    // went down. The dialog is hidden during the drag so the control stays
                    // visible, and it comes back on release.
                    v.setTag(ViewIds.grid_prev_pos, Float.valueOf(event.getRawX()));
                    v.setTag(ViewIds.grid_orig_pos, Integer.valueOf(xSeekBar.getProgress()));
                    dialog[0].hide();
                } else if (event.getAction() == 2) {
                    float multiplier = (event.getRawX() - ((Float) v.getTag(ViewIds.grid_prev_pos)).floatValue()) / xSeekBar.getWidth();
                    // The new progress is the start progress plus the finger's travel as a share
                    // of the bar width, clamped to 0..max. With max 1000, width 500px, start 200
                    // and a 100px move, this gives 200 + 0.2 * 1000 = 400.
                    int newX2 = Math.max(Math.min((int) (((((float) ((Integer) v.getTag(ViewIds.grid_orig_pos)).intValue() / xSeekBar.getMax()) + multiplier) * xSeekBar.getMax())), xSeekBar.getMax()), 0);
                    xSeekBar.setProgress(newX2);
                    xEditText.setText(String.valueOf(newX2));
                    xEditText.setSelection(xEditText.getText().length());
                } else if (event.getAction() == 1) {
                    dialog[0].show();
                }
                return true;
            }
        });
        ySeekBar.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 0) {
                    int yTemp = ySeekBar.getProgress();
                    int newY = (int) ((event.getX() / ySeekBar.getWidth()) * ySeekBar.getMax());
                    int thumbWidth = (int) ((ySeekBar.getThumb().getIntrinsicWidth() / 2.0f) / ySeekBar.getWidth() * ySeekBar.getMax());
                    if (newY > yTemp + thumbWidth || newY < yTemp - thumbWidth) {
                        ySeekBar.setProgress(newY);
                        yEditText.setText(String.valueOf(newY));
                        yEditText.setSelection(yEditText.getText().length());
                    }
                    // The Y bar is laid out like the X bar, so it also follows horizontal finger
                    // travel.
                    v.setTag(ViewIds.grid_prev_pos, Float.valueOf(event.getRawX()));
                    v.setTag(ViewIds.grid_orig_pos, Integer.valueOf(ySeekBar.getProgress()));
                    dialog[0].hide();
                } else if (event.getAction() == 2) {
                    float multiplier = (event.getRawX() - ((Float) v.getTag(ViewIds.grid_prev_pos)).floatValue()) / ySeekBar.getWidth();
                    int newX2 = Math.max(Math.min((int) (((((float) ((Integer) v.getTag(ViewIds.grid_orig_pos)).intValue() / ySeekBar.getMax()) + multiplier) * ySeekBar.getMax())), ySeekBar.getMax()), 0);
                    ySeekBar.setProgress(newX2);
                    yEditText.setText(String.valueOf(newX2));
                    yEditText.setSelection(yEditText.getText().length());
                } else if (event.getAction() == 1) {
                    dialog[0].show();
                }
                return true;
            }
        });
        TextWatcher xTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // An empty field or a lone minus sign is not parsed; the bar just drops to 0.
                if (text == null || text.toString().isEmpty() || text.toString().equals("-")) {
                    xSeekBar.setProgress(0);
                } else {
                    int xTemp = Integer.parseInt(text.toString());
                    // Values beyond the layout width minus 10dp are capped. Rewriting the text
                    // re-enters this watcher with the capped value.
                    if (xTemp > SetupActivity.this.layoutWidth - SetupActivity.this.dpToPx(10.0f)) {
                        xEditText.setText(String.valueOf(SetupActivity.this.layoutWidth - SetupActivity.this.dpToPx(10.0f)));
                        xEditText.setSelection(xEditText.getText().length());
                        xSeekBar.setProgress(xSeekBar.getMax());
                    } else {
                        xSeekBar.setProgress(Integer.parseInt(text.toString()));
                    }
                }
                // An empty field counts as 0.
                int newX = xEditText.getText().length() == 0 ? 0 : Integer.parseInt(xEditText.getText().toString());
                // Negative values are ignored, and a label is moved only for a slider or joystick
                // found above.
                if (newX >= 0 && newX != handle.getX()) {
                    handle.setX(newX);
                    if (controlType[0].equals("slider") && sliderIndex[0] != -1 && SetupActivity.this.sliderLabels.get(sliderIndex[0]) != null) {
                        SetupActivity.this.positionSliderLabel((TextView) SetupActivity.this.sliderLabels.get(sliderIndex[0]), (SliderHolder) SetupActivity.this.sliders.get(sliderIndex[0]));
                    }
                    if (controlType[0].equals("joystick") && sliderIndex[0] != -1 && SetupActivity.this.joystickLabels.get(sliderIndex[0]) != null) {
                        SetupActivity.this.positionJoystickLabel((TextView) SetupActivity.this.joystickLabels.get(sliderIndex[0]), (JoyStick) SetupActivity.this.joysticks.get(sliderIndex[0]));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        xEditText.addTextChangedListener(xTextWatcher);
        TextWatcher yTextWatcherListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text == null || text.toString().isEmpty() || text.toString().equals("-")) {
                    ySeekBar.setProgress(0);
                } else {
                    int yTemp = Integer.parseInt(text.toString());
                    if (yTemp > SetupActivity.this.layoutHeight - SetupActivity.this.dpToPx(10.0f)) {
                        yEditText.setText(String.valueOf(SetupActivity.this.layoutHeight - SetupActivity.this.dpToPx(10.0f)));
                        yEditText.setSelection(yEditText.getText().length());
                        ySeekBar.setProgress(ySeekBar.getMax());
                    } else {
                        ySeekBar.setProgress(Integer.parseInt(text.toString()));
                    }
                }
                int newY = yEditText.getText().length() == 0 ? 0 : Integer.parseInt(yEditText.getText().toString());
                // Reverses the offset applied when a rotated slider's Y was shown.
                if (invertedRange[0]) {
                    newY += handle.getWidth() - handle.getHeight();
                }
                if (newY >= 0 && newY != handle.getY()) {
                    handle.setY(newY);
                    if (controlType[0].equals("slider") && sliderIndex[0] != -1 && SetupActivity.this.sliderLabels.get(sliderIndex[0]) != null) {
                        SetupActivity.this.positionSliderLabel((TextView) SetupActivity.this.sliderLabels.get(sliderIndex[0]), (SliderHolder) SetupActivity.this.sliders.get(sliderIndex[0]));
                    }
                    if (controlType[0].equals("joystick") && sliderIndex[0] != -1 && SetupActivity.this.joystickLabels.get(sliderIndex[0]) != null) {
                        SetupActivity.this.positionJoystickLabel((TextView) SetupActivity.this.joystickLabels.get(sliderIndex[0]), (JoyStick) SetupActivity.this.joysticks.get(sliderIndex[0]));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        yEditText.addTextChangedListener(yTextWatcherListener);
        xEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    xEditText.setSelection(xEditText.getText().length());
                }
            }
        });
        yEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    yEditText.setSelection(yEditText.getText().length());
                }
            }
        });
        android.content.DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int id) {
                handle.setX(originalX);
                handle.setY(originalY);
            }
        };
        // The position is already applied as the user edits, so closing with Set needs no listener
        // of its own.
        builder.y(rootView).x("Position").s("Set", null).l("Cancel", cancelListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                SetupActivity.this.onSettingChanged();
            }
        });
        dialog[0] = builder.a();
        dialog[0].show();
    }

    /**
     * The button's background must be a ColorDrawable, or the cast fails on click. A chosen color
     * only recolors the button, and cancelling leaves it unchanged.
     */
    void bindColorPicker(final Button overlayButton, final String dialogTitle) {
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(SetupActivity.this, SetupActivity.this.createDialogBuilder(SetupActivity.this).x(dialogTitle), ((ColorDrawable) overlayButton.getBackground()).getColor(), true, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        overlayButton.setBackgroundColor(color);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }
                }).show();
            }
        });
    }

    /**
     * Puts a slider's label next to its thumb icon. A slider whose currentValue is 0 uses the icon
     * offset on Y instead of X.
     */
    void positionSliderLabel(TextView label, SliderHolder holder) {
        if (holder.currentValue == 0) {
            label.setX(holder.getSeekBar().getX() + ((holder.icon.getIntrinsicWidth() - label.getWidth()) / 2.0f));
            label.setY(holder.getSeekBar().getY() - holder.icon.getBounds().left - label.getHeight() - dpToPx(5.0f));
            return;
        }
        label.setX(holder.getSeekBar().getX() + holder.icon.getBounds().left + ((holder.icon.getIntrinsicWidth() - label.getWidth()) / 2.0f));
        // For a horizontal slider the label goes 5dp above the bar, truncated to whole pixels.
        int aboveY = (int) (holder.getSeekBar().getY() - label.getHeight() - dpToPx(5.0f));
        float targetY;
        // Put the label below the slider when there is no room above it
        if (aboveY >= 0) {
            targetY = aboveY;
        } else {
            targetY = holder.getSeekBar().getY() + holder.getSeekBar().getHeight() + dpToPx(5.0f);
        }
        label.setY(targetY);
    }

    void bindGridLongClick(GridView gridView, ThumbnailAdapter adapter) {
        gridView.setOnItemLongClickListener(new SetupActivity$GridLongClickListener(this, adapter));
    }

    /**
     * A drag moves the action button with the finger. A release that stayed within 15dp of the
     * start counts as a tap and opens the size dialog.
     */
    public void setupDraggableButton() {
        this.actionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 0) {
                    // The offset between the view and the finger is kept so the button does not
                    // jump under the finger. At x 100 with raw X 250 the offset is -150, and a
                    // finger at 300 puts the view at 150.
                    float dX = v.getX() - event.getRawX();
                    float dY = v.getY() - event.getRawY();
                    float originalX = v.getX();
                    float originalY = v.getY();
                    v.setTag(ViewIds.grid_x_offset, Float.valueOf(dX));
                    v.setTag(ViewIds.grid_y_offset, Float.valueOf(dY));
                    v.setTag(ViewIds.grid_orig_x_pos, Float.valueOf(originalX));
                    v.setTag(ViewIds.grid_orig_y_pos, Float.valueOf(originalY));
                    // Cleared on every down, so each gesture is judged on its own; once set, it
                    // stays true until release.
                    v.setTag(ViewIds.dragged_flag, false);
                } else if (event.getAction() == 2) {
                    v.setX(event.getRawX() + ((Float) v.getTag(ViewIds.grid_x_offset)).floatValue());
                    v.setY(event.getRawY() + ((Float) v.getTag(ViewIds.grid_y_offset)).floatValue());
                    // Moving farther than the threshold counts as a drag, not a tap
                    if (Math.abs(v.getX() - ((Float) v.getTag(ViewIds.grid_orig_x_pos)).floatValue()) > SetupActivity.this.dpToPx(15.0f) || Math.abs(v.getY() - ((Float) v.getTag(ViewIds.grid_orig_y_pos)).floatValue()) > SetupActivity.this.dpToPx(15.0f)) {
                        v.setTag(ViewIds.dragged_flag, true);
                    }
                } else if (event.getAction() == 1) {
                    boolean wasDragged = ((Boolean) v.getTag(ViewIds.dragged_flag)).booleanValue();
                    if (!wasDragged) {
                        AlertDialog.Builder builder = SetupActivity.this.createDialogBuilder(SetupActivity.this);
                        View paddingView = View.inflate(SetupActivity.this, LayoutIds.dialog_button_size, null);
                        EditText paddingEdit = (EditText) paddingView.findViewById(ViewIds.button_size_input);
                        paddingEdit.setText(String.valueOf(SetupActivity.this.actionButton.getWidth()));
                        paddingEdit.setSelection(paddingEdit.getText().length());
                        // A size snapshot taken before the dialog can change anything, so Cancel
                        // can restore it.
                        final RelativeLayout.LayoutParams initialLayoutParams = new RelativeLayout.LayoutParams(SetupActivity.this.actionButton.getLayoutParams());
                        builder.w(StringIds.button_size_title).y(paddingView).m(StringIds.restore_defaults, SetupActivity.this.createDialogClickListener(SetupActivity.this.actionButton)).s("Set", null).l("Cancel", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SetupActivity.this.actionButton.setLayoutParams(initialLayoutParams);
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SetupActivity.this.onSettingChanged();
                            }
                        });
                        AlertDialog dialog = builder.a();
                        dialog.show();
                        SetupActivity.this.bindSeekBar(paddingView, paddingEdit, dialog, "serialOutSendSize", SetupActivity.this.actionButton);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Counts changes made while no ad is on screen, loading an ad on first need. From the tenth
     * counted change on, every change shows the ad when allowed, since this method never resets
     * the count.
     */
    public void onSettingChanged() {
        if (!this.adShowing) {
            this.actionCount++;
            if (this.adController == null) {
                loadInterstitialAd();
            }
            if (this.shouldShowAd && this.actionCount > 9 && this.adController != null) {
                this.adController.show(this);
            }
        }
    }
}
