/*
 * Provides an abstract GLRenderer base for a signage screen: it holds the display flags and
 * colours that subclasses read and write, a set of overridable hooks with fixed default results,
 * and a few working methods. gen_Location paints one 1080 by 2600 texture atlas with clock faces,
 * a venue-name ring, count-down pieces, a table of ASCII glyphs and the venue name. It writes the
 * atlas as a PNG named by texture_file, stores glyph positions as JSON through mOpenHelper and
 * adds three regions of the atlas to bitmap_list. position_change picks a layout mode from the
 * flags and writes fractional screen rectangles into layoutCore through the layoutPlugin getter
 * and setter. get_clock_theme and get_language turn stored metadata and a language JSON object
 * into settings. The constructor must run first, since it creates the mOpenHelper and solatcalc
 * that gen_Location uses.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract so that screen variants can override the default hooks below. The layout state it edits
 * lives in layoutCore, which layoutPlugin dereferences directly, so layoutCore must be assigned
 * before layoutPlugin or position_change is called.
 */
public abstract class  GLSignageBase extends GLRenderer {

    public JSONArray sura_list;
    /**
     * Set in the constructor. gen_Location and get_clock_theme read serialized settings through
     * get_meta_data, and gen_Location stores the glyph table through save_meta_data.
     */
    public DatabaseHandler mOpenHelper;
    /**
     * gen_Location writes this as the widest venue-name line divided by the atlas width at the
     * current scale; for example, a 540 px line in a 1080 px atlas gives 0.5.
     */
    public float real_w = 0.0f;
    public float real_h = 0.0f;
    public View fullvideo = null;
    public VideoView backvideoView = null;
    public SpecialistCore specialistCore;
    public ContentCore contentCore;
    public BannerCore bannerCore;
    public ScrollCore scrollCore;
    public AnalogClock analogClock;
    /**
     * Holds the mode that position_change last applied after its overrides, not the mode the
     * caller asked for.
     */
    public int prev_position_mode = 0;
    public boolean potrait_mode = false;
    /**
     * gen_Location resets this to false and sets it to true only in its bundled-face branch, which
     * runs when no theme file exists or clear_def_theme is set and the watch_style_1 drawable is
     * found.
     */
    public boolean def_theme = false;
    /**
     * Together with qos_mode, this decides whether a single queue unit takes mode 0 in
     * position_change and whether gen_Location draws imp dates.
     */
    public boolean printer_display_mode = false;
    public boolean hide_clock_maximized = false;
    /**
     * Moves the content area lower under horizontal_align in modes 0 and 1, and in modes 2 and 3
     * it pushes the side column under the top band and the content below the column.
     */
    public boolean top_align = false;
    public boolean content_reduced_flag = false;
    public int minute_offset = 0;
    public int hour_offset = 0;
    public int global_start_index = 0;
    public boolean x_shifted = false;
    /**
     * Names the PNG that gen_Location writes under the external path; every region it registers
     * points back to this file through filename.
     */
    public String texture_file = "venue_location.png";

    /**
     * Indices 0 to 23 select layoutCore fields in layoutPlugin. Each group of four gives x, y,
     * width and height of one screen area as fractions of the screen, so top_w set to 1.0 spans
     * the full width.
     */
    public static final int bottom_x = 0;
    public static final int bottom_y = 1;
    public static final int bottom_w = 2;
    public static final int bottom_h = 3;

    public static final int content_x = 4;
    public static final int content_y = 5;
    public static final int content_w = 6;
    public static final int content_h = 7;

    public static final int top_x = 8;
    public static final int top_y = 9;
    public static final int top_w = 10;
    public static final int top_h = 11;

    public static final int left_x = 12;
    public static final int left_y = 13;
    public static final int left_w = 14;
    public static final int left_h = 15;

    public static final int rcontent_x = 16;
    public static final int rcontent_y = 17;
    public static final int rcontent_w = 18;
    public static final int rcontent_h = 19;

    public static final int backgnd_x = 20;
    public static final int backgnd_y = 21;
    public static final int backgnd_w = 22;
    public static final int backgnd_h = 23;

    /**
     * cd_x to cd_h reuse the values 0 to 3, so when passed to layoutPlugin they reach the bottom_*
     * fields.
     */
    public static final int cd_x = 0;
    public static final int cd_y = 1;
    public static final int cd_w = 2;
    public static final int cd_h = 3;

    /**
     * Not created in this class. layoutPlugin reads and writes its fields directly, so it must be
     * set before any layout call.
     */
    public LayoutCore layoutCore;
    public float square_size = 0.135f;
    public CountDownEvent countDownEvent;
    public boolean live_input = false;
    /**
     * A value of 1 makes position_change clear horizontal_align, turn on float_enabled, choose
     * mode 0 or 1 from right_align, and shrink the top band to 0.0015.
     */
    public int layout_style = 0;
    public boolean horizontal_align = false;
    public float waktu_yy = 0.02f;
    public float waktu2_yy = 0.02f;
    public boolean float_enabled = false;
    /**
     * Starts true. Together with horizontal_align and live_input both off, it narrows the content
     * width in modes 0 and 1 from 1.77778 to 1.6 times the content's pixel height.
     */
    public boolean disable_content = true;
    public float time_accumlated = 50000;
    public boolean square_horiz_scroll = false;
    public boolean square_horiz_scroll_mode = false;
    public boolean vert_scroll_toggle = false;
    public int scroll_type = 1;
    public boolean horiz_scroll = false;
    public boolean solat_time_visible = false;
    /**
     * The colours here are RGBA float arrays of four entries each, every entry in the 0 to 1
     * range.
     */
    public float[] solat_time_color = {0.85f,0.85f,0.0f,0.95f};
    public float[] fore_color = {0.85882354f,1.0f,0.85882354f,1.0f};
    public float[] solat_type_color = {0.0f,0.95f,0.15f,0.88f};
    /**
     * The constructor replaces this null with a new DSolatCalc. gen_Location reads its hijri_date
     * and, in queue printer or qos mode, clears its imp_dates_array.
     */
    public DSolatCalc solatcalc=null;
    public boolean display_hijri_date = false;
    public boolean forced_mode = false;
    boolean azan_mode = false;
    public int forced_type = 0;
    public int get_img = 0;
    /**
     * Only read by the single-queue-unit layout in mode 0, where it lifts the content by half of
     * top_h instead of 0.35 of it.
     */
    public boolean hide_title = false;
    /**
     * position_change sets this on every call: it is true when the screen is narrower than it is
     * tall, and a square screen counts as landscape.
     */
    public boolean effective_portrait_mode=false;
    public boolean digital_mode = false;
    public boolean forced_solat = false;
    public String CountUpDownTime="";
    public String ActiveAzanTime="";
    public String hijri_date="";
    public String waktustr = "";
    public String ActiveAzanStr = "";
    public boolean square_mode = false;
    double time_to_iqomah_count = 0.0;
    /**
     * Starts true. While it stays true, floating content in modes 0 and 1 also needs
     * queue_display_mode.
     */
    public boolean solat_time_pause = true;
    public float azan_duration = 180.0f;
    public boolean ImsakEnabled = true;
    /**
     * A grid of seven rows by five columns of flags, all false at start.
     */
    public boolean[][] auto_play_quran_day = new boolean[7][5];
    public boolean simulate_error = false;

    public float solat_lapse = 0.0f;
    public float minute_lapse = 0.0f;

    public boolean prefEnglish = false;
    public boolean recalc_imp_date = false;
    public boolean reload_hijri = false;
    public boolean dhuha_enabled = false;
    protected int cur_day = 0;

    /**
     * Read by both working methods. It changes the single-unit layout and floating test in
     * position_change, and the unit-panel corners and imp-date drawing in gen_Location.
     */
    public boolean queue_display_mode = false;
    public boolean auto_restart = true;
    public boolean pref24hrFormat = false;
    public float[] calendar_color = {1.0f,1.0f,1.0f,1.0f};
    public boolean enlarge_count_down = true;
    public boolean service_restart = false;
    public String language = "english";
    public boolean back_posted = false;
    public boolean hide_items = false;
    public boolean display_content = false;
    public boolean hide_1 = false;
    public boolean hide_2 = false;
    public boolean hide_3 = false;
    public boolean hide_4 = false;
    public boolean small_analog_clock = false;
    public boolean reduced_mode = false;
    public boolean global_time = false;
    public boolean solat_time_visible_enable = true;
    /**
     * Only read when layout_style is 1, where true selects mode 1 (side column on the right) and
     * false selects mode 0.
     */
    public boolean right_align = false;

    public boolean count_1 = false;
    public boolean count_2 = false;
    public boolean count_3 = false;
    public boolean count_4 = false;
    public int counter_position=0;
    public float start_x = 0.0f;
    public int solat_count = 0;
    public int imp_date_index = 0;
    /**
     * Starts at 2200. gen_Location raises it to 2600, the height of the atlas bitmap it allocates.
     */
    public float bitmap_height = 2200.0f;
    public boolean count_down_enable_always = false;
    public boolean imp_texture_generated = false;
    float forced_blink_duration = 0.0f;
    public boolean always_full_screen=false;
    public boolean count_down_enable = true;
    public int global_clock_index = 0;
    /**
     * gen_Location sets this only when stored count-down theme data exists. It stays true only if
     * that data has enable "1" and the file it names exists.
     */
    public boolean countdown_backgnd_theme_enabled = false;
    public int quadrant=0;
    public int global_quadrant = 0;
    public boolean  right_mode= false;
    public int square_rotation = 0;
    public boolean mode_set = false;
    public boolean disable_countdown_rotate = false;
    public boolean video_full_screen_mode = false;
    public boolean inner_banner_enabled = true;
    public boolean inner_video_mode = false;
    public boolean stream_enable = false;

