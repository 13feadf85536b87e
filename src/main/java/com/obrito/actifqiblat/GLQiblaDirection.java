/*
 * Builds and runs a Qibla-direction signage screen on top of GLSignageBase. init_texture paints
 * two texture atlases into bitmaps: a compass atlas and a large atlas holding clock faces,
 * countdown shapes, venue text, font glyphs and solat-time content. It then registers
 * TextureObject entries that name regions of those atlases. After setup, each child_update call
 * posts timing messages, places the venue name line, feeds location and zoom to the compass, and
 * positions the analog clock. Most overrides only read or write state held by the plugins built in
 * the constructor. Draw points the text manager at the newly loaded texture once setup has raised
 * texture_reinit.
 */
package com.obrito.actifqiblat;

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
import android.os.Messenger;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.ActiveSolatPlugin;
import com.obrito.signagelib.AnalogClock;
import com.obrito.signagelib.CountDownEvent;
import com.obrito.signagelib.GLSignageBase;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GLQiblaDirection extends GLSignageBase 
{
	
	/**
	 * Starts false. The first child_update after construction, reset_param or surface_changed only
	 * posts BACKGND_SET and sets this flag. The work in child_update's other branch begins on the
	 * call after that.
	 */
	private boolean backgnd_set=false;
	public Messenger mService;
	
	/**
	 * Built in the constructor and again in reset_param. onPause sets it to null, which makes
	 * UpdateQiblat return at once until reset_param builds a new compass.
	 */
	public CompasQiblat qiblatcompass=null;
	
	public QiblaLayout layoutPlugin;
	public ClockPlugin clockPlugin;
	public ActiveSolatPlugin activeSolatPlugin;
	public SolatTimePlugin solatTimePlugin;
	
	/**
	 * Each plugin gets this view, so the plugins and the view work on the same shared state. The
	 * plugins must exist before init_texture runs, because it calls clockPlugin, solatTimePlugin,
	 * analogClock and countDownEvent.
	 */
	public GLQiblaDirection(Context context)
	{    		
		super(context);
		qiblatcompass=new CompasQiblat();		
		layoutPlugin = new QiblaLayout(this);
		clockPlugin = new ClockPlugin(this);
		this.activeSolatPlugin = new ActiveSolatPlugin(this,"");
		this.solatTimePlugin = new SolatTimePlugin(this);
		this.analogClock = new AnalogClock(this);
		countDownEvent = new CountDownEvent(this); 
		// The day ActiveSolatPlugin saved last (as GLSignage does), so a start on that day is no day change.
		cur_day = Integer.valueOf(mOpenHelper.get_meta_data("current", "day", "0"));
	}
	
	/**
	 * Codes passed to PostMessage. BACKGND_SET is posted once after a reset. UPDATE_TIME is posted
	 * whenever the summed elapsed values reach 100. RELOAD_LOCALITY is posted when set_img picks a
	 * new non-zero image. SURFACE_CHANGED comes from surface_changed.
	 */
	public static final int BACKGND_SET = 100;	
	public static final int UPDATE_TIME = 350;
	public static final int RELOAD_LOCALITY = 410;
	public static final int SURFACE_CHANGED = 310;
	
	/**
	 * Checked by set_img, which ignores every request while this is false.
	 */
	public boolean init_done=true;
	public boolean service_restart=false;
	private String tag="qiblaDirection";
	
	public boolean sync=true;
	public boolean gps_always_on=false;
	/**
	 * Divided by 21 in UpdateQiblat to set the compass width. The default 20 gives 0.8*20/21 ≈
	 * 0.762, and 21 gives exactly 0.8. When fixed_zoom is set, the width is forced to 0.25
	 * instead.
	 */
	public float zoom_value=20f;
	public boolean fixed_zoom=false;
	public boolean show_straight_line=true;
	/**
	 * Degrees passed to the compass before every update. Both start at 0 until something outside
	 * this class assigns them.
	 */
	public double lat=0;
	public double lng=0;
	
	/**
	 * Copies screen size, the shared texture list, scale, margins, zoom and location into the
	 * compass before every Update. The compass therefore never works from stale values, even just
	 * after reset_param has built a new instance.
	 */
	void  UpdateQiblat(TextManager tm,long elapsed)
    {
    	if(qiblatcompass==null) return;
    	qiblatcompass.mScreenHeight=mScreenHeight;
    	qiblatcompass.mScreenWidth=mScreenWidth;    	
    	qiblatcompass.texture_list=sceneSprite.texture_list;    
    	qiblatcompass.overall_scale=0.75f;
        qiblatcompass.top_margin=0.38f;
        qiblatcompass.bottomHeight=bottomHeight;
        qiblatcompass.w=0.8f*zoom_value/21;
        if(fixed_zoom) qiblatcompass.w=0.25f;
        qiblatcompass.zoom_compesation=0f;
        // Centres the compass using wpix as it stood before this Update. With wpix 800, screen
        // width 1920 and scale 0.75: 0.75*800/1920 = 0.3125, and (1-0.3125)/2 = 0.34375.
        qiblatcompass.x_pos=(1 - qiblatcompass.overall_scale* qiblatcompass.wpix / mScreenWidth) / 2;
    	qiblatcompass.lat=lat;
    	qiblatcompass.lng=lng;    	
    	qiblatcompass.Update(tm,elapsed);
    }    
    
	/**
	 * Sums elapsed between UPDATE_TIME posts and is set back to zero after each post.
	 */
	float time_lapse=0;
	public String locality="";	
    /**
     * Passed into the compass on every UpdateQiblat call.
     */
    public float bottomHeight=0;
    public float topOffset=0;
    
    /**
     * With the compass gone, the qibla view stops updating while other child_update work goes on.
     * It comes back only through reset_param.
     */
    @Override
    public void onPause()
    {
    	qiblatcompass=null;
    }
    
    /**
     * These overrides answer the base class's queries by reading or calling the matching plugin,
     * so the base class never holds its own copy of this state.
     */
    @Override
    public boolean solat_time_list_toggle(){ return solatTimePlugin.solat_time_list_toggle; }
    
    @Override
	public boolean isClock_theme_enabled(){ return analogClock.isClock_theme_enabled;};
    
    @Override
	public CalcParam global_clock_list(int index){ return analogClock.global_clock_list.get(index); }
    
	@Override
	public float get_solat_time_texture(Canvas canvas,Paint paint, float bitmap_offset){
		return solatTimePlugin.get_solat_time_texture(canvas, paint, bitmap_offset);
	}
	
	@Override
	public boolean update_digital_clock(long elapsed,float clock_texture_x,float clock_texture_y,float clock_texture_w,float clock_texture_h){
		return analogClock.update_digital_clock(elapsed, clock_texture_x, clock_texture_y, clock_texture_w, clock_texture_h);
	}
	    
    @Override
    public float get_imp_date_custom(Canvas canvas,Paint paint,float ratio,float text_height){ return countDownEvent.get_imp_date_custom(canvas, paint, ratio, text_height); }
    
    @Override
	public boolean active_solat_started(){ return activeSolatPlugin.active_solat_started;}
    
    @Override
	public float[] get_digital_clock_color(){ return analogClock.get_digital_clock_color();}
	
	/**
	 * Does work only while texture_reinit is set; gen_Location and reset_param set it. Lookups
	 * follow the order texture_seed, then venue_name_horiz, then font_seed. The first ID found in
	 * the texture list gives its texturenr to tm and clears the flag. If none is loaded yet, the
	 * flag stays set and the next Draw tries again.
	 */
	@Override
    public void Draw(float[] m_fMatrix,long time_span,long elapsed)
    {        
		if(texture_reinit)
		{
			TextureObject newTexture = sceneSprite.texture_list.get("texture_seed");
			if(newTexture!=null)
			{			
				texture_reinit=false;
				int orig_text_textureod=tm.texturenr;
				tm.texturenr=newTexture.texturenr;		
				Log.d(tag, "tm_numeric:texture_seed:"+tm.texturenr+" texturenr:"+orig_text_textureod);
			}			
			else
			if(texture_reinit)
			{
				TextureObject venue_name_horiz = sceneSprite.texture_list.get("venue_name_horiz");
				if(venue_name_horiz!=null)
				{				
					texture_reinit=false;
					int orig_text_textureod=tm.texturenr;
					tm.texturenr=venue_name_horiz.texturenr;
					Log.d(tag, "tm_numeric:venue_name_horiz: new_text_txture_id:"+tm.texturenr+" orig_text_textureod:"+orig_text_textureod);
				}   
				else
				{
					TextureObject font_seed = sceneSprite.texture_list.get("font_seed");
					if(font_seed!=null)
					{						
						texture_reinit=false;
						int orig_text_textureod=tm.texturenr;
						tm.texturenr=font_seed.texturenr;						
						Log.d(tag, "tm_numeric:font_seed:"+tm.texturenr+" texturenr:"+orig_text_textureod);
					}
				}
			}
		}
    }	
	
	/**
	 * The first call after a reset only asks for the background and returns. Later calls post
	 * UPDATE_TIME, place the venue name, update the compass, clock and solat plugins, and then
	 * force a fixed set of display flags before drawing the analog clock.
	 */
	@Override
	protected void child_update(long timelapse,long elapsed)
	{		 		 	
		if(!backgnd_set)
		{		
			PostMessage(BACKGND_SET);
			backgnd_set=true;
		}		
		else
		{	
			time_lapse+=elapsed;
			// The counter goes back to zero rather than dropping by 100, so any surplus is lost.
			// For example, 60 then 60 gives 120, which posts once and throws away the extra 20.
			if(time_lapse>=100)
	        {	    	
	        	time_lapse=0;
	        	PostMessage(UPDATE_TIME);
	        }

	        
	        // venue_name_horiz exists only after gen_Location has registered it and it has reached
	        // the shared texture list. Until then the name line is skipped.
	        TextureObject venueNameHoriz = sceneSprite.texture_list.get("venue_name_horiz");
	        if(venueNameHoriz!=null)
	        {	        	
	        	// Only the width-to-height ratio of the source region is kept, scaled by the
	        	// texture size against the screen. The height is then fixed at 0.0432 of the
	        	// screen height and the width follows from the ratio. With a ratio of 10, the
	        	// width is 0.432 of the screen, so x = (0.5-0.216)*W, which is 545.28 px on a
	        	// 1920-wide screen.
	        	float textwidth=(venueNameHoriz.s_w - venueNameHoriz.s_x)*venueNameHoriz.s_width/mScreenWidth;
	        	float textHeight=(venueNameHoriz.s_h - venueNameHoriz.s_y)*venueNameHoriz.s_height/mScreenHeight;
	        	float mul_f=textwidth/textHeight;
	        	venueNameHoriz.visible=true;        	
	        	textwidth=mul_f*0.0432f;
	        	textHeight=0.0432f;
	            venueNameHoriz.color = new float[]{1.0f, 1.0f, 0.0f, 1.0f};
	            // Rebuilds the quad on every call, centred horizontally with its y at 0.95248 of
	            // the screen height. The yellow colour set just above overrides the white given at
	            // registration.
	            venueNameHoriz.convertTextToTriangleInfo((0.5f - textwidth/2) * mScreenWidth,
	            		(mScreenHeight * 0.95248f), 
	            		(mScreenWidth * textwidth),
	            		(mScreenHeight * textHeight), venueNameHoriz.s_x, venueNameHoriz.s_y, venueNameHoriz.s_w,
	            		venueNameHoriz.s_h, venueNameHoriz.color);
	        }
	        
	        // Order: compass, clock plugin, then next-solat calculation. Each takes the same
	        // elapsed value for this call.
	        UpdateQiblat(tm,elapsed);
	        clockPlugin.update(elapsed);
	        
	        // Cleared on every call right before the update, so any other code that turns it on
	        // only holds until the next child_update.
	        activeSolatPlugin.solat_time_calc_enabled=false;
			activeSolatPlugin.update_next_solat_time(timelapse,elapsed);
						
			//Reduced mode
	        reduced_mode=false;
	        // This flag block is rewritten on every call. The qibla screen keeps no reduced mode,
	        // solat list, global time or content display, whatever the shared base fields were set
	        // to in between.
	        solatTimePlugin.solat_time_list_toggle=false;
    	
	        global_time=false;
	        
	        display_content=false;
	        mode=0;
			analogClock.small_analog_clock=false;
			
    		solatTimePlugin.solat_time_listing=false;
    		solatTimePlugin.solat_times_visible=false;
			analogClock.hide_rotating_name_calendar=true;
			analogClock.disable_clock_rotate=true;
			analogClock.clock_visible=true;
			
			solat_time_visible_enable=false;	    
			enlarge_count_down=true;	    
			
			// The height uses the screen aspect, so the clock is square in pixels. At 1920x1080, h
			// = 0.25*1920/1080 ≈ 0.444. Then y = 1-(1.1*0.444+0.0456) ≈ 0.466 and x = 0.5-0.125 =
			// 0.375.
			analogClock.w=0.25f;
			analogClock.h=analogClock.w*mScreenWidth/mScreenHeight;
			
	        if(!forced_mode && !forced_solat)
	        {	        			
	        	analogClock.x=0.5f-analogClock.w/2;
	        	analogClock.y=1f-(1.1f*analogClock.h+0.0456f);
	        }
	        else
	        {
	        	analogClock.x=0.5f-analogClock.w/2;
	        	analogClock.y=1f-(1.1f*analogClock.h+0.0456f);
	        }
	        
	        boolean digital_clock_process_calc=false;
	        // The clock geometry must be set before this call, because the same x, y, w and h go
	        // to the digital clock update. Its result tells analogClock.draw whether that update
	        // took place.
	        digital_clock_process_calc=update_digital_clock(elapsed,analogClock.x,analogClock.y,analogClock.w,analogClock.h);
	        
	        // Set on every call just before draw. The isClock_theme_enabled override reads this
	        // same field.
	        analogClock.isClock_theme_enabled=true;
	        x_shifted=false;
	        analogClock.draw(digital_clock_process_calc);     
		}
	}
	@Override
	public void init_count_down_event(){ countDownEvent.init_count_down_event();}
	
	
	/**
	 * Rebuilds everything for a fresh start. A new compass undoes onPause. backgnd_set false makes
	 * child_update post BACKGND_SET again, and texture_reinit lets Draw rebind tm. file_list is
	 * emptied before init_texture re-adds the bitmaps.
	 */
	@Override
	protected void reset_param()
	{
		Log.d(tag, "reset_param");	
		qiblatcompass=new CompasQiblat();
		backgnd_set=false;
		initialized=false;
		texture_reinit=true;
		file_list.clear();		
		init_texture();
	}
	@Override
	public void set_clock_theme(){ analogClock.set_clock_theme(); }
	
	/**
	 * When solatTimePlugin.jso is null, the call is dropped without touching the given file.
	 */
	@Override
	public void setup_solat_time(String solatTimeFile){
		if(solatTimePlugin.jso!=null) solatTimePlugin.setup_source_coor(solatTimeFile);
	}
	
	@Override
	public boolean position_changed(){ return layoutPlugin.position_changed;}
	/**
	 * Acts only when setup is done, the image differs from get_img and no background change is in
	 * progress. A repeated value does nothing. The new value is stored before the position mode is
	 * applied again. RELOAD_LOCALITY carries the image number only when that number is non-zero.
	 */
	@Override
	public void set_img(int setImg)
	{
		if(init_done)
		if(setImg!=get_img)
		if(!layoutPlugin.setting_back_in_progress)
		{    	  
	    	get_img=setImg;	    	
	    	position_change(prev_position_mode);
	    	if(setImg!=0)
	    	PostMessage(RELOAD_LOCALITY,null,setImg);					
		}
	}
	@Override
	protected void reloadsettings()
	{
		Log.d(tag,"reloadsettings");
	};
	
	/**
	 * Order matters. gen_Location builds the main atlas and sets up tm before the compass atlas
	 * and the plugins are prepared. position_change(0) runs first, so the layout values that
	 * gen_Location reads come from mode 0.
	 */
	@Override
	public void init_texture(){
		
		digital_mode=true;
		display_hijri_date=true;  
		position_change(0);
		gen_Location();
		init_compass_texture();
		clockPlugin.init();
		set_clock_theme();
		solatTimePlugin.setup_solat_type();
		init_count_down_event();
	}
	
	/**
	 * Under _mutex, removes the six compass region IDs from both the shared texture list and
	 * file_list. Each ID is removed only when it is present, so a repeated call finds nothing and
	 * removes nothing.
	 */
	public void clear_compass_texture() 
	{    	
    	_mutex.lock();
        TextureObject compassTexture = sceneSprite.texture_list.get("compass"); 
        if(compassTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("compass");
            file_list.remove("compass");            
        } 
        
        TextureObject compassDirectionTexture = sceneSprite.texture_list.get("compass_direction"); 
        if(compassDirectionTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("compass_direction");
            file_list.remove("compass_direction");            
        } 
        
        compassDirectionTexture = sceneSprite.texture_list.get("compass_direction_child"); 
        if(compassDirectionTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("compass_direction_child");
            file_list.remove("compass_direction_child");            
        } 
        
        compassDirectionTexture = sceneSprite.texture_list.get("compass_pointer"); 
        if(compassDirectionTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("compass_pointer");
            file_list.remove("compass_pointer");            
        } 
        
        compassDirectionTexture = sceneSprite.texture_list.get("degree"); 
        if(compassDirectionTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("degree");
            file_list.remove("degree");            
        } 
        
        compassDirectionTexture = sceneSprite.texture_list.get("degree2"); 
        if(compassDirectionTexture!=null) 
        {        
        	sceneSprite.texture_list.remove("degree2");
            file_list.remove("degree2");            
        } 
        
        _mutex.unlock();
    }
	/**
	 * Paints a 650x350 atlas. The compass face, 350 square, goes at x 0. The direction arrow,
	 * 91x300, goes at x 351. The degree dial, 205x192, goes at x 443, and the pointer, 55x160,
	 * goes at (443,193). A missing drawable leaves its area transparent. The registered entries
	 * then name these same rectangles as their source regions.
	 */
	void init_compass_texture()
	{	    
	    int compasswidth=650;
	    int compassheight=350;
	    
		Bitmap compass_canvas= Bitmap.createBitmap(compasswidth, compassheight, Bitmap.Config.ARGB_8888);   
		Paint prop=new Paint();
		prop.setAntiAlias(true);
		prop.setColor(Color.rgb(255, 255, 255));			
		Canvas canvas=new Canvas(compass_canvas);
        Bitmap compass_bitmap=null;
		int resid=mContext.getResources().getIdentifier("drawable/compass", null, mContext.getPackageName());
		if(resid>0)		
		{
			// The decoded resource is copied to a mutable ARGB_8888 bitmap. That copy is cropped
			// and recycled, and only the crop is drawn.
			compass_bitmap= BitmapFactory.decodeResource(mContext.getResources(),resid).copy(Bitmap.Config.ARGB_8888,true);
        	Bitmap source_bitmap=getBitmapAt(compass_bitmap,0,0,350,350);	        	
        	compass_bitmap.recycle();
        	canvas.drawBitmap(source_bitmap, 0, 0, prop);	        	
        	source_bitmap.recycle();
		}
		
		resid=mContext.getResources().getIdentifier("drawable/images", null, mContext.getPackageName());
		Bitmap image_bitmap=null;
		int xorigo,yorigo,ywidth,yheight;
		if(resid>0)
		{
			image_bitmap= BitmapFactory.decodeResource(mContext.getResources(),resid).copy(Bitmap.Config.ARGB_8888, true);   	        	
						
			// direction arrow
			xorigo=508;
			yorigo=296;
			ywidth=91;
			yheight=300;
			Bitmap cropped_image=getBitmapAt(image_bitmap,xorigo,yorigo,ywidth,yheight);				 	        	
			canvas.drawBitmap(cropped_image, 351, 0, prop);
			cropped_image.recycle();
			cropped_image=null;				
			
			// degree dial
			xorigo=23;
			yorigo=129;
			ywidth=205;
			yheight=192;
			cropped_image=getBitmapAt(image_bitmap,xorigo,yorigo,ywidth,yheight);				
			canvas.drawBitmap(cropped_image, 443, 0, prop);
			cropped_image.recycle();
			cropped_image=null;
			
			// pointer
			xorigo=650;
			yorigo=400;
			ywidth=55;
			yheight=160;
			cropped_image=getBitmapAt(image_bitmap,xorigo,yorigo,ywidth,yheight);				
			canvas.drawBitmap(cropped_image, 443,193, prop);
			cropped_image.recycle();
			cropped_image=null;
			
			image_bitmap.recycle();
			image_bitmap=null;
	    }
		
		// Only this entry holds the atlas bitmap. It stays invisible and replaces any existing
		// texture. The entries after it hold no bitmap and name the same filename with their own
		// source rectangles.
		TextureObject compass_file = new BitmapTexture(null,"");
        ((BitmapTexture)compass_file).bmp=compass_canvas;        
        compass_file.s_x=0f;
        compass_file.s_y=0f;
        compass_file.s_w=350f;
        compass_file.s_h=350f;
        compass_file.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        compass_file.mode=5;        
        compass_file.texture_index=0;
        compass_file.z_order=1;
        compass_file.visible=false;
        compass_file.filename="compass_file.png";
        compass_file.ServiceID="compass_seed";
        compass_file.touch_filtered=false;
        compass_file.resource_file=false;
        compass_file.replace_texture=true;
        bitmap_list.add(compass_file);

        TextureObject compass = new  BitmapTexture(null,"");
        compass.s_x=0f;
        compass.s_y=0f;
        compass.s_w=350f;
        compass.s_h=350f;
        compass.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        compass.mode=5;        
        compass.texture_index=0;
        compass.z_order=1;
        compass.visible=true;
        compass.resource_file=false;
        compass.filename="compass_file.png";
        compass.ServiceID="compass";
        compass.touch_filtered=false;
        bitmap_list.add(compass);
        
        // Two entries share the arrow region and differ only in green level, 0.95 against 0.65.
        // Each needs its own ServiceID because clear_compass_texture removes them by ID.
        TextureObject compass_direction = new BitmapTexture(null,"");
        compass_direction.s_x=351f;
        compass_direction.s_y=0f;
        compass_direction.s_w=91f;
        compass_direction.s_h=300f;
        compass_direction.color = new float[]{0.0f, 0.95f, 0.0f, 0.75f};
        compass_direction.mode=5;        
        compass_direction.texture_index=0;
        compass_direction.z_order=2;
        compass_direction.visible=true;
        compass_direction.resource_file=false;
        compass_direction.filename="compass_file.png";
        compass_direction.ServiceID="compass_direction";
        bitmap_list.add(compass_direction);
        
        compass_direction = new BitmapTexture(null,"");
        compass_direction.s_x=351f;
        compass_direction.s_y=0f;
        compass_direction.s_w=91f;
        compass_direction.s_h=300f;
        compass_direction.color = new float[]{0.0f, 0.65f, 0.0f, 0.75f};
        compass_direction.mode=5;        
        compass_direction.texture_index=0;
        compass_direction.z_order=2;
        compass_direction.visible=true;
        compass_direction.resource_file=false;
        compass_direction.filename="compass_file.png";
        compass_direction.ServiceID="compass_direction_child";
        bitmap_list.add(compass_direction);
        
        // The dial region is registered twice, once in black and once in white, both at z_order 3.
        compass_direction = new BitmapTexture(null,"");
        compass_direction.s_x=443f;
        compass_direction.s_y=0f;
        compass_direction.s_w=205f;
        compass_direction.s_h=192f;
        compass_direction.color = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
        compass_direction.mode=5;        
        compass_direction.texture_index=0;
        compass_direction.z_order=3;
        compass_direction.visible=true;
        compass_direction.resource_file=false;
        compass_direction.filename="compass_file.png";
        compass_direction.ServiceID="degree";
        bitmap_list.add(compass_direction);
        
        compass_direction = new  BitmapTexture(null,"");
        compass_direction.s_x=443f;
        compass_direction.s_y=0f;
        compass_direction.s_w=205f;
        compass_direction.s_h=192f;
        compass_direction.color = new float[]{1f, 1f, 1f, 1f};
        compass_direction.mode=5;        
        compass_direction.texture_index=0;
        compass_direction.z_order=3;
        compass_direction.visible=true;
        compass_direction.resource_file=false;
        compass_direction.filename="compass_file.png";
        compass_direction.ServiceID="degree2";
        bitmap_list.add(compass_direction);
        
        
        compass_direction = new BitmapTexture(null,"");
        compass_direction.s_x=443f;
        compass_direction.s_y=193f;
        compass_direction.s_w=55f;
        compass_direction.s_h=160f;
        compass_direction.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        compass_direction.mode=5;        
        compass_direction.texture_index=0;
        compass_direction.z_order=2;
        compass_direction.visible=true;
        compass_direction.resource_file=false;
        compass_direction.filename="compass_file.png";
        compass_direction.ServiceID="compass_pointer";
        bitmap_list.add(compass_direction);
	}	
	/**
	 * Posts SURFACE_CHANGED at once and also clears backgnd_set, so the next child_update posts
	 * BACKGND_SET before it draws again.
	 */
	@Override
    protected void surface_changed(){ 
		Log.d(tag, "surface_changed");
		backgnd_set=false;
		PostMessage(SURFACE_CHANGED);
	}
	@Override
	public boolean rotating_theme(){ return layoutPlugin.rotating_theme;}
	@Override
	public int max_theme(){return layoutPlugin.max_theme;}
	/**
	 * The index goes straight into layoutPlugin.theme_list, so a value outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int theme_list(int index){ return layoutPlugin.theme_list[index]; }
	@Override
	public void theme_list(int index,int value){ layoutPlugin.theme_list[index]=value; }
	@Override
	public void backgnd_is_set(boolean backgnd_is_set){ layoutPlugin.backgnd_is_set=backgnd_is_set; }
	@Override
	public boolean backgnd_is_set(){ return layoutPlugin.backgnd_is_set; }	
	@Override
	public void position_changed(boolean position_changed){ layoutPlugin.position_changed=position_changed;}
	/**
	 * Paints the 1080x2600 main atlas, then registers the regions drawn into it and returns
	 * whether a custom clock background was used. Layout in pixels: digital clock at (0,0) and
	 * analog face at (0,400). A 150-px copy goes at (910,0) and countdown art at (500,0). Ring
	 * text goes at (0,800), countdown shape at (0,1400), box at (405,1400) and icon at (405,1600).
	 * Solat times, glyphs and the venue line follow from the y that get_solat_time_texture
	 * returns.
	 */
	@Override
	public boolean gen_Location()
    {
    	// Because ratio is 1, every /(int)ratio below divides by 1. The cast truncates, so a ratio
    	// of 1.5 would also give 1.
    	float ratio=1f;
    	bitmap_height=2600f;
    	Bitmap texture_bitmap= Bitmap.createBitmap(1080, (int)bitmap_height, Bitmap.Config.ARGB_8888);
    	Paint prop=new Paint();
		prop.setAntiAlias(true);
		prop.setColor(Color.rgb(255, 255, 255));
    	Canvas canvas=new Canvas(texture_bitmap);
    	
    	Bitmap theme_clock=null;
    	
        def_theme=false;
        // Holds a PHP-serialized array. An "enable" value of "1" gives clock_theme_set 0. Any
        // other value, or an empty entry, gives 1, and php_array stays null when the entry is
        // empty.
        String use_backgnd_theme =mOpenHelper.get_meta_data("backgnd_theme","clock");   
        int clock_theme_set;
        MixedArray php_array;
    	if(use_backgnd_theme.length()>0)
        {       	
        	php_array= Pherialize.unserialize(use_backgnd_theme).toArray();
        	if (php_array.getString("enable").equals("1")) clock_theme_set=0;
        	else clock_theme_set=1;    		 		
        }
    	else
    	{
    		php_array=null;
    		clock_theme_set=1;
    	}
    	
    	File file = get_clock_theme();    	
    	Typeface typeface = Typeface.createFromAsset(mContext.getResources().getAssets(),"Fonts/PTF75F.ttf");
    	// The drawable watch_style_1 is the default. Its top 468x400 becomes the digital clock,
    	// and its 400 square starting at y 400 becomes the analog face.
    	if(!file.exists() || clear_def_theme)
    	{
    		Log.d(tag,"clocktheme: file not exist:"+file.getAbsolutePath());
    		int res_id=mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());    		
    		if(res_id>0)
			{
    			Bitmap source_bitmap;
    			def_theme=true;
    			if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.KITKAT) source_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888, true);
    			else source_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888,true);            
    			
    			//Draw clock to seed texture
				int ywidth=468/(int)ratio;
				int yheight=400/(int)ratio;
				
				Bitmap digitalClock=getBitmapAt(source_bitmap,0,0,ywidth,yheight);
				// On Lollipop and below, each crop is resized to its nominal size before drawing.
				if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP)
				digitalClock=getResizedBitmap2(digitalClock,468,400);
				canvas.drawBitmap(digitalClock,	0,0, prop);
				digitalClock.recycle();
				
				Bitmap analog_clock=getBitmapAt(source_bitmap,0,400,yheight,yheight);
    			source_bitmap.recycle();
    			source_bitmap=null;
    			Bitmap clock_bitmap;
    			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP) clock_bitmap=getResizedBitmap2(analog_clock,400,400);
    			else clock_bitmap=analog_clock;
    			
				// The rounded white square is drawn before the face, so it sits behind the clock
				// at the same (0,400) spot.
				if(clock_square_backgnd())
				{
					Bitmap new_bitmap=Bitmap.createBitmap(398,398, Bitmap.Config.ARGB_8888);
					new Canvas(new_bitmap).drawRect(0, 0, new_bitmap.getWidth(), new_bitmap.getHeight(),prop);
					Bitmap rounded_bitmap=GLClockDesign.getRoundedCornerBitmap(new_bitmap,24);
					new_bitmap.recycle();
					canvas.drawBitmap(rounded_bitmap,0,400,prop);
					rounded_bitmap.recycle();	    				
				}
				canvas.drawBitmap(clock_bitmap,0,400,prop);
				Bitmap resizedBitmap = getResizedBitmap2(clock_bitmap,150,150);
				canvas.drawBitmap(resizedBitmap,910,0, prop);
				resizedBitmap.recycle();
			}
    		
    	}
    	else 
    	{
    		Log.d(tag,"clocktheme: file exist:"+file.getAbsolutePath());
    		// If the theme file cannot be decoded, the watch_style_1 resource provides the face,
    		// the small copy and the top 468x400 in its place.
    		theme_clock=BitmapFactory.decodeFile(file.getAbsolutePath());
    		if(theme_clock==null)
    		{
    			int res_id=mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
    			if(res_id>0)
    			{
    				Bitmap source_bitmap;    				
    				if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.KITKAT) source_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888, true);
    				else source_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888,true);            
    				int yheight=400/(int)ratio;
    				Bitmap analog_clock=getBitmapAt(source_bitmap,0,400,yheight,yheight);
    				if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP)
    				analog_clock=getResizedBitmap2(analog_clock,400,400);
    				if(analog_clock!=null)
    				{
    					canvas.drawBitmap(analog_clock,0,400,prop);
    					Bitmap resizedBitmap = getResizedBitmap2(analog_clock,150,150);
    					canvas.drawBitmap(resizedBitmap,910,0, prop);
    					resizedBitmap.recycle();
    				}
					theme_clock=getBitmapAt(source_bitmap,0,0,468/(int)ratio,yheight);
					source_bitmap.recycle();
					source_bitmap=null;	            
    			}
    		}
    		if(theme_clock!=null)
    		{
    			// With clock_theme_set 0, only the 68-px strip from x 400 to 467 of the theme is
    			// copied. Otherwise the whole theme bitmap is drawn at the origin.
    			if(clock_theme_set==0)
    			{    				
    				Bitmap clock_bitmap=getBitmapAt(theme_clock,400,0,68,400);    				    			
    				canvas.drawBitmap(clock_bitmap, 400,0, prop);    				
    				clock_bitmap.recycle();		
    				clock_bitmap=null;
    			}
    			else
    			{
    				canvas.drawBitmap(theme_clock, 0,0, prop);
    			}    				    
    			theme_clock.recycle();
    			theme_clock=null;
    		}    		
    		if(clock_square_backgnd())
			{
				Bitmap new_bitmap=Bitmap.createBitmap(398,398, Bitmap.Config.ARGB_8888);
				new Canvas(new_bitmap).drawRect(0, 0, new_bitmap.getWidth(), new_bitmap.getHeight(),prop);
				Bitmap rounded_bitmap=GLClockDesign.getRoundedCornerBitmap(new_bitmap,24);
				new_bitmap.recycle();
				canvas.drawBitmap(rounded_bitmap,0,400,prop);
				rounded_bitmap.recycle();	    				
			}
    		// In this branch, 3D circle bitmaps are laid over the face at (0,400) and over the
    		// small copy at (910,0).
    		Bitmap large_circle=get_large_circle_3d();
    		canvas.drawBitmap(large_circle,0,400,prop);
    		large_circle.recycle();
    		Bitmap small_circle=get_circle_3d();
    		canvas.drawBitmap(small_circle,910,0,prop);
    		small_circle.recycle();
    	} 
    	
    	boolean theme_enabled;
    	// A custom clock background is used only when the entry is enabled and the file
    	// "backgnd_theme"+fileloc exists under the external path. It is scaled to 398 square, cut
    	// to a circle when clock_make_circle allows, and drawn at (1,1).
    	if(php_array!=null)
        {
    		theme_enabled=php_array.getString("enable").equals("1");
        	if(theme_enabled)
        	{	
        		String fname="backgnd_theme"+php_array.getString("fileloc");
        		File external_path=BravivexApplication.get_external_path();
            	File theme_file=new File(external_path,fname);
            	if(!theme_file.exists())
            	{
            		theme_enabled=false;
            	}
            	else
            	{
            		Bitmap bitmap= BitmapFactory.decodeFile(theme_file.getAbsolutePath());            		
            		int resized_w=398/(int)ratio;
            		Bitmap resized_bitmap=getResizedBitmap2(bitmap,resized_w,resized_w);
            		
            		//Rounded Clock
            		Bitmap circular_bitmap;
            		if(clock_make_circle()) circular_bitmap=GLClockDesign.getCirclularBitmap(resized_bitmap,resized_w);
            		else circular_bitmap=null;
            		if(circular_bitmap!=null) resized_bitmap=circular_bitmap;
            		canvas.drawBitmap(resized_bitmap,1, 1, prop);
            		resized_bitmap.recycle();
            	}            	
        	}
        }
    	else theme_enabled=false;
    	set_theme_setting(theme_enabled);
    	
    	TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(typeface);
		
		// venue name and hijri date written along a circle
		int circle_size=400/(int)ratio;
		Bitmap circle_bitmap=Bitmap.createBitmap(circle_size,circle_size, Bitmap.Config.ARGB_8888);
		Canvas circle_canvas=new Canvas(circle_bitmap);
		Path path=new Path();
		path.addCircle(200,200,172,Path.Direction.CW);
		Paint circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setTypeface(typeface);
		circlePaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
		Rect bounds=new Rect();
		// Shrinks the size in 0.5 steps until venue_name's glyph bounds are under 28 px tall. If
		// no size qualifies, the loop stops after setting 10.
		for(float text_size=100;text_size>=10;text_size-=0.5f)
		{
			circlePaint.setTextSize(text_size);
			circlePaint.getTextBounds(venue_name,0,venue_name.length(),bounds);
			if(bounds.height()<28) break;
		}
		if(venue_name==null || venue_name.length()==0) venue_name="......";
		// Ten spaces separate the venue name from the hijri date along a circle of radius 172
		// centred in the 400 square. The square lands at (0,800), the region the venue_name entry
		// names.
		circle_canvas.drawTextOnPath(venue_name+"          "+solatcalc.hijri_date,path,0,0,circlePaint);
		canvas.drawBitmap(circle_bitmap,0,800,prop);
		circle_bitmap.recycle();
		
		int res_id=mContext.getResources().getIdentifier("drawable/imp_images", null, mContext.getPackageName());
		Bitmap imp_bitmap;
		if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.LOLLIPOP) imp_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888, true);
		else imp_bitmap= BitmapFactory.decodeResource(mContext.getResources(),res_id).copy(Bitmap.Config.ARGB_8888,true);
		int imp_size=400/(int)ratio;
		// The left 400 square of imp_images is drawn at (500,0). The right square, from (400,0),
		// is the default countdown background.
		Bitmap countdown_bitmap=getBitmapAt(imp_bitmap,0,0,imp_size,imp_size);
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP)
		countdown_bitmap=getResizedBitmap2(countdown_bitmap,400,400);
		canvas.drawBitmap(countdown_bitmap,500/(int)ratio,0,prop);
		countdown_bitmap.recycle();
		
		String count_down_backgnd_theme=mOpenHelper.get_meta_data("backgnd_theme","count_down");
		// When this entry is empty, countdown_backgnd_theme_enabled keeps whatever value it had
		// before. When enabled, the file named by fileloc is scaled to 400 square. If that file is
		// missing, the flag is turned off and the default crop is used.
		if(count_down_backgnd_theme.length()>0)
		{
			MixedArray count_down_array=Pherialize.unserialize(count_down_backgnd_theme).toArray();
			if(count_down_array.getString("enable").equals("1")) countdown_backgnd_theme_enabled=true;
			else countdown_backgnd_theme_enabled=false;
			if(countdown_backgnd_theme_enabled)
			{
				String fname="backgnd_theme"+count_down_array.getString("fileloc");
				File external_path=BravivexApplication.get_external_path();
				File theme_file=new File(external_path,fname);
				if(theme_file.exists())
					countdown_bitmap=GLClockDesign.getResizedBitmap(BitmapFactory.decodeFile(theme_file.getAbsolutePath()),circle_size,circle_size);
				else countdown_backgnd_theme_enabled=false;
			}
		}
		if(!countdown_backgnd_theme_enabled)
			countdown_bitmap=getBitmapAt(imp_bitmap,imp_size,0,imp_size,imp_size);
		
		Bitmap countdown_shape;
		// The countdown background is cut to a circle unless a square backdrop is asked for, in
		// which case it gets corners of radius 24. The result lands at (0,1400).
		if(!count_down_square_backgnd()) countdown_shape=GLClockDesign.getCirclularBitmap(countdown_bitmap,circle_size);
		else countdown_shape=GLClockDesign.getRoundedCornerBitmap(countdown_bitmap,24);
		countdown_bitmap.recycle();
		imp_bitmap.recycle();
		float countdown_y=1400/(int)ratio;
		canvas.drawBitmap(countdown_shape,0,countdown_y,prop);
		countdown_shape.recycle();
		
		int rect_w=600/(int)ratio;
		int rect_h=200/(int)ratio;
		Bitmap rect_bitmap=Bitmap.createBitmap(rect_w,rect_h, Bitmap.Config.ARGB_8888);
		new Canvas(rect_bitmap).drawRect(0,0,rect_bitmap.getWidth(),rect_bitmap.getHeight(),circlePaint);
		Bitmap rounded_rect;
		// Corners are radius 13 unless queue display mode is on without round_rect_unit, in which
		// case they are square. The top_backgnd region lies inside this box, starting 10 px in at
		// (415,1410).
		if(round_rect_unit) rounded_rect=GLClockDesign.getRoundedCornerBitmap(rect_bitmap,13);
		else if(!queue_display_mode) rounded_rect=GLClockDesign.getRoundedCornerBitmap(rect_bitmap,13);
		else rounded_rect=GLClockDesign.getRoundedCornerBitmap(rect_bitmap,0);
		rect_bitmap.recycle();
		float rect_x=405/(int)ratio;
		canvas.drawBitmap(rounded_rect,rect_x,countdown_y,prop);
		rounded_rect.recycle();
		
		Bitmap icon_bitmap=Bitmap.createBitmap(rect_h,rect_h, Bitmap.Config.ARGB_8888);
		new Canvas(icon_bitmap).drawRect(0,0,icon_bitmap.getWidth(),icon_bitmap.getHeight(),circlePaint);
		Bitmap circular_icon=GLClockDesign.getCirclularBitmap(icon_bitmap);
		icon_bitmap.recycle();
		float icon_y=1600/(int)ratio;
		// A 200-px white circle is drawn at (405,1600), and the thumbnail goes at (606,1600), the
		// region named by top_icon.
		canvas.drawBitmap(circular_icon,rect_x,icon_y,prop);
		circular_icon.recycle();
		
		int thumbnail_id=mContext.getResources().getIdentifier("drawable/icons_thumbnail", null, mContext.getPackageName());
		if(thumbnail_id>0)
		{
			Bitmap thumbnail=BitmapFactory.decodeResource(mContext.getResources(),thumbnail_id).copy(Bitmap.Config.ARGB_8888,true);
			canvas.drawBitmap(thumbnail,606/(int)ratio,icon_y,prop);
			thumbnail.recycle();
		}
		
		// The returned y is where the glyph grid starts, so everything below it depends on how
		// much the solat-time content takes.
		float baseline_y=get_solat_time_texture(canvas,prop,1f);
		float left_pos=1080f;
		StaticLayout sl=null;
		try
		{
			textPaint.setTextSize(56);
			textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
			textPaint.setTypeface(typeface);
			float start_xpos=404/(int)ratio;
			// tm is built only once, from the raw verdana80 font. Each run resets its texture
			// size, spacing and texturenr to 0 and sets texture_reinit. Draw can then give tm the
			// real texture number once the new atlas is loaded.
			if(!tm_created)
			{
				if(tm==null)
				{
					InputStream stream=mContext.getResources().openRawResource(R.raw.verdana80);
					tm=new TextManager(true,stream);
				}
				tm.texture_w=texture_bitmap.getWidth();
				tm.texture_h=texture_bitmap.getHeight();
				tm.spacing_enabled=false;
				tm.texturenr=0;
				texture_reinit=true;
				tm_created=true;
			}
			else
			{
				tm.texture_w=texture_bitmap.getWidth();
				tm.texture_h=texture_bitmap.getHeight();
				tm.spacing_enabled=false;
				tm.texturenr=0;
				texture_reinit=true;
			}
			tm.xoffset=3;
			tm.mScreenWidth=mScreenWidth;
			tm.mScreenHeight=mScreenHeight;
			tm.setUniformscale(1f);
			
			// render the printable ASCII glyphs into the texture and record their positions
			JSONObject entry_char=new JSONObject();
			float height=1;
			for(int a=32;a<=126;a++)
			{
				// Only codes that tm.CharFonts holds, keyed by their decimal string such as "65",
				// are drawn and recorded.
				FontChar node = (FontChar)tm.CharFonts.get(String.valueOf(a));						
				if (node != null)
				{
					String symbol=String.format("%c", a);					
					StaticLayout char_layout=new StaticLayout(symbol, textPaint, 200/(int)ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					canvas.save();
					canvas.translate(start_xpos, baseline_y);
					char_layout.draw(canvas);
					canvas.restore();
					height=char_layout.getHeight();
					float line_width=char_layout.getLineWidth(0);							
					node.x=start_xpos;
					node.y=baseline_y;							
					// The space and the apostrophe start 7 and 11 px lower, with their heights cut
					// by the same amounts. The space is then given 0.6 of its line width. Every
					// other glyph gets 3 px of padding.
					if(symbol.equals(" "))
					{
						node.y+=7;
						height-=7;
					}
					if(symbol.equals("'"))
					{
						node.y+=11;
						height-=11;
					}
					
					if(symbol.equals(" "))
					{
						node.width=line_width*0.6f;								
						Log.d(tag, "width:"+line_width+" >>:"+node.width);
					}
					else node.width=line_width+3;							
					node.height=height;
					node.xoffset=0;
					node.yoffset=0;				    								
					JSONObject sub_node= new JSONObject();						
					sub_node.put("x",node.x);
					sub_node.put("y",node.y);
					sub_node.put("h",node.height);
					sub_node.put("w",node.width);
					sub_node.put("xoffset",node.xoffset);
					sub_node.put("yoffset",node.yoffset);
					entry_char.put(String.valueOf(a), sub_node);
					// Each glyph advances x by its width plus 11. For example, x 404 with width 30
					// moves to 445. When fewer than 60 px remain before 1080, the row wraps back
					// to x 404, one glyph height plus 3 lower.
					start_xpos+=char_layout.getLineWidth(0)+11;
					if(1080/(int)ratio-start_xpos<60)
					{
						baseline_y+=(int)height+3;
						start_xpos=404/(int)ratio;
					}							
				}	        			        	
			}  
			// Leaves 2 px below the last glyph row before the venue line.
			baseline_y+=(int)height+2;
			
			// shrink the venue name until it fits on one line
			for(float text_size=100;text_size>=6;text_size=text_size-0.5f)
			{	    			
			    textPaint.setTextSize(text_size);
			    textPaint.setShadowLayer( 5, 2, 2, Color.rgb(15, 15, 15));			
			    sl=new StaticLayout(venue_name, textPaint, 1080/(int)ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);    
			    // Accepts the first size that fits on one line, is at most 153 px tall
			    // (0.085*1800) and is at most 756 px wide. If none qualifies, sl holds the size-6
			    // layout.
			    if(sl.getLineCount()==1 && sl.getHeight()/1800f<=0.085f && sl.getLineWidth(0)<=756) break;
			}
			
		    // The smallest line start becomes the region's s_x, so any leading offset from the
		    // layout is cut away.
		    left_pos=1080f;
		    for(int line_a=0;line_a<sl.getLineCount();line_a++) 
		    	if(sl.getLineLeft(line_a)<left_pos) left_pos=sl.getLineLeft(line_a);		
					 
		    canvas.save();
			canvas.translate(0, baseline_y);
			sl.draw(canvas);
			canvas.restore();	
			// The glyph table is stored under meta key text/json as a JSON map from code to x, y,
			// w, h and offsets.
			mOpenHelper.save_meta_data("text","json",entry_char.toString());
		}
		catch (JSONException e){}
		
		// In queue mode with printer or QoS display, the important dates are dropped, and only QoS
		// content is painted below the venue line. Otherwise the dates, when present, are painted
		// there.
		if(queue_display_mode && (printer_display_mode || qos_mode()) )
		{
			solatcalc.imp_dates_array=null;
			if(qos_mode())
			{					
				get_qos_texture(canvas,prop,1,sl.getHeight()+baseline_y);
			}
		}
		else if(solatcalc.imp_dates_array!=null)
		{	
			float imp_date_h=get_imp_date_custom(canvas,prop,1,sl.getHeight()+baseline_y);
			Log.d(tag, "venue.png y:"+baseline_y+" h:"+sl.getHeight()+" height:"+imp_date_h+" orig:"+bitmap_height);
		}
		
		tm.texture_w=texture_bitmap.getWidth();
		tm.texture_h=texture_bitmap.getHeight();
		
		float max_width=0;
		// The widest layout line gives the source width and the on-screen width of
		// venue_name_horiz.
		for(int a=0;a<sl.getLineCount();a++)
    	{
    		if(sl.getLineWidth(a)>max_width)
    		    max_width=sl.getLineWidth(a);
    	}
		
		// Carries the whole atlas bitmap, stays invisible and is marked to reload and replace. The
		// entries after it hold no bitmap and name the same texture_file.
		TextureObject font_seed = new BitmapTexture(null,"");
        ((BitmapTexture)font_seed).bmp=texture_bitmap;        
        font_seed.s_x=0f;
        font_seed.s_y=0f;
        font_seed.s_w=1024f;
        font_seed.s_h=1024f;
        font_seed.color = new float[]{0.9f, 0.9f, 0.9f, 0.9f};
        font_seed.mode=5;
        font_seed.z_order=2;
        font_seed.visible=false;
        font_seed.reload=true;
        font_seed.texture_index=0;
        font_seed.resource_file=false;
        font_seed.replace_texture=true;
        font_seed.filename=texture_file;
        font_seed.ServiceID="font_seed";
        font_seed.touch_filtered=false;
        
        bitmap_list.add(font_seed);
        
		TextureObject venue_name_horiz = new BitmapTexture(null,"");
		venue_name_horiz.s_x=left_pos;
		venue_name_horiz.s_y= baseline_y;
		venue_name_horiz.s_w=max_width;
		venue_name_horiz.s_h=sl.getHeight();
		venue_name_horiz.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        
		// Simplifies to 1-(top_y+1.05*top_h), where top_h+top_h/2-0.45*top_h = 1.05*top_h. The
		// height is 0.8*top_h. child_update later replaces this quad on every call.
		venue_name_horiz.y=1-(layoutPlugin(top_y)+layoutPlugin(top_h)+layoutPlugin(top_h)/2-0.9f*layoutPlugin(top_h)/2);
		venue_name_horiz.x=layoutPlugin(top_x);
		venue_name_horiz.w=max_width/mScreenWidth;
		venue_name_horiz.h=0.8f*layoutPlugin(top_h);
		// The venue line's width as a fraction of the 1080-px atlas width.
		real_w=max_width/1080f;
		venue_name_horiz.mode=5;
		venue_name_horiz.z_order=2;
		venue_name_horiz.visible=false;
		venue_name_horiz.texture_index=0;
		venue_name_horiz.resource_file=false;
		venue_name_horiz.forced_texture=true;
		
		venue_name_horiz.filename=texture_file;
        venue_name_horiz.ServiceID="venue_name_horiz";
        venue_name_horiz.touch_filtered=false;
        bitmap_list.add(venue_name_horiz);
        
		
		// The region of the 400-square ring text painted at (0,800).
		TextureObject venue_name_texture = new BitmapTexture(null,"");
        venue_name_texture.s_x=0f;
        venue_name_texture.s_y=800f;
        venue_name_texture.s_w=400f;
        venue_name_texture.s_h=400f;        
        venue_name_texture.color = new float[]{0.9f, 0.9f, 0.9f, 0.9f};
        venue_name_texture.mode=5;        
        venue_name_texture.z_order=3;
        venue_name_texture.visible=false;
        venue_name_texture.texture_index=0;
        venue_name_texture.resource_file=false;        
        venue_name_texture.filename=texture_file;
        venue_name_texture.ServiceID="venue_name";
        venue_name_texture.touch_filtered=false;
        
        bitmap_list.add(venue_name_texture);
        
        TextureObject top_backgnd = new BitmapTexture(null,"");
        top_backgnd.s_x=415;
        top_backgnd.s_y=1410;
        top_backgnd.s_w=580;
        top_backgnd.s_h=175;
        top_backgnd.color = new float[]{0.0f, 0.2f, 0.5f, 0.65f};
        
        top_backgnd.resource_file=false;        
        top_backgnd.filename=texture_file;
        top_backgnd.ServiceID="top_backgnd";
        top_backgnd.touch_filtered=false;        
        top_backgnd.mode=5;
        top_backgnd.visible=false;
        top_backgnd.texture_index=0;
        top_backgnd.z_order=0;        
        bitmap_list.add(top_backgnd);
        
        TextureObject top_icon = new BitmapTexture(null,"");
        top_icon.s_x=606;
        top_icon.s_y=1600;
        top_icon.s_w=150;
        top_icon.s_h=150;
        top_icon.color = new float[]{0.0f, 0.2f, 0.5f, 0.65f};
        top_icon.resource_file=false;        
        top_icon.filename=texture_file;
        top_icon.ServiceID="top_icon";
        top_icon.touch_filtered=false;        
        top_icon.mode=5;
        top_icon.visible=true;
        top_icon.texture_index=0;
        top_icon.z_order=4;        
        bitmap_list.add(top_icon);
        // QoS textures are generated only when qos_mode holds, after all the main atlas entries
        // are queued.
        if(qos_mode()) generate_qos_texture(1);
        return theme_enabled;
    }
}
