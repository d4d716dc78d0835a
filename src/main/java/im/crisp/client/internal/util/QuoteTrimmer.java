package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * {@link QuoteTrimmer} is used for trimming quotes around session segments.
 */
public final class QuoteTrimmer {

  /**
   * List of characters which define a quote
   */
  private static final List<Character> quoteChars = Arrays.asList(
      '\'',
      '"'
  );

  /**
   * Remove quotes at both ends of the string
   *
   * @param string String to trim quotes out of
   * @return Trimmed string
   * @throws IllegalArgumentException If string was found to be empty, or empty after trimming quotes
   */
  public static String trimQuotes(@NonNull final String string) throws IllegalArgumentException {
    // The rule is that the result is never empty: both an empty input and a pair of quotes with
    // nothing between them throw an exception.
    int length = string.length();

    if (length == 0) {
      throw new IllegalArgumentException("Trying to set empty session segment, ignoring...");
    }

    int last = length - 1;
    char first = string.charAt(0);
    char end = string.charAt(last);

    // Any quote character counts on either end, so the two ends need not match. For example, 'abc"
    // becomes abc.
    if (quoteChars.contains(first) && quoteChars.contains(end)) {
      // A length below 3 means the string is just two quote characters, such as "" or '". A single
      // character, such as ', also lands here, because it is both the first and the last
      // character.
      if (length < 3) {
        throw new IllegalArgumentException("Session segment \"" + string + "\" is empty after trimming quotes (' or \"), ignoring...");
      }

      // Only one layer of quotes is removed, so for example "'a'" becomes 'a'.
      return string.substring(1, last);
    }

    return string;
  }
}
