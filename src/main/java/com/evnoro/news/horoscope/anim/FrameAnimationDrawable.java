package com.evnoro.news.horoscope.anim;

import android.graphics.drawable.AnimationDrawable;

import java.io.InputStream;

/**
 * Frame animation read from an animated image stream. Plain for now: it holds no frames yet.
 */
public class FrameAnimationDrawable extends AnimationDrawable {

    public FrameAnimationDrawable(InputStream stream) {
        super();
    }
}
