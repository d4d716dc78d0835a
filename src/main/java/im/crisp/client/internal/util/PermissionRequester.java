package im.crisp.client.internal.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class which manages permission requests of {@link Fragment}s through {@link ActivityResultLauncher}
 */
public final class PermissionRequester {


    //region [CALLBACK]

    /**
     * Interface for object which is able to handle permission result
     */
    public interface PermissionCallback {

        /**
         * Method which is called when permission status/results are delivered.
         *
         * @param result Map with statuses
         */
        void onPermissionResult(@NonNull Map<String, Boolean> result);
    }

    //endregion [CALLBACK]


    //region [MANAGER]

    /**
     * Static field which stores instance of {@link PermissionRequester} for singleton mode of usage
     */
    private static PermissionRequester instance;

    /**
     * Static method which is responsible for lazy instantiation and, as long as for returning instance of {@link PermissionRequester} for singleton mode of usage
     *
     * @return {@link PermissionRequester} instance
     */
    public static PermissionRequester getInstance() {
        // Lazy creation is not synchronized, so two threads calling this at the same time for the
        // first time can each build their own instance. Callers are expected to reach it from the
        // main thread.
        if (instance == null) {
            instance = new PermissionRequester();
        }

        return instance;
    }

    //endregion [MANAGER]


    //region [REQUESTS]

    /**
     * Class which encapsulates all data necessary for managing multiple permission requests
     */
    private static final class PermissionRequest {

        /**
         * Storage of {@link ActivityResultLauncher} for current {@link PermissionRequest}
         */
        @NonNull
        private final ActivityResultLauncher<String[]> launcher;

        /**
         * Storage of {@link Fragment} for current {@link PermissionRequest}
         */
        @NonNull
        private final WeakReference<Fragment> fragmentRef;

        /**
         * Storage of requested permissions for current {@link PermissionRequest}
         */
        @Nullable
        private String[] requestedPermissions;

        /**
         * Storage of {@link PermissionCallback} for current {@link PermissionRequest}
         */
        @Nullable
        private WeakReference<PermissionCallback> callbackRef;

        /**
         * Constructor which initializes an object for managing incoming permission requests
         *
         * @param fragment Host {@link Fragment}
         */
        private PermissionRequest(@NonNull final Fragment fragment) {

            // Only a weak reference to the fragment is kept, so this list never keeps a destroyed
            // fragment alive. Once it is collected, findRequest and unregister can no longer match
            // this entry.
            this.fragmentRef = new WeakReference<>(fragment);
            // registerForActivityResult must run before the fragment is created, so register has
            // to be called early in the fragment lifecycle. Calling it later throws an
            // IllegalStateException from the library.
            this.launcher = fragment.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::deliverResult);
        }

        /**
         * Getter for {@link #fragmentRef}
         *
         * @return {@link Fragment} if stored
         */
        @Nullable
        private Fragment getFragment() {
            return this.fragmentRef.get();
        }

        /**
         * Getter for {@link #requestedPermissions}
         *
         * @return Permissions to request
         */
        @Nullable
        private String[] getPermissions() {
            return this.requestedPermissions;
        }

        /**
         * Setter for {@link #requestedPermissions}
         *
         * @param permissions Array of permissions
         */
        private void setPermissions(@Nullable final String[] permissions) {
            this.requestedPermissions = permissions;
        }

        /**
         * Getter for {@link #callbackRef}
         *
         * @return {@link PermissionCallback} if stored
         */
        @Nullable
        private PermissionCallback getCallback() {
            // The reference is null only before the first setCallback call. After deliverResult it
            // holds a WeakReference to null, which also yields null here.
            return this.callbackRef != null ? this.callbackRef.get() : null;
        }

        /**
         * Setter for {@link #callbackRef}
         *
         * @param callback Object for performing callback
         */
        private void setCallback(@Nullable final PermissionCallback callback) {
            // The callback is held weakly, so a callback that nothing else references may be
            // collected before the result arrives, and the result is then silently dropped.
            // Passing null wraps null rather than clearing the field.
            this.callbackRef = new WeakReference<>(callback);
        }

