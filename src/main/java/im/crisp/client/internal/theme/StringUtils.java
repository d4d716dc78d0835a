package im.crisp.client.internal.theme;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for string formatting
 */
public final class StringUtils {

    private static final String spacesRegex = " +";
    private static final String tabsRegex = "\\t+";
    private static final Pattern newlinesPattern = Pattern.compile("\\n+");

    /**
     * Applies a single underline formatting to a specified string
     *
     * @param text The source string to be formatted
     * @return a new instance of {@link SpannableString} to be subsequently consumed by a {@link
     * android.text.Spanned Spanned}-compatible target view like {@link android.widget.TextView}
     */
    @Nullable
    public static SpannableString underlineText(@Nullable String text) {
        if (text == null) {
            return null;
        }
        SpannableString underlined = new SpannableString(text);
        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
        return underlined;
    }

    /**
     * Strips down all unnecessary newlines
     *
     * <p></p>
     * Summary of algorithm:
     * <p>Trim the string and
     * squash multiple spaces and tabs down into one space.
     * <p>
     * Then squash multiple newlines down into either one newline or two newlines
     */
    @NonNull
    public static String normalizeNewlines(@NonNull String string) {
        // Runs of spaces and of tabs each become one space; mixed runs such as " \t " still leave
        // spaces on both sides of the tab replacement.
        string = string.trim()
                .replaceAll(spacesRegex, " ")
                .replaceAll(tabsRegex, " ");

        Matcher matcher = newlinesPattern.matcher(string);
        StringBuilder normalized = new StringBuilder();
        int index = 0;

        // Each newline run becomes one newline if it has length 1 and two otherwise, so
        // "a\n\n\n\nb" becomes "a\n\nb".
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int sequenceLength = end - start;

            normalized.append(string, index, start);
            String newlines = sequenceLength >= 2 ? "\n\n" : "\n";
            normalized.append(newlines);

            index = end;
        }

        // Appends whatever follows the last newline run, or the whole string when there is none.
        normalized.append(string.substring(index));

        return normalized.toString();
    }

    /**
     * Takes a first name from {@code name}
     *
     * @param context The Context the view is running in
     * @param name    The full name to take the first name from for formatting
     * @return the first name if possible, or a default one
     */
    @NonNull
    public static String getFirstNameOrDefault(@NonNull Context context,
                                               @Nullable String name) {
        String defaultFirstName = context.getString(R.string.crisp_sdk_operator_firstname_default);
        if (name == null) {
            return defaultFirstName;
        }

        // A name made entirely of spaces gives a zero-length array; an empty name, or one that
        // starts with a space, an empty first element.
        String[] nameSeparated = name.split(" ");
        if (nameSeparated.length == 0 || nameSeparated[0].isEmpty()) {
            return defaultFirstName;
        }

        return nameSeparated[0];
    }

    /**
     * Converts a string representation to an associated URL descriptor
     *
     * @param url The string representation of the URL
     * @return a URL describing the passed {@code url}, or {@code null} has the <var>url</var> is
     * ill-formed, possibly due to an unknown or unsupported protocol required for URL parsing
     */
    @Nullable
    public static URL toUrl(@Nullable String url) {
        try {
            // A null url also throws MalformedURLException here, so it is logged and null is
            // returned.
            return new URL(url);
        } catch (MalformedURLException e) {
            Crisp.logError("Crisp", e);
        }

        return null;
    }

    /**
     * Formats a duration as minutes and zero-padded seconds (M:SS)
     *
     * @param time The duration, in seconds
     * @return a string representing the formatted <var>time</var>
     */
    @NonNull
    public static String formatDuration(long time) {
        long seconds = time % 60;
        // The capacity of 4 fits M:SS; longer durations simply grow the builder, e.g. 754 seconds
        // gives "12:34".
        StringBuilder duration = new StringBuilder(4)
                .append(time / 60)
                .append(':');

        // Pads single-digit seconds, so 65 becomes "1:05"; negative input yields a negative
        // seconds part and no padding.
        if (seconds < 10) {
            duration.append('0');
        }

        duration.append(seconds);
        return duration.toString();
    }

    /**
     * Checks whether the provided {@code email} string is an email
     *
     * @param email The string to be analyzed
     * @return {@code true} if {@code email} is a Java {@code java.util.String} that represents an
     * email; {@code false} otherwise
     */
    public static boolean isEmail(@Nullable String email) {
        // Matching is against the whole string, so surrounding whitespace makes it fail.
        return email != null &&
                android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks whether the provided {@code phone} string is a phone number
     *
     * @param phone The string to be analyzed
     * @return {@code true} if {@code phone} is a Java {@code java.util.String} that represents a
     * phone number; {@code false} otherwise
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isPhone(@Nullable String phone) {
        return phone != null &&
                android.util.Patterns.PHONE.matcher(phone).matches();
    }
}
