package im.crisp.client.internal.theme;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;

public final class BundleUtils {

    /**
     * Reads a {@link Parcelable} of the given class from a bundle, on every API level.
     *
     * @return the value, or null if the key is absent or holds another class.
     */
    @Nullable
    public static <T extends Parcelable> T getParcelable(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> clazz) {
        // BundleCompat checks the class on every API level, so callers need no version branch.
        return BundleCompat.getParcelable(bundle, key, clazz);
    }
}
