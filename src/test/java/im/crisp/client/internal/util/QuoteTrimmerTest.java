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
        assertEquals("'a'", QuoteTrimmer.trimQuotes("\"'a'\""));
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes(""));
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes("''"));
        assertThrows(IllegalArgumentException.class, () -> QuoteTrimmer.trimQuotes("'"));
    }
}
