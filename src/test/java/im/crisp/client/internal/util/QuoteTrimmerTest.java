/*
 * Unit tests for two string helpers: trimming quotes from a segment, and building an
 * original-image URL.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class QuoteTrimmerTest {

    @Test
    public void trimsOneLayerOfAnyQuotesAndRefusesEmptySegments() {
        assertEquals("vip", QuoteTrimmer.trimQuotes("vip"));
        assertEquals("vip", QuoteTrimmer.trimQuotes("\"vip\""));
        assertEquals("vip", QuoteTrimmer.trimQuotes("'vip\""));
        // Only one outer layer of quotes is removed, and the two quote characters need not match,
        // as the 'vip" case shows.
        assertEquals("'a'", QuoteTrimmer.trimQuotes("\"'a'\""));
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes(""));
        // A segment left empty once its quotes are gone is refused, and so is a lone quote.
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes("''"));
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes("'"));
    }

    @Test
    public void originalImageUrlCarriesTheSourceUrlWithItsOwnQueryAndFragment() {
        // The whole source URL, query and fragment included, is percent-encoded into the url
        // parameter, so its & and # do not split the outer URL.
        assertEquals("https://images.example/process/original/?url=https%3A%2F%2Fshop.test%2Fa.png%3Fw%3D1%26h%3D2%23top",
                ImageUrls.originalUrl("https://shop.test/a.png?w=1&h=2#top"));
    }
}
