/*
 * Builds a prayer-time strip for a GL signage renderer. It paints prayer labels and text layouts
 * into a texture atlas through an Android Canvas, then places sprites and text objects that sample
 * that atlas. get_solat_time_texture draws fixed 200 px label cells and a row-packed set of
 * layouts, and saves each layout's placement as JSON under "language"/"draw_param_venue" in the
 * renderer's meta store. setup_solat_type parses that JSON into jso and registers label and colour
 * sprites, and setup_source_coor needs jso to pick the active prayer's region and to add the
 * per-prayer placeholders. update_solat_times works out slot size and position from renderer flags
 * and calls draw_solat_small_unit for each prayer, so the calls must run in this order because
 * each step reads what the one before it stored.
 */
package com.obrito.actifqiblat;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.GLSignageBase;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin whose public flags choose the label style and the slot background.
 * get_solat_time_texture, the setup methods and update_solat_times read these flags, while jso and
 * last_solatid carry state from setup_solat_type to setup_source_coor.
 */
public class SolatTimePlugin extends CorePlugin {
	/**
	 * Set to 1 on entering update_solat_times and to 2 once visibility and slot size are worked
	 * out.
	 */
	public int draw_position = 0;
	public boolean solat_times_visible = false;
	public boolean solat_time_listing = false;
	public boolean solat_time_list_toggle = false;
	public boolean solat_time_square_backgnd = false;
	/**
	 * Placement JSON parsed by setup_solat_type from "draw_param_venue"; setup_source_coor returns
	 * at once while it is null.
	 */
	public JSONObject jso = null;
	public String tag = "solatTimePlugin";
	/**
	 * When true, draw_solat_label writes labels along a half-circle arc instead of a straight
	 * StaticLayout line, and draw_solat_small_unit raises the value text unless
	 * solat_label_circle_cw is also set.
	 */
	boolean solat_label_circle = false;
	/**
	 * Makes draw_solat_label use the lower arc (sweep -180) and the negated vertical text offset.
	 */
	boolean solat_label_circle_cw = false;
	/**
	 * Key of the prayer whose region setup_source_coor last applied; a repeat call with the same
	 * key returns early. get_solat_time_texture resets it to "" so the next call applies its
	 * region again.
	 */
	private String last_solatid = "";
	
	/**
	 * Together with use_clock_backgnd, chooses the atlas region that each slot's colour square
	 * samples in draw_solat_small_unit; an active background theme takes priority over both.
	 */
	public boolean use_count_down_backgnd = false;
	public boolean use_clock_backgnd = false;
	/**
	 * True only when the stored theme is enabled and its image file exists; the image is then
	 * drawn into the atlas at (800, 2400) and slot backgrounds sample that 200 px cell.
	 */
	private boolean solat_time_backgnd_theme_enabled = false;

	/**
	 * Moves straight labels toward the top of their cell (cy 50, or 26 for jawi/arabic) and makes
	 * draw_solat_small_unit raise the value text to match.
	 */
	public boolean solat_time_align_top = false;
	/**
	 * Holds !hide_items3 from the last update_solat_times call.
	 */
	public boolean visible = false;
	/**
	 * RGBA end colour passed as color2 to each slot's colour square.
	 */
	public float[] solat_type_gradient_color = { 1.0f, 1.0f, 1.0f, 1.0f };
	public  GLSignageBase mRenderer;

	public SolatTimePlugin(GLSignageBase r) {
		mRenderer = r;
		init();
	}

	void init() {
		
	}

