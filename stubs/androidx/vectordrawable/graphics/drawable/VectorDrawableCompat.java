// A small working replacement of androidx's VectorDrawableCompat over the platform's resources (androidx.vectordrawable is not served here).
package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws the drawable that the platform loads for a vector resource.
 */
public class VectorDrawableCompat extends Drawable {

    /**
     * Tint calls never reach this drawable, so tinting does nothing here; androidx's class passes
     * them on.
     */
    private final Drawable delegate;

    private VectorDrawableCompat(Drawable delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the drawable with the given theme; null when it cannot be loaded.
     */
    @Nullable
    public static VectorDrawableCompat create(@NonNull Resources res, @DrawableRes int resId, @Nullable Resources.Theme theme) {
        try {
            Drawable drawable = res.getDrawable(resId, theme);
            return drawable == null ? null : new VectorDrawableCompat(drawable);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        delegate.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return delegate.getOpacity();
    }
}
