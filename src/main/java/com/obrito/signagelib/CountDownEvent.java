package com.obrito.signagelib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The count-down to the important dates of solatcalc.imp_dates_array. get_imp_date_custom draws
 * one tile per date into the renderer's atlas: the days left in large digits, day_string or
 * days_string, the event "title" and its "date". init_count_down_event then shows the tile of
 * imp_date_index inside the count-down circle of the atlas, at cd_x, cd_y, cd_w, cd_h. These are
 * screen fractions with y from the bottom. Unless a theme has set them (forced_position), they are
 * placed in the lower right corner, 0.12 of the screen high and square in pixels.
 */
public class CountDownEvent {
    private String tag = "countDownEvent";

    public GLSignageBase mRenderer;

    public float cd_x = 0.0f;
    public float cd_y = 0.0f;
    public float cd_w = 0.0f;
    public float cd_h = 0.0f;
    public boolean forced_position = false;

    /**
     * Atlas rectangles (x, y, w, h in pixels) of the tiles drawn by get_imp_date_custom, in the
     * order of imp_dates_array, kept until init_count_down_event queues them.
     */
    private ArrayList<float[]> tiles = new ArrayList<float[]>();
    private int texture_div = 1;
    private int registered = 0;

    public CountDownEvent(GLSignageBase renderer) {
        this.mRenderer = renderer;
    }

    /**
     * Draws the tiles from placeholder_y down and returns the y below the last row. Tiles are 200
     * px squares (divided by scale), five to a row. A row never overlaps the count-down circle,
     * unit rectangle and dot of gen_Location (y 1400 to 1800), and drawing stops before the prayer
     * name cells at y 2200. Dates that do not fit are left out.
     */
    public float get_imp_date_custom(Canvas canvas, Paint paint, float scale, float placeholder_y) {
        tiles.clear();
        // The scale is truncated, so 2.5 divides by 2. Every atlas coordinate below also uses
        // integer division, so with a divisor of 3, 4 / 3 gives 1.
        texture_div = (int) scale;
        JSONArray dates = mRenderer.solatcalc.imp_dates_array;
        int tile_size = 200 / texture_div;
        // With a divisor of 1 this is 1080 / 200 = 5 tiles. With 2 it is 540 / 100, again 5.
        int per_row = (1080 / texture_div) / tile_size;
        Typeface typeface = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
        TextPaint text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setColor(Color.WHITE);
        text_paint.setTypeface(typeface);

        float row_y = placeholder_y;
        int column = 0;
        for (int i = 0; i < dates.length(); i++) {
            JSONObject date = dates.optJSONObject(i);
            // The circle and the 2200 limit are only checked at the start of a row, so all tiles
            // of a row share one y.
            if (column == 0) {
                // Example at divisor 1: a row at 1300 would end at 1500, which is inside 1400 to
                // 1800, so the row moves to 1800.
                if (row_y + tile_size > 1400 / texture_div && row_y < 1800 / texture_div) {
                    row_y = 1800 / texture_div;
                }
                // From 1800 two rows fit, ending at 2000 and 2200. The third would end at 2400 and
                // stops the loop.
                if (row_y + tile_size > 2200 / texture_div) {
                    break;
                }
            }
            float tile_x = column * tile_size;
            // A missing "days" reads as 0, which takes days_string.
            int days = date.optInt("days");
            String unit = (days == 1) ? mRenderer.day_string : mRenderer.days_string;
            // The four lines share the tile: 4 px margins and gaps, 80 px for the number, then 34,
            // 36 and 30 px lines, which add up to the 200 px tile.
            float line_y = row_y + 4 / texture_div;
            draw_line(canvas, text_paint, String.valueOf(days), tile_x, line_y, tile_size, 80 / texture_div);
            line_y += 84 / texture_div;
            draw_line(canvas, text_paint, unit, tile_x, line_y, tile_size, 34 / texture_div);
            line_y += 38 / texture_div;
            draw_line(canvas, text_paint, date.optString("title"), tile_x, line_y, tile_size, 36 / texture_div);
            line_y += 40 / texture_div;
            draw_line(canvas, text_paint, date.optString("date"), tile_x, line_y, tile_size, 30 / texture_div);
            // The rectangle is kept in atlas pixels so init_count_down_event can cut the tile back
            // out.
            tiles.add(new float[]{tile_x, row_y, tile_size, tile_size});

            column++;
            if (column >= per_row) {
                column = 0;
                row_y += tile_size;
            }
        }
        // A part-filled last row still takes a full tile height, so the caller's next content
        // starts below it.
        if (column > 0) {
            row_y += tile_size;
        }
        Log.d(tag, "imp dates:" + dates.length() + " drawn:" + tiles.size() + " y:" + placeholder_y + " next y:" + row_y);
        return row_y;
    }

