/*
 * Empty abstract base type that TextContent, FileContent and other message content classes extend.
 */
package im.crisp.client.external.data.message.content;

/**
 * Declares no members, so it serves only as a shared type.
 */
public abstract class Content {
}