	/**
	 * Paints the atlas and returns the y just below the packed layouts. It chooses the language,
	 * probes a font size, packs twelve layouts into rows starting at (400/span + 1, 400/span),
	 * draws nine fixed 200x200 label cells, saves the placements, and then draws the optional
	 * background theme.
	 */
	public float get_solat_time_texture(Canvas canvas, Paint paint, float factor) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mRenderer.mContext);
		// The per-venue key "language_<venueid>" is used when a venue id is set, with "english" as
		// the fallback. The result goes to mRenderer.language, which draw_solat_label also reads
		// to choose sizes for jawi and arabic.
		if (mRenderer.venueid.length() > 0) {
			mRenderer.language = prefs.getString("language_" + mRenderer.venueid, "english");
		} else {
			mRenderer.language = prefs.getString("language", "english");
		}
		Typeface tf = Typeface.createFromAsset(mRenderer.mContext.getResources()
				.getAssets(), "Fonts/PTF75F.ttf");
		
		Log.d(tag,"language:" + mRenderer.language);
		// Translation table that mRenderer.get_language uses for each label; a null table is only
		// logged here and is still passed on.
		JSONObject j = mRenderer.mOpenHelper.get_language(mRenderer.language);
		if (j!=null) {
			Log.d(tag,j.toString());
		} else {
			Log.d(tag,"language_null");
		}
		paint.setTypeface(tf);
		// Probe loop: size drops from 160 until the right edge of "TAHAJJUD" (left + width) is
		// below 270/(int)factor px, because 1080*2/8 is evaluated in integers; with factor 2 the
		// limit is 135. factor must be at least 1 because its truncated value is a divisor. The
		// result is only recorded as "size" in each placement, since the layouts are drawn with
		// textPaint.
		int size = 160;
		Rect r = new Rect();
		boolean done = false;
		while ((size >0) && (!done)) {
			paint.setTextSize(size);
			paint.getTextBounds("TAHAJJUD", 0, 8, r);
			int x = r.left;
			x += r.width();
			if (x < 1080 * 2 / 8 / (int) factor) {
				done = true;
			}
			if (!done) {
				size--;
			}
		}

		// span is factor truncated, and every pixel constant below is divided by it. With factor 2
		// rows start at y 200 and x 201, a row is 540 wide, and labels wrap when less than 80 px
		// remain.
		int span = (int) factor;
		// yyh is the top of the current row and row_h the tallest label placed on it so far.
		int yyh = 400 / span;
		int row_h = 0;
		int next_x;
		// Width still free on the current row; each fit loop below shrinks its label until the
		// single line is narrower than this.
		float range = 400 / span;
		JSONObject label_param;
		JSONObject draw_param = new JSONObject();
		paint.setColor(Color.rgb(255, 255, 255));

		StaticLayout staticLayout = null;
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(tf);
		{
			// shrink the text until it fits on one line within the available width
			float tsize = 56.0f;
			String label = "Tahajjud";
			label = mRenderer.get_language(j, label,true);
			label = label.toUpperCase();
			while (tsize >= 6.0f) {
				textPaint.setTextSize(tsize);
				textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				staticLayout = new StaticLayout(label, textPaint, 200 / span,
						Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0, false);
				if ((staticLayout.getHeight() <= 90 / span)
						&& ((staticLayout.getLineCount() == 1)) && (staticLayout.getLineWidth(0) < range))
									{
					// Setting tsize to 0 ends the loop with the fitting layout. If even 6.0 fails,
					// the loop exits after that attempt and the 6.0 layout is used anyway.
					tsize = 0;
				} else {
					tsize -= 0.5f;
				}
			}
		}
		try {
			// The first label is drawn at x 400/span + 3 (403 for span 1) on row top yyh, and its
			// height opens the first row.
			label_param = draw_solat_type(staticLayout, "Tahajjud", j, canvas, paint, yyh, size, 400 / span + 1 + 2);
			draw_param.put("tahajud", label_param);
			row_h = label_param.optInt("h");

			// The advance is measured from the row start 400/span + 1, not from the draw x. With
			// span 1 and a 300 px line, next_x = 401 + 300 + 0 + 2 = 703, range = 1080 - 703 =
			// 377, and the next label is drawn at 705.
			next_x = 400 / span + 1 + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			// A row wraps only when less than 160/span is left. With more room the next label is
			// shrunk to fit the remaining range instead of moving down.
			range = 1080 / span - next_x;

			// not enough room left on this row: continue on the next one
			if (range < 160 / span) {
				// On a wrap, range becomes a full row (679 for span 1), yyh moves down by the
				// row's tallest label plus 10/span, and next_x returns to the row start.
				range = 1080 / span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Sahur";
				label = mRenderer.get_language(j, label,true);
				label = label.toUpperCase();
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}
			// Each later label is drawn 2 px past next_x, under the key names that
			// setup_solat_type and setup_source_coor look up; Subuh is stored as "fajr".
			label_param = draw_solat_type(staticLayout, "Sahur", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("sahur", label_param);
			// next_x equal to the row start means the previous step wrapped, so this label opens a
			// new row and its height replaces row_h; otherwise row_h keeps the tallest height so
			// far.
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080 / span - next_x;	
			if (range < 160/span) {
				range = 1080 / span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Imsak";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				// Apart from the packing, each of these nine labels is also drawn into a fixed
				// 200x200 cell: Imsak, Subuh, Syuruk, Dhuha and Zohor along y 2200 at x 0, 200,
				// 400, 600, 800, and Asar, Maghrib, Isyak and Jumaat along y 2400 at x 0 to 600.
				// These are the cells draw_solat_small_unit samples.
				draw_solat_label(canvas, paint, label, 0, 2200);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Imsak", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("imsak", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080 / span - next_x;
			if (range < 160/span) {
				range = 1080 / span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Subuh";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 200, 2200);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Subuh", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("fajr", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Syuruk";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 400, 2200);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Syuruk", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("syuruk", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Dhuha";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 600, 2200);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Dhuha", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("dhuha", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Zohor";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 800, 2200);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Zohor", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("zohor", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Asar";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 0, 2400);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Asar", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("asar", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Maghrib";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 200, 2400);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Maghrib", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("maghrib", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Isyak";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 400, 2400);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Isyak", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("isyak", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			{
				float tsize = 56.0f;
				String label = "Jumaat";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				draw_solat_label(canvas, paint, label, 600, 2400);
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			label_param = draw_solat_type(staticLayout, "Jumaat", j, canvas, paint, yyh, size, next_x + 2);
			draw_param.put("jumaat", label_param);
			if (next_x != 400 / span + 1) {
				int label_h = label_param.optInt("h");
				if (row_h < label_h) {
					row_h = label_h;
				}
			} else {
				row_h = label_param.optInt("h");
			}
			next_x = next_x + (int) staticLayout.getLineWidth(0)
					+ (int) staticLayout.getLineLeft(0);
			next_x += 2;
			range = 1080/span - next_x;
			if (range < 160/span) {
				range = 1080/span - (400 / span + 1);
				yyh += row_h + 10/span;
				next_x = 400 / span + 1;
			}

			// The sample time is raised 12 px and placed after the Jumaat layout on the current
			// row. Its placement is saved as "solat_time" but does not update row_h.
			yyh -= 12;
			{
				float tsize = 56.0f;
				String label = "03:45";
				label = mRenderer.get_language(j,label,true);
				label = label.toUpperCase();
				while (tsize >= 6.0f) {
					textPaint.setTextSize(tsize);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					staticLayout = new StaticLayout(label, textPaint, 200 / span,
							Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0,
							false);
					if ((staticLayout.getHeight() <= 90 / span)
							&& (((staticLayout.getLineCount() == 1)))
							&& (staticLayout.getLineWidth(0) < range))
										{
						tsize = 0;
					} else {
						tsize -= 0.5f;
					}
				}

			}

			draw_param.put("solat_time", draw_solat_type(staticLayout, "03:45", j, canvas, paint, yyh, size, next_x + 2));
			// The saved JSON has the form {"tahajud":{"x":..,"y":..,"h":..,"w":..,"size":..},...},
			// and setup_solat_type parses it back. A JSONException anywhere above skips this save
			// and the final yyh step.
			mRenderer.mOpenHelper.save_meta_data("language", "draw_param_venue", draw_param.toString());
			// The returned y is the last row's top plus its tallest label plus 7 px.
			yyh = yyh + row_h + 1 + 6;
		} catch (JSONException e) {
		}

		{
			// Theme settings are stored as PHP-serialized text; an empty value leaves the flag
			// false.
			String meta_value = mRenderer.mOpenHelper.get_meta_data("backgnd_theme", "solat_time");
			Log.d(tag,"meta_value:" + meta_value);
			solat_time_backgnd_theme_enabled = false;
			if (meta_value.length() > 0) {
				// Pherialize turns the text into a MixedArray read by key, and only "enable" equal
				// to "1" turns the theme on.
				MixedArray arr = Pherialize.unserialize(meta_value).toArray();
				String enable = arr.getString("enable");
				if (enable.equals("1")) {
					solat_time_backgnd_theme_enabled = true;
				}

				if (solat_time_backgnd_theme_enabled) {
					String fileloc = arr.getString("fileloc");
					// The file name is "backgnd_theme" followed by fileloc, looked up in the
					// application's external path.
					String bg_filename = "backgnd_theme" + fileloc;
					File fdir = BravivexApplication.get_external_path();
					File bg_file = new File(fdir, bg_filename);
					if (bg_file.exists()) {
						Log.d(tag,"file:" + bg_filename + " exist");
						String filepath = bg_file.getAbsolutePath();
						Bitmap template3 = BitmapFactory.decodeFile(filepath);
						// The image is scaled to the 200x200 cell and drawn at (800, 2400), the
						// region draw_solat_small_unit samples while the flag is true. A missing
						// file clears the flag, so slots fall back to the other backgrounds.
						Bitmap resizedBitmap2 = getResizedBitmap2(template3,200,200);
						canvas.drawBitmap(resizedBitmap2, 800, 2400, paint);
						resizedBitmap2.recycle();
					} else {
						solat_time_backgnd_theme_enabled = false;
						Log.d(tag,"file:" + bg_filename + " not exist");
					}
				}
			}
		}
		// Clearing the last key makes the next setup_source_coor call apply its region again, even
		// for the same prayer.
		last_solatid = "";
		return yyh;
	}

	/**
	 * Draws one label into a temporary 200x200 ARGB bitmap and copies it onto canvas with (xx, yy)
	 * as the cell's top-left. A Typeface is created from assets on every call. Straight mode lays
	 * out hh with a StaticLayout, and circle mode writes it along a half-circle path.
	 */
	void draw_solat_label(Canvas canvas, Paint paint, String hh, float xx,
			float yy) {
		Typeface tf = Typeface.createFromAsset(mRenderer.mContext.getResources()
				.getAssets(), "Fonts/PTF75F.ttf");

		float hh2 = 46.0f;
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(tf);
		textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (!solat_label_circle) {
			float tsize = 36.0f;
			if ((mRenderer.language.equals("jawi")) ||(mRenderer.language.equals("arabic"))) {
				tsize = 58;
			}
			TextPaint textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint2.setColor(Color.WHITE);
			textPaint2.setTypeface(tf);
			textPaint2.setTextSize(tsize);
			textPaint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
			textPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
            StaticLayout sl = new StaticLayout(hh, textPaint2,200, Layout.Alignment.ALIGN_NORMAL,1.0f, 0.0f, false);
			int size = (int) 200.0f;
			Bitmap bitmap;
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			float cw = sl.getLineWidth(0);
			float cl = sl.getLineLeft(0);
			// center the line horizontally in the 200px cell
			float cx = 200/2-cl - (cw / 2);
			float cy = 110;
			float ch = sl.getLineBottom(0);
			if ((mRenderer.language.equals("jawi")) ||(mRenderer.language.equals("arabic"))) {
				cy = 200 - (ch+26);
			}
			// Align-top overrides both cases with cy 50, or 26 for jawi/arabic.
			if (solat_time_align_top) {
				cy = 50;
				if ((mRenderer.language.equals("jawi")) ||(mRenderer.language.equals("arabic"))) {
					cy = 26;
				}
			}
			Log.d(tag,"x:" + xx + " xx:" + cl + " cw:" + cw + " cx:" + cx + " cy:" + cy + " ch:" + ch + " fontSize:" + tsize + " lang:" + mRenderer.language);
			Canvas canvasText = new Canvas(bitmap);
			canvasText.save();
			canvasText.translate(cx,cy);

			sl.draw(canvasText);
			canvasText.restore();
			
			canvas.drawBitmap(bitmap,xx,yy,paint);
			// The bitmap is freed right after it is copied onto canvas, so it lasts only for this
			// call.
			bitmap.recycle();
		} else {
			// vertical offset of the text from the arc
			float offset = 46.0f;
			// jawi/arabic use the UthmanicHafs1 font at 68 px on the arc. Other languages use 46
			// px, and with the lower-arc variant their offset drops to 16.
			if ((mRenderer.language.equals("jawi")) ||(mRenderer.language.equals("arabic"))) {
				hh2 = 68.0f;
				textPaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources()
					.getAssets(), "Fonts/UthmanicHafs1.otf"));
			} else if (solat_label_circle_cw) {
				offset = 16.0f;
			}
			textPaint.setTextSize(hh2);

			Path myPath = new Path();
			RectF circle = new RectF(0, 0, 200, 200);
			// The path starts at the cell's left point (angle -180). Android measures sweep
			// clockwise, so +180 runs over the top to the right point and -180
			// (solat_label_circle_cw) runs under the bottom.
			int sweep = -180;
			if (!solat_label_circle_cw) {
				sweep = 180;
			}
			myPath.addArc(circle, -180, sweep);
			int size = (int) 200.0f;
			Bitmap b = Bitmap.createBitmap(size, size,
					Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(b);
			// The vertical offset is negated for the lower arc; hOffset stays 0, and textPaint is
			// centre-aligned.
			if (solat_label_circle_cw)
				{
				mCanvas.drawTextOnPath(hh, myPath, 0, -(offset), textPaint);
				}
			else {
				mCanvas.drawTextOnPath(hh, myPath, 0, offset, textPaint);
				}
			canvas.drawBitmap(b, xx, yy, paint);
			b.recycle();

		}
	}

	/**
	 * Draws a prepared layout at (x, y) and returns its placement: x (including the line's
	 * left offset + 1), y, height h, width w and the probed font size.
	 */
	JSONObject draw_solat_type(StaticLayout sl, String hh, JSONObject lang,
			Canvas canvas, Paint paint, int y, int size, int x) {

		// Restoring the transform after drawing lets the next label's translate start again from
		// the canvas origin.
		canvas.save();
		canvas.translate(x, y);
		sl.draw(canvas);
		canvas.restore();
		// h is the full layout height. The fit loop keeps it within 90/span on a single line
		// unless no size fitted. If a put fails, the partly filled object is still returned.
		int h = sl.getHeight();
		float ww = sl.getLineWidth(0);
		JSONObject jso = new JSONObject();
		try {
			jso.put("x", x + (int) sl.getLineLeft(0) + 1);
			jso.put("y", y);
			jso.put("h", h);
			jso.put("w", ww);
			jso.put("size", size);
			Log.i(hh, jso.toString());
		} catch (JSONException e) {
		}
		return jso;

	}
	/**
	 * Reads the placements saved by get_solat_time_texture and keeps them in jso for
	 * setup_source_coor. It then registers label and colour sprites for ten prayers, followed by
	 * the hidden "solat_type" highlight sprite built from the "tahajud" placement.
	 */
	public void setup_solat_type() {
		try {
		// If the stored text is not valid JSON, the constructor throws, jso keeps its previous
		// value and nothing is registered.
		jso = new JSONObject(mRenderer.mOpenHelper.get_meta_data("language", "draw_param_venue"));
		// Each setup_solat call catches its own JSONException, so a missing key skips only that
		// prayer's two sprites. "jumaat" is not listed because Zohor uses it on Fridays.
		setup_solat(jso,"tahajud");
		setup_solat(jso,"sahur");
		setup_solat(jso,"imsak");
		setup_solat(jso,"fajr");
		setup_solat(jso,"syuruk");
		setup_solat(jso,"dhuha");
		setup_solat(jso,"zohor");
		setup_solat(jso,"asar");
		setup_solat(jso,"maghrib");
		setup_solat(jso,"isyak");
		JSONObject j2 = null;

		// org.json's getJSONObject throws instead of returning null, so a missing "tahajud" entry
		// ends the method through the catch.
		j2 = jso.getJSONObject("tahajud");
		if (j2!=null) {
			BitmapTexture bt = new BitmapTexture(null,"");
			bt.s_x =  j2.optInt("x");
			bt.s_y = j2.optInt("y");
			bt.s_w = j2.optInt("w");
			bt.s_h = j2.optInt("h");
			// Mostly opaque orange tint, mode 5, z_order 4 above the prayer sprites (3) and colour
			// squares (2), hidden at creation.
			bt.color = new float[] { (float) 1.0, (float) 0.5 , (float) 0.0, (float) 0.95 };
			bt.mode = 5;
			bt.ServiceID = "solat_type";
			bt.resource_file = false;
			bt.filename = mRenderer.texture_file;
			bt.z_order = 4;
			bt.visible = false;
			bt.touch_filtered = false;
			mRenderer.bitmap_list.add(bt);
		} 
		} catch (JSONException e) {
		}
	}
	/**
	 * Chooses the stored placement that the "solat_type" texture samples for the prayer named
	 * solatid and converts it to fractions of that texture's size. It then registers eight
	 * per-prayer placeholder sprites and, when the text manager exists, their "_value" text
	 * objects.
	 */
	public void setup_source_coor(String solatid) {

		JSONObject j = jso;
		if (j==null) {
			return ;
		}

		// Does nothing until jso is loaded and the renderer reports that an active prayer has
		// started.
		if (!mRenderer.active_solat_started()) {
			return;
		}
		// Display names map to JSON keys, with Subuh becoming "fajr"; any other name is treated as
		// "isyak".
		if (solatid.equals("Tahajjud")) {
			solatid = "tahajud";
		} else if (solatid.equals("Sahur")) {
			solatid = "sahur";
		} else if (solatid.equals("Imsak")) {
			solatid = "imsak";
		} else if (solatid.equals("Subuh")) {
			solatid = "fajr";
		} else if (solatid.equals("Syuruk")) {
			solatid = "syuruk";
		} else if (solatid.equals("Dhuha")) {
			solatid = "dhuha";
		} else if (solatid.equals("Zohor")) {
			solatid = "zohor";
		} else if (solatid.equals("Asar")) {
			solatid = "asar";
		} else if (solatid.equals("Maghrib")) {
			solatid = "maghrib";
		} else {
			solatid = "isyak";
		}
		// A repeat call for the same key returns before it changes the texture or adds sprites.
		if (last_solatid.equals(solatid))  {
			return;
		}

		JSONObject j2 = null;

		try {

			j2 = j.getJSONObject(solatid);
			if (j2==null) {
				Log.d(tag, "json: solatid:" + solatid + " notfound!");
			} else {
				// last_solatid is set only when the "solat_type" texture exists, so a call made
				// before the texture exists is repeated in full on the next call.
				TextureObject st = mRenderer.sceneSprite.texture_list.get("solat_type");
				if (st!=null) {
					last_solatid = solatid ;
					Log.d(tag, "solatid:" + last_solatid + " s_x:" + j2.optInt("x") + " s_w:" + j2.optInt("w") + " s_y:" + j2.optInt("y") + " s_h:" + j2.optInt("h"));
					if (j2 != null) {
						// s_x/s_y become the region's left and top and s_w/s_h its right and
						// bottom edges, each divided by the texture's s_width or s_height.
						float left = j2.optInt("x") / st.s_width;
						float top =   j2.optInt("y") / st.s_height;
						float width = j2.optInt("w") / st.s_width;
						float height = j2.optInt("h") / st.s_height;

						float right = width;
						float bottom = height;

						st.s_x = left;
						st.s_y = top;

						st.s_w = right+st.s_x;
						st.s_h = bottom+st.s_y;
					}
					// Zohor switches to the Jumaat placement when the offset-adjusted clock says
					// Friday (Calendar DAY_OF_WEEK 6), when simulate_jummaat is set, or when
					// auto_play_quran_day marks column 1 for day_index 5.
					if (solatid.equals("zohor")) {
						Calendar c = Calendar.getInstance();
						if (mRenderer.offset_enabled()) {
							c.add(Calendar.SECOND, mRenderer.offset_second());
						}

						int dd = c.get(Calendar.DAY_OF_WEEK);
						// on Friday the Jumaat label replaces Zohor
						if ((6==dd) || ((mRenderer.solatcalc.simulate_jummaat) || ((mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][1]) && (mRenderer.solatcalc.day_index==5)))) {
							// A missing "jumaat" entry throws here, and the catch leaves the Zohor
							// region already set.
							j2 = jso.getJSONObject("jumaat");
							if (j2!=null) {

								float left = j2.optInt("x") / st.s_width;
								float top =   j2.optInt("y") / st.s_height;
								float width = j2.optInt("w") / st.s_width;
								float height = j2.optInt("h") / st.s_height;

								float right = left + width;
								float bottom = top + height;

								Log.d(tag, "solatidext:" + "jumaat" + " dayofweek:" + dd  + " simulate_jummaat:" + mRenderer.solatcalc.simulate_jummaat + " s_x:" + j2.optInt("x") + " s_w:" + j2.optInt("w") + " s_y:" + j2.optInt("y") + " s_h:" + j2.optInt("h"));

								st.s_x = left;
								st.s_y = top;
								st.s_w = right;
								st.s_h = bottom;
							}

						}

					}
					// While a prayer name is active, message 306 is posted. back_posted is set
					// first, so later calls skip the post while the flag stays true.
					if (mRenderer.ActiveAzanStr.length()>0) {
						if (!mRenderer.back_posted) {
							mRenderer.back_posted = true;
							mRenderer.PostMessage(306);
						}
					}
				} else {
					Log.d(tag, "texture: solat_type: notfound!");
				}
			}
		} catch (JSONException e) {
		}
		// Placeholders are appended on every call that gets past the early returns, even when the
		// JSON lookup above failed. Each uses texture_index 0 and z_order 3, starts hidden, and
		// has a ServiceID matching a name update_solat_times fetches.
		BitmapTexture bt = new BitmapTexture(null,"");
		
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "imsak";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		// The "_value" text objects start as "00:00" in light grey; draw_solat_small_unit
		// positions them.
		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;		
		mRenderer.tm.addText("imsak_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "fajr";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;	
		mRenderer.tm.addText("fajr_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "syuruk";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;		
		mRenderer.tm.addText("syuruk_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "dhuha";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;	
		mRenderer.tm.addText("dhuha_value",ti);
		}

		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "zohor";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;		
		mRenderer.tm.addText("zohor_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "asar";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;			
		mRenderer.tm.addText("asar_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "maghrib";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;		
		mRenderer.tm.addText("maghrib_value",ti);
		}
		
		bt = new BitmapTexture(null,"");
		bt.s_x = (float) 500;
		bt.s_y = (float) 1;
		bt.s_w = (float) 400;
		bt.s_h = (float) 400;
		bt.color = new float[] { (float) 1.0, (float) 1.0, (float) 1.0, (float) 1.0 };
		bt.mode = 5;
		bt.texture_index = 0;
		bt.z_order = 3;
		bt.ServiceID = "isyak";
		bt.resource_file = false;
		bt.filename = mRenderer.texture_file;
		bt.visible = false;
		bt.touch_filtered = false;
		mRenderer.bitmap_list.add(bt);

		if (mRenderer.tm_created) {
		TextObject ti = new TextObject("00:00", new float[]{(float)0.85,(float)0.85,(float)0.85,(float)0.95});
		ti.z_order = 4;		
		mRenderer.tm.addText("isyak_value",ti);
		}
	}
	/**
	 * Registers two sprites for one prayer key: "<key>_label" at the stored placement's pixel
	 * rectangle, and "<key>_color" as the slot's background square.
	 */
	void setup_solat(JSONObject jsonObject,String key) {
		try {
			
			JSONObject j = null;
			String solatid = key;
			// On Friday by the offset-adjusted clock, or under simulate_jummaat, Zohor takes the
			// Jumaat placement but keeps the "zohor" ServiceIDs.
			if (solatid.equals("zohor")) {
				Calendar c = Calendar.getInstance();
				if (mRenderer.offset_enabled()) {
					c.add(Calendar.SECOND, mRenderer.offset_second());
				}

				int dd = c.get(Calendar.DAY_OF_WEEK);
				if ((6==dd) || (mRenderer.solatcalc.simulate_jummaat)) {
					solatid = "jumaat";
				}
			}
			// A missing key throws here, so neither sprite is added.
			j = jsonObject.getJSONObject(solatid);
			if (j!=null) {
				BitmapTexture bt = new BitmapTexture(null,"");
				bt.s_x = j.optInt("x");
				bt.s_y = j.optInt("y");
				bt.s_w = j.optInt("w");
				bt.s_h = j.optInt("h");
				bt.color = new float[] { (float) 0.65, (float) 0.65, (float) 0.65, (float) 0.75 };
				bt.mode = 5;
				bt.ServiceID = key + "_label";
				bt.resource_file = false;
				bt.filename = mRenderer.texture_file;
				bt.z_order = 3;
				bt.visible = true;
				bt.touch_filtered = false;
				mRenderer.bitmap_list.add(bt);
				
				// Only the last of the three rectangles takes effect, (405, 1601, 200, 200), and
				// mode ends as 5. draw_solat_small_unit later sets the colours of the texture
				// named key + "_color".
				bt = new BitmapTexture(null,"");
				bt.s_x = 0;
				bt.s_y = 0;
				bt.s_w = 800;
				bt.s_h = 800;
				bt.s_x = 23;
				bt.s_y = 129;
				bt.s_w = 205;
				bt.s_h = 192;
				bt.s_x = 405;
				bt.s_y = 1601;
				bt.s_w = 200;
				bt.s_h = 200;
				bt.color = new float[] { (float) 0.25, (float) 0.25 , (float) 0.25, (float) 0.68 };
				bt.color2 = new float[] { (float) 0.0, (float) 0.95 , (float) 0.15, (float) 0.88 };
				bt.mode = 3;
				bt.mode = 5;
				bt.filename = mRenderer.texture_file;
				bt.resource_file = false;
				bt.z_order = 2;
				bt.texture_index = 0;
				bt.visible = true;
				bt.ServiceID = key + "_color";
				mRenderer.bitmap_list.add(bt);
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * Works out visibility, slot size and slot positions for the prayer strip and applies them
	 * through draw_solat_small_unit. Horizontal positions and slot widths are fractions of screen
	 * width, while the top waktu2_yy and heights are fractions of screen height, so a slot of
	 * width u is u*W/H tall and stays square in pixels.
	 */
	public void update_solat_times(long dt) {
	
		draw_position = 1;
		
		boolean hide_items2;
		// Forced modes hide the list. Otherwise hide_items is cleared only when no content is
		// displayed and is left as it is in other cases; hide_1 to hide_4 record hide_items at
		// successive stages.
		if (mRenderer.forced_mode || mRenderer.forced_solat) {
			mRenderer.hide_items = true;
		} else {
			if (!mRenderer.display_content) {
				mRenderer.hide_items = false;
			}
		}
		mRenderer.hide_1 = mRenderer.hide_items;
		hide_items2 = mRenderer.hide_items;
		// Reduced mode hides the list locally (hide_items2) and also hides the renderer's items
		// while content is displayed.
		if (mRenderer.reduced_mode) {
			if (mRenderer.display_content) {
				mRenderer.hide_items = true;
			}
			hide_items2 = true;
		}
		mRenderer.hide_2 = mRenderer.hide_items;
		// With listing off or global time on, the strip is hidden whatever the earlier steps
		// decided; the next test repeats the global_time part.
		if (!solat_time_listing || mRenderer.global_time) {
			mRenderer.hide_items = true;
			hide_items2 = true;
		}
		if ((mRenderer.global_time)) {
			mRenderer.hide_items = true;
			hide_items2 = true;
		}
		mRenderer.hide_3 = mRenderer.hide_items;
		mRenderer.solat_time_visible= hide_items2 ? false: true;
		int hide_nitems = 0;
		
		// hide_nitems counts the disabled optional slots, Dhuha and Imsak, from 0 to 2, and sets
		// the gap and the divisors below.
		if (!mRenderer.dhuha_enabled) {
			hide_nitems = 1;
		}
		if (!mRenderer.ImsakEnabled) {
			hide_nitems = hide_nitems + 1;
		}
		// gap between the listed items
		float base = 0.001f;
		// Default gap between slots as a width fraction: 0.001 with none disabled, 0.018428572
		// with one, 0.041666664 with two.
		if (hide_nitems==1) {
			base = 0.018428572f;
		}
		if (hide_nitems==2) {
			base = 0.041666664f;
		}
		mRenderer.waktu_yy = (float)0.02;
		mRenderer.waktu2_yy = (float)0.02;
		// Horizontal scroll lifts waktu_yy above the bottom band unless a forced mode is on, and
		// fixes waktu2_yy at 0.135.
		if (mRenderer.horiz_scroll) {
			if (!mRenderer.forced_mode && !mRenderer.forced_solat) {
				mRenderer.waktu_yy = 1.0f-mRenderer.layoutPlugin(GLSignageBase.bottom_y);
			}
			mRenderer.waktu2_yy =  (float)0.135;
		}

		// slot index offset: the Imsak slot is skipped when disabled
		float base2 = mRenderer.ImsakEnabled ? 0.0f : -1.0f;
		float unit_yy;
		float xx;
		if (hide_items2) {
			boolean full_fontsize = false;
			// Hidden lists are still drawn large when the list toggle and the enlarged countdown
			// are both on, no content is shown and mode is 0; with live input, mode 1 also
			// qualifies.
			full_fontsize = solat_time_list_toggle && mRenderer.enlarge_count_down && !mRenderer.display_content && mRenderer.mode == 0;
			if (!full_fontsize) {
				full_fontsize=mRenderer.live_input && solat_time_list_toggle && mRenderer.enlarge_count_down && !mRenderer.display_content && (mRenderer.mode == 0 || mRenderer.mode == 1);
			}
			// Full size divides 98% of the content width by the number of shown slots plus one: 9
			// with both optional slots, 8 with one, 7 with neither. The spare unit is spread as
			// gaps through base.
			if (full_fontsize) {
				if (!mRenderer.forced_mode) {
					mRenderer.hide_items = false;
				}
				float base3 = mRenderer.layoutPlugin(GLSignageBase.content_w);
				float hh = base3* (float) 0.98;
				if (mRenderer.horizontal_align&&mRenderer.float_enabled) {
					hh = 1*	(float) 0.98;
				}
				unit_yy = hh/7;
				if (mRenderer.ImsakEnabled) {
					unit_yy = hh/8;
					if (mRenderer.dhuha_enabled) {
						unit_yy = hh/9;	
					}
				} else {
					if (mRenderer.dhuha_enabled) {
						unit_yy = hh/8;	
					}
				}
			
				float xxx = unit_yy*mRenderer.mScreenWidth/mRenderer.mScreenHeight;
				// Equals bottom_h + (content_h - xxx)/2, which centres a slot xxx tall in the
				// content band. With bottom_h 0.1, content_h 0.6 and xxx 0.2 this gives 0.1 + 0.6
				// - 0.4 = 0.3.
				mRenderer.waktu2_yy = (mRenderer.layoutPlugin(GLSignageBase.bottom_h) +  mRenderer.layoutPlugin(GLSignageBase.content_h)) -   ((mRenderer.layoutPlugin(GLSignageBase.content_h) +xxx)/2 );
				xx = mRenderer.layoutPlugin(GLSignageBase.content_x);

				if (mRenderer.horizontal_align&&mRenderer.float_enabled) {
					xx = (float) 0.01;
				} 
				// With one slot hidden the gap is u/7 + 0.001; with two it is u/3 + 0.001.
				if (hide_nitems==1) {
					base = unit_yy/7;
					base = base+ (float) 0.001;
				} 
				if (hide_nitems==2) {
					base = (unit_yy+unit_yy)/6;
					base = base+ (float) 0.001;
				}
				
			} else {
				// Default slot width is 0.122 from x 0.01. With gap 0.001 and both optional slots
				// shown, the eighth slot (index 7) starts at 0.01 + 7*0.123 = 0.871 and ends at
				// 0.993. On 1920x1080 each slot is 0.122*1920/1080 ≈ 0.217 of screen height.
				unit_yy = 0.122f;
				xx = 0.01f;
			}
		} else {
			unit_yy = 0.122f;
			xx = 0.01f;
		} 
		// Square mode applies only when no content is shown and neither reduced nor disabled mode
		// is set. It fits the slots between squares of square_size and 1.24*square_size, each with
		// a 0.0125 margin, scaled by 0.925. With square_size 0.2: base3 = (1 - 0.473)*0.925 ≈
		// 0.4875, unit ≈ 0.0609 for eight slots, xx = 0.23125.
		if (!mRenderer.display_content && !mRenderer.reduced_mode && !mRenderer.disable_content) 
		{
			if (mRenderer.square_mode) {
				float base3 = (1.0f-((mRenderer.square_size+0.0125f)*1.0f+(mRenderer.square_size*1.24f+0.0125f)*1.0f));
				base3= base3*0.925f;
				xx = mRenderer.square_size + 0.250f/8;
				unit_yy = base3/(8.0f-hide_nitems);

				// After 40000 of accumulated time (1000*40), outside forced mode, horizontal
				// scrolling starts. The first time, the flags are set, scroll_type becomes 1 and
				// message 412 is posted once; from the next call on, xx becomes -1.
				if (!mRenderer.forced_mode && (mRenderer.time_accumlated>=1000.0f*40)) {
					if (mRenderer.square_horiz_scroll_mode) {
						xx = (float) -1;
					}
					if (mRenderer.square_horiz_scroll==false) {
						mRenderer.square_horiz_scroll = true;
						mRenderer.square_horiz_scroll_mode = true;
						mRenderer.scroll_type = 1;
						mRenderer.PostMessage(412);
					}
				}
				// waktu2_yy centres a slot u*W/H tall inside a band 0.10*W/H tall, then adds 0.01.
				base = 0.043749988f/(8.0f-hide_nitems);
				mRenderer.waktu2_yy = (float) ((mRenderer.mScreenWidth * (float)0.10/ mRenderer.mScreenHeight 		  ) - (mRenderer.mScreenWidth*unit_yy/mRenderer.mScreenHeight))/2 +0.01f;
			}

		}
		// hide_items3 decides slot visibility. It starts from the renderer's hide_items and is
		// forced true when listing is off, solat_time_visible_enable is false, or global time is
		// on.
		boolean hide_items3 = mRenderer.hide_items;
		if (!solat_time_listing || !mRenderer.solat_time_visible_enable) {
			hide_items3 = true;
		}
		if (mRenderer.global_time) {
			hide_items3 = true;
		}	
		mRenderer.hide_4 = hide_items3;
		
		// Slot height as a height fraction for the current unit_yy; only the reduced live-input
		// layout 0 uses it, before unit_yy can change below.
		float yyy = mRenderer.mScreenWidth*unit_yy/mRenderer.mScreenHeight; 		
		draw_position=2;
		// Vertical reduced mode with floating live input: layout 0 puts the row one slot height
		// above the bottom band, and other layouts use the side-block layout that is also applied
		// below for layout_style 1.
		if (!mRenderer.horizontal_align && mRenderer.reduced_mode) {
			if (mRenderer.live_input&&(mRenderer.float_enabled)) {
				if (mRenderer.layout_style == 0) {
					mRenderer.waktu2_yy = (mRenderer.layoutPlugin(GLSignageBase.bottom_h) + yyy);

				} else {
					mRenderer.waktu2_yy = (mRenderer.layoutPlugin(GLSignageBase.bottom_h) + mRenderer.layoutPlugin(GLSignageBase.content_h)/4);
					mRenderer.waktu2_yy = 0.060f;
					
					float sx3 = mRenderer.layoutPlugin(GLSignageBase.bottom_h)*0.76f;
					if (!mRenderer.right_align)  {
						sx3 = mRenderer.layoutPlugin(GLSignageBase.bottom_h)*0.85f;
					}

					sx3 = sx3*1.15f*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
					float ring3 = (1-((sx3+0.0125f)*(1)+(mRenderer.square_size+0.0125f)*(1)))*0.925f;
					
					xx = sx3+0.0375f;
					unit_yy = ring3/(8.0f-hide_nitems);
				}
			}
		} else if (mRenderer.horizontal_align&&mRenderer.live_input&&(mRenderer.float_enabled)) {
			// Horizontal floating live input puts the row's top at 1 - (content_h + content_y)
			// plus half of 1.175 slot heights.
			float top_logo = mRenderer.layoutPlugin(GLSignageBase.content_h)+mRenderer.layoutPlugin(GLSignageBase.content_y);
			float space_b = mRenderer.mScreenWidth * unit_yy / mRenderer.mScreenHeight;
			float yy2 = (space_b * 1.175f) / 2;
			mRenderer.waktu2_yy = 1.0f - top_logo + yy2;
		}
		
		// Layout style 1 overrides all sizing above: rows start after a side block derived from
		// layoutPlugin(GLSignageBase.bottom_h), at y 0.06.
		if (mRenderer.layout_style==1) {
			mRenderer.waktu2_yy = (mRenderer.layoutPlugin(GLSignageBase.bottom_h) + mRenderer.layoutPlugin(GLSignageBase.content_h)/4);
			mRenderer.waktu2_yy = 0.060f;
			
			float sx3 = mRenderer.layoutPlugin(GLSignageBase.bottom_h)*0.76f;
			if (!mRenderer.right_align)  {
				sx3 = mRenderer.layoutPlugin(GLSignageBase.bottom_h)*0.85f;
			}

			sx3 = sx3*1.15f*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
			// Example with bottom_h 0.2, right_align, 1920x1080 and square_size 0.1: sx3 =
			// 0.152*1.15*0.5625 ≈ 0.0983. Then ring3 = (1 - (0.1108 + 0.1125))*0.925 ≈ 0.7184, xx
			// ≈ 0.1358, and with both optional slots unit ≈ 0.0898.
			float ring3 = (1-((sx3+0.0125f)*(1)+(mRenderer.square_size+0.0125f)*(1)))*0.925f;
			
			xx = sx3+0.0375f;
			unit_yy = ring3/(8.0f-hide_nitems);
		}
	
		visible = hide_items3 ? false: true;
		
		TextureObject textObj;
		TextObject textObj2;
		// Imsak always takes index 0, at xx itself, and is hidden when disabled. The slot's left
		// is passed as xxx and waktu2_yy as its top.
		textObj = mRenderer.sceneSprite.texture_list.get("imsak");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;

			if (hide_items3 || (!mRenderer.ImsakEnabled)) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("imsak_value");
			// The active prayer gets an orange label and a red value, and the others get white and
			// the renderer's solat_time_color. ActiveAzanStr holds display names, so fajr is
			// matched by "Subuh".
			if (mRenderer.ActiveAzanStr.equals("Imsak")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}
			draw_solat_small_unit(mRenderer.tm,"imsak",textObj,xx,yy2,unit_yy,yyx);
		}
		
		// index2 starts at 1, or at 0 when Imsak is disabled. With Imsak and Dhuha both disabled:
		// fajr 0, syuruk 1, zohor 2, asar 3, maghrib 4, isyak 5.
		float index2 = base2 + 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("fajr");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			// A slot's left is xx + (u + base)*index.
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("fajr_value");
			if (mRenderer.ActiveAzanStr.equals("Subuh")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}
			draw_solat_small_unit(mRenderer.tm,"fajr",textObj,yy2,yy2x,unit_yy,yyx);
		}

		index2 += 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("syuruk");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("syuruk_value");
			if (mRenderer.ActiveAzanStr.equals("Syuruk")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}
			draw_solat_small_unit(mRenderer.tm,"syuruk",textObj,yy2,yy2x,unit_yy,yyx);
		}
		// Dhuha takes a new index only when enabled; when disabled it shares Syuruk's index and is
		// hidden below.
		if (mRenderer.dhuha_enabled) {
			index2 += 1.0f;
		}
		textObj = mRenderer.sceneSprite.texture_list.get("dhuha");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3 || (!mRenderer.dhuha_enabled)) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("dhuha_value");
			if (mRenderer.ActiveAzanStr.equals("Dhuha")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}	
			draw_solat_small_unit(mRenderer.tm,"dhuha",textObj,yy2,yy2x,unit_yy,yyx);
		}

		index2 += 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("zohor");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("zohor_value");
			if (mRenderer.ActiveAzanStr.equals("Zohor")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}
			draw_solat_small_unit(mRenderer.tm,"zohor",textObj,yy2,yy2x,unit_yy,yyx);
		}

		index2 += 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("asar");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("asar_value");
			if (mRenderer.ActiveAzanStr.equals("Asar")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}	
			draw_solat_small_unit(mRenderer.tm,"asar",textObj,yy2,yy2x,unit_yy,yyx);
		}

		index2 += 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("maghrib");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + (unit_yy+base)*index2;
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("maghrib_value");
			if (mRenderer.ActiveAzanStr.equals("Maghrib")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}
			draw_solat_small_unit(mRenderer.tm,"maghrib",textObj,yy2,yy2x,unit_yy,yyx);
		}

		index2 += 1.0f;
		textObj = mRenderer.sceneSprite.texture_list.get("isyak");
		if (textObj!=null) {
			float xxx1 = mRenderer.mScreenWidth*unit_yy;
			float yy2 = xx + index2*(unit_yy+base);
			float yy2x = mRenderer.waktu2_yy;
			float yyx = xxx1/mRenderer.mScreenHeight;
			if (hide_items3) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			textObj2 = mRenderer.tm.getObject("isyak_value");
			if (mRenderer.ActiveAzanStr.equals("Isyak")) {
				textObj.color = new float[]{(float)1,(float)0.25,(float)0.0,(float)1.0};
				if (textObj2!=null) {
					textObj2.color = new float[]{(float)0.95,(float)0.0,(float)0.0,(float)0.95};
				}
			} else {
				textObj.color = new float[]{(float)1,(float)1,(float)1,(float)1};
				if (textObj2!=null) {
					textObj2.color = mRenderer.solat_time_color;
				}
			}	
			draw_solat_small_unit(mRenderer.tm,"isyak",textObj,yy2,yy2x,unit_yy,yyx);
		}
	}

	/**
	 * Lays out one slot from four objects: the "<id>_color" background square, the slot texture
	 * textObj2, the "<id>_label" atlas label and the "<id>_value" text. xxx and yy2 are the slot's
	 * left and top (fractions of width and height), and unit_yy and unit_xx its width and height
	 * in those same fractions.
	 */
	void draw_solat_small_unit(TextManager tm, String id, TextureObject textObj2, float xxx, float yy2,
			float unit_yy, float unit_xx) {
		String id2;
		id2 = id + "_color";
		TextureObject textObj = mRenderer.sceneSprite.texture_list.get(id2);

		TextObject textObjx;
		if (textObj!=null) {
			// The background follows the slot's visibility and takes the shared tint and gradient
			// colours.
			textObj.visible = textObj2.visible;
			textObj.color = mRenderer.solat_type_color;
			textObj.color2 = solat_type_gradient_color;
// Within each branch only the last assignment counts: square backgrounds sample (0, 401) at
// 400x400, and others sample (910, 0) at 150x150. s_w and s_h hold the right and bottom edges as
// fractions.
if (solat_time_square_backgnd) {
			textObj.s_x = 432/textObj.s_width;
			textObj.s_y = 1628/textObj.s_height;
			textObj.s_w =  textObj.s_x + 146/textObj.s_width;
			textObj.s_h =  textObj.s_y + 146/textObj.s_height;

			textObj.s_x = 0/textObj.s_width;
			textObj.s_y = 401/textObj.s_height;
			textObj.s_w =  textObj.s_x + 400/textObj.s_width;
			textObj.s_h =  textObj.s_y + 400/textObj.s_height;
} else {
	
			textObj.s_x = 405/textObj.s_width;
			textObj.s_y = 1601/textObj.s_height;
			textObj.s_w =  textObj.s_x + 200/textObj.s_width;
			textObj.s_h =  textObj.s_y + 200/textObj.s_height;

			textObj.s_x = 0/textObj.s_width;
			textObj.s_y = 401/textObj.s_height;
			textObj.s_w =  textObj.s_x + 400/textObj.s_width;
			textObj.s_h =  textObj.s_y + 400/textObj.s_height;

			textObj.s_x = 910/textObj.s_width;
			textObj.s_y = 0/textObj.s_height;
			textObj.s_w =  textObj.s_x + 150/textObj.s_width;
			textObj.s_h =  textObj.s_y + 150/textObj.s_height;
}

// Background theme, then count-down, then clock override the region chosen above, in that order of
// priority.
if (solat_time_backgnd_theme_enabled) {
			textObj.s_x = 800/textObj.s_width;
			textObj.s_y = 2400/textObj.s_height;
			textObj.s_w =  textObj.s_x + 200/textObj.s_width;
			textObj.s_h =  textObj.s_y + 200/textObj.s_height;
	
} else {
if (use_count_down_backgnd) {
	textObj.s_x = 0/textObj.s_width;
	textObj.s_y = 1400/textObj.s_height;
	textObj.s_w =  textObj.s_x + 400/textObj.s_width;
	textObj.s_h =  textObj.s_y + 400/textObj.s_height;

} else {
	if (use_clock_backgnd) {	
	textObj.s_x = 0/textObj.s_width;
	textObj.s_y = 0/textObj.s_height;
	textObj.s_w =  textObj.s_x + 400/textObj.s_width;
	textObj.s_h =  textObj.s_y + 400/textObj.s_height;
	}
}
}
			// Pixel geometry: left xxx*W, top yy2*H, width unit_yy*W and height unit_xx*H. Width
			// and height match in pixels when unit_xx = unit_yy*W/H, as update_solat_times passes.
			textObj.convertTextToTriangleInfo(xxx*mRenderer.mScreenWidth, yy2*mRenderer.mScreenHeight,unit_yy*mRenderer.mScreenWidth, unit_xx*mRenderer.mScreenHeight,textObj.s_x,textObj.s_y,textObj.s_w,textObj.s_h,textObj.color);
		}

		// The slot texture is inset. It is 0.01 of the screen width narrower and shifted 0.005
		// right, and its top drops by 0.005*W/H while its height shrinks by 0.01*W/H, so the inset
		// is equal on all sides; a 0.122 slot becomes 0.112 wide.
		float unit_yy2 = unit_yy-0.01f;
		float unit_xx2 = unit_yy2*mRenderer.mScreenWidth/mRenderer.mScreenHeight;
		float yy22 = yy2 + 0.005f*mRenderer.mScreenWidth/mRenderer.mScreenHeight;
		// The slot's visibility is saved and the slot texture itself is hidden; the label and
		// value take the saved value.
		boolean visible = textObj2.visible;
		textObj2.visible = false;
		textObj2.convertTextToTriangleInfo((xxx+0.005f)*mRenderer.mScreenWidth, yy22*mRenderer.mScreenHeight, unit_yy2*mRenderer.mScreenWidth, unit_xx2*mRenderer.mScreenHeight,textObj2.s_x,textObj2.s_y,textObj2.s_w,textObj2.s_h,textObj2.color);
		
		id2 = id + "_label";
	
		textObj = mRenderer.sceneSprite.texture_list.get(id2);

		if (textObj!=null) {
			if (mRenderer.hide_items) {
				textObj.visible = false;
			} else {
				textObj.visible = true;
			}
			
			textObj.visible = visible;
			// hh is half the slot height, and the label's origin o_x/o_y is the slot centre.
			float hh = unit_xx/2;
			// position of the pre-rendered label inside the texture atlas
			float xx = 0;
			float yy3 = 2200;
			int con = -1;
			// Each id maps to the atlas cell get_solat_time_texture draws its label into. Row y
			// 2200 holds imsak (0), fajr (200), syuruk (400), dhuha (600) and zohor (800); row y
			// 2400 holds asar (0), maghrib (200) and isyak (400). An unknown id keeps (0, 2200).
			switch(id) {
			    case "imsak":
			    	con = 0;
			    	break;
			     case "dhuha":
			    	 con = 2;
			    	 break;
			     case "fajr":
			    	 con = 1;
			    	 break;
			     case "syuruk":
			    	 con = 3;
			    	 break;
			     case "zohor":
			    	 con = 5;
			     	break;
			     case "asar":
			    	 con = 6;
			    	 yy3 = 2400;
			    	 break;
			     case "maghrib":
			    	 con = 7;
			    	 yy3 = 2400;
			    	 break;
			     case "isyak":
			    	 con = 4;
			    	 yy3 = 2400;
			    	 break;
			}
			switch(con) {
			    case 0:
			    	xx = (float) 0 ;
			    	 break;
			     case 1:
			    	xx = (float) 200 ;
			    	 break;
			     case 2:
			    	xx = (float) 600 ;
			    	 break;
			     case 3:
			    	xx = (float) 400 ;
			    	 break;
			     case 4:
			    	xx = (float) 400 ;
			    	 break;
			     case 5:
			    	 // On Friday by the device clock, zohor samples the Jumaat cell (600, 2400).
			    	 // This test does not apply offset_second or simulate_jummaat.
			    	 Calendar c = Calendar.getInstance();
			    	 int dd = c.get(Calendar.DAY_OF_WEEK);
			    	 if (6==dd) {
			    		xx = (float) 600 ;
			    		yy3 = 2400;
			    	 } else {
			    	        xx = (float) 800 ;
			    	 }
			    	 break;
			     case 6:
			    	xx = (float) 0 ;
			    	 break;
			     case 7:
			    	xx = (float) 200 ;
			    	 break;
			}
		
			// The cell becomes a 200 px square region given as fractions of the texture size.
			textObj.s_x = xx/textObj.s_width;
			textObj.s_y = yy3/textObj.s_height;
			textObj.s_w =  textObj.s_x + 200/textObj.s_width;
			textObj.s_h =  textObj.s_y + 200/textObj.s_height;
			textObj.o_x = xxx + unit_yy/2;
			textObj.o_y = yy2 + hh;
			textObj.angle = 0;
			// fore_color, when set, replaces the default pale green (219/255, 1, 219/255).
			if (mRenderer.fore_color!=null) {
				textObj.color=mRenderer.fore_color;
			} else {
	     	textObj.color =new float[]{219.0f/255.0f,(float)1.0,219.0f/255.0f,(float)1.0};
			}
			textObj.convertTextToTriangleInfo(xxx*mRenderer.mScreenWidth, yy2*mRenderer.mScreenHeight, unit_yy*mRenderer.mScreenWidth, unit_xx*mRenderer.mScreenHeight,textObj.s_x,textObj.s_y,textObj.s_w,textObj.s_h,textObj.color);
		}
		
		{
		  id2 = id + "_value";
		  textObjx =  tm.getObject(id2);
		  if (textObjx!=null) {
			if (mRenderer.hide_items) {
				textObjx.visible = false;
			} else {
				textObjx.visible = true;
			}
		  textObjx.visible = visible;
		  
		 	// Value text is centred horizontally at 0.65 of the slot width (x offset 0.175u), with
		 	// height 0.4 of the slot height. Its top offset is 0.4 of the slot height by default,
		 	// 0.2 for the upper-arc label and 0.125 with align-top. With u 0.122 and height 0.217
		 	// this gives width ≈ 0.079, x offset ≈ 0.021, top offset ≈ 0.087 and height ≈ 0.087.
		 	float yyy = unit_yy*0.35f;
		 	float yy = unit_xx/2;
		 	float yyz = yy*0.80f;
		 	if (solat_label_circle)
		 		{
		 		if (!solat_label_circle_cw) {
		 			yyz = yy*0.40f;
		 		}
		 		}
		 	else
		 		{
		 		if (solat_time_align_top) {
		 			yyz = yy*0.25f;
		 		}
		 		}
		 	  
			float xx = unit_yy-yyy;
			textObjx.x = xxx + yyy/2;
			textObjx.y = yy2 + yyz;
			textObjx.w = xx;
			textObjx.h =  yy-0.20f*yy;
		  }
		}
	}

}
