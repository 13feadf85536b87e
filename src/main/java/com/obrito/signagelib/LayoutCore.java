/*
 * Builds the signage screen's background as textured strips around a content rectangle, and
 * responds to layout-change messages. changeLayout stops or clears current output, plays a chime
 * for some popup ids and steers Quran playback by the renderer's forced_type. It then asks
 * _set_background to refresh the background. _set_background either launches a SetBackground task
 * or, once a texture named backgnd_seed exists and mode_set is true, calls __set_background. That
 * method picks the content rectangle from the renderer's flags, then adds or hides the top, left,
 * side, bottom and content strips. New strips are appended to the renderer's bitmap_list under its
 * _mutex, and strips are hidden by looking up their name in sceneSprite.texture_list.
 */
package com.obrito.signagelib;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.TextureObject;

public class LayoutCore extends CorePlugin {
    /**
     * Log tag for this class. Methods with a tag parameter shadow it, so they write this.tag for
     * logging and pass this.tag to SetBackground.
     */
    private String tag = "layoutCore";

    /**
     * Renderer that owns the bitmap list, texture list, mutex and mode flags read and written
     * here. The constructor links the two objects both ways.
     */
    public GLSignageBase mRenderer = null;
    public View video_layout = null;
    public boolean resize_backgnd = false;
    /**
     * Region of the background image, in the units the renderer expects for s_* fields. Every
     * strip's s_* values are these scaled by a layout fraction. They start at zero, so strips
     * built before they are assigned select a zero-size region.
     */
    public float backgnd_w = 0.0f;
    public float backgnd_h = 0.0f;
    public float backgnd_x = 0.0f;
    public float backgnd_y = 0.0f;
    public float top_h = 0.09f;
    public float top_x = 0.0f;
    public float top_w = 1.0f;
    public float top_y = 0.0f;
    public float bottom_h = 0.1f;
    public float bottom_x = 0.249f;
    public float bottom_w = 0.749f;
    public float bottom_y = 0.9f;
    /**
     * Left panel as fractions of the screen measured from the top edge. __set_background reads
     * left_x and left_y directly but works on local copies of left_w and left_h, which it may
     * zero.
     */
    public float left_w = 0.249f;
    public float left_x = 0.0f;
    public float left_y = 0.08f;
    public float left_h = 0.92f;
    /**
     * Content rectangle used by __set_background when the request is forced, or when floating
     * content is reduced. The rcontent_* set below is the default used otherwise.
     */
    public float content_x = 0.249f;
    public float content_y = 0.09f;
    public float content_w = 0.749f;
    public float content_h = 0.80f;
    public float rcontent_x = 0.249f;
    public float rcontent_y = 0.09f;
    public float rcontent_w = 0.749f;
    public float rcontent_h = 0.80f;
    /**
     * Content rectangle chosen by the last __set_background run, after every override. It stays
     * zero until that method has run once.
     */
    public float real_content_x = 0.0f;
    public float real_content_y = 0.0f;
    public float real_content_w = 0.0f;
    public float real_content_h = 0.0f;

    public float video_content_x = 0.0f;
    public float video_content_y = 0.0f;
    public float video_content_w = 0.0f;
    public float video_content_h = 0.0f;

    /**
     * Set each time a SetBackground task is launched, and this class never resets it. While it is
     * true, _set_background launches no further task, and the unforced path also clears the
     * renderer's mode_set.
     */
    public boolean setting_back_in_progress = false;
    public boolean rotating_theme = true;

    public int max_theme = 7;
    public int[] theme_list = {1,2,3,4,5,6,7};

    /**
     * Set to true on every background launch and on the banner layout change in changeLayout.
     */
    public boolean position_changed = false;
    public boolean backgnd_is_set = false;
    public boolean zoomInToAspectRatio = false;
    public boolean stretchBackgnd = true;
    public boolean top_left_zero_offset = false;