    /**
     * get_language overwrites both strings with the language data's "day" and "days" values, or
     * with the literal "day" and "days" when those keys are missing.
     */
    public String day_string="days";
    public String days_string = "days";

    /**
     * Twelve three-letter month labels in calendar order; months_malay holds the same twelve
     * positions.
     */
    public String months[] = {"JAN", "FEB", "MAR",
                        "APR", "MAY", "JUN", "JUL",
                        "AUG", "SEP", "OCT", "NOV",
                        "DEC"};
    public String months_malay[] = {"JAN", "FEB", "MAC", "APR", "MEI", "JUN", "JUL", "OGO", "SEP", "OKT", "NOV", "DIS"
                             };
    /**
     * When true, gen_Location takes the bundled watch face branch even if a theme file exists.
     */
    public boolean clear_def_theme = false;
    /**
     * gen_Location draws this name twice, around the ring and as a text line. When it is empty it
     * is replaced with "......" before either is drawn.
     */
    public String venue_name = "";
    /**
     * While true, the count-down unit panel always gets 13 px corners. When false,
     * queue_display_mode alone switches the corners to square.
     */
    public boolean round_rect_unit = true;
    public VideoView videoView = null;
    public boolean reduced_permanent = false;
    public boolean video_as_live = false;
    public int content_type = -1;
    public boolean back_init = false;
    public int set_back_step = 0;
    public boolean backgnd_video_toggle = false;
    public float hd_pixel = 1280.0f;
    public boolean hd_size_small = false;

    /**
     * From here down to max_theme, most public methods are hooks that return fixed defaults or do
     * nothing. Subclasses override them to change what gen_Location and position_change produce.
     */
    public boolean play_quran_start() {
        return false;
    }

    public void play_quran_start(boolean start) {
    }

    public void check_quran_ready() {
    }

    /**
     * False by default. gen_Location branches on it to draw the qos texture, and position_change
     * uses it to keep a single queue unit in mode 0 even in printer mode.
     */
    public boolean qos_mode() {
        return false;
    }

    public void set_quare_mode_layout() {
    }

    public boolean solat_times_visible() {
        return false;
    }

    /**
     * Returns 1 by default. With queue_display_mode on, and printer mode off or qos_mode true,
     * position_change therefore takes its single-unit layout unless a subclass reports another
     * count.
     */
    public int total_queue_unit() {
        return 1;
    }

    public int quranPluginsuraID() {
        return 1;
    }

    public void quranPluginsuraID(int val) {
    }

    public int quranPluginverseID() {
        return 1;
    }

    public void quranPluginverseID(int val) {
    }

    public void quran_plugin_set(float elapse) {

    }

    public void quran_start_playing(boolean start) {
    }

    public boolean quran_start_playing() {
        return false;
    }

    public boolean pluggin_display_toggle() {
        return false;
    }

    public boolean rotating_theme() {
        return false;
    }

    public void bannerPluginclear_texture() {

    }

    public void bannerPluginclear_texture(String id) {

    }

    public void queueDisplayPluginclear_texture() {

    }

    public void scrollPluginclear_texture() {
    }

    public int theme_list(int index) {
        return 0;
    }

    public void theme_list(int index,int val) {

    }

    public void setSolatTimeBottomAlign(int horiz_align) {

    }

    public int getSolatTimeBottomAlign() {
        return 0;
    }

    public void unsetSolatTimeBottomAlign() {

    }

    public float getSolatTimeHeight() {
        return 0.1f;
    }

    public boolean isClock_theme_enabled() {
        return false;
    }

    /**
     * position_change calls this with true after every layout update; the default ignores it.
     */
    public void position_changed(boolean status_changed) {
    }

    public void gen_section_image(boolean force_update) {
    }

    public void create_queue_texture() {
    }

    public void setSolatTimeTop(float mtop) {
    }

    /**
     * When a subclass returns true here, position_change replaces the chosen mode with 4, 5 or 6
     * according to the two banner hooks below. Modes 0 and 1 also widen the top band to 0.153.
     */
    public boolean play_quran_mode() {
        return false;
    }

    public boolean show_banner_when_play_quran() {
        return false;
    }

    public boolean show_banner_small_when_play_quran() {
        return false;
    }

    public void generate_next_texture() {

    }

    public void backgnd_is_set(boolean val) {
    }

    /**
     * gen_Location calls this last, in qos mode, with the atlas scale after the PNG has been
     * written.
     */
    public void generate_qos_texture(float scale) {
    }

    /**
     * gen_Location calls this to draw into the atlas and treats the returned y as the top of the
     * glyph rows; the default of 0 starts those rows at the top edge.
     */
    public float get_solat_time_texture(Canvas canvas, Paint paint, float scale) {
        return 0.0f;
    }

    /**
     * gen_Location calls this in queue qos mode with the y just below the venue name so the
     * subclass can draw beneath it.
     */
    public float get_qos_texture(Canvas canvas, Paint paint,float scale,float placeholder_y) {
        return 0.0f;
    }

    /**
     * Returns placeholder_y unchanged by default. gen_Location calls it with the y under the venue
     * name and only logs the returned value.
     */
    public float get_imp_date_custom(Canvas canvas, Paint paint,float scale,float placeholder_y) {
        return placeholder_y;
    }

    public void set_img(int id) {
    }

