/*
 * Custom commonmark node holding underlined content, with a double underscore as both its opening
 * and closing delimiter.
 */
package im.crisp.client.internal.underline;

import org.commonmark.node.CustomNode;
import org.commonmark.node.Delimited;

final class UnderlineNode extends CustomNode implements Delimited {

    private static final String DELIMITER = "__";

    @Override
    public String getOpeningDelimiter() {
        return DELIMITER;
    }

    @Override
    public String getClosingDelimiter() {
        return DELIMITER;
    }
}
