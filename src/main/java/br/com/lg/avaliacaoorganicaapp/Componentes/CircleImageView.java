/*
 * Shows its image cropped to a circle, with an optional ring border. Each image setter converts
 * the drawable to a Bitmap and calls updateShader. updateShader builds a clamped BitmapShader and
 * sizes the image circle and the border ring from the view size, then updateShaderMatrix scales
 * and centres the bitmap in the manner of a centre crop. onDraw paints the shader-filled circle
 * and, when the border width is nonzero, a stroked circle over it. ImageView's constructor can
 * call the overridden setters before this class is ready, so updateShader defers its work through
 * ready and pendingSetup until initialize runs.
 */
package br.com.lg.avaliacaoorganicaapp.Componentes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import lib.feedback.shared.core.R;

public class CircleImageView extends AppCompatImageView {

  /**
   * getScaleType always reports this value and setScaleType rejects any other, because the shader
   * matrix does its own centre crop.
   */
  private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
  private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

  private final RectF imageRect = new RectF();
  private final RectF viewRect = new RectF();
  private final Matrix shaderMatrix = new Matrix();
  private final Paint imagePaint = new Paint();
  private final Paint borderPaint = new Paint();
  private ColorFilter colorFilter;
  private int borderColor = Color.BLACK;
  private int borderWidth = 0;
  private Bitmap bitmap;
  private BitmapShader shader;
  private int bitmapWidth;
  private int bitmapHeight;
  /**
   * Radius of the filled image circle, recomputed in updateShader from the view size and border
   * width.
   */
  private float imageRadius;
  /**
   * Radius of the centre line of the border stroke, recomputed together with imageRadius.
   */
  private float borderRadius;
  /**
   * Set to true in initialize. Until then, updateShader only raises pendingSetup so that
   * initialize can run the setup once.
   */
  private boolean ready;
  private boolean pendingSetup;

