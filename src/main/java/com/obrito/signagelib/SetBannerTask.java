/*
 * Loads one banner image from external storage, can paint event details described by a
 * PHP-serialized layout onto it, and hands the result to the shared renderer as textures. The
 * constructor decodes the file at a sample size chosen from the renderer's screen size and layout
 * mode, so the bitmap already exists before execute is called; a file that fails to decode is
 * deleted. doInBackground draws text fields, speaker and item images and a cancel badge onto a
 * transparent layer the size of the banner, merges that layer into the banner and may round its
 * corners. onPostExecute, on the main thread, swaps the banner and fade ids, sets durations and
 * adds hidden and visible BitmapTexture entries to the renderer's bitmap_list under its mutex, or
 * advances the banner index when the file is gone. All three stages read or write public fields of
 * the one GLSignageBase renderer passed in.
 */
package com.obrito.signagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;

import org.json.JSONObject;

/**
 * AsyncTask with no parameters and no progress, producing a Bitmap. AsyncTask rejects a second
 * execute, so each instance serves one banner load, and its protected fields carry state from the
 * constructor through doInBackground to onPostExecute.
 */
public class SetBannerTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Path relative to the external storage directory; it is also the filename given to both
     * banner BitmapTexture entries.
     */
    protected String filename = "";
    protected String overlayfile= "";
    /**
     * Display time handed to the renderer; onPostExecute multiplies it by 1000 before storing it.
     */
    protected int duration=0;
	/**
	 * Compared with 407 in onPostExecute: only that id triggers the scroll-text call or advances
	 * the banner index when the file is missing.
	 */
	protected int id=0;
	/**
	 * Decoded in the constructor as a mutable bitmap, drawn into in place by doInBackground and
	 * returned as the task result; stays null if the file is missing, fails to decode or runs out
	 * of memory.
	 */
	protected Bitmap bmp=null;
	/**
	 * Transparent layer for event graphics; created in doInBackground, merged into bmp, then
	 * recycled and reset to null.
	 */
	protected Bitmap bmp2=null;
	/**
	 * Resolved in the constructor; onPostExecute checks it again, so a file deleted after a failed
	 * decode sends the task down the missing-file path.
	 */
	protected File file=null;
	/**
	 * Pixel size of the final banner, filled at the end of doInBackground and used as the source
	 * rectangle of the texture; both stay 0 when there is no bitmap.
	 */
	protected float width=0.0f;
	protected float height=0.0f;
	/**
	 * The constructor always overwrites this default; onPostExecute copies it into
	 * bannerCore.aspect_ratio after saving the previous value as the fade-out ratio.
	 */
	protected float aspect_ratio=1.7778f;
	/**
	 * Event metadata; only an "event_location" key turns on overlay drawing, and "frequence_type",
	 * "event_name" and "event_desc" feed the drawn text.
	 */
	protected JSONObject details=null;

	/**
	 * Copied to the renderer's brect flag when the banner is registered.
	 */
	protected boolean brect=false;
	private final String tag="setBannerTask";
    /**
     * Shared renderer whose screen size, layout fractions, mode flags, mutex and texture lists
     * drive every stage of the task.
     */
    public GLSignageBase mRenderer=null;

    /**
     * Does the file decode here rather than in doInBackground, so it runs on whichever thread
     * constructs the task and bmp is set before execute. Besides the fields, it writes
     * mRenderer.hd_pixel and may set mRenderer.need_restart.
     */
    public SetBannerTask(GLSignageBase Renderer, final String url2load,final String drawfile,JSONObject det, int duration,int m_id,boolean brect,float aspect) {
        mRenderer= Renderer;
        filename = url2load;
		details=det;
		this.duration= duration;
		overlayfile=drawfile;
		this.brect=brect;
		this.aspect_ratio=aspect;
		id=m_id;

        // The banner path is the external storage directory joined with filename; nothing in the
        // constructor happens beyond logging if that file is absent.
        File dir = BravivexApplication.get_external_path();
        file = new File(dir, filename);
        Log.d(tag,"load file"+file.getAbsolutePath());
		if(file.exists()){
			Log.d(tag,"load file:"+file.getAbsolutePath()+" exist");
			BitmapFactory.Options options = null;
			try {
				options = new BitmapFactory.Options();
				// The first decode only fills outWidth and outHeight without allocating pixels,
				// giving the image ratio needed to pick a target size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options); // get params
				// A mutable bitmap is required because doInBackground later wraps bmp in a Canvas
				// to merge the overlay and Canvas refuses immutable bitmaps.
				options.inMutable = true;
				float ratio=(float)options.outWidth/(float)options.outHeight;
				Log.d(tag,"0.0. ratio:"+ratio+" ww:"+options.outWidth+" hh:"+options.outHeight);
				// Side effect on the renderer: the reference width becomes 1080 in effective
				// portrait mode and 1920 otherwise, whether or not the decode succeeds.
				if(mRenderer.effective_portrait_mode){
					mRenderer.hd_pixel=1080.0f;
				}
				else {
					mRenderer.hd_pixel=1920.0f;
				}
				// Example: a 1280 by 720 landscape screen gives real_scale 1.5, real_width 1920
				// and real_height 1080; these three values are only logged.
				float real_scale=mRenderer.hd_pixel/mRenderer.mScreenWidth;
				float real_width=mRenderer.mScreenWidth*real_scale;
				float real_height=mRenderer.mScreenHeight*real_scale;
				Log.d(tag,"real_scale:"+real_scale+" real_width:"+real_width+" real_height:"+real_height);

				int w=0;
				int h=0;
				// In reduced or square mode the target is the content rectangle, given as
				// fractions of the screen, shrunk along one axis so it matches the image ratio.
				if(mRenderer.reduced_mode||mRenderer.square_mode){
					// Pixel aspect of the content area. Example: screen 1920 by 1080 with
					// rcontent_w and rcontent_h both 0.75 gives 1440 / 810, about 1.778.
					float content_ratio=(mRenderer.mScreenWidth*mRenderer.layoutCore.rcontent_w)/(mRenderer.mScreenHeight*mRenderer.layoutCore.rcontent_h);
					float hh=mRenderer.layoutCore.rcontent_h;
					float ww=mRenderer.layoutCore.rcontent_w;
					// When all four renderer checks hold, the image is fitted into the left panel
					// (left_w by left_h) instead of the content rectangle, using the same
					// width-or-height rule as below.
					if(mRenderer.show_banner_small_when_play_quran()&&mRenderer.play_quran_mode()&&mRenderer.square_mode&&mRenderer.show_banner_when_play_quran()) {
						content_ratio=(mRenderer.mScreenWidth*mRenderer.layoutCore.left_w)/(mRenderer.mScreenHeight*mRenderer.layoutCore.left_h);
						hh=mRenderer.layoutCore.left_h;
						ww=mRenderer.layoutCore.left_w;
						// An image wider than the panel keeps the full panel width and gets a
						// smaller height fraction; a taller one keeps the height and gets a
						// smaller width fraction.
						if(ratio>content_ratio){
							hh=(mRenderer.layoutCore.left_w*mRenderer.mScreenWidth)/(mRenderer.mScreenHeight*ratio);
						}
						else{
							ww=(ratio*mRenderer.layoutCore.left_h*mRenderer.mScreenHeight)/mRenderer.mScreenWidth;
						}
					}
					else{
						// Example with the 1.778 content area above: an image of ratio 2.0 keeps
						// ww 0.75 and gets hh = 0.75*1920/(1080*2), about 0.667, so 1440 by 720;
						// ratio 1.5 keeps hh and gets ww = 1.5*0.75*1080/1920, about 0.633, so
						// 1215 by 810.
						if(ratio>content_ratio){
							hh=(mRenderer.layoutCore.rcontent_w*mRenderer.mScreenWidth)/(mRenderer.mScreenHeight*ratio);
						}
						else{
							ww=(ratio*mRenderer.layoutCore.rcontent_h*mRenderer.mScreenHeight)/mRenderer.mScreenWidth;
						}
					}
					// Fractions become pixel bounds; the int casts truncate, so a height of 719.9
					// becomes 719.
					w=(int)(mRenderer.mScreenWidth*ww);
					h=(int)(mRenderer.mScreenHeight*hh);
					// For a floating live video shown as live in portrait, the fit is discarded:
					// the target spans the whole screen width with the height taken from the image
					// ratio.
					if(mRenderer.effective_portrait_mode&&mRenderer.live_input&&mRenderer.video_as_live&&mRenderer.float_enabled){
						w=(int)mRenderer.mScreenWidth;
						h=(int)(mRenderer.mScreenWidth/ratio);
					}
					Log.d(tag,"0.1 ratio:"+ratio+" ww:"+ww+" hh:"+hh+" width:"+ww*mRenderer.mScreenWidth+" height:"+hh*mRenderer.mScreenHeight);
				}
				else {
					// Outside reduced and square mode the image is fitted to the full screen:
					// portrait or square screens fix the width, landscape screens fix the height.
					// Example: on 1920 by 1080 an image of ratio 1.5 targets 1620 by 1080; on 1080
					// by 1920 the same image targets 1080 by 720.
					if (mRenderer.mScreenWidth / mRenderer.mScreenHeight <= 1.0f) {
						w = (int) (mRenderer.mScreenWidth);
						h = (int) (mRenderer.mScreenWidth / ratio);
					} else {
						h = (int) (mRenderer.mScreenHeight);
						w = (int) (mRenderer.mScreenHeight * ratio);
					}
				}

				Log.d(tag,"www:"+w+" hhh:"+h);
				// The target size only picks the subsampling factor; the decoded bitmap keeps the
				// image ratio and is not resized to exactly w by h.
				options.inSampleSize = calculateInSampleSize(options, w, h);

				options.inJustDecodeBounds = false;
				// Second decode with the same options, now returning pixels, subsampled and
				// mutable.
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options); // get scaled bitmap

				if(bmp!=null) {
					Log.d(tag, "ow:" + bmp.getWidth() + " oh:" + bmp.getHeight() + " resize: www:" + w + "=>w:" + bmp.getWidth() + " hhh:" + h + "=>h:" + bmp.getHeight());
				}
				else{
					// An unreadable file is removed, so the existence check in onPostExecute fails
					// and, for id 407, the banner sequence moves past it.
					file.delete();
				}
			} catch (OutOfMemoryError e) {
				bmp = null;
				if(mRenderer.auto_restart)
					mRenderer.need_restart=true;
				Log.d(tag, e.getMessage());
			}

			Log.d(tag,"load file:"+file.getAbsolutePath()+" done");

        }
    }

	/**
	 * Picks an integer subsampling factor from the bounds-only decode. Only downscaling happens:
	 * when the image is within both limits the factor stays 1. Otherwise the shorter image side is
	 * divided by the matching limit and rounded, so the shorter side ends near its limit and the
	 * longer side may exceed its own. Example: 4000 by 3000 against 1620 by 1080 gives
	 * round(3000/1080) = 3, and BitmapFactory rounds that down to a power of two, decoding at 2000
	 * by 1500.
	 */
	int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		// Raw height and width of image
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		// The result can round to 0, for instance 3000 by 500 against 1920 by 1080 gives
		// round(0.46) = 0; BitmapFactory treats any value below 1 as 1.
		if (height > maxHeight || width > maxWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) maxHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) maxWidth);
			}
		}
		return inSampleSize;
	}

    @Override
    protected Bitmap doInBackground(Void... arg0) {
		boolean overlay = false;
		if(bmp!=null) {
			float ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
			Log.d(tag, "0. ratio:" + ratio + " ww:" + bmp.getWidth() + " hh:" + bmp.getHeight());
			final float screen_ww = mRenderer.mScreenWidth;
			final float screen_hh = mRenderer.mScreenHeight;
			final float content_ratio = (mRenderer.mScreenWidth * mRenderer.layoutCore.rcontent_w) / (mRenderer.mScreenHeight * mRenderer.layoutCore.rcontent_h);
			Log.d(tag, "1. ratio:" + ratio + " ww:" + bmp.getWidth() + " hh:" + bmp.getHeight() + " content_ratio:" + content_ratio + " ww:" + mRenderer.mScreenWidth * mRenderer.layoutCore.rcontent_w + " hh:" + mRenderer.mScreenHeight * mRenderer.layoutCore.rcontent_h);
			// Event drawing needs both a details object and its "event_location" key, which holds
			// a PHP-serialized array describing what to draw and where.
			if (details != null && details.has("event_location")) {
				String frequency = "";
				// frequency stays empty unless given, so the "DAY" checks used for row heights
				// below are false by default.
				if (details.has("frequence_type"))
					frequency = details.optString("frequence_type");
				String event_name=details.optString("event_name");
				String event_desc=details.optString("event_desc");
				Log.d(tag, "event_name:" + event_name + " event_desc:" + event_desc);
				// Keys of the resulting MixedArray hold event values ("event_date", "masa",
				// "hari", "tarikh", "cancel", ...) and layout sub-arrays ("values", "speakers",
				// "items").
				MixedArray array = Pherialize.unserialize(details.optString("event_location")).toArray();
				if (array != null) {
					// Only the exact string "1" enables the event fields; any other value, or no
					// key, draws just the optional cancel badge and the items.
					if (array.containsKey("overlay")&&array.getString("overlay").equals("1")) {
						overlay = true;
					}

					Log.d(tag, "event_name:" + event_name + " event_desc:" + event_desc + " overlay:" + overlay + " details:" + details.toString());
					// overlay layer, drawn transparently and merged into the banner at the end
					bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
					Log.d(tag, "2. ratio:" + (float) bmp2.getWidth() / (float) bmp2.getHeight() + " ww:" + +bmp2.getWidth() + " hh:" + bmp2.getHeight());
					// Each layout element stores its coordinates in a design space of its own
					// "width" by "height"; these pixel sizes are the targets those coordinates are
					// scaled to.
					float real_ww = (float) bmp2.getWidth();
					float real_hh = (float) bmp2.getHeight();
					Log.d(tag, "ratio:" + real_ww / real_hh + " real_hh:" + real_ww + " real_ww:" + real_hh);
					Canvas gCanvas = new Canvas(bmp2);
					// Clearing with CLEAR mode makes every pixel fully transparent, so areas with
					// nothing drawn leave the banner untouched after the merge.
					gCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					if (overlay) { // event
						String title="";
						String text="";
						// title comes from the top-level "event_date" value and is what the
						// event_date element draws in its default style.
						if (array.containsKey("event_date")) {
							title = array.getString("event_date");
						}		
						// "values" maps element names (speaker_image, speaker_name, event_name,
						// event_desc, event_date) to their layout boxes and style flags; elements
						// without an entry are not drawn.
						if (array.containsKey("values")) {
							MixedArray values_array = array.getArray("values");
							// Only the first speaker is used: its name becomes text for the
							// speaker_name element and its "fileloc" points to the portrait image.
							if (array.containsKey("speakers")) {
								MixedArray speakers_array = array.getArray("speakers");
								int length = speakers_array.size();
								if (length > 0) {
									text = speakers_array.getArray(0).getString("speaker_name");
									if (speakers_array.getArray(0).containsKey("fileloc")) {
										String fileloc = speakers_array.getArray(0).getString("fileloc");
										File dir = BravivexApplication.get_external_path();
										// Images live under the external directory at "uploads"
										// plus fileloc, so fileloc is expected to begin with a
										// path separator.
										File speaker_image = new File(dir, "uploads" + fileloc);
										if (speaker_image.exists()) {
											if (values_array.containsKey("speaker_image")) {
												MixedArray speaker_image_array = values_array.getArray("speaker_image");

												// Design coordinates map to bitmap pixels by the
												// ratio of bitmap size to design size. Example:
												// design 1920 by 1080 on a 960 by 540 banner halves
												// everything, so x 300 becomes 150 and w 400 becomes
												// 200.
												float asset_ww = speaker_image_array.getFloat("width");
												float asset_hh = speaker_image_array.getFloat("height");
												float rc_x = speaker_image_array.getFloat("x") * real_ww / asset_ww;
												float rc_y = speaker_image_array.getFloat("y") * real_hh / asset_hh;
												float rc_w = speaker_image_array.getFloat("w");
												float rc_h = speaker_image_array.getFloat("h");
												rc_w = rc_w * real_ww / asset_ww;
												rc_h = rc_h * real_hh / asset_hh;
												Bitmap outBitmap = null;
												boolean bsquare = false;
												// "square" must be exactly "1" to select the
												// rectangular style; "visible" hides the image only
												// when it is exactly "0".
												if (speaker_image_array.containsKey("square"))
													bsquare = speaker_image_array.getString("square").equals("1");
												boolean bvisible = true;
												if (speaker_image_array.containsKey("visible"))
													bvisible = !speaker_image_array.getString("visible").equals("0");
												if (bvisible) {
														Bitmap img = BitmapFactory.decodeFile(speaker_image.getAbsolutePath());
														if (img != null) {

															// Non-square images go through getCirclularBitmap
															// with rc_w as the size argument; square ones are
															// first resized to the full box and then given
															// radius-3 corners.
															if (!bsquare) {
																outBitmap = GLClockDesign.getCirclularBitmap(img, (int) rc_w);
															} else {
																img = getResizedBitmap2(img, (int) rc_w, (int) rc_h);
																outBitmap = GLClockDesign.getRoundedCornerBitmap(img, 3);

																// getResizedBitmap2 has already recycled the
																// original when it produced a new bitmap, so this
																// releases the resized copy once the rounded version
																// exists.
																img.recycle();
															}


															if (outBitmap != null) {
																Log.d(tag, speaker_image.getAbsolutePath() + " exist!");
																Paint paint1 = new Paint();

																paint1.setAntiAlias(true);
																paint1.setFilterBitmap(true);
																gCanvas.drawBitmap(outBitmap, rc_x, rc_y, paint1);
																// Drawing copies the pixels into bmp2, so the
																// rounded image can be released at once.
																outBitmap.recycle();
															}
														}
														else{
															// An existing but undecodable portrait file is
															// deleted.
															speaker_image.delete();
														}

												}

											}
										}
									}
									// The speaker name is drawn only inside the non-empty speakers
									// branch, using the first speaker's name.
									if (values_array.containsKey("speaker_name")) {
										MixedArray speaker_name_array = values_array.getArray("speaker_name");

										float asset_ww = speaker_name_array.getFloat("width");
										float asset_hh = speaker_name_array.getFloat("height");
										float rc_x = speaker_name_array.getFloat("x") * real_ww / asset_ww;
										float rc_y = speaker_name_array.getFloat("y") * real_hh / asset_hh;
										float rc_w = speaker_name_array.getFloat("w");
										float rc_h = speaker_name_array.getFloat("h");
										rc_w = rc_w * real_ww / asset_ww;
										rc_h = rc_h * real_hh / asset_hh;

										// This all-zero colour string marks "no background"; any
										// other value draws the same fixed grey box below, not the
										// given colour.
										String bk_color = "#00000000";
										if (speaker_name_array.containsKey("backgnd_color")) {
											bk_color = speaker_name_array.getString("backgnd_color");
										}
										boolean bvisible = true;
										if (speaker_name_array.containsKey("visible"))
											bvisible = !speaker_name_array.getString("visible").equals("0");
										if (bvisible) {
											boolean btalic = false;
											if (speaker_name_array.containsKey("italic"))
												btalic = speaker_name_array.getString("italic").equals("1");
											// Speaker names default to bold; only "bold" equal to
											// "0" turns it off.
											boolean bbold = true;
											if (speaker_name_array.containsKey("bold"))
												bbold = !speaker_name_array.getString("bold").equals("0");
											// 0 left (normal), 1 centered, 2 opposite; unknown
											// values fall back to 0.
											int align = 0;
											if (speaker_name_array.containsKey("align")) {
												if (speaker_name_array.getString("align").equals("1"))
													align = 1;
												else if (speaker_name_array.getString("align").equals("2"))
													align = 2;
											}
											Log.d(tag, "speaker_name:" + text + " align:" + align + " bold:" + bbold + " italic:" + btalic);
											TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
											// Color.parseColor throws IllegalArgumentException for
											// an unrecognized string, which would end this task.
											if (speaker_name_array.containsKey("color"))
												labelpaint.setColor(Color.parseColor(speaker_name_array.getString("color")));
											else
												labelpaint.setColor(Color.WHITE);
											// A dark shadow with radius 5 offset by 2 pixels keeps
											// light text readable on bright images.
											labelpaint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
											// The four asset fonts are chosen by the italic and
											// bold flags; the same mapping is repeated for every
											// text element below.
											if (btalic && bbold)
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
											else if (btalic) {
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
											} else if (bbold)
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
											else {
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));
											}
											StaticLayout staticlayout = null;
											// Shrinks from 98 in steps of 0.5 until the wrapped
											// text fits. The wrap width is rc_w minus 4 design
											// units, or 8 for italic, and the fit limit is rc_h
											// minus 4 vertical units. Example: at half scale with
											// rc_w 200 and rc_h 50, text wraps at 198 and must be
											// at most 48 high. If nothing fits, the layout built
											// at size 10 is kept.
											float fontsize = 98.0f;
											// shrink the font until the text fits the box
											while (fontsize >= 10) {
												labelpaint.setTextSize(fontsize);
												if (align == 1) {
													if (btalic)
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
													else
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
												} else if (align == 2) {
													if (btalic)
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
													else
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
												} else {
													if (btalic)
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
													else
														staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
												}
												if (staticlayout.getHeight() <= rc_h - (4 * real_hh) / asset_hh)
													break;
												fontsize = fontsize - 0.5f;
											}
											// The background box covers the whole element
											// rectangle with 10-pixel rounded corners, drawn
											// before the text so the text sits on top.
											if (!bk_color.equals("#00000000")) {
												Paint paint = new Paint();
												paint.setAntiAlias(true);
												paint.setARGB(0x88, 0x40, 0x40, 64);
												RectF rect = new RectF();
												rect.set(rc_x, rc_y, rc_x + rc_w, rc_y + rc_h);
												gCanvas.drawRoundRect(rect, 10, 10, paint);
											}

											//event controls
											gCanvas.save();
											if (align == 2)
												gCanvas.translate(rc_w / 2.0f + rc_x - (rc_w - (real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
											else
												gCanvas.translate(rc_w / 2.0f + rc_x - (rc_w - (4 * real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
											staticlayout.draw(gCanvas);
											gCanvas.restore();
										}
									}
								}
							}
							// Event name is drawn whether or not a speaker exists, with the same
							// defaults as the speaker name but starting at font size 148.
							if (values_array.containsKey("event_name")) {
								MixedArray span_array = values_array.getArray("event_name");
								float asset_ww = span_array.getFloat("width");
								float asset_hh = span_array.getFloat("height");
								float rc_x = span_array.getFloat("x") * real_ww / asset_ww;
								float rc_y = span_array.getFloat("y") * real_hh / asset_hh;
								float rc_w = span_array.getFloat("w");
								float rc_h = span_array.getFloat("h");
								rc_w = rc_w * real_ww / asset_ww;
								rc_h = rc_h * real_hh / asset_hh;

								String bk_color = "#00000000";
								if (span_array.containsKey("backgnd_color")) {
									bk_color = span_array.getString("backgnd_color");
								}
								boolean bvisible = true;
								if (span_array.containsKey("visible"))
									bvisible = !span_array.getString("visible").equals("0");
								if (bvisible) {
									boolean btalic = false;
									if (span_array.containsKey("italic"))
										btalic = span_array.getString("italic").equals("1");
									boolean bbold = true;
									if (span_array.containsKey("bold"))
										bbold = !span_array.getString("bold").equals("0");
									int align = 0;
									if (span_array.containsKey("align")) {
										if (span_array.getString("align").equals("1"))
											align = 1;
										else if (span_array.getString("align").equals("2"))
											align = 2;
									}
									Log.d(tag, "event_name:" + event_name + " align:" + align + " bold:" + bbold + " italic:" + btalic);
									TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
									if (span_array.containsKey("color"))
										labelpaint.setColor(Color.parseColor(span_array.getString("color")));
									else
										labelpaint.setColor(Color.WHITE);
									labelpaint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
									if (btalic && bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
									else if (btalic) {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
									} else if (bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
									else {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));
									}
									StaticLayout staticlayout = null;
									// Larger starting size than the speaker name, so a short event
									// name can fill a tall box; each failed try costs a new
									// StaticLayout, up to 277 from 148 down to 10.
									float fontsize = 148.0f;
									while (fontsize >= 10) {
										labelpaint.setTextSize(fontsize);
										if (align == 1) {
											if (btalic)
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
										} else if (align == 2) {
											if (btalic)
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
										} else {
											if (btalic)
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_name, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
										}
										if (staticlayout.getHeight() <= rc_h - (4 * real_hh) / asset_hh)
											break;
										fontsize = fontsize - 0.5f;
									}
									if (!bk_color.equals("#00000000")) {
										Paint paint = new Paint();
										paint.setAntiAlias(true);
										paint.setARGB(0x88, 0x40, 0x40, 64);
										RectF rect = new RectF();
										rect.set(rc_x, rc_y, rc_x + rc_w, rc_y + rc_h);
										gCanvas.drawRoundRect(rect, 10, 10, paint);
									}

									//event controls
									gCanvas.save();


									if (align == 2)
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
									else
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (4 * real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
									staticlayout.draw(gCanvas);
									gCanvas.restore();
								}
							}
							// Unlike the other fields, the description is hidden by default: it
							// shows only when values_array has "event_desc_visible" equal to "1",
							// and bold must be requested with "1".
							if (values_array.containsKey("event_desc")) {
								MixedArray br_array = values_array.getArray("event_desc");
								float asset_ww = br_array.getFloat("width");
								float asset_hh = br_array.getFloat("height");
								float rc_x = br_array.getFloat("x") * real_ww / asset_ww;
								float rc_y = br_array.getFloat("y") * real_hh / asset_hh;

								float rc_w = br_array.getFloat("w");
								float rc_h = br_array.getFloat("h");
								rc_w = rc_w * real_ww / asset_ww;
								rc_h = rc_h * real_hh / asset_hh;

								String bk_color = "#00000000";
								if (br_array.containsKey("backgnd_color")) {
									bk_color = br_array.getString("backgnd_color");
								}
								boolean bvisible = false;
								if (values_array.containsKey("event_desc_visible")) {
									bvisible = values_array.getString("event_desc_visible").equals("1");
								}
								if (bvisible) {
									boolean btalic = false;
									if (br_array.containsKey("italic"))
										btalic = br_array.getString("italic").equals("1");
									boolean bbold = false;
									if (br_array.containsKey("bold"))
										bbold = br_array.getString("bold").equals("1");
									int align = 0;
									if (br_array.containsKey("align")) {
										if (br_array.getString("align").equals("1"))
											align = 1;
										else if (br_array.getString("align").equals("2"))
											align = 2;
									}

									Log.d(tag, "event_desc:" + event_desc + " align:" + align + " bold:" + bbold + " italic:" + btalic);

									TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

									if (br_array.containsKey("color")) {
										labelpaint.setColor(Color.parseColor(br_array.getString("color")));
									} else
										labelpaint.setColor(Color.WHITE);
									labelpaint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
									if (btalic && bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
									else if (btalic) {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
									} else if (bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
									else {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));
									}
									StaticLayout staticlayout = null;
									// Starts at 128 and uses the same fit rule and margins as the
									// event name.
									float fontsize = 128.0f;
									while (fontsize >= 10) {
										labelpaint.setTextSize(fontsize);
										if (align == 1)
											if (btalic)
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
										else if (align == 2)
											if (btalic)
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
										else {
											if (btalic)
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											else
												staticlayout = new StaticLayout(event_desc, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
										}
										if (staticlayout.getHeight() <= rc_h - (4 * real_hh) / asset_hh)
											break;
										fontsize = fontsize - 0.5f;
									}

									if (!bk_color.equals("#00000000")) {
										Paint paint = new Paint();
										paint.setAntiAlias(true);
										paint.setARGB(0x88, 0x40, 0x40, 64);
										RectF rect = new RectF();
										rect.set(rc_x, rc_y, rc_x + rc_w, rc_y + rc_h);
										gCanvas.drawRoundRect(rect, 10, 10, paint);
									}

									//event controls
									gCanvas.save();


									if (align == 2)
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
									else
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (4 * real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);


									staticlayout.draw(gCanvas);
									gCanvas.restore();
								}
							}
							// The date element can use one of several row layouts selected by
							// "style"; any style value other than 1 to 5 draws the single title
							// layout.
							if (values_array.containsKey("event_date")) {
								MixedArray br_array = values_array.getArray("event_date");
								float asset_ww = br_array.getFloat("width");
								float asset_hh = br_array.getFloat("height");
								float rc_x = br_array.getFloat("x") * real_ww / asset_ww;
								float rc_y = br_array.getFloat("y") * real_hh / asset_hh;

								float rc_w = br_array.getFloat("w");
								float rc_h = br_array.getFloat("h");
								rc_w = rc_w * real_ww / asset_ww;
								rc_h = rc_h * real_hh / asset_hh;

								int style = 0;
								if (br_array.containsKey("style")) {
									// getInt reads the style as a number; a missing key keeps
									// style 0.
									style = br_array.getInt("style");
								}
								String week = "";
								// Style 4 needs "week_of_month" at the top level of the event
								// array; without it the element falls back to the single-line
								// default.
								if (style == 4) {
									if (array.containsKey("week_of_month")) { 
										week = array.getString("week_of_month");
									} else
										style = 0;

								}

								String bk_color = "#00000000";
								if (br_array.containsKey("backgnd_color")) {
									bk_color = br_array.getString("backgnd_color");
								}
								boolean bvisible = true;
								if (br_array.containsKey("visible"))
									bvisible = !br_array.getString("visible").equals("0");
								if (bvisible) {
									boolean btalic = false;
									if (br_array.containsKey("italic"))
										btalic = br_array.getString("italic").equals("1");
									boolean bbold = true;
									if (br_array.containsKey("bold"))
										bbold = !br_array.getString("bold").equals("0");
									int align = 0;
									if (br_array.containsKey("align")) {
										if (br_array.getString("align").equals("1"))
											align = 1;
										else if (br_array.getString("align").equals("2"))
											align = 2;
									}

									Log.d(tag, "event_date:" + title + " align:" + align + " bold:" + bbold + " italic:" + btalic);

									TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

									if (br_array.containsKey("color")) {
										labelpaint.setColor(Color.parseColor(br_array.getString("color")));
									} else
										labelpaint.setColor(Color.WHITE);
									labelpaint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
									if (btalic && bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
									else if (btalic) {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
									} else if (bbold)
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
									else {
										labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));
									}
									StaticLayout staticlayout = null;
									// The title fit differs from the other fields: the wrap width
									// is only 1 design unit less than the box, and the loop stops
									// at 95 percent of rc_h or as soon as the title fits on one
									// line.
									float fontsize = 138.0f;
									while (fontsize >= 10) {
										labelpaint.setTextSize(fontsize);
										if (align == 1) {
											staticlayout = new StaticLayout(title, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
										} else if (align == 2) {
											staticlayout = new StaticLayout(title, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
										} else {
											staticlayout = new StaticLayout(title, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
										}
										// A single line is accepted even if it is taller than the
										// box, so a one-line title at 138 stays at 138.
										if (staticlayout.getHeight() <= 0.95f * rc_h || staticlayout.getLineCount() == 1)
											break;
										fontsize = fontsize - 0.5f;
									}
									if (!bk_color.equals("#00000000")) {
										Paint paint = new Paint();
										paint.setAntiAlias(true);
										paint.setARGB(0x88, 0x40, 0x40, 64);
										RectF rect = new RectF();
										rect.set(rc_x, rc_y, rc_x + rc_w, rc_y + rc_h);
										gCanvas.drawRoundRect(rect, 10, 10, paint);
									}

									//event controls
									gCanvas.save();

									// Styles 1 and 2 draw three rows, one each for masa, hari and
									// tarikh; style 2 replaces the labels with two spaces.
									if (style == 1 || style == 2) {
										String masa = "MASA:  ";
										String hari = "HARI:  ";
										String tarikh = "TARIKH:  ";
										if (style == 2) {
											masa = "  ";
											hari = "  ";
											tarikh = "  ";
										}
										// Top-level values are appended only when their keys
										// exist; hari also needs a non-empty value, otherwise the
										// bare label is drawn.
										if (array.containsKey("masa"))
											masa = masa + array.getString("masa");
										if (array.containsKey("hari")) {
											String day_of_week = array.getString("hari");
											if (day_of_week != null && day_of_week.length() > 0)
												hari = hari + day_of_week;
										}
										if (array.containsKey("tarikh") && array.getString("tarikh") != null)
											tarikh = tarikh + array.getString("tarikh");

										// Each row is a third of the box, or half of it when the
										// event frequency is "DAY".
										float ff = rc_h / 3.0f;
										if (frequency.equals("DAY"))
											ff = rc_h / 2.0f;
										fontsize = 138.0f;
										while (fontsize >= 10) {

											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}


											// A row size is accepted only when it fits within 98
											// percent of the row height and stays on a single
											// line; both must hold before the loop stops.
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}

											fontsize -= 0.5f;
										}

										// The translate below puts each row's left edge half a
										// design unit right of rc_x, and ww is the width the later
										// rows wrap at.
										float ww = rc_w - (1 * real_ww) / asset_ww;
										float y = ff / 2.0f;

										// Row 1 is centered at half a row height below rc_y.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										// Closes the save made before the style branch so the next
										// row can translate from the untranslated canvas.
										gCanvas.restore();

										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize -= 0.5f;
										}
										gCanvas.save();
										// Row 2 is centered at one and a half row heights below
										// rc_y.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();
										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize -= 0.5f;
										}

										gCanvas.save();
										// Row 3 is centered at two and a half row heights; its
										// save is closed by the shared restore after the branches.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + 2.0f * ff + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
									} else if (style == 3) {
										// line 1: time and day, line 2: date
										String hari = " ";
										String tarikh = " ";
										if (array.containsKey("masa"))
											hari = " " + array.getString("masa");
										if (array.containsKey("hari") && array.getString("hari").length() > 0)
											hari = hari + ", " + array.getString("hari");
										if (array.containsKey("tarikh"))
											tarikh = " " + array.getString("tarikh");
										// Style 3 splits the box into two rows of half its height.
										float ff = rc_h / 2.0f;
										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}

											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}

										float ww = rc_w - (1 * real_ww) / asset_ww;

										// The first row is centered in the upper half of the box.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff / 2.0f - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();

										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										gCanvas.save();
										// The second row is centered in the lower half; the shared
										// restore below closes its save.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff+ ff / 2.0f - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);

									} else if (style == 4) {

										String masa = "MASA:  ";
										String tarikh = "TARIKH:  ";
										// The week label is built from week_of_month, which the
										// style check above guarantees is present for style 4.
										String minggu = "MINGGU:  " + week;

										if (array.containsKey("masa"))
											masa = "MASA:  " + array.getString("masa");
										// masa gains the day after a comma when "hari" is
										// non-empty, so style 4 shows time and day together in row
										// 1.
										if (array.containsKey("hari") && array.getString("hari").length() > 0)
											masa = masa + ", " + array.getString("hari");
										if (array.containsKey("tarikh"))
											tarikh = "TARIKH:  " + array.getString("tarikh");
										// Same row-height rule as styles 1 and 2: a third of the
										// box, or half for daily events.
										float ff = rc_h / 3.0f;
										if (frequency.equals("DAY"))
											ff = rc_h / 2.0f;
										fontsize = 138.0f;
										while (fontsize >= 10) {

											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}

										float ww = rc_w - (1 * real_ww) / asset_ww;
										float y = ff / 2.0f;

										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();
										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(tarikh, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										gCanvas.save();
										// Row 2 holds tarikh, centered one and a half row heights
										// down.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();

										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										gCanvas.save();
										// Row 3 holds the week label; its save is closed by the
										// shared restore.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff * 2.0f + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);

									} else if (style == 5) {
										// time, day of week, then week (or date for daily events)

										String masa = "MASA:  ";
										String hari = "HARI:  ";
										String minggu = "MINGGU:  " + week;

										if (array.containsKey("masa"))
											masa = "MASA:  " + array.getString("masa");
										if (array.containsKey("hari") && array.getString("hari").length() > 0)
											hari = "HARI:  " + array.getString("hari");
										// For daily events the third row shows tarikh in place of
										// the week label, and the row height becomes half the box.
										if (frequency.equals("DAY"))
											minggu = array.getString("tarikh");
										float ff = rc_h / 3.0f;
										if (frequency.equals("DAY"))
											ff = rc_h / 2.0f;
										if (frequency.equals("DAY"))
											ff = rc_h / 2.0f;
										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(masa, labelpaint, (int) (rc_w - (1 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										float ww = rc_w - (1 * real_ww) / asset_ww;

										// Row 1 is centered at half a row height below rc_y.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff / 2.0f - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();
										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(hari, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										gCanvas.save();
										// Row 2 holds hari.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff + ff / 2.0f - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
										gCanvas.restore();

										fontsize = 138.0f;
										while (fontsize >= 10) {
											labelpaint.setTextSize(fontsize);
											if (align == 1) {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											} else if (align == 2) {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											} else {
												staticlayout = new StaticLayout(minggu, labelpaint, (int) (ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											}
											if (staticlayout.getHeight() <= 0.98f * ff) {
												if (staticlayout.getLineCount() == 1)
													break;
											}
											fontsize = fontsize - 0.5f;
										}
										gCanvas.save();
										// Row 3 holds the week label or, for daily events, tarikh.
										gCanvas.translate(rc_x + rc_w / 2.0f - ww / 2.0f, rc_y + ff * 2.0f + ff / 2.0f - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);

									} else {
										// Default: the title layout from the fit loop, placed half
										// a design unit right of rc_x and centered vertically in
										// the box.
										float y = rc_h / 2.0f;
										float x = rc_w / 2.0f;
										gCanvas.translate(rc_x + x - (rc_w - (1 * real_ww) / asset_ww) / 2.0f, rc_y + y - (float) staticlayout.getHeight() / 2.0f);
										staticlayout.draw(gCanvas);
									}
									// Closes the last open save from whichever style branch ran.
									gCanvas.restore();
									// The cancel badge in overlay mode is placed relative to the
									// date element's box, so it only appears when the date element
									// is visible.
									if (array.containsKey("cancel")) {
										String cancel = array.getString("cancel");
										if (cancel != null && cancel.equals("1")) {
											Paint paint = new Paint();
											paint.setARGB(0xd4, 256, 0, 0);
											paint.setAntiAlias(true);
											paint.setColor(Color.rgb(255, 0, 0));
											paint.setStyle(Paint.Style.FILL);
											paint.setColorFilter(new PorterDuffColorFilter(0x9eff0000, PorterDuff.Mode.SRC_IN));
											// The badge centre sits 150 design units right of the
											// box's left edge and 10 units above its top, with
											// radius 50 units. Example at half scale with rc_x 150
											// and rc_y 100: centre (225, 95), radius 25.
											float mw = rc_x + (150 * real_ww) / asset_ww;
											float offset = (10 * real_hh) / asset_hh;
											float mh = rc_y - offset;

											gCanvas.drawCircle(mw, mh, (50 * real_ww) / asset_ww, paint);

											// The badge text reuses the date element's italic and
											// bold flags to pick its font.
											if (btalic && bbold)
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
											else if (btalic)
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
											else if (bbold)
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
											else
												labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));

											labelpaint.setColor(Color.YELLOW);
											StaticLayout ss = null;
											float fsize = 98.0f;
											while (fsize >= 10) {
												labelpaint.setTextSize(fsize);
												String cancel_text = array.getString("cancel_text");
												ss = new StaticLayout(cancel_text, labelpaint, (int) ((200 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
												if (ss.getLineCount() == 1)
													break;
												fsize = fsize - 0.5f;
											}
											gCanvas.save();
											// Rotating around the badge centre and then
											// translating by half the layout size centres the text
											// on the circle, tilted by 30 degrees.
											gCanvas.rotate(-30.0f, mw, mh);
											gCanvas.translate(mw - (float) ss.getWidth() / 2.0f, mh - (float) ss.getHeight() / 2.0f);
											ss.draw(gCanvas);

											gCanvas.restore();
										}
									}
								}
							}
						}


					} else {
						// Without the overlay flag the only event graphic besides the items is a
						// cancel badge in the top-left corner.
						if (array.containsKey("cancel")) {
							String cancel = array.getString("cancel");
							if (cancel != null && cancel.equals("1")) {
								Log.d(tag, "event_name:" + event_name + " event_desc:" + event_desc + " overlay:" + overlay + " cancel:" + cancel);

								TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

								Paint paint = new Paint();

								paint.setARGB(0xd4, 256, 0, 0);
								paint.setAntiAlias(true);
								paint.setColor(Color.rgb(255, 0, 0));
								paint.setStyle(Paint.Style.FILL);
								paint.setColorFilter(new PorterDuffColorFilter(0x9eff0000, PorterDuff.Mode.SRC_IN));

								// The badge radius is a sixth of the banner width and its centre
								// sits 5 pixels in from that radius in both axes. Example: a
								// 960-wide banner gives radius 160 centred at (165, 165), with
								// text wrapped at 160.
								float mw=real_ww/ 6.0f;
								float mh=real_ww/ 6.0f;
								gCanvas.drawCircle(5.0f+mw, 5.0f+mh, mw, paint);
								labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
								labelpaint.setColor(Color.YELLOW);
								StaticLayout ss = null;
								float fsize = 98.0f;
								String cancel_text = array.getString("cancel_text");
								Log.d(tag,"event_name:" + event_name + " event_desc:" + event_desc + " overlay:" + overlay + " cancel_text:" + cancel_text);
								while (fsize >= 10) {
									labelpaint.setTextSize(fsize);
									// Size is reduced from 98 in 0.5 steps until the text fits on
									// one line; at size 10 the last layout is kept even if it
									// wraps.
									ss = new StaticLayout(cancel_text, labelpaint, (int) (mw),Layout.Alignment.ALIGN_CENTER, 1, 0, true);
									if (ss.getLineCount() == 1)
										break;
									fsize = fsize - 0.5f;
								}
								gCanvas.save();

								gCanvas.translate(5.0f+mw-(float)ss.getWidth()/2.0f,5.0f+mh-(float) ss.getHeight() / 2.0f);
								ss.draw(gCanvas);
								gCanvas.restore();
							}
						}
					}


					// Free-form items are drawn in both overlay and non-overlay mode, after the
					// event fields, so they appear on top of them.
					if (array.containsKey("items")) {
						MixedArray items_array = array.getArray("items");
						int length = items_array.size();
						for (int i = 0; i < length; i++) {
							String text = "";
							if (items_array.getArray(i).containsKey("text")) {
								text = items_array.getArray(i).getString("text");
							}
							String bk_color = "#00000000";
							if (items_array.getArray(i).containsKey("backgnd_color"))
								bk_color = items_array.getArray(i).getString("backgnd_color");
							Log.d(tag, "text:" + text);
							// Each item carries its own design size and box, scaled to the banner
							// exactly like the fields above.
							float asset_ww = items_array.getArray(i).getFloat("width");
							float asset_hh = items_array.getArray(i).getFloat("height");
							float rc_x = items_array.getArray(i).getFloat("x") * real_ww / asset_ww;
							float rc_y = items_array.getArray(i).getFloat("y") * real_hh / asset_hh;

							float rc_w = items_array.getArray(i).getFloat("w");
							float rc_h = items_array.getArray(i).getFloat("h");
							rc_w = rc_w * real_ww / asset_ww;
							rc_h = rc_h * real_hh / asset_hh;
							// Image items load "uploads" plus fileloc from external storage;
							// missing files are skipped and undecodable ones deleted.
							if (items_array.getArray(i).containsKey("type")&&items_array.getArray(i).getString("type").equals("image")) {
								String fileloc=items_array.getArray(i).getString("fileloc");
								String attach_id=items_array.getArray(i).getString("attach_id");
								Log.d(tag,"draw :"+attach_id+" fileloc:"+attach_id);
								File dir = BravivexApplication.get_external_path();
								File speaker_image = new File(dir, "uploads" + fileloc);
								if (speaker_image.exists()) {
									Log.d(tag,"draw :"+attach_id+" fileloc:"+attach_id+" x:"+rc_x+" y:"+rc_y);
									Bitmap img = BitmapFactory.decodeFile(speaker_image.getAbsolutePath());
									if (img != null) {
										Log.d(tag,"draw :"+attach_id+" fileloc:"+attach_id+" x:"+rc_x+" y:"+rc_y+" ok real_w:"+rc_w+" real_h:"+rc_h);
										// scaleBitmap stretches the image to the box size without
										// keeping its ratio.
										img= scaleBitmap(img, (int)rc_w, (int)rc_h);
										Log.d(tag, "draw :" + speaker_image.getAbsolutePath() + " exist!");

										Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);

										gCanvas.drawBitmap(img, rc_x , rc_y, paint2);
										img.recycle();
									}
									else{
										speaker_image.delete();
									}
								}

							} else {

								// Text items may use the Uthmanic font instead of the four
								// standard fonts when "arabic_text" is "1".
								boolean arabic_text = false;
								if (items_array.getArray(i).containsKey("arabic_text"))
									arabic_text = items_array.getArray(i).getString("arabic_text").equals("1");

								boolean bvisible = true;
								if (items_array.getArray(i).containsKey("visible"))
									bvisible = !items_array.getArray(i).getString("visible").equals("0");
								if (bvisible) {
									// Italic comes from "style" equal to "italic" or "italic"
									// equal to "1"; bold comes from "weight" equal to "bold", and
									// "bold" equal to "0" can only clear it, never set it.
									boolean btalic = false;
									if (items_array.getArray(i).containsKey("style"))
										btalic = items_array.getArray(i).getString("style").equals("italic");
									boolean bbold = false;
									if (items_array.getArray(i).containsKey("weight"))
										bbold = items_array.getArray(i).getString("weight").equals("bold");
									if (items_array.getArray(i).containsKey("italic") && items_array.getArray(i).getString("italic").equals("1"))
										btalic = true;
									if (items_array.getArray(i).containsKey("bold") && items_array.getArray(i).getString("bold").equals("0"))
										bbold = false;
									int align = 0;
									if (items_array.getArray(i).containsKey("align")) {
										if (items_array.getArray(i).getString("align").equals("1"))
											align = 1;
										else if (items_array.getArray(i).getString("align").equals("2"))
											align = 2;
									}

									TextPaint labelpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

									if (items_array.getArray(i).containsKey("color"))
										labelpaint.setColor(Color.parseColor(items_array.getArray(i).getString("color")));
									else
										labelpaint.setColor(Color.WHITE);
									labelpaint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
									// The Arabic font has one face, so bold and italic are
									// requested through Typeface.create, which the platform
									// renders as synthetic styles when the font has no such faces.
									if(arabic_text) {
										Typeface tf = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/"+"UthmanicHafs1.otf");
										if (btalic && bbold)
											labelpaint.setTypeface(Typeface.create(tf,Typeface.BOLD_ITALIC));
										else if (btalic) {
											labelpaint.setTypeface(Typeface.create(tf,Typeface.ITALIC));
										} else if (bbold)
											labelpaint.setTypeface(Typeface.create(tf,Typeface.BOLD));
										else {
											labelpaint.setTypeface(tf);
										}
									}
									else {
										if (btalic && bbold)
											labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF76F.ttf"));
										else if (btalic)
											labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF56F.ttf"));
										else if (bbold)
											labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF75F.ttf"));
										else
											labelpaint.setTypeface(Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/" + "PTF55F.ttf"));
									}

									StaticLayout staticlayout = null;
									// Text items start at 138 and use the same margins and fit
									// rule as the event name.
									float fontsize = 138.0f;
									while (fontsize >= 10) {
										labelpaint.setTextSize(fontsize);
										if (align == 1) {
											if (btalic)
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
											else
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
										} else if (align == 2) {
											if (btalic)
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
											else
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
										} else {
											if (btalic)
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (8 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
											else
												staticlayout = new StaticLayout(text, labelpaint, (int) (rc_w - (4 * real_ww) / asset_ww), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
										}
										if (staticlayout.getHeight() <= rc_h - (4 * real_hh) / asset_hh)
											break;
										fontsize = fontsize - 0.5f;
									}
									if (!bk_color.equals("#00000000")) {
										Paint paint = new Paint();
										paint.setAntiAlias(true);
										paint.setARGB(0x88, 0x40, 0x40, 64);
										RectF rect = new RectF();
										rect.set(rc_x, rc_y, rc_x + rc_w, rc_y + rc_h);
										// Item backgrounds use a 6-pixel corner radius rather than
										// the 10 used for the event fields.
										gCanvas.drawRoundRect(rect, 6, 6, paint);
									}

									gCanvas.save();
									if (align == 2)
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
									else
										gCanvas.translate(rc_x + rc_w / 2.0f - (rc_w - (4 * real_ww) / asset_ww) / 2.0f, rc_y + rc_h / 2.0f - (float) staticlayout.getHeight() / 2.0f);
									staticlayout.draw(gCanvas);

									gCanvas.restore();
								}
							}
						}
					}
					// Draws the overlay onto bmp with default source-over blending, so only the
					// drawn parts show; bmp must be mutable for this, which the constructor
					// ensures.
					Canvas canva = new Canvas(bmp);
					canva.drawBitmap(bmp2, 0.0f, 0.0f, null);
					// bmp2 is released and cleared here, so onPostExecute sees null whenever this
					// event branch ran.
					bmp2.recycle();
					bmp2 = null;
				}
			}

			// Rounded 12-pixel corners are applied in landscape when any of live input, square,
			// reduced or floating reduced content is active, unless video is shown as live while
			// get_video_content returns null.
			if ((mRenderer.live_input||mRenderer.square_mode||mRenderer.reduced_mode||((mRenderer.float_enabled&&mRenderer.content_reduced_flag)))&&(mRenderer.video_as_live&&mRenderer.get_video_content()==null?false:true)&&!mRenderer.effective_portrait_mode){
				Bitmap xb=GLClockDesign.getRoundedCornerBitmap(bmp,12);
				bmp.recycle();
				bmp=xb;
			}
			// Taken after rounding so the texture source rectangle matches the bitmap actually
			// returned.
			width=bmp.getWidth();
			height=bmp.getHeight();
		}
		return bmp;
    }
    /**
     * Stretches b into a new ARGB_8888 bitmap of exactly ww by hh with separate x and y scale
     * factors, so the aspect ratio is not kept; b itself is left for the caller.
     */
    Bitmap scaleBitmap(Bitmap b, int ww,int hh)
    {
        float w1 = b.getWidth();
        float h1= b.getHeight();
        Bitmap output = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix m=new Matrix();
        float  scalex=ww/w1;
        float  scaley=hh/h1;
        m.postTranslate(0,(hh-h1*scaley)/2.0f);
        m.preScale(scalex, scaley);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(b, m, paint);

        return output;
    }
    /**
     * Resizes to the exact size with filtering and returns the input unchanged when the size
     * already matches; when a new bitmap is made the input is recycled, so callers must only use
     * the returned one.
     */
    Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if(newWidth==width&&newHeight==height)
            return bm;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        if(resizedBitmap!=bm)
            bm.recycle();
        return resizedBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if(file.exists()) {
            Log.d(tag, "getImgTask:1");
            // Any texture of specialistCore is cleared before the new banner is registered.
            mRenderer.specialistCore.clear_texture();
            // With an overlay layer still present it is registered as two entries: a hidden
            // "aseed_overlay" carrying the bitmap and a visible "overlay" that names the same
            // "overlay_file"; otherwise existing overlay textures are removed.
            if (bmp2 != null) {
				mRenderer.clear_texture();
				BitmapTexture new_object2 = new BitmapTexture(null, "");

				Log.d(tag, "getImgTask: != null");
				new_object2.bmp = bmp2;
				new_object2.reinit = false;
				new_object2.s_x = 0;
				new_object2.s_y = 0;
				new_object2.s_w = bmp2.getWidth();
				new_object2.s_h = bmp2.getHeight();
				new_object2.filename = "overlay_file";

				new_object2.x = -1.0f;
				new_object2.y = 0.0f;
				new_object2.w = 1.0f;
				new_object2.h = 1.0f;
				new_object2.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

				new_object2.mode = 5;
				new_object2.texture_index = 0;
				new_object2.resource_file = false;
				Log.d(tag, "getImgTask file:" + filename);
				// bitmap_list is shared with the renderer, so both additions happen under its
				// mutex.
				mRenderer._mutex.lock();

                new_object2.ServiceID = "aseed_overlay";
                new_object2.z_order = -1;
                new_object2.visible = false;
				new_object2.with_filter=false;
				mRenderer.bitmap_list.add(new_object2);


				BitmapTexture new_object = new BitmapTexture(null, "");

				new_object.filename = "overlay_file";
				new_object.x = -1.0f;
				new_object.y = 0.0f;
				new_object.w = 1.0f;
				new_object.h = 1.0f;
				new_object.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

				new_object.mode = 5;
				new_object.texture_index = 0;
				new_object.resource_file = false;
				new_object.ServiceID = "overlay";
				new_object.z_order = 1;
				new_object.visible = true;
				new_object.with_filter=false;
				mRenderer.bitmap_list.add(new_object);


				mRenderer._mutex.unlock();
            } else {
				// Clears an earlier overlay: its texture and file list entries go, and the
				// bitmap-carrying "aseed_overlay" texture id is saved before removal; both are
				// only touched when "overlay" exists.
				mRenderer._mutex.lock();
				TextureObject tp = mRenderer.sceneSprite.texture_list.get("overlay");
				if (tp != null) {
					mRenderer.sceneSprite.texture_list.remove("overlay");
					mRenderer.file_list.remove("overlay");
					tp=mRenderer.sceneSprite.texture_list.get("aseed_overlay");
					if (tp != null) {
						mRenderer.save_textureid(tp.texturenr);
						mRenderer.sceneSprite.texture_list.remove("aseed_overlay");
						mRenderer.file_list.remove("aseed_overlay");
					}
				}
				mRenderer._mutex.unlock();
			}

			BitmapTexture new_object = new BitmapTexture(null, "");
			// Example: duration 15 becomes 15000 in both the renderer's temporary duration and the
			// banner duration.
			mRenderer.temp_duration = duration*1000.0f;
			mRenderer.bannerCore.banner_duration = duration*1000.0f;
			mRenderer.brect = brect;
			// With fading on, the banner id alternates between "banner" and "fade_banner" on each
			// load, so the previous banner keeps the other id and fades out while the new one
			// appears; the old aspect ratio is saved as the fade-out ratio first.
			if (mRenderer.fade_out_enabled) {
				if (!mRenderer.bannerCore.banner_idd.equals("banner")) {
					mRenderer.bannerCore.banner_idd = "banner";
					mRenderer.bannerCore.fader_idd = "fade_banner";
					mRenderer.bannerCore.fo_aspect_ratio = mRenderer.bannerCore.aspect_ratio;
				} else {
					mRenderer.bannerCore.banner_idd = "fade_banner";
					mRenderer.bannerCore.fader_idd = "banner";
					mRenderer.bannerCore.fo_aspect_ratio = mRenderer.bannerCore.aspect_ratio;
				}
			} else {
				mRenderer.bannerCore.banner_idd = "banner";
				mRenderer.bannerCore.fader_idd = "fade_banner";
				mRenderer.bannerCore.fo_aspect_ratio = mRenderer.bannerCore.aspect_ratio;
			}
			// Set after the swap above so fo_aspect_ratio keeps the outgoing banner's ratio.
			mRenderer.bannerCore.aspect_ratio = aspect_ratio;
            // Without a bitmap the hidden entry still goes in with only the filename, so the
            // renderer gets a texture entry even when decoding failed but the file remains.
            if (result != null) {
                Log.d(tag, "getImgTask: != null");
                new_object.bmp = result;
                new_object.reinit = false;
                new_object.s_x=0;
                new_object.s_y=0;
                new_object.s_w=width;
                new_object.s_h=height;
                new_object.filename = filename;
            }
            else{
                Log.d(tag, "getImgTask:=null");
                new_object.filename = filename;
            }
            new_object.x = -1.0f;
            new_object.y = 0.0f;
            new_object.w = 1.0f;
            new_object.h = 1.0f;
            new_object.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            // With live input the banner is drawn at 0.9 alpha when content_type is 1 or video is
            // not shown as live.
            if(mRenderer.live_input&&(mRenderer.content_type==1||!mRenderer.video_as_live))
                new_object.color = new float[]{1.0f, 1.0f, 1.0f, 0.9f};
            new_object.mode = 5;
            new_object.texture_index = 0;
            new_object.resource_file = false;

            Log.d(tag, "getImgTask file:" + filename);
            // The ids are cleared, the old texture hidden and both new entries added under one
            // lock, so the render thread never sees half a banner swap.
            mRenderer._mutex.lock();
			mRenderer.bannerCore.fader_id = "";
			mRenderer.bannerCore.banner_id = "";
			// The hidden entry takes the id with an "aseed_" prefix and carries the bitmap; the
			// visible entry added next takes the plain id and the same filename.
			new_object.ServiceID = "aseed_"+mRenderer.bannerCore.banner_idd;
			// Any texture already under the new id is hidden before the replacement entries are
			// queued.
			TextureObject tp = mRenderer.sceneSprite.texture_list.get(mRenderer.bannerCore.banner_idd);
			if (tp != null) {
				tp.visible = false;
			}
            new_object.z_order = -2;
			new_object.visible = false;
            new_object.with_filter=false;
            mRenderer.bitmap_list.add(new_object);

			new_object = new BitmapTexture(null, "");
			new_object.filename = filename;
			new_object.x = -1.0f;
			new_object.y = 0.0f;
			new_object.w = 1.0f;
			new_object.h = 1.0f;
			new_object.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			if(mRenderer.live_input&&(mRenderer.content_type==1||!mRenderer.video_as_live))
				new_object.color = new float[]{1.0f, 1.0f, 1.0f, 0.9f};
			new_object.mode = 5;
			new_object.texture_index = 0;
			new_object.resource_file = false;
			new_object.ServiceID = mRenderer.bannerCore.banner_idd;
			new_object.z_order = -1;
			// When the content rectangle spans the full screen (0, 0, 1, 1) the visible banner
			// drops to z order -2, the same as the hidden entry.
			if(mRenderer.layoutCore.rcontent_x==0.0f&&mRenderer.layoutCore.rcontent_y==0.0f&&mRenderer.layoutCore.rcontent_w==1.0f&&mRenderer.layoutCore.rcontent_h==1.0f)
				new_object.z_order = -2;
			new_object.visible = true;
			new_object.with_filter=false;
			// Attaching bannerCore to the visible entry links it to the banner plugin.
			new_object.corePlugin=mRenderer.bannerCore;
			mRenderer.bitmap_list.add(new_object);
            mRenderer._mutex.unlock();
            Log.d(tag,"getImgTask done index:"+mRenderer.bannerCore.banner_index);
			// The first banner of id 407 in reduced, non-forced mode requests random scroll text
			// once; mode_set stops repeats until something else resets it.
			if(id==407&&mRenderer.reduced_mode&&!mRenderer.forced_mode&&!mRenderer.mode_set) {
        		mRenderer.mode_set=true;
        		mRenderer.scrollCore.get_random_scroll_text(true);
        	}
        }
        else{ // banner file missing: move on to the next one
            // For id 407 the missing banner is skipped: the index moves to the next one, a new
            // request is allowed and the temporary duration drops to 1.
            if(id==407) {
                mRenderer.bannerCore.banner_index++;
                mRenderer.bannerCore.banner_request_issued=false;
                mRenderer.temp_duration=1.0f;
            }
        }

    }


}