    /**
     * Each call returns a new opaque white array, so callers can change it without affecting later
     * calls.
     */
    public float[] analogClockbackgnd_color() {
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public float[] analogClockbackgnd_color2() {
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public boolean getForcedLocation() {
        return false;
    }

    public void clear_texture() {
    }

    /**
     * Reads the layoutCore field selected by an index constant; for example, layoutPlugin(top_h)
     * returns layoutCore.top_h. An index outside 0 to 23 matches no case and yields 1.0.
     */
    public float layoutPlugin(int item) {
        float value = 1.0f;
        switch (item) {
            case bottom_w:
                value = layoutCore.bottom_w;
                break;
            case bottom_h:
                value = layoutCore.bottom_h;
                break;
            case bottom_x:
                value = layoutCore.bottom_x;
                break;
            case bottom_y:
                value = layoutCore.bottom_y;
                break;
            case content_x:
                value = layoutCore.content_x;
                break;
            case content_y:
                value = layoutCore.content_y;
                break;
            case content_w:
                value = layoutCore.content_w;
                break;
            case content_h:
                value = layoutCore.content_h;
                break;
            case top_x:
                value = layoutCore.top_x;
                break;
            case top_y:
                value = layoutCore.top_y;
                break;
            case top_h:
                value = layoutCore.top_h;
                break;
            case top_w:
                value = layoutCore.top_w;
                break;
            case left_x:
                value = layoutCore.left_x;
                break;
            case left_y:
                value = layoutCore.left_y;
                break;
            case left_h:
                value = layoutCore.left_h;
                break;
            case left_w:
                value = layoutCore.left_w;
                break;
            case rcontent_x:
                value = layoutCore.rcontent_x;
                break;
            case rcontent_y:
                value = layoutCore.rcontent_y;
                break;
            case rcontent_w:
                value = layoutCore.rcontent_w;
                break;
            case rcontent_h:
                value = layoutCore.rcontent_h;
                break;
            case backgnd_x:
                value = layoutCore.backgnd_x;
                break;
            case backgnd_y:
                value = layoutCore.backgnd_y;
                break;
            case backgnd_w:
                value = layoutCore.backgnd_w;
                break;
            case backgnd_h:
                value = layoutCore.backgnd_h;
                break;
        }
        return value;
    }

    /**
     * Writes value into the layoutCore field for the index and ignores an unknown index.
     * position_change makes all its layout edits through this pair, so a new area needs a constant
     * and a case in both switches.
     */
    public void layoutPlugin(int item, float value) {
        switch (item) {
            case bottom_w:
                layoutCore.bottom_w = value;
                break;
            case bottom_h:
                layoutCore.bottom_h = value;
                break;
            case bottom_x:
                layoutCore.bottom_x = value;
                break;
            case bottom_y:
                layoutCore.bottom_y = value;
                break;
            case content_x:
                layoutCore.content_x = value;
                break;
            case content_y:
                layoutCore.content_y = value;
                break;
            case content_w:
                layoutCore.content_w = value;
                break;
            case content_h:
                layoutCore.content_h = value;
                break;
            case top_x:
                layoutCore.top_x = value;
                break;
            case top_y:
                layoutCore.top_y = value;
                break;
            case top_h:
                layoutCore.top_h = value;
                break;
            case top_w:
                layoutCore.top_w = value;
                break;
            case left_x:
                layoutCore.left_x = value;
                break;
            case left_y:
                layoutCore.left_y = value;
                break;
            case left_h:
                layoutCore.left_h = value;
                break;
            case left_w:
                layoutCore.left_w = value;
                break;
            case rcontent_x:
                layoutCore.rcontent_x = value;
                break;
            case rcontent_y:
                layoutCore.rcontent_y = value;
                break;
            case rcontent_w:
                layoutCore.rcontent_w = value;
                break;
            case rcontent_h:
                layoutCore.rcontent_h = value;
                break;
            case backgnd_x:
                layoutCore.backgnd_x = value;
                break;
            case backgnd_y:
                layoutCore.backgnd_y = value;
                break;
            case backgnd_w:
                layoutCore.backgnd_w = value;
                break;
            case backgnd_h:
                layoutCore.backgnd_h = value;
                break;
        }
    }

    public void reset_global_time(String venueid) {
    }

    public boolean backgnd_is_set() {
        return false;
    }

    public void bannerPluginresetBanner() {
    }

    public void video_index(int index) {
    }

    public void setup_solat_time(String calc_method) {

    }

    public void start_play_quran(boolean status_changed) {

    }

    public boolean banner_hold() {
        return false;
    }

    public void auto_play_quran_stopped(boolean automatic) {
    }

    /**
     * Null by default, so in mode 4 position_change gives the content area zero width.
     */
    public JSONArray get_square_banner_content() {
        return null;
    }

    public boolean active_solat_started() {
        return false;
    }

    public void showSolatTimeFrame() {

    }

    public void hideSolatTimeFrame() {

    }

    public JSONArray get_video_content() {
        return null;
    }

    public JSONArray get_backvideo_content() {
        return null;
    }

    public boolean auto_play_mode() {
        return false;
    }

    public boolean enable_autoplay_quran() {
        return false;
    }

    public float[] get_digital_clock_color() {
        return null;
    }

    public boolean solat_time_list_toggle() {
        return false;
    }

    boolean fade_out_enabled = true;
    public float temp_duration = 0.0f;
    public boolean brect = false;
    public boolean is_activate = false;
    public boolean solat_listing_forced = false;
    public void set_theme_setting(boolean angle_change_enabled) {
    }
    public String venueid="";

    public boolean offset_enabled() {
        return false;
    }

    public int offset_second() {
        return 0;
    }

    public boolean position_changed() {
        return false;
    }

    public boolean update_digital_clock(long timeInMillis, float val1, float val2, float val3, float val4) {
        return true;
    }

    public void set_clock_setting(String type, boolean set) {
    }

    public CalcParam global_clock_list(int index) {
        return null;
    }

    public void init_count_down_event() {
    }

    @Override
    public void init_texture() {

    }

    /**
     * True by default, so gen_Location masks the clock theme image to a circle; if the mask
     * returns null, the square image is drawn instead.
     */
    public boolean clock_make_circle() {
        return true;
    }

    /**
     * When true, gen_Location paints a white 398 px square with 24 px rounded corners behind the
     * dial at atlas point (0, 400).
     */
    public boolean clock_square_backgnd() {
        return false;
    }

    /**
     * False by default, which gives a circular count-down background; true switches it to a square
     * with 24 px rounded corners.
     */
    public boolean count_down_square_backgnd() {
        return false;
    }

    public void set_clock_theme() {
    }

    public int max_theme() {
        return 0;
    }


    /**
     * Must run before the metadata readers, because it creates the database helper and the
     * solatcalc instance that gen_Location and get_clock_theme use.
     */
    public GLSignageBase(Context ctx) {
        super(ctx, true, false);
        mOpenHelper =  BravivexApplication.getHelper(ctx);
        solatcalc =  new DSolatCalc(ctx);
    }

    private String tag = "glSignageBase";

    /**
     * Returns the string stored under key in language_data, or key itself when the data is null or
     * lacks that key. As a side effect it refreshes day_string and days_string; with null data
     * they keep their previous values and only a debug line is logged.
     */
    public String get_language(JSONObject language_data, String key, boolean force) {
        if (language_data != null) {
            if (language_data.has("day")) {
                day_string = language_data.optString("day");
            } else {
                day_string = "day";
            }
            if (language_data.has("days")) {
                days_string = language_data.optString("days");
            } else {
                days_string = "days";
            }
            if (language_data.has(key)) {
                return language_data.optString(key);
            }
        } else {
            Log.d("actif", "get_language= null");
        }
        return key;
    }

    /**
     * Builds the shared atlas, writes it to disk and registers its regions, then returns whether a
     * clock background theme was applied. If the 1080 by 2600 bitmap cannot be allocated it
     * returns false at once, after only the theme folder lookup and the bitmap_height change. At
     * scale 1 the atlas holds the face at (0,0), the dial at (0,400), the small dial at (910,0),
     * the ring at (0,800), the first tile at (500,0) and the count-down circle at (0,1400),
     * followed by glyphs and the venue name.
     */
    public boolean gen_Location() {
        File clock_file = get_clock_theme();
        // Matches the atlas height allocated just below.
        bitmap_height = 2600.0f;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(1080, 2600, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return false;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(255, 255, 255));
        Canvas canvas = new Canvas(bitmap);
        // Reset here so that it ends true only when the bundled-face branch below runs.
        def_theme = false;
        // The stored value is a serialized array decoded with Pherialize. An "enable" of "1" means
        // a background theme replaces the centre of the clock face, so only the face's right-edge
        // strip is drawn later.
        String clock_backgnd_data = mOpenHelper.get_meta_data("backgnd_theme", "clock");
        boolean full_clock_face;
        MixedArray clock_backgnd;
        // An empty string means there is no theme data: the whole clock image is drawn and the
        // theme step further down is skipped.
        if (clock_backgnd_data.length() > 0) {
            clock_backgnd = Pherialize.unserialize(clock_backgnd_data).toArray();
            full_clock_face = !clock_backgnd.getString("enable").equals("1");
        } else {
            clock_backgnd = null;
            full_clock_face = true;
        }
        // Loaded once here and used for the ring text, the glyph table and the venue name.
        Typeface typeface = Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
        // This is 2 only when the theme file exists but cannot be decoded on SDK 19 or lower and
        // the bundled drawable stands in; every other path sets 1. At 2 most later offsets and
        // sizes are halved; for example, the ring becomes 200 px at y 400.
        float texture_scale;
        if (clock_file.exists() && !clear_def_theme) {
            Log.d(tag, "clocktheme: file exist:" + clock_file.getAbsolutePath());
            Bitmap clock_bitmap = BitmapFactory.decodeFile(clock_file.getAbsolutePath());
            int identifier;
            if (clock_bitmap == null && (identifier = mContext.getResources()
                    .getIdentifier("drawable/watch_style_1", null, mContext.getPackageName())) > 0) {
                // theme file could not be decoded: fall back to the bundled watch face
                Bitmap watch_bitmap;
                // Sampling applies only on SDK 19 or lower. The bounds are read first with
                // inJustDecodeBounds, then the drawable is decoded at the sample factor chosen for
                // a 468 by 400 target.
                int sample = 1;
                if (Build.VERSION.SDK_INT <= 19) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
                    options.inSampleSize = calculateInSampleSize(options, 468, 400);
                    sample = options.inSampleSize;
                    options.inJustDecodeBounds = false;
                    watch_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
                    texture_scale = 2.0f;
                } else {
                    // Newer SDKs decode the drawable at full size and take a mutable ARGB_8888
                    // copy.
                    watch_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    texture_scale = 1.0f;
                }
                // Crops use the decode sample factor: at sample 2 the dial sits at source y 200
                // and is cut 200 px square.
                int dial_size = 400 / sample;
                Bitmap dial = getBitmapAt(watch_bitmap, 0, 400 / sample, dial_size, dial_size);
                // Resizing back to 400 px on SDK 21 or lower makes a sampled dial fill the same
                // 400 px slot as a full-size one.
                if (Build.VERSION.SDK_INT <= 21) {
                    dial = getResizedBitmap2(dial, 400, 400);
                }
                if (dial != null) {
                    canvas.drawBitmap(dial, 0.0f, 400.0f, paint);
                    // The same dial, shrunk to 150 px, becomes the small clock near the top-right
                    // corner of the atlas.
                    Bitmap small_dial = getResizedBitmap2(dial, 150, 150);
                    canvas.drawBitmap(small_dial, 910.0f, 0.0f, paint);
                    small_dial.recycle();
                }
                // The top strip of the drawable, 468 by 400 before sampling, replaces the theme
                // image that could not be decoded.
                clock_bitmap = getBitmapAt(watch_bitmap, 0, 0, 468 / sample, dial_size);
                watch_bitmap.recycle();
            } else {
                texture_scale = 1.0f;
            }
            // decodeFile returns null for an unreadable file; if no bundled drawable is found
            // either, no face is drawn.
            if (clock_bitmap != null) {
                // With a background theme, only the 68 px strip to the right of x 400 is copied,
                // which leaves the centre free for the theme image painted further down.
                if (full_clock_face) {
                    canvas.drawBitmap(clock_bitmap, 0.0f, 0.0f, paint);
                } else {
                    Bitmap clock_edge = getBitmapAt(clock_bitmap, 400, 0, 68, 400);
                    canvas.drawBitmap(clock_edge, 400.0f, 0.0f, paint);
                    clock_edge.recycle();
                }
                clock_bitmap.recycle();
            }
            if (clock_square_backgnd()) {
                Bitmap square = Bitmap.createBitmap(398, 398, Bitmap.Config.ARGB_8888);
                new Canvas(square).drawRect(0.0f, 0.0f, square.getWidth(), square.getHeight(), paint);
                Bitmap rounded_square = GLClockDesign.getRoundedCornerBitmap(square, 24);
                square.recycle();
                canvas.drawBitmap(rounded_square, 0.0f, 400.0f, paint);
                rounded_square.recycle();
            }
            // The large and small 3D circles are laid over the dial at (0,400) and the small dial
            // at (910,0), and each is recycled right after drawing.
            Bitmap large_circle = get_large_circle_3d();
            canvas.drawBitmap(large_circle, 0.0f, 400.0f, paint);
            large_circle.recycle();
            Bitmap small_circle = get_circle_3d();
            canvas.drawBitmap(small_circle, 910.0f, 0.0f, paint);
            small_circle.recycle();
        } else {
            // Bundled-face path. If the watch_style_1 drawable is absent, no clock art is drawn
            // and def_theme stays false.
            Log.d(tag, "clocktheme: file not exist:" + clock_file.getAbsolutePath());
            int identifier = mContext.getResources()
                    .getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
            if (identifier > 0) {
                def_theme = true;
                Bitmap watch_bitmap;
                int sample = 1;
                if (Build.VERSION.SDK_INT <= 19) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
                    // Here the sample target is 400 by 400, not the 468 by 400 used in the
                    // fallback above.
                    options.inSampleSize = calculateInSampleSize(options, 400, 400);
                    sample = options.inSampleSize;
                    options.inJustDecodeBounds = false;
                    watch_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
                } else {
                    watch_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier)
                            .copy(Bitmap.Config.ARGB_8888, true);
                }
                // The crop sizes follow the sample factor so they stay inside the decoded image;
                // at sample 2, for example, the face crop is 234 by 200.
                int face_w = 468 / sample;
                int dial_size = 400 / sample;
                Bitmap face = getBitmapAt(watch_bitmap, 0, 0, face_w, dial_size);
                if (Build.VERSION.SDK_INT <= 21) {
                    face = getResizedBitmap2(face, 468, 400);
                }
                canvas.drawBitmap(face, 0.0f, 0.0f, paint);
                face.recycle();
                Bitmap dial = getBitmapAt(watch_bitmap, 0, 400 / sample, dial_size, dial_size);
                watch_bitmap.recycle();
                if (Build.VERSION.SDK_INT <= 21) {
                    dial = getResizedBitmap2(dial, 400, 400);
                }
                // The square is drawn before the dial so that the dial covers it.
                if (clock_square_backgnd()) {
                    Bitmap square = Bitmap.createBitmap(398, 398, Bitmap.Config.ARGB_8888);
                    new Canvas(square).drawRect(0.0f, 0.0f, square.getWidth(), square.getHeight(), paint);
                    Bitmap rounded_square = GLClockDesign.getRoundedCornerBitmap(square, 24);
                    square.recycle();
                    canvas.drawBitmap(rounded_square, 0.0f, 400.0f, paint);
                    rounded_square.recycle();
                }
                canvas.drawBitmap(dial, 0.0f, 400.0f, paint);
                Bitmap small_dial = getResizedBitmap2(dial, 150, 150);
                canvas.drawBitmap(small_dial, 910.0f, 0.0f, paint);
                small_dial.recycle();
            }
            // This branch never scales the atlas layout, so the scale stays 1 even when the
            // drawable was decoded at a smaller sample.
            texture_scale = 1.0f;
        }
        // theme_enabled ends true only when the data says enable "1" and the file named by
        // "fileloc", prefixed with "backgnd_theme", exists under the external path.
        boolean theme_enabled;
        if (clock_backgnd != null) {
            theme_enabled = clock_backgnd.getString("enable").equals("1");
            if (theme_enabled) {
                File theme_file = new File(BravivexApplication.get_external_path(),
                        "backgnd_theme" + clock_backgnd.getString("fileloc"));
                if (!theme_file.exists()) {
                    theme_enabled = false;
                } else {
                    Bitmap theme_bitmap = BitmapFactory.decodeFile(theme_file.getAbsolutePath());
                    // The theme image is fitted to 398 px, or 199 px at scale 2, and drawn at
                    // (1,1) so that it sits inside the 400 px face.
                    int theme_size = 398 / (int) texture_scale;
                    Bitmap resized = getResizedBitmap2(theme_bitmap, theme_size, theme_size);
                    Bitmap circular = null;
                    if (clock_make_circle()) {
                        circular = GLClockDesign.getCirclularBitmap(resized, theme_size);
                    }
                    if (circular != null) {
                        resized = circular;
                    }
                    canvas.drawBitmap(resized, 1.0f, 1.0f, paint);
                    resized.recycle();
                }
            }
        } else {
            theme_enabled = false;
        }
        // The subclass hook learns whether the theme was applied before the rest of the atlas is
        // drawn.
        set_theme_setting(theme_enabled);
        TextPaint text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setColor(Color.WHITE);
        text_paint.setTypeface(typeface);
        // Atlas width in layout units: 1080 at scale 1 and 540 at scale 2. texture_div holds the
        // same factor as an int for the integer offsets below.
        float full_width = 1080.0f / texture_scale;
        int texture_div = (int) texture_scale;
        int venue_size = 400 / texture_div;

