/*
 * Feeds one full page per article to a list-style view through BaseAdapter, choosing one of two
 * layouts by whether the article has a videoUrl. getView creates or reuses a SummaryViewHolder
 * kept in the row's tag and passes it to bindSummary. bindSummary fills the text, image or video,
 * like state, click targets and the emoji list, then calls bindActions to wire the like, share and
 * emoji buttons. State shared across rows sits in the adapter: one EmojiPopup, the
 * emojiPopupClosed flag read by top-image taps, and activeItem, the last video row created.
 * setCompact and setSiteView change the link colors and the site link, and take effect on the next
 * bind.
 */
package com.evnoro.news.elements;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnoro.news.R;
import com.evnoro.news.SummarySiteViewActivity;
import com.evnoro.news.SummaryViewActivity;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.elements.model.EmojiCount;
import com.evnoro.news.tagging.TagCache;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.EmojiStore;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;

import java.util.List;

public class SummaryAdapter extends BaseAdapter implements View.OnClickListener {

    private final SummaryViewActivity activity;
    private LayoutInflater inflater = null;

    /**
     * When false, site, time and author get the blue link color and the site row opens the site
     * screen.
     */
    private boolean compact;
    /**
     * Set through setSiteView and read only when deciding whether the site row gets a listener.
     */
    private boolean siteView;
    // the last page that plays a video
    private SummaryViewHolder activeItem;

    /**
     * Static, so it holds no reference to the adapter; it lives in the row view's tag and comes
     * back with the row when it is recycled.
     */
    public static class SummaryViewHolder {
        RemoteImageView topImage;
        TextView titleText;
        TextView summaryText;
        TextView siteText;
        TextView timeText;
        TextView authorText;
        Article item;
        View rootView;
        View shareButton;
        View likeButton;
        View emoticonsButton;
        View authorDot;
        /**
         * Looked up only in video rows; getView takes a non-null value to mean a recycled row came
         * from the video layout.
         */
        WebView videoView;
        View dataRow;
        View summaryBox;
        EmojiEditText emojiEditText;
        RecyclerView emojisList;

        /** Stops and frees the row's video, if it has one. */
        public void release() {
            if (videoView != null) {
                videoView.destroy();
            }
        }
    }

    /**
     * Held by reference; positions index it directly, and getItemId returns each article's
     * stableId.
     */
    private final List<Article> items;
    /**
     * One popup for the whole adapter; tapping any row's emoji button builds a new one and
     * replaces the previous.
     */
    private EmojiPopup emojiPopup;
    /**
     * True until the popup is opened, and set true again when it is dismissed through the
     * keyboard-hide path; a top-image tap then opens the article instead of hiding the keyboard.
     */
    private boolean emojiPopupClosed = true;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    /**
     * Both sizes come from the default display once, at construction; only screenHeight is used,
     * to set the summary's line limit.
     */
    private final int screenWidth;
    private final int screenHeight;


