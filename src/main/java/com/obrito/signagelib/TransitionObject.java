/*
 * Builds a randomized on-screen transition for one sprite, either animating the whole sprite or
 * cutting it into a grid of tile sprites that move separately. do_transition first removes earlier
 * tiles and then chooses a mode. top_left makes or reuses each tile and registers it in the
 * renderer's sceneSprite.texture_list under a name built from the constructor's name plus a
 * two-digit column and row, recording the name in texture_list. set_random_transition gives each
 * sprite a random start and target, which a later random choice in do_transition may overwrite so
 * that all tiles share one effect.
 */
package com.obrito.signagelib;

import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextureObject;

import java.util.ArrayList;
import java.util.Random;

public class TransitionObject {
	private TextureObject textureObject;
    /**
     * Destination rectangle as fractions of the screen; top_left scales it by the screen size, so
     * with a width of 1920 an x of 0.25 becomes 480 pixels.
     */
    private float x;
    private float y;
    private float w;
    private float h;
    /**
     * Prefix for every tile name; tile i, j is named prefix_ii_jj with both indices padded to two
     * digits.
     */
    private String init = "";
    private TextureObject origin = null;
    /**
     * Names of the tiles made by the latest transition; cleared by remove_texture and filled by
     * top_left without duplicates.
     */
    public ArrayList<String> texture_list = new ArrayList<String>();
    private GLRenderer glRenderer;
    
	public TransitionObject(GLRenderer glRenderer, String name,TextureObject tex,float _x, float _y, float _w, float _h)
	{
		tex.transitionObj = this;
		origin = null;
		init = name;
		this.glRenderer = glRenderer;
		textureObject = tex;
		x=_x;
		y=_y;
		w=_w;
		h=_h;
		
	}
	
