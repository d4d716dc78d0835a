/*
 * Builds a Markwon instance through MarkwonHelper under Robolectric and checks the spans its
 * output carries: underline set apart from emphasis, video embeds turned into link and thumbnail
 * spans, and the block test on parsed documents. One test runs several inputs through the same
 * instance in turn, and the text helper maps a span back to the characters it covers.
 */
package im.crisp.client.internal.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.spans.EmphasisSpan;
import io.noties.markwon.image.AsyncDrawableSpan;

/**
 * The markdown of the message rows: "__x__" underlines (a single "_" stays emphasis), a
 * "${provider}[title](id)" embed becomes a link to the video (with its thumbnail where the provider
 * has one), and a document with other blocks than paragraphs is a block.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkwonHelperTest {

    @Test
    public void rendersUnderlineAndVideoEmbedsAndTellsBlocks() {
        Context context = RuntimeEnvironment.getApplication();
        // The view and the two colours are passed only because createMarkwon takes them; no
        // assertion below looks at colours, only at text and spans.
        Markwon markwon = MarkwonHelper.createMarkwon(context, new View(context), Color.BLACK, Color.BLUE);

        Spanned underlined = markwon.toMarkdown("say __hello__ _there_");
        assertEquals("say hello there", underlined.toString());
        UnderlineSpan[] underlines = underlined.getSpans(0, underlined.length(), UnderlineSpan.class);
        assertEquals(1, underlines.length);
        assertEquals("hello", text(underlined, underlines[0]));
        // Double underscores must yield exactly one UnderlineSpan, over "hello" alone, while the
        // single-underscore word gets an EmphasisSpan instead, so the two markers must not be
        // confused.
        assertEquals("there", text(underlined, underlined.getSpans(0, underlined.length(), EmphasisSpan.class)[0]));

        Spanned youtube = markwon.toMarkdown("watch ${youtube}[Demo](abc_12) now");
        assertEquals("watch Demo now", youtube.toString());
        URLSpan link = youtube.getSpans(0, youtube.length(), URLSpan.class)[0];
        // The id "abc_12" is copied unchanged into the watch URL, so the underscore inside the
        // embed's id must not be read as emphasis.
        assertEquals("https://www.youtube.com/watch?v=abc_12", link.getURL());
        assertEquals("Demo", text(youtube, link));
        AsyncDrawableSpan thumbnail = youtube.getSpans(0, youtube.length(), AsyncDrawableSpan.class)[0];
        // The thumbnail's destination is built from the same id as the link.
        assertEquals("https://img.youtube.com/vi/abc_12/hqdefault.jpg", thumbnail.getDrawable().getDestination());

        // Vimeo has no thumbnail, and an empty title shows the video's address
        Spanned vimeo = markwon.toMarkdown("${vimeo}[](42)");
        assertEquals("https://vimeo.com/42", vimeo.toString());
        assertEquals("https://vimeo.com/42", vimeo.getSpans(0, vimeo.length(), URLSpan.class)[0].getURL());
        assertEquals(0, vimeo.getSpans(0, vimeo.length(), AsyncDrawableSpan.class).length);

        // A quote is a block other than a paragraph, so isBlock is true; two plain paragraphs,
        // even with inline underline, are not a block.
        assertTrue(MarkwonHelper.isBlock(markwon.parse("> quoted")));
        assertFalse(MarkwonHelper.isBlock(markwon.parse("plain __text__\n\nsecond paragraph")));
    }

    /**
     * Cuts out the text between the span's start and end, so assertions compare the covered words
     * rather than offsets.
     */
    private static String text(Spanned spanned, Object span) {
        return spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
    }
}
