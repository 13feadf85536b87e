/*
 * Lays out and animates a clock display through a shared renderer: analog hands, background, label
 * and a rotating name ring; digital time, date and year texts; and a world-time ring of small
 * clocks. set_clock_theme reads a serialized theme and appends textured bitmaps (label or frame,
 * background, second, minute, hour) to the renderer's bitmap list. draw later fetches textures by
 * those same ids from the scene sprite and sets their angles, pivots and boxes from the current
 * time. update_digital_clock positions named text objects inside the clock box, in a ticker strip
 * or at forced coordinates. update_global_time keeps six replicated clocks circling the screen
 * centre, one turn per minute. Geometry is kept in screen fractions and multiplied by the screen
 * size only when triangles are built.
 */
package com.obrito.signagelib;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AnalogClock {
	 
	/**
	 * Set true near the end of set_clock_theme whenever theme data was obtained; draw then hides
	 * the frame unless inner_label_ontop is also set.
	 */
	public boolean clock_theme_enabled = false;
	/**
	 * Starting value for draw's local visibility, which date_mode and digital_clock_forced may
	 * then override for that frame.
	 */
	public boolean clock_visible = false;
	/**
	 * x, y, w, h are the analog clock box in screen fractions; draw derives heights from widths
	 * times mScreenWidth/mScreenHeight so round parts stay square in pixels.
	 */
	public float x = 0.0f;
	public float y= 0.0f;
	public float w= 0.0f;
	public float h= 0.0f	;
	/**
	 * Centre box filled in by update_global_time while global time is on: 0.28 of screen height,
	 * with width scaled by the aspect ratio so it is square in pixels.
	 */
	public float cd_w = 0.0f;
	public float cd_h = 0.0f;
	public float cd_x = 0.0f;
	public float cd_y = 0.0f;
	public boolean forced_position = false;
	
	public GLSignageBase mRenderer;
	public boolean inner_label_ontop = false;
	/**
	 * Milliseconds summed from update_global_time calls; once past 15000 it resets and flips
	 * global_second_toggle.
	 */
	private long global_elapsed = 0l;
	/**
	 * When true, the ring of world clocks uses milliseconds for smooth motion; when false it steps
	 * by whole seconds, so the two styles alternate about every 15 s.
	 */
	private boolean global_second_toggle = false;
	
	/**
	 * Reverses the sign of all three hand angles in draw, turning the hands the other way.
	 */
	public boolean tawaf_direction = false;
	/**
	 * Row of the pivot inside each hand's source image, in texture pixels; draw divides it by the
	 * image height to place that row on the dial centre. Defaults are 18, 19 and 58 when the theme
	 * gives no hand.
	 */
	public float hour_pixel = 0.0f;
	public float second_pixel = 0.0f;
	public float minute_pixel = 0.0f;
	/**
	 * Theme hand colours; while null, draw falls back to the fixed RGBA values also used for the
	 * default hand bitmaps.
	 */
	public float[] hour_color = null;
	public float[] minute_color = null;
	public float[] second_color = null;
	
	/**
	 * RGBA tints for the clock background and its second colour, each 0..1; theme strings
	 * backgnd_color and backgnd_color2 replace them.
	 */
	public float[] backgnd_color = new float[]{1.0f,1.0f,1.0f,0.65f};
	public float[] backgnd_color2 = new float[]{1.0f,1.0f,1.0f,0.45f};

	public float[] digital_clock_color = new float[]{1.0f,1.0f,0.0f,1.0f};
	/**
	 * Returns the array itself, so every time text given this colour shares one array.
	 */
	public float[] get_digital_clock_color(){return digital_clock_color;} 
	/**
	 * Separate from clock_theme_enabled; draw reads it to choose the background's source region
	 * and to hide label and frame in digital mode.
	 */
	public boolean isClock_theme_enabled = false;
	/**
	 * Tint of the rotating venue_name texture in draw.
	 */
	public float[] rotate_text_color = new float[]{1.0f,1.0f,0.0f,1.0f};	
	public boolean small_analog_clock = false;
	public boolean hide_rotating_name_calendar = false;
	public boolean disable_clock_rotate = false;
	public boolean reverse_direction = false;
	public boolean clock_square_backgnd = false;
	public boolean clock_make_circle = true;
	public float hijri_date_lapse = 0.0f;
	
	//----------------------------- for forced digital clock---------------------------
	public boolean digital_clock_forced = false;
	/**
	 * Forced-mode geometry in screen fractions for time, date and hijri texts; the matching align
	 * type 2 right-aligns the text inside its forced width, any other value keeps it at the left
	 * x.
	 */
	public float forced_x = 0.0f;
	public float forced_y = 0.0f;
	public float forced_w = 0.0f;
	public float forced_h = 0.001f;
	public int forced_align_type = 0;
	public int forced_date_align_type = 0;
	public int forced_hijri_align_type = 0;
	public float forced_date_w = 0.0f;
	public float forced_date_y = 0.0f;
	public float forced_date_x = 0.0f;
	public float forced_date_h = 0.0f;
	public float forced_hijri_y = 0.0f;
	public float forced_hijri_x = 0.0f;						
	public float forced_hijri_h = 0.0f;
	public float forced_hijri_w = 0.0f;

	
	/**
	 * Log tag for the theme loading messages.
	 */
	public String tag = "analogClock";
	
	/**
	 * Fills global_clock_list with thirteen cities, ids "00" to "12". The list field's initializer
	 * runs before this body even though it is declared below, so add() has a list to use. Fixed
	 * offsets are in hours; offsets from TimeZone are taken once here, so they hold the
	 * daylight-saving state in force at construction.
	 */
	public AnalogClock(GLSignageBase ren) {
		mRenderer = ren;
		CalcParam p = new CalcParam();
		p.id = String.format("%02d",0);
		p.ActiveWaktuStr = "Jakarta";
		p.gmt_offset = 7.0;
		global_clock_list.add(p);

		p = new CalcParam();
		p.id = String.format("%02d",1);
		p.ActiveWaktuStr = "Bangkok";
		p.gmt_offset = 7.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",2);
		p.ActiveWaktuStr = "Los Angeles";
		// getOffset returns milliseconds, so dividing by 3600000.0 gives hours: an offset of
		// -25200000 ms becomes -7.0.
		p.gmt_offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(System.currentTimeMillis()) / 3600000.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",3);
		p.ActiveWaktuStr = "New York";
		p.gmt_offset = TimeZone.getTimeZone("America/New_York").getOffset(System.currentTimeMillis()) / 3600000.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",4);
		p.ActiveWaktuStr = "London";
		p.gmt_offset = TimeZone.getTimeZone("Europe/London").getOffset(System.currentTimeMillis()) / 3600000.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",5);
		p.ActiveWaktuStr = "Islamabad";
		p.gmt_offset = 5.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",6);
		p.ActiveWaktuStr = "New Delhi";
		// A half-hour offset is kept as 5.5; update_global_time turns the fraction into 30 extra
		// minutes.
		p.gmt_offset = 5.5;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",7);
		p.ActiveWaktuStr = "Hong Kong";
		p.gmt_offset = 8.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",8);
		p.ActiveWaktuStr = "Tokyo";
		p.gmt_offset = 9.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",9);
		p.ActiveWaktuStr = "Sydney";
		p.gmt_offset = TimeZone.getTimeZone("Australia/Sydney").getOffset(System.currentTimeMillis()) / 3600000.0;
		global_clock_list.add(p);

		p = new CalcParam();
		p.id = String.format("%02d",10);
		p.ActiveWaktuStr = "Abu Dhabi";
		p.gmt_offset = 4.0;
		global_clock_list.add(p);
		

		p = new CalcParam();
		p.id = String.format("%02d",11);
		p.ActiveWaktuStr = "Paris";
		p.gmt_offset = TimeZone.getTimeZone("Europe/Paris").getOffset(System.currentTimeMillis()) / 3600000.0;
		global_clock_list.add(p);
		
		p = new CalcParam();
		p.id = String.format("%02d",12);
		p.ActiveWaktuStr = "Manila";
		p.gmt_offset = 8.0;
		global_clock_list.add(p);
	}
	
	public ArrayList<CalcParam> global_clock_list = new ArrayList<CalcParam>();

	// Places a copy of the clock, with its time, date and city texts, on a circle around the screen centre.
	void replicate_clock(String id,double rad,int hh,int mm,int ss,int year ,int month,int day,String city_name){
		// Every texture and text this call touches takes its visibility from the renderer's
		// global_time flag.
		boolean global_time = mRenderer.global_time;
		// When this returns null, none of this clock's textures or texts are touched.
		TextureObject clock_color = mRenderer.sceneSprite.replicate_texture("clock_color", id+"_clock_color");
		if(clock_color!=null){
            clock_color.visible = global_time;        
            // Width fraction that matches a 0.28 height in pixels: on 1920x1080 it is
            // 0.28*1080/1920 = 0.1575.
            float clock_w = 0.28f*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
            // Ring radius in pixels, 38% of screen height, applied to both axes so the path is a
            // circle in pixels rather than in fractions.
            double r = mRenderer.mScreenHeight*0.38;
            // Converts the polar point to fractions and offsets by half the clock size so the
            // clock is centred on it. With rad 0 on 1920x1080: ccx = 0.21375+0.5-0.07875 = 0.635
            // and ccy = 0.5-0.14 = 0.36.
            float ccx = (float)(Math.cos(rad)*r/mRenderer.mScreenWidth)+0.5f-clock_w/2.0f;
            float ccy = (float)(Math.sin(rad)*r/mRenderer.mScreenHeight)+0.5f-0.28f/2.0f;
            clock_color.convertTextToTriangleInfo(ccx*mRenderer.mScreenWidth, ccy*mRenderer.mScreenHeight, clock_w*mRenderer.mScreenWidth,0.28f*mRenderer.mScreenHeight, clock_color.s_x, clock_color.s_y, clock_color.s_w, clock_color.s_h, clock_color.color);
            
            String second_format = String.format("%02d", ss);

            String am_pm_format = "";
            String hr_format = "";
            
            
        	// Hour 12 counts as PM, hours 13 to 23 are shown minus 12 (for example 15 becomes
        	// "3:05"), and hour 0 is shown as 12.
        	if(hh>12){
        		am_pm_format = String.format("PM");
        	}else if(hh==12){
        		am_pm_format = String.format("PM");
        	}else{
        		am_pm_format = String.format("AM");
        	}

        	if(hh>12){
        		hr_format = String.format("%d:%02d", hh-12,mm);
        	}else if(hh==12){
        		hr_format = String.format("%d:%02d", hh,mm);
        	}else{
        		hr_format = String.format("%d:%02d", hh==0?12:hh,mm);
        	}

            // The label is copied only when the renderer has a clock_label source texture.
            TextureObject clock_s = mRenderer.sceneSprite.texture_list.get("clock_label");
            if(clock_s!=null){
	            TextureObject cl_l = mRenderer.sceneSprite.replicate_texture("clock_label", id+"_clock_label");
	            if(cl_l!=null){
	            // Label is 84% of the clock width and square in pixels; cl_y here is the clock
	            // height 0.28, used to centre the label vertically. On 1920x1080 cl_w is about
	            // 0.1323 and cl_h about 0.2352, so the label starts 0.0224 below ccy.
	            float cl_w = 0.84f*clock_w;
	            float cl_h = cl_w*mRenderer.mScreenWidth/mRenderer.mScreenHeight;
	            float cl_y = 0.28f;
	            float cl_x = (ccx-(cl_w-clock_w)/2.0f)*mRenderer.mScreenWidth;
	            float cl_ry = (ccy-(cl_h-cl_y)/2.0f)*mRenderer.mScreenHeight; 
	            cl_l.visible = global_time;

	            cl_l.convertTextToTriangleInfo(cl_x, cl_ry, cl_w*mRenderer.mScreenWidth, cl_h*mRenderer.mScreenHeight, cl_l.s_x, cl_l.s_y, cl_l.s_w, cl_l.s_h, cl_l.color);
	            }
            }
            
            // Holds the width of the time text so the seconds and AM/PM texts can be placed to its
            // right.
            float ww = 0.0f;
	        // Text objects are keyed by the clock id, created once on first use and reused on
	        // later calls; the initial string is replaced by putText straight after.
	        TextObject text = mRenderer.tm.getObject(id+"_time");
	        if(text==null){
	        	text = new TextObject(hr_format, new float[]{1.0f,1.0f,1.0f,1.0f}); 
	        	text.z_order = 4;
	        	text.disable_animate = true;
	        	text.visible = global_time;
	        	mRenderer.tm.addText(id+"_time", text);
	        }        
            text.color = get_digital_clock_color();
            mRenderer.tm.putText(id+"_time", hr_format);

            // Time text gets 75% of an area 85% as wide as the clock, about 0.054 below the
            // clock's vertical centre.
            float cw = clock_w * 0.85f;
            float ch = 0.098f;
            float start_time_y = ccy+0.28f/2.0f-0.0539f;
            
            if(text!=null){
            	text.visible = global_time;
                text.x = ccx+clock_w/2.0f-cw/2.0f;
                text.y = start_time_y;
                text.w = cw*0.75f;
                text.h = ch;
                ww = text.w;
            }else{
            	ww = cw;
            }

	        text = mRenderer.tm.getObject(id+"_second");
	        if(text==null){
	        	text = new TextObject(hr_format, new float[]{1.0f,1.0f,1.0f,1.0f}); 
	        	text.z_order = 4;
	        	text.disable_animate = true;
	        	text.visible = global_time;
	        	mRenderer.tm.addText(id+"_second", text);
	        }        
            text.color = get_digital_clock_color();
            mRenderer.tm.putText(id+"_second", second_format);
            
            
            if(text!=null){
            	text.visible = global_time;
            	// start_time_y is shifted for the seconds text, and the AM/PM and year positions
            	// below are computed from this shifted value.
            	start_time_y += 0.018521998f;
                // ww is a width, so the small texts start at ccx plus 1.175 times the time width,
                // and take 55% of the remaining 25% of cw.
                text.x = ccx+ww+ww*0.175f;
                text.y = start_time_y;
                
                text.w = (cw-ww)*0.55f;
                text.h = 0.039689995f;
            }

	        text = mRenderer.tm.getObject(id+"_am_pm");
	        if(text==null){
	        	text = new TextObject(hr_format, new float[]{1.0f,1.0f,1.0f,1.0f}); 
	        	text.z_order = 4;
	        	text.disable_animate = true;
	        	text.visible = global_time;
	        	mRenderer.tm.addText(id+"_am_pm", text);
	        }        
            text.color = get_digital_clock_color();
            mRenderer.tm.putText(id+"_am_pm", am_pm_format);
          	
            if(text!=null){
            	text.visible = global_time;
                text.x = ccx+ww+ww*0.175f;
                // AM/PM sits 0.03136 further down than the seconds, forming a two-line column
                // beside the time.
                text.y = 0.03136f+start_time_y;
                text.w = (cw-ww)*0.55f;
                text.h = 0.0392f;
            }
            
            // Year line is narrower (65% of clock width) and sits 0.0476 above the shifted time
            // position.
            cw = clock_w * 0.65f;
            float year_y = start_time_y - 0.0476f;
            
	        text = mRenderer.tm.getObject(id+"_year");
	        if(text==null){
	        	text = new TextObject(hr_format, new float[]{1.0f,1.0f,1.0f,1.0f}); 
	        	text.z_order = 4;
	        	text.disable_animate = true;
	        	text.visible = global_time;
	        	mRenderer.tm.addText(id+"_year", text);
	        }        
            text.color = mRenderer.calendar_color;
            // month is Calendar.MONTH, 0 to 11, so it indexes the renderer's months array
            // directly; the text reads day, month name, year.
            mRenderer.tm.putText(id+"_year", String.format("%d %s %d", day,mRenderer.months[month],year));

            if(text!=null){
            	text.visible = global_time;
                text.x = ccx+clock_w/2.0f-cw/2.0f;
                text.y = year_y;
                text.w = cw;
                text.h = 0.056f;
            }
        
            
            // The "_date" text carries the city name, placed 0.0637 below the time at 55% of clock
            // width.
            float date_y = start_time_y+0.0637f;
            cw = clock_w * 0.55f;
	        text = mRenderer.tm.getObject(id+"_date");
	        if(text==null){
	        	text = new TextObject(hr_format, new float[]{1.0f,1.0f,1.0f,1.0f}); 
	        	text.z_order = 4;
	        	text.disable_animate = true;
	        	text.visible = global_time;
	        	mRenderer.tm.addText(id+"_date", text);
	        }        
            text.color = mRenderer.calendar_color;
            mRenderer.tm.putText(id+"_date", city_name);
            
            if(text!=null){
            	text.visible = global_time;
                text.x = ccx+clock_w/2.0f-cw/2.0f;
                text.y = date_y; 
                text.w = cw;
                text.h = 0.056f;
            }

		}
	}
	
	
	/**
	 * Builds the world-time ring each call: one centre-labelled clock at a fixed +3 h offset and
	 * five city clocks, each placed on the circle at an angle derived from the current second.
	 */
	public void update_global_time(long elapsed){

        // Calendar.getInstance uses the device's default zone; the renderer's hour and minute
        // offsets are subtracted before any city offset is added.
        Calendar rightNow = Calendar.getInstance();
        global_elapsed+=elapsed;
        
        if(global_elapsed>15000){
        	global_elapsed = 0l;
        	global_second_toggle=!global_second_toggle;
        }
        
        int ms = 0;
        // Milliseconds feed the angle only in the toggled phase; otherwise ms stays 0 and the ring
        // moves in whole-second steps.
        if(global_second_toggle){
        	ms = rightNow.get(Calendar.MILLISECOND);
        }

        // Seconds are read before any offsets are applied; this value drives both the seconds text
        // and the ring angle of every clock.
        int ss = rightNow.get(Calendar.SECOND);
        float ss_f = ss;
        
        rightNow.add(Calendar.HOUR, -mRenderer.hour_offset);
        rightNow.add(Calendar.MINUTE, -mRenderer.minute_offset);
        
        // Whole hours go to HOUR and the fraction to MINUTE: 5.5 adds 5 h and 30 min, and -3.5
        // adds -3 h and -30 min because the int cast truncates toward zero.
        double city_offset = 3.0;                                            
        rightNow.add(Calendar.HOUR, (int)(city_offset));
        rightNow.add(Calendar.MINUTE, (int)((city_offset-(int)(city_offset))*60.0));

        int local_year = rightNow.get(Calendar.YEAR);
        int local_month = rightNow.get(Calendar.MONTH);//0-11
        int local_day = rightNow.get(Calendar.DAY_OF_MONTH);//1-31
        int local_hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int local_min = rightNow.get(Calendar.MINUTE);
        
        float ms_f = (float)ms/1000.0f;
        // Turns seconds into radians, one full turn per minute: 15 s gives 15*π/30 = π/2.
        double r = (ss_f+ms_f)*Math.PI*360.0/60.0/180.0;
        
 	    // This clock also sits on the ring, at angle r; the five city clocks follow at 60° steps.
 	    replicate_clock("mecca", r, local_hour,local_min,ss, local_year, local_month, local_day,"Makkah");      
	   
 	    // Five consecutive list entries starting at the renderer's global_start_index, wrapping to
 	    // 0 past the end: with 13 entries and a start of 11 the cities are 11, 12, 0, 1, 2.
 	    int idx = mRenderer.global_start_index;
        for(int i=1;i<6;i++){
		    if(idx>=global_clock_list.size())idx = 0;
		    
            CalcParam pp = global_clock_list.get(idx);
            idx++;
            // A fresh Calendar per city keeps earlier offset additions from piling up.
            rightNow = Calendar.getInstance();

            rightNow.add(Calendar.HOUR, -mRenderer.hour_offset);
            rightNow.add(Calendar.MINUTE, -mRenderer.minute_offset);
            
            city_offset = pp.gmt_offset;                                            
            rightNow.add(Calendar.HOUR, (int)(city_offset));
            rightNow.add(Calendar.MINUTE, (int)((city_offset-(int)(city_offset))*60.0));

            local_year = rightNow.get(Calendar.YEAR);
            local_month = rightNow.get(Calendar.MONTH);//0-11
            local_day = rightNow.get(Calendar.DAY_OF_MONTH);//1-31
            local_hour = rightNow.get(Calendar.HOUR_OF_DAY);
            local_min = rightNow.get(Calendar.MINUTE);
            String cName = pp.ActiveWaktuStr;
		    
		    
            // Each clock is 10 s (60°) further round than the previous one; values past 59 wrap,
            // so 55 becomes 65 and then 5.
            ss_f = ss_f+10.0f;
            if(ss_f>59.0f)ss_f-=60.0f;
            r = (ss_f+ms_f)*Math.PI*360.0/60.0/180.0;
     	    // Slots are keyed by ring position "01" to "05", not by city id, so the same texts and
     	    // textures are reused as the starting city changes.
     	    replicate_clock(String.format("%02d",i), r, local_hour,local_min,ss, local_year, local_month, local_day,cName);      
 		    
		}
        
		 // Centres the cd box on the screen: 0.28 high with width from the aspect ratio, so cd_x =
		 // 0.5-cd_w/2 and cd_y = 0.36.
		 if(mRenderer.global_time){
			 forced_position = true;
			 
			 cd_h = 0.28f;
			 cd_w = 0.28f*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
			 cd_x = 0.5f- cd_w/2.0f;
			 cd_y = 0.5f - cd_h/2.0f;
		 }
	}

    
	/**
	 * Places the digital texts (time, second, am_pm, year, hijri_year, date) held by the
	 * renderer's text manager. In digital mode they go inside the box x, y, w, h; otherwise, or
	 * when forced, into a ticker strip or the forced_* boxes. The returned flag is the visibility
	 * of the last text placed.
	 */
	public boolean update_digital_clock(long elapsed,float x, float y,float w,float h){
		// A local copy, so x_shifted can send this call to the ticker layout without changing the
		// renderer's mode.
		boolean digital_mode = mRenderer.digital_mode;
		boolean clock_visible = true;
			if(mRenderer.digital_mode){
				if(mRenderer.x_shifted){
					digital_mode = false;
				}
		        TextureObject clock_color = mRenderer.sceneSprite.texture_list.get("clock_color");
		        if(clock_color!=null){
		        	// Forced digital mode hides the analog background, and clock_visible copies
		        	// that state, which also steers the ticker condition below.
		        	if(digital_clock_forced)clock_color.visible=false;
		        	clock_visible = clock_color.visible;
		            
			        TextObject text = mRenderer.tm.getObject("time");
		            // Time gets 75% of a strip 85% of the box width and 35% of its height, set
		            // slightly above the vertical centre by the 1.1 factor.
		            float cw = w * 0.85f;
		            float ch = h * 0.35f;
		            
		            float start_time_y = y + h/2.0f-1.1f*ch/2.0f;
		            float ww = 0.0f;
		            if(text!=null){
		            	text.visible = clock_color.visible;
		                text.x = x+w/2.0f-cw/2.0f;
		                text.y = start_time_y;
		                text.w = 0.75f*cw;
		                text.h = ch;
		                ww = text.w;
		            }else{
		            	ww = cw;
		            }
		           
		            text = mRenderer.tm.getObject("second");
		            if(text!=null){
		            	text.visible = clock_color.visible;
		                // Seconds are half of 90% of the time height; moving start_time_y down by
		                // 42% of that also moves AM/PM, year, hijri and date, which are computed
		                // from it afterwards.
		                float sh = ch*0.9f/2.0f;
		                start_time_y+=0.42f*sh;
		                
		                text.x = x+ww+ww*0.175f;
		                text.y = start_time_y;
		                
		                text.w = (cw-ww)*0.55f;
		                text.h = sh*0.9f;
		            }

	   	          	text = mRenderer.tm.getObject("am_pm");
		            if(text!=null){
		            	text.visible = clock_color.visible;
		            	float ah = ch*0.8f/2.0f;
		                text.x = x+ww+ww*0.175f;
		                text.y = ah*0.8f + start_time_y;
		                text.w = (cw-ww)*0.55f;
		                text.h = ah;
		            }

		            
		            float yw = 0.65f * w;
		            float yh = 0.2f * h;
		            // Year is 20% of the box height tall and sits 0.85 of that above the time
		            // line.
		            float year_y = start_time_y - yh*0.85f;
		            
			        text = mRenderer.tm.getObject("year");
		            if(text!=null){
		            	text.visible = clock_color.visible;
		                text.x = x+w/2.0f-yw/2.0f;
		                text.y = year_y;
		                text.w = yw;
		                text.h = yh;
		            }
		        
		            text = mRenderer.tm.getObject("hijri_year");
		            if(text!=null){
		            	// In layout style 1 with right alignment the hijri year is hidden; in
		            	// every other case it follows the analog background's visibility.
		            	if(mRenderer.layout_style==1&&(!mRenderer.right_align)){
		            		text.visible = clock_color.visible;
		            	}else if(mRenderer.layout_style==1&&mRenderer.right_align){
		            		text.visible = false;
		            	}else{
		            		text.visible = clock_color.visible;
		            	}
		                float hijri_w = 0.3f * w;
		                float hijri_h = 0.7f * yh;
		                text.x = x+w/2.0f-hijri_w/2.0f;
		                text.y = year_y - 0.7f*hijri_h;
		                
		                text.w = hijri_w;
		                text.h = hijri_h;
		            }

		            
		            // Date sits 65% of the time height below the shifted time line and reuses the
		            // year height.
		            float date_y = start_time_y + ch*0.65f;
		            float dw = w * 0.55f;
			        text = mRenderer.tm.getObject("date");
		            if(text!=null){
		            	text.visible = clock_color.visible;
		                text.x = x+w/2.0f-dw/2.0f;
		                text.y = date_y; 
		                text.w = dw;
		                text.h = yh;
		            }
		           
		        }		        
		}
		//---------------------------------- ticker clock ------------------
		
		h = mRenderer.layoutPlugin(GLSignageBase.top_h);
		if(mRenderer.layout_style==1){
			h =  0.085f;
		}
		
		float ticker_offset = mRenderer.layoutPlugin(GLSignageBase.top_w);
		
		// Layout style 1 without right alignment sets both flags, so the ticker branch is entered
		// there only when the digital clock is forced.
		if(mRenderer.layout_style==1&&(!mRenderer.right_align)){
			digital_mode = true;
			clock_visible = true;
		}
		
		
		if(mRenderer.queue_display_mode&&mRenderer.potrait_mode&&mRenderer.printer_display_mode){
			h =  mRenderer.layoutPlugin(GLSignageBase.top_h);
		}
		
		  // Ticker layout runs when forced, when not in (effective) digital mode, or when the
		  // analog background is hidden outside reduced mode.
		  if(digital_clock_forced||(!digital_mode)||((!clock_visible)&&(!mRenderer.reduced_mode))){
			  
			        TextObject text = mRenderer.tm.getObject("time");
			        
			        
		            if(text!=null){
		            	
		            	// setVisible or setInvisible is chosen from reduced mode plus content,
		            	// disabled content or live input; the plain visible flag is then set and
		            	// may be cleared just below.
		            	if(mRenderer.reduced_mode&&(mRenderer.display_content||mRenderer.disable_content||mRenderer.live_input)){
		            		text.setVisible();
		            	}else{
		            		text.setInvisible();
		            	}
		            	
		            	
		            	text.visible = true;
		                
		      		  // Hides the ticker texts while content is shown maximised: content on, not
		      		  // queue mode, not reduced, not floating, and hide_clock_maximized set. The
		      		  // same rule is repeated for every ticker text.
		      		  if(mRenderer.display_content&&(!mRenderer.queue_display_mode)&&(!mRenderer.reduced_mode)&&(!mRenderer.float_enabled)&&(mRenderer.hide_clock_maximized)){
		    			  text.visible = false;
		    		  }
		      		  
		      		  // Strip top in screen fractions: with top_y 0.9 and h 0.085, hh = 1-0.985 =
		      		  // 0.015.
		      		  float hh = 1.0f - (mRenderer.layoutPlugin(GLSignageBase.top_y) + h);
		            	
		                // Time spans from 0.15 to 0.04 left of the ticker end; the 24-hour layout
		                // outside digital mode widens it to 0.15 because no seconds or AM/PM text
		                // is placed then.
		                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-0.15f;
		                
		                text.y = hh;
		                
		                text.w = 0.11f;
		                if(mRenderer.pref24hrFormat&&(!mRenderer.digital_mode)){
		                	text.w = 0.15f;
		                }
		                text.h = h;
		                
	            		float text_h = 0.0f;
	            		float text_w = 0.0f;
		            	// Forced height is fixed, and width follows the measured string's aspect
		            	// ratio in fractions: 300x60 px on 1920x1080 gives (300/1920)/(60/1080) =
		            	// 2.8125, so a height of 0.05 gets a width of about 0.141.
		            	if(digital_clock_forced){
		            		text.visible = true;
			                text.x = (forced_x);
			                text.y = forced_y;
			                text.h = forced_h;
			                PointF pp = mRenderer.tm.MeasureString(text);
			                float ratio = pp.y/mRenderer.mScreenHeight;
			                ratio = pp.x/mRenderer.mScreenWidth/ratio;
			                
			                text_h = text.h;
			                text_w = text.h*ratio;
			                text.w = text_w;
			                // Right alignment puts the time's right edge at 90% of the forced
			                // width, minus a gap of 5% of its height, leaving room for the seconds
			                // column.
			                if(forced_align_type==2){
				                text.x = forced_x+(forced_w*0.9f)-(text_h*0.05f+text_w);
			                }
		            	}
		            	
		            	
		            	float second_w = 0.0f;
		                // With 24-hour format outside digital mode, the second and AM/PM texts are
		                // not repositioned at all.
		                if(mRenderer.pref24hrFormat&&(!mRenderer.digital_mode)){	
		                }else{
				            text = mRenderer.tm.getObject("second");
				            if(text!=null){
				            	text.visible = true;
				      		  if(mRenderer.display_content&&(!mRenderer.queue_display_mode)&&(!mRenderer.reduced_mode)&&(!mRenderer.float_enabled)&&(mRenderer.hide_clock_maximized)){
				    			  text.visible = false;
				    		  }
				            	// Seconds start 1.15 of their 0.0275 width left of the ticker end,
				            	// at about end-0.0316, just past the time's right edge at
				            	// end-0.04.
				            	text.w = 0.0275f;
				                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-text.w*1.15f;
				                float hh1 = h*0.8f;
				                // Seconds run from hh+0.2h to hh+0.6h; AM/PM below uses hh+0.46h
				                // to hh+0.92h.
				                text.y = h-hh1+hh;
				                text.h = hh1/2.0f;
				            	if(digital_clock_forced){
				            		text.visible = true;
				            		// Right-aligned seconds sit at 91.75% of the forced width;
				            		// otherwise they follow the time text with a gap of 5% of its
				            		// height.
				            		if(forced_align_type==2){
				            			text.x = forced_x+(forced_w*0.9175f)-(text_h*0.05f);
				            		}else{
						                text.x = forced_x+text_w+(text_h*0.05f);
				            		}
				            		
				            		// Seconds are 1/2.5 of the forced time height, offset by 1.085
				            		// of their own height, with width from their measured aspect
				            		// ratio; second_w keeps it for AM/PM.
				            		text.h = text_h/2.50f;
						            text.y = forced_y+text.h*1.085f;
					              
					                PointF pp = mRenderer.tm.MeasureString(text);
					                float ratio = pp.y/mRenderer.mScreenHeight;
					                ratio = pp.x/mRenderer.mScreenWidth/ratio;
							                
					                text.w = text.h*ratio;
					                second_w = text.w;
			                	}
				            }
			
			
				            text = mRenderer.tm.getObject("am_pm");
				            if(text!=null){
				            	text.visible = true;
				      		  if(mRenderer.display_content&&(!mRenderer.queue_display_mode)&&(!mRenderer.reduced_mode)&&(!mRenderer.float_enabled)&&(mRenderer.hide_clock_maximized)){
				    			  text.visible = false;
				    		  }
				            	text.w = 0.0275f;
				                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-text.w*1.15f;
				                text.h = h*0.92f/2.0f;
				                text.y = text.h+hh;
		                	
				            	if(digital_clock_forced){
				            		text.visible = true;
				            		if(forced_align_type==2){
				            			text.x = forced_x+(forced_w*0.9175f)-0.05f*(text_h);
				            		}else{
				            			text.x = forced_x+text_w+(0.05f)*(text_h);
				            		}
				            		// AM/PM uses the same height as the seconds, placed higher at
				            		// 0.375 of that height, and takes the seconds' width so both
				            		// columns line up; second_w is 0 if there was no seconds text.
				            		text.h = text_h/2.50f;
					                text.y = forced_y+text.h*0.375f;
					                
					                mRenderer.tm.MeasureString(text);
					                text.w = second_w;
				            	}
				            }
		            	}
		            }
		
	            //---------------------------------- date ----------------------------------------
		            text = mRenderer.tm.getObject("date");
		            if(text!=null){
		            	// Hidden while content is displayed, except when floating without
		            	// horizontal alignment, or floating with horizontal alignment, not
		            	// top-aligned and with content_reduced_flag set.
		            	if((mRenderer.display_content&&((!mRenderer.horizontal_align)||(!mRenderer.float_enabled)||mRenderer.top_align||(!mRenderer.content_reduced_flag))&&(mRenderer.horizontal_align||(!mRenderer.float_enabled)))){
		            		text.visible = false;
		            	}else{
		            		text.visible = true;
		            	}
		            	text.color = mRenderer.calendar_color;
		            	if(mRenderer.play_quran_mode()){
		            		text.visible = false;
		            	}
		      		  if(mRenderer.display_content&&(!mRenderer.queue_display_mode)&&(!mRenderer.reduced_mode)&&(!mRenderer.float_enabled)&&(mRenderer.hide_clock_maximized)){
		    			  text.visible = false;
		    		  }
		                
		            	if(mRenderer.display_hijri_date){
			                // Date sits 0.24 left of the ticker end, 0.08 wide and h/2.5 tall,
			                // centred on the strip's mid-line.
			                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-0.24000001f;
			                text.y = 1.0f-(mRenderer.layoutPlugin(GLSignageBase.top_y)+h/2.0f);
			                text.w = 0.080000006f;
			                text.h = h/2.5f;			            		
			                
		            	}else{
			                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-0.24000001f;
			                text.y = 1.0f-(mRenderer.layoutPlugin(GLSignageBase.top_y)+h/2.0f);
			                text.w = 0.080000006f;
			                text.h = h/2.5f;
		            	}
		            	
		            	// In forced mode the date is placed in its own box, width from the
		            	// measured aspect ratio, right-aligned to forced_date_w when its align
		            	// type is 2.
		            	if(digital_clock_forced){
		            		
		            		text.visible = true;
			                text.x = (forced_date_x);
			                text.h = forced_date_h;
			                PointF pp = mRenderer.tm.MeasureString(text);
			                float ratio = pp.y/mRenderer.mScreenHeight;
			                ratio = pp.x/mRenderer.mScreenWidth/ratio;
			                text.w = text.h*ratio;
			                text.y = (forced_date_y);
			                
			                if(forced_date_align_type==2){
				                text.x = forced_date_x+forced_date_w-text.w;
			                }
		            	}
		            }
		        
		            //---------------------------------- year ----------------------------------------
		            text = mRenderer.tm.getObject("year");
		            if(text!=null){
		            	if(mRenderer.display_content&&((!mRenderer.horizontal_align)||(!mRenderer.float_enabled)||mRenderer.top_align||(!mRenderer.content_reduced_flag))&&(mRenderer.horizontal_align||(!mRenderer.float_enabled))){
		            		text.visible = false;
		            	}else{
		            		text.visible = true;
		            	}

		            	if(mRenderer.play_quran_mode()){
		            		text.visible = false;
		            	}
		      		  if(mRenderer.display_content&&(!mRenderer.queue_display_mode)&&(!mRenderer.reduced_mode)&&(!mRenderer.float_enabled)&&(mRenderer.hide_clock_maximized)){
		    			  text.visible = false;
		    		  }
		            	text.color = mRenderer.calendar_color;
		            	if(mRenderer.display_hijri_date){
			                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-0.24000001f;
			                // Year uses the date's box, moved a further h/3.35 along y.
			                text.y = 1.0f-(mRenderer.layoutPlugin(GLSignageBase.top_y)+h/2.0f+h/3.35f);
			                text.w = 0.080000006f;
			                text.h = h/2.5f;		                
		            	}else{
			                text.x = mRenderer.layoutPlugin(GLSignageBase.top_x)+ticker_offset-0.24000001f;
			                text.y = 1.0f-(mRenderer.layoutPlugin(GLSignageBase.top_y)+h/2.0f+h/3.35f);
			                text.w = 0.080000006f;
			                text.h = h/2.5f;
		            	}
		            	
		            	// In forced mode the year text is hidden and the hijri year takes the
		            	// forced hijri box; from here on text refers to the hijri_year object.
		            	if(digital_clock_forced){
		            		text.visible = false;
			                text.h = forced_hijri_h;
			                text.x = (forced_hijri_x);
			                text.y = forced_hijri_y;
			                PointF pp = mRenderer.tm.MeasureString(text);
			                float ratio = pp.y/mRenderer.mScreenHeight;
			                ratio = pp.x/mRenderer.mScreenWidth/ratio;
			                text.w = text.h*ratio;
			                
			                text = mRenderer.tm.getObject("hijri_year");
				            if(text!=null){
				            	text.visible = true;
					            text.x = (forced_hijri_x);
					            text.y = forced_hijri_y;
					            text.h = forced_hijri_h;
					            PointF pp1 = mRenderer.tm.MeasureString(text);
					            float ratio1 = pp1.y/mRenderer.mScreenHeight;
					            ratio1 = pp1.x/mRenderer.mScreenWidth/ratio1;
					            
					            text.w = text.h*ratio1;
					            if(forced_hijri_align_type==2){
					            	text.x = (forced_hijri_x+forced_hijri_w-text.w);
					            }
				            }
		            	}

		            	// Visibility of the year text, or of the hijri year in forced mode, is the
		            	// method's result; false when no ticker layout ran or there is no year
		            	// text.
		            	return text.visible;
		            }
		  }
		        return false;
	}
		
	/**
	 * Loads the clock theme and registers its bitmaps; the ServiceID values here are the names
	 * draw and replicate_clock later look up. Afterwards venue clock settings are passed to the
	 * renderer.
	 */
	public void set_clock_theme(){
		
		inner_label_ontop = false;
		boolean gen_location = mRenderer.gen_Location();
		
		// A venue-specific design replaces the general theme whenever a venue id is set, even if
		// the venue lookup comes back empty.
		String meta_value = mRenderer.mOpenHelper.get_meta_data("clock_theme", "theme_data");
		
		if(mRenderer.venueid.length()>0){
			meta_value = mRenderer.mOpenHelper.get_meta_data("clock_venue_design", mRenderer.venueid);
		}
		
		MixedArray data = null;
		
		// The stored value is PHP-serialized and decoded with Pherialize; an empty value gives an
		// empty MixedArray, so every default branch below is taken.
		if(meta_value.length()>0){
			if(meta_value.length()>0){
				data = Pherialize.unserialize(meta_value).toArray();
			}
		}else{
			Log.d(tag, "init: meta_value:"+meta_value.length());
			data = new MixedArray();
		}
		
		if(data!=null){

			// A custom face counts as present only if source_w exists and is not zero.
			boolean bxisted = false;
			
			if(data.containsKey("source_w")){
				float w = data.getFloat("source_w");
				if(w!=0)bxisted = true;
			}

			Log.d(tag, "init: bxisted:"+bxisted+" clock_theme_enable:"+gen_location+" inner_label_ontop:"+inner_label_ontop);
			// Custom faces are skipped when gen_location is true; the built-in face is used then.
			if(bxisted&&(!gen_location)){

				if(data.containsKey("inner_label_ontop")){
					inner_label_ontop = data.getBoolean("inner_label_ontop");
				}
				BitmapTexture bitmap = new BitmapTexture(null, "");
				// Source rectangle comes straight from the theme, with the y value moved down by
				// one pixel.
				bitmap.s_x = data.getFloat("source_x");
				bitmap.s_y = data.getFloat("source_y")+1.0f;
				bitmap.s_w = data.getFloat("source_w");
				bitmap.s_h = data.getFloat("source_h");
				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "clock_label";
				// With the inner label on top, this bitmap becomes the frame at z 1 and a separate
				// label is added from the built-in region; otherwise it is the label at z 2.
				if(inner_label_ontop){
					bitmap.ServiceID = "clock_frame";
				}
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 2;
				if(inner_label_ontop){
					bitmap.z_order = 1;
				}
				mRenderer.bitmap_list.add(bitmap);
				
				// Only the last four assignments take effect: region (500, 0), 400x400.
				if(inner_label_ontop){
					bitmap = new BitmapTexture(null, "");
					bitmap.s_x = 0.0f;
					bitmap.s_y = 400.0f;
					bitmap.s_w = 400.0f;
					bitmap.s_h = 400.0f;
					bitmap.s_x = 500.0f;
					bitmap.s_y = 0.0f;
					bitmap.s_w = 400.0f;
					bitmap.s_h = 400.0f;
					
					
					bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
					bitmap.resource_file = false;
					bitmap.filename = mRenderer.texture_file;
					bitmap.ServiceID = "clock_label";
					bitmap.touch_filtered = false;
					bitmap.mode = 5;
					bitmap.visible = true;
					bitmap.texture_index = 0;
					bitmap.z_order = 2;
					mRenderer.bitmap_list.add(bitmap);
				}
				
				int radius = 35;
				if(data.containsKey("roundPx")){
					radius = data.getInt("roundPx");
				}
				
				
				bitmap = new BitmapTexture(null, "");
				
				if(radius==40){
					bitmap.s_x = 0f;
					bitmap.s_y = 0f;
					bitmap.s_w = 255.0f-0.0f;
					bitmap.s_h = 120.0f-0.0f;
				}else{
					bitmap.s_x = 0f;
					bitmap.s_y = 0f;
					bitmap.s_w = 800.0f;
					bitmap.s_h = 800.0f;
					bitmap.s_x =  (float)(23+0);
					bitmap.s_y =  (float)(129+0);
					
					bitmap.s_w = 205.0f-0.0f;
					bitmap.s_h = 192.0f-0.0f;
					
					bitmap.s_x =  (float)(23+0);
					bitmap.s_y =  (float)(129+0);
					
					bitmap.s_w = 207.0f-0.0f;
					bitmap.s_h = 194.0f-0.0f;
					
					
					bitmap.s_x = 405.0f;
					bitmap.s_y = 1601f;
					bitmap.s_w = 200.0f;
					bitmap.s_h = 200.0f;
				}
				// The background's source region is (0, 400), 400x400, tinted grey with a blue
				// second colour; it starts hidden and draw sets its visibility every frame.
				bitmap.s_x = 0.0f;
				bitmap.s_y = 400.0f;
				bitmap.s_w = 400.0f;
				bitmap.s_h = 400.0f;

				bitmap.color = new float[]{0.23f,0.23f,0.23f,0.68f};
				bitmap.color2 = new float[]{0.00f,0.25f,0.95f,0.88f};
				bitmap.mode = 3;
				bitmap.mode = 5;
				
				bitmap.filename = mRenderer.texture_file;
				bitmap.resource_file = false;
				bitmap.z_order = 1;
				bitmap.texture_index = 0;

				bitmap.visible = false;
				bitmap.ServiceID = "clock_color";
				mRenderer.bitmap_list.add(bitmap);

			}else{
				
				// Built-in face: the inner label is placed on top, so this becomes the clock_frame
				// at z 2 and the second bitmap is the clock_label at z 3, drawn above it.
				inner_label_ontop = true;
				BitmapTexture bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 1.0f;
				bitmap.s_y = 1.0f;
				bitmap.s_w = 398.0f;
				bitmap.s_h = 398.0f;
				
				if(gen_location){
					bitmap.s_x = 1.0f;
					bitmap.s_y = 1.0f;
					bitmap.s_w = 398.0f;
					bitmap.s_h = 398.0f;
				}
				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "clock_label";
				if(inner_label_ontop){
					bitmap.ServiceID = "clock_frame";
				}
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 2;
				if(inner_label_ontop){
					bitmap.z_order = 2;
				}
				mRenderer.bitmap_list.add(bitmap);
				
				bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 0.0f;
				bitmap.s_y = 401.0f;
				bitmap.s_w = 400.0f;
				bitmap.s_h = 400.0f;
				bitmap.s_x = 500.0f;
				bitmap.s_y = 0.0f;
				bitmap.s_w = 400.0f;
				bitmap.s_h = 400.0f;
				
				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "clock_label";
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 2;
				if(inner_label_ontop){
					bitmap.z_order = 3;
				}
				mRenderer.bitmap_list.add(bitmap);
				
				bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 0f;
				bitmap.s_y = 0f;
				bitmap.s_w = 800.0f;
				bitmap.s_h = 800.0f;
				bitmap.s_x =  (float)(23);
				bitmap.s_y =  (float)(129);
				
				bitmap.s_x =  (float)(24);
				bitmap.s_y =  (float)(130);
				
				bitmap.s_w = 205.0f;
				bitmap.s_h = 192.0f;
				
				bitmap.s_x = 405.0f;
				bitmap.s_y = 1601f;
				bitmap.s_w = 200.0f;
				bitmap.s_h = 200.0f;
				bitmap.s_x = 0.0f;
				bitmap.s_y = 400.0f;
				bitmap.s_w = 400.0f;
				bitmap.s_h = 400.0f;

				bitmap.color = new float[]{0.23f,0.23f,0.23f,0.68f};
				bitmap.color2 = new float[]{0.00f,0.25f,0.95f,0.88f};
				bitmap.mode = 3;
				bitmap.mode = 5;
				
				bitmap.filename = mRenderer.texture_file;
				bitmap.resource_file = false;
				bitmap.z_order = 1;
				bitmap.texture_index = 0;

				bitmap.visible = false;
				bitmap.ServiceID = "clock_color";
				mRenderer.bitmap_list.add(bitmap);

			}
			
            //------------------------------------------------------------2nd
			boolean second_hr_exist = false;
			
			// A theme second hand counts as present only when second_w exists and is not zero;
			// minute and hour use the same test.
			if(data.containsKey("second_w")){
				float w = data.getFloat("second_w");
				if(w!=0)second_hr_exist = true;
			}
			Log.d("clock_theme:second", "exist:"+second_hr_exist);
			
			// Built-in second hand: a 12x213 region at (409, 8), orange at half alpha, with its
			// pivot 58 px from the top; it starts hidden and draw decides visibility.
			if(!second_hr_exist){
				BitmapTexture bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 409.0f;
				bitmap.s_y = 8.0f;
				bitmap.s_w = 12.0f;
				bitmap.s_h = 213.0f;
				
				bitmap.color = new float[]{1.0f,0.5f,0.0f,0.5f};
				bitmap.mode = 3;
				bitmap.mode = 5;
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.texture_index = 0;
				bitmap.z_order = 5;
				bitmap.ServiceID = "second";
				bitmap.visible = false;
				second_pixel = 58.0f;
				mRenderer.bitmap_list.add(bitmap);
			}else{
				BitmapTexture bitmap = new BitmapTexture(null, "");
	            // Theme hand rectangle and pivot row come from second_x/y/w/h and second_p, with a
	            // white tint so the texture shows its own colours.
	            bitmap.s_x = data.getFloat("second_x");
	            bitmap.s_y = data.getFloat("second_y");

	            bitmap.s_w = data.getFloat("second_w");
	            bitmap.s_h = data.getFloat("second_h");

				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "second";
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 5;
				second_pixel = data.getFloat("second_p");
				mRenderer.bitmap_list.add(bitmap);
			}

            //------------------------------------------------------------3rd
			boolean minute_hr_exist = false;
			
			if(data.containsKey("minute_w")){
				float w = data.getFloat("minute_w");
				if(w!=0)minute_hr_exist = true;
			}
			Log.d("clock_theme:minute", "exist:"+minute_hr_exist);
			
			if(!minute_hr_exist){
				// Built-in minute hand: 19x164 at (424, 56), pivot 19 px from its top.
				BitmapTexture bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 424.0f;
				bitmap.s_y = 56.0f;
				bitmap.s_w = 19.0f;
				bitmap.s_h = 164.0f;
				
				bitmap.color = new float[]{1.0f,0.85f,0.0f,0.75f};
				bitmap.mode = 3;
				bitmap.mode = 5;
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.texture_index = 0;
				bitmap.z_order = 4;
				bitmap.ServiceID = "minute";
				bitmap.visible = false;
				minute_pixel = 19.0f;
				mRenderer.bitmap_list.add(bitmap);
			}else{
				BitmapTexture bitmap = new BitmapTexture(null, "");
	            bitmap.s_x = data.getFloat("minute_x");
	            bitmap.s_y = data.getFloat("minute_y");

	            bitmap.s_w = data.getFloat("minute_w");
	            bitmap.s_h = data.getFloat("minute_h");

				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "minute";
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 4;

				minute_pixel = data.getFloat("minute_p");
				mRenderer.bitmap_list.add(bitmap);
			}
            //------------------------------------------------------------end 3rd

            //------------------------------------------------------------4th
			boolean hour_hr_exist = false;
			
			if(data.containsKey("hour_w")){
				float w = data.getFloat("hour_w");
				if(w!=0)hour_hr_exist = true;
			}				
			Log.d("clock_theme:hour", "exist:"+hour_hr_exist);
			
			if(!hour_hr_exist){
				// Built-in hour hand: 19x123 at (449, 97), pivot 18 px from its top.
				BitmapTexture bitmap = new BitmapTexture(null, "");
				bitmap.s_x = 449.0f;
				bitmap.s_y = 97f;
				bitmap.s_w = 19.0f;
				bitmap.s_h = 123.0f;

				bitmap.color = new float[]{1.0f,0.75f,0.0f,0.75f};
				bitmap.mode = 3;
				bitmap.mode = 5;
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.texture_index = 0;
				bitmap.z_order = 3;
				bitmap.ServiceID = "hour";
				bitmap.visible = false;
				hour_pixel = 18.0f;
				mRenderer.bitmap_list.add(bitmap);
			}else{
				BitmapTexture bitmap = new BitmapTexture(null, "");
	            bitmap.s_x = data.getFloat("hour_x");
	            bitmap.s_y = data.getFloat("hour_y");

	            bitmap.s_w = data.getFloat("hour_w");
	            bitmap.s_h = data.getFloat("hour_h");

				bitmap.color = new float[]{1.0f,1.0f,1.0f,1.0f};
				bitmap.resource_file = false;
				bitmap.filename = mRenderer.texture_file;
				bitmap.ServiceID = "hour";
				bitmap.touch_filtered = false;
				bitmap.mode = 5;
				bitmap.visible = true;
				bitmap.texture_index = 0;
				bitmap.z_order = 3;
				hour_pixel = data.getFloat("hour_p");
				mRenderer.bitmap_list.add(bitmap);
			} 
			if(data.containsKey("backgnd_color")){
				// Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws
				// IllegalArgumentException on text it can't parse; channels are scaled to 0..1, so
				// "#80FF0000" gives {1, 0, 0, 0.502}.
				String bk = data.getString("backgnd_color");
				int color = Color.parseColor(bk);
        		backgnd_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
			}
			if(data.containsKey("backgnd_color2")){
				String bk = data.getString("backgnd_color2");
				int color = Color.parseColor(bk);
        		backgnd_color2 = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
			}
			
			//--------------------------------------------------------------------------------
			
			  if(data.containsKey("hour_color")){
		          	String bk = data.getString("hour_color");
		          	int color = Color.parseColor(bk);
		          	hour_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
		          }
			  if(data.containsKey("minute_color")){
		          	String bk = data.getString("minute_color");
		          	int color = Color.parseColor(bk);
		          	minute_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
		          }
			  if(data.containsKey("second_color")){
		          	String bk = data.getString("second_color");
		          	int color = Color.parseColor(bk);
		          	second_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
		          }
			  
			
			
			// commit writes the clock_theme preference synchronously before the method goes on.
			clock_theme_enabled = true;
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext.getApplicationContext());
		    SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("clock_theme", true);
		    editor.commit(); 	

			
		}
		
		// Venue clock settings are read with the venue id as the group name, and applied only when
		// present and non-empty.
		String clock_setting = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"clock_setting");
		if(clock_setting!=null){
			if(clock_setting.length()>0){
				mRenderer.set_clock_setting(clock_setting,false);
			}
		}
	}
	
	/**
	 * Updates every analog part for the current wall-clock time (device zone, no offsets) and
	 * recomputes their screen boxes; the textures are looked up by name each call and any missing
	 * one is skipped.
	 */
	public void draw(boolean date_mode){
		 Calendar rightNow = Calendar.getInstance();
	        float H = rightNow.get(Calendar.HOUR_OF_DAY);
	        float mm = rightNow.get(Calendar.MINUTE);
	        float ss = rightNow.get(Calendar.SECOND);
	        float msd = rightNow.get(Calendar.MILLISECOND);
	        boolean clock_visible = this.clock_visible;
	        boolean digital_mode = mRenderer.digital_mode;
	        
	        // date_mode overrides digital mode for this frame so the analog clock is shown.
	        if(digital_mode&&date_mode){
	        	clock_visible = true;
	        	digital_mode = false;
	        }
	        
	        // A forced digital clock hides all analog parts.
	        if(digital_clock_forced){
	        	clock_visible=false;
	        }
	
		        // Nothing is positioned unless the clock_label texture exists.
		        TextureObject lbl_t = mRenderer.sceneSprite.texture_list.get("clock_label");
		        if(lbl_t!=null){
		        	
		        	TextureObject vt1 = mRenderer.sceneSprite.texture_list.get("venue_name");
		        	if(vt1!=null){
		        		vt1.mScreenWidth = mRenderer.mScreenWidth;
		        		vt1.mScreenHeight = mRenderer.mScreenHeight;
		        		vt1.visible = true;
		        		// The ring is grown by 1.8% of w on each axis in pixels: vh is scaled by
		        		// W/H so the extra margin matches the width margin.
		        		float hv = this.w*0.018f;
		        		if(clock_visible==false){
		        			vt1.visible = false;
		        		}
		        		
		        		vt1.color = rotate_text_color;
		                if(vt1.visible&&hide_rotating_name_calendar){
		                	vt1.visible = false;
		                }
		                
		                float vw = this.w+hv;
		                float vh = this.h+mRenderer.mScreenWidth*hv/mRenderer.mScreenHeight;
		                float vx = this.x-hv/2.0f;
		                float vy = this.y-hv*mRenderer.mScreenWidth/mRenderer.mScreenHeight/2.0f;
		                
		                // Pivot at the clock centre, so the name ring turns around the dial.
		                vt1.o_x = this.x + this.w/2.0f;
		                vt1.o_y = this.y + this.h/2.0f;
		                
		                // Fractional seconds make the ring turn smoothly, once per minute: at 15.5
		                // s the default angle is -15.5*π/30 ≈ -1.62 rad.
		                float rotate_ss = msd/1000.0f+ss;
		                
		                vt1.enabled_animate_angle = false;
		                if(disable_clock_rotate){
		                	// With rotation disabled the ring is held at a fixed half turn.
		                	vt1.angle = -3.1415925f;
		                }else if(reverse_direction==false){
		                	vt1.angle = -(rotate_ss*(float)Math.PI*360.0f/60.0f)/180.0f;
		                }else{
		                	vt1.angle = rotate_ss*(float)Math.PI*360.0f/60.0f/180.0f;
		                }
		                vt1.convertTextToTriangleInfo(vx*mRenderer.mScreenWidth, mRenderer.mScreenHeight*vy, mRenderer.mScreenWidth*vw, vh*mRenderer.mScreenHeight, vt1.s_x, vt1.s_y, vt1.s_w, vt1.s_h, vt1.color);
		        	}
		        	
					// Label is 84% of the clock width, square in pixels, and centred on the clock
					// box.
					float label_w = this.w*0.84f;
			        float label_h = mRenderer.mScreenWidth*label_w/mRenderer.mScreenHeight;
			        float label_x = this.x-(label_w-this.w)/2.0f;
			        float label_y = this.y-(label_h-this.h)/2.0f;
			        
			        // In every branch the outcome is the same: the label is hidden when
			        // digital_mode and isClock_theme_enabled are both true, and otherwise follows
			        // clock_visible.
			        if(!mRenderer.def_theme){
			        	lbl_t.visible = false;
			        	if(isClock_theme_enabled&&!digital_mode){
			        		lbl_t.visible = clock_visible;
			        	}
			        	if(digital_mode&&isClock_theme_enabled){
			        		lbl_t.visible = false;
			        	}else{
			        		lbl_t.visible = clock_visible;
			        	}
			        }else if(digital_mode&&isClock_theme_enabled){
			        	lbl_t.visible = false;
			        }else{
			        	lbl_t.visible = clock_visible;
			        }
					lbl_t.convertTextToTriangleInfo(label_x*mRenderer.mScreenWidth, label_y*mRenderer.mScreenHeight, label_w*mRenderer.mScreenWidth, label_h*mRenderer.mScreenHeight, lbl_t.s_x, lbl_t.s_y, lbl_t.s_w, lbl_t.s_h, lbl_t.color);
		
				
					TextureObject frame = mRenderer.sceneSprite.texture_list.get("clock_frame");
					if(frame!=null){
						// Net result: the frame is visible only when isClock_theme_enabled is
						// false, clock_visible is true, digital mode is off, and either no theme
						// is loaded or the inner label is on top.
						if(clock_theme_enabled==false){
							frame.visible = true;
						}else{
							frame.visible = false;
						}

						if(inner_label_ontop){
					          	frame.visible = true;
					    }
					    
						if(clock_visible==false){
		                	frame.visible = false;
		                }

						if(digital_mode){
							if(isClock_theme_enabled){
								if(frame.visible){
									frame.visible = true;
								}
							}else{
								frame.visible = false;
							}
						}
						
						// Frame fills the full clock width, square in pixels.
						float ww = this.w*1.0f;
				        float hh = mRenderer.mScreenWidth*ww/mRenderer.mScreenHeight;
						float xx = this.x-(ww-this.w)/2.0f;
				        float yy = this.y-(hh-this.h)/2.0f;
					    
				        frame.mScreenWidth = mRenderer.mScreenWidth;
						frame.mScreenHeight = mRenderer.mScreenHeight;
						
						if(isClock_theme_enabled&&digital_mode){
							frame.visible = false;
						}
						
						if(isClock_theme_enabled){
							frame.visible = false;
						}
						frame.convertTextToTriangleInfo(xx*mRenderer.mScreenWidth, yy*mRenderer.mScreenHeight, ww*mRenderer.mScreenWidth, mRenderer.mScreenHeight*hh, frame.s_x, frame.s_y, frame.s_w, frame.s_h, frame.color);
					}
			        
					TextureObject clock_color = mRenderer.sceneSprite.texture_list.get("clock_color");
					if(clock_color!=null){
				        if(mRenderer.def_theme){
					        // Source coordinates are normalised by the texture size, and s_w/s_h
					        // hold right and bottom edges, not sizes. The default region is 5..395
					        // by 405..795 px.
					        clock_color.s_x = 5.0f/clock_color.s_width;
					        clock_color.s_y = 405.0f/clock_color.s_height;
					        clock_color.s_w = clock_color.s_x + 390.0f/clock_color.s_width;
					        clock_color.s_h = clock_color.s_y + 390.0f/clock_color.s_height;    	       

					        // The square background uses the whole 400x400 block at (0, 400).
					        if(clock_square_backgnd){
					        clock_color.s_x = 0.0f/clock_color.s_width;
					        clock_color.s_y = 400.0f/clock_color.s_height;
					        clock_color.s_w = clock_color.s_x + 400.0f/clock_color.s_width;
					        clock_color.s_h = clock_color.s_y + 400.0f/clock_color.s_height;   
					        }	       
						
				        }else{
				        
				        clock_color.s_x = 405.0f/clock_color.s_width;
				        clock_color.s_y = 1601f/clock_color.s_height;
				        clock_color.s_w = clock_color.s_x + 200.0f/clock_color.s_width;
				        clock_color.s_h = clock_color.s_y + 200.0f/clock_color.s_height;    	       


				        clock_color.s_x = 5.0f/clock_color.s_width;
				        clock_color.s_y = 405.0f/clock_color.s_height;
				        clock_color.s_w = clock_color.s_x + 390.0f/clock_color.s_width;
				        clock_color.s_h = clock_color.s_y + 390.0f/clock_color.s_height;    	       

					        if(clock_square_backgnd){
						        clock_color.s_x = 0.0f/clock_color.s_width;
						        clock_color.s_y = 400.0f/clock_color.s_height;
						        clock_color.s_w = clock_color.s_x + 400.0f/clock_color.s_width;
						        clock_color.s_h = clock_color.s_y + 400.0f/clock_color.s_height;   
					        }	       
					        
				        }
				        
				        // A custom theme draws the background from the 400x400 block at the
				        // texture origin.
				        if(isClock_theme_enabled){
					        clock_color.s_x = 0.0f/clock_color.s_width;
					        clock_color.s_y = 0.0f/clock_color.s_height;
					        clock_color.s_w = clock_color.s_x + 400.0f/clock_color.s_width;
					        clock_color.s_h = clock_color.s_y + 400.0f/clock_color.s_height;    	       
				        }

				        clock_color.visible = true;
				        if(clock_visible==false){
		                	clock_color.visible = false;
		                }
				        
						// The inset 97.5% square is used only with the inner label on top;
						// otherwise the background fills exactly the clock box.
						float ww = this.w*0.975f;
				        float hh = mRenderer.mScreenWidth*ww/mRenderer.mScreenHeight;
				        float xx = this.x-(ww-this.w)/2.0f;
				        float yy = this.y-(hh-this.h)/2.0f;
				        
						if(inner_label_ontop==false){
				        	ww = w;
				        	hh = h;
				        	xx = x;
				        	yy = y;
				        }
						
						// Under the default theme the background turns around its centre once per
						// hour, in the opposite sign to the hands: 15 min gives (15*π/30) = π/2.
						if(mRenderer.def_theme&&(!isClock_theme_enabled)){
							clock_color.o_x = ww/2.0f+xx;
							clock_color.o_y = hh/2.0f+yy;
					        clock_color.angle = (float)((ss/60.0f+mm)*Math.PI*360.0/60.0)/180.0f;
						}
						
						// A square background never rotates.
						if(clock_square_backgnd){
					    	clock_color.angle=0.0f;
					    }
				        clock_color.mScreenWidth = mRenderer.mScreenWidth;
						clock_color.mScreenHeight = mRenderer.mScreenHeight;
						
						// Theme background colours replace the texture's tint on every frame.
						clock_color.color = backgnd_color;
						clock_color.color2 = backgnd_color2;
						clock_color.convertTextToTriangleInfo(mRenderer.mScreenWidth*xx, mRenderer.mScreenHeight*yy, mRenderer.mScreenWidth*ww, hh*mRenderer.mScreenHeight, clock_color.s_x, clock_color.s_y, clock_color.s_w, clock_color.s_h, clock_color.color);
			        }
			        
					TextureObject hour_t = mRenderer.sceneSprite.texture_list.get("hour");
					if(hour_t!=null){
				        hour_t.visible = clock_visible;
				        if(digital_mode){
				        	hour_t.visible = false;
				        }
				        
						// Hour hand is 32.5% of the clock height, with width from the source
						// aspect. yy lifts the hand so its pivot row lands on the centre: hh 0.1,
						// image 123 px and pivot 18 give yy = centre-0.0146.
						float hh = this.h*0.65f/2.0f;
				        float ww = hour_t.s_ww/hour_t.s_hh*hh;
				        float xx = this.x+this.w/2.0f-ww/2.0f;
				        float yy = this.y+this.h/2.0f-hour_pixel/hour_t.s_hh*hh;
				        
				        hour_t.o_x = this.x+this.w/2.0f;
				        hour_t.o_y = this.y+this.h/2.0f;
				        // Fractional hour reduced to 0..12 and turned at 2π per 12 h, negative for
				        // clockwise: 15:30 gives 3.5, so the angle is -3.5*π/6 ≈ -1.83 rad.
				        float hr = H+mm/60.0f+ss/3600.0f;
					    hour_t.angle = -(float)(((hr>=12.0f)?(hr-12.0f):hr)*Math.PI*360.0/12.0)/180.0f;
					    
					    if(this.tawaf_direction)hour_t.angle = hour_t.angle*-1.0f;
					    
					    hour_t.mScreenWidth = mRenderer.mScreenWidth;
						hour_t.mScreenHeight = mRenderer.mScreenHeight;
						// Without a theme colour a new default array is built on every frame.
						if(this.hour_color!=null){
							hour_t.color = this.hour_color;
						}else{
							hour_t.color = new float[]{1.0f,0.75f,0.0f,0.75f};
						}
						hour_t.convertTextToTriangleInfo(xx*mRenderer.mScreenWidth, yy*mRenderer.mScreenHeight, mRenderer.mScreenWidth*ww, hh*mRenderer.mScreenHeight, hour_t.s_x, hour_t.s_y, hour_t.s_w, hour_t.s_h, hour_t.color);
					}
					
					TextureObject minute_t = mRenderer.sceneSprite.texture_list.get("minute");
					if(minute_t!=null){
				        minute_t.visible = clock_visible;
				        
				        if(digital_mode){
				        	minute_t.visible = false;
				        }

						// Minute hand is 45% of the clock height; its angle is (minutes +
						// seconds/60)*π/30, so 20:30 is -2.09 rad.
						float hh = this.h*0.9f/2.0f;
				        float ww = minute_t.s_ww/minute_t.s_hh*hh;
						float xx = this.x+this.w/2.0f-ww/2.0f;
				        float yy = this.y+this.h/2.0f-minute_pixel/minute_t.s_hh*hh;
				        
				        minute_t.o_x = this.x+this.w/2.0f;
				        minute_t.o_y = this.y+this.h/2.0f;
					    minute_t.angle = -(float)((mm+ss/60.0f)*Math.PI*360.0/60.0)/180.0f;
					    
					    if(this.tawaf_direction)minute_t.angle = minute_t.angle*-1.0f;
					    
					    minute_t.mScreenWidth = mRenderer.mScreenWidth;
						minute_t.mScreenHeight = mRenderer.mScreenHeight;

						if(this.minute_color!=null){
							minute_t.color = this.minute_color;
						}else{
							minute_t.color = new float[]{1.0f,0.85f,0.0f,0.75f};
						}
						
						minute_t.convertTextToTriangleInfo(mRenderer.mScreenWidth*xx, mRenderer.mScreenHeight*yy, mRenderer.mScreenWidth*ww, hh*mRenderer.mScreenHeight, minute_t.s_x, minute_t.s_y, minute_t.s_w, minute_t.s_h, minute_t.color);
					}
			        
					TextureObject second_t = mRenderer.sceneSprite.texture_list.get("second");
					if(second_t!=null){
				        second_t.visible = clock_visible;

				        if(digital_mode){
				        	second_t.visible = false;
				        }
				        
						// Second hand is half the clock height and steps in whole seconds, as
						// milliseconds are not used here, unlike the name ring.
						float hh = this.h*1.0f/2.0f;
				        float ww = second_t.s_ww/second_t.s_hh*hh;
				        float xx = this.x+this.w/2.0f-ww/2.0f;
				        float yy = this.y+this.h/2.0f-second_pixel/second_t.s_hh*hh;
				        
				        second_t.o_x = this.x+this.w/2.0f;
				        second_t.o_y = this.y+this.h/2.0f;
				        
				        second_t.enabled_animate_angle = false;
				        second_t.mScreenWidth = mRenderer.mScreenWidth;
						second_t.mScreenHeight = mRenderer.mScreenHeight;

					    second_t.angle = -(ss*(float)Math.PI*360.0f/60.0f)/180.0f;
					    if(this.tawaf_direction)second_t.angle = second_t.angle*-1.0f;
					    
						if(this.second_color!=null){
							second_t.color = this.second_color;
						}else{
							second_t.color = new float[]{1.0f,0.5f,0.0f,0.5f};
						}
					    second_t.convertTextToTriangleInfo(xx*mRenderer.mScreenWidth, yy*mRenderer.mScreenHeight, ww*mRenderer.mScreenWidth, hh*mRenderer.mScreenHeight, second_t.s_x, second_t.s_y, second_t.s_w, second_t.s_h, second_t.color);
					}
		        }
	}
}