	public boolean do_transition(String name)
	{
		boolean rc = false;
		
		// Old tiles are deleted first so that a grid with fewer rows or columns than the previous
		// one leaves no stale tiles in the scene.
		remove_texture();

        // nextInt(4) yields 0 to 3, so only 3 animates the whole sprite, a 1 in 4 chance; 0, 1 and
        // 2 build tiles.
        int kind = 0+new Random().nextInt(4-0+0);
		if (kind != 0 && kind != 1 && kind != 2)
		{
			textureObject.visible = true;
			textureObject.color[3] = 1.0f;
			textureObject.z_order = -1;
			set_random_transition (textureObject);
		}else{
			// split the texture into tiles that are animated separately
			textureObject.visible = false;
			textureObject.calc_when_invisible = true;
			
		    // Shape 0 gives each row its own random column count, shape 3 makes one row of
		    // full-height columns plus one column of full-width rows, and 1 or 2 make a regular
		    // grid. Rows range from 1 to 9 and columns from 1 to 11, within the 10 by 12 names
		    // that remove_texture scans.
		    int shape = 0+new Random().nextInt(4-0+0);
	        int nrow = 1+new Random().nextInt(10-1+0);
	        
	        // Source sizes come from the sprite's s_w and s_h, destination sizes from this
	        // object's w and h; 4 rows over an s_h of 1.0 and an h of 0.5 give source rows of 0.25
	        // and destination rows of 0.125.
	        float src_row_h = textureObject.s_h/(float)nrow;
	        float src_row_h2 = this.h/(float)nrow;
	        
	    	//cols
	        int ncol = 1+new Random().nextInt(12-1+0);
	    	float src_row_w = textureObject.s_w/(float)ncol;
	        float src_row_w2= this.w/(float)ncol;
	        
	        if (shape==3)
	        {
	        	src_row_h = (textureObject.s_h / (float)1);
	        	src_row_h2= (this.h / (float) 1);
		    	
		    	// Vertical strips are named prefix_ii_00 and the horizontal strips below
		    	// prefix_00_jj, so column 0 and row 0 share prefix_00_00 and top_left reuses that
		    	// tile for the row.
		    	for (int i=0;i<ncol;i++)
		    	{
		    		float coor_x = textureObject.s_x + i * src_row_w;
		    		float coor_y = textureObject.s_y;
		    		float coor_x2  = coor_x + src_row_w;
		    		float coor_y2 =  coor_y + src_row_h;
		    		
		    		float des_x = x + i * src_row_w2;
		    		float des_y = y;
		    		
		    		String num1= String.format("%02d", 0);    		
		    		String num2= String.format("%02d", i);
		    		String outfile = init+"_"+num2+"_"+num1;
		    	    top_left(outfile,coor_x,coor_y,coor_x2,coor_y2,des_x,des_y,src_row_w2,src_row_h2);
		    	}
		        src_row_h = textureObject.s_h / (float)nrow;
		        src_row_h2= this.h/ (float)nrow;
		        
		    	src_row_w = textureObject.s_w / (float)1;
		        src_row_w2= this.w / (float)1;
		    	for (int j=0;j<nrow;j++)
		    	{
		    		float coor_x = textureObject.s_x + 0 * src_row_w;
		    		float coor_y = textureObject.s_y + j * src_row_h;
		    		float coor_x2  = coor_x + src_row_w;
		    		float coor_y2 =  coor_y + src_row_h;
		    		
		    		float des_x = x + 0 * src_row_w2;
		    		// Rows are placed in reverse order: with 4 rows of height 0.125, source row 0
		    		// goes to y + 0.375 and row 3 goes to y.
		    		float des_y = y + (nrow-(j+1)) * src_row_h2;
		    		
		    		String num1= String.format("%02d", 0);    		
		    		String num2= String.format("%02d", j);
		    		String outfile = init+"_"+num1+"_"+num2;

		    	    top_left(outfile,coor_x,coor_y,coor_x2,coor_y2,des_x,des_y,src_row_w2,src_row_h2);

		    	}
	        }else{
		        for (int j=0;j<nrow;j++)
		        {
		        	if (shape == 0)
		        	{
				        ncol = 1+new Random().nextInt(12-1+0);
				    	src_row_w2 = this.w/ (float)ncol;
				        src_row_w = (textureObject.s_w / (float)ncol);
		        	}
			        for (int i=0;i<ncol;i++)
			        {
			        	
			    		float coor_x = textureObject.s_x + i * src_row_w;
			    		float coor_y = textureObject.s_y + j * src_row_h;
			    		float coor_x2  = coor_x + src_row_w;
			    		float coor_y2 =  coor_y + src_row_h;
			    		
			    		float des_x = x + i * src_row_w2;
			    		float des_y = y + (nrow-1-j) * src_row_h2;
			    		
			    		String num1= String.format("%02d", i);    		
			    		String num2= String.format("%02d", j);
			    		String outfile = init+"_"+num1+"_"+num2;
					    top_left(outfile,coor_x,coor_y,coor_x2,coor_y2,des_x,des_y,src_row_w2,src_row_h2);

			        }
		        }
	        }
	        
	        // nextInt(5) picks the follow-up: 0 copies one tile's target to the rest, 1 or 2 apply
	        // one shared effect from each tile's own position, and 3 or 4 keep the per-tile
	        // targets from set_random_transition.
	        int next = 0+new Random().nextInt(5-0+0);
		    
	        if (next == 0 )
		    {
		    	int count = texture_list.size()-1;
		    	
	            // count + 1 equals the list size, so any tile can be chosen; with 5 tiles the
	            // index runs from 0 to 4.
	            int origin_index = 0+new Random().nextInt(count-0+1);
		    	
		    	String name1 = texture_list.get(origin_index);
		    	
		    	TextureObject tex1 = glRenderer.sceneSprite.texture_list.get(name1);
		    
		    	origin = tex1;
		    	
		    	if (origin != null) {
			    	origin.angle = 0.0f;
	    	        // Values 0 to 3 select a shrink or rotate target; 4 and 5 match no case and
	    	        // keep no rotation at full scale.
	    	        int effect = 0 + new Random().nextInt(6 - 0 + 0);
			    	float rotation=0, scalex=1, scaley=1;
	    	        switch (effect) {
					    case 0:
					    {
				    	    scalex = 1;
				    	    scaley = 0;
					    }
					    break;
					    case 1:
				    	{
				    	    scalex = 0;
				    	    scaley = 1;
				    	}
				    	break;
				    
				    	case 2:
				    	{
				    	    scalex = 0;
				    	    scaley = 0;
				    	}
				    	break;
				    	case 3:
				    	{
				    	    rotation = 120;
				    	    scalex = 1;
				    	    scaley = 1;
				    	}
				    	break;
				    }
				    
			    	// The angle in degrees is turned into radians. For example, 120 gives about 2.09.
			    	origin.animated_angle = (rotation * (float) Math.PI / 180.0f);
	    	        // o_x and o_y are the sprite centre as a screen fraction: x 480 and w 960 on a
	    	        // 1920-wide screen give 0.25 + 0.25 = 0.5.
	    	        origin.o_x = origin.x/glRenderer.mScreenWidth + origin.w/(glRenderer.mScreenWidth*2f);
	    	        origin.o_y = origin.y/glRenderer.mScreenHeight + origin.h/(glRenderer.mScreenHeight*2f);
			    	
			    	origin.xx = origin.x;
			    	origin.yy = origin.y;
			    	origin.ww = origin.w* scalex;
			    	origin.hh = origin.h* scaley;
			    
			    	
			    	for (int k=0;k<texture_list.size();k++)
			    	{
			    		String name2 = texture_list.get(k);
				    	TextureObject tex2 = glRenderer.sceneSprite.texture_list.get(name2);
				    	// Every other tile takes the chosen tile's angle, centre and target
				    	// rectangle, so all tiles head for the same place.
				    	if (tex2 != origin) {
					    		tex2.angle = origin.angle;
				    	
					    	tex2.animated_angle = origin.animated_angle;
					        tex2.o_x = origin.o_x;
					        tex2.o_y = origin.o_y;
					        
					    	tex2.xx = origin.xx;
					    	tex2.yy = origin.yy;
					    	tex2.ww = origin.ww;
					    	tex2.hh = origin.hh;
				    	}
			    	}
		    	}
		    }else if (next == 1 || next == 2){
		    	
		    		int count = 12;
			    	
		            // One effect is drawn for all tiles so they move alike; cases 3 and 4 then
		            // flip a coin per tile, so some tiles collapse on an axis and others keep
		            // their size.
		            int effect = 0+new Random().nextInt(count-0+0);

			    	for (int k=0;k<texture_list.size();k++)
			    	{
			    		String name2 = texture_list.get(k);
				    	TextureObject tex2 = glRenderer.sceneSprite.texture_list.get(name2);
				    	if (tex2 == null)
				    		continue;
				    	tex2.xx = tex2.x;
			    	    tex2.yy = tex2.y;
			    	    tex2.o_x = tex2.x/glRenderer.mScreenWidth + tex2.w/(glRenderer.mScreenWidth*2f);
			    	    tex2.o_y = tex2.y/glRenderer.mScreenHeight + tex2.h/(glRenderer.mScreenHeight*2f);
				    	tex2.angle = 0;
				    	float angle = 0;
				    	float scalex = 1, scaley = 1;
					    switch(effect)
					    {
					    	case 0:
					    	{
					    		angle = 90.0f;
					    	    scalex = 1;
					    	    scaley = 1;
					    	}
					    	break;
					    	case 1:
					    	{
					    		angle = 0;
					    	    scalex = 1;
					    	    scaley = 0;
					    	}
					    	break;
					    		
					    	case 2:
					    	{
					    		angle = 0;
					    	    scalex = 0;
					    	    scaley = 1;
					    	}
					    	break;
					    	
					    	case 3:
					    	{
					    		scaley = (new Random().nextInt(2) == 0) ? 0 : 1;
					    		angle = 0;
					    	    scalex = 1;
					    	}
					    	break;

					    	case 4:
					    	{
					    		scalex = (new Random().nextInt(2) == 0) ? 0 : 1;
					    		angle = 0;
					    	    scaley = 1;
					    	}
					    	break;
					    	case 5:
					    	{
					    		angle = 0;
					    	    scalex = 0;
					    	    scaley = 0;
					    	}
					    	break;
					    	
							// Cases 6 to 11 move the target xx or yy by one tile width or height
							// from the tile's own position, and cases 10 and 11 also flatten one
							// axis.
							case 6:
							{
								tex2.xx = tex2.x + tex2.w;
								scalex = 1;
								scaley = 1;
								angle = 0;
							}
							break;
							case 7:
							{
								tex2.yy = tex2.y + tex2.h;
							  	scalex = 1;
							  	scaley = 1;
							  	angle = 0;
							}
							break;
							case 8:
							{
								tex2.xx = tex2.x - tex2.w;
								angle = 0;
							  	scalex = 1;
							   	scaley = 1;
							}
							break;
							case 9:
							{
								tex2.yy = tex2.y - tex2.h;
								angle = 0;
							   	scalex = 1;
							   	scaley = 1;
							}
							break;
							case 10:
							{
								tex2.xx = tex2.x + tex2.w;
						  	angle = 0;
							  	scalex = 0;
						     	scaley = 1;
							}
							break;
							case 11:
							{
								tex2.yy = tex2.y + tex2.h;
								angle = 0;
							   	scalex = 1;
							   	scaley = 0;
							}
							break;

							
					    }

				    	    // The target size is the tile size times the scale, so a scale of 0
				    	    // collapses that axis; the angle becomes radians, 90 giving about
				    	    // 1.57.
				    	    tex2.animated_angle = (angle * (float) Math.PI / 180.0f);
				    	    tex2.ww = tex2.w * scalex;
				    	    tex2.hh = tex2.h * scaley;
			    	}
		    }
	        rc = true;
		}
	    	
		return rc;
	}
	
