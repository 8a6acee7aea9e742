package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import ads.AdHolder;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;

import java.io.InputStream;
import java.util.ArrayList;
import res.DrawableIds;
import res.ViewIds;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Screen where the size of each control is edited, with a seek bar and a number field that mirror
 * each other. The touch listeners here consume events without calling performClick, which this
 * suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {

    final int NOTIFICATION_ID = 4996;

    RelativeLayout mainContainer;
    ArrayList controls;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    String theme;
    String orientation;
    int layoutWidth = 0;
    int layoutHeight = 0;
    static Integer[] backgroundIds;
    InputMethodManager imm;
    int statusBarHeight;
    int minSize;
    int buttonCount;
    int joystickCount;
    int sliderCount;
    int gaugeCount;
    int colorPickerCount;
    int serialCount;
    ArrayList buttons;
    ArrayList buttonLabels;
    ArrayList sliders;
    ArrayList joysticks;
    ArrayList gauges;
    ArrayList joystickLabels;
    ArrayList sliderLabels;
    ArrayList colorPickers;
    TextView inSerial = null;
    EditText inputText = null;
    Button inputButton = null;
    ArrayList dialogs;
    int dialogNumber = 0;
    ImageButton actionButton;
    boolean ready;
    boolean showAds = false;
    long adCD = 180000000000L;
    long timeSinceLastAdJoystick = 0L;
    long nextAdDelay = 180000000000L;
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable showAdsTask = new Runnable() {
        @Override
        public void run() {
            showAds = true;
        }
    };
    ControlSlot[] controlSlots = new ControlSlot[2];
    String selectedSetting = "";
    String settingToChange = "";
    AdHolder adHolder = null;
    boolean adLoaded = false;

    static boolean notFirstLaunchSS;

    final void applySize(SeekBarConfig config, Editable first, Editable second) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) config.getSeeker().getLayoutParams();
        int height;
        int width;
        // In state 0 the first field is the height and the second the width. In every other state
        // the order is swapped. An empty field reads as 0.
        if (config.currentState == 0) {
            height = first.length() == 0 ? 0 : Integer.parseInt(first.toString());
            width = second.length() == 0 ? 0 : Integer.parseInt(second.toString());
        } else {
            width = first.length() == 0 ? 0 : Integer.parseInt(first.toString());
            height = second.length() == 0 ? 0 : Integer.parseInt(second.toString());
        }
        // Values below minSize are ignored, so a half-typed number never shrinks the control below
        // that size.
        if (width >= minSize) {
            // in state 0 the slider is moved by the change of its width
            if (config.currentState == 0) {
                config.getSeeker().setY(config.getSeeker().getY() + (width - params.width));
            }
            params.width = width;
        }
        if (height >= minSize) {
            params.height = height;
            // Pivot and end padding follow the new height: the pivot sits at half the height, and
            // the padding leaves half a thumb of room at each end.
            config.getSeeker().setPivotX(params.height / 2.0F);
            config.getSeeker().setPivotY(params.height / 2.0F);
            config.getSeeker().setPadding(params.height / 2, 0, params.height / 2, 0);
        }
        config.getSeeker().setLayoutParams(params);
        // The thumb is a circle whose diameter equals the bar's height, tinted with the slider's
        // colour.
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(config.getColor());
        thumb.setIntrinsicHeight(params.height);
        thumb.setIntrinsicWidth(params.height);
        config.getSeeker().setPadding(params.height / 2, 0, params.height / 2, 0);
        config.getSeeker().setThumb(thumb);
        config.thumb = thumb;
    }

    private void bindSeekBar(View layout, EditText field, AlertDialog dialog, String type, Object control) {
        SeekBar seekBar;
        int progress, max;

        if (type.equals("gaugeTextSize")) {
            seekBar = layout.findViewById(theme.equals("green") ? ViewIds.gaugeTextSizeSeekBarGreen : ViewIds.gaugeTextSizeSeekBar);
        } else {
            seekBar = layout.findViewById(theme.equals("green") ? ViewIds.sizeSeekBarGreen : ViewIds.sizeSeekBar);
        }

        // A one-element array, so the index found in the loop can be handed to the size watcher.
        // -1 means the control was not found among the joysticks.
        final int[] resId = new int[1];
        resId[0] = -1;
        View view;

        switch (type) {
            case "joystick":
                view = ((JoyStick) control);
                progress = ((JoyStick) control).getWidth();

                // Using the smaller layout side keeps a square joystick inside the layout in both
                // directions.
                max = Math.min(layoutWidth, layoutHeight);

                for (int i = 0; i < joystickCount; i++)
                    if (control == joysticks.get(i)) {
                        resId[0] = i;
                        break;
                    }
                break;
            case "buttonTextSize":
                view = ((Button) control);
                progress = (int) ((Button) control).getTextSize();
                max = Math.min(((Button) control).getWidth(), ((Button) control).getHeight());
                break;
            case "gaugeTextSize":
                // The text size factor is kept as a percentage on the bar. Example: factor 1.5
                // shows as 150, and max 400 allows up to 4.0.
                progress = (int) (((SpeedView) control).getTextSizeFactor() * 100.0f);
                max = 400;
                view = ((SpeedView) control);
                break;
            case "gauge":
                max = Math.min(layoutWidth, layoutHeight);
                progress = ((SpeedView) control).getSize();
                view = ((SpeedView) control);
                break;
            case "serialInTextSize":
                view = ((TextView) control);
                progress = (int) ((TextView) control).getTextSize();
                max = Math.min(((TextView) control).getWidth(), ((TextView) control).getHeight());
                break;
            case "serialOutSendSize":
                view = ((View) control);
                progress = ((View) control).getWidth();
                max = Math.min(layoutWidth, layoutHeight);
                break;
            default:
                // An unknown type gets a detached view and a zero range, so the field and bar are
                // wired but move nothing.
                view = new View(SetupActivity.this);
                progress = 0;
                max = 0;
                break;
        }

        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setVisibility(View.VISIBLE);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    int seekBarProgress = seekBar.getProgress();
                    int touchProgress = (int) ((event.getX() / seekBar.getWidth()) * seekBar.getMax());

                    // Half the thumb's width, converted from pixels into progress units. Example:
                    // 40 px thumb, 300 px bar, max 800 gives 20 / 300 * 800 = 53.
                    int thumbOffset = (int) (
                                    (float)
                                            seekBar
                                                    .getThumb()
                                                    .getIntrinsicWidth()
                                            / 2.0f
                                            / (float)
                                            seekBar
                                                    .getWidth()
                                            *(float)
                                            seekBar
                                                    .getMax()
                    );

                    // The bar jumps to the touch point only when the touch lands outside the
                    // thumb. Pressing on the thumb itself starts a drag from the current value.
                    if(
                                touchProgress
                                    >
                                seekBarProgress + thumbOffset
                            ||
                                touchProgress
                                    <
                                seekBarProgress - thumbOffset
                    ) {

                        seekBar.setProgress(touchProgress);

                        // The field never shows less than minSize, even when the bar itself sits
                        // lower.
                        if (touchProgress > minSize)
                            field.setText(String.valueOf(touchProgress));
                        else
                            field.setText(String.valueOf(minSize));
                        field.setSelection(field.getText().length());

                    }

                    // region Drag

                    seekBar.setTag(ViewIds.touchStartX, event.getRawX());
                    // Together with the raw X stored above, this is the baseline that dragSeekBar
                    // measures every later MOVE against.
                    seekBar.setTag(ViewIds.touchStartProgress, seekBar.getProgress());

                    // endregion

                    dialog.hide();

                    // Records which drag is active, so the gauge layout listener below knows which
                    // bar to move.
                    settingToChange = type;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    dragSeekBar(event, seekBar, field);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dialog.show();
                }
                // Consuming every event keeps the SeekBar's own touch handling from running, so
                // the progress changes only through the code above.
                return true;
            }
        });

        // region Drag

        if (type.equals("gauge")) {

            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // This listener only acts while the dialog is hidden, which means a drag begun
                    // on one of the bars is still going on. While the dialog shows, it returns
                    // false and leaves the events to the layout.
                    if (!dialog.isShowing()) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (settingToChange.equals("gauge")) {
                                dragSeekBar(event, seekBar, field);
                            } else if (settingToChange.equals("gaugeTextSize")) {
                                // This listener was bound with the gauge size bar and field, so
                                // the text size bar and its input are looked up again here.
                                SeekBar seekBar;
                                EditText editText;
                                seekBar = layout.findViewById(theme.equals("green") ? ViewIds.gaugeTextSizeSeekBarGreen : ViewIds.gaugeTextSizeSeekBar);
                                editText = layout.findViewById(ViewIds.gaugeTextSizeInput);
                                dragSeekBar(event, seekBar, editText);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            dialog.show();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // endregion

        field.addTextChangedListener(new SizeFieldWatcher(this, seekBar, max, field, type, view, resId));
    }

    private void bindSizeControls(View layout, View view, EditText field1, EditText field2,
                                         AlertDialog mainDialog, String type,
                                         SeekBarConfig SeekBarConfig) {
        SeekBar seekBar1, seekBar2;
        // Mode 1 is kept for every view that is not a slider. In that case seekBar1 and field1
        // edit the width, and seekBar2 and field2 edit the height.
        int mode = 1;
        int controlHeightProgress;
        int controlWidthProgress;

        seekBar1 = layout.findViewById(theme.equals("green") ? ViewIds.widthSeekBarGreen : ViewIds.widthSeekBar);
        seekBar2 = layout.findViewById(theme.equals("green") ? ViewIds.heightSeekBarGreen : ViewIds.heightSeekBar);

        seekBar1.setVisibility(View.VISIBLE);
        seekBar2.setVisibility(View.VISIBLE);

        final int resId[] = new int[1];
        resId[0] = -1;

        // The class name must match exactly. A subclass of SeekBar does not count and is treated
        // like any other view, with mode 1.
        if (view.getClass().getName().equals("android.widget.SeekBar")) {

            for (int i = 0; i < sliders.size(); i++) {
                if (((SeekBarConfig) sliders.get(i)).getSeeker().equals(view)) {
                    mode = ((SeekBarConfig) sliders.get(i)).currentState;
                    resId[0] = i;

                    break;
                }
            }

            // For a slider in state 0 the first bar edits the height, so each bar's max is taken
            // from the layout side that value is limited by. The halving depends on the
            // orientation.
            if (mode == 0) {

                seekBar1.setMax(
                        (orientation.equals("landscape")) ?
                                layoutHeight / 2 :
                                layoutWidth
                );
                seekBar2.setMax(layoutHeight);
            } else {
                seekBar1.setMax(layoutWidth);
                seekBar2.setMax(
                        (orientation.equals("portrait")) ?
                                layoutWidth / 2 :
                                layoutHeight
                );
            }
        } else {
            seekBar1.setMax(layoutWidth);
            seekBar2.setMax(layoutHeight);
        }

        // Puts the view's sides into the bars in the same order that applySize reads field1 and
        // field2 for the slider's state.
        if (mode == 0) {
            controlHeightProgress = (int) view.getHeight();
            controlWidthProgress = (int) view.getWidth();
        } else {
            controlHeightProgress = (int) view.getWidth();
            controlWidthProgress = (int) view.getHeight();
        }

        seekBar1.setProgress(controlHeightProgress);
        seekBar2.setProgress(controlWidthProgress);

        seekBar1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    int seekBarProgress = seekBar1.getProgress();
                    int touchProgress = (int) ((event.getX() / seekBar1.getWidth()) * seekBar1.getMax());

                    int thumbOffset = (int) (
                            (float)
                                    seekBar1
                                            .getThumb()
                                            .getIntrinsicWidth()
                                    / 2.0f
                                    / (float)
                                    seekBar1
                                            .getWidth()
                                    *(float)
                                    seekBar1
                                            .getMax()
                    );

                    if(
                            touchProgress
                                    >
                                    seekBarProgress + thumbOffset
                                    ||
                                    touchProgress
                                            <
                                            seekBarProgress - thumbOffset
                    ) {

                        seekBar1.setProgress(touchProgress);

                        if (touchProgress > minSize)
                            field1.setText(String.valueOf(touchProgress));
                        else
                            field1.setText(String.valueOf(minSize));
                        field1.setSelection(field1.getText().length());

                    }


                    // region Drag

                    // Set initial touch on the seek bar +
                    // set seek bar progress on the moment you started dragging

                    v.setTag(ViewIds.touchStartX, event.getRawX());
                    v.setTag(ViewIds.touchStartProgress, seekBar1.getProgress());

                    // endregion

                    mainDialog.hide();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // region Drag

                    float width = ((float) event.getRawX() - (float) v.getTag(ViewIds.touchStartX)) / seekBar1.getWidth();
                    // Same relative drag as in dragSeekBar. The start tags are stored on this bar
                    // itself on ACTION_DOWN.
                    int progress = Math.max(
                            Math.min(
                                    (int)
                                            (
                                                    (width
                                                            +
                                                            ((float) ((Integer) (v.getTag(ViewIds.touchStartProgress)))
                                                                    ) /
                                                                    (float) seekBar1.getMax()) *
                                                            (float) seekBar1.getMax()
                                            ), seekBar1.getMax()), 0
                    );

                    seekBar1.setProgress(progress);

                    if (progress > minSize)
                        field1.setText(String.valueOf(progress));
                    else
                        field1.setText(String.valueOf(minSize));
                    field1.setSelection(field1.getText().length());

                    // endregion
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainDialog.show();
                }
                return true;
            }
        });

        seekBar2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    int seekBarProgress = seekBar2.getProgress();
                    int touchProgress = (int) ((event.getX() / seekBar2.getWidth()) * seekBar2.getMax());

                    int thumbOffset = (int) (
                            (float)
                                    seekBar2
                                            .getThumb()
                                            .getIntrinsicWidth()
                                    / 2.0f
                                    / (float)
                                    seekBar2
                                            .getWidth()
                                    *(float)
                                    seekBar2
                                            .getMax()
                    );

                    if(
                            touchProgress
                                    >
                                    seekBarProgress + thumbOffset
                                    ||
                                    touchProgress
                                            <
                                            seekBarProgress - thumbOffset
                    ) {

                        seekBar2.setProgress(touchProgress);

                        if (touchProgress > minSize)
                            field2.setText(String.valueOf(touchProgress));
                        else
                            field2.setText(String.valueOf(minSize));
                        field2.setSelection(field2.getText().length());

                    }

                    // region Drag

                    // Set initial touch on the seek bar +
                    // set seek bar progress on the moment you started dragging

                    v.setTag(ViewIds.touchStartX, event.getRawX());
                    v.setTag(ViewIds.touchStartProgress, seekBar2.getProgress());

                    // endregion

                    mainDialog.hide();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // region Drag

                    float width = ((float) event.getRawX() - (float) v.getTag(ViewIds.touchStartX)) / seekBar2.getWidth();
                    int progress = Math.max(
                            Math.min((int) (
                                    (width
                                            +
                                            ((float) (
                                                    (Integer) (v.getTag(ViewIds.touchStartProgress))
                                            )
                                            ) /
                                                    (float) seekBar2.getMax()) *
                                            (float) seekBar2.getMax()
                            ), seekBar2.getMax()), 0
                    );

                    seekBar2.setProgress(progress);

                    if (progress > minSize)
                        field2.setText(String.valueOf(progress));
                    else
                        field2.setText(String.valueOf(minSize));
                    field2.setSelection(field2.getText().length());

                    // endregion
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainDialog.show();
                }
                return true;
            }
        });

        field1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty field resets the bar to 0. The view's size only changes once the
                    // parsed value reaches minSize.
                    if (s == null || s.toString().isEmpty()) {
                        seekBar1.setProgress(0);
                    } else if (Integer.parseInt(s.toString()) > seekBar1.getMax()) {
                        field1.setText(String.valueOf(seekBar1.getMax()));
                        field1.setSelection(field1.getText().length());

                        seekBar1.setProgress(seekBar1.getMax());
                    } else {
                        seekBar1.setProgress(Integer.parseInt(s.toString()));
                    }
                    switch (type) {
                        case "size":
                            int progress = 0;

                            if (field1.getText().length() != 0)
                                progress = Integer.parseInt(field1.getText().toString());

                            if (progress >= minSize) {
                                final ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.width = progress;
                                view.setLayoutParams(params);
                            }
                            break;
                        case "sliderSize":
                            // applySize needs both values at once, so both fields are passed no
                            // matter which one changed.
                            applySize(SeekBarConfig, field1.getText(), field2.getText());
                            // The label is moved only when this slider was found in sliders and
                            // has a label.
                            if (resId[0] != -1 && sliderLabels.get(resId[0]) != null) {
                                positionLabel(
                                        (TextView) sliderLabels.get(resId[0]),
                                        SeekBarConfig
                                );
                            }
                            break;
                        case "ambilWarnaSize":
                            int width = 0;

                            if (field1.getText().length() != 0)
                                width = Integer.parseInt(field1.getText().toString());

                            // The width is capped at the layout width, and it is skipped when it
                            // already matches, so retyping the same value does not resize the
                            // control.
                            if (width >= minSize && width != view.getWidth()) {
                                ((AmbilWarnaControl) view).setWidth(Math.min(width, layoutWidth));
                            }
                            break;
                    }

                    field1.setError(null);
                } catch (NumberFormatException ignored) {
                    // Text that is not a number, or that is too large for an int, only sets this
                    // error. The bar and the view keep their last valid size.
                    field1.setError("Wrong Number Format");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        field2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s == null || s.toString().isEmpty()) {
                        seekBar2.setProgress(0);
                    } else if (Integer.parseInt(s.toString()) > seekBar2.getMax()) {
                        field2.setText(String.valueOf(seekBar2.getMax()));
                        field2.setSelection(field2.getText().length());

                        seekBar2.setProgress(seekBar2.getMax());
                    } else {
                        seekBar2.setProgress(Integer.parseInt(s.toString()));
                    }
                    switch (type) {
                        case "size":
                            int progress = 0;

                            if (field2.getText().length() != 0)
                                progress = Integer.parseInt(field2.getText().toString());

                            if (progress >= minSize) {
                                final ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.height = progress;
                                view.setLayoutParams(params);
                            }
                            break;
                        case "sliderSize":
                            applySize(SeekBarConfig, field1.getText(), field2.getText());
                            if (resId[0] != -1 && sliderLabels.get(resId[0]) != null) {
                                positionLabel(
                                        (TextView) sliderLabels.get(resId[0]),
                                        SeekBarConfig
                                );
                            }
                            break;
                        case "ambilWarnaSize":
                            int height = 0;

                            if (field2.getText().length() != 0)
                                height = Integer.parseInt(field2.getText().toString());

                            if (height >= minSize && height != view.getHeight()) {
                                ((AmbilWarnaControl) view).setHeight(Math.min(height, layoutHeight));
                            }
                            break;
                    }

                    field2.setError(null);
                } catch (NumberFormatException ignored) {
                    field2.setError("Wrong Number Format");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        field1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the caret at the end of the number when the field gains focus, so
                    // typing extends the value.
                    field1.setSelection(field1.getText().length());
                }
            }
        });

        field2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    field2.setSelection(field2.getText().length());
                }
            }
        });
    }

    private void dragSeekBar(MotionEvent event, SeekBar seekBar, EditText field) {
        // Relies on the touchStartX and touchStartProgress tags stored on ACTION_DOWN. If a MOVE
        // arrives without them, unboxing the null tag throws.
        float width = ((float) event.getRawX() - (float) seekBar.getTag(ViewIds.touchStartX)) / seekBar.getWidth();
        // Maps the finger's travel since ACTION_DOWN onto the bar's range and adds the progress
        // the drag started from, then clamps the result to [0, max]. Example: bar 300 px wide, max
        // 600, start progress 200, finger moved +75 px gives (0.25 + 200/600) * 600 = 350.
        int progress = Math.max(
                Math.min((int) (
                        (width
                                +
                                ((float) ((Integer) (seekBar.getTag(ViewIds.touchStartProgress)))
                                ) /
                                        (float) seekBar.getMax()) *
                                (float) seekBar.getMax()
                ), seekBar.getMax()), 0
        );
        seekBar.setProgress(progress);

        if (progress > minSize)
            field.setText(String.valueOf(progress));
        else
            field.setText(String.valueOf(minSize));
        field.setSelection(field.getText().length());
    }

    // A number selects one of the built-in backgrounds, anything else is read as an image Uri
    void setBackgroundImage(View view, String background, int targetWidth, int targetHeight) {
        try {
            int index = Integer.parseInt(background);
            Integer[] ids = backgroundIds;
            // A number past the end of the built-in list leaves the current background unchanged.
            if (index < ids.length) {
                view.setBackgroundResource(ids[index]);
            }
        } catch (NumberFormatException e) {
            Uri uri = Uri.parse(background);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable;
                    try {
                        InputStream stream = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        // Both dimensions are shrunk by the smaller of the two ratios, so neither
                        // side ends up below its target. Example: 4000x3000 image, 1000x1000
                        // target gives ratios 4 and 3, and a sample size of 3. An image smaller
                        // than the target gives 0 and decodes at full size.
                        int widthRatio = options.outWidth / targetWidth;
                        int heightRatio = options.outHeight / targetHeight;
                        int sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = sampleSize;
                        // The bounds-only pass has already read the first stream, so the Uri is
                        // opened a second time for the real decode.
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver()
                                .openInputStream(uri), null, options);
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    } catch (Exception ex) {
                        // Any failure falls back to the bundled image. This includes an unreadable
                        // Uri, and a target width or height of 0 that makes the ratio division
                        // throw.
                        drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.fallbackImage,
                                getTheme());
                    }
                    final Drawable result = drawable;
                    // The decode runs off the UI thread, but the view may only be changed on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackground(result);
                        }
                    });
                }
            }).start();
        }
    }

    void positionLabel(TextView label, JoyStick joystick) {
        // Centres the label horizontally over the joystick. Vertically, it sits one label height,
        // plus joystick.l, plus 10 dp above the joystick's centre.
        label.setX(joystick.getX() + (joystick.getWidth() - label.getWidth()) / 2.0F);
        label.setY(joystick.getY() + joystick.getHeight() / 2.0F - label.getHeight() - joystick.l - dpToPx(10.0F));
    }
}
