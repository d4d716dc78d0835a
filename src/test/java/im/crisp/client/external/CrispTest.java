/*
 * Checks the public Crisp facade under Robolectric. It covers log-level filtering between the
 * default Logcat output and added loggers, and the validation of session-data keys and user email
 * while no session is loaded. It also covers how the callback list handles a duplicate
 * registration and a callback that removes itself during dispatch. Each test starts from fresh
 * singletons configured for the website id "website", and tearDown resets the session, the level
 * and the singletons so nothing cached by one test reaches the next.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.data.message.Message;

@RunWith(RobolectricTestRunner.class)
public class CrispTest {

    /**
     * Application context returned by configure; tearDown needs it to reset the session.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Reset before configuring so the configuration lands on new instances rather than on ones
        // left by an earlier test.
        ServerTestSupport.resetSingletons();
        app = ServerTestSupport.configure("website");
    }

    @After
    public void tearDown() throws Exception {
        // Drops the calls cached by the test; Crisp's flags go with the singletons
        Crisp.resetSession(app, true);
        // Puts the level back to WARN so a test that lowered it to DEBUG doesn't change what later
        // tests log.
        Crisp.setLogLevel(Logger.Level.WARN);
        ServerTestSupport.resetSingletons();
    }

    @Test
    public void logLevelGatesLoggersAndCachedCallsAreCheckedUntilTheSessionLoads() {
        // Until a logger is added, the default one writes to Logcat
        Crisp.setLogLevel(Logger.Level.WARN);
        // WARN at level WARN passes the gate, so exactly one Logcat entry appears under the tag.
        Crisp.log(Logger.Level.WARN, "CrispTest", "default");
        assertEquals(1, ShadowLog.getLogsForTag("CrispTest").size());
        List<String> lines = new ArrayList<>();
        // Once this logger is added, the later ERROR line reaches it while the Logcat count for
        // the tag stays at 1.
        Crisp.addLogger(new Logger() {
            @Override
            public void log(Logger.Level level, String tag, String message) {
                lines.add(level + " " + message);
            }

            @Override
            public void log(String tag, Throwable throwable) {
                lines.add("THROWABLE " + throwable.getMessage());
            }
        });
        // INFO is below WARN and is dropped; ERROR is above it and is recorded as "ERROR above".
        Crisp.log(Logger.Level.INFO, "CrispTest", "below");
        Crisp.log(Logger.Level.ERROR, "CrispTest", "above");
        assertEquals(Collections.singletonList("ERROR above"), lines);
        assertEquals(1, ShadowLog.getLogsForTag("CrispTest").size());

        // Session-data keys outside ^[A-Za-z0-9_\-]{1,50}$ are refused; a valid one is cached
        Crisp.setLogLevel(Logger.Level.DEBUG);
        // DEBUG lets the INFO "appending" line through, which the assertion below relies on.
        lines.clear();
        // Three refused keys follow: one with a space, the empty string, and 51 characters, one
        // over the limit of 50.
        Crisp.setSessionString("plan tier", "gold");
        Crisp.setSessionInt("", 1);
        Crisp.setSessionBool(new String(new char[51]).replace('\0', 'k'), true);
        Crisp.setSessionString("plan_tier-2", "gold");
        // Each refusal logs one ERROR containing "invalid"; the valid key adds none.
        assertEquals(3, lines.stream().filter(l -> l.startsWith("ERROR") && l.contains("invalid")).count());
        assertEquals(Collections.singletonList("INFO Session is not loaded yet, appending session data {\"plan_tier-2\": \"gold\"}..."),
                lines.stream().filter(l -> l.contains("appending")).collect(Collectors.toList()));
        // Clears the cached session-data call so it doesn't show up among the calls replayed
        // below.
        Crisp.resetSession(app, true);

        // An invalid email is refused; a valid one is kept and replayed when the session loads
        assertFalse(Crisp.setUserEmail("jane.example.com"));
        assertTrue(Crisp.setUserEmail("jane@example.com"));
        lines.clear();
        // Simulating the load of "website" replays the cached calls; only the accepted email
        // appears, and only once.
        Crisp.onSessionLoaded("website");
        List<String> emails = lines.stream().filter(l -> l.contains("email")).collect(Collectors.toList());
        assertEquals(1, emails.size());
        assertTrue(emails.get(0), emails.get(0).contains("jane@example.com"));
    }

    @Test
    public void callbackAddedTwiceIsKeptOnceAndEachGetsChatOpenedOnce() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // A callback that removes itself when the chat opens: the callbacks after it still get the event
        Recorder leaving = new Recorder() {
            @Override
            public void onChatOpened() {
                super.onChatOpened();
                Crisp.removeCallback(this);
            }
        };
        Crisp.addCallback(leaving);
        Crisp.addCallback(first);
        // The duplicate add must not register first twice, or its count would reach 2.
        Crisp.addCallback(first);
        Crisp.addCallback(second);
        Crisp.onChatboxOpened(app);
        Crisp.removeCallback(first);
        Crisp.removeCallback(second);
        Crisp.onChatboxClosed(app);
        // Each count is 1: the duplicate adds no second call and the self-removal during dispatch
        // skips no later callback.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(leaving.opened, first.opened, second.opened));
    }

    /**
     * Counts chat-open events only; the other callbacks do nothing.
     */
    private static class Recorder implements EventsCallback {
        int opened;

        public void onSessionLoaded(String sessionId) { }

        public void onChatOpened() {
            opened++;
        }

        public void onChatClosed() { }

        public void onMessageSent(Message message) { }

        public void onMessageReceived(Message message) { }
    }
}
