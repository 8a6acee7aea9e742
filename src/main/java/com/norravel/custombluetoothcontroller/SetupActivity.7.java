package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import joystick.JoyStickCommand;

import resources.ColorIds;
import resources.DialogMessageIds;
import resources.DrawableIds;
import resources.MenuIds;
import resources.StringIds;
import resources.ViewIds;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Setup screen where controls are added and dragged around the container. Each control's touch
 * listener is this activity, so a touch drags the control rather than clicking it, which is why
 * the accessibility lint check is suppressed.
 */
@SuppressLint("ClickableViewAccessibility")
public class SetupActivity extends Activity implements View.OnTouchListener {
    /**
     * Each count is reassigned to its list's size right after an add, so the save step can test
     * the counts instead of the lists.
     */
    boolean dragging;
    int actionCount;
    int buttonCount;
    int joystickCount;
    int toggleCount;
    int sliderCount;
    int ambilWarnaCount;
    int gaugeCount;
    ArrayList<ControlButtonConfig> buttons;
    ArrayList<ToggleConfig> toggles;
    ArrayList<SeekBarConfig> sliders;
    ArrayList<JoyStick> joysticks;
    ArrayList<AmbilWarnaControl> buttons2;
    ArrayList<SpeedView> gauges;
    ArrayList<TextView> sliderLabels;
    ArrayList<TextView> joystickLabels;
    RelativeLayout container;
    ImageButton menuButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String orientation;
    String theme;
    final int touchSlop;
    TextView serialInView;
    EditText inputField;
    int pendingIndex;
    boolean shouldShowAd;
    long adTimestamp;
    long remainingTimeNanos;
    int touchOffsetX;
    int touchOffsetY;
    String controllerPrefix;
    InterstitialAd adController;
    boolean adConsentGiven;

