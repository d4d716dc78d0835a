package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import im.crisp.client.internal.text.MovementHandler;
import im.crisp.client.internal.underline.UnderlinePlugin;
import im.crisp.client.internal.util.UrlLauncher;
import im.crisp.client.internal.video.VideoEmbed;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.AsyncDrawableScheduler;
import io.noties.markwon.image.DrawableUtils;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;
import io.noties.markwon.movement.MovementMethodPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.parser.PostProcessor;

/**
 * Builds the markdown renderer of the message rows: commonmark with underline ("__x__") and video
 * embeds ("${youtube}[title](id)", also dailymotion and vimeo), links opened outside the SDK, and
 * video thumbnails loaded with Glide.
 */
public final class MarkwonHelper {

    /**
     * Opening of a video tag such as "${youtube}". A text node holding it just before a link may
     * become an embed.
     */
    private static final String VIDEO_START = "${";

    /**
     * Creates a renderer for one message view.
     *
     * @param context        the context of the message view.
     * @param view           the view holding the message text (its bubble): it gets the touches
     *                       that hit no link, and ties the thumbnail loads to its lifecycle.
     * @param colorText      the text color, used for quotes, lists, code and breaks.
     * @param colorHighlight the color of links.
     * @return the renderer.
     */
    @NonNull
    public static Markwon createMarkwon(@NonNull Context context, @NonNull View view, @ColorInt final int colorText, @ColorInt final int colorHighlight) {
        // One request manager, bound to the bubble view, serves every thumbnail this renderer
        // loads.
        final RequestManager requestManager = Glide.with(view);
        return Markwon.builder(context)
                .usePlugin(UnderlinePlugin.create())
                .usePlugin(MovementMethodPlugin.create(new MovementHandler(view)))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureParser(@NonNull Parser.Builder builder) {
                        // Runs after parsing and before rendering, so embeds are already nodes
                        // when the visitor below meets them.
                        builder.postProcessor(new VideoPostProcessor());
                    }

                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        builder.linkColor(colorHighlight)
                                .blockQuoteColor(colorText)
                                .listItemColor(colorText)
                                .codeTextColor(colorText)
                                .codeBlockTextColor(colorText)
                                .headingBreakColor(colorText)
                                .thematicBreakColor(colorText);
                    }

