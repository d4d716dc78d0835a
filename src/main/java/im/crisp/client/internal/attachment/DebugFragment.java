/*
 * Debug dialog that drives the public Crisp API from typed input. onCreateView inflates the
 * layout, binds the text fields and two spinners, restores a token id saved in a private
 * SharedPreferences file, and wires each button to one private handler. Most handlers read their
 * fields, reject missing input, call one or more Crisp methods and report with a Toast or a field
 * error. The spinners feed selectedCompany and selectedEventColor through onItemSelected.
 * addEventData collects entries in eventData until setEvent sends them and clears them, so event
 * data must be added before the event is sent.
 */
package im.crisp.client.internal.attachment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.Employment;
import im.crisp.client.external.data.Geolocation;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Acts as the listener for both spinners; onItemSelected tells them apart by comparing the parent
 * view.
 */
@SuppressWarnings("FieldCanBeLocal")
public class DebugFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Name of the private preferences file. The token key below is derived from it, so renaming it
     * also moves the key and loses any token id stored under the old name.
     */
    private static final String PREFERENCES_NAME = "im.crisp.client.DEBUG_PREFERENCES";
    private static final String PREFERENCES_TOKEN_ID_KEY = PREFERENCES_NAME + ".TOKEN_ID";

    /**
     * Assigned only inside the static block; each one stays null if building its URL throws.
     */
    private static Company CRISP_COMPANY;
    private static Company GOOGLE_COMPANY;

    static {
        // Each company is built in its own try, so a malformed URL loses only that company. The
        // failure is logged through Crisp.logError and the field stays null.
        try {
            CRISP_COMPANY = new Company(
                "Crisp",
                new URL("https://crisp.chat/en/"),
                "Give your customer experience a human touch",
                new Employment("CTO", "Software Engineer"),
                new Geolocation("Nantes", "FR")
            );
        } catch (MalformedURLException e) {
            Crisp.logError("Crisp", e);
        }

        try {
            GOOGLE_COMPANY = new Company(
                "Google",
                new URL("https://www.google.com/"),
                "I'm Feeling Lucky",
                new Employment("CEO", "Earth owner"),
                new Geolocation("Palo Alto", "US")
            );
        } catch (MalformedURLException e) {
            Crisp.logError("Crisp", e);
        }
    }

    /**
     * Static initializers run in source order, so this list sees the values assigned by the block
     * above; moving it above the block would capture two nulls. onItemSelected indexes it by
     * spinner position, so its order must match the company string array.
     */
    private static final List<Company> COMPANIES = Arrays.asList(CRISP_COMPANY, GOOGLE_COMPANY);

    /**
     * onItemSelected indexes this list by spinner position, so its order must match the event
     * color string array. A spinner item beyond these ten entries would throw
     * IndexOutOfBoundsException.
     */
    private static final List<SessionEvent.Color> EVENT_COLORS = Arrays.asList(
        SessionEvent.Color.BLACK,
        SessionEvent.Color.BLUE,
        SessionEvent.Color.BROWN,
        SessionEvent.Color.GREEN,
        SessionEvent.Color.GREY,
        SessionEvent.Color.ORANGE,
        SessionEvent.Color.PINK,
        SessionEvent.Color.PURPLE,
        SessionEvent.Color.RED,
        SessionEvent.Color.YELLOW
    );

    /**
     * Shared by every instance and opened once, by the first fragment to reach onCreate.
     */
    private static SharedPreferences preferences;

    private AppCompatEditText websiteField;
    private AppCompatEditText tokenIdField;

    private AppCompatEditText helpdeskArticleIdField;
    private AppCompatEditText helpdeskLocaleField;
    private AppCompatEditText helpdeskCategoryField;
    private AppCompatEditText helpdeskTitleField;
    private AppCompatEditText sessionKeyField;
    private AppCompatEditText sessionValueField;
    private AppCompatSpinner eventColorSpinner;
    /**
     * Set only by onItemSelected; setEvent refuses to send while it is null.
     */
    private SessionEvent.Color selectedEventColor;
    private AppCompatEditText eventNameField;
    private AppCompatEditText eventKeyField;
    private AppCompatEditText eventValueField;
    /**
     * Pending event data. addEventData creates it lazily and adds to it; setEvent reads it and
     * sets it back to null after a successful push. Its values are only Integer, Boolean or
     * String.
     */
    private HashMap<String, Object> eventData;
    private AppCompatEditText segmentField;
    private AppCompatEditText avatarField;
    private AppCompatSpinner companySpinner;
    /**
     * Set only by onItemSelected from COMPANIES. It is null if no item has been selected yet, or
     * if the chosen entry failed to build in the static block.
     */
    private Company selectedCompany;
    private AppCompatEditText mailField;
    private AppCompatEditText nicknameField;
    private AppCompatEditText phoneField;

    /**
     * Takes no arguments; every value the dialog needs comes from its own fields and the saved
     * preferences.
     */
    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so it runs here and not in
        // onCreateView.
        setStyle(STYLE_NORMAL, R.style.Theme_Crisp_SDK_Dialog_Debug);
        // Uses the context of the first fragment; later instances reuse the static reference.
        if (preferences == null) {
            preferences = requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content view is set, which
        // happens after this method returns. Both requireNonNull calls throw if the fragment is
        // not hosted as a dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_debug, container, false);

        Context context = requireContext();

        // Spinner labels come from the string array resource, while the values come from
        // COMPANIES; the two are paired only by index.
        ArrayAdapter<CharSequence> companyAdapter = ArrayAdapter.createFromResource(
            context,
            R.array.crisp_sdk_debug_companies,
            android.R.layout.simple_spinner_item
        );
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner = view.findViewById(R.id.crisp_sdk_spinner_company);
        companySpinner.setAdapter(companyAdapter);
        companySpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> eventColorAdapter = ArrayAdapter.createFromResource(
            context,
            R.array.crisp_sdk_debug_event_colors,
            android.R.layout.simple_spinner_item
        );
        eventColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventColorSpinner = view.findViewById(R.id.crisp_sdk_spinner_event_color);
        eventColorSpinner.setAdapter(eventColorAdapter);
        eventColorSpinner.setOnItemSelectedListener(this);

        websiteField = view.findViewById(R.id.crisp_sdk_text_website);
        tokenIdField = view.findViewById(R.id.crisp_sdk_text_token_id);

        // Restores the id saved by setTokenId. A missing key yields null, which leaves the field
        // empty.
        String tokenId = preferences.getString(PREFERENCES_TOKEN_ID_KEY, null);
        tokenIdField.setText(tokenId);

        helpdeskArticleIdField = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_id);
        helpdeskLocaleField = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_locale);
        helpdeskCategoryField = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_category);
        helpdeskTitleField = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_title);
        sessionKeyField = view.findViewById(R.id.crisp_sdk_text_session_data_key);
        sessionValueField = view.findViewById(R.id.crisp_sdk_text_session_data_value);
        eventNameField = view.findViewById(R.id.crisp_sdk_text_event_name);
        eventKeyField = view.findViewById(R.id.crisp_sdk_text_event_key);
        eventValueField = view.findViewById(R.id.crisp_sdk_text_event_value);
        segmentField = view.findViewById(R.id.crisp_sdk_text_segment);
        avatarField = view.findViewById(R.id.crisp_sdk_text_avatar);
        mailField = view.findViewById(R.id.crisp_sdk_text_mail);
        nicknameField = view.findViewById(R.id.crisp_sdk_text_nickname);
        phoneField = view.findViewById(R.id.crisp_sdk_text_phone);

        View helpdeskSearchButton = view.findViewById(R.id.crisp_sdk_button_helpdesk_search);
        // Each button calls one private handler, which rereads the fields at click time instead of
        // caching input.
        helpdeskSearchButton.setOnClickListener(v -> searchHelpdesk());

        View helpdeskOpenButton = view.findViewById(R.id.crisp_sdk_button_helpdesk_article);
        helpdeskOpenButton.setOnClickListener(v -> openHelpdeskArticle());

        View showMessagesButton = view.findViewById(R.id.crisp_sdk_button_message_show);
        showMessagesButton.setOnClickListener(v -> showTestMessages());

        View websiteButton = view.findViewById(R.id.crisp_sdk_button_website_set);
        websiteButton.setOnClickListener(v -> setWebsite());

        View tokenIdSetButton = view.findViewById(R.id.crisp_sdk_button_set_token_id);
        tokenIdSetButton.setOnClickListener(v -> setTokenId());

        View tokenIdResetButton = view.findViewById(R.id.crisp_sdk_button_reset_token_id);
        tokenIdResetButton.setOnClickListener(v -> resetTokenId());

        View sessionDataSetButton = view.findViewById(R.id.crisp_sdk_button_set_session_data);
        sessionDataSetButton.setOnClickListener(v -> setSessionData());

        View eventDataAddButton = view.findViewById(R.id.crisp_sdk_button_add_event_data);
        eventDataAddButton.setOnClickListener(v -> addEventData());

        View eventSetButton = view.findViewById(R.id.crisp_sdk_button_set_event);
        eventSetButton.setOnClickListener(v -> setEvent());

        View segmentSetButton = view.findViewById(R.id.crisp_sdk_button_set_segment);
        segmentSetButton.setOnClickListener(v -> setSegment());

        View sessionGetButton = view.findViewById(R.id.crisp_sdk_button_get_session);
        sessionGetButton.setOnClickListener(v -> showSessionId());

        View sessionResetButton = view.findViewById(R.id.crisp_sdk_button_reset_session);
        sessionResetButton.setOnClickListener(v -> resetChatSession());

        View avatarSetButton = view.findViewById(R.id.crisp_sdk_button_avatar_set);
        avatarSetButton.setOnClickListener(v -> setAvatar());

        View companySetButton = view.findViewById(R.id.crisp_sdk_button_set_company);
        companySetButton.setOnClickListener(v -> setCompany());

        View nicknameSetButton = view.findViewById(R.id.crisp_sdk_button_nickname_set);
        nicknameSetButton.setOnClickListener(v -> setNickname());

        View mailSetButton = view.findViewById(R.id.crisp_sdk_button_mail_set);
        mailSetButton.setOnClickListener(v -> setMail());

        View phoneSetButton = view.findViewById(R.id.crisp_sdk_button_phone_set);
        phoneSetButton.setOnClickListener(v -> setPhone());

        return view;
    }

    /**
     * Opens helpdesk search without using any of the helpdesk fields.
     */
    private void searchHelpdesk() {
        Crisp.searchHelpdesk(requireContext());
    }

    private void openHelpdeskArticle() {
        // Empty fields are passed on as empty strings, not as null.
        String articleId = helpdeskArticleIdField.getText().toString();
        String locale = helpdeskLocaleField.getText().toString();
        String categoryId = helpdeskCategoryField.getText().toString();
        String query = helpdeskTitleField.getText().toString();
        // The title is passed as the query before the category id, so the argument order differs
        // from the order of the reads above.
        Crisp.openHelpdeskArticle(
            requireContext(),
            articleId,
            locale,
            query,
            categoryId
        );
    }

    /**
     * Pushes one local sample of each content type into the chat, then confirms with a Toast.
     * Nothing runs if the fragment is detached.
     */
    private void showTestMessages() {
        Context context = getContext();
        if (context != null) {
            // The calls go out in this order: text, animation, audio with a duration argument of
            // 7, and file, then the carousel, field and picker built below.
            Crisp.showMessage(new TextContent("This is a local text"));
            Crisp.showMessage(AnimationContent.gif("https://media0.giphy.com/media/Pt4ARBAFoiTRuIEWkZ/100.gif"));
            Crisp.showMessage(new AudioContent("https://storage.crisp.chat/users/upload/session/313b0ea3ef96b200/audio1727961399065_1x1cbad.mp3", "audio/mp3", 7));
            Crisp.showMessage(new FileContent("test_pdf.pdf", "https://ec-bievres.ac-versailles.fr/IMG/pdf/test_pdf.pdf", "application/pdf"));

            // The carousel has two targets, each with two actions and an image. Each target is
            // assembled with a builder, and its image is set before build is called below.
            CarouselContent.Target.Action androidActionForUsers = new CarouselContent.Target.Action(
                "Android",
                "https://store.google.com/category/phones"
            );
            CarouselContent.Target.Action iOSActionForUsers = new CarouselContent.Target.Action(
                "iOS",
                "https://www.apple.com/iphone/"
            );
            CarouselContent.Target.Builder targetBuilderForUsers = new CarouselContent.Target.Builder(
                "This is a local target for users",
                "This is a local desc. for users",
                Arrays.asList(androidActionForUsers, iOSActionForUsers)
            );
            targetBuilderForUsers.setImage("https://www.apple.com/v/iphone/compare/ah/images/overview/compare_iphone16_pro_max_black_titanium__dxz0z3mdtp26_large.jpg");

            CarouselContent.Target.Action androidActionForDevs = new CarouselContent.Target.Action(
                "Android",
                "https://developer.android.com/"
            );
            CarouselContent.Target.Action iOSActionForDevs = new CarouselContent.Target.Action(
                "iOS",
                "https://developer.apple.com/"
            );
            CarouselContent.Target.Builder targetBuilderForDevs = new CarouselContent.Target.Builder(
                "This is a local target for devs",
                "This is a local desc. for devs",
                Arrays.asList(androidActionForDevs, iOSActionForDevs)
            );
            targetBuilderForDevs.setImage("https://cdn.icons.example/macos/512/xcode-2020-11-11.png");
            CarouselContent.Target targetForUsers = targetBuilderForUsers.build();
            CarouselContent.Target targetForDevs = targetBuilderForDevs.build();
            CarouselContent carousel = new CarouselContent(
                "This is a local carousel",
                Arrays.asList(targetForUsers, targetForDevs)
            );
            Crisp.showMessage(carousel);

            // A field message built from an id, a label and placeholder text.
            FieldContent field = new FieldContent
                .Builder("localfield", "This is a local field", "Write what yo want...")
                .build();
            Crisp.showMessage(field);

            // The two picker choices differ in action type, FRAME for the first and LINK for the
            // second. Each builder gets its icon and action before build is called.
            PickerContent.Choice.Action androidAction = new PickerContent.Choice.Action(
                PickerContent.Choice.Action.Type.FRAME,
                "https://developer.android.com/"
            );
            PickerContent.Choice.Builder androidChoiceBuilder = new PickerContent.Choice.Builder("android", "Android");
            androidChoiceBuilder.setIcon("🤖");
            androidChoiceBuilder.setAction(androidAction);

            PickerContent.Choice.Action iosAction = new PickerContent.Choice.Action(
                PickerContent.Choice.Action.Type.LINK,
                "https://developer.apple.com/"
            );
            PickerContent.Choice.Builder iosChoiceBuilder = new PickerContent.Choice.Builder("ios", "iOS");
            iosChoiceBuilder.setIcon("🍎");
            iosChoiceBuilder.setAction(iosAction);
            PickerContent.Choice androidChoice = androidChoiceBuilder.build();
            PickerContent.Choice iosChoice = iosChoiceBuilder.build();
            Crisp.showMessage(new PickerContent.Builder(
                "localpicker",
                "This is a local picker",
                Arrays.asList(androidChoice, iosChoice)
            ).build());
            Toast.makeText(context, "Messages shown", Toast.LENGTH_SHORT).show();
        }
    }

    private void setWebsite() {
        Context context = getContext();
        if (context != null) {
            String website = null;
            Editable websiteInput = websiteField.getText();
            if (websiteInput != null) {
                website = websiteInput.toString();
            }
            // Only a null Editable triggers the error. An empty field passes an empty string to
            // Crisp.configure, which receives the application context rather than the fragment's.
            if (website == null) {
                websiteField.setError(getString(R.string.crisp_sdk_debug_website_error));
            } else {
                Crisp.configure(context.getApplicationContext(), website);
                websiteField.setError(null);
                Toast.makeText(context, "Website set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setTokenId() {
        Context context = getContext();
        if (context != null) {
            String tokenId = null;
            Editable tokenIdInput = tokenIdField.getText();
            // An empty field counts as no input here, unlike in setWebsite.
            if (tokenIdInput != null && tokenIdInput.length() > 0) {
                tokenId = tokenIdInput.toString();
            }
            // With no input, a random UUID is generated, shown in the field and saved, so it is
            // restored the next time the dialog opens. A typed id is sent but not written to
            // preferences.
            if (tokenId == null) {
                tokenId = UUID.randomUUID().toString();
                tokenIdField.setText(tokenId);
                preferences.edit().putString(PREFERENCES_TOKEN_ID_KEY, tokenId).apply();
            }
            Crisp.setTokenID(context, tokenId);
            Toast.makeText(context, "Token set", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetTokenId() {
        Context context = getContext();
        if (context != null) {
            // Clears the field and the saved id before passing null, so the next dialog starts
            // with an empty token field.
            tokenIdField.setText(null);
            preferences.edit().remove(PREFERENCES_TOKEN_ID_KEY).apply();
            Crisp.setTokenID(context, null);
            Toast.makeText(context, "Token reset", Toast.LENGTH_SHORT).show();
        }
    }

    private void setSessionData() {
        Context context = getContext();
        if (context != null) {
            String key = null;
            Editable keyInput = sessionKeyField.getText();
            if (keyInput != null && keyInput.length() > 0) {
                key = keyInput.toString();
            }
            String value = null;
            Editable valueInput = sessionValueField.getText();
            if (valueInput != null && valueInput.length() > 0) {
                value = valueInput.toString();
            }
            // Both key and value must be non-empty. Otherwise nothing is sent and both fields keep
            // their text.
            if (key == null || value == null) {
                Toast.makeText(context, "Empty session data key and/or value", Toast.LENGTH_SHORT).show();
                return;
            }

            // The value type is inferred: a successful int parse wins, then true or false in any
            // letter case, else the raw string. Example: "42" gives int 42 and "TRUE" gives
            // boolean true, while "4.2" and "3000000000" (beyond int range) fail to parse and are
            // sent as strings.
            try {
                Crisp.setSessionInt(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                if ("true".equalsIgnoreCase(value)) {
                    Crisp.setSessionBool(key, true);
                } else if ("false".equalsIgnoreCase(value)) {
                    Crisp.setSessionBool(key, false);
                } else {
                    Crisp.setSessionString(key, value);
                }
            }

            Toast.makeText(context, "Session data set", Toast.LENGTH_SHORT).show();
            // The fields are cleared only after data has been sent.
            sessionKeyField.setText(null);
            sessionValueField.setText(null);
        }
    }

    private void addEventData() {
        Context context = getContext();
        if (context != null) {
            String key = null;
            Editable keyInput = eventKeyField.getText();
            if (keyInput != null && keyInput.length() > 0) {
                key = keyInput.toString();
            }
            String value = null;
            Editable valueInput = eventValueField.getText();
            if (valueInput != null && valueInput.length() > 0) {
                value = valueInput.toString();
            }
            if (key == null || value == null) {
                Toast.makeText(context, "Event data key and/or value empty", Toast.LENGTH_SHORT).show();
                return;
            }

            // Created on the first add, and again after each sent event resets it to null.
            if (eventData == null) {
                eventData = new HashMap<>(1);
            }
            // Uses the same type inference as setSessionData, and a repeated key replaces its
            // earlier value. Example: adding ("n", "1") and then ("n", "yes") leaves n mapped to
            // the string "yes".
            try {
                eventData.put(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                if ("true".equalsIgnoreCase(value)) {
                    eventData.put(key, true);
                } else if ("false".equalsIgnoreCase(value)) {
                    eventData.put(key, false);
                } else {
                    eventData.put(key, value);
                }
            }

            // The toast echoes the raw text, not the inferred type.
            Toast.makeText(context, "Event data set(" + key + ", " + value + ")", Toast.LENGTH_SHORT).show();
            eventKeyField.setText(null);
            eventValueField.setText(null);
        }
    }

    private void setEvent() {
        Context context = getContext();
        if (context != null) {
            String name = null;
            Editable nameInput = eventNameField.getText();
            if (nameInput != null && nameInput.length() > 0) {
                name = nameInput.toString();
            }
            // A rejected event keeps eventData, so the entries already added wait for the next
            // attempt.
            if (name == null || selectedEventColor == null) {
                Toast.makeText(context, "Empty event name and/or color", Toast.LENGTH_SHORT).show();
                return;
            }

            SessionEvent event = new SessionEvent(name, selectedEventColor);

            if (eventData != null) {
                // Each stored value is dispatched again by its runtime type. The cast in the last
                // branch holds because addEventData stores only Integer, Boolean or String.
                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        event.setInt(entry.getKey(), (int) value);
                    } else if (value instanceof Boolean) {
                        event.setBool(entry.getKey(), (boolean) value);
                    } else { // Any other value was stored as a String
                        event.setString(entry.getKey(), (String) value);
                    }
                }
            }

            Crisp.pushSessionEvent(event);
            Toast.makeText(context, "Event set", Toast.LENGTH_SHORT).show();
            eventNameField.setText(null);
            // Clearing after the push means each event carries only the data added since the
            // previous one. The color selection is kept.
            eventData = null;
        }
    }

    private void setSegment() {
        Context context = getContext();
        if (context != null) {
            String segment = null;
            Editable segmentInput = segmentField.getText();
            if (segmentInput != null) {
                segment = segmentInput.toString();
            }
            // As in setWebsite, only a null Editable shows the error; an empty field sends an
            // empty segment.
            if (segmentInput == null) {
                segmentField.setError(getString(R.string.crisp_sdk_debug_segment_error));
            } else {
                Crisp.setSessionSegment(segment);
                segmentField.setError(null);
                Toast.makeText(context, "Segment set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showSessionId() {
        Context context = getContext();
        if (context != null) {
            // String concatenation would show a null identifier as the text null.
            Toast.makeText(
                context,
                "Get Chat Session " + Crisp.getSessionIdentifier(context),
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void resetChatSession() {
        Context context = getContext();
        if (context != null) {
            // The toast is shown before the reset call, which receives the application context.
            Toast.makeText(context, "Reset Chat Session", Toast.LENGTH_SHORT).show();
            Crisp.resetChatSession(context.getApplicationContext());
        }
    }

    private void setAvatar() {
        Context context = getContext();
        if (context != null) {
            String avatarUrl = null;
            Editable avatarUrlInput = avatarField.getText();
            if (avatarUrlInput != null) {
                avatarUrl = avatarUrlInput.toString();
            }
            // A false return from Crisp.setUserAvatar is treated as rejected input and marks the
            // field with an error.
            if (avatarUrl == null || !Crisp.setUserAvatar(avatarUrl)) {
                avatarField.setError(getString(R.string.crisp_sdk_debug_avatar_error));
            } else {
                Crisp.setUserAvatar(avatarUrl);
                avatarField.setError(null);
                Toast.makeText(context, "Avatar set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reports through its return value whether a company was pushed; the button lambda ignores
     * that value, and success shows no Toast.
     */
    private boolean setCompany() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        if (selectedCompany != null) {
            Crisp.setUserCompany(selectedCompany);
            return true;
        } else {
            Toast.makeText(context, "No company selected, cancel", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void setMail() {
        Context context = getContext();
        if (context != null) {
            String mail = null;
            Editable mailInput = mailField.getText();
            if (mailInput != null) {
                mail = mailInput.toString();
            }
            // This condition is what sends the email; its boolean result decides between the field
            // error and the confirmation.
            if (mail == null || !Crisp.setUserEmail(mail)) {
                mailField.setError(getString(R.string.crisp_sdk_debug_mail_error));
            } else {
                mailField.setError(null);
                Toast.makeText(context, "Mail set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setNickname() {
        Context context = getContext();
        if (context != null) {
            String nickname = null;
            Editable nicknameInput = nicknameField.getText();
            if (nicknameInput != null) {
                nickname = nicknameInput.toString();
            }
            // Same rule as setSegment: an empty field sends an empty nickname.
            if (nicknameInput == null) {
                nicknameField.setError(getString(R.string.crisp_sdk_debug_nickname_error));
            } else {
                Crisp.setUserNickname(nickname);
                nicknameField.setError(null);
                Toast.makeText(context, "Nickname set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setPhone() {
        Context context = getContext();
        if (context != null) {
            String phone = null;
            Editable phoneInput = phoneField.getText();
            if (phoneInput != null) {
                phone = phoneInput.toString();
            }
            // This condition is what sends the phone number; a false result marks the field with
            // an error.
            if (phone == null || !Crisp.setUserPhone(phone)) {
                phoneField.setError(getString(R.string.crisp_sdk_debug_phone_error));
            } else {
                phoneField.setError(null);
                Toast.makeText(context, "Phone set", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
        // Both checks run for every selection, and each assigns only for its own spinner; the
        // position maps directly to the list index.
        if (parent.equals(companySpinner)) {
            selectedCompany = COMPANIES.get(position);
        }
        if (parent.equals(eventColorSpinner)) {
            selectedEventColor = EVENT_COLORS.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
