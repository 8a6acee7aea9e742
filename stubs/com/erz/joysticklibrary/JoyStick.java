// Stand-in for com.erz.joysticklibrary.JoyStick (joystick library, not served by any registry; the
// app used a modified copy with members no published version has). Draws a pad and a knob in their
// colours; the knob follows a finger within the pad and re-centres when it lifts. The listener is told
// the angle (degrees 0..360, counter-clockwise from the right) and the power (0..100, % of the pad's
// radius) on every touch move, and once with power 0 when the finger lifts. It also keeps the
// joystick's angle and power commands, whether it sends on release only, and its value indicator
// (whether it shows, and its colour).
package com.erz.joysticklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import commands.JoyStickCommand;

public class JoyStick extends View {

    public interface JoyStickListener {
        void onMove(JoyStick joyStick, double angle, double power);
    }

    public boolean sendOnRelease;
    public boolean valueIndicator;
    public int valueIndicatorColor;
    public float padRadius;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int buttonColor = Color.RED;
    private int padColor = Color.WHITE;
    private ArrayList<JoyStickCommand> angleCommands = new ArrayList<>();
    private ArrayList<JoyStickCommand> powerCommands = new ArrayList<>();
    private JoyStickListener listener;
    private float centerX, centerY, buttonRadius, buttonX, buttonY;

    public JoyStick(Context context) {
        super(context);
    }

    public void setListener(JoyStickListener listener) {
        this.listener = listener;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
        invalidate();
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public void setPadColor(int padColor) {
        this.padColor = padColor;
        invalidate();
    }

    public int getPadColor() {
        return padColor;
    }

    public ArrayList<JoyStickCommand> getAngleCommands() {
        return angleCommands;
    }

    public void setAngleCommands(ArrayList<JoyStickCommand> angleCommands) {
        this.angleCommands = angleCommands;
    }

    public ArrayList<JoyStickCommand> getPowerCommands() {
        return powerCommands;
    }

    public void setPowerCommands(ArrayList<JoyStickCommand> powerCommands) {
        this.powerCommands = powerCommands;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the knob is a quarter of the half side, so at the pad's rim it still fits in the view
        float half = Math.min(w, h) / 2f;
        centerX = w / 2f;
        centerY = h / 2f;
        buttonRadius = half / 4f;
        padRadius = half - buttonRadius;
        buttonX = centerX;
        buttonY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(padColor);
        canvas.drawCircle(centerX, centerY, padRadius, paint);
        paint.setColor(buttonColor);
        canvas.drawCircle(buttonX, buttonY, buttonRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                double distance = Math.hypot(dx, dy);
                if (distance > padRadius) {
                    // outside the pad the knob stays on its rim, in the finger's direction
                    dx *= padRadius / distance;
                    dy *= padRadius / distance;
                    distance = padRadius;
                }
                buttonX = centerX + dx;
                buttonY = centerY + dy;
                invalidate();
                // screen y grows downwards, so -dy makes the angle counter-clockwise
                double angle = Math.toDegrees(Math.atan2(-dy, dx));
                if (angle < 0) {
                    angle += 360;
                }
                if (listener != null) {
                    listener.onMove(this, angle, padRadius > 0 ? distance / padRadius * 100 : 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                buttonX = centerX;
                buttonY = centerY;
                invalidate();
                if (listener != null) {
                    listener.onMove(this, 0, 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
