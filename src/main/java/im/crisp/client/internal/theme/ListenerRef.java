package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a listener. Two references are equal when they hold the same listener, so a
 * listener list can find, skip or remove a listener through a new reference to it. References
 * whose listener has been collected are equal to each other.
 */
public final class ListenerRef<T> extends WeakReference<T> {

    public ListenerRef(@NonNull T referent) {
        super(referent);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof ListenerRef)) return false;
        // Compares the listeners by identity, not with their equals.
        return get() == ((ListenerRef<?>) o).get();
    }

    @Override
    public int hashCode() {
        // identityHashCode(null) is 0, so all collected references hash alike, which matches
        // equals.
        return System.identityHashCode(get());
    }
}
