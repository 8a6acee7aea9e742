package com.norravel.custombluetoothcontroller;

import android.widget.ToggleButton;

//Stores ToggleButton configuration info

class ToggleConfig {
    /**
     * Holds the settings for one toggle. The toggle and shape are fixed at construction, while every
     * other field can be replaced through its setter.
     */
    private final ToggleButton toggle;
    private int type;
    private String onLabel;
    private String offLabel;
    private int order;
    private String onCommand;
    private String offCommand;
    private String defaultState;
    private final String shape;
    private int color;

    /**
     * Arguments are stored without checks. Type, order and color accept any int, and the
     * strings may be null.
     */
    ToggleConfig(ToggleButton toggle, int type, String onLabel, String offLabel, int order, String onCommand, String offCommand, String defaultState, String shape, int color) {
        this.toggle = toggle;
        this.type = type;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.order = order;
        this.onCommand = onCommand;
        this.offCommand = offCommand;
        this.defaultState = defaultState;
        this.shape = shape;
        this.color = color;
    }

    int getColor() {
        return color;
    }

    int getOrder() {
        return order;
    }

    String getDefaultState() {
        return defaultState;
    }

    String getOffCommand() {
        return offCommand;
    }

    String getOffLabel() {
        return offLabel;
    }

    String getOnCommand() {
        return onCommand;
    }

    String getOnLabel() {
        return onLabel;
    }

    int getType() {
        return type;
    }

    String getShape() {
        return shape;
    }

    ToggleButton getToggle() {
        return toggle;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setOrder(int order) {
        this.order = order;
    }

    void setDefaultState(String defaultState) {
        this.defaultState = defaultState;
    }

    void setOffCommand(String offCommand) {
        this.offCommand = offCommand;
    }

    void setOffLabel(String offLabel) {
        this.offLabel = offLabel;
    }

    void setOnCommand(String onCommand) {
        this.onCommand = onCommand;
    }

    void setOnLabel(String onLabel) {
        this.onLabel = onLabel;
    }

    void setType(int type) {
        this.type = type;
    }
}