        // venue name and hijri date written around a circle
        Bitmap venue_bitmap = Bitmap.createBitmap(venue_size, venue_size, Bitmap.Config.ARGB_8888);
        Canvas venue_canvas = new Canvas(venue_bitmap);
        Path path = new Path();
        // At scale 1 the ring band is 28 px and the circle has radius 200, so the text path runs
        // on a 172 px circle centred in the 400 px square.
        float ring_width = 56.0f / (texture_scale * 2.0f);
        float radius = 400.0f / (texture_scale * 2.0f);
        path.addCircle(radius, radius, radius - ring_width, Path.Direction.CW);
        Paint fill_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        fill_paint.setColor(Color.WHITE);
        fill_paint.setTypeface(typeface);
        fill_paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
        Rect rect = new Rect();
        // Lowers the text size in 0.5 steps from 100 until the venue name's bounds are shorter
        // than the ring band. If no size fits, the last size tried, 10, remains set.
        for (float size = 100.0f; size >= 10.0f; size -= 0.5f) {
            fill_paint.setTextSize(size);
            fill_paint.getTextBounds(venue_name, 0, venue_name.length(), rect);
            if (rect.height() < ring_width) {
                break;
            }
        }
        if (venue_name == null || venue_name.length() == 0) {
            venue_name = "......";
        }
        // Ten spaces separate the venue name from solatcalc's hijri_date along the circular path.
        venue_canvas.drawTextOnPath(venue_name + "          " + solatcalc.hijri_date, path, 0.0f, 0.0f, fill_paint);
        // The ring square lands at y 800, or at y 400 on a scale-2 atlas.
        float venue_y = 800.0f / texture_scale;
        canvas.drawBitmap(venue_bitmap, 0.0f, venue_y, paint);
        venue_bitmap.recycle();