	void top_left(String outfile,float coor_x,float coor_y,float coor_x2,float coor_y2,float des_x,float des_y,float des_x2,float des_y2){
	
		// Reuses a tile that already has this name, so repeated transitions don't add duplicates;
		// a new tile takes the source's texture number and screen size.
		TextureObject tex = glRenderer.sceneSprite.texture_list.get(outfile);	
		boolean new_file = false;
		if (tex==null){
			tex = new TextureObject(textureObject.texturenr,textureObject.mScreenWidth,textureObject.mScreenHeight);
			tex.id = outfile;
			new_file = true;
		}
		tex.texturenr = textureObject.texturenr;
		tex.touch_filtered = false;
			 
		tex.z_order =  textureObject.z_order;
		    		
		tex.s_x = coor_x;
		tex.s_y = coor_y;
		// s_w and s_h receive the far corner, coor_x2 and coor_y2, and not a width or height.
		tex.s_w = coor_x2;
		tex.s_h = coor_y2;
		
        tex.mScreenHeight =  textureObject.mScreenHeight;
        tex.mScreenWidth =  textureObject.mScreenWidth;
		tex.visible =  true;
		tex.horz_mirror =  false;
		tex.vert_mirror =  false;
		tex.color2 =  textureObject.color2;
		tex.s_width =  textureObject.s_width;
		tex.s_height =  textureObject.s_height;
	
		tex.move_lapse =  0;

		// This assigns the source's colour array itself rather than a copy, so the alpha set next
		// applies to the source sprite and to every tile.
		tex.color = textureObject.color;;
		tex.color[3] = 1.0f;

		// Destination values are screen fractions and are multiplied into pixels here before the
		// triangle data is built.
		tex.convertTextToTriangleInfo(des_x * tex.mScreenWidth, (des_y * tex.mScreenHeight) , des_x2 * tex.mScreenWidth, des_y2 * tex.mScreenHeight, tex.s_x, tex.s_y , tex.s_w,tex.s_h, tex.color);
		
		tex.prompted_texture = false;
		tex.init = false;

		set_random_transition(tex);
		
		
		// Only the map insert and the name-list update are locked, so a new tile enters the scene
		// only after it is fully set up and has its random transition.
		glRenderer._mutex.lock();
		
		if (new_file)
			glRenderer.sceneSprite.texture_list.put(tex.id,tex);
		
		if (texture_list.indexOf(outfile) < 0)
			texture_list.add(outfile);
	
		glRenderer._mutex.unlock();
	
	}

