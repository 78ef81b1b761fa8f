/*
 * Supplies the emoji library with one category of six emojis, each pairing a code point with an
 * app drawable. The popup reads the categories from getCategories, then each category's emojis and
 * its tab icon, which here is the first emoji's drawable.
 */
package com.evnoro.news.widgets;

import com.evnoro.news.R;
import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

/**
 * Emoji set for the reaction popup. Each emoji is drawn from an app drawable, whose entry name is
 * what a reaction stores.
 */
public class EmojiSetup implements EmojiProvider {

    @Override
    public EmojiCategory[] getCategories() {
        return new EmojiCategory[]{new ReactionsCategory()};
    }

    private static class ReactionsCategory implements EmojiCategory {
        /**
         * Static and shared: getEmojis returns this same array on every call, so a change to it
         * would reach every caller.
         */
        private static final Emoji[] EMOJIS = {
                new Emoji(0x1f600, R.drawable.emoji_1f600, false),
                new Emoji(0x1f602, R.drawable.emoji_1f602, false),
                new Emoji(0x1f62e, R.drawable.emoji_1f62e, false),
                new Emoji(0x1f622, R.drawable.emoji_1f622, false),
                new Emoji(0x2764, R.drawable.emoji_2764, false),
                new Emoji(0x1f44d, R.drawable.emoji_1f44d, false)
        };

        @Override
        public Emoji[] getEmojis() {
            return EMOJIS;
        }

        @Override
        public int getIcon() {
            // The tab icon of the category, the same drawable as the first emoji.
            return R.drawable.emoji_1f600;
        }
    }
}
