/*
 * Parser extension that registers the underscore delimiter processor on a commonmark parser
 * builder; the plugin passes it in through create.
 */
package im.crisp.client.internal.underline;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

final class UnderlineExtension implements Parser.ParserExtension {

    static Extension create() {
        return new UnderlineExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customDelimiterProcessor(new UnderlineDelimiterProcessor());
    }
}
