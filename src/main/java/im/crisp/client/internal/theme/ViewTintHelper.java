/*
 * Tints a text field's cursor and a TextView's selection handles to one color. On Android 10 and
 * later it uses public setters and getters. On older versions it works through TextView's private
 * fields by reflection: it writes the cursor's drawable resource id, or replaces the editor's
 * handle drawables with tinted ones loaded from the handle resource ids. Reflection errors are
 * caught, and the tint is then not applied.
 */
package im.crisp.client.internal.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.ColorUtils;

import java.lang.reflect.Field;

/**
 * Tints text cursors and select handles, through reflection on older Android versions
 */
public final class ViewTintHelper {

    /**
     * Manipulates the default cursor color of a text field from a {@link TextInputLayout}
     *
     * @param inputLayout The associated text field
     * @param color       The color the manipulated cursor will be tinted in
     */
    @SuppressLint("DiscouragedPrivateApi")
    public static void tintCursor(@NonNull final TextInputLayout inputLayout,
                                  @ColorInt int color) {
        // This branch sets the cursor through a single-color state list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            inputLayout.setCursorColor(ColorUtils.singleColorStateList(color));
        } else {
            try {
                Field cursorRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorRes.setAccessible(true);
                // On this branch the cursor comes from that drawable resource and the color
                // argument is not read.
                cursorRes.set(inputLayout.getEditText(), R.drawable.crisp_sdk_textview_cursor);
            } catch (Throwable throwable) {
                // A missing field, denied access or a null edit text all end here and are logged.
                Crisp.logError("Crisp", throwable);
            }
        }
    }

    /**
     * Alters the default color of the select handle drawables by tinting them with a given color
     *
     * @param text  The text-enabled view to be manipulated
     * @param color The color the select handles will be tinted in
     */
    @SuppressLint("DiscouragedPrivateApi")
    public static void tintSelectHandles(@NonNull TextView text, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable newHandle;
            // Each of the three handles is tinted only when its getter returns a drawable.
            if ((newHandle = text.getTextSelectHandle()) != null) {
                newHandle.setTint(color);
            }

            if ((newHandle = text.getTextSelectHandleLeft()) != null) {
                newHandle.setTint(color);
            }

            if ((newHandle = text.getTextSelectHandleRight()) != null) {
                newHandle.setTint(color);
            }
        } else {
            try {
                final Context context = text.getContext();
                Field editor = TextView.class.getDeclaredField("mEditor");
                editor.setAccessible(true);
                // The editor object holds the handle drawables; if it is null, getClass throws and
                // the catch below skips all tinting.
                Object editorObj = editor.get(text);
                Class<?> clazz = editorObj.getClass();
                //noinspection SpellCheckingInspection
                Field handleRes = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
                handleRes.setAccessible(true);
                // The resource id is read from TextView itself, while the tinted drawable is
                // written into the editor's field.
                int mTextSelectHandleLeftRes = handleRes.getInt(text);

                // A null drawable makes setTint throw, which ends the remaining steps.
                Drawable handle = AppCompatResources.getDrawable(context, mTextSelectHandleLeftRes);
                handle.setTint(color);
                Field handleDrawable = clazz.getDeclaredField("mSelectHandleLeft");
                handleDrawable.setAccessible(true);
                // Steps run left, right, then center; a failure partway leaves earlier handles
                // tinted and the rest untouched.
                handleDrawable.set(editorObj, handle);

                //noinspection SpellCheckingInspection
                handleRes = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
                handleRes.setAccessible(true);
                int mTextSelectHandleRightRes = handleRes.getInt(text);

                handle = AppCompatResources.getDrawable(context, mTextSelectHandleRightRes);
                handle.setTint(color);
                handleDrawable = clazz.getDeclaredField("mSelectHandleRight");
                handleDrawable.setAccessible(true);
                handleDrawable.set(editorObj, handle);

                handleRes = TextView.class.getDeclaredField("mTextSelectHandleRes");
                handleRes.setAccessible(true);
                int mTextSelectHandleRes = handleRes.getInt(text);

                handle = AppCompatResources.getDrawable(context, mTextSelectHandleRes);
                handle.setTint(color);
                handleDrawable = clazz.getDeclaredField("mSelectHandleCenter");
                handleDrawable.setAccessible(true);
                // The center handle comes from mTextSelectHandleRes and goes into
                // mSelectHandleCenter.
                handleDrawable.set(editorObj, handle);
            } catch (Throwable ignored) {
            }
        }
    }
}
