/*
 * Inflates the SDK's layouts under the chat theme and checks that every id the code looks up is
 * present with the expected view type, then checks that each ThemeColor resolves its styles,
 * colours and welcome text. LAYOUTS pairs a layout name with space-separated "id:Type" entries; id
 * and layoutId turn the names into resource ids by string, and type resolves a simple class name
 * by trying the PACKAGES prefixes in order. Mismatches are gathered into one list that is compared
 * with an empty list at the end, so a single failure reports every fault. setUp and tearDown reset
 * the singletons so the cache's website and saved settings do not carry over between tests.
 */
package im.crisp.client.internal.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;

@RunWith(RobolectricTestRunner.class)
public class ChatLayoutsTest {

    // The ids each layout's code looks up ("root" is the inflated view itself), with the type the
    // code casts it to; names without the crisp_sdk_ prefix. A message_content_* layout is
    // inflated into the row's stub and a feedback/media layout into the elevated card's stub, as
    // MessageListAdapter and ElevatedCardFragment do; rows also carry MessageViewHolder's ids (MV).
    private static final String MV = "message_operator_avatar:AppCompatImageView message_line:LinearLayoutCompat "
            + "message_operator_nickname:MaterialTextView message_content:ViewGroup message_status:ViewGroup "
            + "message_status_error:ViewGroup message_status_error_text:TextView message_status_read:ViewGroup "
            + "message_status_read_text:TextView ";
    /**
     * Each row is {layout name without the crisp_sdk_ prefix, entries}. Entries are split on
     * single spaces, so they must be separated by exactly one space; MV ends with a space so it
     * can be prepended directly. For example, "message_content_file" is checked inside
     * row_message_content against MV's nine ids plus its own three. The audio and file layouts
     * list message_content twice, so it must satisfy both ViewGroup and MaterialCardView.
     */
    private static final String[][] LAYOUTS = {
            {"fragment_content", "fragment_header_placeholder:ViewGroup fragment_content_placeholder:ViewGroup "
                    + "fragment_channels_placeholder:FrameLayout fragment_media_placeholder:FrameLayout "
                    + "fragment_feedback_placeholder:FrameLayout fab_debug:FloatingActionButton bottomsheet:View"},
            {"fragment_header", "root:FrameLayout header_background:FrameLayout header_toggle_button:CrispSegmentedButton "
                    + "header_chat_button:MaterialButton header_helpdesk_button:MaterialButton "
                    + "header_close_button:MaterialButton header_opened:LinearLayout header_opened_recycler:RecyclerView "
                    + "header_opened_text:TextView header_opened_availability:View header_opened_status:TextView "
                    + "header_ongoing:LinearLayout header_ongoing_operator_avatar:ShapeableImageView "
                    + "header_ongoing_availability:View header_ongoing_operator_nickname:TextView "
                    + "header_ongoing_channels:MaterialButton header_helpdesk:TextView header_webview:ViewGroup "
                    + "header_webview_back:MaterialButton header_webview_title:TextView"},
            {"fragment_chat", "fragment_chat_placeholder:ViewGroup"},
            {"fragment_chat_main", "fragment_messages_placeholder:ViewGroup fragment_compose_placeholder:ViewGroup "
                    + "banner_dead:MaterialCardView banner_dead_status:MaterialTextView banner_dead_link:MaterialTextView "
                    + "banner_dead_updates:MaterialTextView banner_offline:MaterialCardView offline_icon:View "
                    + "offline_title:MaterialTextView offline_description:MaterialTextView alert_card:MaterialCardView "
                    + "alert_icon:AppCompatImageView alert_text:MaterialTextView"},
            {"fragment_compose", "root:LinearLayout divider:View compose_input_layout:TextInputLayout "
                    + "compose_input_edittext:TextInputEditText send:MaterialButton smiley_button:MaterialCheckBox "
                    + "attachment:LinearLayout attachment_button:Button attachment_progress:LinearLayout "
                    + "attachment_progress_indicator:CircularProgressIndicator attachment_progress_text:TextView "
                    + "feedback_button:MaterialCheckBox branding:Button"},
            {"fragment_messages", "fragment_messages:RecyclerView"},
            {"fragment_card_elevated", "card_overlay:ViewGroup card_content:ViewStub"},
            {"fragment_dialog_loading", "progressBar:CircularProgressIndicator"},
            {"row_message_content", "message_content_placeholder:ViewStub"},
            {"message_content_text", MV + "message_text_card:CardView message_text_text:MaterialTextView "
                    + "message_text_preview:CardView message_text_preview_img:AppCompatImageView "
                    + "message_text_preview_play:AppCompatImageView message_text_preview_title:MaterialButton"},
            {"message_content_image", MV + "image_message:AppCompatImageView"},
            {"message_content_animation", MV + "image_message:AppCompatImageView"},
            {"message_content_audio", MV + "message_content:MaterialCardView audio_control_state:MaterialButton "
                    + "audio_seek:AppCompatSeekBar audio_control_speed:MaterialButton audio_duration:TextView"},
            {"message_content_file", MV + "message_content:MaterialCardView text_message:AppCompatTextView "
                    + "download_message:MaterialButton"},
            {"message_content_carousel", MV + "message_card:CardView message_text:TextView message_targets:RecyclerView"},
            {"message_content_field", MV + "text_card:MaterialCardView text_message:TextView input_layout:TextInputLayout "
                    + "input_edittext:TextInputEditText input_button:MaterialButton"},
            {"message_content_picker", MV + "picker_card:CardView picker_text:TextView picker_choices:RecyclerView"},
            {"message_content_ask", MV + "pick_content:ViewGroup pick_card:CardView pick_text_main:TextView "
                    + "pick_text_ask:TextView pick_picker:RecyclerView ask_content:ViewGroup ask_card:CardView "
                    + "ask_back:MaterialButton ask_text:TextView ask_input_layout:TextInputLayout "
                    + "ask_input_edittext:AppCompatEditText ask_input_button:MaterialButton"},
            {"message_content_typing", MV + "compose_dot_1:View compose_dot_2:View compose_dot_3:View"},
            {"row_message_date", "date:TextView"},
            {"row_message_content_carousel", "target_card:CardView target_image:AppCompatImageView "
                    + "target_title:MaterialTextView target_description:MaterialTextView target_actions:RecyclerView"},
            {"row_message_content_carousel_action", "root:MaterialButton"},
            {"row_message_content_picker", "root:MaterialButton"},
            {"row_operator", "root:ShapeableImageView"},
            // Issue 11: the other screens
            {"fragment_helpdesk", "fragment_helpdesk_placeholder:ViewGroup"},
            {"fragment_helpdesk_list", "helpdesk_results:RecyclerView helpdesk_noresults:MaterialTextView "
                    + "helpdesk_search_progress:CircularProgressIndicator helpdesk_search_suggest:MaterialTextView "
                    + "helpdesk_search_layout:TextInputLayout helpdesk_search_edittext:TextInputEditText"},
            {"fragment_helpdesk_detail", "helpdesk_detail_back:MaterialButton helpdesk_detail_category:LinearLayout "
                    + "helpdesk_detail_category_text:MaterialTextView helpdesk_detail_title:MaterialTextView "
                    + "helpdesk_detail_open:Button helpdesk_detail_progress:LinearProgressIndicator "
                    + "helpdesk_detail_web:WebView"},
            {"row_helpdesk_article", "helpdesk_article_icon:ImageView helpdesk_article_title:MaterialTextView "
                    + "helpdesk_article_description:MaterialTextView"},
            {"fragment_media", "media_toggle_button:CrispSegmentedButton "
                    + "media_smileys_button:MaterialButton media_gifs_button:MaterialButton "
                    + "fragment_smileys_placeholder:FrameLayout fragment_gifs_placeholder:FrameLayout"},
            {"fragment_smileys", "smileys_recycler:RecyclerView"},
            {"fragment_gifs", "gifs_search_layout:TextInputLayout gifs_search_edittext:TextInputEditText "
                    + "gifs_noresults:TextView gifs_recycler:RecyclerView"},
            {"row_smiley", "smiley_img:MaterialButton"},
            {"row_gif", "gif_img:ImageView"},
            {"fragment_feedback", "feedback_title:TextView feedback_star_1:MaterialCheckBox "
                    + "feedback_star_2:MaterialCheckBox feedback_star_3:MaterialCheckBox feedback_star_4:MaterialCheckBox "
                    + "feedback_star_5:MaterialCheckBox feedback_input_layout:TextInputLayout "
                    + "feedback_input_edittext:AppCompatEditText feedback_submit:MaterialButton"},
            {"fragment_channels", "channels_overlay:FrameLayout channels_recycler:RecyclerView"},
            {"row_channel", "root:MaterialButton"},
            {"fragment_chat_game", "chat_game_web:WebView chat_game_stop:MaterialButton"},
            {"fragment_chat_webview", "chat_webview_progress:LinearProgressIndicator chat_webview_web:WebView"},
            {"fragment_dialog_attachment", "button_attachment_camera:View button_attachment_photo:View "
                    + "button_attachment_file:View"},
            {"fragment_dialog_gallery", "gallery_pager_placeholder:FrameLayout gallery_controls:ViewGroup "
                    + "gallery_previous:Button gallery_download:Button gallery_close:Button gallery_next:Button "
                    + "gallery_zoom:Button"},
            {"fragment_dialog_debug", "spinner_company:AppCompatSpinner spinner_event_color:AppCompatSpinner "
                    + "text_website:AppCompatEditText text_token_id:AppCompatEditText "
                    + "text_helpdesk_article_id:AppCompatEditText text_helpdesk_article_locale:AppCompatEditText "
                    + "text_helpdesk_article_category:AppCompatEditText text_helpdesk_article_title:AppCompatEditText "
                    + "text_session_data_key:AppCompatEditText text_session_data_value:AppCompatEditText "
                    + "text_event_name:AppCompatEditText text_event_key:AppCompatEditText "
                    + "text_event_value:AppCompatEditText text_segment:AppCompatEditText text_avatar:AppCompatEditText "
                    + "text_mail:AppCompatEditText text_nickname:AppCompatEditText text_phone:AppCompatEditText "
                    + "button_helpdesk_search:View button_helpdesk_article:View button_message_show:View "
                    + "button_website_set:View button_set_token_id:View button_reset_token_id:View "
                    + "button_set_session_data:View button_add_event_data:View button_set_event:View "
                    + "button_set_segment:View button_get_session:View button_reset_session:View "
                    + "button_avatar_set:View button_set_company:View button_nickname_set:View "
                    + "button_mail_set:View button_phone_set:View"},
    };
    /**
     * Tried in order and the first class found wins, so "View" resolves to android.view.View and
     * "Button" to android.widget.Button. Since the check is isInstance, a subclass such as
     * MaterialButton also passes for Button.
     */
    private static final String[] PACKAGES = {"android.view.", "android.widget.", "android.webkit.",
            "androidx.appcompat.widget.", "androidx.cardview.widget.", "androidx.recyclerview.widget.",
            "com.google.android.material.button.", "com.google.android.material.card.",
            "com.google.android.material.checkbox.", "com.google.android.material.floatingactionbutton.",
            "com.google.android.material.imageview.", "com.google.android.material.progressindicator.",
            "com.google.android.material.textfield.", "com.google.android.material.textview.",
            "im.crisp.client.internal.ui.views."};

