/*
 * Holds a date separator row and fills its single text view with the date as formatted by
 * DateFormatter.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.theme.DateFormatter;

import java.util.Date;

final class DateViewHolder extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateViewHolder(@NonNull final View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.crisp_sdk_date);
    }

    final void bindDate(@NonNull final Date date) {
        dateText.setText(DateFormatter.format(date));
    }
}
