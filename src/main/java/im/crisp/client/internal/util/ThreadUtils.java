package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Utility class for simplifying typical concurrent operations
 */
public final class ThreadUtils {

    /**
     * Handler which is used for posting {@link Runnable}
     */
    private static final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    /**
     * Single thread {@link ExecutorService} which is used for submitting {@link Runnable} for execution, strongly ordered and executed one after one
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Separate single thread {@link ExecutorService} which is used for submitting {@link Runnable} for background execution
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cached thread pool {@link ExecutorService} which is used for submitting {@link Runnable} for execution, not consuming resources when no operations are proceeded
     */
    private static final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    /**
     * Method which is responsible for posting {@link Runnable} to {@link #mainHandler} which is bound to {@link Looper#getMainLooper()}
     *
     * @param runnable {@link Runnable} to post
     * @return <i>true</i> if item was added successfully, <i>false</i> otherwise
     */
    public static boolean postToMain(@NonNull final Runnable runnable) {
        // The handler is created as async, so posted messages are not held back by sync barriers,
        // such as those set during layout and draw.
        return mainHandler.post(runnable);
    }

    /**
     * Method which is responsible for posting {@link Runnable} on UI thread which will be executed after <i>delayMillis</i> time
     *
     * @param runnable    {@link Runnable} to post
     * @param delayMillis Milliseconds to keep the runnable from running in the future in {@link Handler} thread using the {@link SystemClock#uptimeMillis} clock
     * @return <i>true</i> if item was added successfully, <i>false</i> otherwise
     */
    public static boolean postToMainDelayed(@NonNull final Runnable runnable, final long delayMillis) {
        // The delay is measured in uptime, so time spent in deep sleep does not count toward it.
        return mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Method which is responsible for submitting passed in {@link Runnable} to single-thread executor {@link #singleThreadExecutor}
     *
     * @param runnable {@link Runnable} to execute
     * @return {@link Future} object for managing submitted task
     */
    public static Future<?> submitToSingleThread(@NonNull final Runnable runnable) {
        // Tasks submitted here run strictly in submission order. A task that blocks stalls every
        // task queued after it.
        return singleThreadExecutor.submit(runnable);
    }

    /**
     * Method which is responsible for submitting passed in {@link Runnable} to background executor {@link #backgroundExecutor}
     *
     * @param runnable {@link Runnable} to submit to execute
     * @return {@link Future} object for managing submitted task
     */
    public static Future<?> submitToBackgroundThread(@NonNull final Runnable runnable) {
        // This is a separate single thread, so work submitted here never waits behind the
        // singleThreadExecutor queue, and the reverse is also true.
        return backgroundExecutor.submit(runnable);
    }

    /**
     * Method which is responsible for submitting passed in {@link Runnable} to cached thread pool executor {@link #cachedExecutor}
     *
     * @param runnable {@link Runnable} to execute
     * @return {@link Future} object for managing submitted task
     */
    public static Future<?> submitToCachedPool(@NonNull final Runnable runnable) {
        // The cached pool creates threads without any bound, so a burst of blocking tasks spawns
        // one thread for each.
        return cachedExecutor.submit(runnable);
    }
}