    /**
     * The renderer must be non-null; after this runs, the renderer reaches this object through its
     * layoutCore field.
     */
    public LayoutCore(GLSignageBase signageBase) {
        mRenderer = signageBase;
        mRenderer.layoutCore = this;
    }

    /**
     * Appends one backgnd_image texture that covers the whole screen (x and y of 0, w and h of
     * 1.0) with the full background region. It sits at z_order -5, the same depth as the content
     * and right strips.
     */
    public void do_set_background() {
        float backgnd_x = this.backgnd_x, backgnd_y = this.backgnd_y;
        float backgnd_w = this.backgnd_w, backgnd_h = this.backgnd_h;
        BitmapTexture bitmap = new BitmapTexture(null, ""); // load default background
        bitmap.s_x = backgnd_x;
        bitmap.s_y = backgnd_y;
        bitmap.s_w = backgnd_w;
        bitmap.s_h = backgnd_h; // width, height
        bitmap.x = 0;
        bitmap.y = 0;
        bitmap.w = 1.0f; // portion of texture
        bitmap.h = 1.0f;
        bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
        bitmap.mode = 5;
        bitmap.texture_index = 0;
        bitmap.resource_file = false;
        bitmap.filename = "backgnd";
        // bitmap_list is shared with the renderer, so the add happens only while _mutex is held.
        mRenderer._mutex.lock();
        bitmap.ServiceID = "backgnd_image";
        bitmap.z_order = -5;
        bitmap.visible = true;
        mRenderer.bitmap_list.add(bitmap);
        mRenderer._mutex.unlock();
    }

    /**
     * Entry point for background refreshes. With forced true it can only launch a SetBackground
     * task and never draws strips itself. With forced false it launches a task when no seed
     * texture exists or mode_set is false, and otherwise draws the strips at once through
     * __set_background.
     */
    public void _set_background(String tag, int type, boolean set_full_screen, boolean play_video, boolean forced) {
        Log.d(this.tag,tag+" " + type + ": 1. set_background....screen full:" + set_full_screen + " forced:" + forced +
                " squaremode:"+ mRenderer.square_mode + " globaltime:"+ mRenderer.global_time);
        if (forced) {
            Log.d(this.tag,type + " 2. set_background screen full:" + set_full_screen + " forced:" + forced);
            // Types 107 and 404 are filtered here. Type 107 never launches a task. Type 404
            // launches only while the renderer is not in forced_mode. A launch already in progress
            // blocks every type.
            if (!setting_back_in_progress && (type != 107) && (type != 404 || !mRenderer.forced_mode)) {
                Log.d(this.tag,type + ": 3. set_background....screen full:" + set_full_screen + " forced:" + forced);
                // mode_set is raised before the task starts. A later unforced call that finds
                // backgnd_seed then goes straight to __set_background.
                mRenderer.mode_set = true;
                position_changed = true;
                setting_back_in_progress = true;
                // The task is started and this method returns without waiting for it. The caller's
                // tag is used only in the log lines.
                new SetBackground(mRenderer, mRenderer.mContext, type, play_video, null, this.tag).execute();
            }
        }
        else {
            if (!forced || !mRenderer.mode_set) {
                // The seed texture is looked up by name. Its absence means no background has been
                // loaded into the scene yet.
                TextureObject back_seed = mRenderer.sceneSprite.texture_list.get("backgnd_seed");
                // Example: seed present and mode_set true skips this block, so __set_background
                // runs at once. Seed missing, or mode_set false, enters it.
                if (back_seed==null || !mRenderer.mode_set) {
                    Log.d(this.tag,type + ": 6. set_background....screen full:" + set_full_screen + " forced:" + forced);
                    if (!setting_back_in_progress && (type != 107)) {
                        if (type != 404 || !mRenderer.forced_mode) {
                            Log.d(this.tag,type + ": 7. set_background....screen full:" + set_full_screen + " forced:" + forced);
                            mRenderer.mode_set = true;
                            position_changed = true;
                            setting_back_in_progress = true;
                            new SetBackground(mRenderer, mRenderer.mContext, type, play_video, null, this.tag).execute();
                        }
                        // Returns even when the 404 filter prevented a launch, so no strips are
                        // drawn on this call.
                        return;
                    }
                    else {
                        // Reached when a task is already running or the type is 107. Clearing
                        // mode_set makes the next call re-enter this block instead of drawing
                        // straight away.
                        if (setting_back_in_progress) {
                            Log.d(this.tag,type + ": setting_back_in_progress in progress...set_back_step:" + mRenderer.set_back_step);
                            mRenderer.mode_set = false;
                        }
                        // Without a seed texture there is nothing to draw from. With one, the
                        // strips are drawn from the already-loaded background despite the pending
                        // task or type 107.
                        if (back_seed == null) {
                            return;
                        }
                    }
                }
            }
            // Runs only on the unforced path, after a seed texture exists.
            __set_background(type, set_full_screen, play_video, forced);
        }
    }

