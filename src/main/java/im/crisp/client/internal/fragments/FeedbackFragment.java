/*
 * Collects a one-to-five star rating and a text comment in an elevated card and sends them through
 * CrispBus. onCreateView gathers the five star boxes in order, themes the views, then attaches
 * listeners. Each star change goes through updateStars, which redraws the row as a contiguous run
 * and recomputes whether Submit is enabled. Submit needs at least the first star and non-empty
 * text, and submitFeedback checks both again before sending.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.ViewTintHelper;
import im.crisp.client.internal.util.ColorUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public final class FeedbackFragment extends ElevatedCardFragment {

    private TextView titleView;
    private ArrayList<MaterialCheckBox> starCheckBoxes = new ArrayList<>(5);
    /**
     * Fires on any state change, checked or unchecked, and maps the box to its position. Tapping a
     * checked star unchecks it, which calls updateStars with its index, checks it again and clears
     * the stars after it. Example: with 4 stars checked, tapping star 2 leaves stars 1 and 2.
     */
    private final MaterialCheckBox.OnCheckedStateChangedListener starCheckedListener =
            (checkBox, state) -> {
                int checkedIndex = starCheckBoxes.indexOf(checkBox);
                if (checkedIndex != -1) {
                    updateStars(checkedIndex);
                }
            };
    private TextInputLayout inputLayout;
    private AppCompatEditText inputEditText;
    private MaterialButton submitButton;

    private void applyTheme(@NonNull Context context) {
        ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        int colorRegular = themeColor.getRegular(context);
        int colorShade100 = themeColor.getShade100(context);

        TypedValue disabledAlphaValue = new TypedValue();
        // Reads the dimen as a raw float, resolving references, and uses it as the alpha factor
        // for the disabled button color.
        context.getResources().getValue(R.dimen.crisp_sdk_button_elevated_outlined_disabled,
                disabledAlphaValue, true);
        int buttonDisabledColor = ColorUtils.withAlpha(colorRegular,
                disabledAlphaValue.getFloat());

        titleView.setText(ChatTheme.ThemeStrings.getRateTitle(context));

        ViewTintHelper.tintCursor(inputLayout, colorRegular);
        ViewTintHelper.tintSelectHandles(inputEditText, colorRegular);
        inputEditText.setHighlightColor(colorShade100);
        inputEditText.setHint(ChatTheme.ThemeStrings.getRatePlaceholder(context));

        // Setup button tint
        int[] buttonColors = new int[]{colorRegular, buttonDisabledColor};
        // The empty state set matches any state, so it must come after state_enabled. An enabled
        // button takes the regular color and any other button the faded one.
        int[][] buttonStates = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };
        submitButton.setBackgroundTintList(new ColorStateList(buttonStates, buttonColors));
        submitButton.setText(ChatTheme.ThemeStrings.getRateSubmit(context));
    }

    // Checks every star up to the selected one and unchecks the rest
    private void updateStars(int maxSelectionIndex) {
        // Listeners are detached while setChecked runs, so these programmatic changes don't call
        // back into updateStars recursively.
        removeStarListeners();

        int starCount = starCheckBoxes.size();
        int starIndex = 0;
        ListIterator<MaterialCheckBox> iterator = starCheckBoxes.listIterator();
        // Example with maxSelectionIndex 2: the first loop checks indices 0 to 2 and leaves
        // starIndex at 3, then the second loop unchecks 3 and 4. An index past the end checks
        // every star.
        for (; starIndex <= maxSelectionIndex && iterator.hasNext(); starIndex++) {
            iterator.next().setChecked(true);
        }
        iterator = starCheckBoxes.listIterator(starIndex);
        for (; starIndex < starCount && iterator.hasNext(); starIndex++) {
            iterator.next().setChecked(false);
        }

        updateSubmitEnabled();

        addStarListeners();
    }

    private void updateSubmitEnabled() {
        CharSequence text = inputEditText.getText();
        // Stars are always checked as a contiguous run from the first, so a checked first star
        // means the rating is at least one.
        boolean enabled = starCheckBoxes.get(0).isChecked() &&
                text != null && text.length() > 0;
        submitButton.setEnabled(enabled);
    }

    private void addStarListeners() {
        for (MaterialCheckBox checkBox : starCheckBoxes) {
            checkBox.addOnCheckedStateChangedListener(starCheckedListener);
        }
    }

    private void removeStarListeners() {
        for (MaterialCheckBox checkBox : starCheckBoxes) {
            checkBox.removeOnCheckedStateChangedListener(starCheckedListener);
        }
    }

    private void submitFeedback() {
        // The rating is the number of leading checked stars
        int starCountSelected = 0;
        ListIterator<MaterialCheckBox> iterator = starCheckBoxes.listIterator();
        // Stops at the first unchecked star. With stars 1 to 3 checked, this gives 3.
        while (iterator.hasNext() && iterator.next().isChecked()) {
            starCountSelected++;
        }
        CharSequence text = inputEditText.getText();
        String comment = text != null && text.length() > 0 ?
                text.toString() :
                null;
        // Nothing is sent without both a rating and a comment. The card stays open either way,
        // since nothing here dismisses it.
        if (comment != null & starCountSelected > 0) {
            CrispBus.getInstance().sendFeedback(starCountSelected, comment);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleView = view.findViewById(R.id.crisp_sdk_feedback_title);

        // Added in order from one to five; this order gives each star its index. A rebuilt view
        // replaces the stars of the previous one.
        starCheckBoxes.clear();
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_1));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_2));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_3));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_4));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_5));

        inputLayout = view.findViewById(R.id.crisp_sdk_feedback_input_layout);
        inputEditText = view.findViewById(R.id.crisp_sdk_feedback_input_edittext);
        submitButton = view.findViewById(R.id.crisp_sdk_feedback_submit);

        applyTheme(requireContext());

        setupListeners();

        return view;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_feedback;
    }

    @Override
    protected void setupListeners() {
        // Star, text and submit listeners are set here, so they are attached on each view
        // creation.
        super.setupListeners();
        addStarListeners();
        // Make sure Submit is disabled when the input becomes empty
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also re-enables Submit once text appears, as long as a star is checked.
                updateSubmitEnabled();
            }
        });
        submitButton.setOnClickListener(ignored -> submitFeedback());
    }

    @Override
    protected void dismiss() {
        // Closes by notifying CrispBus with false instead of removing the fragment here.
        CrispBus.getInstance().notifyToggleFeedback(false);
    }
}
