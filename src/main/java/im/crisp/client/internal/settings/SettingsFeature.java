/*
 * Pairs each feature constant with a URN string and a display label, and parcels a constant as
 * that URN, which CREATOR reads back through fromValue.
 */
package im.crisp.client.internal.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum SettingsFeature implements Parcelable {
    CUSTOMIZATION("urn:crisp.im:customization:0"),
    DEBRANDING("urn:crisp.im:debranding:0");
    public static final Creator<SettingsFeature> CREATOR = new Creator<SettingsFeature>() {
        @Override
        public SettingsFeature createFromParcel(Parcel in) {
            // An unknown or null string read from the parcel yields null rather than an exception.
            return SettingsFeature.fromValue(in.readString());
        }

        @Override
        public SettingsFeature[] newArray(int size) {
            return new SettingsFeature[size];
        }
    };
    private final String value;

    SettingsFeature(@NonNull String value) {
        this.value = value;
    }

    @Nullable
    public static SettingsFeature fromValue(@NonNull String value) {
        // Linear scan with exact, case-sensitive matching; "urn:crisp.im:debranding:0" returns
        // DEBRANDING, and any other version suffix returns null.
        for (SettingsFeature feature : values()) {
            if (feature.getValue().equals(value)) {
                return feature;
            }
        }
        return null;
    }

    @NonNull
    public final String getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives a human-readable label; the default branch returns the raw URN only for constants
        // not listed here.
        switch (this) {
            case CUSTOMIZATION:
                return "Customization";
            case DEBRANDING:
                return "De-branding";
            default:
                return getValue();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(value);
    }
}
