package im.crisp.client.internal.messages;

import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.markdown.MarkwonHelper;
import im.crisp.client.internal.text.MovementHandler;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.util.ImageUrls;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.util.UrlSpanHelper;

import io.noties.markwon.Markwon;

import java.net.URL;
import java.util.Objects;

import org.commonmark.node.Node;

class MessageViewHolder extends RecyclerView.ViewHolder {

  /** Avatar image size (px). */
  private static int avatarSize;

  /** Minimum content width for block messages (px). */
  private static int blockMinWidth;

  /** Small bottom margin (px). */
  private static int bottomMarginSmall;

  /** Medium bottom margin (px). */
  private static int bottomMarginMedium;

  /** Large bottom margin (px). */
  private static int bottomMarginLargeDefault;

  /** Large bottom margin, shared with subclasses (px). */
  protected static int bottomMarginLarge;

  /** Avatar portrait for this line. */
  protected final AppCompatImageView avatarView;

  /** Avatar portrait loader. */
  private final AvatarTarget avatarTarget;

  /** Line views container. */
  private final LinearLayoutCompat lineLayout;

  /** Sender nickname display. */
  protected final MaterialTextView nicknameView;

  /** Main message view (custom content). */
  protected final ViewGroup contentView;

  /** Status view container. */
  private final ViewGroup statusView;

  /** Error status view container. */
  private final ViewGroup errorStatusView;

  /** Error text view. */
  private final TextView errorTextView;

  /** Read status view container. */
  private final ViewGroup readStatusView;

  /** Read text view. */
  private final TextView readTextView;

  MessageViewHolder(@NonNull View itemView) {
    super(itemView);

    // The dimensions are static and shared by every holder, so they are converted from dp only
    // once, on the first holder built. Zero means "not yet set", which is also why
    // bottomMarginLarge is reset to the default here.
    if (avatarSize == 0
        || blockMinWidth == 0
        || bottomMarginSmall == 0
        || bottomMarginMedium == 0
        || bottomMarginLargeDefault == 0
        || bottomMarginLarge == 0) {

      Context context = itemView.getContext();
      avatarSize = ResourceUtils.dpToPx(context, 32);
      blockMinWidth = ResourceUtils.dpToPx(context, 140);
      bottomMarginSmall = ResourceUtils.dpToPx(context, 6);
      bottomMarginMedium = ResourceUtils.dpToPx(context, 14);
      bottomMarginLargeDefault = ResourceUtils.dpToPx(context, 22);
      bottomMarginLarge = bottomMarginLargeDefault;
    }

    avatarView = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
    avatarTarget = new AvatarTarget(avatarView);
    lineLayout = itemView.findViewById(R.id.crisp_sdk_message_line);
    nicknameView = itemView.findViewById(R.id.crisp_sdk_message_operator_nickname);
    contentView = itemView.findViewById(R.id.crisp_sdk_message_content);
    statusView = itemView.findViewById(R.id.crisp_sdk_message_status);
    errorStatusView = itemView.findViewById(R.id.crisp_sdk_message_status_error);
    errorTextView = itemView.findViewById(R.id.crisp_sdk_message_status_error_text);
    readStatusView = itemView.findViewById(R.id.crisp_sdk_message_status_read);
    readTextView = itemView.findViewById(R.id.crisp_sdk_message_status_read_text);
  }

  /** Bind status view texts. */
  protected void bindStatusTexts(@NonNull Context context) {
    // The retry text is underlined to mark it as an action in the error status.
    readTextView.setText(ChatTheme.ThemeStrings.getMessageRead(context));
    errorTextView.setText(StringUtils.underlineText(ChatTheme.ThemeStrings.getMessageRetry(context)));
  }

  /** Set last message margin. */
  void applyBottomMargin(boolean isLastInGroup, boolean isLastInList) {
    RecyclerView.LayoutParams itemLayout = (RecyclerView.LayoutParams) super.itemView.getLayoutParams();

    // Apply margin bottom as applicable
    if (isLastInList) {
      // The last message of its date list gets the largest gap; this wins over the group spacing.
      itemLayout.bottomMargin = bottomMarginLarge;
    } else if (isLastInGroup) {
      itemLayout.bottomMargin = bottomMarginMedium;
    } else {
      itemLayout.bottomMargin = bottomMarginSmall;
    }

    // Apply layout params
    super.itemView.setLayoutParams(itemLayout);
    super.itemView.invalidate();
  }

  /** Set message block align. */
  void setMessageGravity(boolean withUser) {
    lineLayout.setGravity(withUser ? Gravity.END : Gravity.START);
    lineLayout.invalidate();
  }