    /**
     * Draws one line centred in a box of width x max_h, shrinking the text from max_h in 0.5
     * steps until it is one line, no taller than max_h and narrower than the tile less 10 px.
     */
    private void draw_line(Canvas canvas, TextPaint text_paint, String text, float x, float y, int width, int max_h) {
        if (text.length() == 0) return;
        StaticLayout layout = null;
        // If no size down to 6 fits, the last 6 px layout is drawn anyway.
        for (float text_size = max_h; text_size >= 6.0f; text_size -= 0.5f) {
            text_paint.setTextSize(text_size);
            text_paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
            layout = new StaticLayout(text, text_paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            if (layout.getLineCount() == 1 && layout.getHeight() <= max_h && layout.getLineWidth(0) <= width - 10) {
                break;
            }
        }
        canvas.save();
        // The line is centred vertically in its box: a 60 px layout in an 80 px box moves down 10.
        canvas.translate(x, y + (max_h - layout.getHeight()) / 2.0f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Queues the count-down circle of the atlas (0,1400, 400 px) as "count_down_event" and each
     * tile drawn since the last call as "imp_date_<index>". Only the tile of imp_date_index is
     * visible. It sits inside the circle, inset by 15% on each side, so the square stays within
     * the round backdrop. Tiles left over from a longer earlier list are removed, and so is the
     * circle when the atlas was rebuilt without dates, since their regions no longer hold them.
     */
    public void init_count_down_event() {
        if (!forced_position) {
            cd_h = 0.12f;
            // This keeps the circle square in pixels: on a 1920 x 1080 landscape screen the width
            // is 0.12 * 1080 / 1920 = 0.0675.
            cd_w = cd_h * mRenderer.mScreenHeight / mRenderer.mScreenWidth;
            cd_x = 1.0f - cd_w - 0.02f;
            cd_y = 0.02f;
        }
        // bitmap_list and the sprite maps are changed under _mutex, as in the other cores.
        mRenderer._mutex.lock();
        // Example: 7 tiles queued last time and 4 now removes imp_date_4 to imp_date_6.
        for (int i = tiles.size(); i < registered; i++) {
            mRenderer.sceneSprite.texture_list.remove("imp_date_" + i);
            mRenderer.file_list.remove("imp_date_" + i);
        }
        if (tiles.size() == 0) {
            mRenderer.sceneSprite.texture_list.remove("count_down_event");
            mRenderer.file_list.remove("count_down_event");
        } else {
            BitmapTexture circle = new BitmapTexture(null, "");
            circle.s_x = 0.0f;
            circle.s_y = 1400 / texture_div;
            circle.s_w = 400 / texture_div;
            circle.s_h = 400 / texture_div;
            circle.x = cd_x;
            circle.y = cd_y;
            circle.w = cd_w;
            circle.h = cd_h;
            circle.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            circle.mode = 5;
            circle.z_order = 2;
            circle.visible = true;
            circle.texture_index = 0;
            circle.resource_file = false;
            circle.filename = mRenderer.texture_file;
            circle.ServiceID = "count_down_event";
            circle.touch_filtered = false;
            mRenderer.bitmap_list.add(circle);

            for (int i = 0; i < tiles.size(); i++) {
                float[] rect = tiles.get(i);
                BitmapTexture tile = new BitmapTexture(null, "");
                tile.s_x = rect[0];
                tile.s_y = rect[1];
                tile.s_w = rect[2];
                tile.s_h = rect[3];
                tile.x = cd_x + 0.15f * cd_w;
                tile.y = cd_y + 0.15f * cd_h;
                tile.w = 0.7f * cd_w;
                tile.h = 0.7f * cd_h;
                tile.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                tile.mode = 5;
                // z_order 3 puts the tile above the circle at 2.
                tile.z_order = 3;
                // If imp_date_index is out of range, every tile is hidden but the circle still
                // shows.
                tile.visible = (i == mRenderer.imp_date_index);
                tile.texture_index = 0;
                tile.resource_file = false;
                tile.filename = mRenderer.texture_file;
                tile.ServiceID = "imp_date_" + i;
                tile.touch_filtered = false;
                mRenderer.bitmap_list.add(tile);
            }
        }
        // tiles is emptied here. A second call with no new get_imp_date_custom first removes every
        // tile and the circle.
        registered = tiles.size();
        tiles.clear();
        mRenderer._mutex.unlock();
    }
}
