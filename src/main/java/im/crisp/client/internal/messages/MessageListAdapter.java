/*
 * Turns a date-keyed map of chat messages into a flat list of RecyclerView rows and binds each row
 * to a view holder chosen by message kind. rebuildRows walks the map once. It emits a date header
 * row for each key except the two headerless keys, plus one row per message, and indexes message
 * rows by id. getItemViewType, onCreateViewHolder and onBindViewHolder then read those rows by
 * adapter position. Every change callback reloads the whole map from CacheStore, rebuilds the rows
 * and notifies a full data change, so dateMessages, rows and rowsByMessageId are always replaced
 * together.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.AudioPayload;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.content.FieldPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds. getItemViewType hands out each constant's ordinal and onCreateViewHolder maps it
     * back through values(), so the order only has to stay the same within one run. A constant
     * without a case in onCreateViewHolder would make that method return null.
     */
    private enum MessageViewType {
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING,
        MESSAGE_CAROUSEL,
        MESSAGE_FEEDBACK,
        MESSAGE_GAME_INVITE,
        MESSAGE_NOTIFICATION;

        /**
         * Picks the row kind from the message type, then from reserved message ids. A FILE message
         * becomes MESSAGE_IMAGE or MESSAGE_FILE by its payload's isImage flag. A PICKER message
         * with CONTACT_REQUEST_ID, NOTIFICATION_PROMPT_ID, FEEDBACK_ID or GAME_ID gets its own
         * prompt kind, and any other picker is MESSAGE_PICKER. Every other type becomes
         * MESSAGE_TEXT unless its id is COMPOSE_ID, and onBindViewHolder then casts its content to
         * TextInput.
         */
        @NonNull
        private static MessageViewType fromMessage(@NonNull ChatMessage message) {
            switch (message.getType()) {
                case FILE:
                    return ((FilePayload) message.getContent()).isImage() ? MESSAGE_IMAGE : MESSAGE_FILE;
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case AUDIO:
                    return MESSAGE_AUDIO;
                case CAROUSEL:
                    return MESSAGE_CAROUSEL;
                case FIELD:
                    return MESSAGE_FIELD;
                case PICKER:
                    long messageId = message.getMessageId();
                    if (messageId == ChatMessage.CONTACT_REQUEST_ID) {
                        return MESSAGE_IDENTITY;
                    } else if (messageId == ChatMessage.NOTIFICATION_PROMPT_ID) {
                        return MESSAGE_NOTIFICATION;
                    } else if (messageId == ChatMessage.FEEDBACK_ID) {
                        return MESSAGE_FEEDBACK;
                    } else if (messageId == ChatMessage.GAME_ID) {
                        return MESSAGE_GAME_INVITE;
                    } else {
                        return MESSAGE_PICKER;
                    }
                default:
                    if (message.getMessageId() == ChatMessage.COMPOSE_ID) {
                        return MESSAGE_TYPING;
                    } else {
                        return MESSAGE_TEXT;
                    }
            }
        }

        /**
         * Kinds whose click calls CrispBus.updateMessage with the message's current content; only
         * the click listener in onBindViewHolder uses this, and only for messages not from the
         * user.
         */
        private static boolean isUpdatableMessage(@NonNull MessageViewType type) {
            switch (type) {
                case MESSAGE_IDENTITY:
                case MESSAGE_FIELD:
                case MESSAGE_PICKER:
                case MESSAGE_NOTIFICATION:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Kinds that isLastInRun inspects when looking for a later sent user message. This tests
         * the row kind only, so the sender is checked separately there; audio, picker, prompt,
         * field, carousel and typing rows are passed over by that scan.
         */
        private static boolean isUserMessage(@NonNull MessageViewType type) {
            switch (type) {
                case MESSAGE_ANIMATION:
                case MESSAGE_FILE:
                case MESSAGE_IMAGE:
                case MESSAGE_TEXT:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * May be null, and onBindViewHolder then passes true in the slot that
     * isOperatorPrivacyDisabled fills.
     */
    private SettingsEvent settings;
    /**
     * Rows record positions in this map's iteration order, so it must not be replaced without
     * rebuildRows.
     */
    private TreeMap<Date, ArrayList<ChatMessage>> dateMessages;

    /**
     * One adapter position: its kind, plus where its message sits, as the index of the date entry
     * in dateMessages' iteration order and the index within that entry's list.
     */
    private static final class MessageRow {
        private final MessageViewType type;
        private final int dateIndex;
        /**
         * -1 for date rows, which have no message.
         */
        private final int messageIndex;
        /**
         * Equal to this row's index in rows.
         */
        private final int position;

        private MessageRow(@NonNull MessageViewType type, int dateIndex, int messageIndex, int position) {
            this.type = type;
            this.dateIndex = dateIndex;
            this.messageIndex = messageIndex;
            this.position = position;
        }

        @NonNull
        private static MessageRow createDateRow(int dateIndex, int position) {
            return new MessageRow(MessageViewType.DATE, dateIndex, -1, position);
        }

        /**
         * The kind is resolved once, at build time, so a message whose type or id changes binds
         * with its old kind until the rows are rebuilt.
         */
        @NonNull
        private static MessageRow createMessageRow(
                @NonNull ChatMessage message,
                int dateIndex,
                int messageIndex,
                int position
        ) {
            return new MessageRow(
                    MessageViewType.fromMessage(message),
                    dateIndex,
                    messageIndex,
                    position
            );
        }
    }

    /**
     * Indexed by adapter position and replaced in full by rebuildRows.
     */
    private ArrayList<MessageRow> rows;
    /**
     * Message id to row, for getPositionById; when two messages share an id the later row
     * overwrites the earlier one.
     */
    private TreeMap<Long, MessageRow> rowsByMessageId;
    /**
     * Set only while attached, so stopAudioAt and updateAskAt do nothing when detached.
     */
    @Nullable private RecyclerView recyclerView;

    /**
     * Reloads the whole map instead of applying a single change, and rebuilds rows before
     * notifying, so getItemCount and getItemViewType agree on the new rows when RecyclerView asks.
     */
    private void refresh() {
        dateMessages = CacheStore.getInstance().getMessagesByDate();
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Settings may be null here until setSettings is called.
     */
    public MessageListAdapter(@NonNull TreeMap<Date, ArrayList<ChatMessage>> dateMessages, @Nullable SettingsEvent settings) {
        this.dateMessages = dateMessages;
        this.settings = settings;
        rebuildRows();
    }

    /**
     * Gives each header and message the next position in key order. Example: if iteration yields a
     * headerless key with one message and then a dated key with two, rows are 0 message (dateIndex
     * 0), 1 header (dateIndex 1), then 2 and 3 messages (dateIndex 1, messageIndex 0 and 1).
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        rowsByMessageId = new TreeMap<>();
        int position = 0;
        int dateIndex = 0;
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : dateMessages.entrySet()) {
            Date date = entry.getKey();
            // Messages filed under these keys get no date row.
            if (!date.equals(DateConstants.HEADERLESS_DATE)
                    && !date.equals(DateConstants.HEADERLESS_DATE_LAST)) {
                // The header takes the position just before its messages.
                rows.add(MessageRow.createDateRow(dateIndex, position++));
            }

            int messageIndex = 0;
            for (ChatMessage message : entry.getValue()) {
                MessageRow row = MessageRow.createMessageRow(message, dateIndex, messageIndex++, position++);
                rows.add(row);
                rowsByMessageId.put(message.getMessageId(), row);
            }
            // Counts headerless keys too, so dateIndex always matches the entry index that
            // getMessageList looks up.
            dateIndex++;
        }
    }

    /**
     * Finds the row's list by copying the entry set to an array and indexing it with dateIndex,
     * which is only right while dateMessages iterates as it did in rebuildRows. Each call copies
     * every entry.
     */
    @NonNull
    private List<ChatMessage> getMessageList(@NonNull MessageRow row) {
        return (List<ChatMessage>) ((Map.Entry) dateMessages.entrySet()
                .toArray()[row.dateIndex])
                .getValue();
    }

    /**
     * get(-1) throws, so this must not be given a date row.
     */
    @NonNull
    private ChatMessage getMessageAt(@NonNull List<ChatMessage> messages, @NonNull MessageRow row) {
        return messages.get(row.messageIndex);
    }

    // True when no later user message in the list has been sent.
    private boolean isLastInRun(int position) {
        // Positions below zero are answered true without scanning.
        if (position < 0) {
            return true;
        }

        int lastPosition = rows.size() - 1;
        boolean foundSentUserMessage = false;
        // Scans the rows after position and stops at the first user-kind row whose message is from
        // the user and sent. Example: rows 0 sent user text, 1 operator text, 2 sent user image,
        // and position 0: row 1 is a user kind but not from the user, row 2 matches, so the result
        // is false. For the last row the loop never runs and the result is true.
        while (!foundSentUserMessage && position < lastPosition) {
            MessageRow nextRow = rows.get(++position);
            if (MessageViewType.isUserMessage(nextRow.type)) {
                ChatMessage next = getMessageAt(getMessageList(nextRow), nextRow);
                foundSentUserMessage = next.isFromUser() && next.isSent();
            }
        }
        return !foundSentUserMessage;
    }

    /**
     * When true, onBindViewHolder forces isLastInGroup and skips the next-message lookup.
     */
    private boolean isLastInList(
            long messageId,
            @NonNull List<ChatMessage> messages,
            @NonNull MessageRow row
    ) {
        // The typing and welcome rows always count as the end of their group, whatever their index
        // in the list.
        if (messageId == ChatMessage.COMPOSE_ID || messageId == ChatMessage.SESSION_START_ID) {
            return true;
        }
        return row.messageIndex == messages.size() - 1;
    }

    @Nullable
    private ChatMessage getPreviousMessage(
            long messageId,
            @NonNull List<ChatMessage> messages,
            @NonNull MessageRow row
    ) {
        // With no previous message, typing and welcome rows with a non-null sender always count as
        // first in their group.
        if (messageId == ChatMessage.COMPOSE_ID || messageId == ChatMessage.SESSION_START_ID) {
            return null;
        }
        // Looks only inside the same date entry, so the first message under each date starts a new
        // group.
        return row.messageIndex > 0 ? messages.get(row.messageIndex - 1) : null;
    }

    @Nullable
    private ChatMessage getNextMessage(
            @NonNull List<ChatMessage> messages,
            @NonNull MessageRow row
    ) {
        // Null at the end of its date list.
        return row.messageIndex < messages.size() - 1 ? messages.get(row.messageIndex + 1) : null;
    }

    /**
     * A missing other message counts as a null sender, so two null senders are the same. Example:
     * a null sender with no previous message gives true, so isFirstInGroup is false.
     */
    private boolean isSameSender(@Nullable Sender sender, @Nullable ChatMessage other) {
        return Objects.equals(sender, other != null ? other.getSender() : null);
    }

    /**
     * Kept for findViewHolderForAdapterPosition in stopAudioAt and updateAskAt.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Every kind inflates the same row layout and fills its placeholder stub with a kind-specific
     * content layout. Carousel, field, picker and the four prompt kinds stretch to the parent
     * width, and the rest wrap their content. Feedback, notification, identity and game invite
     * share the ask layout and differ only in holder class.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // viewType is the ordinal returned by getItemViewType.
        MessageViewType type = MessageViewType.values()[viewType];
        switch (type) {
            case DATE:
                View child = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_date,
                        parent,
                        false
                );
                viewHolder = new DateViewHolder(child);
                break;
            case MESSAGE_TEXT:
                View textContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub textPlaceholder = textContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                // Params go on the stub before inflate, so the inflated content takes them in the
                // stub's place.
                textPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                textPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_text);
                textPlaceholder.inflate();

                viewHolder = new TextMessageViewHolder(textContent);
                break;
            case MESSAGE_AUDIO:
                View audioContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub audioPlaceholder = audioContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                audioPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                audioPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_audio);
                audioPlaceholder.inflate();

                viewHolder = new AudioMessageViewHolder(audioContent);
                break;
            case MESSAGE_IMAGE:
                View imageContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub imageFilePlaceholder = imageContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                imageFilePlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                imageFilePlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_image);
                imageFilePlaceholder.inflate();

                viewHolder = new ImageFileMessageViewHolder(imageContent);
                break;
            case MESSAGE_ANIMATION:
                View animationContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub animationPlaceholder = animationContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                animationPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                animationPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_animation);
                animationPlaceholder.inflate();

                viewHolder = new ImageMessageViewHolder(animationContent);
                break;
            case MESSAGE_FILE:
                View fileContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub filePlaceholder = fileContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                filePlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                filePlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_file);
                filePlaceholder.inflate();

                viewHolder = new FileMessageViewHolder(fileContent);
                break;
            case MESSAGE_CAROUSEL:
                View carouselContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub targetsPlaceholder = carouselContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                targetsPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                targetsPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_carousel);
                targetsPlaceholder.inflate();

                viewHolder = new TargetsMessageViewHolder(carouselContent);
                break;
            case MESSAGE_FIELD:
                View fieldContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub fieldPlaceholder = fieldContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                fieldPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                fieldPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_field);
                fieldPlaceholder.inflate();

                viewHolder = new TextFieldViewHolder(fieldContent);
                break;
            case MESSAGE_PICKER:
                View pickerContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub choicesPlaceholder = pickerContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                choicesPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                choicesPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_picker);
                choicesPlaceholder.inflate();

                viewHolder = new PickerMessageViewHolder(pickerContent);
                break;
            case MESSAGE_FEEDBACK:
                View feedbackContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub feedbackPlaceholder = feedbackContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                feedbackPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                feedbackPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                feedbackPlaceholder.inflate();

                viewHolder = new PickFeedbackViewHolder(feedbackContent);
                break;
            case MESSAGE_NOTIFICATION:
                View notificationContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub notificationPlaceholder = notificationContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                notificationPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                notificationPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                notificationPlaceholder.inflate();

                viewHolder = new NotificationViewHolder(notificationContent);
                break;
            case MESSAGE_IDENTITY:
                View identityContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub identityPlaceholder = identityContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                identityPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                identityPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                identityPlaceholder.inflate();

                viewHolder = new AskViewHolder(identityContent);
                break;
            case MESSAGE_GAME_INVITE:
                View gameInviteContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub gameInvitePlaceholder = gameInviteContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                gameInvitePlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                gameInvitePlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                gameInvitePlaceholder.inflate();

                viewHolder = new PickerViewHolder(gameInviteContent);
                break;
            case MESSAGE_TYPING:
                View typingContent = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parent,
                        false
                );

                ViewStub typingPlaceholder = typingContent.findViewById(
                        R.id.crisp_sdk_message_content_placeholder
                );
                typingPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                typingPlaceholder.setLayoutResource(R.layout.crisp_sdk_message_content_typing);
                typingPlaceholder.inflate();

                viewHolder = new TypingViewHolder(typingContent);
                break;
        }

        // Non-null as long as every kind has a case above.
        return viewHolder;
    }

    /**
     * Date rows bind only their key. Message rows derive three grouping signals: isLastInRun for
     * the status on sent user messages, isFirstInGroup for showing the avatar, and isLastInGroup
     * with isLastInList for the bottom margin.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Finds the key by copying the key set and indexing it with dateIndex; headerless keys
        // never arrive here, since they get no date row.
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder) holder)
                    .bindDate((Date) dateMessages.keySet().toArray()[rows.get(position).dateIndex]);
        } else {
            MessageRow row = rows.get(position);
            List<ChatMessage> messages = getMessageList(row);
            ChatMessage message = getMessageAt(messages, row);
            long messageId = message.getMessageId();
            boolean isUserMessage = message.isFromUser();
            Sender sender = message.getSender();
            // The forward scan runs only for sent user messages; every other row passes false.
            boolean isLastInRun = isUserMessage
                    && message.isSent()
                    && isLastInRun(position);
            boolean isLastInList = isLastInList(messageId, messages, row);
            ChatMessage previousMessage = getPreviousMessage(messageId, messages, row);
            // Skipping the lookup when isLastInList also keeps typing and welcome rows from
            // reading a neighbour, since isLastInList is always true for them.
            ChatMessage nextMessage = isLastInList ? null : getNextMessage(messages, row);
            // Example: in one date list, A and B from one sender, then C from another. A is first
            // in group but not last, B is last because C differs, and C is both first and last.
            boolean isLastInGroup = isLastInList || !isSameSender(sender, nextMessage);
            boolean isFirstInGroup = !isSameSender(sender, previousMessage);

            // Every holder other than DateViewHolder is cast to MessageViewHolder here.
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            messageViewHolder.setMessageGravity(isUserMessage);

            Sender displayedSender = message.isSenderShown() ? message.getSender() : null;
            if (displayedSender != null) {
                // The welcome row always shows its avatar. The typing row never does, and other rows
                // show it only when they start a sender group.
                boolean showAvatarAndNickname = messageId == ChatMessage.SESSION_START_ID
                        || (messageId != ChatMessage.COMPOSE_ID && isFirstInGroup);
                if (showAvatarAndNickname) {
                    messageViewHolder.bindMessage(displayedSender);
                }
                messageViewHolder.setAvatarAndNicknameVisible(showAvatarAndNickname);
                // This branch passes only the undelivered and read flags; the branch below also
                // passes isLastInRun and the settings check.
                messageViewHolder.updateStatus(!message.isDelivered(), message.isRead());
            } else {
                messageViewHolder.setAvatarAndNicknameVisible(false);
                messageViewHolder.updateStatusVisibility(
                        isLastInRun,
                        settings == null || settings.isOperatorPrivacyDisabled(),
                        !message.isDelivered(),
                        message.isRead()
                );
            }
            messageViewHolder.applyBottomMargin(isLastInGroup, isLastInList);

            // The listener captures this bind's message and row, so a refresh takes effect through
            // a new bind, not through this listener.
            holder.itemView.setOnClickListener(view -> {
                // Clicks on undelivered or already-read messages do nothing.
                if (!message.isDelivered() || message.isRead()) {
                    return;
                }

                // Messages from the user are marked read one id at a time. Others update only when
                // their kind is updatable, and any other click is ignored.
                if (isUserMessage) {
                    CrispBus.getInstance().markMessagesRead(Collections.singletonList(message.getMessageId()));
                } else if (MessageViewType.isUpdatableMessage(row.type)) {
                    CrispBus.getInstance().updateMessage(
                            message.getMessageId(),
                            message.getContent()
                    );
                }
            });

            // The order of these checks matters wherever one holder class extends another.
            // PickerMessageViewHolder is checked before the BasePickViewHolder branch, and that
            // branch also catches NotificationViewHolder. Every cast assumes fromMessage matched the
            // payload class.
            if (holder instanceof TextMessageViewHolder) {
                TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;
                textMessageViewHolder.bindText(((TextInput) message.getContent()).getText());
                textMessageViewHolder.bind(message.getLinkPreview());
            } else if (holder instanceof ImageMessageViewHolder) {
                ((ImageMessageViewHolder) holder).bindAnimation((AnimationPayload) message.getContent());
            } else if (holder instanceof AudioMessageViewHolder) {
                ((AudioMessageViewHolder) holder).bindMessage((AudioPayload) message.getContent());
            } else if (holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder) holder).bind((FieldPayload) message.getContent(), message.getMessageId());
            } else if (holder instanceof FileMessageViewHolder) {
                ((FileMessageViewHolder) holder).bind((FilePayload) message.getContent());
            } else if (holder instanceof ImageFileMessageViewHolder) {
                ((ImageFileMessageViewHolder) holder).bind((FilePayload) message.getContent());
            } else if (holder instanceof PickerMessageViewHolder) {
                ((PickerMessageViewHolder) holder).bind((PickerInput) message.getContent(), message.getMessageId());
            } else if (holder instanceof BasePickViewHolder) {
                ((BasePickViewHolder) holder).bindPick((PickerInput) message.getContent(), message.getMessageId());
            } else if (holder instanceof TargetsMessageViewHolder) {
                ((TargetsMessageViewHolder) holder).bindTargets((CarouselPayload) message.getContent());
            }
        }
    }

    /**
     * Pairs with onViewDetachedFromWindow, so audio listeners and the typing animation run only
     * while the holder's view is attached.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).attachListeners();
        }
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).startAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).detachListeners();
        }
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).stopAnimation();
        }
    }

    /**
     * Recounts from dateMessages with the same header rule as rebuildRows, so it equals
     * rows.size() as long as the rows were built from the current map.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : dateMessages.entrySet()) {
            if (!entry.getKey().equals(DateConstants.HEADERLESS_DATE)
                    && !entry.getKey().equals(DateConstants.HEADERLESS_DATE_LAST)) {
                count++;
            }

            count += entry.getValue().size();
        }
        return count;
    }

    /**
     * onCreateViewHolder turns this ordinal back into the enum.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type.ordinal();
    }

    /**
     * Nothing is rebound; rows already shown keep the old settings until they bind again.
     */
    public void setSettings(@NonNull SettingsEvent settings) {
        this.settings = settings;
    }

    /**
     * Each change callback below ignores its argument and reloads everything through refresh.
     */
    public void onMessageAdded(@NonNull ChatMessage message) {
        refresh();
    }

    public void onMessageUpdated(@NonNull ChatMessage message) {
        refresh();
    }

    public void onMessageRead(@NonNull ChatMessage message) {
        refresh();
    }

    public void onMessagesSeen(@NonNull List<Long> messageIds) {
        refresh();
    }

    public void onMessageStatusChanged(@NonNull ChatMessage message) {
        refresh();
    }

    public void onMessageRemoved(@NonNull ChatMessage message) {
        refresh();
    }

    /**
     * Returns -1 for an id with no row in the last rebuild.
     */
    public int getPositionById(long messageId) {
        MessageRow row = rowsByMessageId.get(messageId);
        return row != null ? row.position : -1;
    }

    /**
     * Uses the same position numbering as rebuildRows and collects the ids of unread messages at
     * positions up to and including upToPosition. Example: a dated key whose header is 0 and
     * messages 1 and 2, with upToPosition 1, yields only the first message's id, and only if it is
     * unread.
     */
    public List<Long> getVisibleMessageIds(int upToPosition) {
        ArrayList<Long> visibleIds = new ArrayList<>();
        int position = 0;

        // dateMessages is a SortedMap, so this copy keeps its comparator and iterates in the same
        // order as rebuildRows.
        TreeMap<Date, ArrayList<ChatMessage>> sortedMap = new TreeMap<>(dateMessages);

        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : sortedMap.entrySet()) {
            Date date = entry.getKey();

            if (!date.equals(DateConstants.HEADERLESS_DATE) && !date.equals(DateConstants.HEADERLESS_DATE_LAST)) {
                position++;
            }

            for (ChatMessage message : entry.getValue()) {
                // break leaves only the inner loop. Later entries still advance position for their
                // headers, then break on their first message, since position only grows.
                if (position > upToPosition) {
                    break;
                }
                if (message.isUnread()) {
                    visibleIds.add(message.getMessageId());
                }
                position++;
            }
        }
        return visibleIds;
    }

    /**
     * Finds the holder only if its row is currently laid out, and calls reset on any message
     * holder there, not only audio ones.
     */
    public void stopAudioAt(int position) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).reset();
        }
    }

    /**
     * Rebinds the contact method only when the holder at that position is an AskViewHolder; other
     * holders and rows that are not laid out are left alone.
     */
    public void updateAskAt(int position, @NonNull WebsiteSettings.ContactType contactMethod) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof AskViewHolder) {
            ((AskViewHolder) holder).bindMessage(contactMethod);
        }
    }
}
