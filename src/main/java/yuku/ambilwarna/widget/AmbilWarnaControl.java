/*
 * A colour picker view made of a saturation/value square, a hue bar and an optional alpha bar,
 * inflated from a layout. The colour lives in the hsv array plus alphaValue. Each control's touch
 * listener turns the finger position into one component, stores it, moves cursors, refreshes the
 * preview and alpha gradient, and may call dispatchColorChanged, which records lastSelectedColor
 * and notifies the listener. Cursor placement needs measured sizes, so cursors are placed from a
 * one-time global layout listener and, after setWidth, from a posted runnable. setColor, setWidth,
 * setHeight and setSupportsAlpha change the state or layout from outside.
 */
package yuku.ambilwarna.widget;

import res.Ids;
import res.Layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import yuku.ambilwarna.AmbilWarnaSquare;

public class AmbilWarnaControl extends RelativeLayout {

  public interface OnColorChangedListener {
    void onColorChanged(int color);
  }

  /**
   * When true, dragging only updates the preview, and the listener is called on ACTION_UP.
   */
  public boolean clickToSelect = true;
  public boolean supportsAlpha;

  /**
   * Hue in degrees 0 to under 360, saturation and value 0 to 1, as Color.colorToHSV fills them.
   * Alpha is kept apart in alphaValue.
   */
  private final float[] hsv = new float[3];
  /**
   * Starts at -1, which as an ARGB int is opaque white. If the first colour is opaque white, a
   * release that changes nothing therefore sends nothing.
   */
  int lastSelectedColor = -1;
  public OnColorChangedListener listener;

  public final View hueBar;
  private final ImageView hueCursor;

  public final AmbilWarnaSquare satValSquare;
  private final ImageView satValCursor;

  private final ViewGroup container;

  View alphaBarView;
  ImageView alphaCursor;
  public ImageView alphaBar;
  View colorPreview;
  public boolean colorIndicatorVisible = true;

  /**
   * The colour's alpha, 0 to 255, combined with hsv by getColor.
   */
  private int alphaValue;

  public String prefix = "";
  public String suffix = "";