        // The imp_images drawable holds square tiles side by side. The first tile goes to the top
        // row of the atlas, and the second can become the count-down background.
        int identifier = mContext.getResources().getIdentifier("drawable/imp_images", null, mContext.getPackageName());
        Bitmap imp_bitmap;
        int sample = 1;
        // Sampling here covers SDK 21 or lower and uses a 512 by 512 target.
        if (Build.VERSION.SDK_INT <= 21) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
            options.inSampleSize = calculateInSampleSize(options, 512, 512);
            sample = options.inSampleSize;
            options.inJustDecodeBounds = false;
            imp_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier, options);
        } else {
            imp_bitmap = BitmapFactory.decodeResource(mContext.getResources(), identifier)
                    .copy(Bitmap.Config.ARGB_8888, true);
        }
        // This uses the decode sample factor, not texture_scale. The first tile is 400 px, or
        // 200 px at sample 2.
        int imp_size = 400 / sample;
        Bitmap part = getBitmapAt(imp_bitmap, 0, 0, imp_size, imp_size);
        if (Build.VERSION.SDK_INT <= 21) {
            part = getResizedBitmap2(part, 400, 400);
        }
        // Placed at x 500 (250 at scale 2), just right of the 468 px clock face.
        canvas.drawBitmap(part, 500 / texture_div, 0.0f, paint);
        part.recycle();
        // A stored count-down theme replaces the second tile only when it is enabled and its file
        // exists. If the file is missing, the flag is cleared and the tile is used.
        String count_down_data = mOpenHelper.get_meta_data("backgnd_theme", "count_down");
        if (count_down_data.length() > 0) {
            MixedArray count_down_theme = Pherialize.unserialize(count_down_data).toArray();
            if (count_down_theme.getString("enable").equals("1")) {
                countdown_backgnd_theme_enabled = true;
            } else {
                countdown_backgnd_theme_enabled = false;
            }
            if (countdown_backgnd_theme_enabled) {
                File theme_file = new File(BravivexApplication.get_external_path(),
                        "backgnd_theme" + count_down_theme.getString("fileloc"));
                if (theme_file.exists()) {
                    part = GLClockDesign.getResizedBitmap(BitmapFactory.decodeFile(theme_file.getAbsolutePath()), venue_size, venue_size);
                } else {
                    countdown_backgnd_theme_enabled = false;
                }
            }
        }
        if (!countdown_backgnd_theme_enabled) {
            part = getBitmapAt(imp_bitmap, imp_size, 0, imp_size, imp_size);
        }
        Bitmap count_down_bitmap;
        // Shaped as a circle of venue_size diameter by default; the square hook switches it to 24
        // px corners.
        if (!count_down_square_backgnd()) {
            count_down_bitmap = GLClockDesign.getCirclularBitmap(part, venue_size);
        } else {
            count_down_bitmap = GLClockDesign.getRoundedCornerBitmap(part, 24);
        }
        part.recycle();
        imp_bitmap.recycle();
        // Integer division gives y 1400 at scale 1 and y 700 at scale 2.
        float count_down_y = 1400 / texture_div;
        canvas.drawBitmap(count_down_bitmap, 0.0f, count_down_y, paint);
        count_down_bitmap.recycle();

        // The unit panel is 600 by 200 (300 by 100 at scale 2), filled white at x 405 beside the
        // count-down circle. Below it, at y 1600, sits a white circle as tall as the panel.
        int unit_w = 600 / texture_div;
        int unit_h = 200 / texture_div;
        Bitmap unit_bitmap = Bitmap.createBitmap(unit_w, unit_h, Bitmap.Config.ARGB_8888);
        new Canvas(unit_bitmap).drawRect(0.0f, 0.0f, unit_bitmap.getWidth(), unit_bitmap.getHeight(), fill_paint);
        Bitmap unit_rect;
        if (round_rect_unit) {
            unit_rect = GLClockDesign.getRoundedCornerBitmap(unit_bitmap, 13);
        } else if (!queue_display_mode) {
            unit_rect = GLClockDesign.getRoundedCornerBitmap(unit_bitmap, 13);
        } else {
            unit_rect = GLClockDesign.getRoundedCornerBitmap(unit_bitmap, 0);
        }
        unit_bitmap.recycle();
        float unit_x = 405 / texture_div;
        canvas.drawBitmap(unit_rect, unit_x, count_down_y, paint);
        unit_rect.recycle();
        Bitmap dot_bitmap = Bitmap.createBitmap(unit_h, unit_h, Bitmap.Config.ARGB_8888);
        new Canvas(dot_bitmap).drawRect(0.0f, 0.0f, dot_bitmap.getWidth(), dot_bitmap.getHeight(), fill_paint);
        Bitmap dot = GLClockDesign.getCirclularBitmap(dot_bitmap);
        dot_bitmap.recycle();
        canvas.drawBitmap(dot, unit_x, 1600 / texture_div, paint);
        dot.recycle();

        // The subclass draws its text into the atlas first, and the glyph table starts at the y it
        // returns.
        float text_y = get_solat_time_texture(canvas, paint, texture_scale);
        StaticLayout layout = null;
        float min_left = full_width;
        // A JSONException from any put exits the try early, so later glyphs, the venue-name
        // drawing and the save of the table are all skipped.
        try {
            text_paint.setTextSize(56.0f);
            text_paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
            text_paint.setTypeface(typeface);
            float char_x = 404 / texture_div;
            // tm is created once from the verdana80 raw resource and reused on later calls;
            // tm_created prevents a second creation.
            if (!tm_created) {
                if (tm == null) {
                    InputStream stream = mContext.getResources()
                            .openRawResource(com.bravivex.lib.R.raw.verdana80);
                    tm = new TextManager(true, stream);
                }
                tm_created = true;
            }
            // These fields are reset on every call to match this atlas' size and the current
            // screen, and texture_reinit is raised at the same time.
            tm.texture_w = bitmap.getWidth();
            tm.texture_h = bitmap.getHeight();
            tm.spacing_enabled = false;
            tm.texturenr = 0;
            texture_reinit = true;
            tm.xoffset = 3.0f;
            tm.mScreenWidth = mScreenWidth;
            tm.mScreenHeight = mScreenHeight;
            tm.setUniformscale(1.0f);

            // render the printable ascii glyphs into the texture and keep their positions as json
            JSONObject char_table = new JSONObject();
            float char_h = 1.0f;
            // Covers the printable ASCII range from 32 (space) to 126 (~). A code with no
            // CharFonts entry, looked up by its decimal code such as "65" for A, is skipped and
            // leaves no gap.
            for (int ch = 32; ch <= 126; ch++) {
                FontChar fc = (FontChar) tm.CharFonts.get(String.valueOf(ch));
                if (fc != null) {
                    String char_str = String.format("%c", ch);
                    // Each character is drawn through a StaticLayout 200 px wide (100 at scale 2)
                    // at the cursor, and its width comes from getLineWidth(0).
                    StaticLayout char_layout = new StaticLayout(char_str, text_paint, 200 / texture_div,
                            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    canvas.save();
                    canvas.translate(char_x, text_y);
                    char_layout.draw(canvas);
                    canvas.restore();
                    char_h = char_layout.getHeight();
                    float line_width = char_layout.getLineWidth(0);
                    fc.x = char_x;
                    fc.y = text_y;
                    // Space and apostrophe have 7 and 11 px trimmed from the top of their recorded
                    // box, while the drawn pixels stay the same.
                    if (char_str.equals(" ")) {
                        fc.y += 7.0f;
                        char_h -= 7.0f;
                    }
                    if (char_str.equals("'")) {
                        fc.y += 11.0f;
                        char_h -= 11.0f;
                    }
                    // The recorded width is the line width plus 3 px, and both offsets are always
                    // zero.
                    fc.width = line_width + 3.0f;
                    fc.height = char_h;
                    fc.xoffset = 0.0f;
                    fc.yoffset = 0.0f;
                    // The same numbers go into char_table under the decimal code as x, y, w, h,
                    // xoffset and yoffset.
                    JSONObject char_info = new JSONObject();
                    char_info.put("x", fc.x);
                    char_info.put("y", fc.y);
                    char_info.put("h", fc.height);
                    char_info.put("w", fc.width);
                    char_info.put("xoffset", fc.xoffset);
                    char_info.put("yoffset", fc.yoffset);
                    char_table.put(String.valueOf(ch), char_info);
                    // The cursor advances by the glyph width plus an 11 px gap. When fewer than 60
                    // px remain before the right edge, it wraps to x 404 (202 at scale 2) and
                    // moves down by the last height plus 3; for example, a cursor at 1030 leaves
                    // 50 px, so the row wraps.
                    char_x = char_x + char_layout.getLineWidth(0) + 11.0f;
                    if (1080 / texture_div - char_x < 60.0f) {
                        text_y = text_y + (int) char_h + 3.0f;
                        char_x = 404 / texture_div;
                    }
                }
            }
            // After the last row the cursor drops one glyph height plus 2 px, and the venue name
            // starts there.
            text_y = text_y + (int) char_h + 2.0f;
            // Keeps the first size from 100 down, in 0.5 steps, that gives one line, a height of
            // at most 0.085 of 1800 px (153 px at scale 1) and a width of at most 0.7 of the atlas
            // width (756 px). If none fits, the size-6 layout remains.
            for (float text_size = 100.0f; text_size >= 6.0f; text_size -= 0.5f) {
                text_paint.setTextSize(text_size);
                text_paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
                layout = new StaticLayout(venue_name, text_paint, 1080 / texture_div,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                if (layout.getLineCount() == 1 && layout.getHeight() / (1800.0f / texture_scale) <= 0.085f
                        && layout.getLineWidth(0) <= (int) (0.7f * full_width)) {
                    break;
                }
            }
            // min_left is the leftmost start of any line and becomes the source x of the
            // horizontal venue region.
            for (int line = 0; line < layout.getLineCount(); line++) {
                if (layout.getLineLeft(line) < min_left) {
                    min_left = layout.getLineLeft(line);
                }
            }
            canvas.save();
            canvas.translate(0.0f, text_y);
            layout.draw(canvas);
            canvas.restore();
            // The table is saved under meta group "text", key "json", after drawing, so the stored
            // positions match the PNG written below.
            mOpenHelper.save_meta_data("text", "json", char_table.toString());
        } catch (JSONException e) {
        }
        // Imp dates or the qos texture start right under the venue name, at text_y plus this
        // height.
        int venue_height = layout.getHeight();
        File folder = BravivexApplication.get_external_path();
        // Queue display with printer or qos mode drops solatcalc's imp_dates_array, and in qos
        // mode only it lets the subclass draw under the venue name. Otherwise the subclass draws
        // imp dates there when the array exists.
        if (queue_display_mode && (printer_display_mode || qos_mode())) {
            solatcalc.imp_dates_array = null;
            if (qos_mode()) {
                get_qos_texture(canvas, paint, texture_scale, venue_height + text_y);
            }
        } else if (solatcalc.imp_dates_array != null) {
            float imp_height = get_imp_date_custom(canvas, paint, texture_scale, venue_height + text_y);
            Log.d(tag,
                    "venue.png y:" + text_y + " h:" + venue_height + " height:"
                    + imp_height + " orig:" + bitmap_height);
        }
        // The PNG is written before the regions are registered, because they refer to it by
        // texture_file. The stream is closed and the atlas bitmap recycled even when writing fails.
        File venue_file = new File(folder, texture_file);
        try (FileOutputStream stream = new FileOutputStream(venue_file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
        } catch (IOException e) {
        }
        bitmap.recycle();
        // max_width is the widest venue-name line. It sets the source width and, divided by
        // mScreenWidth, the on-screen width.
        float max_width = 0.0f;
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getLineWidth(line) > max_width) {
                max_width = layout.getLineWidth(line);
            }
        }
        // Region one shows the venue-name line in the top band. Its y is 1 minus (top_y plus 1.05
        // times top_h), so top_y 0 and top_h 0.085 give 0.91075, and its height is 0.8 of top_h.
        // All three regions start hidden, use texture index 0 and are appended to bitmap_list in
        // this order.
        BitmapTexture texture = new BitmapTexture(null, "");
        texture.s_x = min_left;
        texture.s_y = text_y;
        texture.s_w = max_width;
        texture.s_h = layout.getHeight();
        texture.color = new float[]{0.9f, 0.9f, 0.9f, 0.9f};
        texture.y = 1.0f
                - (layoutPlugin(top_y) + layoutPlugin(top_h) + layoutPlugin(top_h) / 2.0f - layoutPlugin(top_h) * 0.9f / 2.0f);
        texture.x = layoutPlugin(top_x);
        texture.w = max_width / mScreenWidth;
        texture.h = layoutPlugin(top_h) * 0.8f;
        real_w = max_width / full_width;
        texture.mode = 5;
        texture.z_order = 2;
        texture.visible = false;
        texture.texture_index = 0;
        texture.resource_file = false;
        texture.forced_texture = true;
        texture.filename = texture_file;
        texture.ServiceID = "venue_name_horiz";
        texture.touch_filtered = false;
        bitmap_list.add(texture);
        // Region two is the whole ring square, 400 px (200 at scale 2), at venue_y. Its z_order of
        // 3 is the highest of the three regions.
        BitmapTexture venue_texture = new BitmapTexture(null, "");
        venue_texture.s_x = 0.0f;
        venue_texture.s_y = venue_y;
        venue_texture.s_h = venue_texture.s_w = 400.0f / texture_scale;
        venue_texture.color = new float[]{0.9f, 0.9f, 0.9f, 0.9f};
        venue_texture.mode = 5;
        venue_texture.z_order = 3;
        venue_texture.visible = false;
        venue_texture.texture_index = 0;
        venue_texture.resource_file = false;
        venue_texture.filename = texture_file;
        venue_texture.ServiceID = "venue_name";
        venue_texture.touch_filtered = false;
        bitmap_list.add(venue_texture);
        // Region three samples the inside of the unit panel, 10 px in from its left, top and right
        // edges. It is tinted with colour {0, 0.2, 0.5, 0.65} at z_order 0.
        BitmapTexture top_texture = new BitmapTexture(null, "");
        top_texture.s_x = 415.0f / texture_scale;
        top_texture.s_y = 1410.0f / texture_scale;
        top_texture.s_w = 580.0f / texture_scale;
        top_texture.s_h = 175.0f / texture_scale;
        top_texture.color = new float[]{0.0f, 0.2f, 0.5f, 0.65f};
        top_texture.resource_file = false;
        top_texture.filename = texture_file;
        top_texture.ServiceID = "top_backgnd";
        top_texture.touch_filtered = false;
        top_texture.mode = 5;
        top_texture.visible = false;
        top_texture.texture_index = 0;
        top_texture.z_order = 0;
        bitmap_list.add(top_texture);
        // In qos mode the subclass builds its extra texture last, after the atlas file exists.
        if (qos_mode()) {
            generate_qos_texture(texture_scale);
        }
        // The result is the clock-theme flag computed above, not whether the PNG was written.
        return theme_enabled;
    }

    /**
     * Resolves the clock-face image path. A "filename" stored in the clock_theme metadata points
     * into the clock_theme folder under the external path; otherwise the path is watch_style_1.png
     * there. Only the fallback creates the folder, neither path checks that the file exists, and
     * gen_Location makes that check.
     */
    public File get_clock_theme() {
        File folder = BravivexApplication.get_external_path();
        String clock_theme_data = mOpenHelper.get_meta_data("clock_theme","theme_data");

        if(clock_theme_data.length() > 0)
        {
            MixedArray theme = Pherialize.unserialize(clock_theme_data).toArray();
            if ((theme != null) && theme.containsKey("filename")) {
                return new File(folder, "clock_theme/" + theme.getString("filename"));
            }

        }
        folder = new File(folder, "clock_theme");
        if(!folder.exists())
            folder.mkdir();
        return new File(folder,"watch_style_1.png");
    }

    /**
     * Chooses the layout mode to apply, writes every area for it through layoutPlugin and returns
     * that mode. The overrides run in order and later ones win: layout_style 1 picks 0 or 1, a
     * single queue unit forces 0, and play_quran_mode forces 4, 5 or 6. Cases 2 and 3 set neither
     * top_h nor bottom_h, so they keep the values from an earlier call.
     */
    public int position_change(int position_mode) {
        // These writes to horizontal_align and float_enabled last beyond the call, and they later
        // decide the content area in modes 0 and 1.
        if (layout_style == 1) {
            horizontal_align = false;
            float_enabled = true;
            if (right_align) {
                position_mode = 1;
            } else {
                position_mode = 0;
            }
        }
        if (mScreenWidth < mScreenHeight) {
            effective_portrait_mode = true;
        } else {
            effective_portrait_mode = false;
        }
        // This is the same single-unit test used inside mode 0; forcing mode 0 ensures that branch
        // is the one taken.
        if (total_queue_unit() == 1 && queue_display_mode && (!printer_display_mode || qos_mode())) {
            position_mode = 0;
        }
        // A small banner gives mode 5, a full banner gives mode 4, and no banner gives mode 6.
        if (play_quran_mode()) {
            if (show_banner_when_play_quran()) {
                if (show_banner_small_when_play_quran()) {
                    position_mode = 5;
                } else {
                    position_mode = 4;
                }
            } else {
                position_mode = 6;
            }
        }
        Log.d(tag, "position:" + position_mode);
        switch (position_mode) {
            // Mode 0 puts a side column (left_*) on the left and the content to its right, between
            // the top and bottom bands.
            case 0:
                layoutPlugin(top_h, 0.085f);
                layoutPlugin(top_x, 0.0f);
                layoutPlugin(top_w, 1.0f);
                layoutPlugin(top_y, 0.0f);
                if (effective_portrait_mode) {
                    layoutPlugin(top_h, 0.075f);
                }
                if (play_quran_mode()) {
                    layoutPlugin(top_h, 0.153f);
                }
                if (layout_style == 1) {
                    layoutPlugin(top_h, 0.0015f);
                }
                // The side column starts 0.249 wide, and the single-unit case narrows it to 0.001.
                layoutPlugin(left_w, 0.249f);
                if (total_queue_unit() == 1 && queue_display_mode && (!printer_display_mode || qos_mode())) {
                    layoutPlugin(left_w, 0.001f);
                }
                layoutPlugin(left_x, 0.0f);
                layoutPlugin(left_h, 0.92f);
                layoutPlugin(bottom_h, 0.14f);
                if (effective_portrait_mode) {
                    layoutPlugin(bottom_h, 0.09f);
                }
                // In portrait both bands end at 0.05, replacing the heights chosen above,
                // including the play-quran and layout_style values.
                if (effective_portrait_mode) {
                    layoutPlugin(bottom_h, 0.05f);
                    layoutPlugin(top_h, 0.05f);
                }
                layoutPlugin(left_y, layoutPlugin(top_h));
                layoutPlugin(content_x, layoutPlugin(left_w));
                layoutPlugin(content_y, layoutPlugin(top_h));
                layoutPlugin(left_y, layoutPlugin(top_h));
                layoutPlugin(content_w, 0.746f);
                // content_h is what the two bands leave; for example, landscape bands of 0.085 and
                // 0.14 leave 0.775.
                layoutPlugin(content_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(bottom_h)));
                // Single queue unit: the content runs from the 0.001 column to the right edge and
                // rises into the top band by half of top_h with hide_title, or by 0.35 of it
                // otherwise. With top_h 0.085 that gives content_y 0.0425 or 0.05525.
                if (total_queue_unit() == 1 && queue_display_mode && (!printer_display_mode || qos_mode())) {
                    layoutPlugin(bottom_h, 0.119f);
                    layoutPlugin(content_w, 1.0f - layoutPlugin(content_x));
                    if (hide_title) {
                        layoutPlugin(content_y, layoutPlugin(top_h) - layoutPlugin(top_h) * 0.5f);
                    } else {
                        layoutPlugin(content_y, layoutPlugin(top_h) - layoutPlugin(top_h) * 0.35f);
                    }
                    layoutPlugin(content_h, 1.0f - (layoutPlugin(content_y) + layoutPlugin(bottom_h)));
                } else {
                    // Otherwise the width is the content's pixel height times 1.77778, or 1.6
                    // under the disable_content rule. On 1920 by 1080, height 0.775 is 837 px, and
                    // 1.6 gives content_w 0.6975; left_w is then 0.3004 after a 4 px gap, and
                    // content_x is 0.3015.
                    float content_height = layoutPlugin(content_h) * mScreenHeight;
                    layoutPlugin(content_w, content_height * 1.77778f / mScreenWidth);
                    if (!horizontal_align && disable_content && !live_input) {
                        layoutPlugin(content_w, content_height * 1.6f / mScreenWidth);
                    }
                    layoutPlugin(left_w, 1.0f - (layoutPlugin(content_w) + 4.0f / mScreenWidth));
                    layoutPlugin(content_x, layoutPlugin(left_w) + 2.0f / mScreenWidth);
                }
                // The bottom band spans the same columns as the content.
                layoutPlugin(bottom_x, layoutPlugin(content_x));
                layoutPlugin(bottom_w, layoutPlugin(content_w));
                layoutPlugin(left_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(bottom_h)));
                layoutPlugin(bottom_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                // In landscape the content moves down 0.035 and the bottom band loses 0.035, so in
                // the example above content_y becomes 0.12 and bottom_h becomes 0.105.
                if (!effective_portrait_mode) {
                    layoutPlugin(content_y, layoutPlugin(content_y) + 0.035f);
                    layoutPlugin(bottom_h, layoutPlugin(bottom_h) - 0.035f);
                    layoutPlugin(bottom_y, layoutPlugin(bottom_y) + 0.035f);
                }
                // bottom_y is finally pinned to 1 minus bottom_h, so in this mode the bottom band
                // always ends at the screen edge; in the example that is 0.895, which also equals
                // content_y plus content_h.
                layoutPlugin(bottom_y, 1.0f - layoutPlugin(bottom_h));
                // Floating content needs float_enabled, queue_display_mode or solat_time_pause
                // off, and a unit count other than 1. The content is 0.746 wide at x 0.005, its
                // height comes from the 1.77778 ratio, and it is centred on a 0.8 band starting at
                // 0.09; on 1920 by 1080 that gives height 0.746 and y 0.117.
                if (float_enabled && (queue_display_mode || !solat_time_pause) && total_queue_unit() != 1) {
                    layoutPlugin(content_x, 0.005f);
                    layoutPlugin(content_y, 0.09f);
                    layoutPlugin(content_w, 0.746f);
                    layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / 1.77778f / mScreenHeight);
                    layoutPlugin(content_y, layoutPlugin(content_y) - (layoutPlugin(content_h) - 0.8f) / 2.0f);
                    // In portrait the content takes the full width just under the top band, with
                    // its height from the same ratio.
                    if (effective_portrait_mode) {
                        layoutPlugin(content_x, 0.0f);
                        layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                        layoutPlugin(content_w, 1.0f);
                        layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                    }
                    // layout_style 1 places the content right under the top band and gives the
                    // side column the top band plus 1.08 times the content height. The bottom band
                    // gets the rest, and content_h then grows by 8%.
                    if (layout_style == 1) {
                        layoutPlugin(content_y, layoutPlugin(top_h));
                        float content_height = layoutPlugin(content_h);
                        layoutPlugin(left_h, layoutPlugin(top_h) + layoutPlugin(content_h) + layoutPlugin(content_h) * 0.08f);
                        layoutPlugin(bottom_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(content_h) + layoutPlugin(content_h) * 0.08f));
                        layoutPlugin(bottom_y, 1.0f - layoutPlugin(bottom_h));
                        layoutPlugin(content_h, content_height + 0.08f * content_height);
                    }
                    // horizontal_align uses fixed positions: x 0.18675 and height 0.8, at y
                    // 0.169575 with top_align or 0.0075 without. The width comes from the ratio
                    // (0.8 on 1920 by 1080), and the side column is 0.166 wide from y 0.085.
                    if (horizontal_align) {
                        if (top_align) {
                            layoutPlugin(content_x, 0.18675f);
                            layoutPlugin(content_y, 0.169575f);
                            layoutPlugin(content_w, 0.746f);
                            layoutPlugin(content_h, 0.8f);
                            layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.77778f / mScreenWidth);
                            if (effective_portrait_mode) {
                                layoutPlugin(content_x, 0.0f);
                                layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                                layoutPlugin(content_w, 1.0f);
                                layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                            }
                        } else {
                            layoutPlugin(content_x, 0.18675f);
                            layoutPlugin(content_y, 0.0075f);
                            layoutPlugin(content_w, 0.746f);
                            layoutPlugin(content_h, 0.8f);
                            layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.77778f / mScreenWidth);
                            if (effective_portrait_mode) {
                                layoutPlugin(content_x, 0.0f);
                                layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                                layoutPlugin(content_w, 1.0f);
                                layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                            }
                        }
                        layoutPlugin(left_w, 0.166f);
                        layoutPlugin(left_x, 0.0f);
                        layoutPlugin(left_y, 0.085f);
                        layoutPlugin(left_h, 0.92f);
                    }
                    // While the content floats, rcontent covers the whole screen.
                    layoutPlugin(rcontent_x, 0.0f);
                    layoutPlugin(rcontent_y, 0.0f);
                    layoutPlugin(rcontent_w, 1.0f);
                    layoutPlugin(rcontent_h, 1.0f);
                } else {
                    // Otherwise rcontent copies the content rectangle. In portrait it instead
                    // spans the width under the top band, with height from the 1.777778 ratio; for
                    // example, 1080 by 1920 gives 0.3164.
                    layoutPlugin(rcontent_x, layoutPlugin(content_x));
                    layoutPlugin(rcontent_y, layoutPlugin(content_y));
                    layoutPlugin(rcontent_w, layoutPlugin(content_w));
                    layoutPlugin(rcontent_h, layoutPlugin(content_h));
                    if (effective_portrait_mode) {
                        layoutPlugin(rcontent_x, 0.0f);
                        layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                        layoutPlugin(rcontent_w, 1.0f);
                        layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                    }
                }
                break;
            // Mode 1 mirrors mode 0 with the side column on the right: the content starts 2 px
            // from the left edge and the column follows it after another 2 px. It has no
            // single-queue-unit branch, and its floating test does not check total_queue_unit.
            case 1:
                {
                    layoutPlugin(top_h, 0.085f);
                    layoutPlugin(top_x, 0.0f);
                    layoutPlugin(top_w, 1.0f);
                    layoutPlugin(top_y, 0.0f);
                    if (effective_portrait_mode) {
                        layoutPlugin(top_h, 0.065f);
                    }
                    if (play_quran_mode()) {
                        layoutPlugin(top_h, 0.153f);
                    }
                    if (layout_style == 1) {
                        layoutPlugin(top_h, 0.0015f);
                    }
                    layoutPlugin(left_w, 0.249f);
                    layoutPlugin(left_x, 0.751f);
                    layoutPlugin(left_h, 0.92f);
                    layoutPlugin(bottom_h, 0.14f);
                    // In portrait this block ends with bottom_h 0.06 and top_h 0.075, overriding
                    // the play-quran and layout_style heights set above.
                    if (effective_portrait_mode) {
                        layoutPlugin(bottom_h, 0.09f);
                        layoutPlugin(bottom_h, 0.06f);
                        layoutPlugin(top_h, 0.075f);
                    }
                    layoutPlugin(left_y, layoutPlugin(top_h));
                    layoutPlugin(content_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(bottom_h)));
                    layoutPlugin(content_x, 2.0f / mScreenWidth);
                    layoutPlugin(content_y, layoutPlugin(top_h));
                    // Uses the same width rule as mode 0: 1.77778 times the pixel height, or 1.6
                    // under the disable_content rule.
                    float content_height = layoutPlugin(content_h) * mScreenHeight;
                    layoutPlugin(content_w, content_height * 1.77778f / mScreenWidth);
                    if (!horizontal_align && disable_content && !live_input) {
                        layoutPlugin(content_w, content_height * 1.6f / mScreenWidth);
                    }
                    layoutPlugin(left_w, 1.0f - (layoutPlugin(content_w) + 4.0f / mScreenWidth));
                    layoutPlugin(left_x, layoutPlugin(content_x) + layoutPlugin(content_w) + 2.0f / mScreenWidth);
                    layoutPlugin(left_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(bottom_h)));
                    if (!effective_portrait_mode) {
                        layoutPlugin(content_y, layoutPlugin(content_y) + 0.035f);
                        layoutPlugin(bottom_h, layoutPlugin(bottom_h) - 0.035f);
                        layoutPlugin(bottom_y, layoutPlugin(bottom_y) + 0.035f);
                    }
                    layoutPlugin(bottom_y, 1.0f - layoutPlugin(bottom_h));
                    // Floating content here starts at x 0.249 instead of 0.005. The other floating
                    // rules match mode 0, except that horizontal_align puts the content at x
                    // 0.06225 and the side column at x 0.834.
                    if (float_enabled && (queue_display_mode || !solat_time_pause)) {
                        layoutPlugin(content_x, 0.249f);
                        layoutPlugin(content_y, 0.09f);
                        layoutPlugin(content_w, 0.746f);
                        layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / 1.77778f / mScreenHeight);
                        layoutPlugin(content_y, layoutPlugin(content_y) - (layoutPlugin(content_h) - 0.8f) / 2.0f);
                        if (effective_portrait_mode) {
                            layoutPlugin(content_x, 0.0f);
                            layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                            layoutPlugin(content_w, 1.0f);
                            layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                        }
                        if (layout_style == 1) {
                            layoutPlugin(content_y, layoutPlugin(top_h));
                            float float_height = layoutPlugin(content_h);
                            layoutPlugin(left_h, layoutPlugin(top_h) + layoutPlugin(content_h) + layoutPlugin(content_h) * 0.08f);
                            layoutPlugin(bottom_h, 1.0f - (layoutPlugin(top_h) + layoutPlugin(content_h) + layoutPlugin(content_h) * 0.08f));
                            layoutPlugin(bottom_y, 1.0f - layoutPlugin(bottom_h));
                            layoutPlugin(content_h, float_height + 0.08f * float_height);
                        }
                        if (horizontal_align) {
                            if (top_align) {
                                layoutPlugin(content_x, 0.062250003f);
                                layoutPlugin(content_y, 0.169575f);
                                layoutPlugin(content_w, 0.746f);
                                layoutPlugin(content_h, 0.8f);
                                layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.77778f / mScreenWidth);
                                if (effective_portrait_mode) {
                                    layoutPlugin(content_x, 0.0f);
                                    layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                                    layoutPlugin(content_w, 1.0f);
                                    layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                                }
                            } else {
                                layoutPlugin(content_x, 0.062250003f);
                                layoutPlugin(content_y, 0.0075f);
                                layoutPlugin(content_w, 0.746f);
                                layoutPlugin(content_h, 0.8f);
                                layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.77778f / mScreenWidth);
                                if (effective_portrait_mode) {
                                    layoutPlugin(content_x, 0.0f);
                                    layoutPlugin(content_y, layoutPlugin(top_h) + 0.05f);
                                    layoutPlugin(content_w, 1.0f);
                                    layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / mScreenHeight / 1.777778f);
                                }
                            }
                            layoutPlugin(left_w, 0.166f);
                            layoutPlugin(left_x, 0.834f);
                            layoutPlugin(left_y, 0.085f);
                            layoutPlugin(left_h, 0.92f);
                        }
                        layoutPlugin(rcontent_x, 0.0f);
                        layoutPlugin(rcontent_y, 0.0f);
                        layoutPlugin(rcontent_w, 1.0f);
                        layoutPlugin(rcontent_h, 1.0f);
                        // Unlike mode 0, the floating branch here also narrows rcontent in
                        // portrait.
                        if (effective_portrait_mode) {
                            layoutPlugin(rcontent_x, 0.0f);
                            layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                            layoutPlugin(rcontent_w, 1.0f);
                            layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                        }
                    } else {
                        layoutPlugin(rcontent_x, layoutPlugin(content_x));
                        layoutPlugin(rcontent_y, layoutPlugin(content_y));
                        layoutPlugin(rcontent_w, layoutPlugin(content_w));
                        layoutPlugin(rcontent_h, layoutPlugin(content_h));
                        if (effective_portrait_mode) {
                            layoutPlugin(rcontent_x, 0.0f);
                            layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                            layoutPlugin(rcontent_w, 1.0f);
                            layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                        }
                    }
                    // Whichever branch ran, the bottom band in mode 1 spans x 0.005 to 0.754.
                    layoutPlugin(bottom_x, 0.005f);
                    layoutPlugin(bottom_w, 0.749f);
                    break;
                }
            // Mode 2 puts 0.49-wide content in the top-left area, with height from the 1.77778
            // ratio less 0.01, and stretches the side column full width beneath it. On 1920 by
            // 1080 that gives content_h 0.48, left_y 0.575 and left_h 0.425 minus bottom_h.
            case 2:
                layoutPlugin(content_x, 0.005f);
                layoutPlugin(content_y, 0.095f);
                layoutPlugin(content_w, 0.49f);
                layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / 1.77778f / mScreenHeight - 0.01f);
                layoutPlugin(bottom_x, 0.0f);
                layoutPlugin(bottom_w, 1.0f);
                layoutPlugin(left_w, 1.0f);
                layoutPlugin(left_x, 0.0f);
                layoutPlugin(left_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                // With top_align the column starts under the top band and shrinks by the content
                // height, and the content moves below the column plus 0.005.
                if (top_align) {
                    layoutPlugin(left_y, layoutPlugin(top_y) + layoutPlugin(top_h));
                }
                layoutPlugin(left_h, 1.0f - (layoutPlugin(left_y) + layoutPlugin(bottom_h)));
                if (top_align) {
                    layoutPlugin(left_h, 1.0f - (layoutPlugin(left_y) + layoutPlugin(bottom_h) + layoutPlugin(content_h)));
                }
                if (top_align) {
                    layoutPlugin(content_y, layoutPlugin(left_y) + layoutPlugin(left_h) + 0.005f);
                }
                layoutPlugin(rcontent_x, layoutPlugin(content_x));
                layoutPlugin(rcontent_y, layoutPlugin(content_y));
                layoutPlugin(rcontent_w, layoutPlugin(content_w));
                layoutPlugin(rcontent_h, layoutPlugin(content_h));
                if (effective_portrait_mode) {
                    layoutPlugin(rcontent_x, 0.0f);
                    layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                    layoutPlugin(rcontent_w, 1.0f);
                    layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                }
                break;
            // Mode 3 is mode 2 with the content at x 0.505, in the right half.
            case 3:
                layoutPlugin(content_x, 0.505f);
                layoutPlugin(content_y, 0.095f);
                layoutPlugin(content_w, 0.49f);
                layoutPlugin(content_h, layoutPlugin(content_w) * mScreenWidth / 1.77778f / mScreenHeight - 0.01f);
                layoutPlugin(bottom_x, 0.0f);
                layoutPlugin(bottom_w, 1.0f);
                layoutPlugin(left_w, 1.0f);
                layoutPlugin(left_x, 0.0f);
                layoutPlugin(left_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                if (top_align) {
                    layoutPlugin(left_y, layoutPlugin(top_y) + layoutPlugin(top_h));
                }
                layoutPlugin(left_h, 1.0f - (layoutPlugin(left_y) + layoutPlugin(bottom_h)));
                if (top_align) {
                    layoutPlugin(left_h, 1.0f - (layoutPlugin(left_y) + layoutPlugin(bottom_h) + layoutPlugin(content_h)));
                }
                if (top_align) {
                    layoutPlugin(content_y, layoutPlugin(left_y) + layoutPlugin(left_h) + 0.005f);
                }
                layoutPlugin(rcontent_x, layoutPlugin(content_x));
                layoutPlugin(rcontent_y, layoutPlugin(content_y));
                layoutPlugin(rcontent_w, layoutPlugin(content_w));
                layoutPlugin(rcontent_h, layoutPlugin(content_h));
                if (effective_portrait_mode) {
                    layoutPlugin(rcontent_x, 0.0f);
                    layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                    layoutPlugin(rcontent_w, 1.0f);
                    layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                }
                break;
            // In mode 4 the margin converts 3% of the height into width units, 0.016875 on 1920 by
            // 1080. Content 0.73 high is 1.3 times its pixel height wide (0.5338 there), or zero
            // wide with no banner content. The column fills the rest between margins, the bottom
            // band covers 0.76 to 1, and the top band is 0.01.
            case 4:
                {
                    float margin = mScreenHeight * 0.03f / mScreenWidth;
                    layoutPlugin(content_x, margin);
                    layoutPlugin(content_h, 0.73f);
                    if (get_square_banner_content() == null || get_square_banner_content().length() == 0) {
                        layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 0.0f / mScreenWidth);
                    } else {
                        layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.3f / mScreenWidth);
                    }
                    layoutPlugin(content_y, 0.03f);
                    layoutPlugin(bottom_x, 0.0f);
                    layoutPlugin(bottom_w, 1.0f);
                    layoutPlugin(bottom_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                    layoutPlugin(bottom_h, 1.0f - layoutPlugin(bottom_y));
                    layoutPlugin(left_w, 1.0f - (layoutPlugin(content_x) + layoutPlugin(content_w) + 2.0f * margin));
                    layoutPlugin(left_x, layoutPlugin(content_x) + layoutPlugin(content_w) + margin);
                    layoutPlugin(left_h, layoutPlugin(content_h));
                    layoutPlugin(left_y, layoutPlugin(content_y));
                    layoutPlugin(top_x, 0.0f);
                    layoutPlugin(top_h, 0.01f);
                    layoutPlugin(top_w, 1.0f);
                    layoutPlugin(top_y, 0.0f);
                    layoutPlugin(rcontent_x, layoutPlugin(content_x));
                    layoutPlugin(rcontent_y, layoutPlugin(content_y));
                    layoutPlugin(rcontent_w, layoutPlugin(content_w));
                    layoutPlugin(rcontent_h, layoutPlugin(content_h));
                    if (effective_portrait_mode) {
                        layoutPlugin(rcontent_x, 0.0f);
                        layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                        layoutPlugin(rcontent_w, 1.0f);
                        layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                    }
                    break;
                }
            // Mode 5 uses thinner 0.0024 margins and content 0.9 high whose width is 1.2 times its
            // pixel height, 0.6075 on 1920 by 1080. The bottom band gets the last 0.0976.
            case 5:
                {
                    float margin = mScreenHeight * 0.0024f / mScreenWidth;
                    layoutPlugin(content_x, margin);
                    layoutPlugin(content_h, 0.9f);
                    layoutPlugin(content_w, layoutPlugin(content_h) * mScreenHeight * 1.2f / mScreenWidth);
                    layoutPlugin(content_y, 0.0024f);
                    layoutPlugin(bottom_x, 0.0f);
                    layoutPlugin(bottom_w, 1.0f);
                    layoutPlugin(bottom_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                    layoutPlugin(bottom_h, 1.0f - layoutPlugin(bottom_y));
                    layoutPlugin(left_w, 1.0f - (layoutPlugin(content_x) + layoutPlugin(content_w) + 2.0f * margin));
                    layoutPlugin(left_x, layoutPlugin(content_x) + layoutPlugin(content_w) + margin);
                    layoutPlugin(left_h, layoutPlugin(content_h));
                    layoutPlugin(left_y, layoutPlugin(content_y));
                    layoutPlugin(top_x, 0.0f);
                    layoutPlugin(top_h, 0.01f);
                    layoutPlugin(top_w, 1.0f);
                    layoutPlugin(top_y, 0.0f);
                    layoutPlugin(rcontent_x, layoutPlugin(content_x));
                    layoutPlugin(rcontent_y, layoutPlugin(content_y));
                    layoutPlugin(rcontent_w, layoutPlugin(content_w));
                    layoutPlugin(rcontent_h, layoutPlugin(content_h));
                    if (effective_portrait_mode) {
                        layoutPlugin(rcontent_x, 0.0f);
                        layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                        layoutPlugin(rcontent_w, 1.0f);
                        layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                    }
                    break;
                }
            // Mode 6 gives the content the full width minus two margins and 0.8 of the height. The
            // side column is 0.01 wide starting at x 1.0, the right edge, and the bottom band
            // starts at 0.8024.
            case 6:
                {
                    float margin = mScreenHeight * 0.0024f / mScreenWidth;
                    layoutPlugin(content_x, margin);
                    layoutPlugin(content_h, 0.8f);
                    layoutPlugin(content_w, 1.0f - margin * 2.0f);
                    layoutPlugin(content_y, 0.0024f);
                    layoutPlugin(bottom_x, 0.0f);
                    layoutPlugin(bottom_w, 1.0f);
                    layoutPlugin(bottom_y, layoutPlugin(content_y) + layoutPlugin(content_h));
                    layoutPlugin(bottom_h, 1.0f - layoutPlugin(bottom_y));
                    layoutPlugin(left_w, 0.01f);
                    layoutPlugin(left_x, 1.0f);
                    layoutPlugin(left_h, layoutPlugin(content_h));
                    layoutPlugin(left_y, layoutPlugin(content_y));
                    layoutPlugin(top_x, 0.0f);
                    layoutPlugin(top_h, 0.01f);
                    layoutPlugin(top_w, 1.0f);
                    layoutPlugin(top_y, 0.0f);
                    layoutPlugin(rcontent_x, layoutPlugin(content_x));
                    layoutPlugin(rcontent_y, layoutPlugin(content_y));
                    layoutPlugin(rcontent_w, layoutPlugin(content_w));
                    layoutPlugin(rcontent_h, layoutPlugin(content_h));
                    if (effective_portrait_mode) {
                        layoutPlugin(rcontent_x, 0.0f);
                        layoutPlugin(rcontent_y, layoutPlugin(top_h) + 0.05f);
                        layoutPlugin(rcontent_w, 1.0f);
                        layoutPlugin(rcontent_h, layoutPlugin(rcontent_w) * mScreenWidth / mScreenHeight / 1.777778f);
                    }
                    break;
                }
            // Any other mode leaves layoutCore unchanged, but the mode is still stored and
            // returned.
            default:
                break;
        }
        // Stored after the overrides, so prev_position_mode always names the layout actually
        // applied.
        prev_position_mode = position_mode;
        // The subclass hook runs after all areas are written, so it reads the final values.
        position_changed(true);
        return position_mode;
    }


}
