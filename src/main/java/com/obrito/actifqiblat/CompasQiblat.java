/*
 * Lays out the compass screen once per frame: a location reading with a degree mark, a km distance
 * label, a second value label with its own degree mark, the latitude/longitude text and a stack of
 * compass textures. Positions are worked out as fractions of the screen around center_x and
 * center_y, and are turned into pixels only when a rectangle is passed to
 * convertTextToTriangleInfo. Every element starts null and is fetched by name from the TextManager
 * or texture_list on a call where it is missing, so it is laid out only on later calls. The
 * compass textures are fetched in a chain, each one only once its parent is present, so the full
 * stack needs several Update calls before it appears.
 */
package com.obrito.actifqiblat;

import android.graphics.PointF;
import android.util.Log;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class CompasQiblat extends CoreRender {
    public boolean sync = true;
    public TextObject day_label = null;
    public TextObject location = null;
    public TextureObject compass = null;
    public TextureObject compass_direction = null;
    public TextObject lat_lng = null;
    TextureObject compass_direction_child=null;
    TextureObject compass_pointer = null;
    public TextObject lock_setting_label = null;
    public TextObject hour_format_label = null;
    TextureObject degree=null;
    TextureObject degree2=null;

    public boolean gps_always_on=false;
    public float bottomHeight =0;
    public float zoom_compesation =0;
    public double lat=0.0, lng=0.0;
    /**
     * w is the compass width as a fraction of screen width, and h its height as a fraction of
     * screen height; Update overwrites h from w on every call.
     */
    public float w=0.95f;
    public float h=0.5f;
    public float center_x=0.5f;
    public float center_y=0.35f;

    @Override
    public void Update(TextManager text_manager, long frame_lapse) {
        // Both branches end with x_pos 0 and y_pos (1 - W/H)/2, e.g. 1080x1920 gives 0.21875 and
        // 1920x1080 gives about -0.389; the value left in wpix here is replaced below.
        if (mScreenHeight < mScreenWidth) {
            wpix=mScreenWidth;
            y_pos=(1.0f-(wpix/mScreenHeight))/2.0f;
            x_pos=0.0f;
            wpix=mScreenHeight;
        } else {
            wpix=mScreenWidth;
            x_pos=0.0f;
            y_pos=(1.0f-(wpix/mScreenHeight))/2.0f;
        }

        // wpix is the compass width in pixels, e.g. 0.95 * 1080 = 1026.
        wpix=mScreenWidth * w;
        // Sets h so that the compass box is square in pixels: h * H equals w * W. For 1080x1920
        // this gives h = 0.534375, and both sides are 1026 px.
        h=w*mScreenWidth/mScreenHeight;

        offset_xscale=0.06f;
        // move_time grows by each frame's elapsed time and is clamped at move_max_time.
        move_time+=frame_lapse;
        if (move_time>move_max_time) {
            move_time = move_max_time;
        }
        x_offset = x_pos;
        y_offset = y_pos;
        clock_scale = overall_scale - offset_xscale;
        // The offset shift works out to 0.03 * w of the screen width, i.e. 0.0285 when w is 0.95;
        // yyoffset uses the same pixel amount measured against the screen height.
        xxoffset=x_offset+ ((offset_xscale*wpix)/(mScreenWidth*2.0f));
        yyoffset=y_offset+ ((offset_xscale*wpix)/(mScreenHeight*2.0f));

            //display location value
            float ff;
            // The location text is 10% of the compass height tall and is centred on (center_x,
            // center_y).
            if (location!=null) {
                 location.visible=true;
                location.h = h*0.1f;
                PointF sz = text_manager.MeasureString(location);
                ff = sz.y / mScreenHeight;
                // The measured width fraction is divided by the measured height fraction, so w = h
                // * ratio keeps the pixel width/height of the drawn text equal to sz.x/sz.y.
                float aspcetRatio = sz.x / mScreenWidth;
                aspcetRatio = aspcetRatio / ff;
                location.w = location.h * aspcetRatio;
                location.x = center_x - location.w / 2.0f;
                location.y = center_y - location.h / 2.0f;
                location.color =  new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                // The value is shown with two decimals, e.g. 292.456 becomes "292.46".
                String loc = String.format("%.2f", location.val);
                text_manager.putText("location", loc);
                if (degree2 != null) {
                    // The degree mark is a pixel square of side (w/40) * W, e.g. about 25.7 px at
                    // 1080 wide, and sits just right of the text, half its side away, at 55% of
                    // the text height.
                    float pp=((w/40));
                    float x, y, ww, hh;
                    x=location.x+location.w+(pp/2) ;
                    y=location.y+(location.h*0.55f);
                    ww=pp* mScreenWidth;
                    hh= (pp* mScreenWidth)/mScreenHeight;
                    degree2.convertTextToTriangleInfo(x* mScreenWidth, y*mScreenHeight, ww, hh*mScreenHeight, degree2.s_x, degree2.s_y, degree2.s_w, degree2.s_h, degree2.color);
                } else {
                    degree2=texture_list.get("degree2");
                }

            } else {
                location=text_manager.getObject("location");
            }

        //display compass info
        float vv=0;
        vv=mScreenHeight;
        float pp=((w/4.8f));
        float x, y, ww, hh;
        // pp is w/4.8, about 0.198 when w is 0.95, so x lands near 0.687; hh converts pp of the
        // width into a height fraction.
        x=1.0f-(pp+0.115f);
        y=vv;
        ww=pp*mScreenWidth;
        hh= (pp*mScreenWidth)/mScreenHeight;

            if (hour_format_label!=null) {
                hour_format_label.visible=true;
                hour_format_label.x = ((pp/2.0f) + 0.115f)-(pp*0.88f)/2.0f;
                hour_format_label.h = hh*0.35f;
                // The label sits below the screen centre, half the location height plus 10 px
                // down, so location must already be fetched while this label is present.
                hour_format_label.y = center_y+ location.h/2.0f+10.0f/mScreenHeight;
                hour_format_label.w=pp*0.88f;
                hour_format_label.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                // Shows the value with two decimals and a "km" suffix, e.g. "12.35km".
                String loc = String.format("%.2f", hour_format_label.val)+"km";
                text_manager.putText("hour_format_label", loc);
                PointF sz = text_manager.MeasureString(hour_format_label);
                ff = sz.y / mScreenHeight;
                float aspcetRatio = sz.x / mScreenWidth;
                aspcetRatio = aspcetRatio / ff;
                // The width set above is replaced here by a width derived from
                // lock_setting_label's height, so that label must also be fetched, and the label
                // is then recentred on center_x.
                hour_format_label.w=lock_setting_label.h*aspcetRatio;
                hour_format_label.x = center_x - hour_format_label.w / 2.0f;
            } else {
                hour_format_label=text_manager.getObject("hour_format_label");
            }

        //display compass lock setting
            vv=mScreenHeight;
            pp=((w/4.8f));
            x=1.0f-(pp+0.115f);
            y=vv;
            ww=pp*mScreenWidth;
            hh= (pp*mScreenWidth)/mScreenHeight;


        if (lock_setting_label!=null) {
            String loc = String.format("%.2f", lock_setting_label.val);
            float v = (pp * 0.8f);
            // day_scale is the degree mark's size as a fraction of width, pp/12.5; when pp is
            // about 0.198 that is about 0.0158, or about 17 px at 1080 wide.
            float day_scale = (pp / 12.5f);
            lock_setting_label.visible=true;
            lock_setting_label.x = x+(pp/2)-v/2.0f;
            lock_setting_label.h = hh*0.35f;
            // The label sits above the screen centre, one full location height plus 10 px up.
            lock_setting_label.y = center_y - location.h  - 10.0f / mScreenHeight;
            lock_setting_label.w=v;
            lock_setting_label.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            text_manager.putText("lock_setting_label", loc);
            PointF sz = text_manager.MeasureString(lock_setting_label);
            ff = sz.y / mScreenHeight;
            // The measured width is widened by 1.5 * day_scale before the ratio is taken, so the
            // centred label leaves room on its right for the degree mark.
            float aspcetRatio = (sz.x + day_scale) / mScreenWidth ;
            aspcetRatio += (day_scale / 2) / mScreenWidth;
            aspcetRatio = aspcetRatio / ff;
            lock_setting_label.w=lock_setting_label.h*aspcetRatio;
            lock_setting_label.x = center_x - lock_setting_label.w / 2.0f;
            if (degree!=null) {

                float x1, y1, ww1, hh1;
                // The degree mark follows the label's right edge with a gap of half its size, at
                // 55% of the label height, as a pixel square of side day_scale * W.
                x1 = lock_setting_label.x + lock_setting_label.w + ((day_scale / 2));
                y1 = lock_setting_label.y + (lock_setting_label.h * 0.55f);
                ww1 = day_scale * mScreenWidth;
                hh1 = (day_scale * mScreenWidth) / mScreenHeight;
                degree.color=new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                degree.convertTextToTriangleInfo(x1 * mScreenWidth, y1 * mScreenHeight, ww1, hh1 * mScreenHeight, degree.s_x, degree.s_y, degree.s_w, degree.s_h, degree.color);
            } else {
                degree=texture_list.get("degree");
            }
        } else {
            lock_setting_label=text_manager.getObject("lock_setting_label");
        }

        //display lat_lng
        if (lat_lng!=null) {
            // Shows latitude and longitude with four decimals each, joined by a comma, e.g.
            // 3.14159 and 101.5 become "3.1416,101.5000".
            text_manager.putText("lat_lng", String.format("%.4f", lat)+","+String.format("%.4f", lng));
            PointF sz = text_manager.MeasureString(lat_lng);
            ff = sz.y / mScreenHeight;
            float aspcetRatio = sz.x / mScreenWidth;
            aspcetRatio = aspcetRatio / ff;
            pp=((w/15.0f));
            // The text is w/15 of the screen width tall in pixels, about 68 px for w = 0.95 at
            // 1080 wide.
            lat_lng.h=pp*mScreenWidth/mScreenHeight;
            lat_lng.w=lat_lng.h*aspcetRatio;
            lat_lng.x= center_x - lat_lng.w / 2.0f;
            // Its top edge is placed on the compass box's bottom edge, center_y + h/2.
            lat_lng.y=center_y+(h/2.0f);




        } else {
            lat_lng=text_manager.getObject("lat_lng");
        }

        if (compass!=null) {
            compass.s_x=0/compass.s_width;
            compass.s_y=0/compass.s_height;
            // The source rectangle starts at 0 and spans 350 units scaled by the texture's s_width
            // and s_height.
            compass.s_w=compass.s_x+350/compass.s_width;
            compass.s_h=compass.s_y+350/compass.s_height;
            compass.max_move_lapse=1.0f;
            // Every compass layer gets the same o_x/o_y, the box centre.
            compass.o_x=center_x;
            compass.o_y=center_y;
            compass.mScreenHeight=mScreenHeight;
            compass.mScreenWidth=mScreenWidth;
            // Dumps the layout inputs to the log only when the compass texture's logged flag is
            // set.
            if (compass.logged) {
                Log.d("p.xw", "x:"+center_x+" w:"+w);
                Log.d("p.yh", "y:"+center_y+" h:"+h);
                Log.d("p.WH", "W:"+mScreenWidth+" H:"+mScreenHeight);
                Log.d("p.oxy", "o_x:"+compass.o_x+" o_y:"+compass.o_y);
            }
            compass.color=new float[]{1.0f, 1.0f, 1.0f, 0.65f};
            // Draws a w-by-h box centred on the centre point at 65% alpha; for 1080x1920 its
            // top-left is about (27, 159) px and it is 1026 px square.
            compass.convertTextToTriangleInfo((center_x-(w/2.0f))*mScreenWidth, (center_y-(h/2.0f))*mScreenHeight, w*mScreenWidth, h*mScreenHeight, compass.s_x, compass.s_y, compass.s_w, compass.s_h, compass.color);
            if (compass_direction!=null) {

                compass_direction.mScreenHeight=mScreenHeight;
                compass_direction.mScreenWidth=mScreenWidth;
                float hh1;
                // The height is 25% of wpix in pixels, and the width keeps the texture's s_ww/s_hh
                // ratio at that same scale, e.g. 256.5 px tall when wpix is 1026.
                hh1=0.25f*wpix/mScreenHeight;
                float ww1;
                ww1=((compass_direction.s_ww/compass_direction.s_hh)*(0.25f*wpix/mScreenWidth) );

                float x1;
                x1=center_x-(ww1/2.0f);
                float y1;
                y1=center_y;
                // The top edge is placed 55.5% of the way down the compass box and is centred
                // horizontally.
                y1=(y1-(h/2.0f))+(h*0.555f);

                compass_direction.o_x=(center_x);
                compass_direction.max_move_lapse =0.75f;
                compass_direction.o_y=(center_y);
                compass_direction.convertTextToTriangleInfo((x1)*mScreenWidth,(y1)*mScreenHeight, (ww1)*mScreenWidth, hh1*mScreenHeight, compass_direction.s_x, compass_direction.s_y, compass_direction.s_w, compass_direction.s_h, compass_direction.color);
                if (compass_direction_child!=null) {

                    compass_direction_child.mScreenHeight=mScreenHeight;
                    compass_direction_child.mScreenWidth=mScreenWidth;
                    hh1=0.25f*wpix/mScreenHeight;
                    // The width uses this texture's s_ww over compass_direction's s_hh at 20% of
                    // wpix, while the height stays at 25% of wpix.
                    ww1=((compass_direction_child.s_ww/compass_direction.s_hh)*(0.2f*wpix/mScreenWidth) );

                    x1=center_x-(ww1/2.0f);
                    y1=center_y;
                    // The top edge sits at 49.5% of the box height.
                    y1=(y1-(h/2.0f))+(h*0.495f);

                    compass_direction_child.o_x=(center_x);
                    // Copies compass_direction's angle so this layer turns together with it.
                    compass_direction_child.angle=compass_direction.angle;
                    compass_direction_child.o_y=(center_y);
                    compass_direction_child.convertTextToTriangleInfo((x1)*mScreenWidth,(y1)*mScreenHeight, (ww1)*mScreenWidth, hh1*mScreenHeight, compass_direction_child.s_x, compass_direction_child.s_y, compass_direction_child.s_w, compass_direction_child.s_h, compass_direction_child.color);

                    if (compass_pointer!=null) {
                        compass_pointer.mScreenHeight=mScreenHeight;
                        compass_pointer.mScreenWidth=mScreenWidth;
                        hh1=0.4f*wpix/mScreenHeight;
                        // The pointer is 40% of wpix tall, its width uses its own aspect at 38% of
                        // wpix, its top sits at 60% of the box and it takes compass_direction's
                        // angle.
                        ww1=((compass_pointer.s_ww/compass_pointer.s_hh)*(0.38f*wpix/mScreenWidth) );

                        x1=center_x-(ww1/2.0f);
                        y1=center_y;
                        y1=(y1-(h/2.0f))+(h*0.600f);

                        compass_pointer.angle=compass_direction.angle;
                        compass_pointer.o_x=(center_x);
                        compass_pointer.o_y=(center_y);
                        compass_pointer.convertTextToTriangleInfo((x1)*mScreenWidth,(y1)*mScreenHeight, (ww1)*mScreenWidth, hh1*mScreenHeight, compass_pointer.s_x, compass_pointer.s_y, compass_pointer.s_w, compass_pointer.s_h, compass_pointer.color);
                    } else {
                        // Each nested texture is looked up only on a call where its parent was
                        // already present.
                        compass_pointer=texture_list.get("compass_pointer");
                    }

                } else {
                    compass_direction_child=texture_list.get("compass_direction_child");
                }

            } else {
                compass_direction=texture_list.get("compass_direction");
            }

        } else {
            compass=texture_list.get("compass");
        }




    }
}