	/**
	 * Gives a sprite a random start: alpha goes to 0 and yy to the top, middle or bottom of the
	 * screen. In two of three cases the sprite also gets a random x offset, angle and centre with
	 * a zero size; otherwise its target is its own rectangle.
	 */
	void set_random_transition (TextureObject tex)
	{
		
		tex.alpha_color_value = 0.0f;

		// Values 0 and 3 give 0, 1 and 4 give half the screen height, and 2, 5 and 6 give the full
		// height, so full height has a 3 in 7 chance.
		int height_choice = 0 + new Random().nextInt(7 - 0 + 0);

		switch (height_choice) {
			case 3: {
				tex.yy = glRenderer.mScreenHeight * 0;
			}
			break;
			case 0: {
				tex.yy = glRenderer.mScreenHeight * 0;
			}
			break;
			case 1: {
				tex.yy = glRenderer.mScreenHeight * 0.5f;
			}
			break;
			case 4: {
				tex.yy = glRenderer.mScreenHeight * 0.5f;
			}
			break;

			default:
				tex.yy = glRenderer.mScreenHeight * 1.0f;
				break;
		}
		
		int change = 0 + new Random().nextInt(3 - 0 + 0);
		float angle2 = -15.0f;
		if (change != 0) {
			int angle_choice = 0 + new Random().nextInt(7 - 0 + 0);

			switch (angle_choice) {
				case 0 : {angle2 =  -30.0f; } break;
				case 1 : {angle2 =  -45.0f; } break;
				case 2 : {angle2 =  -15.0f; } break;
				case 3 : {angle2 =  30.0f; } break;
				case 4 : {angle2 =  45.0f; } break;
				case 5 : {angle2 =  0.0f; } break;
				default : {angle2 =  60.0f; } break;
			}
			
			// nextInt(16) - 5 spans -5 to 10, so xx runs from -0.5 to 1.0 screen widths in tenths;
			// on a 1920-wide screen a draw of 0 gives -960.
			tex.xx = (new Random().nextInt(16) - 5) * glRenderer.mScreenWidth / 10.0f;
			tex.hh = 0.0f;
			tex.ww = 0.0f;
			tex.angle = 0.0f;
			
			if (angle2 == 0)
			{
				tex.xx = -0.5f;
			}
			
			// o_x is drawn from 0.0 to 1.0 in steps of 0.1.
			tex.o_x = (float)( 0+new Random().nextInt(11+0)) / 10.0f;
            tex.animated_angle = (angle2 * (float) Math.PI / 180.0f);
            
            
            if (tex != null && ((tex.animated_angle == 0 ) &&  tex.xx == -0.5f))
	    	{
            	tex.animated_angle = 0.0f;
	        	tex.xx = -0.5f;
	    	}
		}else{
			tex.angle = 0.0f;
			tex.xx = tex.x;
	    	tex.yy = tex.y;
	    	tex.ww = tex.w;
	    	tex.hh = tex.h;
	    	
		}
	
		tex.move_lapse = 0;
		tex.max_move_lapse = 0.95f;
	}


