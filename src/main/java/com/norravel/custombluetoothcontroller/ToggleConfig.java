package com.norravel.custombluetoothcontroller;

import android.widget.ToggleButton;

//Stores ToggleButton configuration info

class ToggleConfig {
    /**
     * Holds the settings for one toggle. The toggle and key are fixed at construction, while every
     * other field can be replaced through its setter.
     */
    private final ToggleButton toggle;
    private int channel;
    private String onLabel;
    private String offLabel;
    private int order;
    private String hint;
    private String tooltip;
    private String subtitle;
    private final String key;
    private int priority;

    /**
     * Arguments are stored without checks. Channel, order and priority accept any int, and the
     * strings may be null.
     */
    ToggleConfig(ToggleButton toggle, int channel, String onLabel, String offLabel, int order, String hint, String tooltip, String subtitle, String key, int priority) {
        this.toggle = toggle;
        this.channel = channel;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.order = order;
        this.hint = hint;
        this.tooltip = tooltip;
        this.subtitle = subtitle;
        this.key = key;
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    int getOrder() {
        return order;
    }

    String getSubtitle() {
        return subtitle;
    }

    String getTooltip() {
        return tooltip;
    }

    String getOffLabel() {
        return offLabel;
    }

    String getHint() {
        return hint;
    }

    String getOnLabel() {
        return onLabel;
    }

    int getChannel() {
        return channel;
    }

    String getKey() {
        return key;
    }

    ToggleButton getToggle() {
        return toggle;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    void setOrder(int order) {
        this.order = order;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    void setOffLabel(String offLabel) {
        this.offLabel = offLabel;
    }

    void setHint(String hint) {
        this.hint = hint;
    }

    void setOnLabel(String onLabel) {
        this.onLabel = onLabel;
    }

    void setChannel(int channel) {
        this.channel = channel;
    }
}
