/*
 * Chooses, decodes and prepares the full-screen background bitmap for the signage renderer, then
 * hands it over as a texture. The constructor runs init at once, on the calling thread. init drops
 * the previous overlay texture and uses renderer flags to decide whether a rebuild is needed. It
 * then finds an image path in stored metadata keyed by the active prayer name and the mode,
 * decodes and downsizes the image, and gathers theme overlay images and element positions.
 * doInBackground draws positioned elements from solat_params and, in Quran play mode, a surah
 * title onto that bitmap. onPostExecute computes the crop for the screen aspect, queues the
 * textures under the renderer's _mutex and starts mode-specific content, scroll or banner work,
 * while set_back_step marks each stage.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetBackground extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * Renderer whose flags drive every decision here and which receives the finished textures; all
	 * phases read and write its fields.
	 */
	protected GLSignageBase mRenderer = null;
	/**
	 * Background bitmap decoded in init, drawn on in doInBackground and handed to the texture in
	 * onPostExecute; it stays null when no rebuild happened or decoding failed, and then the later
	 * phases do nothing with it.
	 */
	protected Bitmap bmp = null;
	/**
	 * Theme overlay image scaled to the size of bmp; it is set only while walking backimg.images,
	 * so a non-null value implies backimg is non-null.
	 */
	protected Bitmap overlay_bmp = null;
	/**
	 * Read only in onPostExecute for mode 407, where it supplies the banner file, overlay,
	 * duration and aspect ratio.
	 */
	protected JSONObject jso = null;
	/**
	 * Passed to __set_background in onPostExecute; init may overwrite the caller's value for
	 * forced modes and reduced_mode.
	 */
	protected boolean content_hide = true;
	/**
	 * Chooses the metadata keys in init and the follow-up work in onPostExecute; init may replace
	 * it with mRenderer.get_img.
	 */
	protected int mode = 0;
	protected Context context = null;
	/**
	 * Serialized element list for drawBackground; an empty string makes doInBackground skip that
	 * step.
	 */
	protected String solat_params = "";
	/**
	 * Set by get_theme_file only for modes 402 and 403; while false, doInBackground clears the
	 * forced clock and countdown positions.
	 */
	protected boolean theme_enabled = false;

	String tag = "setBackground";
	
	/**
	 * Result of get_theme_file; it stays null unless the NORMAL_BACKGND case (under
	 * solat_time_pause) or the default case called it. onPostExecute reads its alpha for the
	 * overlay.
	 */
	BackimgParams backimg = null;

	/**
	 * Uses "init" as the prefix of the diagnostic log line.
	 */
	public SetBackground(GLSignageBase mRenderer, Context context, int mode, boolean content_hide, JSONObject jso ) {
		init(mRenderer,context,mode,content_hide,jso,"init");
	}
	/**
	 * Same as the other constructor, but sname prefixes the diagnostic log line so callers can be
	 * told apart in the log.
	 */
	public SetBackground(GLSignageBase mRenderer, Context context, int mode, boolean content_hide, JSONObject jso, String sname ) {
		init(mRenderer,context,mode,content_hide,jso,sname);
	}

	void init(GLSignageBase mRenderer_, Context context_, int mode_, boolean content_hide_, JSONObject jso_, String sname_ ) {
		String pExe = sname_+": ";
		String right_mode = "";

		mRenderer = mRenderer_;
		content_hide = content_hide_;
		context = context_;
		mode = mode_;
		jso = jso_;
		// set_back_step is a progress marker written on the renderer at each stage, from 0 here up
		// to 200 at the end of onPostExecute.
		mRenderer.set_back_step = 0;

		// back_init starts true, meaning no new image is needed; the checks below may clear it,
		// and only when it ends up false does the rebuild branch run.
		mRenderer.back_init = true;
		// Forced clock and listing flags and the listing frame are reset first, so only a theme
		// applied in this run through get_info can force them again.
		mRenderer.analogClock.digital_clock_forced = false;
		mRenderer.solat_listing_forced = false;
		mRenderer.showSolatTimeFrame();
		mRenderer.unsetSolatTimeBottomAlign();
		
		/** remove old background overlay */
		mRenderer._mutex.lock();
		// The previous overlay's texture number goes to save_textureid before its entry leaves
		// texture_list and file_list; this happens under _mutex, the lock onPostExecute also holds
		// when it adds textures.
		TextureObject bmp2d = mRenderer.sceneSprite.texture_list.get("backgnd_overlay_seed");
		if ( bmp2d != null ) {
			mRenderer.save_textureid(bmp2d.texturenr);
			mRenderer.sceneSprite.texture_list.remove("backgnd_overlay_seed");
			mRenderer.file_list.remove("backgnd_overlay_seed");
		}
		mRenderer._mutex.unlock();

		// One Options object serves three decodes: the bounds pass, the full decode, and the theme
		// overlay decodes, which inherit inSampleSize and inMutable from the main decode. In the
		// drawable fallback path it keeps its defaults.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if ( 
				(mode == 403) ||
				(mode == 402) ||
				(mode == 407) ||
				(mode == 410) ||
				(mode == 418)
				) {
			// For these five modes, a forced prayer or forced mode on a non-square layout always
			// triggers a rebuild; the rebuild branch then swaps mode for get_img.
			if ( ( mRenderer.forced_solat || mRenderer.forced_mode) && mRenderer.square_mode == false ) {
				mRenderer.back_init = false;
			}
		}
		
		// A pending position change forces a rebuild and is reset here, so one change triggers
		// exactly one rebuild.
		if ( mRenderer.back_init && ( mRenderer.position_changed() == true ) ) {
			mRenderer.position_changed( false );
			mRenderer.back_init = false;
		}

		mRenderer.set_back_step =1;
		TextureObject bmp3d = mRenderer.sceneSprite.texture_list.get("backgnd_seed");
		if ( bmp3d == null ) {
			// With no background texture yet and full content shown outside queue display mode,
			// the rebuild is skipped.
			if ( mRenderer.reduced_mode == false && mRenderer.display_content == true && ( mRenderer.queue_display_mode == false ) ) 
				mRenderer.back_init = true;
		}
		// This check comes last and overrides the ones before it: if the renderer reports no
		// background set, a rebuild happens regardless.
		if ( mRenderer.backgnd_is_set() == false ) {
			mRenderer.back_init = false;
		}

		// pExe gathers the decisions taken and is logged once at the end of the rebuild branch.
		pExe = pExe+" square_mode:"+mRenderer.square_mode+" mode:"+mode+" back_init:"+mRenderer.back_init+" reduced_mode:"+mRenderer.reduced_mode+" display_content:"+mRenderer.display_content+" content_refuced_flag:"+mRenderer.content_reduced_flag+" right_align:"+mRenderer.right_align;

		// Rebuild branch. back_init is set true on entry; the four prayer-phase cases and
		// NORMAL_BACKGND set it false again at their end, while the default case leaves it true.
		if ( mRenderer.back_init == false ) {
			mRenderer.back_init = true;
			
			String solat_file = "";
			mRenderer.set_back_step =2;
			if ( 
				(mode == 403) ||
				(mode == 402) ||
				(mode == 407) ||
				(mode == 410) ||
				(mode == 418)
			   ) 
			{
				if ( ( mRenderer.forced_solat || mRenderer.forced_mode) && mRenderer.square_mode == false ) {
					// Both the switch below and onPostExecute see the substituted mode, and
					// content is shown for it.
					mode = mRenderer.get_img;
					content_hide = false;
				}
			}

			mRenderer.set_back_step =3;
			Calendar c = Calendar.getInstance();
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			String ActiveAzanStr = mRenderer.ActiveAzanStr;
			// Zohor becomes Jumaat on a Friday, when jummaat is simulated, or when the day flag at
			// index 1 is set for day_index 5. Example: Zohor on a Friday makes the lookups below
			// use keys such as "Jumaat_backgnd".
			if ( ( 
					( (Calendar.FRIDAY== dayOfWeek) || (mRenderer.solatcalc.simulate_jummaat == true ) || 
							(mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][1] == true && 
							(mRenderer.solatcalc.day_index == 5 )) ) && ( ActiveAzanStr.equals("Zohor") ) 
			   ) )  {
				ActiveAzanStr = "Jumaat";
			}

			pExe += " ActiveAzanStr:"+ActiveAzanStr ;
			mRenderer.set_back_step =4;
			// Each prayer-phase case stops any playing video, takes right_mode from
			// "<prayer>_backgnd", then reads phase params and a phase file. If the phase file is
			// empty, "<prayer>_backgnd" supplies the file and right_mode stays; otherwise
			// right_mode is re-read from the phase key.
			switch ( mode ) {
			case GLSignage.PRIOR_TO_AZAN:
						pExe += " GLSignage.PRIOR_TO_AZAN:";
						solat_file = "";
						if ( mRenderer.videoView.isPlaying() ) {
							mRenderer.videoView.stopPlayback();
						}
						mRenderer.set_back_step =5;
						// right_mode becomes true only for the exact string "1"; an empty or any
						// other value gives false.
						right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_backgnd");
						if ( right_mode.length() == 0 )
							mRenderer.right_mode = false;
						else {
							if ( right_mode.equals("1") ) {
								mRenderer.right_mode = true;
							}
							else {
								mRenderer.right_mode = false;
							}
						}

						solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params",ActiveAzanStr+"_prior_solat_params");

						// Example: for Subuh with no "Subuh_prior_solat" entry, the file comes
						// from "Subuh_backgnd"; the params come only from
						// "Subuh_prior_solat_params", with no fallback.
						solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+"_prior_solat");
						if ( solat_file.length() == 0  ) {
							solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+"_backgnd");
						}else {
							right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+"_prior_solat");
							if ( right_mode.length() == 0 )
								mRenderer.right_mode = false;
							else {
								if ( right_mode.equals("1") ) {
									mRenderer.right_mode = true;
								}
								else {
									mRenderer.right_mode = false;
								}
							}
						}
						mRenderer.back_init = false;
						
						break;
			// Same pattern with the "_during_azan" keys.
			case GLSignage.DURING_AZAN:
						pExe += " GLSignage.DURING_AZAN:";
						mRenderer.set_back_step =7;
						if ( mRenderer.videoView.isPlaying() ) {
							mRenderer.videoView.stopPlayback();
						}
						
						right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_backgnd");
						if ( right_mode.length() == 0 )
							mRenderer.right_mode = false;
						else {
							if ( right_mode.equals("1") ) {
								mRenderer.right_mode = true;
							}
							else {
								mRenderer.right_mode = false;
							}
						}

						solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params",ActiveAzanStr+"_during_azan_params");
						
						solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_during_azan");
						if ( solat_file.length() == 0  ) {
							solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");
						}else {
							right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_during_azan");
							if ( right_mode.length() == 0 )
								mRenderer.right_mode = false;
							else {
								if ( right_mode.equals("1") ) {
									mRenderer.right_mode = true;
								}
								else {
									mRenderer.right_mode = false;
								}
							}
						}
						
						mRenderer.back_init = false;
						break;
			// Same pattern with the "_iqamah" keys.
			case GLSignage.TIME_TO_IQAMAH:
						pExe += " GLSignage.TIME_TO_IQAMAH:";
						mRenderer.set_back_step =9;
						if ( mRenderer.videoView.isPlaying() ) {
							mRenderer.videoView.stopPlayback();
						}
						
						right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_backgnd");
						if ( right_mode.length() == 0 )
							mRenderer.right_mode = false;
						else {
							if ( right_mode.equals("1") ) {
								mRenderer.right_mode = true;
							}
							else {
								mRenderer.right_mode = false;
							}
						}
						solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params",ActiveAzanStr+"_iqamah_params");
						
						solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_iqamah");
						if ( solat_file.length() == 0  ) {
							solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");
						}else {
							right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_iqamah");
							if ( right_mode.length() == 0 )
								mRenderer.right_mode = false;
							else {
								if ( right_mode.equals("1") ) {
									mRenderer.right_mode = true;
								}
								else {
									mRenderer.right_mode = false;
								}
							}
						}
						
						mRenderer.back_init = false;
						break;

			case GLSignage.DURING_SOLAT:
						pExe += " GLSignage.DURING_SOLAT:";
						mRenderer.set_back_step =11;
						if ( mRenderer.videoView.isPlaying() ) {
							mRenderer.videoView.stopPlayback();
						}
						
						right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_backgnd");
						if ( right_mode.length() == 0 )
							mRenderer.right_mode = false;
						else {
							if ( right_mode.equals("1") ) {
								mRenderer.right_mode = true;
							}
							else {
								mRenderer.right_mode = false;
							}
						}
						// Params and file each try "_isolat" before "_solat". The file then falls
						// back to "_backgnd", and right_mode is re-read (again "_isolat" first)
						// only when a solat-specific file was found.
						solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params",ActiveAzanStr+"_isolat_params");
						if ( solat_params.length() == 0 ) {
							solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params",ActiveAzanStr+"_solat_params");
						}
							
						solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_isolat");
						if ( solat_file.length() == 0  ) {
							solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_solat");
						}
						if ( solat_file.length() == 0  ) {
							solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");
						}else {
							right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+ "_isolat");
							if ( right_mode.length() == 0 ) {
								right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode",ActiveAzanStr+"_solat");
							}
							if ( right_mode.length() == 0 )
								mRenderer.right_mode = false;
							else {
								if ( right_mode.equals("1") ) {
									mRenderer.right_mode = true;
								}
								else {
									mRenderer.right_mode = false;
								}
							}
						}
						
						mRenderer.back_init = false;
						break;
			case GLSignage.NORMAL_BACKGND:
						pExe += " GLSignage.NORMAL_BACKGND:";
						mRenderer.set_back_step =14;
						// With content displayed, the only file source is the theme under
						// solat_time_pause; otherwise solat_file stays empty and the last_file
						// fallback below applies.
						if ( mRenderer.display_content ) {
							if ( mRenderer.solat_time_pause ) {
								backimg = get_theme_file(mode);
								if ( backimg.afile.length() > 0 ) {
									solat_file = backimg.afile;
								}
							}
						}else {
							boolean video_playing = mRenderer.videoView.isPlaying();
							if ( video_playing == false ) {
								BravivexApplication.get_external_path();
							}
							String sfile = "";
							// With the video toggle on and no video playing, a file is read only
							// in reduced_mode, where content is hidden; otherwise sfile stays
							// empty and the last_file fallback applies.
							if ( mRenderer.backgnd_video_toggle && video_playing == false ) {
								pExe += " backgnd_video_toggle:"+mRenderer.backgnd_video_toggle+":";
								if ( mRenderer.reduced_mode  ) {
									content_hide = true;
									if ( ActiveAzanStr.equals("Imsak"))
										ActiveAzanStr = "Subuh";
									if ( ActiveAzanStr.equals("Syuruk"))
										ActiveAzanStr = "Zohor";
									if ( ActiveAzanStr.equals("Dhuha"))
										ActiveAzanStr = "Zohor";
									sfile = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");
								} 
							} else {
								// Imsak maps to Subuh, and Syuruk and Dhuha map to Zohor. For
								// example, Dhuha reads "Zohor_backgnd".
								if ( ActiveAzanStr.equals("Imsak"))
									ActiveAzanStr = "Subuh";
								if ( ActiveAzanStr.equals("Syuruk"))
									ActiveAzanStr = "Zohor";
								if ( ActiveAzanStr.equals("Dhuha"))
									ActiveAzanStr = "Zohor";

								pExe += " solat_file:"+ActiveAzanStr + "_backgnd";
								
								sfile = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");
							   	// A theme file found under solat_time_pause replaces the prayer
							   	// background.
							   	if ( mRenderer.solat_time_pause ) {
									backimg = get_theme_file(mode);
								   	if ( backimg.afile.length() > 0 ) {
										sfile = backimg.afile;
								   	}
							   	}

								// In reduced_mode, content is shown on top of this background.
								if ( mRenderer.reduced_mode  ) {
									content_hide = false;
								} 
							}
							solat_file = sfile;
						}
							
						mRenderer.back_init = false;
						break;
		default:
					// Any mode not matched above uses the prayer background, overridden by this
					// mode's theme file when one exists. It also marks the background as set, so
					// the check before the rebuild branch stops forcing rebuilds.
					mRenderer.set_back_step =18;
					if ( ActiveAzanStr.equals("Imsak"))
						ActiveAzanStr = "Subuh";
					if ( ActiveAzanStr.equals("Syuruk"))
						ActiveAzanStr = "Zohor";
					if ( ActiveAzanStr.equals("Dhuha"))
						ActiveAzanStr = "Zohor";

					solat_file = mRenderer.mOpenHelper.get_meta_data("solat_file",ActiveAzanStr+ "_backgnd");

					pExe += " global_time:"+mRenderer.global_time+" solat_time_pause:"+mRenderer.solat_time_pause;

					backimg = get_theme_file(mode);
				   	if ( backimg.afile.length() > 0 ) {
						solat_file = backimg.afile;
				   	}

					if ( mRenderer.backgnd_is_set() == false ) {
						mRenderer.backgnd_is_set(true);
					}
				   	
					break;
			}

			mRenderer.set_back_step =20;
			mRenderer.set_back_step =22;
			File dstPath = BravivexApplication.get_external_path();
			// The stored path is appended straight to "uploads" with no separator added, so
			// "/a.jpg" resolves to uploads/a.jpg under the external path.
			File aafile = new File(dstPath,"uploads"+solat_file);

			if ( solat_file == null )
				solat_file = "";

			pExe = pExe+" file:"+aafile.getAbsolutePath() + " file:"+solat_file;
			int reuse =0;
			// A missing or empty choice falls back to the stored "last_file"; reuse=1 keeps that
			// fallback from being written back as a new last_file.
			if ( (aafile.exists() == false) || ( solat_file.length() == 0 ) ) {
				solat_file = mRenderer.mOpenHelper.get_meta_data("backgnd","last_file");
				pExe += " lasfile:"+solat_file;
				aafile = new File(dstPath,"uploads"+solat_file);
				reuse = 1;
			}
			float ratio;
			int w;
			int h;
			if ( aafile.exists() && ( solat_file.length() > 0 ) ) {
				// Only a freshly chosen file is remembered as last_file for later fallbacks.
				if ( reuse == 0 )
					mRenderer.mOpenHelper.save_meta_data("backgnd","last_file",solat_file);
					
				pExe += " save:"+solat_file;
				mRenderer.set_back_step =23;

				pExe += ":exist";

				options.inJustDecodeBounds = true;
				// The bounds-only pass fills outWidth and outHeight without allocating pixels, so
				// the sample size can be worked out before the real decode.
				BitmapFactory.decodeFile(aafile.getAbsolutePath(),options);
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;

				int rw = options.outWidth;
				int rh = options.outHeight;

				pExe = pExe+" rw:"+options.outWidth+" rh:"+options.outHeight ;

		        // Later assignments win: 1080 in Quran mode, otherwise the screen width, then 1920
		        // when forced_solat is set or full content is displayed. Example: Quran mode with
		        // forced_solat gives 1920.
		        if ( mRenderer.play_quran_mode() == true )
					mRenderer.hd_pixel = 1080.0f;
				else
					mRenderer.hd_pixel = mRenderer.mScreenWidth;
				    
				if ( mRenderer.forced_solat  )
					mRenderer.hd_pixel = 1920.0f;

				if ( mRenderer.reduced_mode == false && mRenderer.display_content == true  )
					mRenderer.hd_pixel = 1920.0f;

				if ( mRenderer.hd_size_small == false ) {
					float iratio = 1.0f;

					mRenderer.set_back_step =24;
					if ( mRenderer.mScreenWidth > mRenderer.mScreenHeight ) {
						if ( (options.outWidth > mRenderer.hd_pixel) || 
								( mRenderer.forced_solat  ) ||
								( (mRenderer.reduced_mode == false) && (mRenderer.display_content == true) ) 
						   ) {
							iratio = mRenderer.mScreenWidth;
							iratio /= mRenderer.mScreenHeight;
						}
					}
				}
				mRenderer.set_back_step =25;

				// A mutable result lets drawBackground and drawQuranSurah draw on bmp directly;
				// their isMutable checks copy only when this did not hold.
				options.inMutable = true;
				ratio = mRenderer.mScreenWidth;
				ratio /= mRenderer.mScreenHeight;
				// The target box is the screen size; the resize step below compares the decoded
				// image against it.
				w = (int)mRenderer.mScreenWidth;
				h = (int)mRenderer.mScreenHeight;

				// Example: a 4000x3000 file is wider than tall, so round(3000/1944) = 2 and it
				// decodes at about 2000x1500.
				options.inSampleSize = calculateInSampleSize(options, 2592,1944 );
				pExe += " inSampleSize:"+options.inSampleSize;

		        options.inJustDecodeBounds = false;
		        bmp = BitmapFactory.decodeFile(aafile.getAbsolutePath(), options);

			} else {
				// No usable file: a bundled drawable, looked up by name at runtime, becomes the
				// background.
				pExe += ":notexist";
				int re_id = context.getResources().getIdentifier("drawable/new_actif_icon_2160", null, context.getPackageName());
		    	bmp = BitmapFactory.decodeResource(context.getResources(), re_id);
		    	int rw = bmp.getWidth();
		    	int rh = bmp.getHeight();

		        if ( mRenderer.play_quran_mode() == true )
					mRenderer.hd_pixel = 1080.0f;
				else
					mRenderer.hd_pixel = mRenderer.mScreenWidth;
				    
				if ( mRenderer.forced_solat  )
					mRenderer.hd_pixel = 1920.0f;

				if ( mRenderer.reduced_mode == false && mRenderer.display_content == true  )
					mRenderer.hd_pixel = 1920.0f;

				if ( mRenderer.hd_size_small == false ) {
					float iratio = 1.0f;

					mRenderer.set_back_step =24;
					if ( mRenderer.mScreenWidth > mRenderer.mScreenHeight ) {
						if ( (bmp.getWidth() > mRenderer.hd_pixel) || 
								( mRenderer.forced_solat  ) ||
								( (mRenderer.reduced_mode == false) && (mRenderer.display_content == true) ) 
						   ) {
							iratio = mRenderer.mScreenWidth;
							iratio /= mRenderer.mScreenHeight;
						}
					}
				}
				mRenderer.set_back_step =25;

				ratio = mRenderer.mScreenWidth;
				ratio /= mRenderer.mScreenHeight;
				w = (int)mRenderer.mScreenWidth;
				h = (int)mRenderer.mScreenHeight;
			}

			// A file that fails to decode is deleted and bmp stays null, so doInBackground draws
			// nothing and onPostExecute queues no texture.
			if ( bmp == null ) {
				if ( aafile.exists() ) {
					aafile.delete();
				}
			}else {
				pExe += " imgw:"+bmp.getWidth() +" imgh:"+bmp.getHeight() + " w:"+w+" h:"+h+" mScreenWidth:"+mRenderer.mScreenWidth+" mScreenHeight:"+mRenderer.mScreenHeight;

				// Width is checked first and the aspect ratio is kept. Example: screen 1920x1080
				// with a 2592x1944 image gives bratio 1.333 and 1920x1440; the height is not
				// reduced further. Scaling happens only when resize_backgnd is set.
				if ( w < bmp.getWidth() ) {
					float bratio = (float)(bmp.getWidth()) / (float)(bmp.getHeight());
					int h_ = (int)((float)w / bratio);
					pExe += " img>reso w:"+w+" h:"+h_+" ratio:"+(float)w/(float)h_;
					if ( mRenderer.layoutCore.resize_backgnd ) {
						Bitmap orig = bmp;
						bmp = getResizedBitmap2(bmp,w,h_);
						orig.recycle();
					}
				}else if ( h < bmp.getHeight() ) {
					float bratio = (float)(bmp.getWidth()) / (float)(bmp.getHeight());
					int w_ = (int)((float)h * bratio);
					pExe += " img>reso w:"+w_+" h:"+h+" ratio:"+(float)w_/(float)h;
					if ( mRenderer.layoutCore.resize_backgnd ) {
						Bitmap orig = bmp;
						bmp = getResizedBitmap2(bmp,w_,h);
						orig.recycle();
					}
				} else {
					pExe += " img<reso w:"+w+" h:"+h+" ratio:"+ratio;
				}
			}

			// Each theme entry of type "image" whose file exists is decoded and stretched to the
			// size of bmp; a later entry replaces overlay_bmp, so the last match is the one shown.
			if ( backimg != null ) {
				Log.d(tag,"backimg: exist: idd:"+backimg.idd+" theme_enabled:"+backimg.theme_enabled);
				if ( backimg.images != null ) {
					Log.d(tag,"backimg: images: exist");
					for ( int i = 0; i < backimg.images.size(); i++ ) { 
						if ( backimg.images.getArray(i).containsKey("type") == true  ) {
							String s = backimg.images.getArray(i).getString("type");
							if ( s.equals("image") ) {
								String fname = backimg.images.getArray(i).getString("fileloc");
								File dstPath_ = BravivexApplication.get_external_path();
								File bfile = new File(dstPath_,"uploads"+fname);
								if ( bfile.exists() && bmp != null ) {
									Log.d(tag,"backimg: images: exist:"+bfile.getAbsolutePath());
									Bitmap orig = BitmapFactory.decodeFile(bfile.getAbsolutePath(),options);
									if ( orig != null ) {
										overlay_bmp = getResizedBitmap2(orig,bmp.getWidth(),bmp.getHeight());
										if ( overlay_bmp != orig )
											orig.recycle();
									}
								}
							}
						}
					}
					// Applies the theme's listing, clock, date and hijri layout entries to the
					// renderer.
					get_info(backimg.images);
				}else {
					Log.d(tag,"backimg: images:null");
				}
			}else {
				Log.d(tag,"backimg:null");
			}

			mRenderer.set_back_step =26;
			Log.d(tag,pExe);
		}

		// Written whether or not the rebuild branch ran.
		mRenderer.set_back_step =126;
	}
	
	/**
	 * Walks theme entries and copies their layout values onto the renderer's solat listing and
	 * clock. Vertical values are flipped with 1 - y. A non-numeric value makes Float.parseFloat or
	 * Integer.parseInt throw NumberFormatException, which propagates to the caller.
	 */
	void get_info(MixedArray theme_ ) {
		for ( int i = 0; i < theme_.size(); i++ ) {
			if ( theme_.getArray(i).containsKey("type") == true  ) {
				String type = theme_.getArray(i).getString("type");
				if ( type.equals("solat_listing") ) {
					mRenderer.solat_listing_forced = true;

					/** solat listing - hide_frame */
					if ( theme_.getArray(i).containsKey("hide_frame") == true && theme_.getArray(i).getString("hide_frame").equals("1") ) {
						mRenderer.hideSolatTimeFrame();
					}
					/** solat listing - y-axis */
					if ( theme_.getArray(i).containsKey("y") == true ) {
						// Example: y = 0.25 becomes a top of 0.75 on the renderer's vertical axis.
						float y = 1.0f - Float.parseFloat(theme_.getArray(i).getString("y"));
						mRenderer.setSolatTimeTop(y);
					}
					/** solat listing - bottom_align */
					if ( theme_.getArray(i).containsKey("bottom_align") == true ) {
						String s = theme_.getArray(i).getString("bottom_align");
						mRenderer.setSolatTimeBottomAlign(Integer.parseInt(s));
					}
				}else if ( type.equals("digital_clock") || type.equals("timeType") ) {
					// The "x" key is applied twice in this branch, once before and once after y;
					// both assignments store the same parsed value.
					mRenderer.analogClock.digital_clock_forced = true;
					if ( theme_.getArray(i).containsKey("x") == true ) {
						String s = theme_.getArray(i).getString("x") ;
						mRenderer.analogClock.forced_x = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("text_align") == true ) {
						String s = theme_.getArray(i).getString("text_align") ;
						int align_type = 0;
						// text_align maps "center" to 1 and "right" to 2; any other string gives
						// 0.
						if ( s.equals("center") ) {
							align_type = 1;
						}else if ( s.equals("right") ) {
							align_type = 2;
						}
						mRenderer.analogClock.forced_align_type = align_type;
					}
					if ( theme_.getArray(i).containsKey("h") == true ) {
						String s = theme_.getArray(i).getString("h") ;
						mRenderer.analogClock.forced_h = Float.parseFloat(s);
					}
					// The y offset uses forced_h, then shrinks it, so h must be read first; an
					// entry with y but no h reuses the previous forced_h. Example: y = 0.2 and h =
					// 0.1 give forced_y = 0.80075 and forced_h = 0.0985.
					if ( theme_.getArray(i).containsKey("y") == true ) {
						String s = theme_.getArray(i).getString("y") ;
						float forced_h = mRenderer.analogClock.forced_h;
						mRenderer.analogClock.forced_y = 1.0f - Float.parseFloat(s) + (0.015f*forced_h/2.0f);
						mRenderer.analogClock.forced_h = 0.985f* forced_h;
					}
					if ( theme_.getArray(i).containsKey("x") == true ) {
						String s = theme_.getArray(i).getString("x") ;
						mRenderer.analogClock.forced_x = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("w") == true ) {
						String s = theme_.getArray(i).getString("w") ;
						mRenderer.analogClock.forced_w = Float.parseFloat(s);
					}
					Log.d(tag,"backimg: images: date_w:"+mRenderer.analogClock.forced_date_w);
				}else if ( type.equals("dateType") ) {
					if ( theme_.getArray(i).containsKey("x") == true ) {
						String s = theme_.getArray(i).getString("x") ;
						mRenderer.analogClock.forced_date_x = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("text_align") == true ) {
						String s = theme_.getArray(i).getString("text_align") ;
						int align_type = 0;
						if ( s.equals("center") ) {
							align_type = 1;
						}else if ( s.equals("right") ) {
							align_type = 2;
						}
						mRenderer.analogClock.forced_date_align_type = align_type;
					}
					if ( theme_.getArray(i).containsKey("h") == true ) {
						String s = theme_.getArray(i).getString("h") ;
						mRenderer.analogClock.forced_date_h = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("y") == true ) {
						String s = theme_.getArray(i).getString("y") ;
						float forced_h = mRenderer.analogClock.forced_date_h;
						mRenderer.analogClock.forced_date_y = 1.0f - Float.parseFloat(s) + (0.015f*forced_h/2.0f);
						mRenderer.analogClock.forced_date_h = 0.985f* forced_h;
					}
					if ( theme_.getArray(i).containsKey("w") == true ) {
						String s = theme_.getArray(i).getString("w") ;
						mRenderer.analogClock.forced_date_w = Float.parseFloat(s);
					}
				}else if ( type.equals("hijriType") ) {
					if ( theme_.getArray(i).containsKey("x") == true ) {
						String s = theme_.getArray(i).getString("x") ;
						mRenderer.analogClock.forced_hijri_x = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("text_align") == true ) {
						String s = theme_.getArray(i).getString("text_align") ;
						int align_type = 0;
						if ( s.equals("center") ) {
							align_type = 1;
						}else if ( s.equals("right") ) {
							align_type = 2;
						}
						mRenderer.analogClock.forced_hijri_align_type = align_type;
					}
					if ( theme_.getArray(i).containsKey("h") == true ) {
						String s = theme_.getArray(i).getString("h") ;
						mRenderer.analogClock.forced_hijri_h = Float.parseFloat(s);
					}
					if ( theme_.getArray(i).containsKey("y") == true ) {
						String s = theme_.getArray(i).getString("y") ;
						float forced_h = mRenderer.analogClock.forced_hijri_h;
						mRenderer.analogClock.forced_hijri_y = 1.0f - Float.parseFloat(s) + (0.015f*forced_h/2.0f);
						mRenderer.analogClock.forced_hijri_h = 0.985f* forced_h;
					}
					if ( theme_.getArray(i).containsKey("w") == true ) {
						String s = theme_.getArray(i).getString("w") ;
						mRenderer.analogClock.forced_hijri_w = Float.parseFloat(s);
					}
				}
			}
		}
	}

	/**
	 * Returns the backgnd_type to look for in the theme list and advances the stored rotation
	 * index for that slot. Slot 0 prefers enabled entries marked specific; the other slots use a
	 * two-digit counter.
	 */
	private String get_theme_id(int id, MixedArray theme_ ) {
		if ( 0 == id ) {
			// Enabled entries with specific == 1 and a backgnd_type are collected in list order;
			// when there are none, slot 0 falls through to the counter logic below.
			JSONArray specific_themes = new JSONArray();
			for ( int i = 0; i < theme_.size(); i++ ) {
				if ( theme_.getArray(i).containsKey("enable") == true && theme_.getArray(i).getString("enable").equals("1") ) {
					if ( theme_.getArray(i).containsKey("specific") == true  ) {
						if ( theme_.getArray(i).getInt("specific") == 1 ) {
							if ( theme_.getArray(i).containsKey("backgnd_type") == true  ) {
								try {
									JSONObject entry = new JSONObject();
									entry.put("backgnd_type", theme_.getArray(i).getString("backgnd_type"));
									specific_themes.put(entry);
								} catch (JSONException e) {
								}
							}
						}
					}
					
				}
				
			}
			if ( specific_themes.length() > 0 ) {
				try {
					int theme_id_i = mRenderer.theme_list(0);
					// The stored index wraps to 0 past the end and the next index is saved.
					// Example: with 3 specific entries and stored index 3, the first entry is
					// returned and 1 is saved.
					if ( theme_id_i >= specific_themes.length() )
						theme_id_i = 0;
					String idd = specific_themes.getJSONObject(theme_id_i).optString("backgnd_type") ;
					mRenderer.theme_list(0,theme_id_i+1);
					Log.d(tag,"get_theme_id: index:"+id+" total:"+specific_themes.length()+" specific:1 "+" idd:"+idd);
					return idd;
				} catch (JSONException e) {
				}
			}
		}
		
		int theme_id_i = 0;
		String theme_id = "";
		
		if ( id < mRenderer.max_theme() ) {
			theme_id_i = mRenderer.theme_list(id);
			// The current value is returned and the next one saved, wrapping from max_theme back
			// to 1. Example: stored 7 returns "07"; with rotation on, 8 is saved.
			theme_id = String.format("%02d",theme_id_i);
			if ( mRenderer.rotating_theme() == true ) {
				theme_id_i = theme_id_i+1;
				if ( theme_id_i > mRenderer.max_theme() )
					theme_id_i = 1;
				
				mRenderer.theme_list(id,theme_id_i);
			}
		}else {
			// A slot at or beyond max_theme always resolves to "01" without touching the rotation
			// state.
			theme_id = "01";
		}
		Log.d(tag,"get_theme_id:"+theme_id+" index:"+id);
		return theme_id;
	}
	
	/**
	 * Finds the theme entry for this mode and returns its file, images and id. An empty afile
	 * means no theme applies: no stored params, no enabled matching entry, or the entry's file is
	 * missing.
	 */
	private BackimgParams get_theme_file(int mode_) {
		BackimgParams backimg = new BackimgParams();
		
		backimg.afile = "";
		String s = mRenderer.mOpenHelper.get_meta_data("solat_params","backgnd_params");
		if ( s.length() > 0 ) {
			// The stored params are a PHP-serialized array, unpacked with Pherialize into indexed
			// entries.
			MixedArray theme_ = Pherialize.unserialize(s).toArray();

			String theme_id = "01";
			// Each listed mode reads its own rotation slot; any other mode keeps "01".
			switch ( mode_ ) {
			case GLSignage.NORMAL_BACKGND:
			case 402:
			case 403:
						theme_id = get_theme_id(0,theme_);
						break;
			case 397:
						theme_id = get_theme_id(1,theme_);
						break;
			case 398:
						theme_id = get_theme_id(2,theme_);
						break;
			case 404:
						theme_id = get_theme_id(3,theme_);
						break;
			case 418:
						theme_id = get_theme_id(4,theme_);
						break;
			case 407:
						theme_id = get_theme_id(5,theme_);
						break;
			}
			
			for ( int i = 0; i < theme_.size(); i++ ) {
				boolean selected = false;
				
				if ( theme_.getArray(i).containsKey("enable") == true && theme_.getArray(i).getString("enable").equals("1") ) {
					if ( theme_.getArray(i).containsKey("backgnd_type") == true  ) {
						if ( theme_.getArray(i).getString("backgnd_type").equals(theme_id) ) {
							// An entry counts as selected once its type matches, even without a
							// fileloc, and the search stops there.
							selected = true;
							if ( theme_.getArray(i).containsKey("fileloc") == true  ) {
								backimg.afile = theme_.getArray(i).getString("fileloc");
								backimg.idd = theme_id;

								File dstPath1 = BravivexApplication.get_external_path();
								File aafile;
								aafile = new File(dstPath1,"uploads"+backimg.afile);
								// A missing file clears afile and ends the search, so no later
								// entry is tried.
								if ( aafile.exists() == false ) {
									backimg.afile = "";
									break;
								}

								if ( theme_.getArray(i).containsKey("images") == true  ) {
									backimg.images  = theme_.getArray(i).getArray("images");
								} 
								if ( ( 403 == mode_ ) || ( 402 == mode_ ) ){
									backimg.theme_enabled = true;
									this.theme_enabled = true;

									if ( theme_.getArray(i).containsKey("ax") == true ) {
										float cd_h = theme_.getArray(i).getFloat("ah");
										// The box height is scaled by the screen aspect to get its
										// width, and x is the box centre. Example: screen
										// 1920x1080 with ah 0.3 gives cd_w 0.16875; ax 0.5 gives
										// cd_x 0.415625.
										float cd_w = mRenderer.mScreenHeight*cd_h/mRenderer.mScreenWidth;
										float cd_x = theme_.getArray(i).getFloat("ax");
										float cd_y = theme_.getArray(i).getFloat("ay");

										mRenderer.analogClock.cd_w = cd_w;
										mRenderer.analogClock.cd_h = cd_h;
										mRenderer.analogClock.cd_x = cd_x - cd_w/2;
										mRenderer.analogClock.cd_y = cd_y;
										mRenderer.analogClock.forced_position = true;
									}
									
									// The countdown box uses the same sizing and centring from the
									// c-prefixed keys.
									if ( theme_.getArray(i).containsKey("cx") == true ) {
										float cd_h = theme_.getArray(i).getFloat("ch");
										float cd_w = mRenderer.mScreenHeight*cd_h/mRenderer.mScreenWidth;
										float cd_x = theme_.getArray(i).getFloat("cx");
										float cd_y = theme_.getArray(i).getFloat("cy");

										mRenderer.countDownEvent.cd_w = cd_w;
										mRenderer.countDownEvent.cd_h = cd_h;
										mRenderer.countDownEvent.cd_x = cd_x - cd_w/2;
										mRenderer.countDownEvent.cd_y = cd_y;
										mRenderer.countDownEvent.forced_position = true;
									}
								}
							}
						}
					}
				}
				
				if ( selected ) {
					break;
				}
			}
		}
			
		return backimg;
	}
	/**
	 * Returns bm itself when the size already matches. Otherwise it returns a filtered scaled copy
	 * and recycles bm, so callers must not use bm afterwards. Example: 2592x1944 to 1920x1440
	 * scales both axes by about 0.741.
	 */
	private Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    
	    if ( newWidth == width && newHeight == height )
	    	return bm;
	    
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	    if ( resizedBitmap != bm )
	    	bm.recycle();
	    return resizedBitmap;
	}

	/**
	 * Divides the smaller image side by the matching requested side and rounds. Example: a
	 * 3000x2000 image gives round(2000/1944) = 1. The result can be 0 for a tall narrow image,
	 * which BitmapFactory treats like 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    if ((height > reqHeight) || (width > reqWidth)) {
	        if (width > height) {
	            return Math.round((float)height / (float)reqHeight);
	        } else {
	            return Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return 1;
	}

	/**
	 * Theme lookup result. afile is a path under "uploads" and empty when no theme applies; idd is
	 * the matched type; images holds the raw overlay and layout entries.
	 */
	private class BackimgParams {
		public String afile = "";
		public String idd = "";
		
		public boolean theme_enabled = false;
		/**
		 * Opacity of the overlay texture created in onPostExecute.
		 */
		public float alpha = 0.75f;

		MixedArray images = null;

		public BackimgParams() {
		}
	}
	
	/**
	 * Reads the serialized element list and scans it for image elements that place the countdown
	 * or the analog clock. Their design-space boxes are normalized against each element's width
	 * and height and converted to bottom-up coordinates. bmp is then made mutable if needed and
	 * the cleared layer is drawn onto it.
	 */
	protected void drawBackground(String JsonString) {
		MixedArray files = Pherialize.unserialize(JsonString).toArray();

        Bitmap myBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		for ( int i = 0; i < files.size(); i++ ) {
			String backgnd_text = "";
			String backgnd_color = "";
			if ( files.getArray(i).containsKey("text") == true  ) {
				backgnd_text = files.getArray(i).getString("text");
			}
			if ( files.getArray(i).containsKey("backgnd_color") == true  ) {
				backgnd_color = files.getArray(i).getString("backgnd_color");
			}
			// Each element carries its own design canvas size; x, y, w and h are rescaled from it
			// to bitmap pixels.
			float sw = files.getArray(i).getFloat("width");
			float sh = files.getArray(i).getFloat("height");
			float cd_x = files.getArray(i).getFloat("x");
			float x = (bmp.getWidth()*cd_x)/sw;
			float cd_y = files.getArray(i).getFloat("y");
			float y = (bmp.getHeight()*cd_y)/sh;
			float cd_w = files.getArray(i).getFloat("w");
			float cd_h = files.getArray(i).getFloat("h");
			float w = (bmp.getWidth()*cd_w)/sw;
			float h = (bmp.getHeight()*cd_h)/sh;

		    if ( files.getArray(i).containsKey("type") == true && files.getArray(i).getString("type").equals("image") ) {
		    	boolean overlay_flag = false;
		    	
		    	if ( files.getArray(i).containsKey("overlay_type") == true && files.getArray(i).getString("overlay_type").equals("count") ) {
		    		overlay_flag = true;
		    	}
		    	
				String fileloc = files.getArray(i).getString("fileloc");
				String attach_id = files.getArray(i).getString("attach_id");
				// Design boxes are measured from the top, so the bottom edge is flipped. Example:
				// sw 1920, sh 1080, x 960, y 540, w 192, h 108 give cd_x 0.5, cd_w 0.1, cd_h 0.1
				// and cd_y = 1 - (0.5 + 0.1) = 0.4.
				if ( attach_id.equals("9345") || overlay_flag ) {
					
					mRenderer.countDownEvent.cd_w = files.getArray(i).getFloat("w");
					mRenderer.countDownEvent.cd_w /= sw;
					mRenderer.countDownEvent.cd_h = files.getArray(i).getFloat("h");
					mRenderer.countDownEvent.cd_h /= sh;
					
					mRenderer.countDownEvent.cd_x = files.getArray(i).getFloat("x");
					mRenderer.countDownEvent.cd_x /= sw;
					mRenderer.countDownEvent.cd_y = files.getArray(i).getFloat("y");
					mRenderer.countDownEvent.cd_y /= sh;
					mRenderer.countDownEvent.cd_y += mRenderer.countDownEvent.cd_h;
					mRenderer.countDownEvent.cd_y = 1.0f - mRenderer.countDownEvent.cd_y;

					Log.d(tag,"drawBackground: cw_x:"+ mRenderer.countDownEvent.cd_x + " cw_y:"+mRenderer.countDownEvent.cd_y+
							" cw_w:"+mRenderer.countDownEvent.cd_w+" cw_h:"+mRenderer.countDownEvent.cd_h);
					mRenderer.countDownEvent.forced_position = true;
				}else {
					boolean clock_flag = false;
					if ( files.getArray(i).containsKey("overlay_type") == true && files.getArray(i).getString("overlay_type").equals("clock") ) {
						clock_flag = true;
					}
					// The clock box uses the same conversion; its nested images entries then go
					// through get_info for the clock, date and hijri layout.
					if ( attach_id.equals("9346") || clock_flag ) {
						
						mRenderer.analogClock.cd_w = files.getArray(i).getFloat("w");
						mRenderer.analogClock.cd_w /= sw;
						mRenderer.analogClock.cd_h = files.getArray(i).getFloat("h");
						mRenderer.analogClock.cd_h /= sh;
						
						mRenderer.analogClock.cd_x = files.getArray(i).getFloat("x");
						mRenderer.analogClock.cd_x /= sw;
						mRenderer.analogClock.cd_y = files.getArray(i).getFloat("y");
						mRenderer.analogClock.cd_y /= sh;
						mRenderer.analogClock.cd_y += mRenderer.analogClock.cd_h;
						mRenderer.analogClock.cd_y = 1.0f - mRenderer.analogClock.cd_y;

						Log.d(tag,"drawBackground: ac_x:"+mRenderer.analogClock.cd_x + " ac_y:"+mRenderer.analogClock.cd_y+
								" ac_w:"+mRenderer.analogClock.cd_w+" ac_h:"+mRenderer.analogClock.cd_h);
						mRenderer.analogClock.forced_position = true;

						if ( files.getArray(i).containsKey("images") == true  ) {
							MixedArray theme_ = files.getArray(i).getArray("images");
							get_info(theme_);
							Log.d(tag,"drawBackground: contain images:"+theme_.toString());
						}
					}
				}
		    }
		}
		// An immutable bmp is replaced by a mutable ARGB_8888 copy and the original is recycled
		// before a Canvas is created on it.
		if ( bmp.isMutable() == false ) {
			Bitmap orig = bmp;
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
			orig.recycle();
		}

		Canvas cs = new Canvas(bmp);
		cs.drawBitmap(myBitmap, 0, 0, null);
		
		myBitmap.recycle();
    }
	
	/**
	 * Draws the current surah's Arabic title, centred horizontally, at the bottom of bmp. The text
	 * box is half the bitmap width, and the font shrinks from 72 until the text height fits within
	 * a quarter of the width. A bad list or an index outside it throws JSONException, which skips
	 * the drawing silently.
	 */
	protected void drawQuranSurah() {
        String surah_list_s = BravivexApplication.getQuranDB(mRenderer.mContext ).get_meta_data("quranic", "sura_list");
		if ( surah_list_s.length() > 0 ) {
            try {
				mRenderer.sura_list = new JSONArray(surah_list_s);
				// quranPluginsuraID is 1-based, so it is shifted down by one to index sura_list.
				JSONObject surah_struct = mRenderer.sura_list.getJSONObject(mRenderer.quranPluginsuraID()-1);

		        // Example: a 1920-wide bmp gives a 960-wide text box, a 952-pixel layout width and
		        // a 480-pixel height limit.
		        int canvaswidth = bmp.getWidth();
		        canvaswidth /= 2;
            
		        int heightII = canvaswidth;
		        heightII /= 2;
            
                Typeface uthmantypeface = Typeface.createFromAsset(context.getResources().getAssets(),"Fonts/UthmanicHafs1.otf");
                TextPaint ItextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                ItextPaint.setTypeface(uthmantypeface);
                ItextPaint.setColor(Color.WHITE);
                ItextPaint.setTextSize(72);
                ItextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));

		        TextPaint NameTitletextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		        NameTitletextPaint.setColor(Color.WHITE);
		        NameTitletextPaint.setTextSize(32);
		        NameTitletextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));

                String arabic_text = surah_struct.optString("arabic_text");
		        
		        StaticLayout aayalayout =  new StaticLayout(arabic_text,ItextPaint,canvaswidth-8, Layout.Alignment.ALIGN_CENTER,1.0f,0.0f,false);

                int heightI = aayalayout.getHeight();
                
                int ts = 72;
                
                // shrink the text until its height fits into a quarter of the image width
                while ( heightI > heightII ) {
                    ts--;
                    TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                    textPaint.setTypeface(uthmantypeface);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
                    textPaint.setTextSize(ts);
                    aayalayout =  new StaticLayout(arabic_text,textPaint,canvaswidth-8, Layout.Alignment.ALIGN_CENTER,1.0f,0.0f,true);
                	heightI = aayalayout.getHeight();
                }
                
                // Adds 2 pixels of margin on each side vertically, matching the translate(2,2)
                // before drawing.
                heightI += 4;
                Bitmap myBitmap = Bitmap.createBitmap(canvaswidth, heightI, Bitmap.Config.ARGB_4444);
                Canvas text_canvas = new Canvas(myBitmap);

		        text_canvas.save();
		        text_canvas.translate(2,2);
		        aayalayout.draw(text_canvas);
		        text_canvas.restore();

		        if ( bmp.isMutable() == false ) {
		        	Bitmap orig = bmp;
		        	bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		        	orig.recycle();
		        }
		        Canvas cs = new Canvas(bmp);
		        // The bottom of the text bitmap sits on the bottom edge of bmp.
		        float y = bmp.getHeight() - heightI;
			    cs.drawBitmap(myBitmap, (bmp.getWidth()/2.0f) - (myBitmap.getWidth()/2.0f), y, null);
		        myBitmap.recycle();
			} catch (JSONException e) {
			}	        
		}
    }
	
	/**
	 * Runs on the AsyncTask worker thread and returns bmp for onPostExecute; when init prepared no
	 * bitmap, every drawing step is skipped and null is returned.
	 */
	@Override
	protected Bitmap doInBackground(Void... aParams) {
		mRenderer.set_back_step =127;
		if ( bmp != null ) {
			// Without an enabled theme, forced positions are cleared before drawBackground runs,
			// so any positions it sets survive.
			if ( this.theme_enabled == false ) {
				mRenderer.countDownEvent.forced_position = false;
				mRenderer.analogClock.forced_position = false;
			}
			mRenderer.set_back_step =128;
			if ( solat_params.length() > 0 ) {
				drawBackground(solat_params);
			}
			mRenderer.set_back_step =129;
			if ( mRenderer.play_quran_mode() == true ) {
				drawQuranSurah();
			}
		}
		mRenderer.set_back_step =30;
		return bmp;
	}
	
	/**
	 * Stretches the bitmap to exactly the wanted size with separate x and y factors and filtering.
	 * Example: 1000x500 to 1920x1080 uses sx 1.92 and scale 2.16, making centerY 0.
	 */
	Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();

		Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
		Canvas background = new Canvas(output);

		float centerX = 0.0f;
		
		float scale = wantedHeight / height;
		float sx = wantedWidth / width;
		
		float centerY = (wantedHeight - height * scale) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(centerX, centerY);
		matrix.preScale(sx, scale);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		background.drawBitmap(bitmap, matrix, paint);
		
		return output;
	}

	/**
	 * Runs on the UI thread after doInBackground. It sets the source rectangle of bmp for the
	 * screen aspect, queues the background and overlay textures, then starts the work that follows
	 * each mode.
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);

		int z_order = -4;

		mRenderer.set_back_step =131;
		if ( this.mode == 404 )  {
			if ( mRenderer.forced_mode ) {
			}
		}

		if ( bmp != null ) {

			float w = bmp.getWidth();
			float h = bmp.getHeight();
			
			// The full bitmap size is stored first; the layoutPlugin calls below publish the
			// cropped values.
			mRenderer.layoutCore.backgnd_w = w;
			mRenderer.layoutCore.backgnd_h = h;
			mRenderer.layoutCore.backgnd_x = 0;
			mRenderer.layoutCore.backgnd_y = 0;
			
			float sx = 0,sy = 0;
			if ( mRenderer.mScreenWidth >= mRenderer.mScreenHeight ) {
				// Landscape or square screen. The source rectangle is recentred unless
				// top_left_zero_offset keeps it at the top-left; with stretchBackgnd and no zoom,
				// the whole image is used.
				float ratio = mRenderer.mScreenWidth / mRenderer.mScreenHeight;
				float ratioi = w/h;
				
				if ( mRenderer.layoutCore.zoomInToAspectRatio ) {
					// Example: a 1440x1080 image on a 1920x1080 screen gives w = 1920 and sx =
					// (1440 - 1920) / 2 = -240.
					if ( ratioi < ratio ) {
						w = h * ratio;
						
						if ( mRenderer.layoutCore.top_left_zero_offset == false )  {
							sx = (bmp.getWidth() - w) / 2;
						}
					}else {
						h = w / ratio;
						
						if ( mRenderer.layoutCore.top_left_zero_offset == false ) {
							sy = (bmp.getHeight() - h) / 2;
						}
					}
				}else {
					if ( mRenderer.layoutCore.stretchBackgnd == false ) {
						// Example: a 1440x1080 image on a 1920x1080 screen gives h = 810 and sy =
						// 135, so a centred band fills the screen.
						if ( ratioi < ratio ) {
							h = w / ratio;
							if ( mRenderer.layoutCore.top_left_zero_offset == false ) {
								sy = (bmp.getHeight() - h) / 2;
							}
						}else {
							w = h * ratio;
							if ( mRenderer.layoutCore.top_left_zero_offset == false ) {
								sx = (bmp.getWidth() - w) / 2;
							}
						}
					}
				}

				Log.d(tag,"aspect-ratio:"+ratioi+" ratio:"+ratio+" x:"+sx+" y:"+sy+" w:"+w+" h:"+h+" ratio:"+w/h);

				mRenderer.layoutPlugin(GLSignageBase.backgnd_w,w);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_h,h);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_x,sx);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_y,sy);
			}else if ( mRenderer.mScreenWidth < mRenderer.mScreenHeight ) {
				// Portrait screen: the full height is kept and the width cut around the centre.
				// Example: a 1920x1080 image on a 1080x1920 screen gives w = 607.5 and sx =
				// 656.25.
				float ratio = mRenderer.mScreenWidth / mRenderer.mScreenHeight;
				sy = 0;
				
				w = (h * ratio);
				sx = (bmp.getWidth() - w) / 2;
				mRenderer.layoutPlugin(GLSignageBase.backgnd_w,w);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_h,h);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_x,sx);
				mRenderer.layoutPlugin(GLSignageBase.backgnd_y,sy);
				
			}

			// The background texture maps the source rectangle onto the full 0..1 destination at
			// z_order -4. It is added hidden under "backgnd_seed", the key init checks on later
			// runs.
			BitmapTexture bmp3d = new BitmapTexture(null,"");
			bmp3d.bmp = bmp;
			bmp3d.reinit = false;
			bmp3d.s_x = sx;
			bmp3d.s_y = sy;
			bmp3d.s_w = w;
			bmp3d.s_h = h;
			bmp3d.x = 0;
			bmp3d.y = 0;
			bmp3d.w =  1.0f;
			bmp3d.h =  1.0f;
			bmp3d.color = new float[] {1.0f,1.0f,1.0f,1.0f};
			bmp3d.mode = 5;
			bmp3d.texture_index = 0;
			bmp3d.resource_file = false;
			bmp3d.filename = "backgnd";
			mRenderer._mutex.lock();
			bmp3d.ServiceID = "backgnd_seed";
			bmp3d.z_order = z_order;
			bmp3d.visible = false;
			bmp3d.texture_index = 1;
			mRenderer.bitmap_list.add(bmp3d);
			mRenderer._mutex.unlock();
			mRenderer.set_back_step =32;
			// Called after the texture is queued, with the possibly substituted mode and
			// content_hide from init.
			mRenderer.layoutCore.__set_background(this.mode,false,this.content_hide,true);
			
			mRenderer.set_back_step =33;
			if ( overlay_bmp != null ) {
				// The overlay goes under "backgnd_overlay_seed", which the next init removes. It
				// sits two layers above the background, is visible, and uses the theme alpha.
				BitmapTexture bmp2d = new BitmapTexture(null,"");
				bmp2d.bmp = overlay_bmp;
				bmp2d.reinit = false;
				bmp2d.s_x = 0;
				bmp2d.s_y = 0;
				bmp2d.s_w = overlay_bmp.getWidth();
				bmp2d.s_h = overlay_bmp.getHeight();
				bmp2d.x = 0;
				bmp2d.y = 0;
				bmp2d.w =  1.0f;
				bmp2d.h =  1.0f;
				bmp2d.color = new float[] {1.0f,1.0f,1.0f,backimg.alpha};
				bmp2d.mode = 5;
				bmp2d.texture_index = 0;
				bmp2d.resource_file = false;
				bmp2d.filename = "backgnd_overlay";
				mRenderer._mutex.lock();
				bmp2d.ServiceID = "backgnd_overlay_seed";
				bmp2d.z_order = z_order+2;
				bmp2d.visible = true;
				mRenderer.bitmap_list.add(bmp2d);
				mRenderer._mutex.unlock();
			}
		}

		mRenderer.set_back_step =34;
		String pExe = "pExe:";
		// Follow-up work is chosen by the final mode. Modes not listed here only get the flag
		// reset below.
		switch ( this.mode ) {
		case 0:
		case 401:
			mRenderer.scrollCore.get_random_scroll_text(true);
			break;
		case 407:
				// A banner starts only when jso is present; its overlay is used only when
				// overlay_enabled is set. A JSONException while parsing "details" skips the whole
				// banner.
				if ( jso != null ) {
					mRenderer.set_back_step =40;
					boolean overlay_enabled = jso.optBoolean("overlay_enabled");
					boolean rect_ = jso.optBoolean("rect",false);
					double ar = jso.optDouble("aspect_ratio",1.77778);
					
					String overlay_file = "";
					JSONObject overlay_json = null;
					try {
						if ( overlay_enabled ) {
							overlay_file = jso.optString("overlay");
							overlay_json = new JSONObject(jso.optString("details"));
						}

						SetBannerTask banner = new SetBannerTask(mRenderer,jso.optString("file"),overlay_file,overlay_json,jso.optInt("duration"),407, rect_, (float)ar );
						banner.execute();
					} catch (JSONException e) {
					}
				}
				mRenderer.set_back_step =60;
			break;
		case 402:
			// Scroll text is requested in all three branches. Content is queried with 125 unless
			// live input is on and video_as_live is off; then 136 is used, and only while sp_array
			// is null.
			boolean scroll = true;
			if ( mRenderer.live_input == false ) {
				scroll = true;
				mRenderer.contentCore.queryContent(pExe,125);
			}else if ( mRenderer.video_as_live == false ) {
				scroll = false;
					
				if ( mRenderer.specialistCore.sp_array == null ) {
					mRenderer.contentCore.queryContent(pExe,136);
				}
				mRenderer.scrollCore.get_random_scroll_text(true);
			} else {
				scroll = true;
				mRenderer.contentCore.queryContent(pExe,125);
			}
			mRenderer.set_back_step =100;

			if ( scroll )
				mRenderer.scrollCore.get_random_scroll_text(true);
			break;
		case 403:
			// With content enabled, 126 is used unless live input with video_as_live is on, which
			// uses 125. Scroll text is requested either way.
			if ( mRenderer.disable_content == false ) {
				if ( mRenderer.live_input == false ) {
					pExe = "pExe: disable_content:false !live_input: mode:"+this.mode;
					mRenderer.contentCore.queryContent(pExe,126);
				}else if ( mRenderer.video_as_live ) {
					pExe = "pExe: disable_content:false video_as_live: mode+"+this.mode;
					mRenderer.contentCore.queryContent(pExe,125);
				}else {
					pExe = "pExe: disable_content:false mode:"+this.mode;
					mRenderer.contentCore.queryContent(pExe,126);
				}
			}
			mRenderer.scrollCore.get_random_scroll_text(true);
			break;
		case 398:
		case 399:
				// Textures are cleared and scroll text refreshed only when global_time is off.
				if ( mRenderer.global_time == false ) {
					mRenderer.clear_texture();
					mRenderer.scrollCore.get_random_scroll_text(true);
				}
			break;
		}
		
		mRenderer.set_back_step =200;
		// The in-progress flag is cleared last, after all follow-up work has been started.
		mRenderer.layoutCore.setting_back_in_progress = false;
		Log.d(tag,pExe+" screenmode:"+mRenderer.video_full_screen_mode + " mode:"+mode+" setting_back_in_progress:"+mRenderer.layoutCore.setting_back_in_progress);
	}
}
