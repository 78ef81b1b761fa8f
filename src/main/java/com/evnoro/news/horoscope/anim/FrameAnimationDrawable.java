/*
 * Decodes a GIF stream into an AnimationDrawable, building every frame up front in the
 * constructor.
 */
package com.evnoro.news.horoscope.anim;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.InputStream;

/**
 * Frame animation read from an animated GIF stream: one frame per GIF frame, with its delay.
 */
public class FrameAnimationDrawable extends AnimationDrawable {

    public FrameAnimationDrawable(InputStream stream) {
        super();
        GifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        decoder.read(stream, 0);
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // advance moves to the next frame (the first call moves to frame 0), whose delay in
            // milliseconds and bitmap the next two calls return.
            decoder.advance();
            int delay = decoder.getNextDelay();
            // Each GIF frame becomes one drawable frame, so a GIF of n frames gives n frames here.
            addFrame(new BitmapDrawable(decoder.getNextFrame()), delay);
        }
    }
}