    /**
     * Computes a content rectangle as top-based screen fractions, then surrounds it with
     * background strips. Each strip is either appended as a new BitmapTexture or, when its extent
     * is zero, the existing texture of that name is hidden. The rules below are applied in order,
     * so a later match overwrites the rectangle set by an earlier one. type matters only for the
     * left strip, and forced only for choosing content_*.
     */
    public void __set_background(int type, boolean set_full_screen, boolean play_video, boolean forced) {
        float backgnd_x = this.backgnd_x, backgnd_y = this.backgnd_y;
        float backgnd_w = this.backgnd_w, backgnd_h = this.backgnd_h;
        float left_w = this.left_w, left_h = this.left_h;
        // Starts from the default rcontent_* rectangle, 0.249, 0.09, 0.749, 0.80, unless those
        // fields were changed.
        float content_x = this.rcontent_x;
        float content_y = this.rcontent_y;
        float content_w = this.rcontent_w;
        float content_h = this.rcontent_h;

        // A live stream outside queue display takes the whole screen and drops the left panel.
        if (!mRenderer.queue_display_mode && mRenderer.live_input && mRenderer.stream_enable) {
            content_y = 0;
            content_x = 0;
            content_h = 1.0f;
            content_w = 1.0f;
            left_w = 0.0f;
            left_h = 0.0f;
        }
        // Floating layouts apply only while content or live-as-video is shown. A reduced layout
        // uses content_* unless set_full_screen is set. An unreduced layout uses the whole screen.
        // In both cases the left panel is dropped.
        if (mRenderer.float_enabled) {
            if (mRenderer.content_reduced_flag && (mRenderer.display_content || mRenderer.video_as_live)) {
                content_y = this.content_y;
                content_x = this.content_x;
                content_h = this.content_h;
                content_w = this.content_w;
                if (set_full_screen) {
                    content_y = 0;
                    content_x = 0;
                    content_h = 1.0f;
                    content_w = 1.0f;
                }
                left_w = 0.0f;
                left_h = 0.0f;
            } else if (!mRenderer.content_reduced_flag && (mRenderer.display_content || mRenderer.video_as_live)) {
                content_y = 0;
                content_x = 0;
                content_h = 1.0f;
                content_w = 1.0f;
                left_w = 0.0f;
                left_h = 0.0f;
            }
        } else if (!mRenderer.square_mode && !mRenderer.reduced_mode && mRenderer.content_type == 1) { // not reduced mode
            content_y = 0;
            content_x = 0;
            content_h = 1.0f;
            content_w = 1.0f;
            left_w = 0.0f;
            left_h = 0.0f;
        }
        // Checked last, so full-screen requests override every rule above. forced then only
        // matters when neither full-screen flag is set.
        if (set_full_screen || mRenderer.video_full_screen_mode) // fill background if full screen
        {
            content_y = 0;
            content_x = 0;
            content_h = 1.0f;
            content_w = 1.0f;
            left_w = 0.0f;
            left_h = 0.0f;
        } else if (forced) {
            content_y = this.content_y;
            content_x = this.content_x;
            content_h = this.content_h;
            content_w = this.content_w;
            if (content_h == 1.0f && content_y == 0) {
                left_h = 0.0f;
            }
            if (content_w == 1.0f && content_x == 0) {
                left_w = 0.0f;
            }
        }

        // Bitmap y is measured from the bottom while content_y is measured from the top. Example:
        // content_y 0.09 gives a strip at y 0.91 with h 0.09, using the top 0.09 of the background
        // region.
        if ( content_y > 0) // create top image
        {
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + 0 * backgnd_w;
            bitmap.s_y = backgnd_y + 0 * backgnd_h;
            bitmap.s_w = backgnd_w * 1.0f;  // portion of texture
            bitmap.s_h = backgnd_h * content_y; // portion of texture
            bitmap.x = 0.0f;
            bitmap.y = 1.0f - content_y;
            bitmap.w = 1.0f;
            bitmap.h = content_y;
            bitmap.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            mRenderer._mutex.lock();
            bitmap.ServiceID = "backgnd_top";
            bitmap.z_order = -5;
            if (mRenderer.square_mode)
                bitmap.z_order = -1;
            bitmap.visible = true;
            mRenderer.bitmap_list.add(bitmap);
            mRenderer._mutex.unlock();
        }
        else {
            // Square mode keeps an existing top strip visible even when the new layout needs none.
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_top");
            if (texture != null && !mRenderer.square_mode) {
                texture.visible = false;
            }
        }

        // Uses the left_x and left_y fields but the local width and height, so the panel vanishes
        // whenever a rule above zeroed left_w.
        if ( left_w > 0.0f) // create left_side image
        {
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + left_x * backgnd_w;
            bitmap.s_y = backgnd_y + left_y * backgnd_h;
            bitmap.s_w = backgnd_w * left_w;  // portion of texture
            bitmap.s_h = backgnd_h * left_h; // portion of texture
            bitmap.x = left_x;
            // Example with the defaults: left_y 0.08 and left_h 0.92 give y = 1 - 1.0 = 0, so the
            // panel runs from the bottom edge up to 0.92 of the height.
            bitmap.y = 1.0f - (left_y + left_h);
            bitmap.w = left_w;
            bitmap.h = left_h;
            bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
            // In square mode the panel is tinted grey and made partly transparent.
            if (mRenderer.square_mode)
                bitmap.color = new float[] {0.5f, 0.5f, 0.5f, 0.85f};

            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            bitmap.ServiceID= "left_side_1";
            // Visible by default only in reduced mode, and always for type 399. The queue-display
            // and square rules below may still change that.
            bitmap.visible= mRenderer.reduced_mode;
            if (type == 399)
                bitmap.visible = true;
            // In queue display the panel sits above the background at depth 3. Float or printer
            // modes push it back to -1 hidden, and reduced content shown puts it at -2 visible.
            // Outside queue display it sits at -3.
            if (mRenderer.queue_display_mode) {
                bitmap.z_order = 3;
                if (mRenderer.float_enabled || mRenderer.printer_display_mode) {
                    bitmap.z_order = (-1);
                    bitmap.visible = false;
                }
                else if(mRenderer.content_reduced_flag && mRenderer.display_content) {
                    bitmap.z_order = (-2);
                    bitmap.visible = true;
                }
            }
            else
                bitmap.z_order=(-3);
            // Square mode overrides every earlier choice.
            if (mRenderer.square_mode) {
                bitmap.visible = true;
                bitmap.z_order=(-3);
            }
            mRenderer._mutex.lock();
            mRenderer.bitmap_list.add(bitmap);
            mRenderer._mutex.unlock();
        }
        else {
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("left_side_1");
            if (texture != null && !mRenderer.square_mode) {
                texture.visible = false;
            }
        }

        // The strip left of content runs the full height, with width content_x. Example: content_x
        // 0.249 gives a 0.249-wide strip from the bottom edge.
        if ( content_x > 0.0f) // create backgnd_side_1 image
        {
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + 0 * backgnd_w;
            bitmap.s_y = backgnd_y + 0 * backgnd_h;
            bitmap.s_w = backgnd_w * content_x;  // portion of texture
            bitmap.s_h = backgnd_h; // portion of texture
            bitmap.x = 0.0f;
            bitmap.y = 0.0f;
            bitmap.w = content_x;
            bitmap.h = 1.0f;
            bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            mRenderer._mutex.lock();
            bitmap.ServiceID = "backgnd_side_1";
            bitmap.z_order = -4;
            bitmap.visible = true;
            mRenderer.bitmap_list.add(bitmap);
            mRenderer._mutex.unlock();
        }
        else {
            // Unlike the top, left, bottom and content strips, this one is hidden even in square
            // mode.
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_side_1");
            if (texture != null) {
                texture.visible = false;
            }
        }

        // Example: content_y 0.09 and content_h 0.80 leave 0.11 of the height below content. The
        // strip sits at y 0 with h 0.11, taken from the background region starting 0.89 down.
        if ( content_y+content_h < 1.0f) // create bottom image
        {
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + 0 * backgnd_w;
            bitmap.s_y = backgnd_y + backgnd_h*(content_y + content_h);
            bitmap.s_w = backgnd_w*1.0f;  // portion of texture
            bitmap.s_h = backgnd_h * (1.0f-(content_y+content_h)); // portion of texture
            bitmap.x = 0.0f;
            bitmap.y = 0.0f;
            bitmap.w = 1.0f;
            bitmap.h = 1.0f-(content_y+content_h);
            bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            mRenderer._mutex.lock();
            bitmap.ServiceID = "backgnd_bottom";
            bitmap.z_order = -4;
            if (mRenderer.square_mode)
                bitmap.z_order = -1;
            bitmap.visible = true;
            mRenderer.bitmap_list.add(bitmap);
            mRenderer._mutex.unlock();
        }
        else {
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_bottom");
            if (texture != null && !mRenderer.square_mode) {
                texture.visible = false;
            }
        }

        // Example with the defaults: 0.249 + 0.749 = 0.998, still below 1.0, so a strip about
        // 0.002 wide is added at x 0.998.
        if ( content_x + content_w < 1.0f) // create right_side image
        {
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + backgnd_w*(content_x+content_w);
            bitmap.s_y = backgnd_y + 0 * backgnd_h;
            bitmap.s_w = backgnd_w * (1.0f-(content_x+content_w));  // portion of texture
            bitmap.s_h = backgnd_h; // portion of texture
            bitmap.x = content_x+content_w;
            bitmap.y = 0.0f;
            bitmap.w = 1.0f-(content_x+content_w);
            bitmap.h = 1.0f;
            bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            mRenderer._mutex.lock();
            bitmap.ServiceID = "backgnd_side_2";
            bitmap.z_order = -5;
            bitmap.visible = true;
            mRenderer.bitmap_list.add(bitmap); // right_side_2 bitmap
            mRenderer._mutex.unlock();
        }
        else {
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_side_2");
            if (texture != null) {
                texture.visible = false;  // right_side_2 bitmap
            }
        }

        // Records the final rectangle before the content strip is decided, so it is set even when
        // video occupies the content area.
        real_content_x = content_x;
        real_content_y = content_y;
        real_content_w = content_w;
        real_content_h = content_h;
        // Equivalent to: no video requested, and either no live input or no current video content.
        // In that case the background also fills the content area.
        if (!play_video &&  !mRenderer.live_input ||
                (mRenderer.live_input && (mRenderer.get_video_content() == null) && !play_video)) {
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_content");
            if (texture != null) {
                // An existing content texture is re-shown before a new one is appended under the
                // same name.
                texture.setVisible();
            }
            BitmapTexture bitmap = new BitmapTexture(null, "");
            bitmap.s_x = backgnd_x + content_x * backgnd_w;
            bitmap.s_y = backgnd_y + content_y * backgnd_h;
            bitmap.s_w = backgnd_w * content_w;  // portion of texture
            bitmap.s_h = backgnd_h * content_h; // portion of texture
            bitmap.x = content_x;
            bitmap.y = 1.0f - (content_y + content_h);
            bitmap.w = content_w;
            bitmap.h = content_h;
            bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
            // content_type only selects the tint and is written to the log. It is 0 when none of
            // the tint rules apply, and the strip stays untinted.
            int content_type = 0;
            // Tints apply in queue display with reduced non-floating layout, in square mode, or
            // when Quran playback is active outside auto-play mode.
            if ((mRenderer.queue_display_mode && mRenderer.reduced_mode && !mRenderer.float_enabled)
                    || mRenderer.square_mode ||
                    (!mRenderer.auto_play_mode() && (mRenderer.play_quran_mode() || mRenderer.play_quran_start()))) {
                // Printer queue display stays white (type 2). Other queue display gets a light
                // grey at 0.92 alpha (type 3). Outside queue display it gets a darker grey (type
                // 4).
                if (mRenderer.queue_display_mode) { // queueing display...grey background
                    if (mRenderer.printer_display_mode) {
                        content_type = 2;
                        bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                    }
                    else {
                        content_type = 3;
                        bitmap.color = new float[] {0.8f, 0.8f, 0.8f, 0.92f};
                    }
                }
                else { // grey background
                    content_type = 4;
                    bitmap.color = new float[] {0.6f, 0.6f, 0.6f, 0.92f};
                }
                // Outside square mode, hiding the content cancels any tint back to white (type 5).
                if (!mRenderer.square_mode && !mRenderer.display_content) {
                    content_type = 5;
                    bitmap.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                }
            }
            Log.d(this.tag,"set background content_type:" + content_type);
            bitmap.mode = 5;
            bitmap.texture_index = 0;
            bitmap.resource_file = false;
            bitmap.filename = "backgnd";
            mRenderer._mutex.lock();
            bitmap.ServiceID = "backgnd_content";
            bitmap.z_order = -5;
            bitmap.visible=  true;
            mRenderer.bitmap_list.add(bitmap);
            mRenderer._mutex.unlock();
        }
        else {
            // When video occupies the content area, the background content strip is hidden, except
            // in square mode.
            TextureObject texture = mRenderer.sceneSprite.texture_list.get("backgnd_content");
            if (texture != null && !mRenderer.square_mode) {
                texture.visible = false;
            }
        }


    }

