/*
 * Tests how ChatMessage parses, serializes and groups messages. message builds message:received
 * JSON in which a null userId means the visitor's own message with no user block, and received
 * turns that JSON into a ChatMessage through MessageReceivedEvent. The tests check that every
 * content type writes back the same JSON and yields an external Message, and that a Conversation
 * drops unknown types, sorts by time and marks group bounds by sender and day. They also check
 * that Sender equality follows the user id, and that prompts the SDK creates use reserved
 * fingerprints and are never unread.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.events.MessageReceivedEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.Conversation;
import im.crisp.client.internal.theme.DateConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Used as both fingerprint and timestamp by the fixtures.
     */
    private static final long T0 = 1700000000000L;

    /** A message:received as the stubs' OperatorDesk sends it. */
    static String message(String type, String content, long fingerprint, long timestamp, String userId, String preview) {
        return "{\"content\":" + content + ",\"fingerprint\":" + fingerprint + ",\"from\":\"" + (userId == null ? "user" : "operator")
                + "\",\"is_me\":" + (userId == null) + ",\"origin\":\"chat\",\"preview\":[" + preview + "],\"timestamp\":" + timestamp
                + ",\"type\":\"" + type + "\",\"read\":false" + (userId == null ? "" : ",\"user\":{\"user_id\":\"" + userId
                + "\",\"nickname\":\"Op\",\"avatar\":\"http://127.0.0.1/avatar/1.gif\"}") + "}";
    }

    static ChatMessage received(String json) throws Exception {
        return BaseEvent.fromJsonObject(new JSONObject(json), MessageReceivedEvent.class).toChatMessage();
    }

    @Test
    public void receivedMessageOfEachTypeParsesAndWritesBackTheSameFields() throws Exception {
        String[][] cases = {
                {"text", "\"Hello\""},
                {"file", "{\"name\":\"a.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1/files/1/a.pdf\"}"},
                {"animation", "{\"type\":\"image/gif\",\"url\":\"http://127.0.0.1/animations/cat.gif\"}"},
                {"audio", "{\"type\":\"audio/mpeg\",\"url\":\"http://127.0.0.1/files/1/a.mp3\",\"duration\":12}"},
                {"picker", "{\"id\":\"p1\",\"text\":\"Pick\",\"choices\":[{\"label\":\"Yes please\",\"value\":\"yes_please\",\"selected\":false}],\"required\":true}"},
                {"field", "{\"id\":\"f1\",\"text\":\"Name\",\"explain\":\"Your name\",\"required\":false}"},
                {"carousel", "{\"text\":\"Offers\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"image\":\"http://127.0.0.1/i.png\","
                        + "\"actions\":[{\"label\":\"Open\",\"url\":\"http://127.0.0.1/o\"}]}]}"},
        };
        String preview = "{\"title\":\"Crisp\",\"website\":\"example.com\",\"url\":\"https://example.com/a\","
                + "\"preview\":{\"excerpt\":\"An excerpt\",\"image\":\"https://example.com/i.png\",\"embed\":\"https://example.com/e\"}}";
        for (String[] c : cases) {
            // Only the text case carries a link preview; the others send an empty preview array.
            String json = message(c[0], c[1], T0, T0, "op1", c[0].equals("text") ? preview : "");
            ChatMessage m = received(json);
            assertEquals(c[0], m.getType().getKey());
            // The content class and the type must agree through CLASS_TO_TYPE.
            assertEquals(ChatMessage.ContentType.CLASS_TO_TYPE.get(m.getContent().getClass()), m.getType());
            // The type name is passed as the assertion message so a failure names its case.
            assertEquals(c[0], JsonParser.parseString(json), GsonProvider.getGson().toJsonTree(m));
            Message external = m.toExternalMessage();
            assertNotNull(c[0], external);
            // The external message keeps the server fingerprint T0.
            assertEquals(T0, (long) external.getFingerprint());
        }
        // The server's default text form {"text": …} reads as the same text; an unknown type is skipped.
        assertEquals("Hi", ((TextInput) received(message("text", "{\"text\":\"Hi\"}", 1, T0, "op1", "")).getContent()).getText());
        // An unknown type makes the whole event parse to null.
        assertNull(BaseEvent.fromJsonObject(new JSONObject(message("video", "{}", 1, T0, "op1", "")), MessageReceivedEvent.class));
    }

    @Test
    public void normalizeListDropsUnknownTypesSortsByDateAndGroupsBySenderAndDay() throws Exception {
        // Given out of order on purpose: sorting by timestamp must give fingerprints 1 to 5, with
        // the video (fingerprint 9) dropped.
        String[] messages = {
                message("text", "\"c\"", 3, T0 + 2000, null, ""),
                message("text", "\"a\"", 1, T0, "op1", ""),
                message("video", "{}", 9, T0 + 500, "op1", ""),
                message("text", "\"b\"", 2, T0 + 1000, "op1", ""),
                message("text", "\"d\"", 4, T0 + DAY, null, ""),
                message("text", "\"e\"", 5, T0 + DAY + 1000, null, ""),
        };
        JsonObject sync = new JsonObject();
        sync.add("messages", JsonParser.parseString("[" + String.join(",", messages) + "]"));
        List<ChatMessage> list = GsonProvider.getGson().fromJson(sync, Conversation.class).getMessages();
        List<Long> order = new ArrayList<>();
        StringBuilder groups = new StringBuilder();
        for (ChatMessage m : list) {
            order.add(m.getFingerprint());
            // firstOfGroup and lastOfGroup are private, so they are read by reflection; '[' marks
            // a first and ']' a last.
            groups.append(flag(m, "firstOfGroup") ? '[' : '-').append(flag(m, "lastOfGroup") ? ']' : '-');
        }
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), order);
        // a and b from op1 give "[-" and "-]"; c is the visitor alone that day, "[]"; d and e are
        // the visitor on the next day, "[-" and "-]", so one sender splits into two groups by day.
        assertEquals("[--][][--]", groups.toString());

        // Two operators of the same sender type are two senders; one user is one sender whatever its type
        Sender operator = new Sender("op1", "Op", Sender.SenderType.PARTICIPANT, null);
        assertNotEquals(operator, new Sender("op2", "Op", Sender.SenderType.PARTICIPANT, null));
        assertEquals(operator, new Sender("op1", "Op", null, null));
    }

    @Test
    public void onlyTheSdksOwnPromptsHaveReservedFingerprintsAndAreNeverUnread() throws Exception {
        // The operator's message arrives with read false, so it counts as unread until
        // setRead(true).
        ChatMessage operator = received(message("text", "\"x\"", T0, T0, "op1", ""));
        ChatMessage compose = ChatMessage.createComposeMessage();
        assertFalse(DateConstants.hasReservedFingerprint(operator));
        assertTrue(operator.isUnread());
        assertTrue(DateConstants.hasReservedFingerprint(compose));
        assertFalse(compose.isUnread());
        operator.setRead(true);
        assertFalse(operator.isUnread());
    }

    /**
     * Reads a private boolean of ChatMessage by name; reflection throws if the field doesn't
     * exist.
     */
    private static boolean flag(ChatMessage m, String name) throws Exception {
        Field f = ChatMessage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(m);
    }
}
