// A small working replacement of androidx's AppCompatResources over the platform's resources (androidx.appcompat is not served here).
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    /**
     * Loads the drawable with the context's theme, as the platform does.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        // Platform load only, without androidx's own tinting.
        return context.getDrawable(resId);
    }
}
