/*
 * Wires underline support into Markwon in three steps: the parser gets the underscore extension,
 * UnderlineNode is bound to an UnderlineSpan factory, and the visitor renders each UnderlineNode
 * by spanning the text its children produce.
 */
package im.crisp.client.internal.underline;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpanFactory;

import java.util.Collections;

import org.commonmark.parser.Parser;

/**
 * A Markwon plugin that parses underline markers and adds an underline span.
 */
public final class UnderlinePlugin extends AbstractMarkwonPlugin {

    /**
     * Instantiate an {@link UnderlinePlugin}.
     *
     * @return the underline plugin.
     */
    @NonNull
    public static UnderlinePlugin create() {
        return new UnderlinePlugin();
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        builder.extensions(Collections.singleton(UnderlineExtension.create()));
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        SpanFactory factory = new UnderlineSpanFactory();
        builder.setFactory(UnderlineNode.class, factory);
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(UnderlineNode.class, (visitor, underline) -> {
            // Taken before the children are visited, so the span runs from this offset to the end
            // of the text they append.
            final int length = visitor.length();
            visitor.visitChildren(underline);
            // The optional form sets no span when no factory is registered for the node class.
            visitor.setSpansForNodeOptional(underline, length);
        });
    }
}
