package im.crisp.client.internal.util;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Special helper for processing {@link URLSpan} instances inside {@link TextView} in favor of {@link UrlLauncher}.
 */
public final class UrlSpanHelper {

    /**
     * Method which is responsible for automatic conversion of URLs in the given {@link TextView} into a clickable items which will be opened using {@link UrlLauncher}
     *
     * @param view TextView which content will be searched for URLs
     */
    public static void makeUrlsClickable(@NonNull final TextView view) {

        //Obtain a regular text view content
        final SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(view.getText());

        //Extract URL spans from the view content
        final URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        // When there are no URL spans, the view's text is left as it is and setText is not called.
        if (spans.length > 0) {

            //If there are spans to process
            for (final URLSpan span : spans) {

                //Extract URL
                final String url = span.getURL();

                //Extract position of the URL
                final int spanStart = spannable.getSpanStart(span);
                // The start, end and flags are captured before the span is removed, because
                // afterwards the getters return -1 and 0.
                final int spanEnd = spannable.getSpanEnd(span);
                // Reusing the original flags keeps the same behaviour at the span edges when text
                // is inserted there.
                final int spanFlags = spannable.getSpanFlags(span);

                //Remove default URL link
                spannable.removeSpan(span);

                //Set clickable span which will open given URL
                spannable.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(@NonNull final View widget) {
                        // The click uses the context of the view that was clicked, not a context
                        // captured earlier, so no activity is held by the span.
                        UrlLauncher.open(widget.getContext(), url);
                    }
                }, spanStart, spanEnd, spanFlags);
            }

            //Set spannable content to the view
            view.setText(spannable);
        }
    }
}