    /**
     * Set in setUp and used by id and layoutId to look up resources.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Reset first, so the website below is written to a fresh CacheStore.
        ServerTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The cache gets a website before any test reads or saves settings through it.
        CacheStore.getInstance(app).setWebsite("website");
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.resetSingletons();
    }

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUpInTheChatTheme() {
        // The layouts are inflated under the same no-action-bar style the chat uses, so the theme
        // attributes they reference resolve.
        Context context = new ContextThemeWrapper(app, ChatTheme.getNoActionBarStyle(app));
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> faults = new ArrayList<>();
        for (String[] layout : LAYOUTS) {
            // message_content_* layouts go into row_message_content, fragment_feedback and
            // fragment_media into fragment_card_elevated, and every other layout is inflated
            // directly; for example "message_content_picker" gets the host row_message_content.
            String host = layout[0].startsWith("message_content_") ? "row_message_content"
                    : layout[0].matches("fragment_(feedback|media)") ? "fragment_card_elevated" : null;
            // With a parent but attachToRoot false, layout params come from the FrameLayout and
            // the view is not attached to it.
            View root = inflater.inflate(layoutId(host != null ? host : layout[0]), new FrameLayout(context), false);
            if (host != null) {
                // A row host fills the message_content_placeholder stub and a card host fills
                // card_content.
                ViewStub stub = (ViewStub) root.findViewById(id(host.startsWith("row") ? "message_content_placeholder" : "card_content"));
                stub.setLayoutResource(layoutId(layout[0]));
                // Inflating replaces the stub with the inner layout, so findViewById on the host
                // root now also finds the inner ids. A "root" entry would still mean the host
                // view, which is why no hosted layout uses it.
                stub.inflate();
            }
            for (String entry : layout[1].split(" ")) {
                String[] idType = entry.split(":");
                // "root" stands for the inflated view itself; every other name is looked up under
                // it.
                View view = idType[0].equals("root") ? root : root.findViewById(id(idType[0]));
                // isInstance is false for null, so a missing view and a view of the wrong type
                // both count as faults, and the message tells the two apart.
                if (!type(idType[1]).isInstance(view)) {
                    faults.add(layout[0] + ": " + entry + " is " + (view == null ? "missing" : view.getClass().getSimpleName()));
                }
            }
        }
        // Comparing with an empty list puts every collected fault into the failure message.
        assertEquals(new ArrayList<String>(), faults);
        // HeaderFragment recolours the colour layer of its background
        View header = inflater.inflate(R.layout.crisp_sdk_fragment_header, null);
        LayerDrawable background = (LayerDrawable) header.findViewById(R.id.crisp_sdk_header_background).getBackground();
        // findDrawableByLayerId gives null for an absent layer, which also fails the instanceof
        // check.
        assertTrue(background.findDrawableByLayerId(R.id.crisp_sdk_header_background_color) instanceof GradientDrawable);

        // The layouts' texts come from the resource APK that R points into
        View game = inflater.inflate(R.layout.crisp_sdk_fragment_chat_game, null);
        CharSequence stop = ((TextView) game.findViewById(R.id.crisp_sdk_chat_game_stop)).getText();
        assertEquals(app.getString(R.string.crisp_sdk_chat_chat_game_controls_stop), stop.toString());
        // The string must match the resource and also be non-empty, so an empty resource fails
        // even though both sides would be equal.
        assertFalse(stop.toString().isEmpty());
    }

    @Test
    public void everyThemeColorResolvesItsStylesColoursAndWelcome() {
        // Each pass saves new settings over the previous colour's, so the assertions below read
        // the colour just saved.
        for (ThemeColor color : ThemeColor.values()) {
            SettingsEvent settings = new SettingsEvent();
            settings.settings = new WebsiteSettings();
            settings.settings.colorTheme = color;
            // The welcome message is left at the default value, so the check at the end covers the
            // text used when no custom welcome is set.
            settings.settings.welcomeMessage = WebsiteSettings.DEFAULT_VALUE;
            assertTrue(CacheStore.getInstance().saveSettings(settings));

            int style = ChatTheme.getNoActionBarStyle(app);
            // The colour's name is the assertion message, so a failure names the theme at fault.
            assertNotEquals(color.name(), 0, style);
            assertNotEquals(color.name(), 0, ChatTheme.getDialogStyle(app));
            // colorPrimary falls back to TRANSPARENT if the style does not define it, which the
            // comparison with the colour's regular value then catches.
            TypedArray attrs = new ContextThemeWrapper(app, style).obtainStyledAttributes(
                    new int[]{androidx.appcompat.R.attr.colorPrimary});
            assertEquals(color.name(), color.getRegular(app), attrs.getColor(0, Color.TRANSPARENT));
            attrs.recycle();
            // All five shades must resolve to a colour other than transparent.
            for (int shade : new int[]{color.getShade100(app), color.getShade600(app), color.getShade700(app),
                    color.getShade800(app), color.getShade900(app)}) {
                assertNotEquals(color.name(), Color.TRANSPARENT, shade);
            }
            assertFalse(color.name(), ChatTheme.ThemeStrings.getWelcomeMessage(app).isEmpty());
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 when no resource has that name.
        return app.getResources().getIdentifier("crisp_sdk_" + name, "id", app.getPackageName());
    }

    private int layoutId(String name) {
        // Returns 0 for an unknown name, and inflating id 0 throws a resource-not-found exception,
        // so a misspelt layout fails the test outright.
        return app.getResources().getIdentifier("crisp_sdk_" + name, "layout", app.getPackageName());
    }

    private static Class<?> type(String simpleName) {
        // A name found in no package ends in IllegalArgumentException carrying the name, which
        // fails the test instead of being recorded as a fault.
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + simpleName);
            } catch (ClassNotFoundException ignored) {
                // next package
            }
        }
        throw new IllegalArgumentException(simpleName);
    }
}
