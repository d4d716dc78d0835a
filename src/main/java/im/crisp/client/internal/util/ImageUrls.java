/*
 * Builds URLs on one image service base: avatar URLs from avatar type, id, size and encoded name,
 * and resize or original proxy URLs that carry a source URL as an encoded query parameter. It also
 * rejects images too small to show and, among drawables, GIF drawables.
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ImageUrls {

    private static final String BASE_URL = "https://images.example";
    private static final String UTF8 = StandardCharsets.UTF_8.name();
    private static final int AVATAR_SIZE = 200;
    private static final String UNKNOWN = "unknown";

    public enum AvatarType {
        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        private final String value;

        AvatarType(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }

    @NonNull
    public static String getAvatarUrl(@NonNull AvatarType type, @NonNull String id, @Nullable String name) {
        return getAvatarUrl(type, id, name, AVATAR_SIZE);
    }

    @NonNull
    public static String getAvatarUrl(@NonNull AvatarType type, @NonNull String id, @Nullable String name, int size) {
        // Kept when the name is null or encoding fails; e.g. a null name ends the URL with
        // ?avatar=unknown.
        String encodedName = UNKNOWN;
        if (name != null) {
            try {
                // Form encoding turns spaces into '+', so the name "a b" becomes a+b.
                encodedName = URLEncoder.encode(name, UTF8);
            } catch (UnsupportedEncodingException e) {
                // Keep the fallback name.
            }
        }
        // The id and size go in unencoded; e.g. VISITOR, id abc, size 200 gives
        // /avatar/visitor/abc/200/.
        return BASE_URL + "/avatar/" + type.getValue() + "/" + id + "/" + size + "/?avatar=" + encodedName;
    }

    @NonNull
    public static String resizeUrl(@NonNull String url, int width, int height) {
        try {
            String encodedUrl = URLEncoder.encode(url, UTF8);
            return BASE_URL + "/process/resize/?url=" + encodedUrl + "&width=" + width + "&height=" + height;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this branch is not expected to run; it would return
            // the source URL unwrapped.
            return url;
        }
    }

    @NonNull
    public static String originalUrl(@NonNull String url) {
        try {
            // Encoded as in resizeUrl, so the source URL's own query and fragment stay part of it.
            return BASE_URL + "/process/original/?url=" + URLEncoder.encode(url, UTF8);
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public static boolean isValidDrawable(@NonNull Drawable drawable) {
        // A side of 1 px or less fails, including the -1 a drawable reports when it has no
        // intrinsic size.
        return !(drawable instanceof GifDrawable) && drawable.getIntrinsicHeight() > 1 && drawable.getIntrinsicWidth() > 1;
    }

    public static boolean isValidBitmap(@NonNull Bitmap bitmap) {
        return bitmap.getHeight() > 1 && bitmap.getWidth() > 1;
    }
}
