package com.obrito.signagelib;

import android.graphics.PointF;
import android.util.Log;

import com.bravivex.lib.TextObject;

import java.util.Random;

import org.json.JSONArray;

/**
 * The scrolling text of the bottom bar. It shows one of the texts of scroll_list (the list the
 * service broadcasts as update_type 331), picked at random, in the "scroll_text" text. The text
 * runs once from the right end of the bar until it has left the left end, moved by the
 * TextManager animation, and then hides itself.
 */
public class ScrollCore {
    private String tag = "scrollCore";

    public GLSignage mRenderer;
    public JSONArray scroll_list = new JSONArray();

    /**
     * Speed in screen widths per second.
     */
    private static final float scroll_speed = 0.1f;
    private Random random = new Random();

    /**
     * Registers itself on the renderer as scrollCore.
     */
    public ScrollCore(GLSignage renderer) {
        this.mRenderer = renderer;
        renderer.scrollCore = this;
    }

    /**
     * Picks a random text of the list and starts it across the bottom bar. Without restart, a text
     * still on its way is left to finish. An empty list hides the text and clears bscroll_started,
     * so GLSignage stops reserving the bar for it.
     */
    public void get_random_scroll_text(boolean restart) {
        // The render thread animates the same TextObject, so reading and setting it happen under
        // _mutex.
        mRenderer._mutex.lock();
        TextObject text = mRenderer.tm.getObject("scroll_text");
        if (scroll_list.length() == 0) {
            if (text != null) text.visible = false;
            mRenderer.bscroll_started = false;
        } else if (restart || text == null || !text.visible) {
            // The pick is random, so the same text can come twice in a row.
            String value = scroll_list.optJSONObject(random.nextInt(scroll_list.length())).optString("scroll_text");
            if (text == null) {
                text = new TextObject(value, mRenderer.scroll_text_color);
                text.z_order = 5;
                mRenderer.tm.addText("scroll_text", text);
            }
            mRenderer.tm.putText("scroll_text", value);
            // The colour is set on every start, so a changed scroll_text_color takes effect on the
            // next pass.
            text.color = mRenderer.scroll_text_color;

            float bar_x = mRenderer.layoutPlugin(GLSignageBase.bottom_x);
            float bar_w = mRenderer.layoutPlugin(GLSignageBase.bottom_w);
            float bar_h = mRenderer.layoutPlugin(GLSignageBase.bottom_h);
            // Layout y runs down from the top, text y up from the bottom. The text takes the
            // middle 60% of the bar.
            text.h = 0.6f * bar_h;
            // Example: with bottom_y 0.9 and bar_h 0.1, the bar's lower edge is at text y 0, and
            // the text sits at 0.02.
            text.y = 1.0f - (mRenderer.layoutPlugin(GLSignageBase.bottom_y) + bar_h) + 0.2f * bar_h;
            PointF size = mRenderer.tm.MeasureString(text);
            // The width keeps the measured text's pixel aspect ratio at the new height.
            text.w = text.h * (size.x / mRenderer.mScreenWidth) / (size.y / mRenderer.mScreenHeight);

            // The animation moves xx..hh to x..w over max_move_lapse seconds, then hides the text.
            text.xx = bar_x + bar_w;
            text.yy = text.y;
            text.ww = text.w;
            text.hh = text.h;
            text.x = bar_x - text.w;
            // The text moves bar_w + text.w: from just right of the bar to just left of it. With
            // bar_w 1.0 and text.w 0.5 that takes 15 s.
            text.max_move_lapse = (bar_w + text.w) / scroll_speed;
            text.move_lapse = 0.0f;
            text.disable_animate = false;
            text.go_invisible = true;
            text.visible = true;
            mRenderer.bscroll_started = true;
            Log.d(tag, "scroll_text:" + value + " of " + scroll_list.length());
        }
        mRenderer._mutex.unlock();
    }
}
