/*
 * Checks how CrispBus moves the feedback, game and identity intents held in the session's
 * WidgetState. Each test starts from a store built by CacheStoreTest.joined and, where persistence
 * matters, reads the state back after CacheStoreTest.restart. The private Crisp.setAppContext is
 * invoked by reflection before each test.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.cache.CacheStoreTest;
import im.crisp.client.internal.data.WidgetState.Intent.FeedbackType;
import im.crisp.client.internal.data.WidgetState.Intent.IdentityType;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.events.FeedbackRatedEvent;
import im.crisp.client.internal.events.FeedbackRequestEvent;
import im.crisp.client.internal.events.MessageReceivedEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetStateTest {

    @Before
    public void setAppContext() throws Exception {
        // As ChatActivity does; the SDK's prompts (feedback, game) are built from its resources.
        Method set = Crisp.class.getDeclaredMethod("setAppContext", Context.class);
        set.setAccessible(true);
        set.invoke(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void feedbackIntentMovesWithTheRequestTheVisitorAndTheRating() throws Exception {
        CacheStore store = CacheStoreTest.joined("{}");
        CrispBus bus = CrispBus.getInstance();
        // The live object held by the cached session, so bus actions show up on it without reading
        // it again.
        WidgetState state = store.getSession().getSessionData();
        assertFalse(state.hasFeedback());

        bus.onAction(new FeedbackRequestEvent());
        assertEquals(FeedbackType.DEFAULT, state.getFeedback());
        // The request adds a message under -10005 to the store; rating removes it.
        assertTrue(store.containsMessage(-10005L));
        bus.rateFeedback();
        assertEquals(FeedbackType.RATE, state.getFeedback());
        assertFalse(store.containsMessage(-10005L));
        bus.onAction(new FeedbackRequestEvent());
        assertEquals("a request already made is ignored", FeedbackType.RATE, state.getFeedback());
        bus.onAction(new FeedbackRatedEvent());
        assertEquals(FeedbackType.SUBMITTED, state.getFeedback());
        // The rated event adds a message under -10006.
        assertTrue(store.containsMessage(-10006L));
        bus.ignoreFeedback();
        // After a restart, the IGNORE set by ignoreFeedback is read back from storage.
        assertEquals(FeedbackType.IGNORE, CacheStoreTest.restart().getSession().getSessionData().getFeedback());
    }

    @Test
    public void gameAndIdentityIntentsMoveAsTheBusSetsThem() throws Exception {
        // The stored state starts with the game possible.
        CacheStore store = CacheStoreTest.joined("{\"intent\":{\"game\":\"POSSIBLE\"}}");
        CrispBus bus = CrispBus.getInstance();
        WidgetState state = store.getSession().getSessionData();
        assertTrue(state.isGamePossible());

        // An operator's reply withdraws the game offer; the visitor declining closes it for good.
        bus.onAction(BaseEvent.fromJsonObject(new JSONObject("{\"content\":\"Hi\",\"fingerprint\":1700000000000,\"from\":\"operator\","
                + "\"is_me\":false,\"origin\":\"chat\",\"timestamp\":1700000000000,\"type\":\"text\",\"read\":false}"), MessageReceivedEvent.class));
        assertFalse(state.hasGame());
        bus.declineGame();
        // Read from a restarted store; the bus is fetched again below because restart dropped the
        // old one.
        state = CacheStoreTest.restart().getSession().getSessionData();
        assertTrue(state.hasGame() && !state.isGamePossible());

        bus = CrispBus.getInstance();
        bus.setIdentityType(IdentityType.EMAIL);
        assertEquals(IdentityType.EMAIL, state.getIdentity());
        assertTrue(bus.setUserEmail("visitor@example.com"));
        // An accepted email moves the identity from EMAIL to PROVIDED_OR_NOT_REQUIRED.
        assertEquals(IdentityType.PROVIDED_OR_NOT_REQUIRED, state.getIdentity());
    }
}