    public SummaryAdapter(List<Article> items, SummaryViewActivity activity) {
        this.items = items;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // The private "data" preferences file holds the liked articles and theme read here, and is
        // passed to DailyUtils and TagCache for likes, read marks and tags.
        prefs = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public void openSummary(int position){
        // Marks the article at position read through DailyUtils with the shared preferences;
        // binding a row never does this, so a caller must.
        Article item = items.get(position);
        DailyUtils.markArticleRead(item, prefs, activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.items.get(i).stableId;
    }

    /**
     * With stable ids, the view can match rows to articles by stableId across data changes, so
     * each article's stableId should be unique.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Text rows are type 0 and video rows type 1, so the view recycles a row only for an item
        // with the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // video rows have a layout of their own
        return TextUtils.isEmpty(items.get(position).videoUrl) ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        SummaryViewHolder holder;
        // Only a video row is bound with the video setup
        boolean includeExtras = false;
        // A null view means nothing to recycle: the layout is inflated, and every child is looked
        // up once and cached in a new holder.
        if (rowView == null) {
            holder = new SummaryViewHolder();
            // The layout is chosen from the item; getItemViewType keeps a recycled row to items of
            // its own layout.
            if (TextUtils.isEmpty(items.get(position).videoUrl)) {
                rowView = inflater.inflate(R.layout.layout_news_summary_item, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.layout_news_summary_video_item, parent, false);
                includeExtras = true;
            }
            holder.rootView = rowView;
            holder.topImage = (RemoteImageView) rowView.findViewById(R.id.article_top_image);
            holder.titleText = (TextView) rowView.findViewById(R.id.content_news_title);
            holder.summaryText = (TextView) rowView.findViewById(R.id.content_news_summary);
            holder.siteText = (TextView) rowView.findViewById(R.id.content_site);
            holder.dataRow = rowView.findViewById(R.id.content_data);
            holder.timeText = (TextView) rowView.findViewById(R.id.content_time);
            holder.authorText = (TextView) rowView.findViewById(R.id.content_author);
            holder.shareButton = rowView.findViewById(R.id.share_button_summary);
            holder.likeButton = rowView.findViewById(R.id.like_button_summary);
            holder.emoticonsButton = rowView.findViewById(R.id.emoticons_button_summary);
            holder.authorDot = rowView.findViewById(R.id.author_dot);
            holder.summaryBox = rowView.findViewById(R.id.news_summary_box);
            holder.emojiEditText = (EmojiEditText) rowView.findViewById(R.id.emojiEditText);
            holder.emojisList = (RecyclerView) rowView.findViewById(R.id.emojisListView);
            if (includeExtras) {
                holder.videoView = (WebView) rowView.findViewById(R.id.article_top_video);
                // activeItem is set only when a video row is created; rebinding a recycled video
                // row leaves it as it is.
                activeItem = holder;
            }

            rowView.setTag(holder);
        } else {
            // A recycled row brings back its holder, and its videoView says whether it is a video
            // row.
            holder = (SummaryViewHolder) rowView.getTag();
            includeExtras = holder.videoView != null;
        }

        bindSummary(holder, position, includeExtras);
        return rowView;
    }

    /**
     * Shows at most the last five reactions: with eight counts, subList(3, 8) keeps indices 3 to
     * 7. The sublist is a view over the list it came from, and a new EmojiAdapter is set on each
     * call. A null list changes nothing, and any failure is reported.
     */
    private void loadEmojis(RecyclerView emojisList, List<EmojiCount> emojis, long articleId, Context context) {
        if (emojis != null) {
            try {
                if (emojis.size() > 5) {
                    emojis = emojis.subList(emojis.size() - 5, emojis.size());
                    emojisList.setAdapter(new EmojiAdapter(emojis, context, articleId));
                } else {
                    emojisList.setAdapter(new EmojiAdapter(emojis, context, articleId));
                }
                emojisList.invalidate();
            } catch (Exception ex) {
                ErrorReporter.report(new Exception("EmojiException", ex), context);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills the row for position. With includeExtras the WebView loads the article's videoUrl and
     * the top image is left untouched. Every listener is set anew on each bind and reads
     * holder.item when tapped. An exception anywhere is printed and reported, and the rest of the
     * bind is skipped.
     */
    private void bindSummary(final SummaryViewHolder holder, int position, boolean includeExtras) {
        try {
            // The font is created from assets again on every bind.
            Typeface typeface = Typeface.createFromAsset(holder.rootView.getResources().getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            holder.item = items.get(position);
            if (includeExtras) {
                try {
                    // These settings let the loaded page run scripts and start media without a
                    // tap.
                    holder.videoView.getSettings().setJavaScriptEnabled(true);
                    holder.videoView.getSettings().setPluginState(WebSettings.PluginState.ON);

                    holder.videoView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // Any load error replaces the page with an error page bundled in the
                            // app's assets.
                            holder.videoView.loadUrl("file:///android_asset/www/myerrorpage.html");
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Links load in the same WebView, and returning true keeps the system
                            // from opening them elsewhere.
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                    });
                    holder.videoView.setWebChromeClient(new WebChromeClient());
                    // Hardware layers are used from API 19 (KITKAT) up, software layers below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        holder.videoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else { /* SDK < 19 */
                        holder.videoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    holder.videoView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    holder.videoView.loadUrl(holder.item.videoUrl);
                } catch (Exception ex) {
                    ErrorReporter.report(new Exception("VideoException", ex), holder.rootView.getContext());
                    ex.printStackTrace();
                }
            }

            String title = items.get(position).title;
            holder.titleText.setText(title);
            holder.summaryText.setText(items.get(position).summary);
            holder.summaryText.setTypeface(typeface);
            // A title over 90 characters takes one summary line away: with screenHeight 1200, a
            // 100-character title gives 8 - 2 = 6 lines and a shorter one 7.
            int titleFactor = title.length() > 90 ? 2 : 1;
            // A height of zero, or of 3000 pixels or more, leaves the layout's max-lines value in
            // place.
            if (screenHeight > 0) {
                if (screenHeight < 1000) {
                    holder.summaryText.setMaxLines(7 - titleFactor);
                } else if (screenHeight < 1500) {
                    holder.summaryText.setMaxLines(8 - titleFactor);
                } else if (screenHeight < 2000) {
                    holder.summaryText.setMaxLines(9 - titleFactor);
                } else if (screenHeight < 2500) {
                    holder.summaryText.setMaxLines(12 - titleFactor);
                } else if (screenHeight < 3000) {
                    holder.summaryText.setMaxLines(14 - titleFactor);
                }
            }

            if (!compact) {
                int color = activity.getResources().getColor(R.color.blue_link);
                holder.siteText.setTextColor(color);
                holder.timeText.setTextColor(color);
                holder.authorText.setTextColor(color);
            }

            // Text rows load the top image, with a placeholder made from the article id; video
            // rows skip it.
            if (!includeExtras) {
                Drawable placeHolder = DailyUtils.placeholderDrawable(holder.item.id, holder.rootView.getContext());
                String url = items.get(position).imageUrl;
                holder.topImage.loadUrl(url, placeHolder);
            }

            String time = DailyUtils.timeAgo(items.get(position).time, holder.rootView.getContext(), false, position);
            holder.timeText.setText(time);

            holder.siteText.setText(items.get(position).siteName);

            String author = items.get(position).author;
            // Without an author the dot goes INVISIBLE, so it still keeps its space, and the text
            // is cleared so a recycled row shows no old name.
            if (!TextUtils.isEmpty(author)) {
                holder.authorDot.setVisibility(View.VISIBLE);
                holder.authorText.setText(author);
            } else {
                holder.authorDot.setVisibility(View.INVISIBLE);
                holder.authorText.setText("");
            }

            // The liked ids are read from preferences on every bind and matched against the
            // article's id string.
            List<String> liked = DailyUtils.toStringList(DailyUtils.getLikedArticles(prefs));
            boolean isLiked = liked.contains(holder.item.id);

            // The theme, "light" when unset, goes with the liked state to choose the like icon.
            String theme = prefs.getString("CurrentTheme", "light");
            if (isLiked)
                DailyUtils.setLikeIcon(holder.likeButton, true, theme, holder.rootView.getContext());
            else
                DailyUtils.setLikeIcon(holder.likeButton, false, theme, holder.rootView.getContext());

            bindActions(holder, holder.item, holder.rootView.getContext());

            // The summary box and the title both open the article through the activity.
            holder.summaryBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != activity) {
                        activity.openArticle(holder.item);
                    }
                }
            });

            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != activity) {
                        activity.openArticle(holder.item);
                    }
                }
            });

            // Only text rows get this listener; it shares emojiPopupClosed with the emoji button
            // set up in bindActions.
            if (!includeExtras) {
                holder.topImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != activity) {
                            // The first tap after the popup opens only hides the keyboard; once
                            // emojiPopupClosed is true, a tap opens the article.
                            if (!emojiPopupClosed) {
                                emojiPopupClosed = true;
                                DailyUtils.hideKeyboard(activity);
                            } else {
                                activity.openArticle(holder.item);
                            }
                        }
                    }
                });
            }

            // Inside a site screen the site row does not open the site again.
            if (!compact && !siteView) {
                holder.dataRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens SummarySiteViewActivity for the article's site, with its name and
                        // the for_you_color as extras.
                        Intent intent = new Intent(activity, SummarySiteViewActivity.class);
                        intent.putExtra("site", holder.item.site);
                        intent.putExtra("siteName", holder.item.siteName);
                        int color = activity.getResources().getColor(R.color.for_you_color);
                        intent.putExtra("color", color);
                        activity.startActivity(intent);
                    }
                });
            }

            // Long.valueOf needs a numeric id string; any other value throws
            // NumberFormatException, which ends the bind in the catch below.
            List<EmojiCount> emojis = EmojiStore.getEmojis(Long.valueOf(holder.item.id), holder.rootView.getContext());

            loadEmojis(holder.emojisList, emojis, Long.valueOf(holder.item.id), holder.rootView.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.report(ex, null);
        }
    }

    /**
     * Wires the like, share and emoji buttons. article is captured at bind time, while holder.item
     * is read at tap time and follows the row after it is recycled.
     */
    private void bindActions(final SummaryViewHolder holder, final Article article, final Context context) {
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DailyUtils.toggleLike(article.id, holder.likeButton, holder.item.tags, prefs, context);
                try {
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.trackEvent(activity.getApplication(), "ClickEvent", "Article Liked:" + article.title);
                } catch (Exception ignored) {
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DailyUtils.shareArticleWithImage(holder.item.title, holder.topImage, holder.item.id, context);
                try {
                    // The article's tags are recorded under "share" after sharing; a failure there
                    // is reported and does not stop the analytics event.
                    TagCache.recordTags(prefs, holder.item.id, holder.item.tags, "share", context);
                } catch (Exception ex) {
                    ErrorReporter.report(ex, context);
                    ex.printStackTrace();
                }

                try {
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.trackEvent(activity.getApplication(), "ClickEvent", "Article Shared FlipAdapter:" + article.title);
                } catch (Exception ignored) {
                }
            }
        });

        holder.emoticonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A popup already showing, which may belong to another row, is dismissed before a
                // new one is built for this row.
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    try {
                        emojiPopup.dismiss();
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, context);
                        ex.printStackTrace();
                    }
                }
                // Cleared as the popup opens, so the next top-image tap in a text row hides the
                // keyboard instead of opening the article.
                emojiPopupClosed = false;
                emojiPopup = EmojiPopup.Builder.fromRootView(holder.rootView).setOnEmojiClickListener(new OnEmojiClickListener() {
                    @Override
                    public void onEmojiClick(EmojiImageView emojiView, Emoji emoji) {
                        try {
                            // The emoji's drawable resource name is the key kept in EmojiStore;
                            // EmojiAdapter looks the same name up with getIdentifier to draw it.
                            String emojiDrawableName = holder.rootView.getResources().getResourceEntryName(emoji.getResource());
                            EmojiStore.addEmoji(Long.parseLong(holder.item.id), emojiDrawableName, false, holder.rootView.getContext());
                            List<EmojiCount> emojis = EmojiStore.getEmojis(Long.valueOf(holder.item.id), holder.rootView.getContext());
                            // After the new emoji is stored, the counts are reloaded and the row's
                            // list is rebuilt with its last five.
                            loadEmojis(holder.emojisList, emojis, Long.valueOf(holder.item.id), holder.rootView.getContext());
                            AnalyticsTracker tracker = new AnalyticsTracker();
                            tracker.trackEvent(activity.getApplication(), "EmojiEvent", emojiDrawableName);
                        } catch (Exception ex) {
                            ErrorReporter.report(new Exception("EmojiOnClick Exception", ex), holder.rootView.getContext());
                            ex.printStackTrace();
                        }
                    }
                }).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClick(View clickedView) {
                        if (null != activity) {
                            try {
                                DailyUtils.hideKeyboard(activity);
                                emojiPopupClosed = true;
                                emojiPopup.dismiss();
                            } catch (Exception ex) {
                                ErrorReporter.report(ex, context);
                                ex.printStackTrace();
                            }
                        } else {
                            ErrorReporter.report(new Exception("HideKeyboardException1"), holder.rootView.getContext());
                        }
                    }
                }).build(holder.emojiEditText);

                try {
                    // toggle opens the newly built popup; a failure here is printed but not
                    // reported.
                    emojiPopup.toggle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setSiteView(boolean siteView) {
        this.siteView = siteView;
    }

    /** The page playing a video, released when the screen goes; null when there is none. */
    public SummaryViewHolder getActiveItem() {
        return activeItem;
    }

    /**
     * null until the first emoji button tap; after that, the most recently built popup, whether or
     * not it is showing.
     */
    public EmojiPopup getEmojiPopup() {
        return emojiPopup;
    }
}
