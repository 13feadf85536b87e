/*
 * Loads a drawable background bitmap, shrinks it to the renderer's screen size and, once the task
 * completes, picks the part that matches the screen's aspect ratio and registers it with the
 * renderer. Decoding and resizing run in the constructor, so doInBackground only hands back the
 * prepared bitmap. onPostExecute writes the chosen source rectangle to the layoutPlugin backgnd
 * fields and to a new BitmapTexture, which it adds to the renderer's bitmap_list before calling
 * do_set_background.
 */
package com.obrito.actifqiblat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;

public class SetBackgndTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Prepared background; when it is null, onPostExecute does nothing.
     */
    protected Bitmap bmp;
    protected Context context;
    protected GLQiblaDirection mRenderer;
    private String tag;

    public SetBackgndTask(Context context, GLQiblaDirection mRenderer) {
        this.bmp = null;
        this.tag = "setBackgndTask";
        this.context = context;
        this.mRenderer = mRenderer;
        int resID = context.getResources().getIdentifier("drawable/new_actif_icon_2160", null, context.getPackageName());
        this.bmp = BitmapFactory.decodeResource(context.getResources(), resID);
        if (this.bmp != null) {
            int vw = (int) mRenderer.mScreenWidth;
            int vh = (int) mRenderer.mScreenHeight;
            // Width is checked first: the bitmap is fitted to the screen width and keeps its
            // aspect ratio, so 3840x2160 on a 1920-wide screen becomes 1920 / 1.7778 = 1080 rows
            // high. The bitmap is only replaced when resize_backgnd is set.
            if (vw < this.bmp.getWidth()) {
                Bitmap resizedBitmap;
                int scaledHeight = (int) (((float) vw) / (((float) this.bmp.getWidth()) / ((float) this.bmp.getHeight())));
                if (mRenderer.layoutPlugin.resize_backgnd) {
                    resizedBitmap = getResizedBitmap2(this.bmp, vw, scaledHeight);
                    this.bmp.recycle();
                    this.bmp = resizedBitmap;
                }
            } else if (vh < this.bmp.getHeight()) {
                Bitmap resizedBitmap;
                vw = (int) (((float) vh) * (((float) this.bmp.getWidth()) / ((float) this.bmp.getHeight())));
                if (mRenderer.layoutPlugin.resize_backgnd) {
                    resizedBitmap = getResizedBitmap2(this.bmp, vw, vh);
                    this.bmp.recycle();
                    this.bmp = resizedBitmap;
                }
            }
        }
    }

    /**
     * Scales to exactly newWidth x newHeight with a filtered matrix copy. It returns bm unchanged
     * when the size already matches, and otherwise recycles bm once a separate bitmap has been
     * made.
     */
    private Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (newWidth == width && newHeight == height) {
            return bm;
        }
        float scaleWidth = ((float) newWidth) / ((float) width);
        float scaleHeight = ((float) newHeight) / ((float) height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        if (resizedBitmap == bm) {
            return resizedBitmap;
        }
        bm.recycle();
        return resizedBitmap;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }
        if (width > height) {
            return Math.round(((float) height) / ((float) reqHeight));
        }
        return Math.round(((float) width) / ((float) reqWidth));
    }

    protected Bitmap doInBackground(Void... params) {
        return this.bmp;
    }

    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Finds the source rectangle in bitmap pixels. The backgnd fields start out as the whole
        // bitmap.
        if (this.bmp != null) {
            float s_x = 0.0f;
            float s_y = 0.0f;
            float s_w = (float) this.bmp.getWidth();
            float s_h = (float) this.bmp.getHeight();
            this.mRenderer.layoutPlugin.backgnd_w = s_w;
            this.mRenderer.layoutPlugin.backgnd_h = s_h;
            this.mRenderer.layoutPlugin.backgnd_x = 0.0f;
            this.mRenderer.layoutPlugin.backgnd_y = 0.0f;
            float aspect_ratio;
            float ratio;
            // Landscape or square screen, with three modes tried in order: zoom, stretch, then
            // crop. The top_left_zero_offset flag keeps the offsets at zero instead of centring.
            if (this.mRenderer.mScreenWidth >= this.mRenderer.mScreenHeight) {
                aspect_ratio = s_w / s_h;
                ratio = this.mRenderer.mScreenWidth / this.mRenderer.mScreenHeight;
                if (this.mRenderer.layoutPlugin.zoomInToAspectRatio) {
                    // Zoom keeps the bitmap's height and takes the width from the screen ratio:
                    // 1000x1000 at ratio 1.7778 gives s_w 1777.8 and s_x -388.9.
                    if (s_w / s_h < ratio) {
                        s_w = ((float) this.bmp.getHeight()) * ratio;
                        if (!this.mRenderer.layoutPlugin.top_left_zero_offset) {
                            s_x = (((float) this.bmp.getWidth()) - s_w) / 2.0f;
                        }
                    } else {
                        s_h = ((float) this.bmp.getWidth()) / ratio;
                        if (!this.mRenderer.layoutPlugin.top_left_zero_offset) {
                            s_y = (((float) this.bmp.getHeight()) - s_h) / 2.0f;
                        }
                    }
                } else if (this.mRenderer.layoutPlugin.stretchBackgnd) {
                    // stretched: the whole bitmap is used as source
                } else if (aspect_ratio < ratio) {
                    // Crop drops rows from a bitmap that is narrower than the screen ratio:
                    // 1000x1000 gives s_h 562.5 and s_y 218.75.
                    s_h = s_w / ratio;
                    if (!this.mRenderer.layoutPlugin.top_left_zero_offset) {
                        s_y = (((float) this.bmp.getHeight()) - s_h) / 2.0f;
                    }
                } else {
                    // Crop drops columns from a wider bitmap instead: 3000x1000 gives s_w 1777.8
                    // and s_x 611.1.
                    s_w = ((float) this.bmp.getHeight()) * ratio;
                    if (!this.mRenderer.layoutPlugin.top_left_zero_offset) {
                        s_x = (((float) this.bmp.getWidth()) - s_w) / 2.0f;
                    }
                }
                Log.d(this.tag, "aspect-ratio:" + aspect_ratio + " ratio:" + ratio + " x:" + s_x + " y:" + s_y + " w:" + s_w + " h:" + s_h + " ratio:" + (s_w / s_h));
                this.mRenderer.layoutPlugin.backgnd_w = s_w;
                this.mRenderer.layoutPlugin.backgnd_h = s_h;
                this.mRenderer.layoutPlugin.backgnd_x = s_x;
                this.mRenderer.layoutPlugin.backgnd_y = s_y;
            } else if (this.mRenderer.mScreenWidth < this.mRenderer.mScreenHeight) {
                ratio = this.mRenderer.mScreenWidth / this.mRenderer.mScreenHeight;
                s_w = ratio * s_h;
                s_x = (((float) this.bmp.getWidth()) - s_w) / 2.0f;
                this.mRenderer.layoutPlugin.backgnd_w = s_w;
                this.mRenderer.layoutPlugin.backgnd_h = s_h;
                this.mRenderer.layoutPlugin.backgnd_x = s_x;
                this.mRenderer.layoutPlugin.backgnd_y = s_y;
            }
            // The texture samples the computed rectangle and fills the whole unit target area in
            // opaque white.
            BitmapTexture texture = new BitmapTexture(null, "");
            texture.bmp = this.bmp;
            texture.reinit = false;
            texture.s_x = s_x;
            texture.s_y = s_y;
            texture.s_w = s_w;
            texture.s_h = s_h;
            texture.x = 0.0f;
            texture.y = 0.0f;
            texture.w = 1.0f;
            texture.h = 1.0f;
            texture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            texture.mode = 5;
            texture.texture_index = 0;
            texture.resource_file = false;
            texture.filename = "backgnd";
            // The texture is finished and added to bitmap_list while the renderer's _mutex is
            // held.
            this.mRenderer._mutex.lock();
            texture.ServiceID = "backgnd_seed";
            texture.z_order = -3;
            texture.visible = false;
            texture.texture_index = 1;
            this.mRenderer.bitmap_list.add(texture);
            this.mRenderer._mutex.unlock();
            this.mRenderer.layoutPlugin.do_set_background();
        }
    }
}