    /**
     * Builds the options menu on each press, so the menu always reflects the container's current
     * contents.
     */
    public void options(View v){

        PopupMenu popup = new PopupMenu(this, menuButton);
        MenuInflater inflater = popup.getMenuInflater();

        if(theme.equals("dark")){
            // One child of the container is not a control, so a count above one means at least one
            // control exists and the menu with control-dependent items is used.
            inflater.inflate((container.getChildCount() > 1)? MenuIds.setupDark : MenuIds.setupDarkEmpty, popup.getMenu());
        } else {
            inflater.inflate((container.getChildCount() > 1)? MenuIds.setup : MenuIds.setupEmpty, popup.getMenu());
        }

        // force the popup menu to show its item icons
        try {
            // Icons are forced on through reflection. Any failure is swallowed and the menu simply
            // shows without icons. The loop stops after the first matching field.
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
                if(item.getItemId() == ViewIds.add){
                    AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);

                    // The item list depends on whether the text display and the input field
                    // already exist. Positions in every list must line up with the switch cases
                    // below, because cases 6 and 7 depend on which list was shown.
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
                                        Button button = new Button(SetupActivity.this);

                                        button.setTextColor(Color.BLACK);
                                        button.setPadding(0, 0, 0, 0);

                                        if(which == 0) {
                                            // Index 0 of the shape list is square. Any other index
                                            // gives an oval.
                                            button.setBackgroundColor(Color.parseColor("#E0E0E0"));
                                        } else {
                                            GradientDrawable buttonDrawable = new GradientDrawable();
                                            buttonDrawable.setShape(GradientDrawable.OVAL);
                                            buttonDrawable.setColor(Color.parseColor("#E0E0E0"));
                                            button.setBackground(buttonDrawable);
                                        }
                                        buttons.add(new ControlButtonConfig(button, 0, null, null, 0, null, (which == 0)? "square" : "circle", Color.parseColor("#E0E0E0")));
                                        container.addView(button, dpToPx(100), dpToPx(100));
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
                                        toggles.add(new ToggleConfig(button, 0, "ON", "OFF", 0, null, null, "off", (which == 0)? "square" : "circle", Color.parseColor("#E0E0E0")));
                                        // Square toggles are half as tall as they are wide, so a
                                        // 100dp wide square toggle is 50dp tall. Circle toggles
                                        // are 100 by 100.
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
                                        thumb.setIntrinsicHeight(dpToPx(40));
                                        thumb.setIntrinsicWidth(dpToPx(40));
                                        seekBar.setPadding(dpToPx(20), 0, dpToPx(20), 0);
                                        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(SetupActivity.this, ColorIds.accent), PorterDuff.Mode.SRC_ATOP);
                                        seekBar.setThumb(thumb);
                                        // A maximum of 10 gives 11 positions, 0 through 10, which
                                        // is why the config is given getMax() + 1.
                                        seekBar.setMax(10);
                                        sliders.add(new SeekBarConfig(seekBar, seekBar.getMax() + 1, ContextCompat.getColor(SetupActivity.this, ColorIds.accent), ContextCompat.getColor(SetupActivity.this, ColorIds.accent), which, false, true, theme.equals("dark") ? Color.WHITE : Color.BLACK));
                                        sliders.get(sliders.size() - 1).icon = thumb;
                                        // The view must be added before the rotation step, because
                                        // that step reads layout params that addView creates.
                                        container.addView(seekBar, dpToPx(150), dpToPx(40));
                                        sliderCount = sliders.size();
                                        seekBar.setOnTouchListener(SetupActivity.this);
                                        if(which == 0) {
                                            // Orientation 0 is vertical. Rotating 270 degrees
                                            // about a pivot at half the height makes the bar point
                                            // upward. For example, a 150dp by 40dp bar would reach
                                            // 110dp above the view's top, so setY shifts it down
                                            // by width minus height to keep it inside the
                                            // container.
                                            seekBar.setPivotX(seekBar.getLayoutParams().height / 2.f);
                                            seekBar.setPivotY(seekBar.getLayoutParams().height / 2.f);
                                            seekBar.setRotation(270);
                                            seekBar.setY(seekBar.getLayoutParams().width - seekBar.getLayoutParams().height);
                                        }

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
                                // 24 angle commands at 15 degree steps, from 0 to 345. Each starts
                                // with no command assigned.
                                for(int i = 0; i < 24; ++i){
                                    joysticks.get(joysticks.size() - 1).getAngleCommands().add(new JoyStickCommand(i * 15, null));
                                }
                                // 11 power commands at 10 step intervals, from 0 to 100.
                                for(int i = 0; i < 11; ++i){
                                    joysticks.get(joysticks.size() - 1).getPowerCommands().add(new JoyStickCommand(i * 10, null));
                                }
                                joystickCount = joysticks.size();
                                container.addView(joysticks.get(joysticks.size() - 1), dpToPx(150), dpToPx(150));
                                if(theme.equals("light")){
                                    joysticks.get(joysticks.size() - 1).setPadColor(Color.BLACK);
                                }
                                if(theme.equals("green")){
                                    joysticks.get(joysticks.size() - 1).B = Color.BLACK;
                                } else {
                                    joysticks.get(joysticks.size() - 1).B = ContextCompat.getColor(SetupActivity.this, ColorIds.accent);
                                }
                                joysticks.get(joysticks.size() - 1).setOnTouchListener(SetupActivity.this);

                                TextView label = createJoystickLabel(joysticks.get(joysticks.size() - 1));
                                joystickLabels.add(label);
                                container.addView(label);
                                break;
                            }
                            case 4:{
                                AmbilWarnaControl view = new AmbilWarnaControl(SetupActivity.this, false, -1, null);
                                // Clearing these inner listeners stops the parts from reacting on
                                // their own in setup, so touches on the control drag the whole
                                // view.
                                view.d.setOnTouchListener(null);
                                view.e.setOnTouchListener(null);
                                view.j.setOnTouchListener(null);
                                view.setOnTouchListener(SetupActivity.this);
                                buttons2.add(view);
                                ambilWarnaCount = buttons2.size();
                                // ambilWarnaCount - 1 is the index of the view just added.
                                container.addView(buttons2.get(ambilWarnaCount - 1));
                                break;
                            }
                            case 5:{
                                SpeedView view = new SpeedView(SetupActivity.this);

                                view.setWithTremble(false);

                                view.setTickRotation(false);

                                view.setMarkColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setSpeedTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);
                                view.setUnitTextColor((theme.equals("dark"))? Color.WHITE : Color.BLACK);