                    @Override
                    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
                        builder.linkResolver((linkView, link) -> UrlLauncher.open(linkView.getContext(), link))
                                .asyncDrawableLoader(new GlideDrawableLoader(requestManager));
                    }

                    @Override
                    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                        // Thumbnails get the same span as markdown images, which lets the async
                        // loader below fill them in.
                        builder.setFactory(VideoThumbnailNode.class, new ImageSpanFactory());
                    }

                    @Override
                    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
                        builder.on(VideoThumbnailNode.class, (visitor, thumbnail) -> {
                            // Start offset of this node's text; the spans cover from here to the
                            // end once the title is appended.
                            final int length = visitor.length();
                            // The title stands in for the image until it is loaded.
                            final String title = thumbnail.getTitle();
                            // With no title, the object replacement character gives the image span
                            // one character to cover.
                            visitor.builder().append(title != null && !title.isEmpty() ? title : "\uFFFC");
                            ImageProps.DESTINATION.set(visitor.renderProps(), thumbnail.getDestination());
                            ImageProps.REPLACEMENT_TEXT_IS_LINK.set(visitor.renderProps(), thumbnail.isReplacementTextIsLink());
                            // No size is given, so the image keeps the bounds the loader applies
                            // to it.
                            ImageProps.IMAGE_SIZE.set(visitor.renderProps(), null);
                            visitor.setSpansForNode(thumbnail, length);
                        });
                    }

                    @Override
                    public void beforeSetText(@NonNull TextView textView, @NonNull Spanned markdown) {
                        // Drawables of the old text are unscheduled before the text changes and
                        // those of the new text scheduled after, so a finished load redraws the
                        // view that shows it.
                        AsyncDrawableScheduler.unschedule(textView);
                    }

                    @Override
                    public void afterSetText(@NonNull TextView textView) {
                        AsyncDrawableScheduler.schedule(textView);
                    }
                })
                .build();
    }

    /**
     * @param node a parsed document.
     * @return whether the document holds a block other than paragraphs (quote, list, code,
     * heading, break...), which takes the full width of the message.
     */
    public static boolean isBlock(@NonNull Node node) {
        // Only direct children of the document are checked. An empty document counts as not a
        // block.
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            if (!(child instanceof Paragraph)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Commonmark reads "${youtube}[title](id)" as the text "${youtube}" followed by a link to "id";
     * this turns each such pair into the video link of {@link VideoEmbed}.
     */
    private static final class VideoPostProcessor extends AbstractVisitor implements PostProcessor {

        /**
         * Reused across calls to process. It is cleared before and after each one, so no node of
         * an earlier document is kept.
         */
        private final List<Text> candidates = new ArrayList<>();

        @Override
        public Node process(Node node) {
            // The tree is changed only after the walk, which must not meet unlinked nodes.
            candidates.clear();
            node.accept(this);
            for (Text text : candidates) {
                // The cast holds: visit keeps only texts whose next node is a Link, and no node is
                // moved until this loop.
                replaceVideo(text, (Link) text.getNext());
            }
            candidates.clear();
            return node;
        }

        @Override
        public void visit(Text text) {
            // Quick filter only. The full pattern is checked in replaceVideo.
            if (text.getNext() instanceof Link && text.getLiteral().contains(VIDEO_START)) {
                candidates.add(text);
            }
        }

        private static void replaceVideo(@NonNull Text text, @NonNull Link link) {
            final String literal = text.getLiteral();
            // Only the last "${" counts, so earlier text stays. For "Watch ${youtube}" start is 6,
            // and the source becomes "${youtube}[title](id)".
            final int start = literal.lastIndexOf(VIDEO_START);
            final String source = literal.substring(start) + '[' + getText(link) + "](" + link.getDestination() + ')';
            final Matcher matcher = VideoEmbed.VIDEO_PATTERN.matcher(source);
            // The whole rebuilt source must match, not just a prefix. Otherwise the text and link
            // are left untouched.
            if (!matcher.lookingAt() || matcher.end() != source.length()) {
                return;
            }
            final VideoEmbed embed = new VideoEmbed(matcher.group(1), matcher.group(2), matcher.group(3));
            // The embed is inserted before the link is unlinked, so it takes the link's place.
            link.insertAfter(VideoEmbed.toNode(embed));
            link.unlink();
            // Text before the tag is kept. A text made of the tag alone is removed.
            if (start > 0) {
                text.setLiteral(literal.substring(0, start));
            } else {
                text.unlink();
            }
        }

        @NonNull
        private static String getText(@NonNull Node node) {
            // Flattens the link label: literals of text and inline code are joined, and other
            // nodes are read through their children. For example, "[**My** `clip`]" gives "My
            // clip".
            final StringBuilder builder = new StringBuilder();
            for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
                if (child instanceof Text) {
                    builder.append(((Text) child).getLiteral());
                } else if (child instanceof Code) {
                    builder.append(((Code) child).getLiteral());
                } else {
                    builder.append(getText(child));
                }
            }
            return builder.toString();
        }
    }

    /**
     * Loads the images of a rendered message (video thumbnails) with Glide.
     */
    private static final class GlideDrawableLoader extends AsyncDrawableLoader {

        @NonNull
        private final RequestManager requestManager;
        /**
         * Pending loads. An entry lives only from load until the result, failure, clear or cancel.
         */
        private final Map<AsyncDrawable, CustomTarget<Drawable>> targets = new HashMap<>();

        GlideDrawableLoader(@NonNull RequestManager requestManager) {
            this.requestManager = requestManager;
        }

        @Override
        public void load(@NonNull final AsyncDrawable drawable) {
            final CustomTarget<Drawable> target = new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // Only a load that is still pending, for a drawable that is still attached,
                    // gets its image. A cancelled or detached one is dropped.
                    if (targets.remove(drawable) != null && drawable.isAttached()) {
                        // Gives the image its own size when its bounds are empty; with zero bounds
                        // nothing would be drawn.
                        DrawableUtils.applyIntrinsicBoundsIfEmpty(resource);
                        drawable.setResult(resource);
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // The title stays in place of the image.
                    targets.remove(drawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    // Glide may recycle the image now, so it must no longer be drawn.
                    targets.remove(drawable);
                    if (drawable.isAttached()) {
                        drawable.clearResult();
                    }
                }
            };
            // Stored before the request starts, since Glide may deliver a memory-cached image
            // during into() itself.
            targets.put(drawable, target);
            requestManager.load(drawable.getDestination()).into(target);
        }

        @Override
        public void cancel(@NonNull AsyncDrawable drawable) {
            final CustomTarget<Drawable> target = targets.remove(drawable);
            if (target != null) {
                // Clearing the target stops the request and releases its image.
                requestManager.clear(target);
            }
        }

        @Nullable
        @Override
        public Drawable placeholder(@NonNull AsyncDrawable drawable) {
            // No placeholder is used; the title text shows until the image arrives.
            return null;
        }
    }
}
