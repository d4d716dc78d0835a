/*
 * Lists help-desk article summaries: each row is inflated from the article layout and bound by
 * ArticleViewHolder. setArticles replaces the list by reference and redraws all rows. The click
 * listener is held only weakly, so the adapter does not keep it alive; holders created after it is
 * collected receive null, and their taps do nothing.
 */
package im.crisp.client.internal.helpdesk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.events.ArticleSearchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
    @NonNull
    private final WeakReference<ArticleViewHolder.ArticleListener> listener;
    private List<ArticleSearchEvent.ArticleSummary> articles;

    public ArticleAdapter(@NonNull ArticleViewHolder.ArticleListener listener) {
        this.listener = new WeakReference<>(listener);
        this.articles = new ArrayList<>();
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false);
        // The listener is read when each holder is created, and the holder keeps its own weak link
        // to it.
        return new ArticleViewHolder(itemView, listener.get());
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void setArticles(@NonNull List<ArticleSearchEvent.ArticleSummary> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }
}
