// Stand-in for com.github.anastr.speedviewlib.components.Section (SpeedView gauge library, not served
// by any registry): one coloured band of a gauge, from startOffset to endOffset (0..1 of the arc).
package com.github.anastr.speedviewlib.components;

public class Section {

    public final float startOffset;
    public final float endOffset;
    public final int color;
    public final float width;

    public Section(float startOffset, float endOffset, int color, float width) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getEndOffset() {
        return endOffset;
    }
}
