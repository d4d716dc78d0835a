package im.crisp.client.internal.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.outgoing.StorageSyncUpdateEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Dates, identifiers and device facts the SDK sends or shows.
 */
public final class DateConstants {

    /**
     * Date of the messages pinned first in the conversation (the welcome message); it gets no
     * date header.
     */
    public static final Date HEADERLESS_DATE = new Date(0L);

    /**
     * Date of the messages pinned last in the conversation (the typing placeholder); it gets no
     * date header.
     */
    public static final Date HEADERLESS_DATE_LAST = new Date(Long.MAX_VALUE);

    /**
     * Suffix of the FileProvider authority declared by the SDK manifest
     * ({@code ${applicationId}.crisp.fileprovider}).
     */
    private static final String AUTHORITY_SUFFIX = ".crisp.fileprovider";

    /**
     * @return The device locales, in order of preference, as language tags (for example "en-US").
     */
    @NonNull
    public static List<String> getLocales() {
        return getLocales(false);
    }

    /**
     * @param languageOnly Give the language codes only (for example "en"), without duplicates.
     * @return The device locales, in order of preference.
     */
    @NonNull
    public static List<String> getLocales(boolean languageOnly) {
        // getAdjustedDefault moves the default locale to the front, so a locale the app sets
        // outranks the rest of the system list.
        LocaleListCompat locales = LocaleListCompat.getAdjustedDefault();
        List<String> codes = new ArrayList<>(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            // Null entries are skipped, so the result can be shorter than locales.size().
            if (locale == null) {
                continue;
            }
            String code = languageOnly ? locale.getLanguage() : locale.toLanguageTag();
            // Empty codes are dropped. With languageOnly, "en-US" and "en-GB" both give "en",
            // which is kept once at the first one's position.
            if (!code.isEmpty() && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * @return The offset of the device time zone now, in minutes, counted as in JavaScript's
     * Date.getTimezoneOffset: UTC minus local time (-120 for UTC+2).
     */
    public static int getTimezoneOffset() {
        // The offset at the current instant includes daylight saving, so the value can change
        // within a year. UTC+5:30 gives -19,800,000 ms / 60,000 = -330.
        return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
    }

    /**
     * @return The user agent of the device's HTTP stack.
     */
    @Nullable
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * @return The label of the app.
     */
    @NonNull
    public static String getAppName(@NonNull Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return The authority of the FileProvider sharing the photos taken with the camera.
     */
    @NonNull
    public static String getAuthority(@NonNull Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * @return A new identifier of a storage sync request.
     */
    @NonNull
    public static String generateRay(@NonNull StorageSyncUpdateEvent.SyncType syncType) {
        // The sync type's value, a colon, then a random UUID, so requests of the same type still
        // get distinct identifiers.
        return syncType.getValue() + ':' + UUID.randomUUID();
    }

    /**
     * @return The fingerprint of a message sent at this date: its time in milliseconds, which is
     * also its identifier in the cache.
     */
    public static long toFingerprint(@NonNull Date date) {
        // Any date from 1970 on gives 0 or more, so it stays clear of the reserved negative
        // fingerprints.
        return date.getTime();
    }

    /**
     * A message the SDK shows by itself (welcome, typing, prompts, at the reserved negative
     * fingerprints) lives only on this device: it is never replayed to the server nor counted as
     * a reply.
     */
    public static boolean hasReservedFingerprint(@NonNull ChatMessage message) {
        return message.getFingerprint() < 0;
    }
}
