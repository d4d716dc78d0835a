package im.crisp.client.internal.chat;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import im.crisp.client.internal.util.ResourceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A smiley of the smiley picker. Its image is the drawable resource named
 * "crisp_sdk_smiley_" + name, and picking it inserts its emoji into the compose box.
 */
public enum ChatEvent {
    /**
     * Each name is the suffix of its drawable, and the constants' order is the picker's order.
     * Renaming one makes getDrawableResId return 0 unless the drawable is renamed too.
     */
    SMILE("smile", "\uD83D\uDE42"),
    GRIN("grin", "\uD83D\uDE00"),
    LAUGH("laugh", "\uD83D\uDE02"),
    WINK("wink", "\uD83D\uDE09"),
    BLUSH("blush", "\uD83D\uDE0A"),
    HEART_EYES("heart_eyes", "\uD83D\uDE0D"),
    TONGUE("tongue", "\uD83D\uDE1B"),
    COOL("cool", "\uD83D\uDE0E"),
    THINKING("thinking", "\uD83E\uDD14"),
    NEUTRAL("neutral", "\uD83D\uDE10"),
    SURPRISED("surprised", "\uD83D\uDE2E"),
    SAD("sad", "\uD83D\uDE22"),
    ANGRY("angry", "\uD83D\uDE20"),
    THUMBS_UP("thumbs_up", "\uD83D\uDC4D"),
    CLAP("clap", "\uD83D\uDC4F"),
    HEART("heart", "\u2764\uFE0F");

    private static final String DRAWABLE_PREFIX = "crisp_sdk_smiley_";

    /**
     * The list is built once, since values() hands out a new array on every call. It cannot be
     * changed, so no caller can reorder the picker for the others.
     */
    private static final List<ChatEvent> LIST = Collections.unmodifiableList(Arrays.asList(values()));

    @NonNull
    private final String name;
    @NonNull
    private final String emoji;

    ChatEvent(@NonNull String name, @NonNull String emoji) {
        this.name = name;
        this.emoji = emoji;
    }

    /**
     * @return every smiley, in the order the picker shows them.
     */
    @NonNull
    public static List<ChatEvent> getList() {
        return LIST;
    }

    /**
     * @return the id of the drawable "crisp_sdk_smiley_" + name, or 0 if the app has none.
     */
    @DrawableRes
    public int getDrawableResId(@NonNull Context context) {
        return ResourceUtils.getDrawableId(context, DRAWABLE_PREFIX + name);
    }

    /**
     * @return the text the compose box inserts for this smiley.
     */
    @NonNull
    public String toText() {
        return emoji;
    }
}
