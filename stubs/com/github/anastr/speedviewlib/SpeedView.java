// Stand-in for com.github.anastr.speedviewlib.SpeedView (SpeedView gauge library, not served by any
// registry; the app used a modified copy with members no published version has). A square gauge:
// a 270 degree arc of coloured sections, tick values, marks, a needle at the speed (kept within
// min..max), a centre circle and the speed with its unit.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.anastr.speedviewlib.components.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SpeedView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    public class Indicator {
        public void setColor(int color) {
            indicatorColor = color;
            invalidate();
        }

        public int getColor() {
            return indicatorColor;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Indicator indicator = new Indicator();
    private final ArrayList<Section> sections = new ArrayList<>();

    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed = 0f;
    private String unit = "";
    private String prefix = "";
    private String suffix = "";
    private int tickNumber = 0;
    private int marksNumber = 0;
    private int decimalPlaces = 0;
    private float textSizeFactor = 1f;
    private boolean tickRotation = true;
    private boolean shouldAnimate = true;
    private int indicatorColor = Color.BLUE;
    private int centerCircleColor = Color.GRAY;
    private int markColor = Color.GRAY;
    private int textColor = Color.GRAY;
    private int speedTextColor = Color.GRAY;
    private int unitTextColor = Color.GRAY;

    public SpeedView(Context context) {
        super(context);
    }

    public void setWithTremble(boolean withTremble) {
        // this gauge's needle never trembles; false is all the callers ask for
    }

    public void setTickRotation(boolean tickRotation) {
        this.tickRotation = tickRotation;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public String getUnit() {
        return unit;
    }

    /**
     * This stub accepts a minimum equal to or above the maximum; onDraw then puts the needle at
     * the start of the arc. The SpeedView library instead throws IllegalArgumentException unless
     * the minimum is smaller than the maximum.
     */
    public void setMinMaxSpeed(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        setSpeedAt(speed);
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeedAt(float speed) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    public void clearSections() {
        sections.clear();
        invalidate();
    }

    public void addSections(Section... sections) {
        this.sections.addAll(Arrays.asList(sections));
        invalidate();
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setTickNumber(int tickNumber) {
        this.tickNumber = tickNumber;
        invalidate();
    }

    /** The speeds the tick values are written at, evenly spread over min..max. */
    public List<Float> getTicks() {
        ArrayList<Float> ticks = new ArrayList<>();
        for (int i = 0; i < tickNumber; i++) {
            ticks.add(minSpeed + (maxSpeed - minSpeed) * (tickNumber == 1 ? 0f : i / (tickNumber - 1f)));
        }
        return ticks;
    }

    public void setMarksNumber(int marksNumber) {
        this.marksNumber = marksNumber;
        invalidate();
    }

    public int getMarksNumber() {
        return marksNumber;
    }

    public void setCenterCircleColor(int centerCircleColor) {
        this.centerCircleColor = centerCircleColor;
        invalidate();
    }

    public int getCenterCircleColor() {
        return centerCircleColor;
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
        invalidate();
    }

    public int getMarkColor() {
        return markColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setSpeedTextColor(int speedTextColor) {
        this.speedTextColor = speedTextColor;
        invalidate();
    }

    public void setUnitTextColor(int unitTextColor) {
        this.unitTextColor = unitTextColor;
        invalidate();
    }

    public void setTextSizeFactor(float textSizeFactor) {
        this.textSizeFactor = textSizeFactor;
        invalidate();
    }

    public float getTextSizeFactor() {
        return textSizeFactor;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        invalidate();
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    public boolean getShouldAnimate() {
        return shouldAnimate;
    }

    /** The gauge is square: the side it was laid out with. */
    public int getSize() {
        return getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 250dp unless the parent gives a size; always square
        int preferred = Math.round(250 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getSize();
        float center = size / 2f;
        float textSize = size / 20f * textSizeFactor;

        paint.setStyle(Paint.Style.STROKE);
        float bandWidth = 0f;
        for (Section section : sections) {
            paint.setColor(section.color);
            paint.setStrokeWidth(section.width);
            oval.set(section.width / 2f, section.width / 2f, size - section.width / 2f, size - section.width / 2f);
            canvas.drawArc(oval, START_ANGLE + SWEEP_ANGLE * section.startOffset, SWEEP_ANGLE * (section.endOffset - section.startOffset), false, paint);
            bandWidth = Math.max(bandWidth, section.width);
        }

        // marks: short strokes spread between the two ends of the arc
        paint.setColor(markColor);
        paint.setStrokeWidth(size / 150f);
        for (int i = 0; i < marksNumber; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (i + 1) / (marksNumber + 1));
            float outer = center - bandWidth;
            float inner = outer - size / 25f;
            canvas.drawLine(center + outer * (float) Math.cos(angle), center + outer * (float) Math.sin(angle),
                    center + inner * (float) Math.cos(angle), center + inner * (float) Math.sin(angle), paint);
        }

        // tick values
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        float tickRadius = center - bandWidth - size / 25f - textSize;
        List<Float> ticks = getTicks();
        for (int i = 0; i < ticks.size(); i++) {
            float angle = START_ANGLE + SWEEP_ANGLE * (ticks.size() == 1 ? 0f : i / (ticks.size() - 1f));
            float x = center + tickRadius * (float) Math.cos(Math.toRadians(angle));
            float y = center + tickRadius * (float) Math.sin(Math.toRadians(angle));
            canvas.save();
            if (tickRotation) {
                canvas.rotate(angle + 90f, x, y);
            }
            canvas.drawText(format(ticks.get(i)), x, y + textSize / 3f, paint);
            canvas.restore();
        }

        // needle at the speed
        float fraction = maxSpeed > minSpeed ? (speed - minSpeed) / (maxSpeed - minSpeed) : 0f;
        double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        float length = center - bandWidth - size / 50f;
        paint.setColor(indicatorColor);
        paint.setStrokeWidth(size / 60f);
        canvas.drawLine(center, center, center + length * (float) Math.cos(needle), center + length * (float) Math.sin(needle), paint);
        paint.setColor(centerCircleColor);
        canvas.drawCircle(center, center, size / 20f, paint);

        // the speed with its unit under the centre
        paint.setTextSize(textSize * 1.5f);
        paint.setColor(speedTextColor);
        canvas.drawText(format(speed), center, size * 0.78f, paint);
        paint.setTextSize(textSize);
        paint.setColor(unitTextColor);
        canvas.drawText(unit, center, size * 0.78f + textSize * 1.4f, paint);
    }

    private String format(float value) {
        return String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", value);
    }
}
