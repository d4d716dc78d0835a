/*
 * Shows a short row of operator avatars followed by one website avatar. At most three operators
 * are shown, then a final slot that also reports how many operators were left out. operatorCount
 * is the total supplied by the caller and can exceed the list size.
 */
package im.crisp.client.internal.selector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter<OperatorViewHolder> {
    private static final int MAX_VISIBLE_OPERATORS = 3;

    private final ArrayList<Operator> operators;
    private final int operatorCount;

    public OperatorAdapter(@NonNull List<Operator> operators, int operatorCount) {
        // A copy is kept, so later changes to the caller's list do not alter the item count.
        this.operators = new ArrayList<>(operators);
        this.operatorCount = operatorCount;
    }

    @NonNull
    @Override
    public OperatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.crisp_sdk_row_operator, parent, false);
        return new OperatorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull OperatorViewHolder holder, int position) {
        // Every position before the last maps to an operator. With two operators the count is 3,
        // so positions 0 and 1 are operators and 2 is the website icon.
        if (position < getItemCount() - 1) {
            holder.bind(operators.get(position));
        } else {
            // The hidden count is operatorCount minus three, for example 5 - 3 = 2; it can be zero
            // or negative when operatorCount is three or less.
            holder.showWebsiteIcon(operatorCount - MAX_VISIBLE_OPERATORS);
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot at the end for the website avatar
        return Math.min(operators.size(), MAX_VISIBLE_OPERATORS) + 1;
    }
}