	/**
	 * Scans every possible grid name, 10 rows by 12 columns, so tiles from any earlier grid size
	 * are found; each one is dropped from both the scene map and the renderer's file_list.
	 */
	public void remove_texture()
	{
		glRenderer._mutex.lock();
		for (int j=0;j<10;j++)
		{
			for (int i=0;i<12;i++){
	    		String num1= String.format("%02d", i);    		
	    		String num2= String.format("%02d", j);
	    		String outfile = init+"_"+num1+"_"+num2;

	    		TextureObject tex1 = glRenderer.sceneSprite.texture_list.get(outfile);
	    		if (tex1!=null){
	    			glRenderer.sceneSprite.texture_list.remove(outfile);
	    			glRenderer.file_list.remove(outfile);
	    		}
	    	}
		}
		
		texture_list.clear();
		glRenderer._mutex.unlock();
		
	}

	/**
	 * Uses the same name scan as remove_texture but only hides tiles, leaving them registered so
	 * that top_left can reuse them.
	 */
	public void hide_texture()
	{
		glRenderer._mutex.lock();
		for (int j=0;j<10;j++)
		{
			for (int i=0;i<12;i++){
	    		String num1= String.format("%02d", i);    		
	    		String num2= String.format("%02d", j);
	    		String outfile = init+"_"+num1+"_"+num2;

	    		TextureObject tex = glRenderer.sceneSprite.texture_list.get(outfile);
	    		if (tex!=null)
	    		{
	    			if (tex!=null) 
	    				tex.visible =  false;
	    			
	    		}
	    	}
		}
		
		glRenderer._mutex.unlock();
		
	}

}
