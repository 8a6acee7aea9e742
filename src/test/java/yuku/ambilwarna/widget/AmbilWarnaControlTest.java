package yuku.ambilwarna.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmbilWarnaControlTest {

    private final ArrayList<Integer> reported = new ArrayList<>();

    /** A white control on an activity's content view, laid out so its parts have their sizes. */
    private AmbilWarnaControl attach(boolean clickToSelect) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AmbilWarnaControl control = new AmbilWarnaControl(activity, false, Color.WHITE, new AmbilWarnaControl.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                reported.add(color);
            }
        });
        control.clickToSelect = clickToSelect;
        activity.setContentView(control);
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