    public void video_full_screen(int type) {

    }

    public void video_reduced_screen(int type) {

    }

    /**
     * Handles a layout-change message whose arg1 is the popup id. The handling runs in fixed
     * order: stop or clear current output, play a chime for some ids, update Quran playback from
     * forced_type, then request a new background. Every background request here passes forced as
     * true, so it can only launch a SetBackground task. It returns early while the scene has no
     * texture list.
     */
    public void changeLayout(String tag, android.os.Message msg) {
        if (mRenderer.sceneSprite.texture_list == null)
            return;
        int popup_id = msg.arg1;
        // In forced mode, playing video and the scroll texture are cleared first.
        if (mRenderer.forced_mode && mRenderer.videoView.isPlaying()) {
            mRenderer.videoView.stopPlayback();
        }
        if (mRenderer.forced_mode) {
            mRenderer.scrollPluginclear_texture();
        }
        // Without live input, or in forced mode, every texture is cleared. The banner texture is
        // also cleared unless the renderer holds it.
        if (!mRenderer.live_input || mRenderer.forced_mode) { // kill all
            mRenderer.clear_texture();
            if (!mRenderer.banner_hold())
                mRenderer.bannerPluginclear_texture();
        }
        // Ids 1 to 4 clear the leftover banner texture, and ids 2 and 4 also play a one-shot
        // sound. Other ids, including 0, skip this step.
        switch (popup_id) {
            case 1:
                mRenderer.bannerPluginclear_texture(this.tag);// clear last texture left
                break;
            case 2:
            case 4:
                mRenderer.bannerPluginclear_texture(this.tag);// clear last texture left
                // The player plays the bundled solat_time sound once on the music stream.
                final MediaPlayer mediaPlayer = MediaPlayer.create(mRenderer.mContext, R.raw.solat_time);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                Log.d(this.tag,tag+" beep sound start");
                mediaPlayer.start();
                // The listener stops and releases the player when the sound finishes, so each
                // popup creates and frees its own player.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                        Log.d(LayoutCore.this.tag,tag+" beep sound stop");
                    }
                });
                break;
            case 3:
                mRenderer.bannerPluginclear_texture(this.tag);// clear last texture left
                break;
        }

        // For forced_type 7 with Quran autoplay enabled and not already playing, sura starts at 1
        // and verse at 0. Each is then replaced by the stored read_whole_chapter value when that
        // value is non-empty.
        if (mRenderer.enable_autoplay_quran() && mRenderer.forced_type == 7 && !mRenderer.play_quran_mode()) { // play quran
            mRenderer.quranPluginsuraID(1);
            String sura = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter","sura");
            // A non-empty stored value must be decimal integer text, since Integer.valueOf throws
            // NumberFormatException otherwise.
            if (sura.length() > 0)
                mRenderer.quranPluginsuraID(Integer.valueOf(sura).intValue());
            mRenderer.quranPluginverseID(0);
            String verse = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter","verse");
            if (verse.length() > 0)
                mRenderer.quranPluginverseID(Integer.valueOf(verse).intValue());
            Log.d(this.tag,tag+" 1. sura:" + mRenderer.quranPluginsuraID() + " verse:" + mRenderer.quranPluginverseID()+" sura:"+sura+" verse:"+verse);
            mRenderer.check_quran_ready(); // start quran based on this
            Log.d(this.tag,tag+" 2. sura:" + mRenderer.quranPluginsuraID() + " verse:" + mRenderer.quranPluginverseID()+" sura:"+sura+" verse:"+verse);
        }
        else if (mRenderer.forced_type == 5 || mRenderer.forced_type == 6 || mRenderer.forced_type == 8) {

            // Types 5, 6 and 8 clear the scene, banner and queue display first. Type 8 then starts
            // Quran full screen, and types 5 and 6 start it in the left quadrant, but only when a
            // start was requested.
            mRenderer.clear_texture();
            mRenderer.bannerPluginresetBanner();
            mRenderer.queueDisplayPluginclear_texture();
            if (mRenderer.play_quran_start()) { // play quran on full screen
                if (mRenderer.forced_type==8) {
                    mRenderer.start_play_quran(true); //start playing quran on full screen
                }
                else { // 5,6
                    mRenderer.start_play_quran(false); //start playing quran on left quadrant
                }
            }
            else if (mRenderer.play_quran_mode() && mRenderer.forced_type == 6) { // auto play quran only
                // Without a pending start, type 6 sends the PlayQuran service an intent carrying
                // both pause and stop flags.
                mRenderer.auto_play_quran_stopped(false);
                Intent intent = new Intent(mRenderer.mContext, PlayQuran.class);
                intent.putExtra("pause", true); // pause playing quran
                intent.putExtra("stop", true);  // stop playing quran
                mRenderer.mContext.startService(intent);
            }
        }
        else {
            // Any other forced_type cancels a pending Quran start. If Quran is playing, it also
            // resets forced_type to 0 and clears the scene.
            mRenderer.play_quran_start(false);
            if (mRenderer.quran_start_playing()) { // playing
                mRenderer.forced_type = 0;
                mRenderer.quran_start_playing(false);
                mRenderer.clear_texture(); // stop
            }
        }

        // Banner-with-Quran layout for forced_type 8 in auto-play mode. It picks position 5 for a
        // small banner and 4 otherwise, then switches to square mode with scrolling and rotation
        // turned off.
        if (mRenderer.auto_play_mode() && mRenderer.show_banner_when_play_quran() && (mRenderer.play_quran_mode() ||
                mRenderer.play_quran_start()) && mRenderer.forced_type == 8) { // want to show banner
            if (mRenderer.show_banner_small_when_play_quran())
                mRenderer.position_change(5);
            else
                mRenderer.position_change(4);
            mRenderer.square_mode = true;
            mRenderer.square_horiz_scroll                   = false;
            mRenderer.square_horiz_scroll_mode              = false;
            mRenderer.scroll_type                           = 0;
            mRenderer.square_rotation                       = 0;
            mRenderer.time_accumlated                       = 11000;
            mRenderer.bannerPluginresetBanner();
            mRenderer.video_index(-1);
            position_changed = true;
            // mode_set is cleared so later unforced background calls reload from a task. The
            // forced calls below ignore mode_set.
            mRenderer.mode_set = false;

            if (msg.arg1 != 0) { // play only when a popup_message exists
                // Live input chooses full screen unless content is reduced or reduced_permanent is
                // set. Video is requested unless there is no video content and video_as_live is
                // set. Without live input the background is reduced and has no video.
                if (mRenderer.live_input) {
                    if (!mRenderer.content_reduced_flag && !mRenderer.reduced_permanent) {
                        if (mRenderer.get_video_content() == null && mRenderer.video_as_live) {
                            _set_background(tag, msg.arg1, true, false, true); // set current sprites background from file
                        } else {
                            _set_background(tag, msg.arg1, true, true, true); // set current sprites background from file
                            video_full_screen(msg.arg1);
                        }
                    } else {
                        if (mRenderer.get_video_content() == null && mRenderer.video_as_live) {
                            _set_background(tag, msg.arg1, false, false, true); // set current sprites background from file
                        } else {
                            _set_background(tag, msg.arg1, false, true, true); // set current sprites background from file
                            video_reduced_screen(msg.arg1);
                        }
                    }
                } else {
                    _set_background(tag, msg.arg1, false, false, true); // set current sprites background from file
                }
            }
        }
        else { // fill quadrant
            // Otherwise, a pending Quran start switches to position 6. The background request that
            // follows matches the branch above.
            if (mRenderer.play_quran_start()) {
                mRenderer.position_change(6); // fill quadrant
            }
            // Same choice of full-screen and video flags as in the banner branch. Id 0 requests no
            // background.
            if (msg.arg1 != 0) { // play only when a popup_message exists
                if (mRenderer.live_input) {
                    if (!mRenderer.content_reduced_flag && !mRenderer.reduced_permanent) {
                        if (mRenderer.get_video_content() == null && mRenderer.video_as_live) {
                            _set_background(tag, msg.arg1, true, false, true); // set current sprites background from file
                        } else {
                            _set_background(tag, msg.arg1, true, true, true); // set current sprites background from file
                            video_full_screen(msg.arg1);
                        }
                    } else {
                        if (mRenderer.get_video_content() == null && mRenderer.video_as_live) {
                            _set_background(tag, msg.arg1, false, false, true); // set current sprites background from file
                        } else {
                            _set_background(tag, msg.arg1, false, true, true); // set current sprites background from file
                            video_reduced_screen(msg.arg1);
                        }
                    }
                } else {
                    _set_background(tag, msg.arg1, false, false, true); // set current sprites background from file
                }
            }
        }
    }

}