        /**
         * Getter for {@link #launcher}
         *
         * @return {@link ActivityResultLauncher} (always non-null)
         */
        @NonNull
        private ActivityResultLauncher<String[]> getLauncher() {
            return this.launcher;
        }

        /**
         * Method which is responsible for delivering result to {@link #callbackRef} if provided
         *
         * @param result Map with final permission request state
         */
        private void deliverResult(@NonNull final Map<String, Boolean> result) {

            // The callback is resolved before the fields are cleared, so that it is still
            // reachable for this one delivery.
            final PermissionCallback callback = this.getCallback();

            if (callback != null) {
                callback.onPermissionResult(result);
            }

            // Clearing the permissions and callback marks the request as concluded. After this,
            // reportCurrentResults finds nothing to report and cannot deliver the same request a
            // second time.
            this.setPermissions(null);
            this.setCallback(null);
        }
    }


    //region [LIST] OF [REQUESTS]

    /**
     * Storage of ongoing permission requests
     */
    @NonNull
    private final List<PermissionRequest> requests;

    /**
     * Public constructor which initializes {@link PermissionRequester} instance for managing multiple permission requests
     */
    public PermissionRequester() {
        // Single calls on this list are synchronized, but iteration still needs an explicit lock
        // on the list. That is why every loop below wraps its iterator in synchronized (requests).
        this.requests = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Method for looking up {@link PermissionRequest} by {@link Fragment} provided
     *
     * @param fragment Host {@link Fragment} to search for in {@link #requests} list
     * @return {@link PermissionRequest} if found, otherwise returns <i>null</i>
     */
    @Nullable
    private PermissionRequest findRequest(@NonNull final Fragment fragment) {

        PermissionRequest found = null;

        synchronized (requests) {

            // The loop stops at the first match, so if the same fragment somehow appears more than
            // once, only the earliest entry is ever used.
            for (final Iterator<PermissionRequest> iterator = this.requests.iterator(); found == null && iterator.hasNext(); ) {

                final PermissionRequest candidate = iterator.next();

                // Entries whose fragment has been garbage-collected return null here and never
                // match. They stay in the list until that list is changed.
                if (fragment.equals(candidate.getFragment())) {
                    found = candidate;
                }
            }
        }

        return found;
    }

    /**
     * Method which is responsible for creating {@link PermissionRequest} and storing it for further usage
     *
     * @param fragment Host {@link Fragment} to store {@link ActivityResultLauncher} for
     */
    public void register(@NonNull final Fragment fragment) {

        //Remove request if already exists
        this.unregister(fragment);

        //Add new request
        synchronized (requests) {
            // The unregister call runs under its own lock, and this add takes a second lock. Two
            // concurrent register calls for the same fragment could therefore both add an entry.
            this.requests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Method which is responsible for removing {@link PermissionRequest} for host {@link Fragment} provided
     *
     * @param fragment Host {@link Fragment}
     */
    public void unregister(@NonNull final Fragment fragment) {

        boolean unregistered = false;

        //Remove associated with passed in parameter request
        synchronized (requests) {

            // Only the first matching entry is removed, which matches the
            // at-most-one-entry-per-fragment rule that register maintains.
            for (final Iterator<PermissionRequest> iterator = this.requests.iterator(); !unregistered && iterator.hasNext(); ) {

                final PermissionRequest candidate = iterator.next();

                if (fragment.equals(candidate.getFragment())) {

                    iterator.remove();

                    unregistered = true;
                }
            }
        }
    }

    //endregion [LIST] OF [REQUESTS]

    //endregion [REQUESTS]


    //region [APPROVED] or [DENIED]

    /**
     * Method which is responsible for verifying if permission is declared in <i>AndroidManifest.xml</i>
     *
     * @param context    {@link Context}
     * @param permission Permission to verify its existence in Android Manifest
     * @return Returns <i>true</i> if permission is declared in <i>AndroidManifest.xml</i> or <i>false</i> otherwise
     */
    public boolean hasManifestPermission(@NonNull final Context context, @NonNull final String permission) {

        boolean declared = false;

        try {
            // requestedPermissions is null when the manifest declares no permissions, and
            // Arrays.asList would then throw a NullPointerException. A package that is not found
            // yields false.
            declared = Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            //Ignored
        }

        return declared;
    }

    /**
     * Convenience method for requesting permissions which are <b>granted/permitted</b> on passed in {@link Fragment}
     *
     * @param fragment   Host {@link Fragment}.
     * @param permission Array of <b>permissions</b> <i>(when multiple)</i> or <b>permission</b> <i>(when single)</i> which is/are given as {@link String} for requesting permissions which are <b>granted/permitted</b> on {@link Activity} passed in
     * @param callback   {@link PermissionCallback} to receive when <b>permission</b> or each of <b>permissions</b> is <b>granted/permitted</b>
     */
    public void requestPermissions(@NonNull final Fragment fragment, @NonNull final String[] permission, @NonNull final PermissionCallback callback) {
        // Passing a null title and message means no rationale dialog is ever shown. If a rationale
        // applies, the request concludes immediately with the current statuses.
        this.requestPermissionsWithRationale(fragment, permission, null, null, Color.TRANSPARENT, callback);
    }

    /**
     * Convenience method for requesting permissions which are <b>granted/permitted</b> on passed in {@link Fragment}
     *
     * @param fragment   Host {@link Fragment}
     * @param permission Array of <b>permissions</b> <i>(when multiple)</i> or <b>permission</b> <i>(when single)</i> which is/are given as {@link String} for requesting permissions which are <b>granted/permitted</b> on {@link Activity} passed in
     * @param title      Rationale title of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param message    Rationale message of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param color      Text and tint color of the dialog buttons
     * @param callback   {@link PermissionCallback} to receive when <b>permission</b> or each of <b>permissions</b> is <b>granted/permitted</b>
     */
    public void requestPermissionsWithRationale(@NonNull final Fragment fragment, @NonNull final String[] permission, @Nullable final String title, @Nullable final String message, @ColorInt final int color, @NonNull final PermissionCallback callback) {
        this.requestPermissionsFull(fragment, permission, title, message, color, null, null, null, callback);
    }

    /**
     * Convenience method for requesting permissions which are <b>granted/permitted</b> on passed in {@link Fragment}
     *
     * @param fragment           Host {@link Fragment}
     * @param permission         Array of <b>permissions</b> <i>(when multiple)</i> or <b>permission</b> <i>(when single)</i> which is/are given as {@link String} for requesting permissions which are <b>granted/permitted</b> on {@link Activity} passed in
     * @param title              Rationale title of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param message            Rationale message of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param color              Text and tint color of the dialog buttons
     * @param positiveButtonText Positive button title of {@link AlertDialog}. Providing <i>null</i> means that default <i>(localisable)</i> title is used
     * @param negativeButtonText Negative button title of {@link AlertDialog}. Providing <i>null</i> means that default <i>(localisable)</i> title is used
     * @param callback           {@link PermissionCallback} to receive when <b>permission</b> or each of <b>permissions</b> is <b>granted/permitted</b>
     */
    public void requestPermissionsWithButtons(@NonNull final Fragment fragment, @NonNull final String[] permission, @Nullable final String title, @Nullable final String message, @ColorInt final int color, @Nullable final String positiveButtonText, @Nullable final String negativeButtonText, @NonNull final PermissionCallback callback) {
        this.requestPermissionsFull(fragment, permission, title, message, color, positiveButtonText, negativeButtonText, null, callback);
    }

    /**
     * Convenience method for requesting permissions which are <b>granted/permitted</b> on passed in {@link Fragment}
     *
     * @param fragment        Host {@link Fragment}
     * @param permission      Array of <b>permissions</b> <i>(when multiple)</i> or <b>permission</b> <i>(when single)</i> which is/are given as {@link String} for requesting permissions which are <b>granted/permitted</b> on {@link Activity} passed in
     * @param title           Rationale title of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param message         Rationale message of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param color           Text and tint color of the dialog buttons
     * @param rationaleAction {@link RationaleAction} value which defines whether to start application settings or to ask permissions again on pressing positive button of rationale {@link AlertDialog}
     * @param callback        {@link PermissionCallback} to receive when <b>permission</b> or each of <b>permissions</b> is <b>granted/permitted</b>
     */
    public void requestPermissionsWithAction(@NonNull final Fragment fragment, @NonNull final String[] permission, @Nullable final String title, @Nullable final String message, @ColorInt final int color, @Nullable final RationaleAction rationaleAction, @NonNull final PermissionCallback callback) {
        this.requestPermissionsFull(fragment, permission, title, message, color, null, null, rationaleAction, callback);
    }

    /**
     * Convenience method for requesting permissions which are <b>granted/permitted</b> on passed in {@link Fragment}
     *
     * @param fragment           Host {@link Fragment}
     * @param permission         Array of <b>permissions</b> <i>(when multiple)</i> or <b>permission</b> <i>(when single)</i> which is/are given as {@link String} for requesting permissions which are <b>granted/permitted</b> on {@link Activity} passed in
     * @param title              Rationale title of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param message            Rationale message of {@link AlertDialog}. When both title and message are <i>null</i>, rationale {@link AlertDialog} will <b>not be shown</b> and {@link PermissionCallback#onPermissionResult(Map)} method of {@link PermissionCallback} passed in is called immediately with the current status of each permission given
     * @param color              Text and tint color of the dialog buttons
     * @param positiveButtonText Positive button title of {@link AlertDialog}. Providing <i>null</i> means that default <i>(localisable)</i> title is used
     * @param negativeButtonText Negative button title of {@link AlertDialog}. Providing <i>null</i> means that default <i>(localisable)</i> title is used
     * @param rationaleAction    {@link RationaleAction} value which defines whether to start application settings or to ask permissions again on pressing positive button of rationale {@link AlertDialog}
     * @param callback           {@link PermissionCallback} to receive when <b>permission</b> or each of <b>permissions</b> is <b>granted/permitted</b>}
     */
    public void requestPermissionsFull(@NonNull final Fragment fragment, @NonNull final String[] permission, @Nullable final String title, @Nullable final String message, @ColorInt final int color, @Nullable final String positiveButtonText, @Nullable final String negativeButtonText, @Nullable final RationaleAction rationaleAction, @NonNull final PermissionCallback callback) {

        //Confirm request exists
        final PermissionRequest request = this.findRequest(fragment);

        // When register was never called for this fragment, the request is silently ignored and
        // the callback is never invoked.
        if (request != null) {

            //Save status for future callback/result delivery
            request.setPermissions(permission);
            // This overwrites any earlier pending callback for the same fragment, so only the
            // latest caller receives the result.
            request.setCallback(callback);

            // requireActivity throws an IllegalStateException if the fragment is not attached.
            final FragmentActivity activity = fragment.requireActivity();

            //Check if requested permission is/are granted/approved
            boolean denied = false;
            // The result map is keyed by permission name, so duplicate entries in the array
            // collapse into a single key.
            final Map<String, Boolean> result = new ArrayMap<>(permission.length);

            for (final String perm : permission) {

                //Check if permission is granted/approved by user
                final boolean granted = this.hasPermission(activity, perm);

                result.put(perm, granted);

                if (!granted) {
                    // A single denied permission is enough to send the whole array through the
                    // rationale or launch path. The permissions that are already granted are
                    // requested again along with it.
                    denied = true;
                }
            }

            //Process result
            if (denied) {

                //If denied, ask user for permission
                for (final String perm : permission) {

                    // The first permission that needs a rationale decides the outcome for the
                    // whole array. The method then returns without launching the system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {

                        //If rationale should be shown
                        if (title != null || message != null) {

                            //If title or message are provided, show rationale

                            final String finalPositiveButtonText = positiveButtonText != null ? positiveButtonText : activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_settings"));
                            // The default labels are looked up by resource name through
                            // ResourceUtils, so both string resources must exist in the host app.
                            final String finalNegativeButtonText = negativeButtonText != null ? negativeButtonText : activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_ignore"));

                            //Resolve positive button action
                            final RationaleAction finalRationaleAction = rationaleAction != null ? rationaleAction : RationaleAction.START_SETTINGS;

                            //Show permission rationale dialog
                            final AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(finalPositiveButtonText, (dialogInterface, i) -> {

                                        // START_SETTINGS does not deliver any result. The host
                                        // must call reportCurrentResults later, for example on
                                        // resume, to conclude the request.
                                        switch (finalRationaleAction) {

                                            // START_SETTINGS is the default when no rationale
                                            // action is given.
                                            case START_SETTINGS:
                                                //Open application permission settings
                                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                                                break;

                                            case LAUNCH_PERMISSION:
                                                //Request permission again
                                                request.getLauncher().launch(permission);
                                                // Relaunching sends the answer through the
                                                // launcher's callback, deliverResult, rather than
                                                // through this dialog.
                                                break;
                                        }
                                    })
                                    .setNegativeButton(finalNegativeButtonText, (dialogInterface, i) -> {

                                        //Deliver result to callback method
                                        request.deliverResult(result);
                                    })
                                    .setCancelable(false)
                                    .show();

                            // This cast assumes the dialog theme inflates MaterialButton
                            // instances. The buttons exist only after show() has been called,
                            // which is why this runs after it.
                            final MaterialButton positiveBtn = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveBtn.setTextColor(color);
                            ButtonTints.applyTint(positiveBtn, color);

                            final MaterialButton negativeBtn = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeBtn.setTextColor(color);
                            ButtonTints.applyTint(negativeBtn, color);

                        } else {

                            //If title or message are not provided, do not show rationale and conclude the request immediately
                            request.deliverResult(result);
                        }

                        // Returning here skips the launcher below, whether the dialog was shown or
                        // the result was delivered directly.
                        return;
                    }
                }


                //No rationale needed, request permission now
                request.getLauncher().launch(permission);

            } else {

                //If approved/granted, deliver positive result
                request.deliverResult(result);
            }
        }
    }

    /**
     * Method which is responsible for checking if permission is <b>granted/permitted</b> or <b>not.</b>
     *
     * @param context    {@link Context}
     * @param permission Permission which will be checked on <b>granted/permitted</b>
     * @return Returns <i>true</i> if permission is <b>granted/permitted</b> or <i>false</i> otherwise
     */
    public boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
        // Only the granted state counts as true. Any other result, including permissions that are
        // not declared, counts as false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //endregion [APPROVED] or [DENIED]


    //region [RESULTS] [HANDLING]

    /**
     * Method which is responsible for reporting current status of previously requested permissions.
     *
     * @param fragment Host {@link Fragment}
     */
    public void reportCurrentResults(@NonNull final Fragment fragment) {

        //Confirm request exists and has active callback
        final PermissionRequest request = this.findRequest(fragment);

        // This does nothing unless a request is still pending, meaning both the permissions and
        // the callback remain set. That makes it safe to call on every resume.
        if (request != null) {

            final String[] permissions = request.getPermissions();
            final PermissionCallback callback = request.getCallback();

            //If permissions and callback are stored, conclude request
            if (permissions != null && callback != null) {

                //Obtain host activity
                final FragmentActivity activity = fragment.requireActivity();

                //Obtain current permission status for each permission
                final Map<String, Boolean> status = new ArrayMap<>(permissions.length);

                // The statuses are read fresh here, because the user may have changed them in the
                // settings screen.
                for (final String permission : permissions) {

                    final boolean granted = this.hasPermission(activity, permission);

                    status.put(permission, granted);
                }

                //Deliver result to callback method
                request.deliverResult(status);
            }
        }
    }

    //endregion [RESULTS] [HANDLING]


    /**
     * Enumerator which defines action which will be proceeded after user will dismiss permission request rationale by tapping on its positive button
     */
    public enum RationaleAction {

        /**
         * Application settings intent will be started
         */
        START_SETTINGS,

        /**
         * Permission grant process will be launched again
         */
        LAUNCH_PERMISSION
    }
}
