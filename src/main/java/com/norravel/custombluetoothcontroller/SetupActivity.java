/*
 * Lets the user arrange and configure one controller's controls on a RelativeLayout, and saves the
 * result to shared preferences under a per-controller key prefix. onCreate rebuilds the text
 * display, gauges, buttons, toggles, sliders, joysticks, colour pickers and the text input from
 * the saved-instance bundle when there is one, and from preferences otherwise. saveState writes
 * the same keys back, so key names in the two places must stay matched. Touches on a control go to
 * onTouch, which drags it; a release that was not a drag opens a popup menu routed through
 * handleItemAction, or a settings dialog. Size and position dialogs couple seek bars with number
 * fields that resize or move the control live, and each committed change calls onSettingChanged,
 * which works with a pausable countdown to decide when an interstitial ad is shown.
 */
package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import colorpicker.ColorPickerDialog;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import commands.JoyStickCommand;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import res.ColorIds;
import res.Colors;
import res.DrawableIds;
import res.LayoutIds;
import res.Layouts;
import res.StringArrays;
import res.Strings;
import res.StyleIds;
import res.ViewIds;
import resources.DialogMessageIds;
import resources.MenuIds;
import resources.StringIds;
import resources.ThemeIds;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Screen for arranging one controller's controls. Each control is built from saved preferences, or
 * from the bundle on recreation, and every control gets this activity as its touch listener.
 * Controls are added and dragged around the container; a touch drags the control rather than
 * clicking it. The size of each control is edited with a seek bar and a number field that mirror
 * each other. The touch listeners here consume events without calling performClick, which this
 * suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {

    /**
     * Request code given to startActivityForResult in pickImages; onActivityResult acts only on
     * results that carry it together with RESULT_OK.
     */
    final int PICK_IMAGE_REQUEST = 4996;

    /**
     * Parent of every control. Deletes use the child index that onTouch found, so that index must
     * still point at the same view when the menu action runs. onTouch and resetState both start at
     * child 1, which leaves child 0 in place.
     */
    RelativeLayout container;
    /**
     * Rebuilt by each label dialog with backgroundResIds.length + userIcons.size() entries;
     * positions past the built-ins are null.
     */
    ArrayList iconIds = new ArrayList();
    // Stores shared preferences state
    SharedPreferences prefs;
    // Edits shared preference fields
    SharedPreferences.Editor prefsEditor;
    /**
     * Theme name read from the "theme" preference, with "green" as the default. "green" and "dark"
     * each pick their own styles, dialog themes, icons and view ids, and any other value falls
     * back to the light variants.
     */
    String theme;
    /**
     * Either "portrait" or "landscape". It comes from the bundle or from the controllerPrefix +
     * "orientation" preference, and is replaced by the device's current orientation when the
     * layout has no controls. It locks the screen orientation in onCreate and sets the slider size
     * limits in bindSizeControls.
     */
    String orientation;
    /**
     * Prefix for every saved key. It stays empty for controller id 0 or below; id 3 gives
     * "controller_3_", so button 0's X is stored under "controller_3_button_0_x".
     */
    String controllerPrefix = "";
    String layoutName;
    String pendingText;
    /**
     * Taken from the "controller" intent extra on a fresh start, default 0; its only use is
     * building controllerPrefix.
     */
    int controllerId;
    /**
     * Measured container width and height, filled in by the post in onCreate after the first
     * layout. Until then both are 0, so any size or position seek bar opened before that has a
     * maximum of 0.
     */
    int layoutWidth = 0;
    int layoutHeight = 0;
    /**
     * Built-in label icons: the dark set for the "dark" theme and the light set otherwise, chosen
     * in onCreate. A numeric label N means backgroundResIds[N], and grid positions of user images
     * start right after its last entry.
     */
    static Integer[] backgroundResIds;
    /**
     * Keyboard service, fetched near the end of onCreate.
     */
    InputMethodManager inputManager;
    int statusBarHeight;
    /**
     * Smallest width or height, in pixels, that a typed or dragged size may give a control:
     * dpToPx(10), set in onCreate. Size watchers ignore smaller values, and seek bar presses and
     * drags show minSize in the field instead of a smaller number.
     */
    int minSize;
    /**
     * Each count must equal the size of its list. The loops in onTouch use the count as their
     * bound, so a stale count either skips entries or reads past the end.
     * Each count is reassigned to its list's size right after an add, so the save step can test
     * the counts instead of the lists.
     * Each count is set from its list's size after a delete, so it matches that list.
     * These counts are kept apart from the list sizes. saveState trusts them, so they must change
     * together with the lists.
     */
    int buttonCount;
    int joystickCount;
    int sliderCount;
    int toggleCount;
    int gaugeCount;
    int ambilWarnaCount;
    int serialCount;
    int controlCount;
    int nextViewId;
    int nextLabelId;
    /**
     * One config per button, in the order the buttons were added. Index i here is button i in the
     * saved "button_i" keys and in the onTouch lookup.
     */
    ArrayList<ControlButtonConfig> buttons;
    ArrayList buttonLabels;
    /**
     * One config per toggle, indexed like the saved "toggle_i" keys.
     */
    ArrayList<ToggleConfig> toggles;
    /**
     * One config per slider. Index i lines up with sliderLabels and with the saved "slider_i"
     * keys.
     */
    ArrayList<SeekBarConfig> sliders;
    /**
     * Joystick views in add order. Entry i belongs with joystickLabels entry i, and a delete
     * removes both at the same index.
     */
    ArrayList<JoyStick> joysticks;
    /**
     * Colour picker controls, indexed like the saved "ambilwarna_i" keys.
     */
    ArrayList<AmbilWarnaControl> ambilWarnas;
    ArrayList toggles2;
    /**
     * Gauge views, indexed like the saved "gauge_i" keys.
     */
    ArrayList<SpeedView> gauges;
    /**
     * Value labels parallel to sliders, holding null where a slider shows none, so
     * sliderLabels.get(i) always belongs to sliders.get(i).
     */
    ArrayList<TextView> sliderLabels;
    /**
     * Value labels parallel to joysticks, holding null where a joystick shows none.
     */
    ArrayList<TextView> joystickLabels;
    /**
     * Uri strings of images the user picked, read from "user_icon_0" up to "user_icon_{n-1}", with
     * n taken from "user_icons". Entry i appears at grid position backgroundResIds.length + i in
     * the label dialogs.
     */
    ArrayList userIcons;
    /**
     * The text display control, or null when the layout has none. The add menu, the save step and
     * the empty-layout check in onCreate all test it for null.
     */
    TextView serialInView = null;
    /**
     * The text input control, or null when absent; actionButton is only created together with it.
     */
    EditText inputField = null;
    /**
     * Send button placed beside inputField, or null when the input has none. It has its own touch
     * listener from setupDraggableButton instead of onTouch.
     */
    Button actionButton = null;
    ArrayList dialogs;
    int dialogNumber = 0;
    /**
     * Menu button of the current theme; onCreate removes the other theme's button from the
     * container.
     */
    ImageButton menuButton;
    boolean ready;
    /**
     * Loaded from the "premium" preference. While it is true, onSettingChanged, onPause, onResume
     * and onSaveInstanceState skip all ad bookkeeping, and onCreate loads no ad.
     */
    boolean adShowing;
    /**
     * Taken from the "canRequestAds" intent extra or from the bundle, and written back in
     * onSaveInstanceState so it survives recreation.
     */
    boolean canRequestAds;
    /**
     * Cached result of the consent check in loadInterstitialAd; once it is true, later loads skip
     * the check.
     */
    boolean adConsentGiven;
    /**
     * Raised by tickTask when the countdown runs out and cleared when an ad is shown;
     * onSettingChanged shows an ad only while it is true.
     */
    boolean shouldShowAd = false;
    /**
     * Countdown length in nanoseconds. scheduleTick divides by 1,000,000 for postDelayed, so
     * 180000000000 ns becomes a delay of 180000 ms, that is 180 seconds.
     */
    long adInterval = 180000000000L;
    /**
     * System.nanoTime() at the moment the countdown was last scheduled; onPause subtracts the time
     * since then from remainingTimeNanos.
     */
    long lastTapTime = 0L;
    /**
     * Nanoseconds left before tickTask should run. It shrinks on every pause, is carried through
     * the bundle, and is set back to adInterval after an ad shows.
     */
    long remainingTimeNanos = 180000000000L;
    long timeToWait;
    /**
     * Bound to the main looper, so tickTask runs on the UI thread; onPause removes the pending
     * task from it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs when the countdown ends. It only raises shouldShowAd; the ad itself appears on a later
     * onSettingChanged once enough actions are counted.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            shouldShowAd = true;
        }
    };
    /**
     * Adapters of the label dialog opened last. Slot 0 holds the button grid or the toggle's on
     * grid, and slot 1 the toggle's off grid or null. onActivityResult grows their caches when
     * images are picked while a dialog is open.
     */
    ThumbnailAdapter[] iconAdapters = new ThumbnailAdapter[2];
    String selectedSetting = "";
    /**
     * Name of the size seek bar pressed last in a dialog ("gauge" or "gaugeTextSize" in the gauge
     * dialog). The gauge dialog's layout listener reads it to send moves to the right seek bar.
     */
    String settingToChange = "";
    /**
     * The loaded interstitial, or null. It becomes null again after the ad is dismissed or fails
     * to show or load, which makes the next onSettingChanged request a new one.
     */
    InterstitialAd adController = null;
    boolean adLoaded = false;
    /**
     * Changes counted by onSettingChanged since the last shown ad. It is restored from the bundle,
     * and onBackPressed asks for confirmation once it is above 5.
     */
    int actionCount;
    int selectedIndex;
    boolean settingsChanged;
    boolean paused;
    boolean dragging;
    int buttonSlotA;
    int touchOffsetX, touchOffsetY;

    /**
     * Static flag set at the end of onCreate; once any instance has been created it stays true for
     * the whole process.
     */
    static boolean initialized = false;

    /**
     * Applies the two size fields to a slider and rebuilds its thumb. With orientation 0 the first
     * field is the thickness and the second the length; otherwise the first is the length. An
     * empty field reads as 0, and a value below minSize leaves that dimension as it is. Text that
     * is not a number throws NumberFormatException, which the watchers in bindSizeControls catch.
     */
    final void applySize(SeekBarConfig config, Editable first, Editable second) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) config.getSeekBar().getLayoutParams();
        int height;
        int width;
        // The order swaps so that the first field always shows the on-screen width, which for an
        // upright slider is its unrotated height.
        if (config.orientation == 0) {
            height = first.length() == 0 ? 0 : Integer.parseInt(first.toString());
            width = second.length() == 0 ? 0 : Integer.parseInt(second.toString());
        } else {
            width = first.length() == 0 ? 0 : Integer.parseInt(first.toString());
            height = second.length() == 0 ? 0 : Integer.parseInt(second.toString());
        }
        if (width >= minSize) {
            // in state 0 the slider is moved by the change of its width
            if (config.orientation == 0) {
                // An upright slider is rotated by 270 degrees around a pivot at half its height,
                // so extra width extends upward. Adding the change to Y, for example 50 px when
                // the width grows from 150 to 200, shifts the bar down by the same amount.
                config.getSeekBar().setY(config.getSeekBar().getY() + (width - params.width));
            }
            // The width only changes once it reaches minSize; smaller values leave both the width
            // and the Y shift untouched.
            params.width = width;
        }
        if (height >= minSize) {
            params.height = height;
            // The pivot stays at half the new height, the same point onCreate and the add menu use
            // for the rotation, so the rotated bar keeps turning about the middle of its
            // thickness.
            config.getSeekBar().setPivotX(params.height / 2.0F);
            config.getSeekBar().setPivotY(params.height / 2.0F);
            config.getSeekBar().setPadding(params.height / 2, 0, params.height / 2, 0);
        }
        // The params object belongs to the slider; setLayoutParams makes the new size take effect
        // at the next layout.
        config.getSeekBar().setLayoutParams(params);
        // The thumb is a circle as wide as the bar is thick, with half-thickness padding at each
        // end so it can reach both ends. A 40 px thick bar gets a 40 px circle and 20 px padding.
        // config.thumb is replaced too, because positionSliderLabel reads the thumb's size and
        // bounds.
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(config.getThumbColor());
        thumb.setIntrinsicHeight(params.height);
        thumb.setIntrinsicWidth(params.height);
        config.getSeekBar().setPadding(params.height / 2, 0, params.height / 2, 0);
        config.getSeekBar().setThumb(thumb);
        config.thumb = thumb;
    }

    /**
     * Couples one size seek bar in a dialog to its number field. type picks the seek bar id, the
     * start value and the maximum for the control; an unknown type gets a detached View, progress
     * 0 and max 0. Pressing the bar hides the dialog so the control stays visible during the drag,
     * and lifting shows it again. Seek bar moves only write the field, and the SizeFieldWatcher
     * added at the end receives every value, typed or dragged.
     */
    private void bindSeekBar(View layout, EditText field, AlertDialog dialog, String type, Object control) {
        SeekBar seekBar;
        int progress, max;

        // The gauge text size has its own seek bar, and every other type uses the shared size bar;
        // both ids depend on whether the theme is green.
        if (type.equals("gaugeTextSize")) {
            seekBar = layout.findViewById(theme.equals("green") ? ViewIds.gaugeTextSizeSeekBarGreen : ViewIds.gaugeTextSizeSeekBar);
        } else {
            seekBar = layout.findViewById(theme.equals("green") ? ViewIds.sizeSeekBarGreen : ViewIds.sizeSeekBar);
        }

        // One-element array so the index can be handed to the watcher. It stays -1 unless control
        // is one of the first joystickCount joysticks.
        final int[] joystickIndex = new int[1];
        joystickIndex[0] = -1;
        View view;

        switch (type) {
            case "joystick":
                view = ((JoyStick) control);
                progress = ((JoyStick) control).getWidth();

                // The limit is the shorter container side, so a square joystick fits either way; a
                // 1080 by 1920 container gives 1080.
                max = Math.min(layoutWidth, layoutHeight);

                for (int i = 0; i < joystickCount; i++)
                    if (control == joysticks.get(i)) {
                        joystickIndex[0] = i;
                        break;
                    }
                break;
            case "buttonTextSize":
                view = ((Button) control);
                // The bar starts from the text size in pixels, truncated, while the calling dialog
                // shows the size rounded in the field.
                progress = (int) ((Button) control).getTextSize();
                // Text size can grow up to the shorter side of the control, for example 200 for a
                // 300 by 200 button.
                max = Math.min(((Button) control).getWidth(), ((Button) control).getHeight());
                break;
            case "gaugeTextSize":
                // The text size factor is shown as a percentage: 1.25 shows as 125, and the
                // maximum of 400 allows up to four times the base size.
                progress = (int) (((SpeedView) control).getTextSizeFactor() * 100.0f);
                max = 400;
                view = ((SpeedView) control);
                break;
            case "gauge":
                // A gauge starts from its current size and, like a joystick, is limited by the
                // shorter container side.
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
                // Unknown types still get a View, so the watcher has a non-null target.
                view = new View(SetupActivity.this);
                progress = 0;
                max = 0;
                break;
        }

        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setVisibility(View.VISIBLE);

        // Handles the bar's touches itself and returns true, so the stock SeekBar tracking never
        // runs and progress changes only through the calls below.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    int seekBarProgress = seekBar.getProgress();
                    // Converts the touch X to a progress value: a touch at x 300 on a 600 px bar
                    // with max 1080 gives 540.
                    int touchProgress = (int) ((event.getX() / seekBar.getWidth()) * seekBar.getMax());

                    // Half the thumb's width in progress units: a 40 px thumb on a 600 px bar with
                    // max 1080 gives 20 / 600 * 1080 = 36.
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

                    // A press outside the thumb jumps there, and a press on the thumb keeps the
                    // progress, so grabbing the thumb does not nudge it. With progress 540 and an
                    // offset of 36, touches from 504 to 576 count as on the thumb.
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

                        // The field never shows less than minSize, even when the bar sits lower; a
                        // jump to 5 with a minSize of 27 writes 27.
                        if (touchProgress > minSize)
                            field.setText(String.valueOf(touchProgress));
                        else
                            field.setText(String.valueOf(minSize));
                        // The cursor goes to the end of the new number.
                        field.setSelection(field.getText().length());

                    }

                    // region Drag

                    seekBar.setTag(ViewIds.touchStartX, event.getRawX());
                    // The raw X and the progress at the press are the base that dragSeekBar
                    // measures each later move from.
                    seekBar.setTag(ViewIds.touchStartProgress, seekBar.getProgress());

                    // endregion

                    dialog.hide();

                    // Remembering the pressed bar lets the gauge dialog's layout listener forward
                    // moves once the dialog is hidden.
                    settingToChange = type;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moves are measured from the tags stored on the press.
                    dragSeekBar(event, seekBar, field);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dialog.show();
                }
                return true;
            }
        });

        // region Drag

        if (type.equals("gauge")) {

            // Only the gauge dialog gets this listener. While the dialog is hidden by a seek bar
            // press, moves that reach the layout are forwarded to the bar named by
            // settingToChange, and a release shows the dialog again.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (!dialog.isShowing()) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (settingToChange.equals("gauge")) {
                                dragSeekBar(event, seekBar, field);
                            } else if (settingToChange.equals("gaugeTextSize")) {
                                SeekBar seekBar;
                                EditText editText;
                                // The text size bar is looked up again by id here, because the
                                // seekBar captured by this listener is the size bar.
                                seekBar = layout.findViewById(theme.equals("green") ? ViewIds.gaugeTextSizeSeekBarGreen : ViewIds.gaugeTextSizeSeekBar);
                                editText = layout.findViewById(ViewIds.gaugeTextSizeInput);
                                dragSeekBar(event, seekBar, editText);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            dialog.show();
                        }
                        return true;
                    }
                    // With the dialog on screen the listener returns false and leaves the layout's
                    // touches to its children.
                    return false;
                }
            });
        }

        // endregion

        field.addTextChangedListener(new SizeFieldWatcher(this, seekBar, max, field, type, view, joystickIndex));
    }

    /**
     * Couples the width and height seek bars of a size dialog to two fields and to view. For a
     * slider, the maxima and the field order follow its orientation; anything else gets the
     * container width and height. Dragging a bar writes its field. Each field's watcher clamps the
     * value to the bar's maximum, moves the bar, and then resizes view by type: "size" sets layout
     * params, "sliderSize" calls applySize and moves the value label, and "ambilWarnaSize" uses
     * the picker's setWidth and setHeight.
     */
    private void bindSizeControls(View layout, View view, EditText field1, EditText field2,
                                         AlertDialog mainDialog, String type,
                                         SeekBarConfig sliderConfig) {
        SeekBar seekBar1, seekBar2;
        // Defaults to 1, so views that are not sliders keep the width-first order.
        int mode = 1;
        int firstProgress;
        int secondProgress;

        // The width and height bars have green-theme variants with their own ids.
        seekBar1 = layout.findViewById(theme.equals("green") ? ViewIds.widthSeekBarGreen : ViewIds.widthSeekBar);
        seekBar2 = layout.findViewById(theme.equals("green") ? ViewIds.heightSeekBarGreen : ViewIds.heightSeekBar);

        seekBar1.setVisibility(View.VISIBLE);
        seekBar2.setVisibility(View.VISIBLE);

        // One-element array so the watchers can reach the slider's index; it stays -1 when view is
        // not a listed slider.
        final int sliderIndex[] = new int[1];
        sliderIndex[0] = -1;

        // Only a view whose class is exactly SeekBar gets slider handling; its orientation is
        // taken from the config that holds that same view.
        if (view.getClass().getName().equals("android.widget.SeekBar")) {

            for (int i = 0; i < sliders.size(); i++) {
                if (sliders.get(i).getSeekBar().equals(view)) {
                    mode = sliders.get(i).orientation;
                    sliderIndex[0] = i;

                    break;
                }
            }

            if (mode == 0) {

                // For an upright slider the first bar sets its thickness, up to half the container
                // height in landscape and up to the width otherwise. A 1920 by 1080 landscape
                // container gives 540 for the thickness and 1080 for the length.
                seekBar1.setMax(
                        (orientation.equals("landscape")) ?
                                layoutHeight / 2 :
                                layoutWidth
                );
                seekBar2.setMax(layoutHeight);
            } else {
                // For a horizontal slider the first bar sets its length, up to the container
                // width. Its thickness is capped at half the width in portrait, so a 1080 px wide
                // container gives 540.
                seekBar1.setMax(layoutWidth);
                seekBar2.setMax(
                        (orientation.equals("portrait")) ?
                                layoutWidth / 2 :
                                layoutHeight
                );
            }
        } else {
            // Other controls simply use the full container width and height.
            seekBar1.setMax(layoutWidth);
            seekBar2.setMax(layoutHeight);
        }

        // The starting values follow the same order as the fields, so an upright slider starts
        // with its height in the first bar.
        if (mode == 0) {
            firstProgress = view.getHeight();
            secondProgress = view.getWidth();
        } else {
            firstProgress = view.getWidth();
            secondProgress = view.getHeight();
        }

        // setProgress clamps to the maxima set above, so a view larger than its bar's range starts
        // at the maximum.
        seekBar1.setProgress(firstProgress);
        seekBar2.setProgress(secondProgress);

        seekBar1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    int seekBarProgress = seekBar1.getProgress();
                    // Same touch-to-progress math as in bindSeekBar: x / bar width * max.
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

                    // The bar jumps only for a press outside the thumb, using half the thumb width
                    // in progress units as the margin.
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
                    // The press position and progress are stored as tags on this bar and read back
                    // on every move.
                    v.setTag(ViewIds.touchStartProgress, seekBar1.getProgress());

                    // endregion

                    mainDialog.hide();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // region Drag

                    float dragFraction = (event.getRawX() - (float) v.getTag(ViewIds.touchStartX)) / seekBar1.getWidth();
                    // The finger's travel as a fraction of the bar width is added to the start
                    // progress as a fraction of max, then scaled back and clamped to 0..max. From
                    // progress 300 on a 600 px bar with max 1080, moving 100 px right gives (100 /
                    // 600 + 300 / 1080) * 1080 = 480.
                    int progress = Math.max(
                            Math.min(
                                    (int)
                                            (
                                                    (dragFraction
                                                            +
                                                            ((float) ((Integer) (v.getTag(ViewIds.touchStartProgress)))
                                                                    ) /
                                                                    (float) seekBar1.getMax()) *
                                                            (float) seekBar1.getMax()
                                            ), seekBar1.getMax()), 0
                    );

                    seekBar1.setProgress(progress);

                    // As on a press, the field shows at least minSize.
                    if (progress > minSize)
                        field1.setText(String.valueOf(progress));
                    else
                        field1.setText(String.valueOf(minSize));
                    field1.setSelection(field1.getText().length());

                    // endregion
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The dialog comes back on release; the new size has already been applied
                    // through the field's watcher.
                    mainDialog.show();
                }
                return true;
            }
        });

        // The height bar works the same way with field2.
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

                    float dragFraction = (event.getRawX() - (float) v.getTag(ViewIds.touchStartX)) / seekBar2.getWidth();
                    // Same drag formula for the height bar. Moving 300 px left from progress 100
                    // on a 600 px bar with max 1000 gives (-0.5 + 0.1) * 1000 = -400, which clamps
                    // to 0.
                    int progress = Math.max(
                            Math.min((int) (
                                    (dragFraction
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

        // field1 drives the width, or the thickness of an upright slider.
        field1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty field moves the bar to 0, and the control keeps its size because 0
                    // is below minSize in every case below.
                    if (s == null || s.toString().isEmpty()) {
                        seekBar1.setProgress(0);
                    } else if (Integer.parseInt(s.toString()) > seekBar1.getMax()) {
                        field1.setText(String.valueOf(seekBar1.getMax()));
                        field1.setSelection(field1.getText().length());

                        seekBar1.setProgress(seekBar1.getMax());
                    } else {
                        // Any other number moves the bar directly; values below minSize still move
                        // it but are not applied below.
                        seekBar1.setProgress(Integer.parseInt(s.toString()));
                    }
                    // The type decides how the new value reaches the control.
                    switch (type) {
                        case "size":
                            int progress = 0;

                            // The field is read again instead of s, so after clamping the
                            // rewritten value is used.
                            if (field1.getText().length() != 0)
                                progress = Integer.parseInt(field1.getText().toString());

                            // Values below minSize are not applied, so while typing 150 the
                            // partial "1" leaves the width unchanged.
                            if (progress >= minSize) {
                                final ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.width = progress;
                                view.setLayoutParams(params);
                            }
                            break;
                        case "sliderSize":
                            // applySize reads both fields on every change, so editing one field
                            // keeps the other dimension at its current text.
                            applySize(sliderConfig, field1.getText(), field2.getText());
                            // The label only moves if the slider was found and shows a label.
                            if (sliderIndex[0] != -1 && sliderLabels.get(sliderIndex[0]) != null) {
                                positionSliderLabel(
                                        sliderLabels.get(sliderIndex[0]),
                                        sliderConfig
                                );
                            }
                            break;
                        case "ambilWarnaSize":
                            // Picker sizes go through the picker's own setters instead of layout
                            // params.
                            int width = 0;

                            if (field1.getText().length() != 0)
                                width = Integer.parseInt(field1.getText().toString());

                            // A picker's width is capped at the container width and only set when
                            // it differs from the current width.
                            if (width >= minSize && width != view.getWidth()) {
                                ((AmbilWarnaControl) view).setWidth(Math.min(width, layoutWidth));
                            }
                            break;
                    }

                    // A successful parse clears any earlier error on the field.
                    field1.setError(null);
                } catch (NumberFormatException ignored) {
                    // Text that cannot be parsed, such as a number beyond the int range, shows an
                    // error; steps before the failing parse have already run.
                    field1.setError("Wrong Number Format");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // field2 mirrors field1 for the height, or the length of an upright slider.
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
                            applySize(sliderConfig, field1.getText(), field2.getText());
                            if (sliderIndex[0] != -1 && sliderLabels.get(sliderIndex[0]) != null) {
                                positionSliderLabel(
                                        sliderLabels.get(sliderIndex[0]),
                                        sliderConfig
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

        // On focus the cursor moves to the end, so typing appends to the number shown.
        field1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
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

    /**
     * Drag step shared by the bindSeekBar bars; it reads the press tags stored on ACTION_DOWN.
     * From progress 200 on an 800 px bar with max 400, moving 400 px left gives (-0.5 + 0.5) * 400
     * = 0, and moving 1200 px right gives (1.5 + 0.5) * 400 = 800, which is clamped to 400.
     */
    private void dragSeekBar(MotionEvent event, SeekBar seekBar, EditText field) {
        float dragFraction = (event.getRawX() - (float) seekBar.getTag(ViewIds.touchStartX)) / seekBar.getWidth();
        int progress = Math.max(
                Math.min((int) (
                        (dragFraction
                                +
                                ((float) ((Integer) (seekBar.getTag(ViewIds.touchStartProgress)))
                                ) /
                                        (float) seekBar.getMax()) *
                                (float) seekBar.getMax()
                ), seekBar.getMax()), 0
        );
        seekBar.setProgress(progress);

        // The field shows at least minSize, and its watcher then applies the value to the control.
        if (progress > minSize)
            field.setText(String.valueOf(progress));
        else
            field.setText(String.valueOf(minSize));
        field.setSelection(field.getText().length());
    }

    // A number selects one of the built-in backgrounds, anything else is read as an image Uri
    void loadBackground(View view, String background, int targetWidth, int targetHeight) {
        // Numeric text is a built-in icon index and is applied at once; an index at or past the
        // array's length leaves the background as it was.
        try {
            // parseInt decides the path: "3" is a built-in index, while a Uri string throws and
            // goes to the Uri branch.
            int index = Integer.parseInt(background);
            Integer[] ids = backgroundResIds;
            if (index < ids.length) {
                view.setBackgroundResource(ids[index]);
            }
        } catch (NumberFormatException e) {
            // Any other text is treated as a content Uri and decoded on a worker thread, so the UI
            // thread is not blocked.
            Uri uri = Uri.parse(background);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable;
                    try {
                        InputStream stream = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the image size. That consumes the stream, so
                        // it is closed and opened again for the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        stream.close();
                        // The sample size is the smaller of the two size ratios, so neither side
                        // is shrunk below its target. A 4000 by 3000 image for a 200 by 100 target
                        // gives ratios 20 and 30 and a sample size of 20, which the decoder rounds
                        // down to the power of two 16.
                        int widthRatio = options.outWidth / targetWidth;
                        int heightRatio = options.outHeight / targetHeight;
                        int sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = sampleSize;
                        // The second stream feeds the scaled decode.
                        stream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                        stream.close();
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    } catch (Exception ex) {
                        drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.fallbackImage,
                                getTheme());
                    }
                    final Drawable result = drawable;
                    // Views may only be changed on the UI thread, so only setBackground is posted
                    // back.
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

    void positionJoystickLabel(TextView label, JoyStick joystick) {
        // Centres the label horizontally over the joystick. Vertically, it sits one label height,
        // plus joystick.padRadius, plus 10 dp above the joystick's centre.
        label.setX(joystick.getX() + (joystick.getWidth() - label.getWidth()) / 2.0F);
        // With the joystick at y 500 and 300 tall, a 60 px label, a padRadius of 100 and 10 dp
        // converting to 27 px, the label's top lands at 500 + 150 - 60 - 100 - 27 = 463.
        label.setY(joystick.getY() + joystick.getHeight() / 2.0F - label.getHeight() - joystick.padRadius - dpToPx(10.0F));
    }

    /**
     * Opens a dialog with X and Y seek bars and fields that move handle live. Each range is the
     * container size minus the control's size, with width and height swapped for an upright
     * slider. Moves also reposition the value label of a slider or joystick, found by its index.
     * Cancel puts the control back where it was when the dialog opened; Set only closes it, and
     * every way of closing counts as a setting change.
     */
    void showPositionDialog(final View handle) {
        // Set for an upright slider; the Y watcher then converts between the top shown on screen
        // and the view's own Y.
        final boolean[] invertedRange = {false};
        final AlertDialog.Builder builder = createDialogBuilder(this);
        // Holder array, so the seek bar listeners made before create() can hide and show the
        // dialog.
        final AlertDialog[] dialog = {null};
        View rootView = View.inflate(this, LayoutIds.dialog_order, null);
        final TextView xLabelView = rootView.findViewById(ViewIds.position_OrderX);
        final TextView yLabelView = rootView.findViewById(ViewIds.position_OrderY);
        // The X and Y bars have theme-specific ids.
        final SeekBar xSeekBar = rootView.findViewById(this.theme.equals("green") ? ViewIds.position_orderSeekX : ViewIds.GridOrderXBlack);
        final SeekBar ySeekBar = rootView.findViewById(this.theme.equals("green") ? ViewIds.position_orderSeekY : ViewIds.GridOrderYBlack);
        final EditText xEditText = rootView.findViewById(ViewIds.position_orderTextX);
        final EditText yEditText = rootView.findViewById(ViewIds.position_orderTextY);
        // Position at entry, restored by Cancel.
        final int originalX = (int) handle.getX();
        final int originalY = (int) handle.getY();
        xSeekBar.setVisibility(View.VISIBLE);
        ySeekBar.setVisibility(View.VISIBLE);
        xLabelView.setText("X:");
        final int[] controlIndex = {-1};
        yLabelView.setText("Y:");
        final String[] controlType = {""};
        // A slider's index and orientation come from the config that holds this seek bar; a seek
        // bar not found in sliders keeps orientation 1.
        if (handle instanceof SeekBar) {
            int sliderOrientation = 1;
            int i = 0;
            while (true) {
                if (i >= this.sliders.size()) {
                    break;
                } else if (this.sliders.get(i).getSeekBar().equals(handle)) {
                    sliderOrientation = this.sliders.get(i).orientation;
                    controlType[0] = "slider";
                    controlIndex[0] = i;
                    break;
                } else {
                    i++;
                }
            }
            if (sliderOrientation == 0) {
                // A vertical slider is rotated, so width and height swap places for its position
                invertedRange[0] = true;
                // An upright slider occupies its height horizontally, so X ranges up to the
                // container width minus its thickness.
                xSeekBar.setMax(this.layoutWidth - handle.getHeight());
                ySeekBar.setMax(this.layoutHeight - handle.getWidth());
                // For an upright slider the field shows the bar's top on screen, y - width +
                // height; a bar at y 400 that is 150 long and 40 thick shows 290.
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
            // Only joysticks get their index looked up here, since other controls outside sliders
            // have no label to move.
            if (handle instanceof JoyStick) {
                int i = 0;
                while (true) {
                    if (i >= this.joystickCount) {
                        break;
                    } else if (handle == this.joysticks.get(i)) {
                        controlIndex[0] = i;
                        controlType[0] = "joystick";
                        break;
                    } else {
                        i++;
                    }
                }
            }
        }
        // X is shown as it is for every control.
        xSeekBar.setProgress((int) handle.getX());
        xEditText.setText(String.valueOf((int) handle.getX()));
        xSeekBar.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the bar moves only through the calls
                // here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int xTemp = xSeekBar.getProgress();
                    // Touch to progress, as in bindSeekBar: a touch at a quarter of the bar's
                    // width gives a quarter of its maximum.
                    int newX = (int) ((event.getX() / xSeekBar.getWidth()) * xSeekBar.getMax());
                    int thumbWidth = (int) ((xSeekBar.getThumb().getIntrinsicWidth() / 2.0f) / xSeekBar.getWidth() * xSeekBar.getMax());
                    // Jump to the touched spot only when the touch is outside the thumb
                    if (newX > xTemp + thumbWidth || newX < xTemp - thumbWidth) {
                        xSeekBar.setProgress(newX);
                        xEditText.setText(String.valueOf(newX));
                        xEditText.setSelection(xEditText.getText().length());
                    }
                    // The press position and progress are stored on the bar for the move step
                    // below.
                    v.setTag(ViewIds.grid_prev_pos, Float.valueOf(event.getRawX()));
                    v.setTag(ViewIds.grid_orig_pos, Integer.valueOf(xSeekBar.getProgress()));
                    dialog[0].hide();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float multiplier = (event.getRawX() - ((Float) v.getTag(ViewIds.grid_prev_pos)).floatValue()) / xSeekBar.getWidth();
                    // Same drag formula as dragSeekBar: travel over the bar width plus start
                    // progress over max, times max, clamped to 0..max.
                    int newX2 = Math.max(Math.min((int) (((((float) ((Integer) v.getTag(ViewIds.grid_orig_pos)).intValue() / xSeekBar.getMax()) + multiplier) * xSeekBar.getMax())), xSeekBar.getMax()), 0);
                    xSeekBar.setProgress(newX2);
                    xEditText.setText(String.valueOf(newX2));
                    xEditText.setSelection(xEditText.getText().length());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dialog[0].show();
                }
                return true;
            }
        });
        ySeekBar.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int yTemp = ySeekBar.getProgress();
                    // The Y bar is laid out horizontally as well, so it also measures the touch's
                    // X.
                    int newY = (int) ((event.getX() / ySeekBar.getWidth()) * ySeekBar.getMax());
                    int thumbWidth = (int) ((ySeekBar.getThumb().getIntrinsicWidth() / 2.0f) / ySeekBar.getWidth() * ySeekBar.getMax());
                    if (newY > yTemp + thumbWidth || newY < yTemp - thumbWidth) {
                        ySeekBar.setProgress(newY);
                        yEditText.setText(String.valueOf(newY));
                        yEditText.setSelection(yEditText.getText().length());
                    }
                    v.setTag(ViewIds.grid_prev_pos, Float.valueOf(event.getRawX()));
                    v.setTag(ViewIds.grid_orig_pos, Integer.valueOf(ySeekBar.getProgress()));
                    dialog[0].hide();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moves on the Y bar use raw X too, matching its horizontal layout.
                    float multiplier = (event.getRawX() - ((Float) v.getTag(ViewIds.grid_prev_pos)).floatValue()) / ySeekBar.getWidth();
                    int newY2 = Math.max(Math.min((int) (((((float) ((Integer) v.getTag(ViewIds.grid_orig_pos)).intValue() / ySeekBar.getMax()) + multiplier) * ySeekBar.getMax())), ySeekBar.getMax()), 0);
                    ySeekBar.setProgress(newY2);
                    yEditText.setText(String.valueOf(newY2));
                    yEditText.setSelection(yEditText.getText().length());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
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
                // An empty field or a lone minus sign moves the bar to 0.
                if (text == null || text.toString().isEmpty() || text.toString().equals("-")) {
                    xSeekBar.setProgress(0);
                } else {
                    int xTemp = Integer.parseInt(text.toString());
                    // Values beyond the container width less 10 dp are rewritten to that limit,
                    // for example 1053 on a 1080 px container where 10 dp is 27 px, and the bar
                    // goes to its maximum. The rewrite runs this watcher again.
                    if (xTemp > SetupActivity.this.layoutWidth - SetupActivity.this.dpToPx(10.0f)) {
                        xEditText.setText(String.valueOf(SetupActivity.this.layoutWidth - SetupActivity.this.dpToPx(10.0f)));
                        xEditText.setSelection(xEditText.getText().length());
                        xSeekBar.setProgress(xSeekBar.getMax());
                    } else {
                        xSeekBar.setProgress(Integer.parseInt(text.toString()));
                    }
                }
                // The field is read again, so after a rewrite the clamped value is used.
                int newX = xEditText.getText().length() == 0 ? 0 : Integer.parseInt(xEditText.getText().toString());
                // Negative values are never applied, and an unchanged value is skipped; the
                // comparison is against the view's float X.
                if (newX >= 0 && newX != handle.getX()) {
                    handle.setX(newX);
                    if (controlType[0].equals("slider") && controlIndex[0] != -1 && SetupActivity.this.sliderLabels.get(controlIndex[0]) != null) {
                        SetupActivity.this.positionSliderLabel(SetupActivity.this.sliderLabels.get(controlIndex[0]), SetupActivity.this.sliders.get(controlIndex[0]));
                    }
                    if (controlType[0].equals("joystick") && controlIndex[0] != -1 && SetupActivity.this.joystickLabels.get(controlIndex[0]) != null) {
                        SetupActivity.this.positionJoystickLabel(SetupActivity.this.joystickLabels.get(controlIndex[0]), SetupActivity.this.joysticks.get(controlIndex[0]));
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
                    // Same limit for Y, the container height less 10 dp.
                    if (yTemp > SetupActivity.this.layoutHeight - SetupActivity.this.dpToPx(10.0f)) {
                        yEditText.setText(String.valueOf(SetupActivity.this.layoutHeight - SetupActivity.this.dpToPx(10.0f)));
                        yEditText.setSelection(yEditText.getText().length());
                        ySeekBar.setProgress(ySeekBar.getMax());
                    } else {
                        ySeekBar.setProgress(Integer.parseInt(text.toString()));
                    }
                }
                int newY = yEditText.getText().length() == 0 ? 0 : Integer.parseInt(yEditText.getText().toString());
                // Turns the top shown for an upright slider back into its Y: a shown 290 for a bar
                // 150 long and 40 thick becomes 290 + 110 = 400.
                if (invertedRange[0]) {
                    newY += handle.getWidth() - handle.getHeight();
                }
                if (newY >= 0 && newY != handle.getY()) {
                    handle.setY(newY);
                    if (controlType[0].equals("slider") && controlIndex[0] != -1 && SetupActivity.this.sliderLabels.get(controlIndex[0]) != null) {
                        SetupActivity.this.positionSliderLabel(SetupActivity.this.sliderLabels.get(controlIndex[0]), SetupActivity.this.sliders.get(controlIndex[0]));
                    }
                    if (controlType[0].equals("joystick") && controlIndex[0] != -1 && SetupActivity.this.joystickLabels.get(controlIndex[0]) != null) {
                        SetupActivity.this.positionJoystickLabel(SetupActivity.this.joystickLabels.get(controlIndex[0]), SetupActivity.this.joysticks.get(controlIndex[0]));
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
                // Restores the entry position for any control; a label is moved after it.
                handle.setX(originalX);
                handle.setY(originalY);
                // A label follows its slider or joystick back
                if (controlType[0].equals("slider") && controlIndex[0] != -1 && SetupActivity.this.sliderLabels.get(controlIndex[0]) != null) {
                    SetupActivity.this.positionSliderLabel(SetupActivity.this.sliderLabels.get(controlIndex[0]), SetupActivity.this.sliders.get(controlIndex[0]));
                }
                if (controlType[0].equals("joystick") && controlIndex[0] != -1 && SetupActivity.this.joystickLabels.get(controlIndex[0]) != null) {
                    SetupActivity.this.positionJoystickLabel(SetupActivity.this.joystickLabels.get(controlIndex[0]), SetupActivity.this.joysticks.get(controlIndex[0]));
                }
            }
        };
        // Set has no listener and just closes the dialog. The dismiss listener runs for Set,
        // Cancel and back alike, so each closing counts once in onSettingChanged.
        builder.setView(rootView).setTitle("Position").setPositiveButton("Set", null).setNegativeButton("Cancel", cancelListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                SetupActivity.this.onSettingChanged();
            }
        });
        dialog[0] = builder.create();
        dialog[0].show();
    }

    /**
     * Turns a colour swatch button into a picker. The dialog starts from the swatch's background
     * colour, and a pick only repaints the swatch; callers read the colour back from the
     * background when they commit. For the cast to work, the swatch's background must be a
     * ColorDrawable, as setBackgroundColor gives.
     */
    void bindColorPicker(final Button overlayButton, final String dialogTitle) {
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(SetupActivity.this, SetupActivity.this.createDialogBuilder(SetupActivity.this).setTitle(dialogTitle), ((ColorDrawable) overlayButton.getBackground()).getColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                    @Override
                    public void onColorPicked(ColorPickerDialog dialog, int color) {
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
     * Puts a slider's label next to its thumb icon. A slider whose orientation is 0 uses the icon
     * offset on Y instead of X.
     */
    void positionSliderLabel(TextView label, SeekBarConfig holder) {
        if (holder.orientation == 0) {
            // The label is centred across the bar's thickness using the thumb width, and placed
            // above the thumb's position along the upward-running bar with a 5 dp gap.
            label.setX(holder.getSeekBar().getX() + ((holder.thumb.getIntrinsicWidth() - label.getWidth()) / 2.0f));
            label.setY(holder.getSeekBar().getY() - holder.thumb.getBounds().left - label.getHeight() - dpToPx(5.0f));
            return;
        }
        // A horizontal slider's label is centred over the thumb: bar X, plus the thumb's left
        // bound, plus half the difference between the thumb and label widths.
        label.setX(holder.getSeekBar().getX() + holder.thumb.getBounds().left + ((holder.thumb.getIntrinsicWidth() - label.getWidth()) / 2.0f));
        // For a bar at y 30 with a 60 px label and 5 dp at 13 px, aboveY is -43, so the label goes
        // below the bar instead.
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

    /**
     * Both label dialogs call this for each image grid once image mode is selected, passing the
     * adapter whose list the grid shows.
     */
    void bindGridLongClick(GridView gridView, ThumbnailAdapter adapter) {
        gridView.setOnItemLongClickListener(new SetupActivity$GridLongClickListener(this, adapter));
    }

    /**
     * Gives actionButton its own drag listener, which stores its offsets under tag ids separate
     * from onTouch. A release that did not travel more than 15 dp opens a size dialog. It has one
     * seek bar of type "serialOutSendSize" limited by the container, a Cancel that restores the
     * old layout params, and a neutral button that opens the position dialog.
     */
    public void setupDraggableButton() {
        this.actionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The offsets between the view and the finger keep the grabbed point under the
                    // finger while it moves.
                    float dX = v.getX() - event.getRawX();
                    float dY = v.getY() - event.getRawY();
                    float originalX = v.getX();
                    float originalY = v.getY();
                    v.setTag(ViewIds.grid_x_offset, Float.valueOf(dX));
                    v.setTag(ViewIds.grid_y_offset, Float.valueOf(dY));
                    v.setTag(ViewIds.grid_orig_x_pos, Float.valueOf(originalX));
                    v.setTag(ViewIds.grid_orig_y_pos, Float.valueOf(originalY));
                    v.setTag(ViewIds.dragged_flag, false);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Raw coordinates plus the stored offsets give the new position: a finger at
                    // raw X 500 that grabbed the button 20 px right of its left edge puts the
                    // button at 480.
                    v.setX(event.getRawX() + ((Float) v.getTag(ViewIds.grid_x_offset)).floatValue());
                    v.setY(event.getRawY() + ((Float) v.getTag(ViewIds.grid_y_offset)).floatValue());
                    // Moving farther than the threshold counts as a drag, not a tap
                    if (Math.abs(v.getX() - ((Float) v.getTag(ViewIds.grid_orig_x_pos)).floatValue()) > SetupActivity.this.dpToPx(15.0f) || Math.abs(v.getY() - ((Float) v.getTag(ViewIds.grid_orig_y_pos)).floatValue()) > SetupActivity.this.dpToPx(15.0f)) {
                        v.setTag(ViewIds.dragged_flag, true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release without a drag opens the size dialog.
                    boolean wasDragged = ((Boolean) v.getTag(ViewIds.dragged_flag)).booleanValue();
                    if (!wasDragged) {
                        AlertDialog.Builder builder = SetupActivity.this.createDialogBuilder(SetupActivity.this);
                        View sizeView = View.inflate(SetupActivity.this, LayoutIds.dialog_button_size, null);
                        EditText sizeInput = sizeView.findViewById(ViewIds.button_size_input);
                        // The field starts at the current width. The button is restored with one
                        // saved size for both sides, so a single value is edited.
                        sizeInput.setText(String.valueOf(SetupActivity.this.actionButton.getWidth()));
                        sizeInput.setSelection(sizeInput.getText().length());
                        // Copy of the layout params taken before editing, so Cancel can restore
                        // the size.
                        final RelativeLayout.LayoutParams initialLayoutParams = new RelativeLayout.LayoutParams(SetupActivity.this.actionButton.getLayoutParams());
                        builder.setTitle(res.StringIds.button_size_title).setView(sizeView).setNeutralButton(res.StringIds.restore_defaults, SetupActivity.this.createDialogClickListener(SetupActivity.this.actionButton)).setPositiveButton("Set", null).setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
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
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // The seek bar is bound after show, with the button itself as the control
                        // whose width seeds the bar.
                        SetupActivity.this.bindSeekBar(sizeView, sizeInput, dialog, "serialOutSendSize", SetupActivity.this.actionButton);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Counts changes made while no ad is on screen, loading an ad on first need. From the tenth
     * counted change on, every change shows the ad when allowed, since this method never resets
     * the count; only a shown ad resets it.
     */
    public void onSettingChanged() {
        if (!this.adShowing) {
            this.actionCount++;
            if (this.adController == null) {
                // InterstitialAd.load works asynchronously, so an ad requested here is not yet
                // available to this same call; a later change can show it.
                loadInterstitialAd();
            }
            // An ad shows only when the countdown has run out, at least ten changes have been
            // counted, and an ad is loaded.
            if (this.shouldShowAd && this.actionCount > 9 && this.adController != null) {
                this.adController.show(this);
            }
        }
    }

    /**
     * Runs the menu action {@code actionId} on the control of the given type at {@code index};
     * {@code childIndex} is the control's position in the container.
     */
    public void handleItemAction(String type, int index, int actionId, int childIndex) {
        switch (type) {
            case "button":
                // The button is fetched before the action is chosen, so index must be a valid
                // button index for every button action, delete included.
                final Button button = buttons.get(index).getButton();
                if (actionId == ViewIds.commands) {
                    // Spinner listeners also fire once for the initial selection; this flag lets
                    // that first call leave the saved commands in the fields.
                    final boolean[] firstChange = new boolean[]{true};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_commands, null);
                    builder.setView(dialogView);
                    final TextView labelA = dialogView.findViewById(ViewIds.command1_title);
                    final TextView labelB = dialogView.findViewById(ViewIds.command2_title);
                    final EditText command1 = dialogView.findViewById(ViewIds.command1);
                    final EditText command2 = dialogView.findViewById(ViewIds.command2);
                    // The spinner id depends on whether the theme is dark.
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.order_spinner_dark : ViewIds.order_spinner);

                    // Show the selection dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    // Titles and input type follow the saved order
                    if (buttons.get(index).getOrder() == 0) {
                        // Order 0 gets the plain titles and text input; any other order gets the
                        // alternative titles.
                        labelA.setText(Strings.command1_title);
                        labelB.setText(Strings.command2_title);
                    } else {
                        labelA.setText(Strings.alt_command1_title);
                        labelB.setText(Strings.alt_command2_title);
                        // Restrict the second command to numbers
                        command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    // Verify user input on the input fields
                    addHexWatcher(command1);
                    // Both fields are filtered before the saved commands are loaded below, so
                    // saved text goes through the same hex check as typed text.
                    addHexWatcher(command2);
                    // Show the saved values and move the cursor to their end
                    command1.setText(buttons.get(index).getCommand1());
                    command2.setText(buttons.get(index).getCommand2());
                    command1.setSelection(command1.getText().length());
                    command2.setSelection(command2.getText().length());
                    // Display the saved selection
                    dropdown.setSelection(buttons.get(index).getOrder());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Switching to order 0 after the first call restores the plain
                                // titles and text input, empties both fields and clears a leftover
                                // error from the numeric field.
                                if (!firstChange[0]) {
                                    labelA.setText(Strings.command1_title);
                                    labelB.setText(Strings.command2_title);
                                    command2.setInputType(InputType.TYPE_CLASS_TEXT);
                                    command1.setText(null);
                                    command2.setText(null);
                                    command2.setError(null);
                                }
                            } else if (position == 1) {
                                // Switching to order 1 after the first call shows the alternative
                                // titles, restricts the second field to numbers and empties both
                                // fields.
                                if (!firstChange[0]) {
                                    labelA.setText(Strings.alt_command1_title);
                                    labelB.setText(Strings.alt_command2_title);
                                    command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    command1.setText(null);
                                    command2.setText(null);
                                }
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    // Set gets no listener here; ButtonCommandShowListener is given the dialog,
                    // the dropdown, the index and both fields when the dialog is shown.
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new ButtonCommandShowListener(this, dialog, dropdown, index, command1, command2));
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Display the current size and move the cursor
                    width.setText(String.valueOf(button.getWidth()));
                    width.setSelection(width.getText().length());
                    height.setText(String.valueOf(button.getHeight()));
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(button.getLayoutParams());
                    // The neutral button opens the position dialog for the same button, Cancel
                    // puts back the copied layout params, and every way of closing counts as a
                    // change.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(button))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel: reset the layout
                                button.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            })
                            .setOnCancelListener(dialog -> {
                                // An image label that is not a number is redrawn at the current size
                                if (buttons.get(index).getType() == 1) {
                                    // The parse only tests the label. A number names a built-in
                                    // icon, which needs no reload, while any other label is a Uri
                                    // that is decoded again at the button's current size.
                                    try {
                                        Integer.parseInt(buttons.get(index).getLabel());
                                    } catch (NumberFormatException e) {
                                        loadBackground(button, buttons.get(index).getLabel(), button.getWidth(), button.getHeight());
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    // ButtonSizeShowListener gets the dialog, the index and the button when the
                    // dialog appears; the size controls are wired only after show.
                    dialog.setOnShowListener(new ButtonSizeShowListener(this, dialog, index, button));
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, button, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.label) {
                    // firstChange does the same job as in the commands dialog.
                    final boolean[] firstChange = new boolean[]{true};
                    // Holder array, because the spinner listener made before create() needs the
                    // dialog to reach its neutral button.
                    final AlertDialog[] dialogHolder = new AlertDialog[]{null};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_label, null);
                    builder.setView(dialogView);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.label_type_spinner_dark : ViewIds.label_type_spinner);
                    final EditText text = dialogView.findViewById(ViewIds.label_text);
                    final GridView grid = dialogView.findViewById(ViewIds.image_grid);
                    // Built-in images first, followed by room for the saved custom ones
                    iconIds = new ArrayList(Arrays.asList(Arrays.copyOf(backgroundResIds, backgroundResIds.length + userIcons.size())));
                    // Find the grid position of the current image
                    Integer imgIndex = null;
                    // Grid positions follow iconIds. A numeric label N below
                    // backgroundResIds.length is position N, and a name found at userIcons index
                    // i is position backgroundResIds.length + i; with 8 built-ins and the name at
                    // i = 2, that is 10. An out-of-range number or an unknown name leaves imgIndex
                    // null, so nothing starts selected.
                    if (buttons.get(index).getType() == 1) {
                        try {
                            // Index of a built-in image
                            int trial = Integer.parseInt(buttons.get(index).getLabel());
                            if (trial < backgroundResIds.length) {
                                imgIndex = trial;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < userIcons.size(); i++) {
                                if (buttons.get(index).getLabel().equals(userIcons.get(i))) {
                                    imgIndex = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                    }
                    // iconIds has backgroundResIds.length + userIcons.size() entries.
                    // Arrays.copyOf pads the positions past the built-ins with null rather than
                    // resource ids, and the adapter also receives userIcons.
                    final ThumbnailAdapter adapter = new ThumbnailAdapter(this, iconIds, userIcons, imgIndex);
                    // Recorded so onActivityResult can grow this adapter's cache if images are
                    // picked while the dialog is open; slot 1 is cleared because the button dialog
                    // has a single grid.
                    iconAdapters[0] = adapter;
                    iconAdapters[1] = null;
                    // Display the image choices
                    grid.setAdapter(adapter);
                    // Configure the dialog page
                    if (buttons.get(index).getType() == 0) {
                        // Show text entry field
                        text.setVisibility(View.VISIBLE);
                        // A null label leaves the field empty.
                        if (buttons.get(index).getLabel() != null) {
                            text.setText(buttons.get(index).getLabel());
                        }
                        text.setSelection(text.getText().length());
                    } else {
                        // Show image options
                        grid.setVisibility(View.VISIBLE);
                    }
                    // Show the choice dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    // The label type doubles as the spinner position: 0 for text and 1 for an
                    // image.
                    dropdown.setSelection(buttons.get(index).getType());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Text label: show the text entry
                                if (!firstChange[0]) {
                                    // Only a real switch to text hides the grid, empties the text
                                    // and drops the image selection.
                                    grid.setVisibility(View.GONE);
                                    text.setVisibility(View.VISIBLE);
                                    text.setText(null);
                                    adapter.setSelectedPosition(null);
                                }
                                // The neutral button is hidden in text mode. The dialog must
                                // already be shown here, since getButton gives the button only
                                // after that.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            } else {
                                // Image label: show the image grid
                                if (!firstChange[0]) {
                                    text.setVisibility(View.GONE);
                                    grid.setVisibility(View.VISIBLE);
                                    // A real switch to image mode shows the grid and redraws it.
                                    adapter.notifyDataSetChanged();
                                }
                                // The click and long-click listeners are attached on every image
                                // selection, replacing the earlier ones.
                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter.selectedPosition != null && adapter.selectedPosition.equals(position)) {
                                            adapter.setSelectedPosition(null);
                                        } else {
                                            adapter.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                bindGridLongClick(grid, adapter);
                                // In image mode the neutral button is shown with its image-mode
                                // title.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setText(Strings.image_neutral_button);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    dialogHolder[0] = builder.create();
                    // ButtonLabelShowListener gets the holder, spinner, index, text field,
                    // firstChange and adapter once the dialog is shown.
                    dialogHolder[0].setOnShowListener(new ButtonLabelShowListener(this, dialogHolder, dropdown, index, text, firstChange, adapter));
                    dialogHolder[0].show();
                } else if (actionId == ViewIds.text_size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    // The size is kept in pixels, so Cancel can restore it exactly with
                    // COMPLEX_UNIT_PX.
                    final float textSize = button.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // The field shows the size rounded, so 41.6 px appears as 42.
                    fontSize.setText(String.valueOf(Math.round(textSize)));
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // "buttonTextSize" limits the bar to the shorter side of the button.
                    bindSeekBar(menuView, fontSize, dialog, "buttonTextSize", buttons.get(index).getButton());
                } else if (actionId == ViewIds.text_color) {
                    // The picker starts from the button's current text colour.
                    new ColorPickerDialog(this, createDialogBuilder(this), button.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the text color
                            button.setTextColor(nonTransparentColor);
                            // Save settings for this view
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.color) {
                    // getColor() holds this button's color: it seeds the picker, and setColor stores
                    // the picked color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), buttons.get(index).getColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the button color plus the saved setting
                            if (buttons.get(index).getShape().equals("square")) {
                                // A "square" shape gets a flat fill; any other shape gets a new
                                // oval drawable in the picked colour.
                                button.setBackgroundColor(nonTransparentColor);
                            } else {
                                GradientDrawable circle = new GradientDrawable();
                                circle.setShape(GradientDrawable.OVAL);
                                circle.setColor(nonTransparentColor);
                                button.setBackground(circle);
                            }

                            // The colour is stored on the config as well, because saveState writes
                            // getColor() instead of reading the view.
                            buttons.get(index).setColor(nonTransparentColor);
                            // A color replaces an image label, so switch back to a text label
                            if (buttons.get(index).getType() == 1) {
                                buttons.get(index).setType(0);
                                buttons.get(index).setLabel(null);
                            }
                            // Save settings for this view
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the button and update the saved count
                    container.removeViewAt(childIndex);
                    // The view goes by its container child index and the config by its list index.
                    // Both were found when the menu opened, so no other add or delete may come in
                    // between. buttonCount follows the list right after.
                    buttons.remove(index);
                    buttonCount = buttons.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "joystick":
                // As for buttons, index must name a joystick for every joystick action.
                final JoyStick joystick = joysticks.get(index);
                if (actionId == ViewIds.commands) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_joystick_commands, null);
                    builder.setView(dialogView);
                    final ListView angleList = dialogView.findViewById(ViewIds.angle_list);
                    final ListView powerList = dialogView.findViewById(ViewIds.power_list);
                    final CheckBox enabledBox = dialogView.findViewById(ViewIds.enabled_check);
                    final RelativeLayout enabledRow = dialogView.findViewById(ViewIds.enabled_row);
                    final CheckBox labelBox = dialogView.findViewById(ViewIds.show_label_check);
                    final TextView labelRow = dialogView.findViewById(ViewIds.show_label_row);
                    final Button labelColorBox = dialogView.findViewById(ViewIds.label_color);
                    // Edit copies of the commands so that Cancel leaves the joystick unchanged
                    final ArrayList angleTempList = new ArrayList();
                    final ArrayList powerTempList = new ArrayList();
                    // Each command is copied into a new JoyStickCommand, so edits in the lists
                    // touch only the copies.
                    for (int i = 0; i < joystick.getAngleCommands().size(); i++) {
                        angleTempList.add(new JoyStickCommand(joystick.getAngleCommands().get(i).getValue(),
                                joystick.getAngleCommands().get(i).getCommand()));
                    }
                    for (int i = 0; i < joystick.getPowerCommands().size(); i++) {
                        powerTempList.add(new JoyStickCommand(joystick.getPowerCommands().get(i).getValue(),
                                joystick.getPowerCommands().get(i).getCommand()));
                    }
                    final HexFieldAdapter angleAdapter = new HexFieldAdapter(this, angleTempList);
                    final HexFieldAdapter powerAdapter = new HexFieldAdapter(this, powerTempList);
                    // Show the lists
                    angleList.setAdapter(angleAdapter);
                    powerList.setAdapter(powerAdapter);
                    // The check boxes and the label colour swatch start from the joystick's
                    // current settings.
                    enabledBox.setChecked(joystick.sendOnRelease);
                    // Toggle the check box when its row is pressed
                    enabledRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enabledBox.setChecked(!enabledBox.isChecked());
                        }
                    });
                    labelBox.setChecked(joystick.valueIndicator);
                    // Toggle the check box when its row is pressed
                    labelRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelBox.setChecked(!labelBox.isChecked());
                        }
                    });
                    // Draw color box with the current label color
                    labelColorBox.setBackgroundColor(joystick.valueIndicatorColor);
                    // Launch color picker on tap
                    bindColorPicker(labelColorBox, "Text Color");
                    // Set copies the edited lists and options onto the joystick and then creates,
                    // recolours or removes its value label.
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Update the fields
                                    joystick.setAngleCommands(angleTempList);
                                    joystick.setPowerCommands(powerTempList);
                                    joystick.sendOnRelease = enabledBox.isChecked();
                                    boolean showLabel = labelBox.isChecked();
                                    // The label colour is read from the swatch, which
                                    // bindColorPicker repaints on each pick.
                                    joystick.valueIndicatorColor = ((ColorDrawable) labelColorBox.getBackground()).getColor();
                                    // joystick.valueIndicator still tells whether a label was shown before
                                    if (joystick.valueIndicator) {
                                        if (showLabel) {
                                            // Recolor the existing label
                                            joystickLabels.get(index).setTextColor(joystick.valueIndicatorColor);
                                        } else {
                                            // Remove the label
                                            container.removeView(joystickLabels.get(index));
                                            // The slot is set to null instead of removed, which
                                            // keeps joystickLabels parallel to joysticks.
                                            joystickLabels.set(index, null);
                                        }
                                    } else if (showLabel) {
                                        // Create and show a label
                                        joystickLabels.set(index, createJoystickLabel(joystick));
                                        // A new label is created and added; createJoystickLabel
                                        // positions it once the joystick is laid out.
                                        container.addView(joystickLabels.get(index));
                                    }
                                    // Written last, after the branch above has used the old value.
                                    joystick.valueIndicator = labelBox.isChecked();
                                    onSettingChanged();
                                }
                            }
                    )
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Fill", null);
                    // Cancel drops the copies; the neutral "Fill" button gets its own click
                    // listener once the dialog is shown.
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            // Setting the listener on the shown button replaces the dialog's own
                            // handling, so pressing Fill opens the fill dialog without closing
                            // this one.
                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder fillBuilder = createDialogBuilder(SetupActivity.this);
                                    final View fillView = View.inflate(SetupActivity.this, Layouts.dialog_joystick_fill, null);
                                    fillBuilder.setView(fillView);
                                    final EditText anglePrefix = fillView.findViewById(ViewIds.angle_prefix);
                                    final EditText angleSuffix = fillView.findViewById(ViewIds.angle_suffix);
                                    final EditText powerPrefix = fillView.findViewById(ViewIds.power_prefix);
                                    final EditText powerSuffix = fillView.findViewById(ViewIds.power_suffix);
                                    final CheckBox angleValues = fillView.findViewById(ViewIds.angle_fill_values);
                                    final CheckBox powerValues = fillView.findViewById(ViewIds.power_fill_values);
                                    // Each prefix is filtered once it starts with 0x, and each
                                    // suffix is filtered only while its prefix starts with 0x.
                                    addHexWatcher(anglePrefix);
                                    addHexWatcher(powerPrefix);
                                    addDependentHexWatcher(anglePrefix, angleSuffix);
                                    addDependentHexWatcher(powerPrefix, powerSuffix);
                                    final RelativeLayout angleValuesRow = fillView.findViewById(ViewIds.angle_fill_row);
                                    final RelativeLayout powerValuesRow = fillView.findViewById(ViewIds.power_fill_row);
                                    // Tapping a row toggles its check box.
                                    angleValuesRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            angleValues.setChecked(!angleValues.isChecked());
                                        }
                                    });
                                    powerValuesRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            powerValues.setChecked(!powerValues.isChecked());
                                        }
                                    });
                                    // Fill rewrites every entry as prefix + value + suffix in the
                                    // edited copies; nothing reaches the joystick until Set.
                                    fillBuilder.setPositiveButton("Fill", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface fillDialog, int which) {
                                                    // Fill angle list
                                                    for (int i = 0; i < joystick.getAngleCommands().size(); i++) {
                                                        // Optionally put each entry's value between prefix and suffix
                                                        String value = "";
                                                        // Angle values are 0, 15, ... 345. With prefix "0x"
                                                        // the value 45 becomes "2d" and 15 becomes "f",
                                                        // padded to "0f", so prefix "0x" with suffix "ff"
                                                        // gives "0x0fff" for 15; without a hex prefix the
                                                        // value is written in decimal. With the box
                                                        // unchecked, only the prefix and suffix are written.
                                                        if (angleValues.isChecked()) {
                                                            if (anglePrefix.getText().toString().startsWith("0x") || anglePrefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the value in hex
                                                                value = Integer.toHexString(((JoyStickCommand) angleAdapter.items.get(i)).getValue());
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = ((JoyStickCommand) angleAdapter.items.get(i)).getValue() + "";
                                                            }
                                                        }
                                                        ((JoyStickCommand) angleAdapter.items.get(i)).setCommand(anglePrefix.getText().toString() + value + angleSuffix.getText().toString());
                                                    }
                                                    // Refresh the adapter
                                                    angleAdapter.notifyDataSetChanged();
                                                    // Fill power list
                                                    for (int i = 0; i < joystick.getPowerCommands().size(); i++) {
                                                        // Optionally put each entry's value between prefix and suffix
                                                        String value = "";
                                                        // Power values are 0, 10, ... 100; with a hex prefix
                                                        // 10 becomes "0a" and 100 becomes "64".
                                                        if (powerValues.isChecked()) {
                                                            if (powerPrefix.getText().toString().startsWith("0x") || powerPrefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the value in hex
                                                                value = Integer.toHexString(((JoyStickCommand) powerAdapter.items.get(i)).getValue());
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = ((JoyStickCommand) powerAdapter.items.get(i)).getValue() + "";
                                                            }
                                                        }
                                                        ((JoyStickCommand) powerAdapter.items.get(i)).setCommand(powerPrefix.getText().toString() + value + powerSuffix.getText().toString());
                                                    }
                                                    // Refresh the adapter
                                                    powerAdapter.notifyDataSetChanged();
                                                }
                                            }
                                    )
                                            .setNegativeButton("Cancel", null);
                                    fillBuilder.create().show();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    // A joystick is square, so one value sets its size.
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    EditText width = menuView.findViewById(ViewIds.value);
                    width.setText(String.valueOf(joystick.getWidth()));
                    width.setSelection(width.getText().length());
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(joystick.getLayoutParams());
                    builder.setView(menuView)
                            .setTitle(Strings.size_title)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(joystick))
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", new JoystickSizeCancelListener(this, joystick, initialLayout, index))
                            .setOnDismissListener(dialog -> {
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The seek bar limit is the shorter container side.
                    bindSeekBar(menuView, width, dialog, "joystick", joystick);
                } else if (actionId == ViewIds.color) {
                    // The picker starts from the joystick's button colour; a pick sets it and
                    // counts as a change.
                    new ColorPickerDialog(this, createDialogBuilder(this), joystick.getButtonColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            joystick.setButtonColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.pad_color) {
                    // Same for the pad colour.
                    new ColorPickerDialog(this, createDialogBuilder(this), joystick.getPadColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            joystick.setPadColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the joystick, and if the text label is shown, remove that as well
                    container.removeViewAt(childIndex);
                    // A shown value label goes with the joystick, and both lists then drop index
                    // so they stay parallel.
                    if (joystickLabels.get(index) != null) {
                        container.removeView(joystickLabels.get(index));
                    }
                    // Remove the control and update the saved count
                    joysticks.remove(index);
                    joystickLabels.remove(index);
                    joystickCount = joysticks.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "slider":
                if (actionId == ViewIds.commands) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View dialogView = View.inflate(this, Layouts.dialog_slider_commands, null);
                    builder.setView(dialogView);
                    final ListView stepList = dialogView.findViewById(ViewIds.step_list);
                    // Edit a copy of the step commands so that Cancel leaves the slider unchanged
                    final ArrayList steps = new ArrayList(sliders.get(index).getCommands());
                    // steps is a new list, so adding or dropping steps before Set leaves the
                    // slider's commands as they were. On Set, the slider takes this list itself.
                    final StringListAdapter stepAdapter = new StringListAdapter(this, steps);
                    // Show the list
                    stepList.setAdapter(stepAdapter);
                    final EditText stepNum = dialogView.findViewById(ViewIds.step_count);
                    // Populate the steps field with the current step count
                    final int[] currentSteps = new int[]{sliders.get(index).getCommands().size()};
                    stepNum.setText(String.valueOf(currentSteps[0]));
                    stepNum.setSelection(stepNum.getText().length());
                    final Button stepTrigger = dialogView.findViewById(ViewIds.set_steps);
                    final CheckBox enabledBox = dialogView.findViewById(ViewIds.enabled_check);
                    final RelativeLayout enabledRow = dialogView.findViewById(ViewIds.enabled_row);
                    final CheckBox labelBox = dialogView.findViewById(ViewIds.show_label_check);
                    final TextView labelRow = dialogView.findViewById(ViewIds.show_label_row);
                    final Button labelColorBox = dialogView.findViewById(ViewIds.label_color);
                    enabledBox.setChecked(sliders.get(index).sendOnRelease);
                    // The button text uses the theme's accent colour.
                    stepTrigger.setTextColor(getResources().getColor(theme.equals("green") ? Colors.accent_green : Colors.accent));
                    // Add or remove steps based on the entered number
                    stepTrigger.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field is ignored.
                            if (!stepNum.getText().toString().isEmpty()) {
                                int req = Integer.parseInt(stepNum.getText().toString());
                                // Nothing happens when the number equals the current count.
                                if (req != currentSteps[0]) {
                                    // Keep the count between 2 and 65536
                                    if (req >= 65536) {
                                        req = 65536;
                                        stepNum.setText("65536");
                                    } else if (req < 2) {
                                        req = 2;
                                        stepNum.setText("2");
                                    }
                                    // The list grows with empty commands or loses its tail: 5
                                    // steps set to 3 drops entries 3 and 4, and 3 steps set to 5
                                    // adds two "" entries.
                                    if (req > stepAdapter.getCount()) {
                                        // Add empty commands up to the new count
                                        for (int i = stepAdapter.getCount(); i < req; i++) {
                                            steps.add("");
                                        }
                                    } else if (req < stepList.getCount()) {
                                        // Drop the commands past the new count
                                        steps.subList(req, stepAdapter.getCount()).clear();
                                    }
                                    // currentSteps follows, so pressing again with the same number
                                    // does nothing.
                                    stepAdapter.notifyDataSetChanged();
                                    currentSteps[0] = req;
                                }
                            }
                        }
                    });
                    // Toggle the check box when its row is pressed
                    enabledRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enabledBox.setChecked(!enabledBox.isChecked());
                        }
                    });
                    // The label check box, label colour and send-on-release box start from the
                    // slider's settings.
                    labelBox.setChecked(sliders.get(index).valueIndicator);
                    // Toggle the check box when its row is pressed
                    labelRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelBox.setChecked(!labelBox.isChecked());
                        }
                    });
                    // Show the selected color
                    labelColorBox.setBackgroundColor(sliders.get(index).valueIndicatorColor);
                    // Launch color picker on tap
                    bindColorPicker(labelColorBox, "Text Color");
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Update the steps
                                    sliders.get(index).commands = steps;
                                    sliders.get(index).sendOnRelease = enabledBox.isChecked();
                                    // showLabel is read while valueIndicator still holds the old value.
                                    // The branch below needs both to choose between recolouring,
                                    // removing and creating the label, and valueIndicator is overwritten
                                    // only afterwards.
                                    boolean showLabel = labelBox.isChecked();
                                    // The label colour is read back from the swatch background.
                                    sliders.get(index).valueIndicatorColor = ((ColorDrawable) labelColorBox.getBackground()).getColor();
                                    // valueIndicator still tells whether a label was shown before
                                    if (sliders.get(index).valueIndicator) {
                                        if (showLabel) {
                                            // Recolor the existing label
                                            sliderLabels.get(index).setTextColor(sliders.get(index).valueIndicatorColor);
                                        } else {
                                            // Remove the label
                                            container.removeView(sliderLabels.get(index));
                                            // Null keeps sliderLabels parallel to sliders.
                                            sliderLabels.set(index, null);
                                        }
                                    } else if (showLabel) {
                                        // Create and show a label
                                        sliderLabels.set(index, createReadoutLabel(sliders.get(index)));
                                        // createReadoutLabel positions the new label once the bar
                                        // is laid out.
                                        container.addView(sliderLabels.get(index));
                                    }
                                    // Update the saved setting
                                    sliders.get(index).valueIndicator = labelBox.isChecked();
                                    onSettingChanged();
                                }
                            }
                    )
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Fill", null);
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            // Replacing Fill's click listener after show keeps the commands dialog
                            // open while the fill dialog is in use.
                            Button fillButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            fillButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Show the dialog that fills all steps at once
                                    AlertDialog.Builder fillBuilder = createDialogBuilder(SetupActivity.this);
                                    View fillView = LayoutInflater.from(SetupActivity.this).inflate(Layouts.dialog_slider_fill, null);
                                    fillBuilder.setView(fillView);
                                    final EditText prefix = fillView.findViewById(ViewIds.step_prefix);
                                    final EditText suffix = fillView.findViewById(ViewIds.step_suffix);
                                    final CheckBox stepValues = fillView.findViewById(ViewIds.step_fill_values);
                                    // Attach input verification
                                    addHexWatcher(prefix);
                                    // The suffix is checked as hex only while the prefix starts
                                    // with 0x.
                                    addDependentHexWatcher(prefix, suffix);
                                    // Toggle the check box when its row is pressed
                                    ((RelativeLayout) fillView.findViewById(ViewIds.step_fill_row)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stepValues.setChecked(!stepValues.isChecked());
                                        }
                                    });
                                    fillBuilder.setPositiveButton("Fill", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface fillDialog, int which) {
                                                    // Step i gets prefix + number + suffix. With a hex
                                                    // prefix 10 becomes "0a", 255 becomes "ff" and 256
                                                    // becomes "100", padded to "0100"; unchecked, only
                                                    // the prefix and suffix are written.
                                                    for (int i = 0; i < steps.size(); i++) {
                                                        // Optionally put the step number between prefix and suffix
                                                        String value = "";
                                                        if (stepValues.isChecked()) {
                                                            if (prefix.getText().toString().startsWith("0x") || prefix.getText().toString().startsWith("0X")) {
                                                                // Hex prefix: write the step number in hex
                                                                value = Integer.toHexString(i);
                                                                // Add leading zero to ensure byte pairing
                                                                if (value.length() % 2 != 0) {
                                                                    value = "0" + value;
                                                                }
                                                            } else {
                                                                value = i + "";
                                                            }
                                                        }
                                                        steps.set(i, prefix.getText().toString() + value + suffix.getText().toString());
                                                    }
                                                    // Refreshes the list; nothing reaches the slider
                                                    // until Set.
                                                    stepAdapter.notifyDataSetChanged();
                                                }
                                            }
                                    )
                                            .setNegativeButton("Cancel", null);
                                    fillBuilder.create().show();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText x = menuView.findViewById(ViewIds.width);
                    final EditText y = menuView.findViewById(ViewIds.height);
                    // Show the current size; a slider with orientation 0 shows height first
                    if (sliders.get(index).orientation == 0) {
                        x.setText(String.valueOf(sliders.get(index).getSeekBar().getHeight()));
                        y.setText(String.valueOf(sliders.get(index).getSeekBar().getWidth()));
                    } else {
                        x.setText(String.valueOf(sliders.get(index).getSeekBar().getWidth()));
                        y.setText(String.valueOf(sliders.get(index).getSeekBar().getHeight()));
                    }
                    // Keep the shown values so the slider can be reset on cancel
                    Editable savedX = new Editable.Factory().newEditable(x.getText());
                    Editable savedY = new Editable.Factory().newEditable(y.getText());
                    // Only the first field's cursor is moved.
                    x.setSelection(savedX.length());
                    // The neutral button opens the position dialog for the seek bar.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(sliders.get(index).getSeekBar()))
                            .setNegativeButton("Cancel", new SliderSizeCancelListener(this, index, savedX, savedY))
                            .setOnDismissListener(dialog -> {
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Passing the config lets applySize reshape the slider and lets its label
                    // follow.
                    bindSizeControls(menuView, sliders.get(index).getSeekBar(), x, y, dialog, "sliderSize", sliders.get(index));
                } else if (actionId == ViewIds.color) {
                    // getThumbColor holds this slider's thumb color: it seeds the picker, and
                    // setThumbColor stores the new color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), sliders.get(index).getThumbColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Redraw the seek bar thumb in the new color
                            ShapeDrawable newThumb = new ShapeDrawable(new OvalShape());
                            // The new thumb is as wide as the bar is thick, read from the layout
                            // params, which matches what applySize builds.
                            newThumb.getPaint().setColor(nonTransparentColor);
                            newThumb.setIntrinsicHeight(sliders.get(index).getSeekBar().getLayoutParams().height);
                            newThumb.setIntrinsicWidth(sliders.get(index).getSeekBar().getLayoutParams().height);
                            // Add the thumb to the seek bar
                            sliders.get(index).getSeekBar().setThumb(newThumb);
                            // Update the saved color
                            sliders.get(index).thumb = newThumb;
                            // config.thumb is replaced too, because positionSliderLabel measures
                            // from it.
                            sliders.get(index).setThumbColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.progress_color) {
                    // getTrailColor holds this slider's progress color: it seeds the picker, and
                    // setTrailColor stores the new color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), sliders.get(index).getTrailColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the slider progress color
                            sliders.get(index).getSeekBar().getProgressDrawable().setColorFilter(nonTransparentColor, PorterDuff.Mode.SRC_ATOP);
                            // Update the saved color
                            sliders.get(index).setTrailColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the slider, and if the text label is shown, remove that as well
                    container.removeViewAt(childIndex);
                    // A shown label is removed with the slider, and both lists drop index
                    // together.
                    if (sliderLabels.get(index) != null) {
                        container.removeView(sliderLabels.get(index));
                    }
                    // Remove the control and update the saved count
                    sliders.remove(index);
                    sliderLabels.remove(index);
                    sliderCount = sliders.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "toggle":
                // index must name a toggle for every toggle action.
                final ToggleButton toggle = toggles.get(index).getToggle();
                if (actionId == ViewIds.commands) {
                    final boolean[] firstChange = new boolean[]{true};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_commands, null);
                    builder.setView(dialogView);
                    // The toggle dialog also shows the state row, which picks whether the toggle
                    // starts on or off.
                    final TextView textLabel = dialogView.findViewById(ViewIds.state_title);
                    final TextView labelA = dialogView.findViewById(ViewIds.command1_title);
                    final TextView labelB = dialogView.findViewById(ViewIds.command2_title);
                    final EditText command1 = dialogView.findViewById(ViewIds.command1);
                    final EditText command2 = dialogView.findViewById(ViewIds.command2);
                    final Spinner stateDropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.state_spinner_dark : ViewIds.state_spinner);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.order_spinner_dark : ViewIds.order_spinner);
                    // Show the state title and dropdown
                    textLabel.setVisibility(View.VISIBLE);
                    stateDropdown.setVisibility(View.VISIBLE);
                    // A getDefaultState() of "on" selects state entry 0, and any other value selects
                    // entry 1.
                    stateDropdown.setSelection(toggles.get(index).getDefaultState().equals("on") ? 0 : 1);
                    // The order spinner gets its entries from the order_options array here in
                    // code.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(StringArrays.order_options));
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Show the order dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    dropdown.setAdapter(spinnerArrayAdapter);
                    dropdown.setSelection(toggles.get(index).getOrder());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Only a real switch empties the fields; the titles are set on
                                // every call, the first one included.
                                if (!firstChange[0]) {
                                    command2.setInputType(InputType.TYPE_CLASS_TEXT);
                                    command1.setText(null);
                                    command2.setText(null);
                                    command2.setError(null);
                                }
                                labelA.setText(Strings.toggle_command1_title);
                                labelB.setText(Strings.toggle_command2_title);
                            } else if (position == 1) {
                                if (!firstChange[0]) {
                                    command1.setText(null);
                                    command2.setText(null);
                                }
                                // Restrict the second command to numbers
                                command2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                labelA.setText(Strings.alt_command1_title);
                                labelB.setText(Strings.alt_command2_title);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    // Load the currently assigned values
                    String onCommand = toggles.get(index).getOnCommand();
                    command1.setText(onCommand);
                    command1.setSelection(command1.getText().length());
                    command2.setText(toggles.get(index).getOffCommand());
                    command2.setSelection(command2.getText().length());
                    // Verify user input on the input fields
                    addHexWatcher(command1);
                    addHexWatcher(command2);
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.create();
                    // ToggleCommandShowListener gets both spinners, both fields, the index and the
                    // toggle when the dialog is shown.
                    dialog.setOnShowListener(new ToggleCommandShowListener(this, dialog, dropdown, command2, index, command1, stateDropdown, toggle));
                    dialog.show();
                } else if (actionId == ViewIds.size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title).setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // The toggle's size dialog works like the button one.
                    width.setText(String.valueOf(toggle.getWidth()));
                    width.setSelection(width.getText().length());
                    height.setText(String.valueOf(toggle.getHeight()));
                    // Save the initial layout in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(toggle.getLayoutParams());
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(toggle))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                toggle.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            })
                            .setOnCancelListener(dialog -> {
                                // An image label that is not a number is redrawn at the current size
                                String label;
                                // Use the label of the current state
                                if (toggles.get(index).getDefaultState().equals("on")) {
                                    label = toggles.get(index).getOnLabel();
                                } else {
                                    label = toggles.get(index).getOffLabel();
                                }
                                // getType() 1 marks image labels, the same value the label
                                // dialog's spinner selects for images.
                                if (toggles.get(index).getType() == 1) {
                                    try {
                                        Integer.parseInt(label);
                                    } catch (NumberFormatException e) {
                                        loadBackground(toggle, label, toggle.getWidth(), toggle.getHeight());
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    // ToggleSizeShowListener gets the dialog, the index and the toggle when the
                    // dialog appears.
                    dialog.setOnShowListener(new ToggleSizeShowListener(this, dialog, index, toggle));
                    dialog.show();
                    bindSizeControls(menuView, toggle, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.label) {
                    final boolean[] firstChange = new boolean[]{true};
                    final AlertDialog[] dialogHolder = new AlertDialog[]{null};
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    final View dialogView = View.inflate(this, Layouts.dialog_toggle_label, null);
                    builder.setView(dialogView);
                    final Spinner dropdown = dialogView.findViewById(
                            theme.equals("dark") ? ViewIds.label_type_spinner_dark : ViewIds.label_type_spinner);
                    final EditText text = dialogView.findViewById(ViewIds.on_label_text);
                    final EditText text2 = dialogView.findViewById(ViewIds.off_label_text);
                    final GridView grid = dialogView.findViewById(ViewIds.on_image_grid);
                    final GridView grid2 = dialogView.findViewById(ViewIds.off_image_grid);
                    // Built-in images first, followed by room for the saved custom ones
                    iconIds = new ArrayList(Arrays.asList(Arrays.copyOf(backgroundResIds, backgroundResIds.length + userIcons.size())));
                    // The same position rules as the button dialog apply to the on label and the
                    // off label separately. A numeric label below backgroundResIds.length is its
                    // own position, and a custom name at userIcons index i is
                    // backgroundResIds.length + i. Anything else leaves the position null.
                    Integer imgIndex = null;
                    Integer imgIndex2 = null;
                    // The saved on and off labels; with the image type they are icon indices or
                    // Uri strings.
                    String label = toggles.get(index).getOnLabel();
                    String label2 = toggles.get(index).getOffLabel();
                    // Find the grid positions of the current images
                    if (toggles.get(index).getType() == 1) {
                        try {
                            // Index of a built-in image
                            int trial = Integer.parseInt(label);
                            if (trial < backgroundResIds.length) {
                                imgIndex = trial;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < userIcons.size(); i++) {
                                if (label.equals(userIcons.get(i))) {
                                    imgIndex = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                        try {
                            // Index of a built-in image
                            int trial2 = Integer.parseInt(toggles.get(index).getOffLabel());
                            if (trial2 < backgroundResIds.length) {
                                imgIndex2 = trial2;
                            }
                        } catch (NumberFormatException ignored) {
                            // Name of a custom image
                            for (int i = 0; i < userIcons.size(); i++) {
                                if (label2.equals(userIcons.get(i))) {
                                    imgIndex2 = backgroundResIds.length + i;
                                    break;
                                }
                            }
                        }
                    }
                    // Both adapters share iconIds and userIcons but keep separate selections,
                    // one for the on label and one for the off label.
                    final ThumbnailAdapter adapter1 = new ThumbnailAdapter(this, iconIds, userIcons, imgIndex);
                    final ThumbnailAdapter adapter2 = new ThumbnailAdapter(this, iconIds, userIcons, imgIndex2);
                    // Both slots are recorded, so images picked while the dialog is open extend
                    // both caches.
                    iconAdapters[0] = adapter1;
                    iconAdapters[1] = adapter2;
                    // Display the image choices
                    grid.setAdapter(adapter1);
                    grid2.setAdapter(adapter2);
                    // The container's height depends on whether the grids are shown
                    final RelativeLayout row = dialogView.findViewById(ViewIds.label_container);
                    // Holder for the row's params, so the spinner listener can change its height;
                    // it stays null if the row is missing, and every use checks row first.
                    final RelativeLayout.LayoutParams[] rowParams = new RelativeLayout.LayoutParams[1];
                    if (row != null) {
                        rowParams[0] = (RelativeLayout.LayoutParams) row.getLayoutParams();
                    }
                    // Configure the dialog page
                    if (toggles.get(index).getType() == 0) {
                        // Show text entry fields
                        text.setVisibility(View.VISIBLE);
                        text2.setVisibility(View.VISIBLE);
                        text.setText(toggles.get(index).getOnLabel());
                        text2.setText(toggles.get(index).getOffLabel());
                        // Move the text cursor
                        text.setSelection(text.getText().length());
                        text2.setSelection(text2.getText().length());
                    } else {
                        // Let the container fill the dialog for the grids
                        if (row != null) {
                            // With image labels the row fills the dialog, so both grids have room.
                            rowParams[0].height = ViewGroup.LayoutParams.MATCH_PARENT;
                            row.setLayoutParams(rowParams[0]);
                        }
                        // Show image options
                        grid.setVisibility(View.VISIBLE);
                        grid2.setVisibility(View.VISIBLE);
                    }
                    // Show the choice dropdown
                    dropdown.setVisibility(View.VISIBLE);
                    // getType() doubles as the spinner position: 0 for text labels and 1 for
                    // image labels.
                    dropdown.setSelection(toggles.get(index).getType());
                    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first call only restores the saved selection, so the fields are kept
                            if (position == 0) {
                                // Text labels: show the text entries
                                if (!firstChange[0]) {
                                    if (row != null) {
                                        // Back to text labels, the row wraps its content again.
                                        rowParams[0].height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        row.setLayoutParams(rowParams[0]);
                                    }
                                    grid.setVisibility(View.GONE);
                                    grid2.setVisibility(View.GONE);
                                    text.setVisibility(View.VISIBLE);
                                    text2.setVisibility(View.VISIBLE);
                                    text.setText(null);
                                    text2.setText(null);
                                    adapter1.setSelectedPosition(null);
                                    adapter2.setSelectedPosition(null);
                                }
                                // The neutral button is visible only in image mode.
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            } else {
                                // Image labels: show the image grids
                                if (!firstChange[0]) {
                                    if (row != null) {
                                        rowParams[0].height = ViewGroup.LayoutParams.MATCH_PARENT;
                                        row.setLayoutParams(rowParams[0]);
                                    }
                                    text.setVisibility(View.GONE);
                                    text2.setVisibility(View.GONE);
                                    grid.setVisibility(View.VISIBLE);
                                    grid2.setVisibility(View.VISIBLE);
                                    adapter1.notifyDataSetChanged();
                                    adapter2.notifyDataSetChanged();
                                }
                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter1.selectedPosition != null && adapter1.selectedPosition.equals(position)) {
                                            adapter1.setSelectedPosition(null);
                                        } else {
                                            adapter1.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter1.notifyDataSetChanged();
                                    }
                                });
                                grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // Tapping the selected image deselects it, any other one becomes selected
                                        if (adapter2.selectedPosition != null && adapter2.selectedPosition.equals(position)) {
                                            adapter2.setSelectedPosition(null);
                                        } else {
                                            adapter2.setSelectedPosition(position);
                                        }
                                        // Refresh the list
                                        adapter2.notifyDataSetChanged();
                                    }
                                });
                                // Each grid gets a long-click listener tied to its own adapter.
                                bindGridLongClick(grid, adapter1);
                                bindGridLongClick(grid2, adapter2);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setText(Strings.image_neutral_button);
                                dialogHolder[0].getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            }
                            // Update the flag for the first selection
                            firstChange[0] = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Leave as-is
                        }
                    });
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", null);
                    dialogHolder[0] = builder.create();
                    // ToggleLabelShowListener gets the holder, the spinner, the index, both
                    // fields, the toggle and both adapters.
                    dialogHolder[0].setOnShowListener(new ToggleLabelShowListener(this, dialogHolder, dropdown, index, text, text2, toggle, adapter1, adapter2));
                    dialogHolder[0].show();
                } else if (actionId == ViewIds.text_size) {
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // The text size in pixels is kept for Cancel.
                    final float textSize = toggle.getTextSize();
                    fontSize.setText(String.valueOf(Math.round(textSize)));
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView);
                    builder.setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // A ToggleButton is a Button, so the "buttonTextSize" branch can cast it; the
                    // limit is the toggle's shorter side.
                    bindSeekBar(menuView, fontSize, dialog, "buttonTextSize", toggle);
                } else if (actionId == ViewIds.text_color) {
                    // The picker starts from the toggle's text colour.
                    new ColorPickerDialog(this, createDialogBuilder(this), toggle.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            toggle.setTextColor(nonTransparentColor);
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.color) {
                    // getColor() holds this toggle's color: it seeds the picker, and
                    // setColor stores the picked color below.
                    new ColorPickerDialog(this, createDialogBuilder(this), toggles.get(index).getColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // Update the toggle color plus the saved setting
                            if (toggles.get(index).getShape().equals("square")) {
                                // A getShape() of "square" keeps a flat fill; any other shape gets an
                                // oval drawable.
                                toggle.setBackgroundColor(nonTransparentColor);
                            } else {
                                GradientDrawable circle = new GradientDrawable();
                                circle.setShape(GradientDrawable.OVAL);
                                circle.setColor(nonTransparentColor);
                                toggle.setBackground(circle);
                            }
                            // The colour is stored on the config, because saveState writes
                            // getColor().
                            toggles.get(index).setColor(nonTransparentColor);
                            // A color replaces image labels, so switch back to text labels
                            if (toggles.get(index).getType() == 1) {
                                // Both state labels are dropped along with the image type.
                                toggles.get(index).setType(0);
                                toggles.get(index).setOnLabel(null);
                                toggles.get(index).setOffLabel(null);
                            }
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the toggle and update the saved count
                    container.removeViewAt(childIndex);
                    // The toggle is removed by child index and list index, then toggleCount
                    // follows the list.
                    toggles.remove(index);
                    toggleCount = toggles.size();
                    // Save the removal
                    onSettingChanged();
                }
                break;
            case "serialOut":
                // The serial types have a single control each, so index is not used.
                if (actionId == ViewIds.size) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    final View menuView = View.inflate(SetupActivity.this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title)
                            .setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Show the element's size settings
                    width.setText(String.valueOf(inputField.getWidth()));
                    height.setText(String.valueOf(inputField.getHeight()));
                    // Move the cursor into position
                    width.setSelection(width.getText().length());
                    // Save the layout so it can be reset in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(inputField.getLayoutParams());
                    // The neutral button opens the position dialog for the input field.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(inputField))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                inputField.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when settings are updated
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, inputField, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.text_size) {
                    // Font size
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = View.inflate(this, Layouts.dialog_value, null);
                    final float textSize = inputField.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // Show the size rounded to a whole number
                    fontSize.setText(String.valueOf(Math.round(textSize)));
                    // Move the cursor to the font size
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure seek bar for font size
                    bindSeekBar(menuView, fontSize, dialog, "serialInTextSize", inputField);
                } else if (actionId == ViewIds.action_button) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    // The list marks item 0 when an action button exists and item 1 when it does
                    // not.
                    builder.setTitle(Strings.action_button_title)
                            .setSingleChoiceItems(StringArrays.action_button_options, ((actionButton != null) ? 0 : 1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 adds a button only when none exists, so choosing the
                                    // item already marked leaves the dialog open.
                                    if (which == 0) {
                                        // Add action button if none already exists
                                        if (actionButton == null) {
                                            // addToggleButton places the new button beside the
                                            // input field's current position.
                                            addToggleButton();
                                            // Dismiss the dialog after selection
                                            dialog.dismiss();
                                            // Commit the change
                                            onSettingChanged();
                                        }
                                    } else if (which == 1) {
                                        // Delete action button if it exists
                                        if (actionButton != null) {
                                            // Removing the button keeps the input field.
                                            container.removeView(actionButton);
                                            actionButton = null;
                                            // Dismiss the dialog after selection
                                            dialog.dismiss();
                                            // Commit the change
                                            onSettingChanged();
                                        }
                                    }
                                }
                            });
                    builder.create().show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the action button if it exists
                    if (actionButton != null) {
                        // The input field is removed by reference here instead of by child index.
                        container.removeView(actionButton);
                    }
                    // Remove the serial output field
                    container.removeView(inputField);
                    // Both references are cleared, so saving and the add menu treat the controls
                    // as absent.
                    inputField = null;
                    actionButton = null;
                    // Commit the removal
                    onSettingChanged();
                }
                break;
            case "serialIn":
                if (actionId == ViewIds.size) {
                    final AlertDialog.Builder builder = createDialogBuilder(this);
                    final View menuView = View.inflate(SetupActivity.this, Layouts.dialog_size, null);
                    builder.setTitle(Strings.size_title)
                            .setView(menuView);
                    final EditText width = menuView.findViewById(ViewIds.width);
                    final EditText height = menuView.findViewById(ViewIds.height);
                    // Show the element's size settings
                    width.setText(String.valueOf(serialInView.getWidth()));
                    height.setText(String.valueOf(serialInView.getHeight()));
                    // Move the cursor into position
                    width.setSelection(width.getText().length());
                    // Save the layout so it can be reset in case the user cancels
                    final RelativeLayout.LayoutParams initialLayout = new RelativeLayout.LayoutParams(serialInView.getLayoutParams());
                    // The neutral button opens the position dialog for the display.
                    builder.setPositiveButton("Set", null)
                            .setNeutralButton(Strings.size_neutral_button, createDialogClickListener(serialInView))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the layout
                                serialInView.setLayoutParams(initialLayout);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when settings are updated
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure size controls
                    bindSizeControls(menuView, serialInView, width, height, dialog, "size", null);
                } else if (actionId == ViewIds.text_size) {
                    // Font size
                    AlertDialog.Builder builder = createDialogBuilder(this);
                    View menuView = LayoutInflater.from(this).inflate(Layouts.dialog_value, null);
                    final float textSize = serialInView.getTextSize();
                    EditText fontSize = menuView.findViewById(ViewIds.value);
                    // Show the size rounded to a whole number
                    fontSize.setText(String.valueOf(Math.round(textSize)));
                    // Move the cursor to the font size
                    fontSize.setSelection(fontSize.getText().length());
                    builder.setTitle(Strings.text_size_title)
                            .setView(menuView)
                            .setPositiveButton("Set", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // On cancel, reset the text size
                                serialInView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            })
                            .setOnDismissListener(dialog -> {
                                // Update settings for this view when saving
                                onSettingChanged();
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Configure seek bar for font size
                    bindSeekBar(menuView, fontSize, dialog, "serialInTextSize", serialInView);
                } else if (actionId == ViewIds.text_color) {
                    // The picker starts from the display's text colour.
                    new ColorPickerDialog(this, createDialogBuilder(this), serialInView.getCurrentTextColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            serialInView.setTextColor(nonTransparentColor);
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.background_color) {
                    // Start from the current background color
                    new ColorPickerDialog(this, createDialogBuilder(this), ((ColorDrawable) serialInView.getBackground()).getColor(), true, new ColorPickerDialog.OnColorPickedListener() {
                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                            // Do nothing when canceling
                        }

                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, int nonTransparentColor) {
                            // setBackgroundColor keeps the background a ColorDrawable, which the
                            // next picker and saveState read by casting.
                            serialInView.setBackgroundColor(nonTransparentColor);
                            // Commit the change
                            onSettingChanged();
                        }
                    }).show();
                } else if (actionId == ViewIds.delete) {
                    // Remove the serial input view
                    container.removeViewAt(childIndex);
                    // Cleared so the add menu offers the display again and saveState skips it.
                    serialInView = null;
                    // Commit the serial input removal
                    onSettingChanged();
                }
                break;
        }
    }

    /**
     * Builds every dialog in the theme's dialog style: "green" and "dark" have their own, and any
     * other theme uses the light one.
     */
    public AlertDialog.Builder createDialogBuilder(Context context) {
        if (theme.equals("green")) return new AlertDialog.Builder(context, ThemeIds.greenDialog);
        if (theme.equals("dark")) return new AlertDialog.Builder(context, ThemeIds.darkDialog);
        return new AlertDialog.Builder(context, ThemeIds.lightDialog);
    }

    /**
     * Reads from the bundle when one is given, and from preferences otherwise. getFloatSetting,
     * getIntSetting and getStringSetting follow the same rule, so onCreate restores from either
     * source with the same keys.
     */
    boolean getSavedBoolean(String key, boolean value, @Nullable Bundle savedInstanceState) {
        return (savedInstanceState != null) ? savedInstanceState.getBoolean(key, value) : prefs.getBoolean(key, value);
    }

    // adds a watcher that removes anything other than 0 - F after a 0x prefix and shakes the field
    void addHexWatcher(EditText editText) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only text that starts with 0x or 0X is filtered, and plain commands pass unchanged.
            // Typing "0x1g" deletes the "g", sets an error and shakes the field. Deleting from the
            // Editable inside afterTextChanged makes the watcher run again on the shortened text.
            public void afterTextChanged(Editable s) {
                // remove any non 0 - F characters, skipping the 'x' of the prefix
                if (s.toString().startsWith("0x") || s.toString().startsWith("0X"))
                    for (int i = 0; i < s.length(); i++)
                        if (i != 1 && Character.digit(s.charAt(i), 16) == -1) {
                            // The character is kept before deletion for the error message.
                            char temp = s.charAt(i);
                            s.delete(i, i + 1);
                            editText.setError("'" + temp + "' is not a hex character");
                            Utils.shakeView(editText);
                        }
            }
        };

        // apply
        editText.addTextChangedListener(watcher);
    }

    // adds the serial input field and its toggle button
    public void addInputField() {
        // The field starts with default text at 125 by 50 dp, the same sizes addToggleButton falls
        // back to before layout.
        inputField = new EditText(this);
        inputField.setText(StringIds.defaultInput);
        container.addView(inputField, dpToPx(125), dpToPx(50));
        inputField.setOnTouchListener(this);

        addToggleButton();
    }

    // places the toggle button at the bottom right corner of the input field
    public void addToggleButton() {
        // -- toggle text view type button --
        actionButton = new Button(this); // init
        // Before the first layout the field's width and height are still 0, so the 125 by 50 dp it
        // was added with are used instead. A field at x 100 then gets its button at 100 +
        // dpToPx(125).
        actionButton.setX(inputField.getX() + (inputField.getWidth() == 0 ? dpToPx(125) : inputField.getWidth()));
        // The bottom of the 36 dp button lines up with the bottom edge of the field.
        actionButton.setY(inputField.getY() + (inputField.getHeight() == 0 ? dpToPx(50) : inputField.getHeight()) - dpToPx(36));
        // The button's image follows the theme.
        actionButton.setBackgroundResource(theme.equals("dark") ? resources.DrawableIds.toggleButtonDark : resources.DrawableIds.toggleButtonLight);
        container.addView(actionButton, dpToPx(36), dpToPx(36));
        // The button gets its own drag and size handling instead of onTouch.
        setupDraggableButton();
    }

    // only checks the second field when the first one starts with a 0x prefix
    void addDependentHexWatcher(EditText editText, EditText dependentEditText) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The prefix is checked on each change of the dependent field, so editing the prefix
            // later does not refilter text already in the suffix. Every position is checked here,
            // since the suffix has no 0x of its own.
            public void afterTextChanged(Editable s) {
                // remove any non 0 - F characters
                if (editText.getText().toString().startsWith("0x") || editText.getText().toString().startsWith("0X"))
                    for (int i = 0; i < s.length(); i++)
                        if (Character.digit(s.charAt(i), 16) == -1) {
                            char temp = s.charAt(i);
                            s.delete(i, i + 1);
                            dependentEditText.setError("'" + temp + "' is not a hex character");
                            Utils.shakeView(dependentEditText);
                        }
            }
        };

        // apply
        dependentEditText.addTextChangedListener(watcher);
    }

    // resets the container state
    public void resetState() {
        // Removes every child but the first, which stays.
        container.removeViews(1, container.getChildCount() - 1);

        // Lists and counts are cleared together, so the count bounds in onTouch and saveState
        // match the empty lists.
        toggles.clear();
        sliders.clear();
        sliderLabels.clear();
        joysticks.clear();
        joystickLabels.clear();
        buttons.clear();
        ambilWarnas.clear();
        gauges.clear();
        iconIds.clear();
        // The serial controls become absent, so the add menu offers them again.
        serialInView = null;
        inputField = null;
        actionButton = null;

        buttonCount = toggleCount = sliderCount = joystickCount = ambilWarnaCount = gaugeCount = 0;
        // Clearing counts as a change.
        onSettingChanged();
    }

    // JOYSTICK POLAR COORD LABEL
    TextView createJoystickLabel(JoyStick joyStick) {
        TextView label = new TextView(this);
        // New labels start at zero; positionJoystickLabel moves the label while the joystick is
        // dragged.
        label.setText("angle: " + 0 + "\n" + "power: " + 0);
        label.setTextColor(joyStick.valueIndicatorColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // position the label once the joystick has been laid out
        joyStick.post(() -> {
            // The label starts at the joystick's left edge just below it, and a later drag centres
            // it above.
            label.setX(joyStick.getX());
            label.setY(joyStick.getY() + joyStick.getHeight());
        });
        return label;
    }

    // SLIDER LABEL
    TextView createReadoutLabel(SeekBarConfig config) {
        TextView label = new TextView(this);
        // The label starts as "0" under the slider's left edge, and positionSliderLabel takes over
        // when the slider is dragged or resized.
        label.setText("0");
        label.setTextColor(config.valueIndicatorColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // position the label once the slider has been laid out
        config.getSeekBar().post(() -> {
            label.setX(config.getSeekBar().getX());
            label.setY(config.getSeekBar().getY() + config.getSeekBar().getHeight());
        });
        return label;
    }

    // converts dp to px using the horizontal screen density
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi: with an xdpi of 320 and the default density of 160, 10
        // dp gives 20 px.
        return Math.round((dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)));
    }

    /**
     * Schedules tickTask after remainingTimeNanos, converted to milliseconds, and stamps
     * lastTapTime so onPause can charge the elapsed time. With no time left nothing is posted, and
     * shouldShowAd keeps its value.
     */
    public void scheduleTick(){
        if(remainingTimeNanos > 0){
            lastTapTime = System.nanoTime();
            // 90000000000 ns left gives a delay of 90000 ms.
            handler.postDelayed(tickTask, remainingTimeNanos / 1000000);
        }
    }

    // opens the picker for custom label images; onActivityResult stores what was picked
    void pickImages() {
        // The document picker allows several images at once and returns document Uris whose read
        // access onActivityResult tries to make persistent.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results and cancelled picks are ignored.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST) {
            ArrayList uris = new ArrayList<>();
            if (data != null) {
                // Keeps only the read grant from the returned flags, and
                // takePersistableUriPermission keeps access across restarts. A provider that does
                // not allow this throws SecurityException, which is ignored, and the Uri is still
                // stored.
                int grantFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                // Several picked images arrive as clip data, a single one through getData.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                        try {
                            getContentResolver()
                                    .takePersistableUriPermission(data.getClipData().getItemAt(i).getUri(), grantFlags);
                        } catch (SecurityException ignored) {}
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                    try {
                        getContentResolver().takePersistableUriPermission(data.getData(), grantFlags);
                    } catch (SecurityException ignored) {}
                }

                // store the picked icons
                for (int i = 0; i < uris.size(); i++) {
                    // The key number is the list size before adding, so new images append: with 3
                    // saved, the next one is stored as "user_icon_3" and the count becomes 4.
                    prefsEditor.putString("user_icon_" + userIcons.size(), ((Uri) uris.get(i)).toString());
                    userIcons.add(((Uri) uris.get(i)).toString());
                }
                prefsEditor.putInt("user_icons", userIcons.size());
                // apply writes in the background; the list in memory is already up to date.
                prefsEditor.apply();

                // make room for the new icons in the open icon lists
                ArrayList ids = iconIds;
                // Only when a label dialog has filled iconAdapters: iconIds gets one null slot per
                // new image, and each adapter's drawable cache grows by the same amount, keeping
                // positions in line with userIcons.
                if (ids != null && iconAdapters[0] != null) {
                    // iconIds is shared by both toggle adapters, so it grows once, while their
                    // caches grow one by one.
                    ids.addAll(Arrays.asList(new Integer[uris.size()]));
                    iconAdapters[0].drawableCache.addAll(Arrays.asList(new Drawable[uris.size()]));
                    iconAdapters[0].notifyDataSetChanged();
                    ThumbnailAdapter secondAdapter = iconAdapters[1];
                    if (secondAdapter != null) {
                        secondAdapter.drawableCache.addAll(Arrays.asList(new Drawable[uris.size()]));
                        iconAdapters[1].notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ask before leaving when controls were added and changed
        if (container.getChildCount() > 3 && actionCount > 5) {
            // Asks only with more than 3 children and more than 5 counted changes; otherwise back
            // leaves at once.
            AlertDialog.Builder builder = createDialogBuilder(this);
            builder.setIcon(theme.equals("dark") ? resources.DrawableIds.warningDark : resources.DrawableIds.warningLight).setTitle("Unsaved progress")
                    .setMessage("Are you sure you want to exit without saving?");
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetupActivity.this.finish();
                }
            }).setNegativeButton("Cancel", null);
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores the theme, the icon sets and every control of one controller, from the bundle on
     * recreation and from preferences otherwise. The counts are read first and bound the loops
     * that rebuild each kind in turn: display, gauges, buttons, toggles, sliders, joysticks,
     * pickers, then the input field. Each control is added to the container and given a touch
     * listener. The orientation is locked, ad state restored, and the container measured after the
     * first layout.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        theme = prefs.getString("theme", "green");
        // Premium users get adShowing set to true, which turns off the ad logic.
        adShowing = prefs.getBoolean("premium", false);

        int newThemeId;
        if (theme.equals("green")) newThemeId = StyleIds.greenTheme;
        else if (theme.equals("dark")) newThemeId = StyleIds.darkTheme;
        else newThemeId = StyleIds.fallbackTheme;
        // The theme is set before setContentView, so the inflated views use it.
        setTheme(newThemeId);

        setContentView(LayoutIds.activitySetup);
        container = findViewById(ViewIds.setupLayout);

        // Only the theme's menu button stays; the other one is removed from the container.
        menuButton = findViewById(theme.equals("dark") ? ViewIds.menuButtonDark : ViewIds.menuButtonLight);
        container.removeView(findViewById(theme.equals("dark") ? ViewIds.menuButtonLight : ViewIds.menuButtonDark));
        menuButton.setVisibility(View.VISIBLE);

        // The minimum control size is 10dp, converted to pixels.
        minSize = dpToPx(10);

        // The lists are created before the loops below fill them; sliderLabels and joystickLabels
        // get one entry, possibly null, per control.
        buttons = new ArrayList();
        joysticks = new ArrayList();
        toggles = new ArrayList();
        sliders = new ArrayList();
        ambilWarnas = new ArrayList();
        gauges = new ArrayList();
        sliderLabels = new ArrayList();
        joystickLabels = new ArrayList();

        // Both sets have 38 icons, so a label index picks the same slot under either theme.
        if (theme.equals("dark")) {
            backgroundResIds = new Integer[]{
                    DrawableIds.iconDark0, DrawableIds.iconDark1, DrawableIds.iconDark2, DrawableIds.iconDark3,
                    DrawableIds.iconDark4, DrawableIds.iconDark5, DrawableIds.iconDark6, DrawableIds.iconDark7,
                    DrawableIds.iconDark8, DrawableIds.iconDark9, DrawableIds.iconDark10, DrawableIds.iconDark11,
                    DrawableIds.iconDark12, DrawableIds.iconDark13, DrawableIds.iconDark14, DrawableIds.iconDark15,
                    DrawableIds.iconDark16, DrawableIds.iconDark17, DrawableIds.iconDark18, DrawableIds.iconDark19,
                    DrawableIds.iconDark20, DrawableIds.iconDark21, DrawableIds.iconDark22, DrawableIds.iconDark23,
                    DrawableIds.iconDark24, DrawableIds.iconDark25, DrawableIds.iconDark26, DrawableIds.iconDark27,
                    DrawableIds.iconDark28, DrawableIds.iconDark29, DrawableIds.iconDark30, DrawableIds.iconDark31,
                    DrawableIds.iconDark32, DrawableIds.iconDark33, DrawableIds.iconDark34, DrawableIds.iconDark35,
                    DrawableIds.iconDark36, DrawableIds.iconDark37
            };
        } else {
            backgroundResIds = new Integer[]{
                    DrawableIds.iconLight0, DrawableIds.iconLight1, DrawableIds.iconLight2, DrawableIds.iconLight3,
                    DrawableIds.iconLight4, DrawableIds.iconLight5, DrawableIds.iconLight6, DrawableIds.iconLight7,
                    DrawableIds.iconLight8, DrawableIds.iconLight9, DrawableIds.iconLight10, DrawableIds.iconLight11,
                    DrawableIds.iconLight12, DrawableIds.iconLight13, DrawableIds.iconLight14, DrawableIds.iconLight15,
                    DrawableIds.iconLight16, DrawableIds.iconLight17, DrawableIds.iconLight18, DrawableIds.iconLight19,
                    DrawableIds.iconLight20, DrawableIds.iconLight21, DrawableIds.iconLight22, DrawableIds.iconLight23,
                    DrawableIds.iconLight24, DrawableIds.iconLight25, DrawableIds.iconLight26, DrawableIds.iconLight27,
                    DrawableIds.iconLight28, DrawableIds.iconLight29, DrawableIds.iconLight30, DrawableIds.iconLight31,
                    DrawableIds.iconLight32, DrawableIds.iconLight33, DrawableIds.iconLight34, DrawableIds.iconLight35,
                    DrawableIds.iconLight36, DrawableIds.iconLight37
            };
        }

        userIcons = new ArrayList();
        // Reads user images in saved order; a missing key gives "".
        for (int i = 0; i < prefs.getInt("user_icons", 0); i++) {
            userIcons.add(prefs.getString("user_icon_" + i, ""));
        }

        // A fresh start takes the controller and the ad flag from the intent, and a recreation
        // takes them from the bundle.
        if (inState == null) {
            controllerId = getIntent().getIntExtra("controller", 0);
            // Controller 0 keeps the empty prefix, so its keys have no controller part.
            if (controllerId > 0) {
                controllerPrefix = "controller_" + controllerId + "_";
            }

            orientation = prefs.getString(controllerPrefix + "orientation", "portrait");
            canRequestAds = getIntent().getBooleanExtra("canRequestAds", false);
        } else {
            controllerPrefix = inState.getString("controllerPrefix", "");
            orientation = inState.getString("orientation", "portrait");
            canRequestAds = inState.getBoolean("canRequestAds", false);
        }

        // These counts bound every rebuild loop below and are written back by saveState.
        buttonCount = getIntSetting(controllerPrefix + "noOfButtons", 0, inState);
        joystickCount = getIntSetting(controllerPrefix + "noOfJoySticks", 0, inState);
        toggleCount = getIntSetting(controllerPrefix + "noOfToggles", 0, inState);
        sliderCount = getIntSetting(controllerPrefix + "noOfSliders", 0, inState);
        ambilWarnaCount = getIntSetting(controllerPrefix + "noOfAmbilWarnas", 0, inState);
        gaugeCount = getIntSetting(controllerPrefix + "noOfGauges", 0, inState);

        // The display is rebuilt with sample text, and its size is applied through addView.
        if (getSavedBoolean(controllerPrefix + "serialIn", false, inState)) {
            TextView serialInput = this.serialInView = new TextView(this);
            serialInput.setX(getFloatSetting(controllerPrefix + "serialIn_x", 0, inState));
            serialInput.setY(getFloatSetting(controllerPrefix + "serialIn_y", 0, inState));
            serialInput.setText(getString(res.StringIds.sampleText));
            serialInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "serialIn_textSize", 42f, inState));
            serialInput.setTextColor(getIntSetting(controllerPrefix + "serialIn_textColor", ContextCompat.getColor(this, ColorIds.textColor), inState));
            serialInput.setBackgroundColor(getIntSetting(controllerPrefix + "serialIn_backgroundColor", ContextCompat.getColor(this, theme.equals("green") ? ColorIds.backgroundGreen : ColorIds.backgroundDefault), inState));
            container.addView(serialInput, getIntSetting(controllerPrefix + "serialIn_width", dpToPx(250), inState), getIntSetting(controllerPrefix + "serialIn_height", dpToPx(100), inState));
            serialInput.setOnTouchListener(this);
        }

        for (int i = 0; i < gaugeCount; i++) {
            // The saved size is an int; as a float it also sets the section width below.
            float size = getIntSetting(controllerPrefix + "gauge_" + i + "_size", dpToPx(250), inState);
            SpeedView speedGauge = new SpeedView(this);
            speedGauge.setWithTremble(false);
            speedGauge.setTickRotation(false);

            speedGauge.setX(getFloatSetting(controllerPrefix + "gauge_" + i + "_x", 0, inState));
            speedGauge.setY(getFloatSetting(controllerPrefix + "gauge_" + i + "_y", 0, inState));
            speedGauge.setTextSizeFactor(getFloatSetting(controllerPrefix + "gauge_" + i + "_textSizeFactor", 1f, inState));
            speedGauge.setUnit(getStringSetting(controllerPrefix + "gauge_" + i + "_unit", "km/h", inState));

            speedGauge.setMinMaxSpeed(
                    getFloatSetting(controllerPrefix + "gauge_" + i + "_minValue", 0, inState),
                    getFloatSetting(controllerPrefix + "gauge_" + i + "_maxValue", 100, inState)
            );

            speedGauge.setDecimalPlaces(getIntSetting(controllerPrefix + "gauge_" + i + "_decimalPlaces", 0, inState));
            speedGauge.setPrefix(getStringSetting(controllerPrefix + "gauge_" + i + "_prefix", "gpre", inState));
            speedGauge.setSuffix(getStringSetting(controllerPrefix + "gauge_" + i + "_suffix", "gsuf", inState));

            speedGauge.clearSections();

            // Sections are 8% of the gauge size thick: 0.08 * 650 = 52 px.
            float sectionWidth = 0.08f * size;

            // Section ends are saved as fractions. The end of section 1 is also the start of
            // section 2, and so on, so the three arcs meet; the defaults split at 0.75 and 0.9.
            speedGauge.addSections(
                    new Section(
                            0f,
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section1Percent", 0.75f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section1Color", Color.GREEN, inState),
                            sectionWidth
                    ),
                    new Section(
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section1Percent", 0.75f, inState),
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section2Percent", 0.9f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section2Color", Color.YELLOW, inState),
                            sectionWidth
                    ),
                    new Section(
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section2Percent", 0.9f, inState),
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section3Percent", 1f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section3Color", Color.RED, inState),
                            sectionWidth
                    )
            );

            speedGauge.setTickNumber(getIntSetting(controllerPrefix + "gauge_" + i + "_ticks", 11, inState));
            speedGauge.setMarksNumber(getIntSetting(controllerPrefix + "gauge_" + i + "_marks", 19, inState));
            speedGauge.setCenterCircleColor(getIntSetting(controllerPrefix + "gauge_" + i + "_pinColor", Color.GRAY, inState));
            speedGauge.getIndicator().setColor(getIntSetting(controllerPrefix + "gauge_" + i + "_needleColor", Color.BLUE, inState));
            speedGauge.setMarkColor(getIntSetting(controllerPrefix + "gauge_" + i + "_marksColor", Color.GRAY, inState));
            speedGauge.setTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            speedGauge.setSpeedTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            speedGauge.setUnitTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            speedGauge.setShouldAnimate(getSavedBoolean(controllerPrefix + "gauge_" + i + "_animated", true, inState));
            // The needle starts at the minimum.
            speedGauge.setSpeedAt(speedGauge.getMinSpeed());
            speedGauge.setOnTouchListener(this);
            gauges.add(speedGauge);

            int sizePx = (int) size;
            // The gauge is square, given the saved size in both directions.
            container.addView(speedGauge, sizePx, sizePx);
        }

        for (int i = 0; i < buttonCount; i++) {
            Button button = new Button(this);
            button.setPadding(0, 0, 0, 0);
            button.setX(getFloatSetting(controllerPrefix + "button_" + i + "_x", 0, inState));
            button.setY(getFloatSetting(controllerPrefix + "button_" + i + "_y", 0, inState));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "button_" + i + "_textSize", 42f, inState));
            button.setTextColor(getIntSetting(controllerPrefix + "button_" + i + "_textColor", Color.BLACK, inState));

            // Saved keys map onto the config: "_commandType" is the order, "_onButtonType" the
            // label type and "_onButton" the label.
            buttons.add(new ControlButtonConfig(
                            button,
                            getIntSetting(controllerPrefix + "button_" + i + "_commandType", 0, inState),
                            getStringSetting(controllerPrefix + "button_" + i + "_command1", null, inState),
                            getStringSetting(controllerPrefix + "button_" + i + "_command2", null, inState),
                            getIntSetting(controllerPrefix + "button_" + i + "_onButtonType", 0, inState),
                            getStringSetting(controllerPrefix + "button_" + i + "_onButton", null, inState),
                            getStringSetting(controllerPrefix + "button_" + i + "_buttonShape", "square", inState),
                            getIntSetting(controllerPrefix + "button_" + i + "_buttonColor", Color.parseColor("#E0E0E0"), inState))
            );

            // Image labels load in the background at the saved size; text labels get the text and
            // a square or oval fill.
            if (buttons.get(i).getType() == 1) {
                loadBackground(button, buttons.get(i).getLabel(),
                        getIntSetting(controllerPrefix + "button_" + i + "_width", dpToPx(100), inState),
                        getIntSetting(controllerPrefix + "button_" + i + "_height", dpToPx(100), inState));
            } else {
                button.setText(buttons.get(i).getLabel());
                if (buttons.get(i).getShape().equals("square")) {
                    button.setBackgroundColor(buttons.get(i).getColor());
                } else {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(buttons.get(i).getColor());
                    button.setBackground(shape);
                }
            }

            // The saved size, 100 by 100 dp by default, is applied through addView.
            container.addView(button,
                    getIntSetting(controllerPrefix + "button_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "button_" + i + "_height", dpToPx(100), inState));

            button.setOnTouchListener(this);
        }

        for (int i = 0; i < toggleCount; i++) {
            ToggleButton toggle = new ToggleButton(this);
            toggle.setPadding(0, 0, 0, 0);
            toggle.setX(getFloatSetting(controllerPrefix + "toggle_" + i + "_x", 0, inState));
            toggle.setY(getFloatSetting(controllerPrefix + "toggle_" + i + "_y", 0, inState));
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "toggle_" + i + "_textSize", 42f, inState));
            toggle.setTextColor(getIntSetting(controllerPrefix + "toggle_" + i + "_textColor", ContextCompat.getColor(this, ColorIds.textColor), inState));

            // For each command and for the default state, the key with the underscore wins and the
            // key without it is the fallback, so saves with either key style load.
            toggles.add(
                    new ToggleConfig(
                            toggle,
                            getIntSetting(controllerPrefix + "toggle_" + i + "_onToggleType", 0, inState),
                            getStringSetting(controllerPrefix + "toggle_" + i + "_onText", null, inState),
                            getStringSetting(controllerPrefix + "toggle_" + i + "_offText", null, inState),
                            getIntSetting(controllerPrefix + "toggle_" + i + "_commandType", 0, inState),
                            getStringSetting(
                                controllerPrefix + "toggle_" + i + "_onCommand",
                                getStringSetting(controllerPrefix + "toggle_" + i + "onCommand", null, inState),
                                inState
                            ),
                            getStringSetting(
                                    controllerPrefix + "toggle_" + i + "_offCommand",
                                    getStringSetting(controllerPrefix + "toggle_" + i + "offCommand", null, inState),
                                    inState
                            ),
                            getStringSetting(
                                    controllerPrefix + "toggle_" + i + "_def",
                                    getStringSetting(controllerPrefix + "toggle_" + i + "def", "off", inState),
                                    inState
                            ),
                            getStringSetting(controllerPrefix + "toggle_" + i + "_toggleShape", "square", inState),
                            getIntSetting(controllerPrefix + "toggle_" + i + "_buttonColor", Color.parseColor("#E0E0E0"), inState)
                    )
            );

            // The shown label is the on label when the toggle starts "on", and the off label
            // otherwise.
            if (toggles.get(i).getType() == 1) {
                toggle.setText(null);
                loadBackground(
                        toggle,
                        toggles.get(i).getDefaultState().equals("on") ? toggles.get(i).getOnLabel() : toggles.get(i).getOffLabel(),
                        getIntSetting(controllerPrefix + "toggle_" + i + "_width", dpToPx(100), inState),
                        getIntSetting(controllerPrefix + "toggle_" + i + "_height", dpToPx(50), inState)
                );
            } else {
                toggle.setText(toggles.get(i).getDefaultState().equals("on") ? toggles.get(i).getOnLabel() : toggles.get(i).getOffLabel());
                if (toggles.get(i).getShape().equals("square")) {
                    toggle.setBackgroundColor(toggles.get(i).getColor());
                } else {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(toggles.get(i).getColor());
                    toggle.setBackground(shape);
                }
            }

            // A toggle's default size is 100 by 50 dp.
            container.addView(toggle,
                    getIntSetting(controllerPrefix + "toggle_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "toggle_" + i + "_height", dpToPx(50), inState));

            toggle.setOnTouchListener(this);
        }

        for (int i = 0; i < sliderCount; i++) {
            SeekBar seekBar = new SeekBar(this);
            seekBar.setX(getFloatSetting(controllerPrefix + "slider_" + i + "_x", 0, inState));
            seekBar.setY(getFloatSetting(controllerPrefix + "slider_" + i + "_y", 0, inState));

            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setColor(getIntSetting(controllerPrefix + "slider_" + i + "_thumbColor", ContextCompat.getColor(this, ColorIds.accent), inState));
            // The saved height sets the thumb diameter, and half of it pads both ends, as in
            // applySize.
            shape.setIntrinsicHeight(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));
            shape.setIntrinsicWidth(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));

            seekBar.setPadding(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState) / 2, 0, getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState) / 2, 0);
            seekBar.setThumb(shape);

            // The trail colour tints the progress track.
            seekBar.getProgressDrawable().setColorFilter(
                    getIntSetting(controllerPrefix + "slider_" + i + "_trailColor", ContextCompat.getColor(this, ColorIds.accent), inState),
                    PorterDuff.Mode.SRC_ATOP
            );

            sliders.add(
                    new SeekBarConfig(
                            seekBar,
                            getIntSetting(controllerPrefix + "slider_" + i + "_noOfLevels", 10, inState),
                            getIntSetting(controllerPrefix + "slider_" + i + "_thumbColor", ContextCompat.getColor(this, ColorIds.accent), inState),
                            getIntSetting(controllerPrefix + "slider_" + i + "_trailColor", ContextCompat.getColor(this, ColorIds.accent), inState),
                            getIntSetting(controllerPrefix + "slider_" + i + "_orientation", 1, inState),
                            getSavedBoolean(controllerPrefix + "slider_" + i + "_sendOnRelease", false, inState),
                            getSavedBoolean(controllerPrefix + "slider_" + i + "_valueIndicator", false, inState),
                            getIntSetting(controllerPrefix + "slider_" + i + "_valueIndicatorColor", Color.GRAY, inState)
                    )
            );

            // Stored so positionSliderLabel can read the thumb's bounds.
            sliders.get(i).thumb = shape;
            // There is one command per entry in the config's command list. The key with the
            // underscore ("_command_j") wins, and the key without it ("_commandj") is the
            // fallback, with "" if neither is saved.
            for (int j = 0; j < sliders.get(i).getCommands().size(); j++) {
                sliders.get(i).getCommands().set(j,
                        getStringSetting(controllerPrefix + "slider_" + i + "_command_" + j,
                                getStringSetting(controllerPrefix + "slider_" + i + "_command" + j, "", inState), inState));
            }

            // A slider's default size is 100 dp long and 20 dp thick.
            container.addView(seekBar,
                    getIntSetting(controllerPrefix + "slider_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));

            seekBar.setOnTouchListener(this);

            // orientation 0 means the slider stands upright
            if (getIntSetting(controllerPrefix + "slider_" + i + "_orientation", 1, inState) == 0) {
                // The pivot at half the thickness relies on the layout params that addView just
                // set.
                seekBar.setPivotX(seekBar.getLayoutParams().height / 2f);
                seekBar.setPivotY(seekBar.getLayoutParams().height / 2f);
                seekBar.setRotation(270);
            }

            // A null entry keeps sliderLabels in step with sliders.
            if (sliders.get(i).valueIndicator) {
                TextView label = createReadoutLabel(sliders.get(i));
                sliderLabels.add(label);
                container.addView(label);
            } else {
                sliderLabels.add(null);
            }
        }

        for (int i = 0; i < joystickCount; i++) {
            // Each joystick is created and then configured in place.
            joysticks.add(new JoyStick(this));
            joysticks.get(i).setX(getFloatSetting(controllerPrefix + "joystick_" + i + "_x", 0, inState));
            joysticks.get(i).setY(getFloatSetting(controllerPrefix + "joystick_" + i + "_y", 0, inState));
            joysticks.get(i).setButtonColor(getIntSetting(controllerPrefix + "joystick_" + i + "_buttonColor", Color.RED, inState));
            joysticks.get(i).setPadColor(getIntSetting(controllerPrefix + "joystick_" + i + "_padColor", Color.WHITE, inState));

            // 24 angle commands at 0, 15, ... 345 degrees; a missing key leaves a command null.
            for (int j = 0; j < 24; j++) {
                joysticks.get(i).getAngleCommands().add(
                        new JoyStickCommand(
                                j * 15,
                                getStringSetting(controllerPrefix + "joystick_" + i + "_angleCommand_" + j + "_command", null, inState)
                        )
                );
            }

            // 11 power commands at 0, 10, ... 100.
            for (int j = 0; j < 11; j++) {
                joysticks.get(i).getPowerCommands().add(
                        new JoyStickCommand(
                                j * 10,
                                getStringSetting(controllerPrefix + "joystick_" + i + "_powerCommand_" + j + "_command", null, inState)
                        )
                );
            }

            joysticks.get(i).sendOnRelease = getSavedBoolean(controllerPrefix + "joystick_" + i + "_sendOnRelease", false, inState);
            joysticks.get(i).valueIndicator = getSavedBoolean(controllerPrefix + "joystick_" + i + "_valueIndicator", false, inState);
            joysticks.get(i).valueIndicatorColor = getIntSetting(controllerPrefix + "joystick_" + i + "_valueIndicatorColor", Color.GRAY, inState);

            // Joysticks are square, using one saved size for both sides.
            container.addView(joysticks.get(i),
                    getIntSetting(controllerPrefix + "joystick_" + i + "_size", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "joystick_" + i + "_size", dpToPx(100), inState));

            // The joystick just added, the same as joysticks.get(i).
            joysticks.get(joysticks.size() - 1).setOnTouchListener(this);

            // The label list gets a label or null per joystick, so the two stay parallel.
            if (joysticks.get(i).valueIndicator) {
                TextView label = createJoystickLabel(joysticks.get(i));
                joystickLabels.add(label);
                container.addView(label);
            } else {
                joystickLabels.add(null);
            }
        }

        for (int i = 0; i < ambilWarnaCount; i++) {
            AmbilWarnaControl ambilWarna = new AmbilWarnaControl(
                    this,
                    getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_supportsAlpha", false, inState),
                    Color.WHITE,
                    null
            );

            ambilWarna.setX(getFloatSetting(controllerPrefix + "ambilwarna_" + i + "_x", 0, inState));
            ambilWarna.setY(getFloatSetting(controllerPrefix + "ambilwarna_" + i + "_y", 0, inState));

            ambilWarna.setColorIndicator(getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_colorIndicator", true, inState));
            ambilWarna.clickToSelect = getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_sendOnRelease", true, inState);

            // A bundle always holds the prefix keys written by saveState, and in preferences their
            // presence marks the newer format. Otherwise only the older "#" flag exists, which is
            // read straight from preferences by passing null.
            if (inState != null || prefs.contains(controllerPrefix + "ambilwarna_" + i + "_prefix")) {
                ambilWarna.prefix = getStringSetting(controllerPrefix + "ambilwarna_" + i + "_prefix", "", inState);
                ambilWarna.suffix = getStringSetting(controllerPrefix + "ambilwarna_" + i + "_suffix", "", inState);
            } else {
                // older saves only stored whether a "#" prefix is used
                ambilWarna.prefix = getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_hash", true, null) ? "#" : "";
            }

            // The picker's hue, saturation and alpha parts lose their touch listeners, and the
            // activity's onTouch is set on the picker itself.
            ambilWarna.hueBar.setOnTouchListener(null);
            ambilWarna.satValSquare.setOnTouchListener(null);
            ambilWarna.alphaBar.setOnTouchListener(null);
            ambilWarna.setOnTouchListener(this);

            ambilWarnas.add(ambilWarna);
            container.addView(ambilWarna);

            // The size is applied after the picker is added to the container, with defaults of 280
            // by 245 dp.
            ambilWarna.setWidth(getIntSetting(controllerPrefix + "ambilwarna_" + i + "_width", dpToPx(280), inState));
            ambilWarna.setHeight(getIntSetting(controllerPrefix + "ambilwarna_" + i + "_height", dpToPx(245), inState));
        }

        // The input field is rebuilt with sample text and its saved size.
        if (getSavedBoolean(controllerPrefix + "serialOut", false, inState)) {
            inputField = new EditText(this);
            inputField.setText(res.StringIds.sampleText);
            inputField.setX(getFloatSetting(controllerPrefix + "serialOut_x", 0, inState));
            inputField.setY(getFloatSetting(controllerPrefix + "serialOut_y", 0, inState));
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "serialOut_textSize", 42f, inState));

            container.addView(inputField,
                    getIntSetting(controllerPrefix + "serialOut_width", dpToPx(125), inState),
                    getIntSetting(controllerPrefix + "serialOut_height", dpToPx(50), inState));

            inputField.setOnTouchListener(this);

            // A send button is restored only together with its input field, and one saved size
            // serves both its sides.
            if (getSavedBoolean(controllerPrefix + "serialOut_sendButton", false, inState)) {
                actionButton = new Button(this);
                actionButton.setX(getFloatSetting(controllerPrefix + "serialOutSend_x", 0, inState));
                actionButton.setY(getFloatSetting(controllerPrefix + "serialOutSend_y", 0, inState));
                actionButton.setBackgroundResource(theme.equals("dark") ? DrawableIds.iconDark31 : DrawableIds.iconLight31);

                container.addView(actionButton,
                        getIntSetting(controllerPrefix + "serialOutSend_size", dpToPx(36), inState),
                        getIntSetting(controllerPrefix + "serialOutSend_size", dpToPx(36), inState));

                // Its drag and size dialog come from setupDraggableButton instead of onTouch.
                setupDraggableButton();
            }
        }

        // With no controls at all, the orientation follows the device as it is now, so a new
        // layout starts in the current orientation.
        if (buttonCount == 0 && toggleCount == 0 && sliderCount == 0 && joystickCount == 0 &&
                ambilWarnaCount == 0 && gaugeCount == 0 && serialInView == null && inputField == null) {
            orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        }

        // The screen is locked to the chosen orientation, and the sensor may still flip it within
        // that orientation.
        if (orientation != null && orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The ad countdown, the action count and the pending flag come back only when ads are in
        // use; otherwise they keep their defaults.
        if (!adShowing) {
            loadInterstitialAd();
            if (inState != null) {
                remainingTimeNanos = inState.getLong("remainingTimeNanos", adInterval);
                actionCount = inState.getInt("actions", 0);
                shouldShowAd = inState.getBoolean("shouldShowAd", false);
            }
        }

        initialized = true;
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs after the first layout, when the container has its real size.
        container.post(new Runnable() {
            @Override
            public void run() {
                layoutWidth = container.getWidth();
                layoutHeight = container.getHeight();
                // Puts the menu button 54dp in from the right edge of the measured width
                // (layoutWidth holds that width).
                menuButton.setX(layoutWidth - dpToPx(54));

                ViewGroup.LayoutParams params = container.getLayoutParams();
                // Doubles the container width after layoutWidth has kept the original, so 1080 px
                // becomes 2160.
                params.width = container.getWidth() * 2;
                container.setLayoutParams(params);
                // The menu button's Z of 10 is above the container's elevation of 6.
                container.setElevation(6.0f);
                menuButton.setZ(10.0f);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware menu key opens the same menu as the menu button.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            options(menuButton);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (!adShowing)
        {
            // Charges the time since scheduling against the countdown: with 180 s left and a pause
            // 60 s later, 120 s remain. The pending task is removed so it cannot fire while
            // paused. Once the time is used up, the value is 0 or below and onResume posts
            // nothing.
            remainingTimeNanos += lastTapTime - System.nanoTime();
            handler.removeCallbacks(tickTask);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the countdown with the time that is left.
        if (!adShowing)
            scheduleTick();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Ad state is saved only when ads are in use, matching what onCreate restores.
        if (!adShowing)
        {
            outState.putLong("remainingTimeNanos", remainingTimeNanos);
            outState.putInt("actions", actionCount);
            outState.putBoolean("shouldShowAd", shouldShowAd);
        }

        outState.putString("controllerPrefix", controllerPrefix);
        outState.putString("orientation", orientation);
        outState.putBoolean("canRequestAds", canRequestAds);
        // The whole layout goes into the bundle, so a recreated screen keeps unsaved edits;
        // onCreate reads it back through inState.
        saveState(outState);
    }

    /**
     * Shared touch handler for the controls. A press stores the offset and start position as tags,
     * and moves follow the finger while keeping slider and joystick labels attached; once the view
     * is more than 15 dp from the start, the gesture counts as a drag. A release without a drag
     * finds the control's list index and container index, then opens its popup menu, or a settings
     * dialog for a picker or gauge. Every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        { // when the view is pressed
            // The offsets between the view and the finger keep the grabbed point under it.
            float dX = view.getX() - motionEvent.getRawX();
            float dY = view.getY() - motionEvent.getRawY();

            float xOrigin = view.getX();
            float yOrigin = view.getY();
            view.setTag(R.id.view_dx, dX); // X offset between touch and view
            view.setTag(R.id.view_dy, dY); // Y offset between touch and view
            view.setTag(R.id.view_origin_x, xOrigin); // start X of the view
            view.setTag(R.id.view_origin_y, yOrigin); // start Y of the view
            view.setTag(R.id.view_is_dragged, false); // you're not dragging yet!
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Same raw-coordinate move as in setupDraggableButton.
            view.setX(motionEvent.getRawX() + (float) view.getTag(R.id.view_dx));
            view.setY(motionEvent.getRawY() + (float) view.getTag(R.id.view_dy));

            // movement past the threshold counts as a drag
            if (Math.abs(view.getX() - (Float) view.getTag(R.id.view_origin_x)) > dpToPx(15)
                    || Math.abs(view.getY() - (Float) view.getTag(R.id.view_origin_y)) > dpToPx(15)) {
                view.setTag(R.id.view_is_dragged, true);
            }

            // Only exact SeekBar and JoyStick classes have labels to move; other types return
            // here.
            String className = view.getClass().getName();
            String type = null;
            switch (className){
                case "com.erz.joysticklibrary.JoyStick":
                    type = "joystick";
                    break;
                case "android.widget.SeekBar":
                    type = "slider";
                    break;
            }

            if (type == null)
                return true;

            switch (type) {
                case "slider":
                    // The label of the dragged slider moves along, and a slider without a label
                    // stops here.
                    for (int index = 0; index < sliderCount; index++) {
                        if (view == sliders.get(index).getSeekBar()) {
                            TextView label = sliderLabels.get(index);
                            if (label == null)
                                return true;

                            positionSliderLabel(label, sliders.get(index));
                            return true;
                        }
                    }
                    break;
                case "joystick":
                    // The label of the dragged joystick moves along.
                    for (int index = 0; index < joystickCount; index++) {
                        if (view == joysticks.get(index)) {
                            TextView label = joystickLabels.get(index);
                            if (label == null)
                                return true;

                            positionJoystickLabel(label, joysticks.get(index));
                        }
                    }
                    break;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        { // when the view is released

            // A release that never passed the drag threshold counts as a tap.
            if (!(boolean)view.getTag(R.id.view_is_dragged))
            {
                // Types are matched on the exact class name, so ToggleButton and EditText do not
                // fall under Button or TextView.
                String className = view.getClass().getName();
                String type = null;

                switch (className){
                    case "android.widget.ToggleButton":
                        type = "toggle";
                        break;
                    case "android.widget.SeekBar":
                        type = "slider";
                        break;
                    case "android.widget.EditText":
                        type = "serialOut";
                        break;
                    case "com.erz.joysticklibrary.JoyStick":
                        type = "joystick";
                        break;
                    case "com.github.anastr.speedviewlib.SpeedView":
                        type = "gauge";
                        break;
                    case "android.widget.TextView":
                        type = "serialIn";
                        break;
                    case "android.widget.Button":
                        type = "button";
                        break;
                    case "yuku.ambilwarna.widget.AmbilWarnaControl":
                        type = "ambilWarna";
                        break;
                }

                if (type != null)
                {
                    // Both indices start null; a control found in neither place opens nothing.
                    Integer position = null;
                    Integer childPosition = null;

                    switch (type) {
                        case "button":
                            for (int index = 0; index < buttonCount; index++) {
                                if (view == buttons.get(index).getButton()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "toggle":
                            for (int index = 0; index < toggleCount; index++) {
                                if (view == toggles.get(index).getToggle()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "slider":
                            for (int index = 0; index < sliderCount; index++) {
                                if (view == sliders.get(index).getSeekBar()) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "joystick":
                            for (int index = 0; index < joystickCount; index++) {
                                if (view == joysticks.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "gauge":
                            for (int index = 0; index < gaugeCount; index++) {
                                if (view == gauges.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                        case "ambilWarna":
                            for (int index = 0; index < ambilWarnaCount; index++) {
                                if (view == ambilWarnas.get(index)) {
                                    position = index;
                                    break;
                                }
                            }
                            break;
                    }

                    // the first child of the container is skipped
                    for (int childIndex = 1; childIndex < container.getChildCount(); childIndex++)
                    {
                        // The container index is what deletes later use to remove the view.
                        if (view == container.getChildAt(childIndex)){
                            childPosition = childIndex;
                            break;
                        }
                    }

                    // The display and the input are single controls, so they pass list index 0 and
                    // only their container index matters.
                    if ((type.equals("serialIn") || type.equals("serialOut")) && childPosition != null)
                    {
                        final PopupMenu menu = new PopupMenu(this, view);
                        // The menu resource follows the type.
                        menu.getMenuInflater().inflate(type.equals("serialIn") ? R.menu.menu_serial_in : R.menu.menu_serial_out, menu.getMenu());
                        final int finalChildPosition = childPosition;
                        final String finalType = type;
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                handleItemAction(finalType, 0, menuItem.getItemId(), finalChildPosition);
                                return true;
                            }
                        });
                        menu.show();
                    }
                    else {
                        // All other types need both indices.
                        if (position != null && childPosition != null) {
                            if (type.equals("ambilWarna")) {
                                // Colour pickers are looked up in ambilWarnas, and ambilWarnaCount
                                // is the bound for that list.
                                final AmbilWarnaControl picker = ambilWarnas.get(position);
                                AlertDialog.Builder dialogBuilder = createDialogBuilder(this);

                                final AlertDialog[] dialog = {null};

                                dialogBuilder.setTitle("Settings");

                                View layout = View.inflate(this, R.layout.picker_dialog, null);

                                final EditText widthInput = layout.findViewById(R.id.width_input);

                                final EditText heightInput = layout.findViewById(R.id.height_input);

                                final EditText prefixInput = layout.findViewById(R.id.prefix_input);
                                final EditText suffixInput = layout.findViewById(R.id.suffix_input);

                                final CheckBox supportsAlpha = layout.findViewById(R.id.supports_alpha_checkbox);
                                final CheckBox clickToSelect = layout.findViewById(R.id.click_to_select_checkbox);
                                final CheckBox colorIndicator = layout.findViewById(R.id.color_indicator_checkbox);

                                // The prefix is filtered as hex once it starts with 0x.
                                addHexWatcher(prefixInput);

                                RelativeLayout supportsAlphaBox = layout.findViewById(R.id.layout_supports_alpha);
                                RelativeLayout clickToSelectBox = layout.findViewById(R.id.layout_click_to_select);
                                RelativeLayout colorIndicatorBox = layout.findViewById(R.id.layout_color_indicator);

                                final Button removeButton = layout.findViewById(R.id.deleteButton);

                                widthInput.setText(String.valueOf(picker.getWidth()));
                                heightInput.setText(String.valueOf(picker.getHeight()));
                                prefixInput.setText(picker.prefix);
                                suffixInput.setText(picker.suffix);
                                // Size at opening, restored by Cancel.
                                final int originWidth = picker.getWidth();
                                final int originHeight = picker.getHeight();
                                supportsAlpha.setChecked(picker.supportsAlpha);
                                clickToSelect.setChecked(picker.clickToSelect);
                                colorIndicator.setChecked(picker.colorIndicatorVisible);

                                // Tapping a row toggles its check box.
                                supportsAlphaBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        supportsAlpha.setChecked(!supportsAlpha.isChecked());
                                    }
                                });

                                clickToSelectBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clickToSelect.setChecked(!clickToSelect.isChecked());
                                    }
                                });

                                colorIndicatorBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        colorIndicator.setChecked(!colorIndicator.isChecked());
                                    }
                                });

                                final int finalChildPosition = childPosition;
                                final int finalPosition = position;
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Delete removes the picker by container and list index,
                                        // updates the count and closes the dialog.
                                        container.removeViewAt(finalChildPosition);
                                        ambilWarnas.remove(finalPosition);
                                        ambilWarnaCount = ambilWarnas.size();

                                        if (dialog[0] != null && dialog[0].isShowing()) {
                                            dialog[0].dismiss();
                                        }
                                        onSettingChanged();
                                    }
                                });

                                removeButton.setTextColor(ContextCompat.getColor(this, theme.equals("green") ? R.color.delete_green : R.color.delete_default));

                                dialogBuilder.setView(layout);

                                dialogBuilder
                                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Set copies the prefix, suffix and options; the
                                                // size was already applied while typing.
                                                picker.prefix = prefixInput.getText().toString();
                                                picker.suffix = suffixInput.getText().toString();
                                                picker.setSupportsAlpha(supportsAlpha.isChecked());
                                                picker.clickToSelect = clickToSelect.isChecked();
                                                picker.setColorIndicator(colorIndicator.isChecked());
                                                onSettingChanged();
                                            }
                                        })
                                        .setNeutralButton(R.string.dialog_neutral, createDialogClickListener(picker))
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Cancel restores only the size, since the other
                                                // fields are applied only by Set.
                                                picker.setWidth(originWidth);
                                                picker.setHeight(originHeight);
                                            }
                                        });


                                dialog[0] = dialogBuilder.create();
                                dialog[0].show();

                                // Bound after show, with the picker as the view being resized.
                                bindSizeControls(layout, picker, widthInput, heightInput, dialog[0], "ambilWarnaSize", null);

                            } else if (type.equals("gauge")) {
                                // Gauge settings dialog. The current values are copied into the
                                // fields, and GaugeDialogShowListener receives them when the
                                // dialog appears.
                                final SpeedView gauge = gauges.get(position);
                                AlertDialog.Builder dialogBuilder = createDialogBuilder(this);

                                final AlertDialog[] dialog = {null};
                                dialogBuilder.setTitle("Settings");

                                View layout = View.inflate(this, R.layout.gauge_dialog, null);

                                final EditText sizeInput = layout.findViewById(R.id.size_input);

                                final EditText textSizeInput = layout.findViewById(R.id.text_size_input);

                                final EditText minSpeedInput = layout.findViewById(R.id.minSpeed_input);
                                final EditText maxSpeedInput = layout.findViewById(R.id.maxSpeed_input);
                                final EditText unitInput = layout.findViewById(R.id.unit_input);

                                final EditText ticksInput = layout.findViewById(R.id.ticks_input);
                                final EditText marksInput = layout.findViewById(R.id.marks_input);

                                final EditText prefixInput = layout.findViewById(R.id.prefix_input);
                                final EditText suffixInput = layout.findViewById(R.id.suffix_input);

                                final EditText section0Input = layout.findViewById(R.id.section0_input);
                                final EditText section1Input = layout.findViewById(R.id.section1_input);
                                final EditText section2Input = layout.findViewById(R.id.section2_input);

                                final Button section0Color = layout.findViewById(R.id.section0BackgroundButton);
                                final Button section1Color = layout.findViewById(R.id.section1BackgroundButton);
                                final Button section2Color = layout.findViewById(R.id.section2BackgroundButton);
                                final Button centerColor = layout.findViewById(R.id.centerCircleColorButton);
                                final Button needleColor = layout.findViewById(R.id.needleColorButton);
                                final Button marksColor = layout.findViewById(R.id.markTextColorButton);
                                final Button textColor = layout.findViewById(R.id.textColorButton);


                                final CheckBox shouldAnimate = layout.findViewById(R.id.should_animate_checkbox);

                                RelativeLayout shouldAnimateBox = layout.findViewById(R.id.layout_should_animate);

                                final Button removeButton = layout.findViewById(R.id.deleteButton);

                                sizeInput.setText(String.valueOf(gauge.getSize()));
                                // The text factor appears as a percentage: 0.9 shows as 90.
                                textSizeInput.setText(String.valueOf((int)(gauge.getTextSizeFactor() * 100)));

                                // Builds a format such as "%.2f" from the decimal places, so with
                                // 2 places a minimum of 12.5 shows as "12.50"; Locale.ENGLISH
                                // keeps the dot as the decimal separator.
                                minSpeedInput.setText(String.format(Locale.ENGLISH, "%.".concat(String.valueOf(gauge.getDecimalPlaces())).concat("f"), gauge.getMinSpeed()));
                                maxSpeedInput.setText(String.format(Locale.ENGLISH, "%.".concat(String.valueOf(gauge.getDecimalPlaces())).concat("f"), gauge.getMaxSpeed()));
                                unitInput.setText(gauge.getUnit());

                                // The tick count is taken from the gauge's tick list.
                                ticksInput.setText(String.valueOf(gauge.getTicks().size()));
                                marksInput.setText(String.valueOf(gauge.getMarksNumber()));

                                prefixInput.setText(gauge.getPrefix());

                                // The prefix is filtered once it starts with 0x, and the suffix
                                // only while the prefix does.
                                addHexWatcher(prefixInput);
                                addDependentHexWatcher(prefixInput,suffixInput);

                                suffixInput.setText(gauge.getSuffix());

                                // Section ends are shown as whole percents: 0.75 shows as 75.
                                section0Input.setText(String.valueOf((int)((gauge.getSections().get(0).getEndOffset())*100)));
                                section1Input.setText(String.valueOf((int)((gauge.getSections().get(1).getEndOffset())*100)));
                                section2Input.setText(String.valueOf((int)((gauge.getSections().get(2).getEndOffset())*100)));

                                // The swatches start from the current colours, so bindColorPicker
                                // can read and repaint them.
                                section0Color.setBackgroundColor(gauge.getSections().get(0).getColor());
                                section1Color.setBackgroundColor(gauge.getSections().get(1).getColor());
                                section2Color.setBackgroundColor(gauge.getSections().get(2).getColor());
                                centerColor.setBackgroundColor(gauge.getCenterCircleColor());
                                needleColor.setBackgroundColor(gauge.getIndicator().getColor());
                                marksColor.setBackgroundColor(gauge.getMarkColor());
                                textColor.setBackgroundColor(gauge.getTextColor());

                                // The swatch texts contrast with the theme.
                                marksColor.setTextColor(theme.equals("dark") ? Color.BLACK : Color.WHITE);
                                textColor.setTextColor(theme.equals("dark") ? Color.BLACK : Color.WHITE);

                                // Keeps the section ends non-decreasing. A value above 100 is cut
                                // to 100, 100 fills the other two, and a value above a later end
                                // raises that end; typing 95 with the second end at 90 and the
                                // third at 100 sets the second to 95 and keeps 100.
                                section0Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (!temp.isEmpty()) {
                                            if (Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                // Rewriting the field runs this watcher again with
                                                // "100", and the cursor goes after its three digits.
                                                section0Input.setText(temp);
                                                section0Input.setSelection(3);
                                            }

                                            if (Integer.parseInt(temp) == 100) {
                                                section1Input.setText(temp);
                                                section2Input.setText(temp);
                                            }
                                            if (section1Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section1Input.getText().toString())) {
                                            } else {
                                                section1Input.setText(temp);
                                            }
                                            if (section2Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section2Input.getText().toString())) {
                                            } else {
                                                section2Input.setText(temp);
                                            }
                                        }
                                    }
                                });
                                // Section 1 only pushes section 2 up.
                                section1Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (s.length() != 0) {
                                            if (Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                section1Input.setText(temp);
                                                section1Input.setSelection(3);
                                            }
                                            if (Integer.parseInt(temp) == 100) {
                                                section2Input.setText(temp);
                                            }
                                            if (section2Input.getText().length() == 0 || Integer.parseInt(temp) <= Integer.parseInt(section2Input.getText().toString())) {
                                            } else {
                                                section2Input.setText(temp);
                                            }
                                        }
                                    }
                                });
                                // The last section is only capped at 100.
                                section2Input.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        String temp = s.toString();
                                        if (s.length() != 0) {
                                            if(Integer.parseInt(temp) > 100) {
                                                temp = "100";
                                                section2Input.setText(temp);
                                                section2Input.setSelection(3);
                                            }
                                        }
                                    }
                                });

                                // The section swatches get no title.
                                bindColorPicker(section0Color, null);
                                bindColorPicker(section1Color, null);
                                bindColorPicker(section2Color, null);

                                bindColorPicker(centerColor, "Pin Color");
                                bindColorPicker(needleColor, "Needle Color");
                                bindColorPicker(marksColor, "Marks Color");
                                bindColorPicker(textColor, "Text Color");

                                shouldAnimate.setChecked(gauge.getShouldAnimate());

                                removeButton.setTextColor(ContextCompat.getColor(this, theme.equals("green") ? R.color.delete_green : R.color.delete_default));

                                shouldAnimateBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        shouldAnimate.setChecked(!shouldAnimate.isChecked());
                                    }
                                });

                                final int finalChildPosition = childPosition;
                                final int finalPosition = position;
                                // Delete removes the gauge by container and list index, updates
                                // gaugeCount and closes the dialog.
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        container.removeViewAt(finalChildPosition);
                                        gauges.remove(finalPosition);
                                        gaugeCount = gauges.size();

                                        if (dialog[0] != null && dialog[0].isShowing()){
                                            dialog[0].dismiss();
                                        }
                                        onSettingChanged();
                                    }
                                });

                                // Layout params and text factor are copied before editing, so
                                // Cancel can undo the live size changes.
                                final RelativeLayout.LayoutParams oldGLayoutParams = new RelativeLayout.LayoutParams(gauge.getLayoutParams());
                                final float oldTextSizeFactor = gauge.getTextSizeFactor();

                                dialogBuilder.setView(layout);
                                dialogBuilder
                                        .setPositiveButton("Set", null)
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Cancel restores the size and text factor, which
                                                // the seek bars change live.
                                                gauge.setLayoutParams(oldGLayoutParams);
                                                gauge.setTextSizeFactor(oldTextSizeFactor);
                                            }
                                        })
                                        .setNeutralButton(R.string.dialog_neutral, createDialogClickListener(gauge));


                                dialog[0] = dialogBuilder.create();

                                // GaugeDialogShowListener receives every input and swatch along
                                // with the gauge and the holder.
                                dialog[0].setOnShowListener(new GaugeDialogShowListener(this, dialog, minSpeedInput, maxSpeedInput, prefixInput, suffixInput, section0Input, section1Input, section2Input, gauge, unitInput, ticksInput, marksInput, section0Color, section1Color, section2Color, centerColor, needleColor, marksColor, textColor, shouldAnimate));

                                dialog[0].show();
                                // The size bar also installs the layout listener that forwards
                                // drags; both bars share the hidden-dialog handling.
                                bindSeekBar(layout, sizeInput, dialog[0], "gauge", gauge);
                                bindSeekBar(layout, textSizeInput, dialog[0], "gaugeTextSize", gauge);

                            } else {
                                final PopupMenu menu = new PopupMenu(this, view);
                                // The remaining types get their menu: button, toggle, slider, or
                                // the joystick menu for anything else.
                                menu.getMenuInflater().inflate(type.equals("button") ? R.menu.menu_button
                                        : type.equals("toggle") ? R.menu.menu_toggle : type.equals("slider") ? R.menu.menu_slider : R.menu.menu_joystick, menu.getMenu());
                                final String finalType = type;
                                final Integer finalPosition = position;
                                final Integer finalChildPosition = childPosition;
                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        handleItemAction(finalType, finalPosition, menuItem.getItemId(), finalChildPosition);
                                        return true;
                                    }
                                });
                                menu.show();
                            }
                        }
                    }
                }
            }
        }

        // Every event is consumed.
        return true;
    }

    /**
     * Shows the setup menu anchored at menuButton, whatever view was passed in. An "Empty" menu
     * resource is used when the container holds no child beyond the first. Items add a control,
     * save and leave, clear the layout, or open help.
     */
    public void options(View v){

        PopupMenu popup = new PopupMenu(this, menuButton);
        MenuInflater inflater = popup.getMenuInflater();

        if(theme.equals("dark")){
            inflater.inflate((container.getChildCount() > 1)? MenuIds.setupDark : MenuIds.setupDarkEmpty, popup.getMenu());
        } else {
            inflater.inflate((container.getChildCount() > 1)? MenuIds.setup : MenuIds.setupEmpty, popup.getMenu());
        }

        // force the popup menu to show its item icons
        try {
            // PopupMenu hides item icons, so reflection finds its internal helper and calls
            // setForceShowIcon; any failure is swallowed and the menu shows without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item){
                if(item.getItemId() == resources.ViewIds.add){
                    AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);

                    // The list depends on which serial controls exist. Choice 6 adds the display
                    // when it is missing and the input field otherwise, and choice 7 adds the
                    // input field.
                    builder.setTitle(StringIds.addControl)
                    .setItems((serialInView == null && inputField == null)? DialogMessageIds.controlTypes : (inputField == null)? DialogMessageIds.controlTypesWithoutDisplay : (serialInView == null)? DialogMessageIds.controlTypesWithoutInput : DialogMessageIds.controlTypesWithoutDisplayAndInput, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:{
                                AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);
                                builder.setTitle(StringIds.buttonShape)
                                .setItems(DialogMessageIds.shapes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A new button has black text, no padding and a light grey
                                        // fill.
                                        Button button = new Button(SetupActivity.this);

                                        button.setTextColor(Color.BLACK);
                                        button.setPadding(0, 0, 0, 0);

                                        // Shape 0 is square with a flat fill; any other shape gets
                                        // an oval.
                                        if(which == 0) {
                                            button.setBackgroundColor(Color.parseColor("#E0E0E0"));
                                        } else {
                                            GradientDrawable buttonDrawable = new GradientDrawable();
                                            buttonDrawable.setShape(GradientDrawable.OVAL);
                                            buttonDrawable.setColor(Color.parseColor("#E0E0E0"));
                                            button.setBackground(buttonDrawable);
                                        }
                                        // New config with order 0, no commands, text label type 0
                                        // and no label.
                                        buttons.add(new ControlButtonConfig(button, 0, null, null, 0, null, (which == 0)? "square" : "circle", Color.parseColor("#E0E0E0")));
                                        container.addView(button, dpToPx(100), dpToPx(100));
                                        // The count is set from the list right after adding.
                                        buttonCount = buttons.size();
                                        button.setOnTouchListener(SetupActivity.this);
                                    }
                                });
                                builder.create().show();
                                break;
                            }
                            case 1:{
                                AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);
                                builder.setTitle(StringIds.toggleShape).setItems(DialogMessageIds.shapes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ToggleButton button = new ToggleButton(SetupActivity.this);

                                        button.setTextColor(Color.BLACK);
                                        button.setTextOn("ON");
                                        button.setTextOff("OFF");
                                        button.setPadding(0, 0, 0, 0);

                                        if(which == 0) {
                                            button.setBackgroundColor(Color.parseColor("#E0E0E0"));
                                        } else {
                                            GradientDrawable buttonDrawable = new GradientDrawable();
                                            buttonDrawable.setShape(GradientDrawable.OVAL);
                                            buttonDrawable.setColor(Color.parseColor("#E0E0E0"));
                                            button.setBackground(buttonDrawable);
                                        }
                                        // New toggles start "off", with "ON" and "OFF" as labels.
                                        toggles.add(new ToggleConfig(button, 0, "ON", "OFF", 0, null, null, "off", (which == 0)? "square" : "circle", Color.parseColor("#E0E0E0")));
                                        // A round toggle is 100 by 100 dp and a square one 100 by
                                        // 50 dp.
                                        container.addView(button, dpToPx(100), dpToPx((which == 1)? 100 : 50));
                                        toggleCount = toggles.size();
                                        button.setOnTouchListener(SetupActivity.this);
                                    }
                                });
                                builder.create().show();
                                break;
                            }
                            case 2:{
                                AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);
                                builder.setTitle("Slider Orientation").setItems(DialogMessageIds.sliderOrientations, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SeekBar seekBar = new SeekBar(SetupActivity.this);

                                        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
                                        thumb.getPaint().setColor(ContextCompat.getColor(SetupActivity.this, ColorIds.accent));
                                        // Thumb diameter of 40 dp with 20 dp padding, matching a
                                        // bar 40 dp thick.
                                        thumb.setIntrinsicHeight(dpToPx(40));
                                        thumb.setIntrinsicWidth(dpToPx(40));
                                        seekBar.setPadding(dpToPx(20), 0, dpToPx(20), 0);
                                        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(SetupActivity.this, ColorIds.accent), PorterDuff.Mode.SRC_ATOP);
                                        seekBar.setThumb(thumb);
                                        // A maximum of 10 gives 11 levels.
                                        seekBar.setMax(10);
                                        // The chosen list item becomes the orientation, 0 being
                                        // upright, and the label starts shown in a colour that
                                        // contrasts with the theme.
                                        sliders.add(new SeekBarConfig(seekBar, seekBar.getMax() + 1, ContextCompat.getColor(SetupActivity.this, ColorIds.accent), ContextCompat.getColor(SetupActivity.this, ColorIds.accent), which, false, true, theme.equals("dark") ? Color.WHITE : Color.BLACK));
                                        sliders.get(sliders.size() - 1).thumb = thumb;
                                        container.addView(seekBar, dpToPx(150), dpToPx(40));
                                        sliderCount = sliders.size();
                                        seekBar.setOnTouchListener(SetupActivity.this);
                                        if(which == 0) {
                                            seekBar.setPivotX(seekBar.getLayoutParams().height / 2.f);
                                            seekBar.setPivotY(seekBar.getLayoutParams().height / 2.f);
                                            seekBar.setRotation(270);
                                            // Moves an upright slider down by its length minus its
                                            // thickness, 150 dp - 40 dp, so the rotated bar's top
                                            // sits at the container's top.
                                            seekBar.setY(seekBar.getLayoutParams().width - seekBar.getLayoutParams().height);
                                        }

                                        // New sliders start with a value label.
                                        TextView label = createReadoutLabel(sliders.get(sliders.size() - 1));
                                        sliderLabels.add(label);
                                        container.addView(label);
                                    }
                                });
                                builder.create().show();
                                break;
                            }
                            case 3:{
                                joysticks.add(new JoyStick(SetupActivity.this));
                                // Default commands as in onCreate: 24 angles 15 degrees apart and
                                // 11 powers 10 apart, all null.
                                for(int i = 0; i < 24; ++i){
                                    joysticks.get(joysticks.size() - 1).getAngleCommands().add(new JoyStickCommand(i * 15, null));
                                }
                                for(int i = 0; i < 11; ++i){
                                    joysticks.get(joysticks.size() - 1).getPowerCommands().add(new JoyStickCommand(i * 10, null));
                                }
                                joystickCount = joysticks.size();
                                container.addView(joysticks.get(joysticks.size() - 1), dpToPx(150), dpToPx(150));
                                // The pad is black only in the "light" theme; the label colour is
                                // black for "green" and the accent colour otherwise.
                                if(theme.equals("light")){
                                    joysticks.get(joysticks.size() - 1).setPadColor(Color.BLACK);
                                }
                                if(theme.equals("green")){
                                    joysticks.get(joysticks.size() - 1).valueIndicatorColor = Color.BLACK;
                                } else {
                                    joysticks.get(joysticks.size() - 1).valueIndicatorColor = ContextCompat.getColor(SetupActivity.this, ColorIds.accent);
                                }
                                joysticks.get(joysticks.size() - 1).setOnTouchListener(SetupActivity.this);

                                TextView label = createJoystickLabel(joysticks.get(joysticks.size() - 1));
                                // New joysticks show their label.
                                joysticks.get(joysticks.size() - 1).valueIndicator = true;
                                joystickLabels.add(label);
                                container.addView(label);
                                break;
                            }
                            case 4:{
                                // New pickers start white and without alpha support, and are moved
                                // through onTouch like the other controls.
                                AmbilWarnaControl view = new AmbilWarnaControl(SetupActivity.this, false, Color.WHITE, null);
                                view.hueBar.setOnTouchListener(null);
                                view.satValSquare.setOnTouchListener(null);
                                view.alphaBar.setOnTouchListener(null);
                                view.setOnTouchListener(SetupActivity.this);
                                ambilWarnas.add(view);
                                ambilWarnaCount = ambilWarnas.size();
                                container.addView(ambilWarnas.get(ambilWarnaCount - 1));
                                break;
                            }
                            case 5:{
                                // New gauge with text and marks that contrast with the theme.
                                SpeedView view = new SpeedView(SetupActivity.this);

                                view.setWithTremble(false);

                                view.setTickRotation(false);

                                view.setMarkColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setSpeedTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setUnitTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);

                                view.setUnit("km/h");
                                view.clearSections();

                                // Sections are 20 dp thick here, while a restored gauge uses 8% of
                                // its saved size.
                                view.addSections(
                                new Section(0f, .75f, Color.GREEN, dpToPx(20)),
                                new Section(.75f, .90f, Color.YELLOW, dpToPx(20)),
                                new Section(.90f, 1f, Color.RED, dpToPx(20)));

                                view.setTickNumber(11);
                                view.setMarksNumber(19);

                                view.setPrefix("gpre");
                                view.setSuffix("gsuf");

                                view.setOnTouchListener(SetupActivity.this);
                                gauges.add(view);
                                gaugeCount = gauges.size();
                                // Added at its own default size; saveState records whatever size
                                // it ends up with.
                                container.addView(view);
                                break;
                            }
                            case 6:{
                                // Choice 6 means the display only while it is missing.
                                if(serialInView == null) {
                                    serialInView = new TextView(SetupActivity.this);
                                    serialInView.setText(getString(StringIds.textDisplay));
                                    serialInView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.f);
                                    serialInView.setBackgroundColor(ContextCompat.getColor(SetupActivity.this, (theme.equals("green")) ? resources.ColorIds.textDisplayBackgroundGreen : resources.ColorIds.textDisplayBackground));
                                    container.addView(serialInView, dpToPx(250), dpToPx(100));
                                    serialInView.setOnTouchListener(SetupActivity.this);
                                } else {
                                    addInputField();
                                }
                                break;
                            }
                            case 7:{
                                addInputField();
                            }
                        }
                    }
                });
                builder.create().show();
                } else if(item.getItemId() == resources.ViewIds.save){

                    // Utils.clearConfigPreferences is given the prefix and prefs before anything
                    // is written for this save.
                    Utils.clearConfigPreferences(controllerPrefix, prefs);

                    // The orientation is saved only for a layout that has controls.
                    if(buttonCount > 0 || toggleCount > 0 || sliderCount > 0 || joystickCount > 0 || ambilWarnaCount > 0 || gaugeCount > 0 || (serialInView != null) || inputField != null){
                        prefsEditor.putString(controllerPrefix +"orientation", orientation);
                    }

                    DisplayMetrics metrics = new DisplayMetrics();
                    // The full display size is stored as the layout size.
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    prefsEditor.putInt(controllerPrefix +"layout_width", metrics.widthPixels);
                    prefsEditor.putInt(controllerPrefix +"layout_height", metrics.heightPixels);

                    // apply commits the edits made so far; saveState then applies its own.
                    prefsEditor.apply();

                    // Null sends every value to prefsEditor.
                    saveState(null);

                    // Leaves the screen after saving.
                    finish();

                } else if(item.getItemId() == resources.ViewIds.clear){

                    // Asks first only when the container has children beyond the first.
                    if(container.getChildCount() - 1 > 0) {

                        AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);
                        builder.setIcon(theme.equals("dark") ? resources.DrawableIds.warningDark : resources.DrawableIds.warning)
                        .setTitle(StringIds.clearTitle)
                        .setMessage(StringIds.clearMessage)
                        .setPositiveButton(StringIds.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetState();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, null);
                        builder.create().show();
                    } else resetState();

                } else if(item.getItemId() == resources.ViewIds.help){
                    // Opens HelpActivity.
                    Intent intent = new Intent(SetupActivity.this, HelpActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Same source rule as getSavedBoolean: the bundle when given, preferences otherwise.
     */
    float getFloatSetting(String key, float defaultValue, Bundle hostBundle){
        return (hostBundle != null)? hostBundle.getFloat(key, defaultValue) : prefs.getFloat(key, defaultValue);
    }

    int getIntSetting(String key, int defaultValue, Bundle hostBundle){
        return (hostBundle != null)? hostBundle.getInt(key, defaultValue) : prefs.getInt(key, defaultValue);
    }

    String getStringSetting(String key, String defaultValue, Bundle hostBundle){
        return (hostBundle != null)? hostBundle.getString(key, defaultValue) : prefs.getString(key, defaultValue);
    }

    /**
     * Used as the neutral button of size dialogs; it opens the position dialog for the same
     * control.
     */
    DialogInterface.OnClickListener createDialogClickListener(final View control){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPositionDialog(control);
            }
        };
    }

    /**
     * With a bundle the value goes only there; without one it goes to prefsEditor, which saveState
     * applies at its end.
     */
    void putBooleanSetting(String key, boolean value, Bundle hostBundle){
        if(hostBundle != null) hostBundle.putBoolean(key, value);
        else prefsEditor.putBoolean(key, value);
    }

    void putFloatSetting(String key, float value, Bundle hostBundle){
        if(hostBundle != null) hostBundle.putFloat(key, value);
        else prefsEditor.putFloat(key, value);
    }

    void putIntSetting(String key, int value, Bundle hostBundle){
        if(hostBundle != null) hostBundle.putInt(key, value);
        else prefsEditor.putInt(key, value);
    }

    void putStringSetting(String key, String value, Bundle hostBundle){
        if(hostBundle != null) hostBundle.putString(key, value);
        else prefsEditor.putString(key, value);
    }

    void loadInterstitialAd() {
        if (!adConsentGiven) {
            // Consent counts as given when MainActivity's adsInitialized flag is set and its
            // consentInformation exists and allows ad requests; without it nothing loads.
            adConsentGiven = MainActivity.adsInitialized.get() && MainActivity.consentInformation != null && MainActivity.consentInformation.canRequestAds();
            if (!adConsentGiven) return;
        }
        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        // Loading is asynchronous, so this callback runs later.
        InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // Stores the ad and hooks its full-screen events.
                adController = ad;
                // Ad loaded, ready to be shown
                adController.setFullScreenContentCallback(new FullScreenContentCallback() {
                    // Dismissing the ad, or failing to show it, drops it, so onSettingChanged
                    // loads a new one next time.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        adController = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Called when fullscreen content failed to show.
                        adController = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        shouldShowAd = false;
                        // After an ad shows, the pending flag and the action count are reset and
                        // the countdown restarts from adInterval before the next tick is scheduled.
                        actionCount = 0;
                        remainingTimeNanos = adInterval;
                        scheduleTick();
                    }
                });


            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // A failed load leaves adController null, so the next counted change tries again.
                adController = null;
            }
        });
    }

    // Saves the layout and settings of every control under the controller prefix.
    void saveState(Bundle savedState) {
        // The counts are written first, and the loops below use them as bounds.
        putIntSetting(controllerPrefix+"noOfButtons", buttonCount, savedState);
        putIntSetting(controllerPrefix+"noOfToggles", toggleCount, savedState);
        putIntSetting(controllerPrefix+"noOfSliders", sliderCount, savedState);
        putIntSetting(controllerPrefix+"noOfJoySticks", joystickCount, savedState);
        putIntSetting(controllerPrefix+"noOfAmbilWarnas", ambilWarnaCount, savedState);
        putIntSetting(controllerPrefix+"noOfGauges", gaugeCount, savedState);
        for (int i = 0; i < buttonCount; i++) {
            putFloatSetting(controllerPrefix+"button_" + i + "_x", buttons.get(i).getButton().getX(), savedState);
            putFloatSetting(controllerPrefix+"button_" + i + "_y", buttons.get(i).getButton().getY(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_width", buttons.get(i).getButton().getWidth(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_height", buttons.get(i).getButton().getHeight(), savedState);
            putFloatSetting(controllerPrefix+"button_" + i + "_textSize", buttons.get(i).getButton().getTextSize(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_textColor", buttons.get(i).getButton().getCurrentTextColor(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_buttonColor", buttons.get(i).getColor(), savedState);
            putStringSetting(controllerPrefix+"button_" + i + "_buttonShape", buttons.get(i).getShape(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_commandType", buttons.get(i).getOrder(), savedState);
            putIntSetting(controllerPrefix+"button_" + i + "_onButtonType", buttons.get(i).getType(), savedState);
            // Empty or null commands and labels are not written, so a bundle without the key gives
            // onCreate its null default.
            if (buttons.get(i).getCommand1() != null && !buttons.get(i).getCommand1().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_command1", buttons.get(i).getCommand1(), savedState);
            if (buttons.get(i).getCommand2() != null && !buttons.get(i).getCommand2().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_command2", buttons.get(i).getCommand2(), savedState);
            if (buttons.get(i).getLabel() != null && !buttons.get(i).getLabel().isEmpty())
                putStringSetting(controllerPrefix+"button_" + i + "_onButton", buttons.get(i).getLabel(), savedState);
        }
        for (int i = 0; i < toggleCount; i++) {
            putFloatSetting(controllerPrefix+"toggle_" + i + "_x", toggles.get(i).getToggle().getX(), savedState);
            putFloatSetting(controllerPrefix+"toggle_" + i + "_y", toggles.get(i).getToggle().getY(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_width", toggles.get(i).getToggle().getWidth(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_height", toggles.get(i).getToggle().getHeight(), savedState);
            putFloatSetting(controllerPrefix+"toggle_" + i + "_textSize", toggles.get(i).getToggle().getTextSize(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_textColor", toggles.get(i).getToggle().getCurrentTextColor(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_buttonColor", toggles.get(i).getColor(), savedState);
            putStringSetting(controllerPrefix+"toggle_" + i + "_toggleShape", toggles.get(i).getShape(), savedState);
            // The default state is always written, under the underscored key that wins on load.
            putStringSetting(controllerPrefix+"toggle_" + i + "_def", toggles.get(i).getDefaultState(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_onToggleType", toggles.get(i).getType(), savedState);
            putIntSetting(controllerPrefix+"toggle_" + i + "_commandType", toggles.get(i).getOrder(), savedState);
            if (toggles.get(i).getOnCommand() != null && !toggles.get(i).getOnCommand().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_onCommand", toggles.get(i).getOnCommand(), savedState);
            if (toggles.get(i).getOffCommand() != null && !toggles.get(i).getOffCommand().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_offCommand", toggles.get(i).getOffCommand(), savedState);
            if (toggles.get(i).getOnLabel() != null && !toggles.get(i).getOnLabel().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_onText", toggles.get(i).getOnLabel(), savedState);
            if (toggles.get(i).getOffLabel() != null && !toggles.get(i).getOffLabel().isEmpty())
                putStringSetting(controllerPrefix+"toggle_" + i + "_offText", toggles.get(i).getOffLabel(), savedState);
        }
        int totalLevels;
        // Sets both i and totalLevels to 0, so the total starts fresh on every save.
        for (int i = totalLevels = 0; i < sliderCount; i++) {
            putFloatSetting(controllerPrefix+"slider_" + i + "_x", sliders.get(i).getSeekBar().getX(), savedState);
            putFloatSetting(controllerPrefix+"slider_" + i + "_y", sliders.get(i).getSeekBar().getY(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_width", sliders.get(i).getSeekBar().getWidth(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_height", sliders.get(i).getSeekBar().getHeight(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_thumbColor", sliders.get(i).getThumbColor(), savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_trailColor", sliders.get(i).getTrailColor(), savedState);
            // The command list size is saved as the level count.
            putIntSetting(controllerPrefix+"slider_" + i + "_noOfLevels", sliders.get(i).getCommands().size(), savedState);
            putBooleanSetting(controllerPrefix+"slider_" + i + "_sendOnRelease", sliders.get(i).sendOnRelease, savedState);
            putBooleanSetting(controllerPrefix+"slider_" + i + "_valueIndicator", sliders.get(i).valueIndicator, savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_valueIndicatorColor", sliders.get(i).valueIndicatorColor, savedState);
            putIntSetting(controllerPrefix+"slider_" + i + "_orientation", sliders.get(i).orientation, savedState);

            for(int j=0; j<sliders.get(i).getCommands().size(); j++) {
                if(sliders.get(i).getCommands().get(j) != null && !sliders.get(i).getCommands().get(j).isEmpty()) {
                    // Commands are saved under the underscored key, which onCreate reads first.
                    putStringSetting(controllerPrefix+"slider_" + i + "_command_" + j, sliders.get(i).getCommands().get(j), savedState);
                }
            }
            // Running total of levels over all sliders. For example, sliders with 3 and 5
            // levels give 8.
            totalLevels += sliders.get(i).getCommands().size();
        }
        putIntSetting(controllerPrefix+"totalNoOfSlidersLevels", totalLevels, savedState);

        for (int i = 0; i < joystickCount; i++) {
            putFloatSetting(controllerPrefix+"joystick_" + i + "_x", joysticks.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"joystick_" + i + "_y", joysticks.get(i).getY(), savedState);
            // A joystick's width is its size, since it is square.
            putIntSetting(controllerPrefix+"joystick_" + i + "_size", joysticks.get(i).getWidth(), savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_buttonColor", joysticks.get(i).getButtonColor(), savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_padColor", joysticks.get(i).getPadColor(), savedState);
            for (int j = 0; j < joysticks.get(i).getAngleCommands().size(); j++)
                if (joysticks.get(i).getAngleCommands().get(j).getCommand() != null && !joysticks.get(i).getAngleCommands().get(j).getCommand().isEmpty()) {
                    // Only non-empty angle and power commands are written, under keys that match
                    // their position in the list.
                    putStringSetting(controllerPrefix+"joystick_" + i + "_angleCommand_" + j + "_command", joysticks.get(i).getAngleCommands().get(j).getCommand(), savedState);
                }
            for (int j = 0; j < joysticks.get(i).getPowerCommands().size(); j++)
                if (joysticks.get(i).getPowerCommands().get(j).getCommand() != null && !joysticks.get(i).getPowerCommands().get(j).getCommand().isEmpty()) {
                    putStringSetting(controllerPrefix+"joystick_" + i + "_powerCommand_" + j + "_command", joysticks.get(i).getPowerCommands().get(j).getCommand(), savedState);
                }
            putBooleanSetting(controllerPrefix+"joystick_" + i + "_sendOnRelease", joysticks.get(i).sendOnRelease, savedState);
            putBooleanSetting(controllerPrefix+"joystick_" + i + "_valueIndicator", joysticks.get(i).valueIndicator, savedState);
            putIntSetting(controllerPrefix+"joystick_" + i + "_valueIndicatorColor", joysticks.get(i).valueIndicatorColor, savedState);
        }
        for (int i = 0; i < ambilWarnaCount; i++) {
            putFloatSetting(controllerPrefix+"ambilwarna_"+i+"_x", ambilWarnas.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"ambilwarna_"+i+"_y", ambilWarnas.get(i).getY(), savedState);
            putIntSetting(controllerPrefix+"ambilwarna_"+i+"_width", ambilWarnas.get(i).getWidth(), savedState);
            putIntSetting(controllerPrefix+"ambilwarna_"+i+"_height", ambilWarnas.get(i).getHeight(), savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_supportsAlpha", ambilWarnas.get(i).supportsAlpha, savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_colorIndicator", ambilWarnas.get(i).colorIndicatorVisible, savedState);
            putBooleanSetting(controllerPrefix+"ambilwarna_"+i+"_sendOnRelease", ambilWarnas.get(i).clickToSelect, savedState);
            // The prefix and suffix are always written, which is what marks the newer picker
            // format on load.
            putStringSetting(controllerPrefix+"ambilwarna_"+i+"_prefix", ambilWarnas.get(i).prefix, savedState);
            putStringSetting(controllerPrefix+"ambilwarna_"+i+"_suffix", ambilWarnas.get(i).suffix, savedState);
        }
        for (int i = 0; i < gaugeCount; i++) {
            putFloatSetting(controllerPrefix+"gauge_"+i+"_x", gauges.get(i).getX(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_y", gauges.get(i).getY(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_size", gauges.get(i).getSize(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_textSizeFactor", gauges.get(i).getTextSizeFactor(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_unit", gauges.get(i).getUnit(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_minValue", gauges.get(i).getMinSpeed(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_maxValue", gauges.get(i).getMaxSpeed(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_decimalPlaces", gauges.get(i).getDecimalPlaces(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_ticks", gauges.get(i).getTicks().size(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_marks", gauges.get(i).getMarksNumber(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_prefix", gauges.get(i).getPrefix(), savedState);
            putStringSetting(controllerPrefix+"gauge_"+i+"_suffix", gauges.get(i).getSuffix(), savedState);
            // The section end offsets are saved as fractions, for example 0.75.
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section1Percent", gauges.get(i).getSections().get(0).getEndOffset(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section2Percent", gauges.get(i).getSections().get(1).getEndOffset(), savedState);
            putFloatSetting(controllerPrefix+"gauge_"+i+"_section3Percent", gauges.get(i).getSections().get(2).getEndOffset(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section1Color", gauges.get(i).getSections().get(0).getColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section2Color", gauges.get(i).getSections().get(1).getColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_section3Color", gauges.get(i).getSections().get(2).getColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_pinColor", gauges.get(i).getCenterCircleColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_needleColor", gauges.get(i).getIndicator().getColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_marksColor", gauges.get(i).getMarkColor(), savedState);
            putIntSetting(controllerPrefix+"gauge_"+i+"_textColor", gauges.get(i).getTextColor(), savedState);
            putBooleanSetting(controllerPrefix+"gauge_"+i+"_animated", gauges.get(i).getShouldAnimate(), savedState);
        }
        if(serialInView != null) {
            putBooleanSetting(controllerPrefix + "serialIn", true, savedState);
            putFloatSetting(controllerPrefix + "serialIn_x", serialInView.getX(), savedState);
            putFloatSetting(controllerPrefix + "serialIn_y", serialInView.getY(), savedState);
            putIntSetting(controllerPrefix + "serialIn_width", serialInView.getWidth(), savedState);
            putIntSetting(controllerPrefix + "serialIn_height", serialInView.getHeight(), savedState);
            putFloatSetting(controllerPrefix + "serialIn_textSize", serialInView.getTextSize(), savedState);
            putIntSetting(controllerPrefix + "serialIn_textColor", serialInView.getCurrentTextColor(), savedState);
            // The display's background is set through setBackgroundColor, so the cast reads its
            // colour.
            putIntSetting(controllerPrefix + "serialIn_backgroundColor", ((ColorDrawable) serialInView.getBackground()).getColor(), savedState);
        }
        if(inputField != null) {
            putBooleanSetting(controllerPrefix + "serialOut", true, savedState);
            putFloatSetting(controllerPrefix + "serialOut_x", inputField.getX(), savedState);
            putFloatSetting(controllerPrefix + "serialOut_y", inputField.getY(), savedState);
            putIntSetting(controllerPrefix + "serialOut_width", inputField.getWidth(), savedState);
            putIntSetting(controllerPrefix + "serialOut_height", inputField.getHeight(), savedState);
            putFloatSetting(controllerPrefix + "serialOut_textSize", inputField.getTextSize(), savedState);
            // Whether a send button exists is written as a flag; its position and its single size
            // follow.
            putBooleanSetting(controllerPrefix + "serialOut_sendButton", actionButton != null, savedState);
            if(actionButton != null) {
                putFloatSetting(controllerPrefix + "serialOutSend_x", actionButton.getX(), savedState);
                putFloatSetting(controllerPrefix + "serialOutSend_y", actionButton.getY(), savedState);
                putIntSetting(controllerPrefix + "serialOutSend_size", actionButton.getWidth(), savedState);
            }
        }
        // apply runs even when a bundle was given, committing any preference edits still pending.
        prefsEditor.apply();
    }

}
