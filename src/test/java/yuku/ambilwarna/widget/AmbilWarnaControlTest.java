package yuku.ambilwarna.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import res.Ids;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmbilWarnaControlTest {

    private final ArrayList<Integer> reported = new ArrayList<>();

    /** A white control in a layout on an activity's content view, laid out so its parts have their sizes. */
    private AmbilWarnaControl attach(boolean clickToSelect) {
        return attach(clickToSelect, false);
    }

    private AmbilWarnaControl attach(boolean clickToSelect, boolean supportsAlpha) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AmbilWarnaControl control = new AmbilWarnaControl(activity, supportsAlpha, Color.WHITE, new AmbilWarnaControl.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                reported.add(color);
            }
        });
        control.clickToSelect = clickToSelect;
        RelativeLayout layout = new RelativeLayout(activity);
        layout.addView(control);
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        return control;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void clickToSelectTellsTheListenerOnceOnRelease() {
        AmbilWarnaControl control = attach(true);
        View square = control.satValSquare;
        int w = square.getWidth();
        assertTrue(w > 0);

        // a drag to the square's top right corner: full saturation and value of hue 0
        touch(square, MotionEvent.ACTION_DOWN, w / 2f, w / 2f);
        touch(square, MotionEvent.ACTION_MOVE, w, 0);
        assertTrue(reported.isEmpty());
        touch(square, MotionEvent.ACTION_UP, w, 0);
        assertEquals(Arrays.asList(Color.RED), reported);

        // halfway down the hue bar (360 at the top, 0 at the bottom) is hue 180
        float half = control.hueBar.getHeight() / 2f;
        touch(control.hueBar, MotionEvent.ACTION_DOWN, 0, half);
        touch(control.hueBar, MotionEvent.ACTION_UP, 0, half);
        assertEquals(Arrays.asList(Color.RED, Color.CYAN), reported);
        assertEquals(Color.CYAN, control.getColor());

        // another tap on the colour last sent sends nothing
        touch(control.hueBar, MotionEvent.ACTION_DOWN, 0, half);
        touch(control.hueBar, MotionEvent.ACTION_UP, 0, half);
        assertEquals(2, reported.size());
    }

    @Test
    public void aReleaseAwayFromTheLastMoveTellsTheColourWhereTheFingerLifted() {
        AmbilWarnaControl control = attach(true, true);
        // before any touch the preview shows the starting colour
        assertEquals(Color.WHITE, ((ColorDrawable) control.colorPreview.getBackground()).getColor());
        View square = control.satValSquare;
        int w = square.getWidth();

        touch(square, MotionEvent.ACTION_DOWN, w / 2f, w / 2f);
        touch(square, MotionEvent.ACTION_UP, w, 0);
        assertEquals(Arrays.asList(Color.RED), reported);

        // two thirds down the hue bar is hue 120
        float height = control.hueBar.getHeight();
        touch(control.hueBar, MotionEvent.ACTION_DOWN, 0, height / 2f);
        touch(control.hueBar, MotionEvent.ACTION_UP, 0, height * 2f / 3f);
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), reported);

        // the bottom of the alpha bar is fully transparent
        touch(control.alphaBar, MotionEvent.ACTION_DOWN, 0, 0);
        touch(control.alphaBar, MotionEvent.ACTION_UP, 0, control.alphaBar.getHeight());
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, 0x0000ff00), reported);
        // the colour's alpha is not the view's own opacity
        assertEquals(1f, control.getAlpha(), 0f);
    }

    @Test
    public void aNewWidthMovesTheSquaresCursorWithIt() {
        AmbilWarnaControl control = attach(true);
        control.setColor(Color.RED);
        control.setWidth(control.getWidth() / 2);
        ShadowLooper.idleMainLooper();

        // full saturation puts the cursor's centre on the square's right edge
        View square = control.satValSquare;
        View cursor = control.findViewById(Ids.satValCursor);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        assertEquals(square.getLeft() + square.getWidth() - cursor.getWidth() / 2 - ((View) square.getParent()).getPaddingLeft(),
                params.leftMargin);
    }

    @Test
    public void withoutClickToSelectEveryMoveTellsTheListener() {
        AmbilWarnaControl control = attach(false);
        View square = control.satValSquare;
        int w = square.getWidth();

        touch(square, MotionEvent.ACTION_DOWN, w / 2f, w / 2f);
        touch(square, MotionEvent.ACTION_MOVE, w, 0);
        touch(square, MotionEvent.ACTION_UP, w, 0);
        assertEquals(Arrays.asList(Color.HSVToColor(new float[]{0f, .5f, .5f}), Color.RED), reported);
    }
}