                                view.setUnit("km/h");
                                view.o();

                                // The band is green up to 75%, yellow from 75% to 90%, and red
                                // from 90% to 100%. Each section is 20dp wide.
                                view.e(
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
                                container.addView(view);
                                break;
                            }
                            case 6:{
                                // Position 6 is the text display only when no display exists yet.
                                // Once it exists, the lists without it put the input field at
                                // position 6.
                                if(serialInView == null) {
                                    serialInView = new TextView(SetupActivity.this);
                                    serialInView.setText(getString(StringIds.textDisplay));
                                    serialInView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.f);
                                    serialInView.setBackgroundColor(ContextCompat.getColor(SetupActivity.this, (theme.equals("green")) ? ColorIds.textDisplayBackgroundGreen : ColorIds.textDisplayBackground));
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
                } else if(item.getItemId() == ViewIds.save){

                    // Old entries under this prefix are cleared first, so controls removed in this
                    // session do not survive the save.
                    Utils.clearConfigPreferences(controllerPrefix, prefs);

                    // Orientation is stored only when at least one control, the text display or
                    // the input field exists.
                    if(buttonCount > 0 || toggleCount > 0 || sliderCount > 0 || joystickCount > 0 || ambilWarnaCount > 0 || gaugeCount > 0 || (serialInView != null) || inputField != null){
                        prefsEditor.putString(controllerPrefix +"orientation", orientation);
                    }

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Records the display's pixel size at the time of saving.
                    prefsEditor.putInt(controllerPrefix +"layout_width", metrics.widthPixels);
                    prefsEditor.putInt(controllerPrefix +"layout_height", metrics.heightPixels);

                    prefsEditor.apply();

                    // A null bundle makes the put*Setting helpers write to the preferences editor
                    // rather than to a bundle.
                    saveState(null);

                    finish();

                } else if(item.getItemId() == ViewIds.clear){

                    // The confirmation dialog appears only when there is at least one control to
                    // lose. Otherwise the reset happens at once.
                    if(container.getChildCount() - 1 > 0) {

                        AlertDialog.Builder builder = createDialogBuilder(SetupActivity.this);
                        builder.setIcon(theme.equals("dark") ? DrawableIds.warningDark : DrawableIds.warning)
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

                } else if(item.getItemId() == ViewIds.help){
                    Intent intent = new Intent(SetupActivity.this, HelpActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * The get*Setting helpers read from the bundle when one is given, and from the preferences
     * otherwise. The default is returned when the key is absent.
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
     * The listener ignores which button was pressed and always opens the position dialog for the
     * given control.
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
     * The put*Setting helpers write to the bundle when one is given, and otherwise to the editor.
     * Editor writes are not stored until apply or commit is called.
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
        // Consent is checked only until it first succeeds. After that it is not rechecked. Loading
        // needs ads to be initialized and consent information that allows requests. Otherwise the
        // method returns without loading anything.
        if (!adConsentGiven) {
            adConsentGiven = MainActivity.adsInitialized.get() && MainActivity.consentInformation != null && MainActivity.consentInformation.canRequestAds();
            if (!adConsentGiven) return;
        }
        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // adController holds the loaded ad. It is set back to null when the ad is
                // dismissed, fails to show, or fails to load, so a used or failed ad is never
                // kept.
                adController = ad;
                // Ad loaded, ready to be shown
                adController.setFullScreenContentCallback(new FullScreenContentCallback() {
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
                        // After an ad shows, the pending flag and index are reset and the
                        // countdown restarts from adTimestamp before the next tick is scheduled.
                        pendingIndex = 0;
                        remainingTimeNanos = adTimestamp;
                        scheduleTick();
                    }
                });


            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                adController = null;
            }
        });
    }
}
