package com.norravel.custombluetoothcontroller;

import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import java.util.ArrayList;

//Stores SeekBar config info

class SeekBarConfig {
    ArrayList<String> labels;

    private int minValue;
    private int maxValue;
    int currentValue;
    boolean enabled;
    boolean visible;


    int step;




    private final SeekBar seekBar;
    Drawable icon;

    SeekBarConfig(SeekBar seekBar, int nLabels, int min, int max, int current, boolean enabled, boolean visible, int step) {
        // Pre-filled with nLabels empty strings, so labels can be set by index.
        labels = new ArrayList<String>();
        this.seekBar = seekBar;

        // All values are stored as given. Nothing here keeps currentValue within
        // minValue..maxValue or checks that min is not above max.
        this.minValue = min;
        this.maxValue = max;
        this.currentValue = current;
        this.enabled = enabled;
        this.visible = visible;
        this.step = step;

        for (int i=0; i<nLabels; i++) {
            labels.add("");
        }
    }

    ArrayList<String> getLabels() {
        return labels;
    }

    SeekBar getSeekBar() {
        return seekBar;
    }

    int getMinValue() {
        return minValue;
    }

    int getMaxValue() {
        return maxValue;
    }

    void setMinValue(int min) {
        this.minValue = min;
    }

    void setMaxValue(int max) {
        this.maxValue = max;
    }
}
