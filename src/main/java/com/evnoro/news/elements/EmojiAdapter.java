/*
 * Lists emoji reactions for one article in a RecyclerView, each row an image plus a count. A row
 * finds its image by looking up the emoji's name among the app's drawable resources. A tap records
 * one more of that emoji in EmojiStore for the article. It then reloads the counts from EmojiStore
 * and redraws every row from that fresh copy. The articleId fixed at construction ties every tap
 * to that one article.
 */
package com.evnoro.news.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnoro.news.R;
import com.evnoro.news.elements.model.EmojiCount;
import com.evnoro.news.util.EmojiStore;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.GifImageView;

import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter {

    /**
     * Starts as the caller's list. Each tap swaps in a new ArrayList copied from EmojiStore, so
     * later taps never write to the caller's list.
     */
    private List<EmojiCount> emojis = new ArrayList<>();
    private final long articleId;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEmojiViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindEmoji((EmojiViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    /**
     * The context argument is not kept.
     */
    public EmojiAdapter(List<EmojiCount> items, Context context, long articleId) {
        emojis = items;
        this.articleId = articleId;
    }

    public EmojiViewHolder createEmojiViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_emoji_item, parent, false);
        return new EmojiViewHolder(view);
    }

    public void bindEmoji(final EmojiViewHolder holder, int position) {
        try {
            holder.emoji = emojis.get(position);
            // Building a String first keeps setText from treating a numeric count as a string
            // resource id.
            holder.countText.setText("" + holder.emoji.count);
            int resID = 0;
            try {
                // getIdentifier returns 0 when no drawable has that name. Any exception from the
                // lookup or from setting the image is reported, and the rest of the bind still
                // runs.
                resID = holder.root.getResources().getIdentifier(holder.emoji.name, "drawable", holder.root.getContext().getPackageName());
                holder.emojiImage.setImageResource(resID);
            } catch (Exception ex) {
                ErrorReporter.report(ex, holder.root.getContext());
                ex.printStackTrace();
            }

            // The font is loaded from assets again on every bind.
            Typeface typeface = Typeface.createFromAsset(holder.root.getContext().getResources().getAssets(),
                    "fonts/Lato-Regular.ttf");
            holder.countText.setTypeface(typeface);


            // The listener reads holder.emoji when tapped, not when bound, so after recycling it
            // acts on the emoji the row shows now.
            holder.emojiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EmojiStore.addEmoji(articleId, holder.emoji.name, false, holder.root.getContext());
                        List<EmojiCount> freshEmojis = EmojiStore.getEmojis(articleId, holder.root.getContext());
                        emojis = new ArrayList<>(freshEmojis);
                        // Every row is rebound, since the reloaded list may differ from the old
                        // one at any position.
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        ErrorReporter.report(new Exception("EmojiOnCLickKeyboard Exception", ex), holder.root.getContext());
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.report(ex, null);
        }
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final GifImageView emojiImage;
        public final TextView countText;
        public final View emojiLayout;
        public EmojiCount emoji;

        public EmojiViewHolder(View view) {
            super(view);
            this.root = view;
            this.emojiImage = (GifImageView) view.findViewById(R.id.emojiDisplay);
            this.countText = (TextView) view.findViewById(R.id.emojiCount);
            this.emojiLayout = view.findViewById(R.id.emoji_layout);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + emoji.toString() + "'";
        }
    }
}
