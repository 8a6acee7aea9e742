package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import java.util.ArrayList;
import commands.JoyStickCommand;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Screen for arranging one controller's controls. Each control is built from saved preferences, or
 * from the bundle on recreation, and every control gets this activity as its touch listener.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {
    static boolean initialized;
    int actionCount;
    final int initialValue;
    ImageButton menuButton;
    String theme;
    String controllerPrefix;
    String pendingText;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    InputMethodManager inputManager;
    PreviewItem[] controlItems;
    int pendingIndex;
    int layoutHeight;
    String orientation;
    boolean adShowing;
    boolean canRequestAds;
    ads.AdHelper adController;
    long remainingTimeNanos;
    long adTimestamp;
    long lastTapTime;
    Handler timerHandler;
    Runnable timerRunnable;
    static Integer[] backgroundResIds;
    boolean shouldShowAd;
    int spacing;
    int noOfButtons;
    int noOfJoySticks;
    int noOfToggles;
    int noOfSliders;
    int noOfAmbilWarnas;
    int noOfGauges;
    int controllerId;
    RelativeLayout container;
    TextView serialInView;
    EditText inputField;
    Button actionButton;
    ArrayList controls;
    ArrayList buttons;
    ArrayList toggles;
    ArrayList sliders;
    ArrayList sliderLabels;
    ArrayList joysticks;
    ArrayList joystickLabels;
    ArrayList buttons2;
    ArrayList gauges;
    ArrayList buttonList;

    /**
     * Builds every control in a fixed order: serial readout, gauges, buttons, toggles, sliders,
     * joysticks, colour pickers, then serial input. Later controls are added later, so they are
     * drawn on top of earlier ones.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // "green" is the default. Any name other than "green" or "dark" gets the fallback style.
        theme = prefs.getString("theme", "green");
        adShowing = prefs.getBoolean("premium", false);

        int newThemeId;
        if (theme.equals("green")) newThemeId = StyleIds.greenTheme;
        else if (theme.equals("dark")) newThemeId = StyleIds.darkTheme;
        else newThemeId = StyleIds.fallbackTheme;
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(newThemeId);

        setContentView(LayoutIds.activitySetup);
        container = findViewById(ViewIds.setupLayout);

        menuButton = findViewById(theme.equals("dark") ? ViewIds.menuButtonDark : ViewIds.menuButtonLight);
        // Both menu buttons are in the layout, and the one for the other theme is removed so only
        // the themed one remains.
        container.removeView(findViewById(theme.equals("dark") ? ViewIds.menuButtonLight : ViewIds.menuButtonDark));
        menuButton.setVisibility(View.VISIBLE);

        // Spacing is 10dp, converted to pixels.
        spacing = dpToPx(10);

        buttons = new ArrayList();
        joysticks = new ArrayList();
        toggles = new ArrayList();
        sliders = new ArrayList();
        buttons2 = new ArrayList();
        gauges = new ArrayList();
        sliderLabels = new ArrayList();
        joystickLabels = new ArrayList();

        // Each theme has 38 icons, indexed 0 to 37.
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

        buttonList = new ArrayList();
        // User icon entries are read in order 0 to user_icons - 1, and a missing entry becomes "".
        for (int i = 0; i < prefs.getInt("user_icons", 0); i++) {
            buttonList.add(prefs.getString("user_icon_" + i, ""));
        }

        // A fresh launch takes the controller id and the ad flag from the intent and the
        // orientation from preferences. A recreated activity takes all three from the saved bundle
        // instead.
        if (inState == null) {
            controllerId = getIntent().getIntExtra("controller", 0);
            // With no "controller" extra, or an id of 0 or below, controllerPrefix is left as it
            // was.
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

        noOfButtons = getIntSetting(controllerPrefix + "noOfButtons", 0, inState);
        noOfJoySticks = getIntSetting(controllerPrefix + "noOfJoySticks", 0, inState);
        noOfToggles = getIntSetting(controllerPrefix + "noOfToggles", 0, inState);
        noOfSliders = getIntSetting(controllerPrefix + "noOfSliders", 0, inState);
        noOfAmbilWarnas = getIntSetting(controllerPrefix + "noOfAmbilWarnas", 0, inState);
        noOfGauges = getIntSetting(controllerPrefix + "noOfGauges", 0, inState);

        if (getSavedBoolean(controllerPrefix + "serialIn", false, inState)) {
            // Kept in the field as well as the local, because the empty-controller check below
            // tests serialInView.
            TextView serialInput = this.serialInView = new TextView(this);
            serialInput.setX(getFloatSetting(controllerPrefix + "serialIn_x", 0, inState));
            serialInput.setY(getFloatSetting(controllerPrefix + "serialIn_y", 0, inState));
            serialInput.setText(getString(StringIds.sampleText));
            // Sizes are taken as raw pixels, not sp. The default is 42px.
            serialInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "serialIn_textSize", 42f, inState));
            serialInput.setTextColor(getIntSetting(controllerPrefix + "serialIn_textColor", ContextCompat.getColor(this, ColorIds.textColor), inState));
            serialInput.setBackgroundColor(getIntSetting(controllerPrefix + "serialIn_backgroundColor", ContextCompat.getColor(this, theme.equals("green") ? ColorIds.backgroundGreen : ColorIds.backgroundDefault), inState));
            // The default size is 250dp by 100dp.
            container.addView(serialInput, getIntSetting(controllerPrefix + "serialIn_width", dpToPx(250), inState), getIntSetting(controllerPrefix + "serialIn_height", dpToPx(100), inState));
            serialInput.setOnTouchListener(this);
        }

        for (int i = 0; i < noOfGauges; i++) {
            // The default is 250dp, converted to pixels.
            float size = getIntSetting(controllerPrefix + "gauge_" + i + "_size", dpToPx(250), inState);
            SpeedView speedGauge = new SpeedView(this);
            speedGauge.setWithTremble(false);
            speedGauge.setTickRotation(false);

            speedGauge.setX(getFloatSetting(controllerPrefix + "gauge_" + i + "_x", 0, inState));
            speedGauge.setY(getFloatSetting(controllerPrefix + "gauge_" + i + "_y", 0, inState));
            speedGauge.setTextSizeFactor(getFloatSetting(controllerPrefix + "gauge_" + i + "_textSizeFactor", 1f, inState));
            speedGauge.setUnit(getStringSetting(controllerPrefix + "gauge_" + i + "_unit", "km/h", inState));

            speedGauge.y(
                    getFloatSetting(controllerPrefix + "gauge_" + i + "_minValue", 0, inState),
                    getFloatSetting(controllerPrefix + "gauge_" + i + "_maxValue", 100, inState)
            );

            speedGauge.setDecimalPlaces(getIntSetting(controllerPrefix + "gauge_" + i + "_decimalPlaces", 0, inState));
            speedGauge.setPrefix(getStringSetting(controllerPrefix + "gauge_" + i + "_prefix", "gpre", inState));
            speedGauge.setSuffix(getStringSetting(controllerPrefix + "gauge_" + i + "_suffix", "gsuf", inState));

            speedGauge.o();

            // The band width is 8% of the gauge size. For example, the 250dp default gives a band
            // of 0.08 × size, which is 20dp.
            float sectionWidth = 0.08f * size;

            // Adjacent sections share a key, so each one starts where the previous one ends. The
            // defaults give 0–0.75 green, 0.75–0.9 yellow and 0.9–1 red.
            speedGauge.e(
                    new gauge.GaugeSection(
                            0f,
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section1Percent", 0.75f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section1Color", Color.GREEN, inState),
                            sectionWidth
                    ),
                    new gauge.GaugeSection(
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section1Percent", 0.75f, inState),
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section2Percent", 0.9f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section2Color", Color.YELLOW, inState),
                            sectionWidth
                    ),
                    new gauge.GaugeSection(
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section2Percent", 0.9f, inState),
                            getFloatSetting(controllerPrefix + "gauge_" + i + "_section3Percent", 1f, inState),
                            getIntSetting(controllerPrefix + "gauge_" + i + "_section3Color", Color.RED, inState),
                            sectionWidth
                    )
            );

            speedGauge.setTickNumber(getIntSetting(controllerPrefix + "gauge_" + i + "_ticks", 11, inState));
            speedGauge.setMarksNumber(getIntSetting(controllerPrefix + "gauge_" + i + "_marks", 19, inState));
            speedGauge.setCenterCircleColor(getIntSetting(controllerPrefix + "gauge_" + i + "_pinColor", Color.GRAY, inState));
            speedGauge.getIndicator().m(getIntSetting(controllerPrefix + "gauge_" + i + "_needleColor", Color.BLUE, inState));
            speedGauge.setMarkColor(getIntSetting(controllerPrefix + "gauge_" + i + "_marksColor", Color.GRAY, inState));
            speedGauge.setTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            // One saved textColor key drives the tick text, speed text and unit text colours
            // together.
            speedGauge.setSpeedTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            speedGauge.setUnitTextColor(getIntSetting(controllerPrefix + "gauge_" + i + "_textColor", Color.GRAY, inState));
            speedGauge.setShouldAnimate(getSavedBoolean(controllerPrefix + "gauge_" + i + "_animated", true, inState));
            // The needle starts at the minimum of the gauge's range.
            speedGauge.setSpeedAt(speedGauge.getMinSpeed());
            speedGauge.setOnTouchListener(this);
            gauges.add(speedGauge);

            // The size is read as an int but held as a float for the band width, then truncated
            // back here. Gauges are always square.
            int sizePx = (int) size;
            container.addView(speedGauge, sizePx, sizePx);
        }

        for (int i = 0; i < noOfButtons; i++) {
            Button button = new Button(this);
            button.setPadding(0, 0, 0, 0);
            button.setX(getFloatSetting(controllerPrefix + "button_" + i + "_x", 0, inState));
            button.setY(getFloatSetting(controllerPrefix + "button_" + i + "_y", 0, inState));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "button_" + i + "_textSize", 42f, inState));
            // The default text colour is opaque black.
            button.setTextColor(getIntSetting(controllerPrefix + "button_" + i + "_textColor", 0xff000000, inState));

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

            // With onButtonType 1 the stored onButton string is passed to loadBackground at the
            // button's size. Any other type uses it as the button's text.
            if (((ControlButtonConfig) buttons.get(i)).getOnButtonType() == 1) {
                loadBackground(button, ((ControlButtonConfig) buttons.get(i)).getOnButton(),
                        getIntSetting(controllerPrefix + "button_" + i + "_width", dpToPx(100), inState),
                        getIntSetting(controllerPrefix + "button_" + i + "_height", dpToPx(100), inState));
            } else {
                button.setText(((ControlButtonConfig) buttons.get(i)).getOnButton());
                // Any shape other than exactly "square" gets an oval background.
                if (((ControlButtonConfig) buttons.get(i)).getButtonShape().equals("square")) {
                    button.setBackgroundColor(((ControlButtonConfig) buttons.get(i)).getButtonColor());
                } else {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(((ControlButtonConfig) buttons.get(i)).getButtonColor());
                    button.setBackground(shape);
                }
            }

            container.addView(button,
                    getIntSetting(controllerPrefix + "button_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "button_" + i + "_height", dpToPx(100), inState));

            button.setOnTouchListener(this);
        }

        for (int i = 0; i < noOfToggles; i++) {
            ToggleButton toggle = new ToggleButton(this);
            toggle.setPadding(0, 0, 0, 0);
            toggle.setX(getFloatSetting(controllerPrefix + "toggle_" + i + "_x", 0, inState));
            toggle.setY(getFloatSetting(controllerPrefix + "toggle_" + i + "_y", 0, inState));
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "toggle_" + i + "_textSize", 42f, inState));
            toggle.setTextColor(getIntSetting(controllerPrefix + "toggle_" + i + "_textColor", ContextCompat.getColor(this, ColorIds.textColor), inState));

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

            if (((ToggleConfig) toggles.get(i)).getOnToggleType() == 1) {
                // Type 1 toggles show an image rather than text, so any ToggleButton caption is
                // cleared first.
                toggle.setText(null);
                loadBackground(
                        toggle,
                        ((ToggleConfig) toggles.get(i)).getDefaultState().equals("on") ? ((ToggleConfig) toggles.get(i)).getOnText() : ((ToggleConfig) toggles.get(i)).getOffText(),
                        getIntSetting(controllerPrefix + "toggle_" + i + "_width", dpToPx(100), inState),
                        getIntSetting(controllerPrefix + "toggle_" + i + "_height", dpToPx(50), inState)
                );
            } else {
                toggle.setText(((ToggleConfig) toggles.get(i)).getDefaultState().equals("on") ? ((ToggleConfig) toggles.get(i)).getOnText() : ((ToggleConfig) toggles.get(i)).getOffText());
                if (((ToggleConfig) toggles.get(i)).getToggleShape().equals("square")) {
                    toggle.setBackgroundColor(((ToggleConfig) toggles.get(i)).getButtonColor());
                } else {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(((ToggleConfig) toggles.get(i)).getButtonColor());
                    toggle.setBackground(shape);
                }
            }

            container.addView(toggle,
                    getIntSetting(controllerPrefix + "toggle_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "toggle_" + i + "_height", dpToPx(50), inState));

            toggle.setOnTouchListener(this);
        }

        for (int i = 0; i < noOfSliders; i++) {
            SeekBar seekBar = new SeekBar(this);
            seekBar.setX(getFloatSetting(controllerPrefix + "slider_" + i + "_x", 0, inState));
            seekBar.setY(getFloatSetting(controllerPrefix + "slider_" + i + "_y", 0, inState));

            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setColor(getIntSetting(controllerPrefix + "slider_" + i + "_thumbColor", ContextCompat.getColor(this, ColorIds.accent), inState));
            // The thumb's width and height both come from the slider height, which keeps it
            // circular.
            shape.setIntrinsicHeight(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));
            shape.setIntrinsicWidth(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));

            // The thumb is a circle as wide as the slider is high, and half that height is padded
            // on each side so the thumb stays inside the view at both ends. For example, a 20dp
            // slider gets 10dp of padding left and right.
            seekBar.setPadding(getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState) / 2, 0, getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState) / 2, 0);
            seekBar.setThumb(shape);

            // SRC_ATOP tints only the track's drawn pixels with the trail colour and keeps their
            // shape.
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

            ((SeekBarConfig) sliders.get(i)).icon = shape;
            // There is one command per entry in the config's label list. The key with the
            // underscore ("_command_j") wins, and the key without it ("_commandj") is the
            // fallback, with "" if neither is saved.
            for (int j = 0; j < ((SeekBarConfig) sliders.get(i)).getLabels().size(); j++) {
                ((SeekBarConfig) sliders.get(i)).getLabels().set(j,
                        getStringSetting(controllerPrefix + "slider_" + i + "_command_" + j,
                                getStringSetting(controllerPrefix + "slider_" + i + "_command" + j, "", inState), inState));
            }

            container.addView(seekBar,
                    getIntSetting(controllerPrefix + "slider_" + i + "_width", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "slider_" + i + "_height", dpToPx(20), inState));

            seekBar.setOnTouchListener(this);

            // orientation 0 means the slider stands upright
            if (getIntSetting(controllerPrefix + "slider_" + i + "_orientation", 1, inState) == 0) {
                // This reads the layout params that addView just set, so it must stay after
                // addView; before that call getLayoutParams() returns null.
                seekBar.setPivotX(seekBar.getLayoutParams().height / 2f);
                // Both pivots are half the height, so the 270 degree turn happens about a point on
                // the left end. The bar then stands upright from there, and its drawn height
                // becomes the stored width.
                seekBar.setPivotY(seekBar.getLayoutParams().height / 2f);
                seekBar.setRotation(270);
            }

            // A null is added when there is no readout, so sliderLabels stays index-aligned with
            // sliders.
            if (((SeekBarConfig) sliders.get(i)).visible) {
                TextView label = createReadoutLabel((SeekBarConfig) sliders.get(i));
                sliderLabels.add(label);
                container.addView(label);
            } else {
                sliderLabels.add(null);
            }
        }

        for (int i = 0; i < noOfJoySticks; i++) {
            joysticks.add(new JoyStick(this));
            ((JoyStick) joysticks.get(i)).setX(getFloatSetting(controllerPrefix + "joystick_" + i + "_x", 0, inState));
            ((JoyStick) joysticks.get(i)).setY(getFloatSetting(controllerPrefix + "joystick_" + i + "_y", 0, inState));
            ((JoyStick) joysticks.get(i)).setButtonColor(getIntSetting(controllerPrefix + "joystick_" + i + "_buttonColor", 0xffff0000, inState));
            ((JoyStick) joysticks.get(i)).setPadColor(getIntSetting(controllerPrefix + "joystick_" + i + "_padColor", 0xffffffff, inState));

            // There are 24 angle commands 15 degrees apart, which covers 0 to 345 degrees. A
            // command is null when none is saved.
            for (int j = 0; j < 24; j++) {
                ((JoyStick) joysticks.get(i)).getAngleCommands().add(
                        new JoyStickCommand(
                                j * 15,
                                getStringSetting(controllerPrefix + "joystick_" + i + "_angleCommand_" + j + "_command", null, inState)
                        )
                );
            }

            // There are 11 power commands 10 apart, which covers 0 to 100 inclusive.
            for (int j = 0; j < 11; j++) {
                ((JoyStick) joysticks.get(i)).getPowerCommands().add(
                        new JoyStickCommand(
                                j * 10,
                                getStringSetting(controllerPrefix + "joystick_" + i + "_powerCommand_" + j + "_command", null, inState)
                        )
                );
            }

            ((JoyStick) joysticks.get(i)).z = getSavedBoolean(controllerPrefix + "joystick_" + i + "_sendOnRelease", false, inState);
            ((JoyStick) joysticks.get(i)).A = getSavedBoolean(controllerPrefix + "joystick_" + i + "_valueIndicator", false, inState);
            ((JoyStick) joysticks.get(i)).B = getIntSetting(controllerPrefix + "joystick_" + i + "_valueIndicatorColor", Color.GRAY, inState);

            // Joysticks are square, and the single size key supplies both sides, 100dp by default.
            container.addView((View) joysticks.get(i),
                    getIntSetting(controllerPrefix + "joystick_" + i + "_size", dpToPx(100), inState),
                    getIntSetting(controllerPrefix + "joystick_" + i + "_size", dpToPx(100), inState));

            ((JoyStick) joysticks.get(joysticks.size() - 1)).setOnTouchListener(this);

            // A null is added when there is no readout, so joystickLabels stays index-aligned with
            // joysticks.
            if (((JoyStick) joysticks.get(i)).A) {
                TextView label = createJoystickLabel((JoyStick) joysticks.get(i));
                joystickLabels.add(label);
                container.addView(label);
            } else {
                joystickLabels.add(null);
            }
        }

        for (int i = 0; i < noOfAmbilWarnas; i++) {
            AmbilWarnaControl ambilWarna = new AmbilWarnaControl(
                    this,
                    getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_supportsAlpha", false, inState),
                    -1,
                    null
            );

            ambilWarna.setX(getFloatSetting(controllerPrefix + "ambilwarna_" + i + "_x", 0, inState));
            ambilWarna.setY(getFloatSetting(controllerPrefix + "ambilwarna_" + i + "_y", 0, inState));

            ambilWarna.setColorIndicator(getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_colorIndicator", true, inState));
            ambilWarna.b = getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_sendOnRelease", true, inState);

            // Saved state and controllers that already store a prefix use the prefix and suffix
            // keys. Otherwise the older boolean "_hash" key decides the prefix.
            if (inState != null || prefs.contains(controllerPrefix + "ambilwarna_" + i + "_prefix")) {
                ambilWarna.q = getStringSetting(controllerPrefix + "ambilwarna_" + i + "_prefix", "", inState);
                ambilWarna.r = getStringSetting(controllerPrefix + "ambilwarna_" + i + "_suffix", "", inState);
            } else {
                // older saves only stored whether a "#" prefix is used
                ambilWarna.q = getSavedBoolean(controllerPrefix + "ambilwarna_" + i + "_hash", true, null) ? "#" : "";
            }

            // Listeners on these members are cleared before the activity becomes the control's own
            // touch listener.
            ambilWarna.d.setOnTouchListener(null);
            ambilWarna.e.setOnTouchListener(null);
            ambilWarna.j.setOnTouchListener(null);
            ambilWarna.setOnTouchListener(this);

            buttons2.add(ambilWarna);
            container.addView(ambilWarna);

            // Width and height are applied after the view has been added to the container.
            ambilWarna.setWidth(getIntSetting(controllerPrefix + "ambilwarna_" + i + "_width", dpToPx(280), inState));
            ambilWarna.setHeight(getIntSetting(controllerPrefix + "ambilwarna_" + i + "_height", dpToPx(245), inState));
        }

        if (getSavedBoolean(controllerPrefix + "serialOut", false, inState)) {
            // Created only when serialOut is enabled; the empty-controller check below tests it
            // for null.
            inputField = new EditText(this);
            inputField.setText(StringIds.sampleText);
            inputField.setX(getFloatSetting(controllerPrefix + "serialOut_x", 0, inState));
            inputField.setY(getFloatSetting(controllerPrefix + "serialOut_y", 0, inState));
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFloatSetting(controllerPrefix + "serialOut_textSize", 42f, inState));

            container.addView(inputField,
                    getIntSetting(controllerPrefix + "serialOut_width", dpToPx(125), inState),
                    getIntSetting(controllerPrefix + "serialOut_height", dpToPx(50), inState));

            inputField.setOnTouchListener(this);

            if (getSavedBoolean(controllerPrefix + "serialOut_sendButton", false, inState)) {
                actionButton = new Button(this);
                actionButton.setX(getFloatSetting(controllerPrefix + "serialOutSend_x", 0, inState));
                actionButton.setY(getFloatSetting(controllerPrefix + "serialOutSend_y", 0, inState));
                // The send button reuses icon 31 from the current theme's set.
                actionButton.setBackgroundResource(theme.equals("dark") ? DrawableIds.iconDark31 : DrawableIds.iconLight31);

                // The send button is square, 36dp by default.
                container.addView(actionButton,
                        getIntSetting(controllerPrefix + "serialOutSend_size", dpToPx(36), inState),
                        getIntSetting(controllerPrefix + "serialOutSend_size", dpToPx(36), inState));

                setupDraggableButton();
            }
        }

        // A controller with no controls follows the device's current orientation instead of the
        // stored one.
        if (noOfButtons == 0 && noOfToggles == 0 && noOfSliders == 0 && noOfJoySticks == 0 &&
                noOfAmbilWarnas == 0 && noOfGauges == 0 && serialInView == null && inputField == null) {
            orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        }

        // Any value other than "landscape", including null, locks to portrait. The SENSOR variants
        // still allow both rotations of the chosen orientation.
        if (orientation != null && orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Ads are loaded only while the "premium" preference, held in adShowing, is false. The ad
        // counters are restored only when recreating.
        if (!adShowing) {
            loadInterstitialAd();
            if (inState != null) {
                remainingTimeNanos = inState.getLong("remainingTimeNanos", adTimestamp);
                actionCount = inState.getInt("actions", 0);
                shouldShowAd = inState.getBoolean("shouldShowAd", false);
            }
        }

        // Set on every creation and never cleared here; it is static, so it stays true for the
        // rest of the process once any instance has been created.
        initialized = true;
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Posted so it runs after the first layout pass, when the container's width and height are
        // no longer zero.
        container.post(new Runnable() {
            @Override
            public void run() {
                pendingIndex = container.getWidth();
                layoutHeight = container.getHeight();
                // Puts the menu button 54dp in from the right edge of the measured width
                // (pendingIndex holds that width).
                menuButton.setX(pendingIndex - dpToPx(54));

                ViewGroup.LayoutParams params = container.getLayoutParams();
                // The container is made twice as wide as it measured, while the menu button stays
                // placed against the original width.
                params.width = container.getWidth() * 2;
                container.setLayoutParams(params);
                // The container sits at elevation 6 and the menu button at Z 10, so the button is
                // drawn above the controls.
                container.setElevation(6.0f);
                menuButton.setZ(10.0f);
            }
        });
    }
}
