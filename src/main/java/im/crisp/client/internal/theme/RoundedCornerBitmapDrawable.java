/*
 * Paints a drawable's bitmap through a shader into a path with 12 dp rounded top corners and
 * square bottom corners; beyond the bitmap's size the shader extends it by the given tile mode.
 */
package im.crisp.client.internal.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.util.ResourceUtils;

/**
 * Draws the bitmap of a drawable through a {@link BitmapShader}, with rounded top corners
 */
public final class RoundedCornerBitmapDrawable extends Drawable {

  /**
   * Eight x/y radius pairs for top-left, top-right, bottom-right and bottom-left, built once from
   * the first context's density and shared by all instances.
   */
  private static float[] cornerRadii;

  private final Paint paint;

  private final RectF bounds = new RectF();

  public RoundedCornerBitmapDrawable(
      @NonNull Context context, @NonNull Drawable icon, @NonNull Shader.TileMode tileMode) {
    if (cornerRadii == null) {
      final int radiusDp = 12;
      final float radius = ResourceUtils.dpToPx(context, radiusDp);

      float[] corners = new float[8];
      // Top-left corner
      corners[0] = radius;
      corners[1] = radius;
      // Top-right corner
      corners[2] = radius;
      corners[3] = radius;
      // Bottom-right and bottom-left corners stay square
      corners[4] = 0.0f;
      corners[5] = 0.0f;
      corners[6] = 0.0f;
      corners[7] = 0.0f;

      cornerRadii = corners;
    }

    paint = new Paint();
    // The same tile mode applies on both axes.
    paint.setShader(new BitmapShader(toBitmap(icon), tileMode, tileMode));
  }

  /**
   * A BitmapDrawable gives its own bitmap directly. Any other drawable is drawn once into a new
   * ARGB_8888 bitmap at its intrinsic size, which must be positive because createBitmap rejects
   * sizes of zero or less. This also changes the passed icon's bounds.
   */
  private static Bitmap toBitmap(@NonNull Drawable icon) {
    if (icon instanceof BitmapDrawable) {
      return ((BitmapDrawable) icon).getBitmap();
    }

    @SuppressWarnings("DataFlowIssue")
    Bitmap bitmap =
        Bitmap.createBitmap(
            icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);
    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    icon.draw(canvas);

    return bitmap;
  }

  @Override
  protected void onBoundsChange(@NonNull Rect bounds) {
    super.onBoundsChange(bounds);
    // Only the size is kept; the path always starts at 0,0, the same origin the shader's bitmap
    // starts from.
    this.bounds.set(0.0f, 0.0f, bounds.width(), bounds.height());
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    Path path = new Path();
    path.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
    canvas.drawPath(path, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    // Translucent because the rounded corners leave transparent pixels.
    return PixelFormat.TRANSLUCENT;
  }
}
