/*
 * Holds the settings of one SeekBar: its command strings, thumb and trail colors, orientation, and
 * flags for send-on-release and for a value indicator with its own color.
 */
package com.norravel.custombluetoothcontroller;

import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import java.util.ArrayList;

//Stores SeekBar config info

class SeekBarConfig {
    /**
     * getCommands returns this list itself, so callers change the stored commands in place.
     */
    ArrayList<String> commands;

    private int thumbColor;
    private int trailColor;
    int orientation;
    boolean sendOnRelease;
    boolean valueIndicator;


    int valueIndicatorColor;




    /**
     * The SeekBar is fixed at construction; the two colors are private and change only through
     * their setters.
     */
    private final SeekBar seekBar;
    /**
     * Not set by the constructor, so it stays null until assigned directly.
     */
    Drawable thumb;

    SeekBarConfig(SeekBar seekBar, int nCommands, int thumbColor, int trailColor, int orientation, boolean sendOnRelease, boolean valueIndicator, int valueIndicatorColor) {
        // Pre-filled with nCommands empty strings, so commands can be set by index.
        commands = new ArrayList<String>();
        this.seekBar = seekBar;

        // All values are stored as given.
        this.thumbColor = thumbColor;
        this.trailColor = trailColor;
        this.orientation = orientation;
        this.sendOnRelease = sendOnRelease;
        this.valueIndicator = valueIndicator;
        this.valueIndicatorColor = valueIndicatorColor;

        for (int i=0; i<nCommands; i++) {
            commands.add("");
        }
    }

    ArrayList<String> getCommands() {
        return commands;
    }

    SeekBar getSeekBar() {
        return seekBar;
    }

    int getThumbColor() {
        return thumbColor;
    }

    int getTrailColor() {
        return trailColor;
    }

    void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
    }

    void setTrailColor(int trailColor) {
        this.trailColor = trailColor;
    }
}
