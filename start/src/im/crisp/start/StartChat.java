/*
 * Drives the real ChatActivity under Robolectric against a local ChatServer. The settings loader
 * is pointed at that server before Crisp is configured, and a registered callback flags when a
 * session loads. The main looper is then pumped by hand until that flag is set, an error dialog
 * shows, or twenty seconds pass. After that, the activity's view tree and any showing dialog are
 * walked for text and drawn into one bitmap.
 */
package im.crisp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.settings.SettingsLoader;
import im.crisp.stubs.ChatServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the chat as an app does: it configures Crisp and starts ChatActivity, with
 * the replacement chat server (stubs/) standing in for the real one. Not a test: it prints what
 * the screen shows and writes a screenshot to target/chat.png.
 * Run with -Dcrisp.server=off to open the chat with the server stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartChat {

    /**
     * Written by the session callback and read by the polling loop; volatile so the loop sees a
     * write made on another thread.
     */
    private volatile boolean sessionLoaded;

    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer();
        server.start();
        // This is set before Crisp.configure and before the activity starts, so the settings
        // request that follows goes to this server's address.
        SettingsLoader.setApiUrl(server.getBaseUrl());
        // With crisp.server=off the server is stopped after its address is taken, so the loader
        // points at a port nothing listens on.
        if ("off".equals(System.getProperty("crisp.server"))) {
            server.stop();
        }
        Crisp.configure(RuntimeEnvironment.getApplication(), server.getDefaultWebsiteId());
        Crisp.addCallback(new EventsCallback() {
            public void onSessionLoaded(@NonNull String sessionId) { sessionLoaded = true; }
            public void onChatOpened() { }
            public void onChatClosed() { }
            public void onMessageSent(@NonNull Message message) { }
            public void onMessageReceived(@NonNull Message message) { }
        });
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and have a size for the later draw.
        Activity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        // Let the main looper run until the session has joined or the startup error shows
        long deadline = System.currentTimeMillis() + 20000;
        // Work posted to the main looper runs here only when the loop idles it. The 50 ms sleeps
        // give background threads time between idles.
        while (!sessionLoaded && System.currentTimeMillis() < deadline && !errorShown()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Twenty more idle-and-sleep rounds, about one second, let the UI settle after the wait
        // ends.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println(sessionLoaded ? "Session joined" : "Session not joined");
        View decorView = activity.getWindow().getDecorView();
        printTexts(decorView);
        // The latest dialog may already be dismissed, so isShowing is checked before it is read or
        // drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decorView.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen: a 600 by 400 dialog on the 720 by 1280 pixel
            // screen (360 by 640 dp at xhdpi) is shifted by 60 and 440.
            canvas.translate((decorView.getWidth() - dialogView.getWidth()) / 2f,
                    (decorView.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/chat.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * The startup error counts as shown only when the latest dialog is visible and has a positive
     * button, android.R.id.button1.
     */
    private static boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null;
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Prints the text when it is non-empty, otherwise the hint if there is one. An empty
            // field with no hint prints nothing.
            if (text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            } else if (hint != null) {
                System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + hint);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