  /** Set message avatar and nickname visibilities. */
  void setAvatarAndNicknameVisible(boolean isVisible) {
    // Set avatar visible
    // Notice: we use VISIBLE and INVISIBLE (the avatar keeps its space when hidden)
    avatarView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    // Set operator nickname visible
    nicknameView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /** Bind a message. */
  final void bindMessage(@NonNull Sender sender) {
    Context context = super.itemView.getContext();
    SettingsEvent settings = CacheStore.getInstance(context).getSettings();

    // With no cached settings neither the website id nor the website name is known, so the avatar
    // and nickname keep whatever they showed before.
    if (settings == null) {
      return;
    }

    final boolean isWebsite = sender.isWebsite();
    final URL senderAvatar = sender.getAvatar();

    // Set avatar in image view
    final String customAvatarUrl =
        senderAvatar != null ? senderAvatar.toExternalForm() : null;
    // Operator avatars are keyed by user id, and requireNonNull makes a non-website sender with no
    // user id throw here instead of building a URL from null.
    final String avatarUrl =
        isWebsite
            ? ImageUrls.getAvatarUrl(
                ImageUrls.AvatarType.WEBSITE, settings.getWebsiteId(), customAvatarUrl, avatarSize)
            : ImageUrls.getAvatarUrl(
                ImageUrls.AvatarType.OPERATOR,
                Objects.requireNonNull(sender.getUserId()),
                customAvatarUrl,
                avatarSize);

    // Clearing the target first cancels any avatar request still pending from a message this
    // recycled holder showed before, so a late result cannot land on the wrong row.
    RequestManager manager = Glide.with(super.itemView);
    manager.clear(avatarTarget);
    avatarTarget.startLoading();
    manager.load(avatarUrl).circleCrop().into(avatarTarget);

    // Load nickname label
    String nickname = sender.getNickname();

    if (isWebsite) {
      // A website sender with no nickname of its own is shown under the website name from the
      // settings.
      nickname = nickname == null ? settings.website : nickname;
    } else {
      nickname = StringUtils.getFirstNameOrDefault(context, nickname);
    }

    nicknameView.setText(nickname);
  }

  /** Update current message status. */
  final void updateStatus(boolean isFailed, boolean isRead) {
    updateStatusVisibility(false, false, isFailed, isRead);
  }

  /** Hook for subclasses; does nothing by default. */
  void reset() {}

  /**
   * Order of precedence: showReadStatus shows the read status and never the error, and the outer
   * container shows only when active. Otherwise a failure shows the retry prompt only while the
   * message is not read, and in every other case all three are hidden.
   */
  final void updateStatusVisibility(
      boolean showReadStatus, boolean isActive, boolean isFailed, boolean isRead) {

    if (showReadStatus) {
      // Show read status

      readStatusView.setVisibility(View.VISIBLE);
      errorStatusView.setVisibility(View.GONE);
      statusView.setVisibility(isActive ? View.VISIBLE : View.GONE);
    } else if (isFailed && !isRead) {
      // Show error status

      errorStatusView.setVisibility(View.VISIBLE);
      readStatusView.setVisibility(View.GONE);
      statusView.setVisibility(View.VISIBLE);
    } else {
      // Hide all

      readStatusView.setVisibility(View.GONE);
      errorStatusView.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
    }
  }

  /** Render Markdown into message body view. */
  protected final void renderMarkdown(
      @NonNull View bubbleView,
      @ColorInt int colorText,
      @ColorInt int colorHighlight,
      @NonNull TextView messageView,
      @NonNull String message) {
    // Disable link clicks
    messageView.setLinksClickable(false);

    // Fall back to plain text with auto-linked URLs if Markdown rendering fails
    try {
      // Auto-link and the movement method are cleared before rendering, so settings left over from
      // an earlier fallback on this recycled view do not linger on Markdown output.
      messageView.setAutoLinkMask(0);
      messageView.setMovementMethod(null);

      Context context = super.itemView.getContext();

      // Create Markwon instance
      Markwon markwon = MarkwonHelper.createMarkwon(context, bubbleView, colorText, colorHighlight);

      // Parse and render
      Node document = markwon.parse(message);
      boolean isBlock = MarkwonHelper.isBlock(document);

      // Add content padding if message is a block
      int messageMinWidth = isBlock ? (blockMinWidth + messageView.getPaddingStart() + messageView.getPaddingEnd()) : 0;
      messageView.setMinWidth(messageMinWidth);

      markwon.setParsedMarkdown(messageView, markwon.render(document));
    } catch (Throwable t) {
      // Any failure in parsing or rendering falls back to the raw text with web URLs auto-linked
      // and clickable. The minimum width is reset so a block width set before the failure does not
      // stay.
      messageView.setAutoLinkMask(Linkify.WEB_URLS);
      messageView.setMovementMethod(new MovementHandler(bubbleView));
      messageView.setMinWidth(0);
      messageView.setText(message);
      UrlSpanHelper.makeUrlsClickable(messageView);
    }
  }
}
