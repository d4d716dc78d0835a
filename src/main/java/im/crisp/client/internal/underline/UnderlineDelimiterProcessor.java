/*
 * Lets the commonmark parser wrap text between two-underscore runs in an UnderlineNode. A run must
 * be at least two long, and each match uses exactly two delimiters. process moves the siblings
 * between opener and closer into the new node, then inserts that node after the opener.
 */
package im.crisp.client.internal.underline;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

final class UnderlineDelimiterProcessor implements DelimiterProcessor {

    private static final char DELIMITER_CHAR = '_';

    @Override
    public char getOpeningCharacter() {
        return DELIMITER_CHAR;
    }

    @Override
    public char getClosingCharacter() {
        return DELIMITER_CHAR;
    }

    @Override
    public int getMinLength() {
        return 2;
    }

    @Override
    public int getDelimiterUse(DelimiterRun opener, DelimiterRun closer) {
        return 2;
    }

    @Override
    public void process(Text opener, Text closer, int delimitersUsed) {
        if (delimitersUsed == 2) {
            Node node = new UnderlineNode();

            // Wrap nodes between delimiters in underline.
            Node tmp = opener.getNext();
            while (tmp != null && tmp != closer) {
                // The next sibling is read before appendChild, because appending unlinks tmp from
                // its current siblings.
                Node next = tmp.getNext();
                node.appendChild(tmp);
                tmp = next;
            }
            opener.insertAfter(node);
        }
    }
}