  public CircleImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CircleImageView(final Context context, final AttributeSet attrs,
                         final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.CircleImageView, defStyle, 0);
    // Border width in pixels from the layout; the default of 0 means no ring is drawn.
    borderWidth = typedArray.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
    borderColor = typedArray.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK);
    typedArray.recycle();
    initialize();
  }

  /**
   * A BitmapDrawable gives back its own bitmap. Any other drawable is rendered into a new
   * ARGB_8888 bitmap at its intrinsic size. A ColorDrawable has no intrinsic size, so it gets a
   * 2x2 bitmap, and the clamped shader spreads that colour over the whole circle. Running out of
   * memory returns null, which leaves updateShader with nothing to build.
   */
  private Bitmap toBitmap(final Drawable drawable) {
    if (drawable == null) {
      return null;
    } else if (drawable instanceof BitmapDrawable) {
      return ((BitmapDrawable) drawable).getBitmap();
    }

    try {
      Bitmap bitmap;

      if (drawable instanceof ColorDrawable) {
        bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
      } else {
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), BITMAP_CONFIG);
      }

      final Canvas canvas = new Canvas(bitmap);
      // The bounds must cover the new canvas, or the drawable would paint within whatever bounds
      // it held before.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;
    } catch (final OutOfMemoryError e) {
      return null;
    }
  }

  private void initialize() {
    // This calls the superclass directly because the overridden setScaleType passes nothing on to
    // it.
    super.setScaleType(DEFAULT_SCALE_TYPE);
    ready = true;

    if (pendingSetup) {
      // Runs the setup that a setter tried during the superclass constructor. The view size is
      // still 0 at that point, so onSizeChanged recomputes the geometry later.
      updateShader();
      pendingSetup = false;
    }
  }

  private void updateShader() {
    if (!ready) {
      pendingSetup = true;
      return;
    }

    // With no bitmap, the previous shader and radii are kept.
    if (bitmap == null) {
      return;
    }

    shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

    imagePaint.setAntiAlias(true);
    imagePaint.setShader(shader);

    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(borderColor);
    borderPaint.setStrokeWidth(borderWidth);

    bitmapHeight = bitmap.getHeight();
    bitmapWidth = bitmap.getWidth();

    viewRect.set(0, 0, getWidth(), getHeight());
    // The stroke is centred on its radius, so subtracting the width keeps the ring inside the
    // view. A 100x100 view with a 4 px border gives borderRadius 48, so the stroke spans 46 to 50.
    borderRadius = Math.min((viewRect.height() - borderWidth) / 2.0f,
            (viewRect.width() - borderWidth) / 2.0f);

    // The image area is inset by the full border width on every side. The same view gives a 92 px
    // square and an imageRadius of 46, which meets the inner edge of the ring.
    imageRect.set(borderWidth, borderWidth, viewRect.width()
            - borderWidth, viewRect.height() - borderWidth);
    imageRadius = Math
            .min(imageRect.height() / 2.0f, imageRect.width() / 2.0f);

    updateShaderMatrix();
    invalidate();
  }

  private void updateShaderMatrix() {
    float scale;
    float dx = 0;
    float dy = 0;

    shaderMatrix.set(null);

    // Compares aspect ratios by cross-multiplying. The test is true when the bitmap is relatively
    // wider than imageRect, so its height is matched and dx centres the overflow. A 400x200 bitmap
    // in a 100x100 area gives scale 0.5, a width of 200 px and dx -50, which crops both sides
    // equally.
    if (bitmapWidth * imageRect.height() > imageRect.width()
            * bitmapHeight) {
      scale = imageRect.height() / bitmapHeight;
      dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
    } else {
      scale = imageRect.width() / bitmapWidth;
      dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
    }

    shaderMatrix.setScale(scale, scale);
    // The offsets are rounded to whole pixels and shifted by the border width, because imageRect
    // starts at that inset and not at 0.
    shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth,
            (int) (dy + 0.5f) + borderWidth);

    // Needs the shader already built; it is only called from updateShader after the shader is
    // assigned.
    shader.setLocalMatrix(shaderMatrix);
  }

  public int getBorderColor() {
    return borderColor;
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  public ScaleType getScaleType() {
    return DEFAULT_SCALE_TYPE;
  }

  /**
   * Skips the superclass drawing entirely. The circle centre uses integer division of the view
   * size.
   */
  protected void onDraw(final Canvas canvas) {
    if (getDrawable() == null) {
      return;
    }

    canvas.drawCircle(getWidth() / 2, getHeight() / 2, imageRadius,
            imagePaint);
    // A zero width skips the ring. borderPaint uses stroke style, so only an outline is drawn.
    if (borderWidth != 0) {
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius,
              borderPaint);
    }
  }

  protected void onSizeChanged(final int w, final int h, final int oldw,
                               final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The view size is only known from this point on, so the radii and matrix are recomputed on
    // every resize.
    updateShader();
  }

  public void setAdjustViewBounds(final boolean adjustViewBounds) {
    // Only false is accepted, and it changes nothing.
    if (adjustViewBounds) {
      throw new IllegalArgumentException("adjustViewBounds not supported.");
    }
  }

  public void setBorderColor(final int borderColor) {
    // A colour change needs no new geometry, so only the paint is updated and the view redrawn.
    if (borderColor == this.borderColor) {
      return;
    }

    this.borderColor = borderColor;
    borderPaint.setColor(this.borderColor);
    invalidate();
  }

  public void setBorderWidth(final int borderWidth) {
    if (borderWidth == this.borderWidth) {
      return;
    }

    this.borderWidth = borderWidth;
    // The width affects both radii and the image inset, so the full setup runs again.
    updateShader();
  }

  public void setColorFilter(final ColorFilter cf) {
    // Filters are compared by reference and applied only to the image paint, so the border colour
    // is not affected.
    if (cf == colorFilter) {
      return;
    }

    colorFilter = cf;
    imagePaint.setColorFilter(colorFilter);
    invalidate();
  }

  public void setImageBitmap(final Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    this.bitmap = bitmap;
    updateShader();
  }

  public void setImageDrawable(final Drawable drawable) {
    super.setImageDrawable(drawable);
    // The superclass is set first so that getDrawable and onDraw's null check see the new
    // drawable.
    bitmap = this.toBitmap(drawable);
    updateShader();
  }

  public void setImageResource(final int resId) {
    super.setImageResource(resId);
    // The superclass resolves the resource, and the result is read back through getDrawable;
    // setImageURI below follows the same path.
    bitmap = this.toBitmap(getDrawable());
    updateShader();
  }

  public void setImageURI(final Uri uri) {
    super.setImageURI(uri);
    bitmap = this.toBitmap(getDrawable());
    updateShader();
  }

  public void setScaleType(final ScaleType scaleType) {
    // Passing CENTER_CROP is accepted and does nothing, since initialize already set it.
    if (scaleType != DEFAULT_SCALE_TYPE) {
      throw new IllegalArgumentException(
              String.format("ScaleType %s not supported.", scaleType));
    }
  }
}
