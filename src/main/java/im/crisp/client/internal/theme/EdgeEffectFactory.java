package im.crisp.client.internal.theme;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Edge effect factory whose overscroll glow takes the chatbox theme color.
 */
public final class EdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    private final int color;

    public EdgeEffectFactory(@NonNull Context context) {
        // The color is read once; a list whose theme changes gets a new factory.
        this.color = ChatTheme.ThemeColor.getThemeColor().getRegular(context);
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        // A new effect is made for each edge the list asks about, and all of them share the one
        // color read in the constructor.
        EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
        edgeEffect.setColor(color);
        return edgeEffect;
    }
}