  public AmbilWarnaControl(Context context, boolean supportsAlpha, int color, final OnColorChangedListener listener) {
    super(context);

    this.supportsAlpha = supportsAlpha;
    this.listener = listener;

    LayoutInflater.from(context).inflate(Layouts.colorControl, this);
    this.hueBar = this.findViewById(Ids.hueBar);
    this.satValSquare = this.findViewById(Ids.satValSquare);
    this.hueCursor = this.findViewById(Ids.hueCursor);
    this.satValCursor = this.findViewById(Ids.satValCursor);
    this.container = this.findViewById(Ids.container);

    this.alphaBarView = this.findViewById(Ids.alphaBarView);
    this.alphaCursor = this.findViewById(Ids.alphaCursor);
    this.alphaBar = this.findViewById(Ids.alphaBar);

    this.alphaBarView.setVisibility(supportsAlpha ? View.VISIBLE : GONE);
    this.alphaCursor.setVisibility(supportsAlpha ? View.VISIBLE : GONE);
    this.alphaBar.setVisibility(supportsAlpha ? View.VISIBLE : GONE);

    // Without alpha support the colour is forced opaque, since there is no bar to change a
    // translucent alpha.
    if (!supportsAlpha) {
      color = color | 0xff000000;
    }

    // colorToHSV drops the alpha, so it is read separately on the next line.
    Color.colorToHSV(color, this.hsv);
    this.alphaValue = Color.alpha(color);
    this.colorPreview = this.findViewById(Ids.colorPreview);
    this.colorPreview.setBackgroundColor(this.getColor());
    // Cursors can only be placed once the views have been measured.
    this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        AmbilWarnaControl.this.updateHueCursor();
        if (AmbilWarnaControl.this.supportsAlpha) {
          AmbilWarnaControl.this.updateAlphaCursor();
        }

        AmbilWarnaControl.this.updateSatValCursor();
        if (AmbilWarnaControl.this.supportsAlpha) {
          AmbilWarnaControl.this.updateAlphaGradient();
        }

        // Removing the listener after the first pass keeps later layouts from resetting the
        // cursors.
        AmbilWarnaControl.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        AmbilWarnaControl.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
    this.updateAlphaGradient();
    this.satValSquare.setHue(this.getHue());

    this.hueBar.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Any other action, such as a cancel, is left unhandled and returns false.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
          float y = event.getY();
          if (y < 0f) {
            y = 0.0F;
          }

          // Clamping to just under the height keeps the bottom at a hue slightly above 0. For
          // example, with a height of 360, y = 359.999 gives a hue of 0.001.
          if (y > AmbilWarnaControl.this.hueBar.getMeasuredHeight()) {
            y = AmbilWarnaControl.this.hueBar.getMeasuredHeight() - 0.001F;
          }

          // The top of the bar is 360 degrees, the bottom 0.
          float hue = 360.0F - 360.0F / AmbilWarnaControl.this.hueBar.getMeasuredHeight() * y;
          // The top (y = 0) gives 360, which is the same hue as 0. Storing 0 keeps the hue under
          // 360. For example, with a height of 200, y = 50 gives 360 - 1.8 * 50 = 270.
          if (hue == 360.0F) {
            hue = 0.0F;
          }

          // The full ARGB value is compared rather than the hue, because on a grey (saturation 0)
          // any hue gives the same colour. In that case only the release branch below can
          // dispatch.
          int previousColor = AmbilWarnaControl.this.getColor();
          AmbilWarnaControl.this.setHue(hue);
          if (previousColor != AmbilWarnaControl.this.getColor()) {
            AmbilWarnaControl.this.colorPreview.setBackgroundColor(AmbilWarnaControl.this.getColor());
            // With clickToSelect, a drag only updates the preview. The listener is told on
            // ACTION_UP, of a colour the release itself changed or of one that differs from the
            // last one sent.
            if (!AmbilWarnaControl.this.clickToSelect || event.getAction() == MotionEvent.ACTION_UP)
              AmbilWarnaControl.this.dispatchColorChanged();
          } else if (AmbilWarnaControl.this.clickToSelect && event.getAction() == MotionEvent.ACTION_UP && AmbilWarnaControl.this.getColor() != AmbilWarnaControl.this.lastSelectedColor)
            AmbilWarnaControl.this.dispatchColorChanged();

          // This runs even when the colour did not change, so the square's hue and the cursor
          // follow the finger on greys too.
          AmbilWarnaControl.this.satValSquare.setHue(AmbilWarnaControl.this.getHue());
          AmbilWarnaControl.this.updateHueCursor();
          AmbilWarnaControl.this.updateAlphaGradient();
          return true;
        } else {
          return false;
        }
      }
    });
    this.satValSquare.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
          float x = event.getX();
          float y = event.getY();
          if (x < 0f) {
            x = 0F;
          }

          if (x > AmbilWarnaControl.this.satValSquare.getMeasuredWidth()) {
            x = AmbilWarnaControl.this.satValSquare.getMeasuredWidth();
          }

          if (y < 0f) {
              y = 0.0F;
          }

          if (y > AmbilWarnaControl.this.satValSquare.getMeasuredHeight()) {
            y = AmbilWarnaControl.this.satValSquare.getMeasuredHeight();
          }

          int previousColor = AmbilWarnaControl.this.getColor();
          // Saturation is x / width and value is 1 - y / height. For example, with a 200 by 100
          // square, x = 50 and y = 25 give saturation 0.25 and value 0.75. Unlike the bars, x and
          // y may reach the full size, because 1 and 0 are valid there.
          AmbilWarnaControl.this.setSat(1f / AmbilWarnaControl.this.satValSquare.getMeasuredWidth() * x);
          AmbilWarnaControl.this.setVal(1f - 1f / AmbilWarnaControl.this.satValSquare.getMeasuredHeight() * y);
          // The cursor moves before the colour check because at value 0 every saturation is black,
          // yet the cursor should still track the touch.
          AmbilWarnaControl.this.updateSatValCursor();
          if (previousColor != AmbilWarnaControl.this.getColor()) {
            AmbilWarnaControl.this.updateAlphaGradient();
            AmbilWarnaControl.this.colorPreview.setBackgroundColor(AmbilWarnaControl.this.getColor());
            if (!AmbilWarnaControl.this.clickToSelect || event.getAction() == MotionEvent.ACTION_UP) {
              AmbilWarnaControl.this.dispatchColorChanged();
            }
          } else if (AmbilWarnaControl.this.clickToSelect && event.getAction() == MotionEvent.ACTION_UP && AmbilWarnaControl.this.getColor() != AmbilWarnaControl.this.lastSelectedColor) {
            AmbilWarnaControl.this.dispatchColorChanged();
          }

          return true;
        } else {
          return false;
        }
      }
    });
    this.alphaBar.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
          float y = event.getY();
          if (y < 0f) {
            y = 0.0F;
          }

          if (y > AmbilWarnaControl.this.alphaBar.getMeasuredHeight()) {
            y = AmbilWarnaControl.this.alphaBar.getMeasuredHeight() - 0.001F;
          }

          // The top is 255 and the bottom rounds to 0. For example, with a height of 255, y = 51
          // gives 204.
          int alpha = Math.round(255.0F - 255.0F / AmbilWarnaControl.this.alphaBar.getMeasuredHeight() * y);
          // Only alpha changes here, so comparing alpha is enough to detect a new colour.
          if (AmbilWarnaControl.this.alphaValue != alpha) {
            AmbilWarnaControl.this.setAlpha(alpha);
            AmbilWarnaControl.this.updateAlphaCursor();
            int alphaColor = AmbilWarnaControl.this.alphaValue << 24 | AmbilWarnaControl.this.getColor() & 16777215;
            AmbilWarnaControl.this.colorPreview.setBackgroundColor(alphaColor);
            AmbilWarnaControl.this.updateAlphaGradient();
            if (!AmbilWarnaControl.this.clickToSelect || event.getAction() == MotionEvent.ACTION_UP) {
              AmbilWarnaControl.this.dispatchColorChanged();
            }
          } else if (AmbilWarnaControl.this.clickToSelect && event.getAction() == MotionEvent.ACTION_UP && AmbilWarnaControl.this.getColor() != AmbilWarnaControl.this.lastSelectedColor) {
            AmbilWarnaControl.this.dispatchColorChanged();
          }

          return true;
        } else {
          return false;
        }
      }
    });
  }

  private float getHue() {
    return this.hsv[0];
  }

  private float getSat() {
    return this.hsv[1];
  }

  private float getVal() {
    return this.hsv[2];
  }

  /**
   * The gradient runs from the current colour, fully opaque because HSVToColor ignores alpha, at
   * the top, to transparent at the bottom. This matches the bar's mapping of 255 at the top.
   */
  private void updateAlphaGradient() {
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.HSVToColor(this.hsv), 0});
    this.alphaBarView.setBackgroundDrawable(gradient);
  }

  /**
   * Takes an int from 0 to 255, so it overloads View.setAlpha(float) and does not override it.
   */
  private void setAlpha(int alpha) {
    this.alphaValue = alpha;
  }

  private void setHue(float hue) {
    this.hsv[0] = hue;
  }

  private void setSat(float sat) {
    this.hsv[1] = sat;
  }

  private void setVal(float val) {
    this.hsv[2] = val;
  }

  /**
   * The colour's alpha, 0 to 255; View's own getAlpha stays the view's 0 to 1 opacity.
   */
  public float getAlphaValue() {
    return  this.alphaValue;
  }

  /**
   * HSVToColor returns an opaque colour. Masking with 0xFFFFFF drops that alpha so alphaValue can
   * replace it. For example, red with alpha 128 gives 0x80FF0000.
   */
  public int getColor() {
    return Color.HSVToColor(this.hsv) & 16777215 | this.alphaValue << 24;
  }

  /**
   * Scales by the screen's horizontal physical dpi over 160. For example, an xdpi of 320 turns 10
   * dp into 20 px.
   */
  public int dpToPx(int dp) {
    return Math.round(dp * (this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  protected void updateAlphaCursor() {
    // Inverse of the alpha touch mapping: 255 sits at the top. For example, with a height of 200,
    // alpha 51 puts the cursor at y = 160.
    float y = this.alphaBar.getMeasuredHeight() - this.getAlphaValue() * this.alphaBar.getMeasuredHeight() / 255.0F;
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.alphaCursor.getLayoutParams();
    // Each cursor is offset by half its own size so its centre lands on the point, and by the
    // container's padding.
    p.leftMargin = (int)((float)this.alphaBar.getLeft() - Math.floor((float)this.alphaCursor.getMeasuredWidth() / 2.0D) - (float)this.container.getPaddingLeft());
    p.topMargin = (int)((float)this.alphaBar.getTop() + y - Math.floor((float)this.alphaCursor.getMeasuredHeight() / 2.0D) - (float)this.container.getPaddingTop());
    this.alphaCursor.setLayoutParams(p);
  }

  protected void updateHueCursor() {
    // Inverse of the hue touch mapping. For example, with a height of 200, hue 90 gives y = 150.
    // Hue 0 would give the bottom, so it is moved to the top, where the touch mapping also
    // produces 0.
    float y = this.hueBar.getMeasuredHeight() - this.getHue() * this.hueBar.getMeasuredHeight() / 360.0F;
    if (y == this.hueBar.getMeasuredHeight()) {
      y = 0f;
    }

    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.hueCursor.getLayoutParams();
    p.leftMargin = (int)((float)this.hueBar.getLeft() - Math.floor((float)this.hueCursor.getMeasuredWidth() / 2.0D) - (float)this.container.getPaddingLeft());
    p.topMargin = (int)((float)this.hueBar.getTop() + y - Math.floor((float)this.hueCursor.getMeasuredHeight() / 2.0D) - (float)this.container.getPaddingTop());
    this.hueCursor.setLayoutParams(p);
  }

  protected void updateSatValCursor() {
    // Saturation runs left to right, and value runs top (1) to bottom (0), matching the square's
    // touch mapping.
    float x = this.getSat() * this.satValSquare.getMeasuredWidth();
    float y = (1f - this.getVal()) * this.satValSquare.getMeasuredHeight();
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.satValCursor.getLayoutParams();
    p.leftMargin = (int)((float)this.satValSquare.getLeft() + x - Math.floor((float)this.satValCursor.getMeasuredWidth() / 2.0D) - (float)this.container.getPaddingLeft());
    p.topMargin = (int)((float)this.satValSquare.getTop() + y - Math.floor((float)this.satValCursor.getMeasuredHeight() / 2.0D) - (float)this.container.getPaddingTop());
    this.satValCursor.setLayoutParams(p);
  }

  /**
   * The colour is recorded even without a listener, so the clickToSelect release checks still
   * compare against what was last selected.
   */
  void dispatchColorChanged() {
    this.lastSelectedColor = this.getColor();
    if (this.listener != null) {
      this.listener.onColorChanged(this.getColor());
    }
  }

  /**
   * Does not dispatch and does not update lastSelectedColor. A later release that leaves this
   * colour unchanged can still dispatch it if it differs from the last one sent.
   */
  public void setColor(int color) {
    if (!this.supportsAlpha) {
      color = color | 0xff000000;
    }

    Color.colorToHSV(color, this.hsv);
    this.alphaValue = Color.alpha(color);
    this.satValSquare.setHue(this.getHue());
    // Cursors are placed from the current measured sizes. Before the first layout, the global
    // layout listener places them again.
    this.updateSatValCursor();
    this.updateHueCursor();
    // With alpha off, the alpha cursor and gradient are left as they are.
    if (this.supportsAlpha) {
      this.updateAlphaGradient();
      this.updateAlphaCursor();
    }

    this.colorPreview.setBackgroundColor(this.getColor());
  }

  public void setColorIndicator(boolean colorIndicatorVisible) {
    if (colorIndicatorVisible != this.colorIndicatorVisible) {
      this.colorIndicatorVisible = colorIndicatorVisible;
      // INVISIBLE keeps the preview's space, so the layout does not shift when it is hidden.
      this.colorPreview.setVisibility(colorIndicatorVisible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Casts this view's layout params to RelativeLayout.LayoutParams, so the control must sit in a
   * RelativeLayout. The square and bars get the height minus 20 dp. For example, 300 px with 20 dp
   * = 40 px leaves 260 px.
   */
  public void setHeight(int height) {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
    layoutParams.height = height;
    this.setLayoutParams(layoutParams);
    int mh = height - this.dpToPx(20);
    ViewGroup.LayoutParams p = this.alphaBarView.getLayoutParams();
    p.height = mh;
    this.alphaBarView.setLayoutParams(p);
    p = this.alphaBar.getLayoutParams();
    p.height = mh;
    this.alphaBar.setLayoutParams(p);
    p = this.satValSquare.getLayoutParams();
    p.height = mh;
    this.satValSquare.setLayoutParams(p);
    p = this.hueBar.getLayoutParams();
    p.height = mh;
    this.hueBar.setLayoutParams(p);
  }

  public void setSupportsAlpha(boolean supportsAlpha) {
    if (supportsAlpha != this.supportsAlpha) {
      this.supportsAlpha = supportsAlpha;
      this.alphaBarView.setVisibility(this.supportsAlpha ? View.VISIBLE : GONE);
      this.alphaCursor.setVisibility(this.supportsAlpha ? View.VISIBLE : GONE);
      this.alphaBar.setVisibility(this.supportsAlpha ? View.VISIBLE : GONE);
      // Reapplies the current width so the columns are divided again for the new mode. getWidth is
      // 0 before the first layout.
      this.setWidth(this.getWidth());
    }
  }

  public void setWidth(int width) {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
    layoutParams.width = width;
    this.setLayoutParams(layoutParams);
    // Fractions of the width left after 10 dp. With alpha, 0.75 + 2 × (3/32 + 1/32) = 1. Without,
    // 6/7 + 3/28 + 1/28 = 1. For example, 310 px with alpha gives a 232 px square, 29 px bars and
    // 9 px margins.
    width -= this.dpToPx(10);
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.satValSquare.getLayoutParams();
    p.width = (int)(width * (this.supportsAlpha ? 0.75F : 6.0F / 7.0F));
    this.satValSquare.setLayoutParams(p);
    p = (RelativeLayout.LayoutParams)this.hueBar.getLayoutParams();
    p.width = (int)(width * (this.supportsAlpha ? 0.09375F : 0.107142855F));
    p.leftMargin = (int)(width * (this.supportsAlpha ? 0.03125F : 0.035714287F));
    this.hueBar.setLayoutParams(p);
    p = (RelativeLayout.LayoutParams) this.alphaBarView.getLayoutParams();
    p.width = (int)(width * (this.supportsAlpha ? 0.09375F : 0.107142855F));
    p.leftMargin = (int)(width * (this.supportsAlpha ? 0.03125F : 0.035714287F));
    this.alphaBarView.setLayoutParams(p);
    p = (RelativeLayout.LayoutParams)this.alphaBar.getLayoutParams();
    p.width = (int)(width * (this.supportsAlpha ? 0.09375F : 0.107142855F));
    p.leftMargin = (int)(width * (this.supportsAlpha ? 0.03125F : 0.035714287F));
    this.alphaBar.setLayoutParams(p);
    // Posted so the cursors and preview are set after the new sizes have taken effect in layout,
    // since they read measured and laid-out sizes.
    this.post(new Runnable() {
      @Override
      public void run() {
        AmbilWarnaControl.this.updateHueCursor();
        AmbilWarnaControl.this.updateAlphaCursor();
        AmbilWarnaControl.this.updateSatValCursor();
        ViewGroup.LayoutParams p = AmbilWarnaControl.this.colorPreview.getLayoutParams();
        // The preview spans the square, the hue bar and its margin, plus the alpha bar and its
        // margin when alpha is shown.
        p.width = AmbilWarnaControl.this.satValSquare.getWidth() + ((RelativeLayout.LayoutParams)AmbilWarnaControl.this.hueBar.getLayoutParams()).leftMargin + AmbilWarnaControl.this.hueBar.getWidth() + (AmbilWarnaControl.this.supportsAlpha ? ((RelativeLayout.LayoutParams)AmbilWarnaControl.this.alphaBarView.getLayoutParams()).leftMargin + AmbilWarnaControl.this.alphaBarView.getWidth() : 0);
        AmbilWarnaControl.this.colorPreview.setLayoutParams(p);
      }
    });
  }
}
