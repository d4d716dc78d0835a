/*
 * Keeps one MaterialButton in a row checked at a time, like a radio group, and tells a listener
 * which one was chosen. Only MaterialButton children are accepted; each is registered by id and
 * watched for checked changes. A button becomes selected when it is tapped, passed to check, or
 * added already checked. updateButtonStates then records its id and walks every child, checking
 * and disabling the chosen one and enabling and unchecking the rest, so the selected button cannot
 * be tapped off.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.Set;

/**
 * A custom container designed to manage a segmented button group.
 * It automatically handles mutual exclusion (selection logic) for specific Material Buttons.
 */
public final class CrispSegmentedButton extends LinearLayout implements MaterialButton.OnCheckedChangeListener {

    private Set<Integer> buttonIds = new HashSet<>();
    /**
     * Stays NO_ID until a button is first selected.
     */
    private int checkedId = View.NO_ID;
    private OnButtonCheckedListener listener;

    public CrispSegmentedButton(Context context) {
        super(context);
    }

    public CrispSegmentedButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CrispSegmentedButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void selectIfNeeded(@IdRes int id, boolean checked) {
        // Ignores unchecked states, ids that were never added here and the id that is already
        // selected, so repeated calls do nothing.
        if (!checked || !buttonIds.contains(id) || id == checkedId) {
            return;
        }

        updateButtonStates(id);
    }

    private void updateButtonStates(int id) {
        checkedId = id;

        // Casts every child to MaterialButton, which holds because addView admits nothing else.
        for (int i = 0; i < getChildCount(); i++) {
            MaterialButton button = getButtonAt(i);
            int buttonId = button.getId();
            boolean shouldCheck = buttonId == id;
            setButtonChecked(buttonId, shouldCheck);
        }
    }

    private void setButtonChecked(@IdRes int id, boolean checked) {
        View view = findViewById(id);
        if (!(view instanceof MaterialButton)) {
            return;
        }

        MaterialButton button = (MaterialButton) view;

        if (checked) {
            button.setChecked(true);
            // Disabling the checked button stops a tap from unchecking it, and the others are
            // enabled before they are unchecked so they can be tapped again.
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
            button.setChecked(false);
        }
    }

    private MaterialButton getButtonAt(int index) {
        return (MaterialButton) getChildAt(index);
    }

    private void notifyListener(@IdRes int checkedId) {
        OnButtonCheckedListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onButtonChecked(checkedId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Other view types are dropped without being added, including those declared in a layout.
        if (!(child instanceof MaterialButton)) {
            return;
        }
        super.addView(child, index, params);

        MaterialButton button = (MaterialButton) child;
        int id = button.getId();
        buttonIds.add(id);
        button.addOnCheckedChangeListener(this);
        // A button added already checked becomes the selection; for example, adding A checked and
        // then B checked leaves B checked and A unchecked and enabled.
        selectIfNeeded(id, button.isChecked());
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof MaterialButton) {
            int id = child.getId();
            // The listener is detached only from buttons whose ids addView registered.
            if (buttonIds.remove(id)) {
                ((MaterialButton) child).removeOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public void onCheckedChanged(MaterialButton button, boolean isChecked) {
        int id = button.getId();
        // Unchecked events are ignored, including those raised while the other buttons are
        // cleared.
        if (isChecked) {
            setButtonChecked(id, true);
            updateButtonStates(id);
            notifyListener(id);
        }
    }

    public void setOnButtonCheckedListener(@Nullable OnButtonCheckedListener listener) {
        this.listener = listener;
    }

    @IdRes
    public int getCheckedButtonId() {
        return checkedId;
    }

    public void check(@IdRes int id) {
        selectIfNeeded(id, true);
    }

    public interface OnButtonCheckedListener {
        void onButtonChecked(@IdRes int checkedId);
    }
}
