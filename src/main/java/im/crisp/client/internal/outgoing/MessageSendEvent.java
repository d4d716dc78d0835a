/*
 * Builds the outgoing "send message" event and signs it. create() makes a new chat-origin message:
 * its type is looked up from the content class, its timestamp is now, and its fingerprint is
 * derived from that timestamp. fromMessage() resends an existing ChatMessage with its own fields.
 * Both paths call sign() last, because the signature reads the fingerprint and type set just
 * before. sign() computes an HMAC-SHA256 over the token, fingerprint and type key, hex-encodes it
 * and adds a prefix.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MessageSendEvent extends BasicEvent {

  public static final String EVENT_NAME = "message:send";
  private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
  /**
   * The same algorithm name is used both for the Mac instance and for the key spec.
   */
  private static final String HMAC_ALGORITHM = "HmacSHA256";
  private static final String SIGNING_PREFIX = "crisp-sdk-android";
  /**
   * Lowercase digits, indexed by a nibble value from 0 to 15.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  @SerializedName("origin")
  private final ChatMessage.Origin origin;
  @SerializedName("timestamp")
  private final Date timestamp;
  @SerializedName("fingerprint")
  private final long fingerprint;
  @SerializedName("type")
  private final ChatMessage.ContentType type;
  @SerializedName("content")
  private final ContentPayload content;
  @SerializedName("signature")
  private final String signature;

  private MessageSendEvent(ChatMessage.Origin messageOrigin, ContentPayload contentPayload,
                           @NonNull String tokenId) {
    this.eventName = EVENT_NAME;
    this.origin = messageOrigin;
    this.content = contentPayload;
    // sign() calls type.getKey(), so the content class has to map to a type here.
    this.type = ChatMessage.ContentType.CLASS_TO_TYPE.get(contentPayload.getClass());
    this.timestamp = new Date();
    // The fingerprint comes from the same timestamp that is sent, so the two stay consistent.
    this.fingerprint = DateConstants.toFingerprint(this.timestamp);
    // Must stay last: sign() reads this.fingerprint and this.type.
    this.signature = sign(tokenId);
  }

  public static MessageSendEvent create(ContentPayload contentPayload, @NonNull String tokenId) {
    // Every message created here gets a chat origin.
    ChatMessage.Origin origin = new ChatMessage.Origin(ChatMessage.Origin.Type.CHAT);
    return new MessageSendEvent(origin, contentPayload, tokenId);
  }

  private MessageSendEvent(ChatMessage chatMessage, @NonNull String tokenId) {
    this.eventName = EVENT_NAME;
    this.origin = chatMessage.getOrigin();
    this.content = chatMessage.getContent();
    this.type = chatMessage.getType();
    this.timestamp = chatMessage.getTimestamp();
    this.fingerprint = chatMessage.getFingerprint();
    // As in the other constructor, signing runs only after fingerprint and type have been copied.
    this.signature = sign(tokenId);
  }

  public static MessageSendEvent fromMessage(ChatMessage chatMessage, @NonNull String tokenId) {
    return new MessageSendEvent(chatMessage, tokenId);
  }

  @NonNull private static String toHex(@NonNull byte[] bytes) {
    char[] hashChars = new char[bytes.length * 2]; // 2 hex chars per byte
    for (int j = 0; j < bytes.length; j++) {
      // The mask turns a signed byte into 0–255; for example, byte -81 becomes 175 (0xAF), which
      // gives digits 'a' (175 >>> 4 = 10) and 'f' (175 & 0x0F = 15).
      int b = bytes[j] & 0xFF;
      hashChars[j * 2] = HEX_DIGITS[b >>> 4];
      hashChars[j * 2 + 1] = HEX_DIGITS[b & 0x0F];
    }
    return new String(hashChars);
  }

  private String sign(@NonNull String tokenId) {
    // The signed input has the form "[tokenId|fingerprint|typeKey]"; for example, token "t",
    // fingerprint 42 and key "k" give "[t|42|k]".
    String input = "[" + tokenId
      + "|" + this.fingerprint
      + "|" + type.getKey() + "]";

    String hexDigest;
    try {
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      SecretKeySpec secretKey = new SecretKeySpec(SIGNING_KEY.getBytes(), HMAC_ALGORITHM);
      mac.init(secretKey);

      // The 32-byte HMAC-SHA256 result becomes a 64-character lowercase hex string.
      byte[] macData = mac.doFinal(input.getBytes());
      hexDigest = toHex(macData);
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      // If the Mac cannot be created or initialised, the bracketed input itself is placed after
      // the prefix and the exception is logged.
      hexDigest = input;
      Crisp.logError("Crisp", e);
    }
    // Both outcomes get the same "crisp-sdk-android:" prefix.
    return SIGNING_PREFIX + ":" + hexDigest;
  }

  public final ContentPayload getContent() {
    return content;
  }

  public final ChatMessage.ContentType getType() {
    return type;
  }
}
