/*
 * Drives one signage screen frame by frame. The constructor reads the time zone offset, the
 * current day, venue activation and the option settings from the metadata store. After that,
 * child_update runs each tick and does the following in order: it cycles a display mode every 10
 * seconds over a 50-second loop; it decides whether content, square banners or the global clock is
 * shown; it accumulates time until interval_limit triggers a layout change; it sets the scroll
 * flags; and it calls the per-frame update hooks. Most hooks here return null, false, zero or do
 * nothing, so the branches that depend on them stay inactive unless a subclass overrides them.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.bravivex.lib.TextureObject;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLSignage extends GLSignageBase {
    public static final int PLG_CONTENT = 0;
	public static final int PLG_COMMITTEE_LIST = 1;
    public static final int PLG_DOCTOR_STATUS = 2;
    public static final int PLG_SOLAT_TIME_LIST = 3;

	/**
	 * Mode values passed to set_mode. They share one number space with the PLG_ constants, so
	 * PRIOR_TO_AZAN equals PLG_COMMITTEE_LIST (1). set_mode treats 4 and above as advancing the
	 * global clock index, 1 to 3 as stepping imp_date_index, and 0 as a solat-time status refresh.
	 */
	public static final int TIME_TO_IQAMAH = 3;
	public static final int PRIOR_TO_AZAN = 1;
	public static final int DURING_AZAN = 2;
	public static final int DURING_SOLAT = 4;

	/**
	 * Has the value 5, the same number child_update compares forced_type against before forcing
	 * PLG_CONTENT.
	 */
	public static final int NORMAL_BACKGND = 5;

	// ******** Clock display ********
	public static final int CL_DISPLAY_ANALOG = 0;
	public static final int CL_DISPLAY_DIGITAL = 1;
	public static final int CL_DISPLAY_INTERNATIONAL_1 = 2;
	public static final int CL_DISPLAY_INTERNATIONAL_2 = 3;
	public static final int CL_DISPLAY_INTERNATIONAL_3 = 4;
	public static final int CL_DISPLAY_INTERNATIONAL_4 = 5;

	public static final int CL_DISPLAY_INTERNATIONAL_5 = 6;

	public static final int BG_ROTATING_WALLPAPER = 0;
	public static final int BG_SOLATITME_WALLPAPER = 1;
	public static final int BG_REPEATING_VIDEO = 2;

	public static final int BG_SOLATTIME_REPEATING_VIDEO = 3;
	public static final int BG_LIVE_STREAM = 4;
	public static final int BG_LIVE_HDMI = 5;
	public static final int BG_CONTENT_VIDEO_169 = 6;

	// ************ Clock Date ********************
	public static final int CD_DISPLAY_NEXT_SOLAT = 0;
	public static final int CD_DISPLAY_HIJRI_1 = 1;
	public static final int CD_DISPLAY_HIJRI_2 = 2;
	public static final int CD_DISPLAY_GREGOGRIAN_1 = 3;
	public static final int CD_DISPLAY_GREGOGRIAN_2 = 4;
	public static final int CD_HIDE = 5;

	// *********** Change layout ************
	public static final int CHANGE_LAYOUT = 410;

	// ******** Display mode ****************
	public static final int DM_CONTENT_NORMAL = 0;
	public static final int DM_NOCONTENT_NORMAL = 1;
	public static final int DM_NOCONTENT_SQUARE = 2;
	public static final int DM_NOCONTENT_QURAN_PLAY = 3;
	public static final int DM_NOCONTENT_PRE_AZAN = 4;
	public static final int DM_NOCONTENT_AZAN = 5;
	public static final int DM_NOCONTENT_IQAMAH_WAIT = 6;
	public static final int DM_NOCONTENT_SOLAT_TIME = 7;

	// ******** solatcontent *****************
	public static final int CP_ALIGN_RIGHT_TOP = 0;
	public static final int CP_ALIGN_LEFT_TOP = 1;
	public static final int CP_SMALL_LEFT_TOP = 4;
	public static final int CP_ALIGN_LEFT_SQUARE = 5;
	public static final int CP_ALIGN_RIGHT_CONTENT = 6;
	public static final int CP_ALIGN_LEFT_CONTENT = 7;
	public static final int CP_CONTENT_CENTER = 2;

	public static final int CD_ALIGN_RIGHT_BOTTOM = 0;
	public static final int CD_ALIGN_LEFT_BOTTOM = 1;
	public static final int CD_CONTENT_CENTER = 2;
	public static final int CD_ALIGN_RIGHT_SQUARE = 5;
	public static final int CD_ALIGN_RIGHT_CONTENT = 6;
	public static final int CD_ALIGN_LEFT_CONTENT = 7;

	public static final int CT_CONTENT_FULLSCREEN = 0;
	public static final int CT_CONTENT_REDUCED = 1;
	public static final int CT_PLUGIN = 2;
	/**
	 * These are the 0 to 3 values that gen_auto_change_position and child_update pass to
	 * position_change. A left or right choice gives 0 or 1, and a horizontal layout without
	 * floating gives 2 or 3.
	 */
	public static final int ALIGN_TOP_RIGHT = 1;
	public static final int ALIGN_TOP_LEFT = 0;
	public static final int ALIGN_BOTTOM_LEFT = 2;
	public static final int ALIGN_BOTTOM_RIGHT = 3;

	public boolean backch;
	public boolean backf;
	public boolean backfs;
	public int backid;

	/**
	 * Flipped by child_update each time pluggin_toggle_lapse passes pluggin_toggle_limit (60000
	 * ms). The lapse is reset to 0 on each flip, so any time beyond the limit is dropped rather
	 * than carried over.
	 */
	protected boolean plugin_desti_toggle = false;
	private long pluggin_toggle_limit = 60000;
	private long pluggin_toggle_lapse = 0;

	public boolean disable_video_content = false;
	public float section_h = 0;
	public float section_w = 0;

	@SuppressWarnings("unused")
	public Messenger mService = null;
	public Messenger mMessenger;
	public float global_time_elapsed = 0;
	public float backgnd_set_lapse = 0;
	public boolean horizontal_align_only = false;
	public JSONObject js = null;
	public String trace_position = "";

	public int back_video_index = -1;

	public boolean query_request_issued = false;
	public boolean enlarge_calling_queue = true;
	public float page_scale = 1.0f;
	/**
	 * Drives the 50-second mode cycle in child_update. It is reset to 0 once it passes 50000.
	 */
	float mode_time_lapse = 0.0f;

	public boolean set_backgnd_enabled = false;

	// *** admin setting ***
	private boolean global_scroll = true;
	public boolean auto_change_position = true;

	public boolean banner_video_enabled = true;

	public float mWidth = 0.0f;
	public float xoffset = 0.0f;
	public float mHeight = 0.0f;

	public float txt_h = 0.0f;

	public float mWidth2 = 0.0f;
	public float mHeight2 = 0.0f;

	// ****** Full screen toggle ******
	public boolean full_screen_toggle = true;
	public boolean scroll_enabled = true;
	public boolean allow_backgnd_video = false;

	public boolean last_reduced_mode = false;

	/**
	 * Records that forced mode or forced solat was active on an earlier tick. The first unforced
	 * tick then runs the one-time restore of reduced_mode and the counters.
	 */
	private boolean last_forced_mode = false;

	public long last_insert = 0;

	public boolean init_done = false;

	public boolean always_reduced_mode = false;

	public boolean bscroll_text_enabled = true;

	public boolean bscroll_started = false;

	public boolean change_enabled = false;
	public boolean content_random_reduced_enabled = true;
	/**
	 * Set by gen_auto_change_position. The next layout change in child_update consumes it: it
	 * forces the reduced toggle, derives the position from the current alignment, and clears this
	 * flag.
	 */
	private boolean change_enabled_toggle = false;
	public boolean section_enabled = false;
	public boolean last_solat_time_pause = false;
	/**
	 * Each colour array holds four floats in the 0 to 1 range, in the RGBA order noted on
	 * scroll_text_color.
	 */
	public float[] top_backgnd_color = { 0.0f, 0.0f, 1.0f, 0.0f };
	public float[] title_color = { 1.0f, 1.0f, 1.0f, 1.0f };
	public float[] theme_color_qunit = { 0.0f, 0.0f, 1.0f, 0.5f };
	public float[] theme_color_subqunit = { 0.0f, 0.0f, 1.0f, 0.35f };
	public float[] doctor_list_backgnd_color = { 0.0f, 0.0f, 1.0f, 0.45f };
	public float[] scroll_text_color = { 1.0f, 1.0f, 1.0f, 1.0f }; // RGBA
	public boolean section_rotate = false;

	public long debug_lapse = 0;
	public boolean display_docid = false;
	public boolean hide_rotating_name_calendar = false;

	public float h1 = 0.0f;
	public float h2 = 0.0f;

	public float num_w = 0.0f;
	public float num_h = 0.0f;
	public float num_x = 0.0f;
	public float num_y = 0.0f;

	public float play_duration = 0.0f;
	public float num_xx = 0.0f;
	public float num_yy = 0.0f;
	public float num_ww = 0.0f;
	public float num_hh = 0.0f;
	public boolean display_translate = true;
	public boolean disable_clock_rotate = false;
	public int max_square_rotation = 1;
	public boolean phoneno_entry = false;
	public String phoneno = "";
	public float content_lapse = 0.0f;
	public float max_index_wait = 0.0f;

	public int last_position = 0;

	public float float_x = 0.0f;
	public float float_y = 0.0f;
	public float float_w = 0.0f;
	public float float_h = 0.0f;

	public float inner_enlarge_scale = 1.0f;
	public float enlarge_scale = 1.0f;
	public boolean clock_visible = true;

	public boolean always_inner_view = false;

	public boolean inner_always_inner_view = false;
	/**
	 * Latch for queue mode. When queue_display_mode turns off, one last update_queue_unit and
	 * update_queue_scroll(false) run before the flag clears.
	 */
	private boolean internal_queue_display_mode = false;
	/**
	 * Set once play_quran_mode() reports true, and kept until it reports false. At that point the
	 * border_left and border_right textures are hidden.
	 */
	public boolean internal_quran_mode = false;
	public boolean enable_queue_scroll = true; // if true scroll queued
												// unit, false display
												// first queued unit.
	public boolean last_banner_played = false;
	public boolean ward_info = false;
	public boolean global_time_enable = true;
	/**
	 * Recomputed from scratch on every activated tick of child_update, so a value set on one tick
	 * never carries into the next.
	 */
	public float interval_limit = 0.0f;

	private String tag = "glSignage";

	public GLSignage(Context context, String keyid) {
		super(context);

		TimeZone tz = TimeZone.getDefault();
		// The zone offset in milliseconds is converted to fractional hours, and the int casts
		// split it toward zero. For example, 19800000 ms gives 5.5, so hour_offset is 5 and
		// minute_offset is 30. An offset of -3.5 gives -3 and -30.
		double deltaFromGMTInHour = tz.getOffset(new Date().getTime()) / 3600000f;
		hour_offset = (int) deltaFromGMTInHour;
		minute_offset = (int) ((deltaFromGMTInHour - hour_offset) * 60);

		action_pointer = false;

		// The default "0" feeds Integer.valueOf at the end of the constructor. Any stored value
		// that is not an integer makes that call throw NumberFormatException.
		String dd = mOpenHelper.get_meta_data("current", "day", "0");

		venueid = mOpenHelper.get_meta_data("signage", "venueid");
		// A non-empty venue id marks the screen as activated. Until then, child_update only calls
		// activationPlugginUpdate.
		if (venueid.length() > 0)
			is_activate = true;

		String option = mOpenHelper.get_meta_data(keyid, "option_setting", "");
		// When no option string is stored under this keyid, the bundled R.string.meta_value
		// resource is used and saved. Later runs then read the stored copy.
		if (option.length() == 0)
		{
			option = context.getResources().getString(R.string.meta_value);
			mOpenHelper.save_meta_data(keyid, "option_setting", option);
		}

		cur_day = Integer.valueOf(dd);
	}

	/**
	 * Called by child_update on every tick before initialisation or activation. It does nothing
	 * here.
	 */
	public void activationPlugginUpdate(long elaspsed) {

	}

	@Override
	public void init_texture() {
		Log.d(tag, "init: " + "init_texture");

		set_clock_theme();

		setup_solat_type();

		create_progress(true); // progress animation
		init_count_down_event();
		init_plugin_texture();
	}

	@Override
	protected void reset_param() {
		initialized = false;
		texture_reinit = true;
		file_list.clear();
	}

	@Override
	protected void surface_changed() {
		PostMessage(306);
	}

	/**
	 * Acts only when key differs from the current mode. child_update calls it every tick, so each
	 * mode switch does its work once, not on every frame.
	 */
	void set_mode(int key) {

		if (key != mode) {
			mode = key;
			if (mode >= DURING_SOLAT) {
				global_clock_index++;

				// global_clock_list_size returns 0 here, so the index always falls back to 0. With
				// a size of 3, the index cycles 0, 1, 2, 0.
				if (global_clock_index >= global_clock_list_size())
					global_clock_index = 0;
			} else {
				if (mode > PLG_CONTENT) {
					if (solatcalc.imp_dates_array != null) {
						// The index advances and wraps. For example, with 3 entries, index 2
						// becomes 3 and then resets to 0. An index already past the end is not
						// incremented and is reset straight to 0.
						if (imp_date_index < solatcalc.imp_dates_array.length())
							++imp_date_index;
						if (imp_date_index >= solatcalc.imp_dates_array
								.length())
							imp_date_index = 0;

						try {
							// The first call only hands the current entry to the handler as
							// message 4000. Later calls update the quadrant state instead.
							if (imp_texture_generated == false) {
								imp_texture_generated = true;
								Message m = new Message();
								m.what = 4000;
								m.obj = solatcalc.imp_dates_array
										.getJSONObject(imp_date_index);
								mMsgHandler.sendMessage(m);
							} else {
								if (solatcalc.imp_dates_array.getJSONObject(
										imp_date_index).has("quadrant")) {
									quadrant = solatcalc.imp_dates_array
											.getJSONObject(imp_date_index)
											.optInt("quadrant");
									// For entries at index 2 or more whose quadrant is 0, a
									// per-entry counter is seeded from "curr_quadrant". It is then
									// advanced through 0 to 5 (5 wraps to 0) and written back into
									// that entry, so each such entry keeps its own rotation.
									if (quadrant == 0 && imp_date_index >= 2) {
										JSONObject jobj = solatcalc.imp_dates_array
												.getJSONObject(imp_date_index);
										if (jobj.has("curr_quadrant")) {
											global_quadrant = jobj
													.optInt("curr_quadrant");
										}
										global_quadrant++;
										if (global_quadrant > 5)
											global_quadrant = 0;
										jobj.put("curr_quadrant",
												global_quadrant);
									}
								} else {
									// Entries without "quadrant" count as quadrant 0 and advance
									// the shared global_quadrant directly, using the same 0 to 5
									// wrap.
									quadrant = 0;
									if (quadrant == 0 && imp_date_index >= 2) {
										global_quadrant++;
										if (global_quadrant > 5)
											global_quadrant = 0;
									}
								}
							}
						} catch (JSONException e) {
							// ignored
						}

					}
				} else {
					solatTimesStatus();
				}
			}
		}

	}

	public void gen_auto_change_position() {
		// Everything below runs only when random reduced content is enabled.
		if (content_random_reduced_enabled) {
			Random rand = new Random();
			int r = rand.nextInt(2);
			// A 50/50 flip of content_reduced_flag. The overrides that follow run in order and the
			// last matching one wins. For example, reduced_permanent sets it true, but a queue
			// screen in printer or qos mode then sets it false again.
			if (r == 1)
				content_reduced_flag = !content_reduced_flag;
			if (always_full_screen)
				content_reduced_flag = false;

			if (queue_display_mode == false && live_input) {
				content_reduced_flag = false;
			}

			if (reduced_permanent) {
				content_reduced_flag = true;
			}

			if (queue_display_mode
					&& (printer_display_mode || qos_mode())) {
				content_reduced_flag = false;
			}

			if (auto_change_position) {
				Log.d(tag, "gen_auto_change_position()");
				if (horizontal_align) {

					// In horizontal layout, a coin toss either flips top_align or leaves
					// horizontal layout, unless horizontal_align_only pins it on.
					r = new Random().nextInt(2);
					if (r == 0) {
						top_align = !top_align;
					} else {
						horizontal_align = !horizontal_align;
						if (horizontal_align_only)
							horizontal_align = true;

					}
					// nextInt(8) gives 0 to 7, so start_x is one of 0.1 to 0.8.
					start_x = ((new Random().nextInt(8) + 1) / 10f);
					// A right alignment maps to 1 and a left one to 0. A horizontal layout that is
					// not floating maps to 2 when right-aligned and 3 otherwise.
					int ipos = right_align ? 1 : 0;
					if (horizontal_align && !float_enabled) {
						ipos = right_align ? 2 : 3;
					}

					position_change(ipos);

				} else {

					// Outside queue mode, both outcomes of this toss end with horizontal_align
					// false. Only queue screens can switch into horizontal layout here.
					r = new Random().nextInt(2);
					if (r == 0)
						right_align = !right_align;
					if (r == 1) {
						if (queue_display_mode == true) {
							horizontal_align = !horizontal_align;
							if (horizontal_align_only)
								horizontal_align = true;

						} else {
							horizontal_align = false;
						}
					} else {
						if (queue_display_mode == false)
							horizontal_align = false;

					}
					int ipos = right_align ? 1 : 0;

					if (horizontal_align && !float_enabled) {
						ipos = right_align ? 2 : 3;
					}

					position_change(ipos);

				}

			}

			// Makes the next layout change in child_update reposition from the new alignment.
			change_enabled_toggle = true;

			// is_video_content_available returns false here, so this switch from full screen to
			// reduced only happens when a subclass reports video content.
			if (is_video_content_available()) {
				if (live_input && content_type == CT_CONTENT_FULLSCREEN)
					content_type = CT_CONTENT_REDUCED;
			}

		}

	}

	/**
	 * Delegates to get_content_pause, which returns false here. Because of that, callers that
	 * track content_shown always treat the content as not shown.
	 */
	protected boolean get_content(int content_type,long elapsed) {
		return get_content_pause(content_type,elapsed);
	}

    @Override
    protected void child_update(long total_lapse, long elapsed) {
		JSONArray tmpbanner;

		// The whole per-tick state machine runs only after init_done is set and the venue is
		// activated.
		if (init_done && is_activate == true) {
			pluggin_toggle_lapse += elapsed;
			if (pluggin_toggle_lapse > pluggin_toggle_limit) {
				plugin_desti_toggle = !plugin_desti_toggle;
				pluggin_toggle_lapse = 0;
			}

			mode_time_lapse += elapsed;

			// Traced over one cycle: below 10 s nothing is set. From 10 s the mode is
			// PRIOR_TO_AZAN (1), from 20 s DURING_AZAN (2), from 30 s TIME_TO_IQAMAH (3) and from
			// 40 s DURING_SOLAT (4). Past 50 s the lapse resets and the mode becomes PLG_CONTENT
			// if solat_time_listing() is true, otherwise PRIOR_TO_AZAN.
			if (mode_time_lapse > 50000.0f) {
				mode_time_lapse = 0;
				if (solat_time_listing()) {
					set_mode(PLG_CONTENT);
				} else
					set_mode(PRIOR_TO_AZAN);
			} else if (mode_time_lapse > 40000.0f)
				set_mode(DURING_SOLAT);
			else if (mode_time_lapse > 30000.0f)
				set_mode(TIME_TO_IQAMAH);
			else if (mode_time_lapse > 20000.0f)
				set_mode(DURING_AZAN);
			else if (mode_time_lapse > 10000.0f) {
				set_mode(PRIOR_TO_AZAN);

			}
			// tmpbanner is used below only as a null check for whether any banner content exists,
			// or video content when content_type is 1.
			tmpbanner = get_jbanner_content();

			if (content_type == 1)
				tmpbanner = get_video_content();

			if (live_input && video_as_live && float_enabled == true) {
				get_backgnd_view(elapsed);
			}
			getSpecialistToggle(elapsed); // update specialist toggle

			// Both overrides can run after the cycle's set_mode in the same tick. When
			// forced_solat is set, its forced_type is applied last and wins.
			if (forced_mode == true && forced_type != 5) {
				set_mode(PLG_CONTENT);
			}

			if (forced_solat) {
				set_mode(forced_type);
			}

			// This branch covers a solat-time pause with no content shown and no queue display.
			if (display_content == false && queue_display_mode == false
					&& solat_time_pause == true) {
				// While forced, except when banners are shown during Quran play, this only records
				// the forced state. The restore below waits for the first unforced tick.
				if ((forced_mode == true || forced_solat == true)
						&& !(show_banner_when_play_quran() && play_quran_mode()))

				{
					last_forced_mode = true;
				} else {
					if (last_forced_mode == true) {
						if (queue_display_mode == false)
						{
							last_reduced_mode = reduced_mode;
							reduced_mode = false;
						}

						if (reduced_permanent) {
							reduced_mode = true;
						}

						last_forced_mode = false;
						time_accumlated = 0;
						if (solat_time_pause == false && live_input == false
								&& queue_display_mode == false) {
							time_accumlated = 11000.0f;
							square_horiz_scroll_mode = true;
						}

						// Outside square mode, message 402 is posted once on leaving forced mode,
						// and query_request_issued records that request.
						if (!square_mode) {
							PostMessage(402);
							query_request_issued = true;
						}
					}

					time_accumlated += elapsed;
					JSONArray banners;
					if (play_quran_mode())
						banners = get_allbanner_content();
					else
						banners = get_square_banner_content();

					// After 10 s of accumulated time, with no live input, this path decides
					// between the global clock view and square banners. It applies only if the
					// bottom scroll has not started or square mode is already on.
					if (time_accumlated > 10000.0f
							&& (bscroll_started == false || square_mode)
								&& live_input == false) {

						if (square_mode == false && reduced_mode == false
								&& play_quran_mode() == false
								&& global_time_enable) {
							// Message 397 is posted only on entry to global time. After that,
							// every 20 s of global_time_elapsed advances the start index by 6. For
							// example, with 14 clocks the index goes 0, 6, 12, then back to 0
							// because 18 is past the end.
							if (global_time == false) {
								global_time = true;
								PostMessage(397);
							}

							global_time_elapsed += elapsed;
							if (global_time_elapsed > 20000.0f) {
								reset_global_time("20:");
								global_start_index += 6;
								if (global_start_index >= global_clock_list_size())
									global_start_index = 0;

								square_horiz_scroll = false;
								square_horiz_scroll_mode = false;
								scroll_type = 0;
								square_rotation = 0;
								// The counter restarts at 11000 rather than 0, so the 10-second
								// threshold above is already passed when square mode begins.
								time_accumlated = 11000.0f;
								if (!square_mode) {
									square_mode = true;
									position_change(4);
									PostMessage(398);
								}
							}
						} else {
							// Reached mainly when global_time_enable is false. With banners
							// available, it enters square mode at position 4 directly and posts
							// 399.
							if (square_mode == false && reduced_mode == false
									&& play_quran_mode() == false
									&& banners != null) {

								reset_global_time("00:");
								square_horiz_scroll = false;
								square_horiz_scroll_mode = false;
								scroll_type = 0;
								square_rotation = 0;
								time_accumlated = 11000.0f;
								if (!square_mode) {
									square_mode = true;
									position_change(4);
									PostMessage(399);
								}
							} else if (square_mode) {
								if (get_square_content(elapsed)) {
									// While banners remain after the current one, the counter is
									// capped at 40000. For example, with 3 banners and
									// banner_index 0, 3 > 1 holds. banner_index returns -1 here,
									// so any non-empty list is capped.
									if (time_accumlated > 40000.0f) {
										if (banners.length() > banner_index() + 1)
											time_accumlated = 40000.0f;
									}

								} else {
									// When square content reports nothing and forced_type is 8 or
									// 6 during Quran play with banners, the counter is set to
									// 40000 and the rotation restarts.
									if ((forced_type == 8 || forced_type == 6)
										&& show_banner_when_play_quran()
										&& play_quran_mode()) {
										time_accumlated = 40000.0f;
										square_rotation = 0;
									}
								}
							}
						}
					} else if (time_accumlated > 10000.0f
							&& bscroll_started == true && horiz_scroll == true) {
						// Holds the counter at 11000 while the horizontal scroll runs. Elapsed
						// time alone cannot then reach interval_limit from this branch.
						time_accumlated = 11000.0f;

					}
				}

				// On forced ticks the previous reduced_mode is saved and reduced layout is forced.
				if (forced_mode == true || forced_solat == true) {
					last_reduced_mode = reduced_mode;
					reduced_mode = true;
				}

				if (live_input == true) {
					boolean content_shown = false;
					if (video_as_live && tmpbanner != null) {
						if (display_content == false) {
							get_content(content_type, elapsed);
							content_shown = true;
						} else if (content_type == 0 && video_as_live) {
							get_content(content_type, elapsed);
							content_shown = true;
						}
					}

					// If no content was shown in video-as-live mode with a non-zero content type,
					// type 0 is requested as a fallback.
					if (content_type != 0 && video_as_live) {
						if (content_shown == false)
							get_content(0, elapsed);
					} else if (video_as_live == false) {
						if (content_shown == false)
							get_content(content_type, elapsed);
					} else if (content_type == 0 && video_as_live && content_shown == false) {
						get_content(content_type, elapsed);
					}

					time_accumlated += elapsed;
				}

			} else {

				// Forced mode or forced solat hides content and posts 406. Outside square mode, it
				// also marks a query request.
				if (forced_mode == true || forced_solat == true) {
					display_content = false;
					PostMessage(406);
					if (!square_mode)
						query_request_issued = true;
				} else if (tmpbanner != null && disable_content == false
						&& live_input == false && display_content == true) {
					get_content(content_type,elapsed);
				} else if (live_input == true) {
					boolean content_shown = false;
					if (video_as_live) {
						if (tmpbanner != null) {
							if (display_content == false) {
								if (content_type == 1) {
									// Both sides of this check make the same call, so with
									// display_content false every video-as-live path that has
									// content requests the current type.
									if (get_jbanner_content() == null
											|| get_jbanner_content()
													.length() == 0) {
										content_shown = get_content(
												content_type,elapsed);
									} else
										content_shown = get_content(
												content_type, elapsed);
								} else
									content_shown = get_content(
											content_type, elapsed);
							} else {
								if (content_type == 1 && video_as_live) {
									content_shown = get_content(
											content_type, elapsed);
								} else if (content_type == 0
										&& video_as_live) {
									content_shown = get_content(
											content_type, elapsed);
								}
							}

						}

					}
					if (content_type != 0 && video_as_live) {
						if (content_shown == false)
							get_content(0, elapsed);
					} else {

						// Without video-as-live, content is requested only when inner banners are
						// enabled and no specialist exists. is_speclialist_not_exist returns true
						// here.
						boolean no_specialist = is_speclialist_not_exist();

						if (video_as_live == false && inner_banner_enabled && no_specialist
								&& content_shown == false)
							get_content(content_type, elapsed);
					}

					time_accumlated += elapsed;

				} else if (display_content == true && content_type >= 0) {
					// content already on screen
				} else {
					time_accumlated += elapsed;
					// A negative content type during a solat pause clears the display. It also
					// sets change_enabled, so the interval check below fires on this same tick.
					if (content_type < 0 && solat_time_pause == true
							&& display_content == true) {
						display_content = false;
						change_enabled = true;
					}
				}
			}

			// Traced for live input with video-as-live, no pause and no queue: the limit starts at
			// 60000, becomes 90000, then 45000, then 90000 again at the video-as-live check, and
			// ends at 45000 in the final block. Without live input, banner or video content brings
			// it down to 25000.
			interval_limit = 60000.0f;

			if (live_input) {
				interval_limit = 180000.0f;
				interval_limit = 90000.0f;

				if (solat_time_pause == false && queue_display_mode == false) {
					interval_limit = 45000.0f;
				}
			}

			if (live_input && video_as_live) {
				interval_limit = 180000.0f;
				interval_limit = 90000.0f;

			}

			if (live_input && queue_display_mode && (printer_display_mode || qos_mode())) {

				interval_limit = 180000.0f;

			}

			if (solat_time_pause == false && queue_display_mode == false) {

				interval_limit = 45000.0f;
				if (content_type < 0)
					interval_limit = 90000.0f;

				if (live_input == false) {
					if (((get_jbanner_content() != null && content_type == 0) || (get_video_content() != null && content_type == 1))) {
						interval_limit = 25000.0f;
					}

				}

			}

			disp_debug_info();
			// A layout change happens once the counter reaches the limit or a change is requested.
			if (time_accumlated >= interval_limit || change_enabled == true) {

				time_accumlated = 0;
				if (solat_time_pause == false
					&& live_input == false && queue_display_mode == false) {
					// Restarting at 11000 instead of 0 shortens the next wait. For example, with a
					// 25000 limit the next change comes after 14 s of accumulated time.
					time_accumlated = 11000.0f;

					if (get_square_banner_content() != null
						&& get_square_banner_content().length() > 0) {
						square_horiz_scroll_mode = true;
					}

					if (square_horiz_scroll_mode == false && display_content == false
						&& content_type >= 0) {
						display_content = true;
					}
				}
				// keep_layout 1 means the current video or banner sequence is still running, so only the
				// toggles flip and the layout is kept.
				int keep_layout = 0;

				// keep_layout can only become 1 with live input, so screens without live input
				// always take the full layout change below.
				if (live_input) {

					if (float_enabled)
						gen_auto_change_position();

					if (video_as_live) {
						if (content_type == 1) {
							if (videoView.isPlaying() == false) {
								keep_layout = 0;
							} else {
								keep_layout = 1;
								change_enabled = false;
							}
						} else {
							// A banner sequence keeps the layout while more banners remain. For
							// example, with 4 banners and banner_index 1, 2 < 4 holds. The
							// defaults, a duration of 0 and an index of -1, always give 0.
							if (banner_duration() > 0 && get_jbanner_content() != null) {
								if (banner_index() + 1 < get_jbanner_content()
										.length()) {
									keep_layout = 1;
									change_enabled = false;
								} else {
									keep_layout = 0;
								}
							} else {
								keep_layout = 0;
							}
						}
					} else {
						if (banner_duration() > 0 && get_jbanner_content() != null) {
							if (banner_index() + 1 < get_jbanner_content()
									.length()) {
								keep_layout = 1;
								change_enabled = false;
							}
						} else {
							keep_layout = 0;
						}

					}

				}

				if (keep_layout == 1) {
					setSpecialistToggleStatus();
					enlarge_count_down = !enlarge_count_down;
					// The countdown enlargement flip is kept only when content is disabled, square
					// mode is on, there is no solat pause, or global time is shown. Otherwise it
					// is forced off.
					if (disable_content || square_mode || !solat_time_pause || global_time)
					{}
					else
					{
						enlarge_count_down = false;
					}


					if (global_scroll && queue_display_mode) {
						if (scroll_type == 0)
							scroll_type = 1;
						else
							scroll_type = 0;
					}
				}

				if (keep_layout == 0) {
					// Leaving square mode either resets to position 0 or picks a random position,
					// depending on auto_change_position.
					if (square_mode) {
						square_mode = false;
						square_horiz_scroll_mode = false;
						if (auto_change_position == false) {
							position_change(0);
							prev_position_mode = 0;
						} else {
							gen_auto_change_position();
						}
						mode_set = false;
					}

					display_specialist_images(); // set the specialist image

					Random rand = new Random();
					int r = rand.nextInt(2);

					if (always_reduced_mode)
						r = 0;

					// Without a change request, a floating horizontal layout forces r to 1, which
					// keeps reduced_mode. A change request forces r to 0, which toggles it.
					if (change_enabled == false && change_enabled_toggle == false) {
						if (float_enabled && horizontal_align)
							r = 1;

					} else {
						r = 0;
					}

					if (r == 0) {
						last_reduced_mode = reduced_mode;
						reduced_mode = !reduced_mode;

						// After the toggle, the overrides run in order and the last matching one
						// wins: always_reduced_mode sets true, live input outside a queue sets
						// false, reduced_permanent sets true, and always_full_screen sets false.
						if (always_reduced_mode)
							reduced_mode = true;

						if (queue_display_mode == false && live_input)
							reduced_mode = false;

						if (reduced_permanent) {
							reduced_mode = true;
						}

						if (always_full_screen)
							reduced_mode = false;

						if ((reduced_mode && always_reduced_mode == false) || change_enabled == true || change_enabled_toggle == true) {
							r = new Random().nextInt(2);

							// A change request replaces the random position with one derived from
							// the current alignment, using the same mapping as
							// gen_auto_change_position, and consumes the toggle.
							if (change_enabled == true || change_enabled_toggle == true) {
								r = right_align ? 1 : 0;
								change_enabled_toggle = false;
								if (horizontal_align && float_enabled == false) {

									r = right_align ? 2 : 3;
								}
							}

							position_change(r);
						}
					}

					// Either value of r toggles scroll_type the same way on queue screens that
					// have global scrolling.
					if (r == 1) {
						if (global_scroll && queue_display_mode) {
							if (scroll_type == 0)
								scroll_type = 1;
							else
								scroll_type = 0;

						}

					} else {
						if (global_scroll && queue_display_mode) {
							if (scroll_type == 0)
								scroll_type = 1;
							else
								scroll_type = 0;

						}

					}

					if (allow_backgnd_video)
						backgnd_video_toggle = !backgnd_video_toggle;
					else
						backgnd_video_toggle = false;

					enlarge_count_down = !enlarge_count_down;
					
					if (disable_content || square_mode || !solat_time_pause || global_time)
					{}
					else
					{
						enlarge_count_down = false;
					}

					setSpecialistToggleStatusChange();

					// When banner or video content exists, a non-queue screen without a change
					// request returns to prev_position_mode. Without such content, reduced layout
					// is dropped, though reduced_permanent still forces it back on.
					if (banner_video_enabled && tmpbanner != null) {
						if (change_enabled == false && queue_display_mode == false)
							position_change(prev_position_mode);

					} else {
						if (queue_display_mode == false) {
							last_reduced_mode = reduced_mode;
							reduced_mode = false;

                            Log.d("debug_msg","reduced_mode:"+reduced_mode+" 1700:");
							if (solat_time_pause || square_horiz_scroll_mode) {
								display_content = false;
							}
						}
						if (reduced_permanent) {
							reduced_mode = true;
						}
					}
				}
				if (!forced_mode) {
					PostMessage(404, null, 100);
				}
				// Clearing change_enabled makes each request drive exactly one layout pass.
				change_enabled = false;
			}

			// This check runs on every tick, after the interval logic. A reduced layout with
			// content, disabled content or live input outside a queue always ends up scrolling.
			if (reduced_mode
					&& (display_content || disable_content || live_input)
					&& !queue_display_mode) {
				scroll_type = 1; // change to scrolling
			}

			// The horizontal scroll turns on only once the bottom scroll has started, and it is
			// blocked by get_scroll_status() or forced_solat. A reduced layout with content
			// re-enables it before the bscroll_started gate.
			if (scroll_type == 1) {
				scroll_enabled = true;
				horiz_scroll = true;
				if (get_scroll_status())
					scroll_enabled = false;

				if (forced_solat)
					scroll_enabled = false;
				if (scroll_enabled == false) {
					horiz_scroll = false;
				}

				if (reduced_mode
						&& (display_content || disable_content || live_input)) {
					horiz_scroll = true;

				}

				if (horiz_scroll)
					horiz_scroll = bscroll_started;
			} else {
				horiz_scroll = false;
				scroll_enabled = true;
				if (get_scroll_status())
					scroll_enabled = false;

				if (forced_solat)
					scroll_enabled = false;

				if (scroll_enabled == true) {
					scroll_enabled = bscroll_started;
				}
			}

			// In scroll mode the text height follows bottom_h(). With layout_style 1 or the square
			// horizontal scroll, it is 90% of half of that; for example, 0.1 becomes 0.045.
			// bottom_h returns 0 here.
			if (scroll_type == 1) {
				txt_h = (0.09f);
				txt_h = bottom_h();

				if (layout_style == 1
					|| (square_horiz_scroll_mode && square_mode)) {
					txt_h = bottom_h() * 0.9f / 2f;
				}

			} else {
				txt_h = (0.06f);
			}

			// extra stuff
			if (init_done) {
				update_title_plugin(elapsed);

				// When the clock is not in digital mode, update_digital_clock is still called with
				// a zero rectangle each tick.
				if (digital_mode == false) {
					update_digital_clock(elapsed, 0, 0, 0, 0);
				}
			}


			if (init_done) {

                update_all(total_lapse, elapsed);


			    update_inner_banner_position();
                update_next_solat_time(total_lapse,elapsed);
                update_solat_times(elapsed);
				draw_count_down_event(elapsed);
				update_clock(elapsed);
				// Banner updates are skipped on printer and qos queue screens.
				if (printer_display_mode == false && qos_mode() == false)
					update_banner(elapsed);
				update_progress(elapsed);

				if (internal_quran_mode == false && play_quran_mode())
					internal_quran_mode = true;

				if (internal_quran_mode) {
					update_play_quran(elapsed);
					if (play_quran_mode() == false) {
						internal_quran_mode = false;
						TextureObject border=sceneSprite.texture_list
								.get("border_left");
						if (border != null)
							border.visible = false;

					    border=sceneSprite.texture_list
								.get("border_right");
						if (border != null)
							border.visible = false;
					}
				}

				// On queue screens the top unit is hidden in printer mode. With scroll_type 1, the
				// text scrolls and the queue scrolls without its unit. Otherwise
				// enable_queue_scroll decides whether the unit is passed.
				if (queue_display_mode) {

					if (internal_queue_display_mode == false) {
						internal_queue_display_mode = true;
					}



					boolean top_visible = true;

					if (printer_display_mode)
						top_visible = false;

					if (scroll_type == 1) {
						update_scroll_text(total_lapse,elapsed);
						update_queue_scroll(false,total_lapse, elapsed);
					} else {
						if (enable_queue_scroll)
							update_queue_scroll(top_visible,total_lapse, elapsed);
						else
							update_queue_scroll(false,total_lapse,elapsed);// ignore
																	// top_visible
																	// variable
					}

					if (top_visible) {
                        // ward_info swaps the queue unit and service button for the live board. A
                        // printer screen with the top hidden still forces the service button on.
                        if (ward_info) {
                            update_live_board(total_lapse, elapsed);
                        } else {
                            update_queue_unit(total_lapse, elapsed);
							update_service_button(qos_mode(),total_lapse,elapsed);
                        }
					}
					else if (printer_display_mode)
					{
						update_service_button(true,total_lapse,elapsed);
					}

					update_doctor_list(total_lapse,elapsed);

				} else {
					// On the first tick after leaving queue mode, the queue unit is refreshed and
					// the queue scrolls without its unit once, then the latch clears.
					if (internal_queue_display_mode) {
						update_queue_unit(total_lapse,elapsed);
						update_queue_scroll(false,total_lapse, elapsed);
						internal_queue_display_mode = false;
					}

					update_scroll_text(total_lapse,elapsed);
					update_scroll_page(total_lapse,elapsed);
					update_doctor_list(total_lapse,elapsed);
				}

			}

		} else {
			activationPlugginUpdate(elapsed);
        }

    }

	public float get_pixel(float f) {
		// Scales a fraction by the shorter screen side. For example, 0.1 on a 1920 by 1080 screen
		// gives 108.
		return f * (mScreenWidth < mScreenHeight ? mScreenWidth : mScreenHeight);
	}

    @Override
	public void Draw(float[] modelMatrix,long total,long elapsed) {
        if (texture_reinit) {

            TextureObject tobj = sceneSprite.texture_list
                    .get("venue_name_horiz");

            if (tobj != null) {
                texture_reinit = false;
                int i = tm.texturenr;
                tm.texturenr = tobj.texturenr;

				Log.d(tag, "tm_numeric:texturenr:" + tm.texturenr
						+ " texturenr:" + i);
            }
        }

    }

	@Override
	public void onPause()
	{

	}

	@Override
	protected void reloadsettings()
	{

	}

	public JSONArray get_allbanner_content() {
		return null;
	}
	public void display_specialist_images() {

	}

	// ----------------------
	// OVERWRITED FUNCTION
	// ---------------------

	public void setup_solat_type() {

	}

	/**
	 * Called by set_mode whenever the mode returns to PLG_CONTENT. It does nothing here.
	 */
	public void solatTimesStatus() {

	}

	public void gen_doc_img() {

	}

	/**
	 * Returning 0 makes set_mode keep global_clock_index at 0, and child_update keep
	 * global_start_index at 0.
	 */
	public int global_clock_list_size()
	{
		return 0;
	}


	public void update_clock(long elapsed) {

	}

	public void init_plugin_texture() {
		// ToDo add your own implementation
	}

	public boolean get_backgnd_view(long elapsed) {
		return false;
	}

	/**
	 * Returning false means each 50-second cycle restarts in PRIOR_TO_AZAN instead of PLG_CONTENT.
	 */
	public boolean solat_time_listing() {
		return false;
	}

	public float get_cdown_x() {
		return 0.0f;
	}

	public float get_cdown_y() {
		return 0.0f;
	}

	public float get_cdown_w() {
		return 0.0f;
	}

	public float get_cdown_h() {
		return 0.0f;
	}

	public void getSpecialistToggle(long elapsed) {

	}


	public void disp_debug_info() {

	}


	/**
	 * Returning false leaves content_shown false in child_update, so the fallback requests for
	 * type 0 or the current type still run.
	 */
	public boolean get_content_pause(int content_type,long elapsed) {

		return false;
	}

	public void draw_count_down_event(float lapse) {

	}

	public void get_side_content_setting() {

	}

	/**
	 * Returning 0 makes txt_h 0 whenever scroll_type is 1.
	 */
	public float bottom_h() {
		return 0.0f;
	}

	public void update_service_button(boolean status,long total_lapse,long elapsed)
	{

	}
	
	public void update_title_plugin(long elapsed)
	{
		
	}
	
	public void setSpecialistToggleStatusChange()
	{
		
	}
	
	public void setSpecialistToggleStatus()
	{
			
	}

	/**
	 * Returning true means live screens without video-as-live need only inner_banner_enabled to
	 * request content.
	 */
	public boolean is_speclialist_not_exist() {

		return true;
	}

	public JSONArray sp_array()
	{
		return null;
	}
	
	public void update_inner_banner_position()
	{

	}
	
	/**
	 * With the default duration of 0, live screens never keep their layout on account of banners.
	 */
	public float banner_duration()
	{
		return 0f;
	}
	
	/**
	 * The default of -1 makes banner_index() + 1 equal 0, so the banner checks in child_update
	 * treat any non-empty list as having banners left.
	 */
	public int banner_index()
	{
		return -1;
	}

	/**
	 * The plugin rectangle getters return the float_ fields as they are.
	 */
	public float get_plugin_x() {
		return float_x;
	}

	public float get_plugin_y() {
		return float_y;
	}

	public float get_plugin_w() {
		return float_w;
	}

	public float get_plugin_h() {
		return float_h;
	}

	/**
	 * Returning null leaves tmpbanner null unless content_type is 1 and video content exists.
	 */
	public JSONArray get_jbanner_content() {
		return null;
	}

	public boolean get_scroll_status() {
		return false;
	}

	public void create_progress(boolean b) {

	}

	public void update_all(long total_lapse, long elapsed)
	{

	}

	public void update_next_solat_time(long total_lapse,long elapsed) {

	}

	public void update_solat_times(long elapsed) {

	}

	public void update_play_quran(long elapsed) {

	}

	public void update_banner(long elapsed) {

	}

	/**
	 * Returning false keeps gen_auto_change_position from switching live full-screen content to
	 * reduced.
	 */
	public boolean is_video_content_available() {
		return false;
	}

	public void update_progress(long elapsed) {

	}

	public void update_scroll_text(long total_lapse,long elapsed) {

	}

	public void update_queue_scroll(boolean bunit, long total_lapse, long elapsed) {

	}

	public void update_queue_unit(long total_lapse,long elapsed) {

	}

	public boolean get_square_content(long elapsed) {

		return false;
	}

	public void update_scroll_page(long total_lapse, long elapsed) {

	}

	public void update_doctor_list(long total_lapse, long elapsed) {

	}

	public void always_single_mode() { /* default function */

	}

	public void update_live_board(long total_lapse,long elapsed)
	{

	}
	public boolean isPlugginArrayOk()
	{
        return false;
    }

    Bitmap get_shadow(int rwidth, int rheight) {
        // The watch_style_1 drawable is looked up by name at run time.
        int resId = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());

        Bitmap bm;
        // On API 19 and below, the first decode reads only the bounds. calculateInSampleSize then
        // picks a sample size for an 800 by 800 target, and the second decode produces the smaller
        // bitmap. Newer versions decode at full size and take a mutable ARGB_8888 copy.
        if (Build.VERSION.SDK_INT <= 19) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(),
                    resId, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 800, 800);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeResource(mContext.getResources(),
                    resId, options);
        } else {
            bm = BitmapFactory.decodeResource(mContext.getResources(), resId);
            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
        }

        // A fixed region is cut from the decoded bitmap. The source and the region are both
        // recycled once used, so that region and the resized result must be bitmaps separate from
        // their inputs.
        Bitmap region = getBitmapAt(bm, 415, 240, 300, 210);

        bm.recycle();
        Bitmap resized = getResizedBitmap2(region, rwidth, rheight);
        region.recycle();

        return resized;
    }
}
