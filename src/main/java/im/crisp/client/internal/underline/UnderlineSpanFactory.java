/*
 * Span factory that returns a new Android UnderlineSpan on each call, ignoring the configuration
 * and render props it is given.
 */
package im.crisp.client.internal.underline;

import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

final class UnderlineSpanFactory implements SpanFactory {

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        return new UnderlineSpan();
    }
}
