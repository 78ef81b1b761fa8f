/*
 * These Robolectric tests check the custom image views by what they actually draw. show() lays a
 * view out at 96 by 64 px and waits until it has a width. pixels() renders the view into a bitmap,
 * and image() names a PNG on the replacement backend, whose colour BackendServer.placeholderColor
 * predicts. Each test starts a load, then polls until the expected colour reaches the centre pixel
 * (48, 32), because the images arrive asynchronously.
 */
package com.evnoro.news.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evnoro.news.BackendRule;
import com.evnoro.news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Native graphics makes draw() rasterize real pixels, and every pixel assertion here depends on
 * that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private <T extends ImageView> T show(T view) throws Exception {
        // 96 by 64 matches the backend's placeholder size, so (0, 0) and (95, 63) are the corners
        // and (48, 32) is the centre.
        activity.setContentView(view, new FrameLayout.LayoutParams(96, 64));
        // Layout happens after setContentView returns, and pixels() needs a non-zero size to
        // create its bitmap.
        BackendRule.waitFor(() -> view.getWidth() > 0);
        return view;
    }

    /** What the view draws. */
    private static Bitmap pixels(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private String image(String name) {
        // The backend serves any name here as a solid-colour PNG.
        return backend.server.getUrl() + "/images/" + name + ".png";
    }

    @Test
    public void remoteImageViewShowsTheServedImage() throws Exception {
        final RemoteImageView view = show(new RemoteImageView(activity));
        view.loadUrl(image("world_news"));
        final int colour = BackendServer.placeholderColor("world_news");
        // The corner checks that follow show the image fills the whole view, not just its middle.
        BackendRule.waitFor(() -> view.getDrawable() != null && pixels(view).getPixel(48, 32) == colour);
        assertEquals(colour, pixels(view).getPixel(0, 0));
        assertEquals(colour, pixels(view).getPixel(95, 63));
    }

    @Test
    public void newsItemImageHasRoundedLeftCornersAndCircularImageIsACircle() throws Exception {
        final NewsItemRemoteImageView news = show(new NewsItemRemoteImageView(activity));
        news.loadUrl(image("sports"), new ColorDrawable(Color.WHITE));
        final int colour = BackendServer.placeholderColor("sports");
        BackendRule.waitFor(() -> pixels(news).getPixel(48, 32) == colour);
        Bitmap bitmap = pixels(news);
        // 3 dp radius: the corner pixel is mostly outside the arc
        assertTrue(Color.alpha(bitmap.getPixel(0, 0)) < 64);
        assertTrue(Color.alpha(bitmap.getPixel(0, 63)) < 64);
        // Only the left corners are cut, so the right corners keep the full colour.
        assertEquals(colour, bitmap.getPixel(95, 0));
        assertEquals(colour, bitmap.getPixel(95, 63));

        final CircularRemoteImageView circle = show(new CircularRemoteImageView(activity));
        circle.loadUrl(image("profile"), new ColorDrawable(Color.WHITE));
        final int profile = BackendServer.placeholderColor("profile");
        BackendRule.waitFor(() -> pixels(circle).getPixel(48, 32) == profile);
        bitmap = pixels(circle);
        // a 64 px circle in the middle of the view
        assertEquals(profile, bitmap.getPixel(48, 2));
        assertEquals(profile, bitmap.getPixel(18, 32));
        assertEquals(0, bitmap.getPixel(18, 2));
        assertEquals(0, bitmap.getPixel(78, 61));
    }

    @Test
    public void gifViewsShowTheGifResources() throws Exception {
        final GifImageView gif = show(new GifImageView(activity));
        gif.setImageResource(R.drawable.world_background);
        // The GIF is decoded asynchronously, so the test waits for the GifDrawable before reading
        // pixels.
        BackendRule.waitFor(() -> gif.getDrawable() instanceof GifDrawable);
        assertEquals(0xFF2196F3, pixels(gif).getPixel(48, 32));

        final ResourceImageView loading = show(new ResourceImageView(activity));
        loading.showLoading();
        BackendRule.waitFor(() -> loading.getDrawable() instanceof GifDrawable);
        assertEquals(0xFFFF9800, pixels(loading).getPixel(48, 32));
    }
}
