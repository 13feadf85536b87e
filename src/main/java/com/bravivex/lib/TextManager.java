/*
 * Draws text as textured quads cut from a bitmap font atlas with OpenGL ES 2.0. getCharPosition
 * fills CharFonts with each glyph's atlas rectangle and offsets, and TextObjects live in
 * txtcollection under string keys, where the put* methods change their text or value. Each frame
 * PrepareDraw(time, z) first refreshes time-lapse texts, then PrepareDrawInfo sizes the vertex,
 * color, UV and index arrays, and convertTextToTriangleInfo/Drawline append one quad per known
 * glyph through AddCharRenderInformation. Draw then uploads those arrays and draws them in a
 * single call. _mutex starts null and must be given a Lock before Remove, PrepareDrawInfo or
 * PrepareDraw run, because they call lock() on it directly.
 */
package com.bravivex.lib;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class TextManager {

	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer drawListBuffer;	
	/**
	 * Staging arrays for the frame's geometry: 3 floats per vertex, 4 per color, 2 per UV, and 6
	 * shorts per glyph quad. PrepareDrawInfo reallocates them, AddCharRenderInformation fills them
	 * and Draw uploads them.
	 */
	private float[] vecs;
	private float[] colors;
	private float[] uvs;
	private short[] indices;
	/**
	 * Write cursors into the staging arrays. They are reset to 0 by PrepareDrawInfo and advanced
	 * by AddCharRenderInformation.
	 */
	private int index_vecs=0;
	private int index_colors=0;
	private int index_uvs=0;
	private int index_indices=0;
	/**
	 * Screen size in pixels. TextObject x, y, w and h are multiplied by these, so those fields act
	 * as fractions of the screen.
	 */
	public  float mScreenWidth = 0.0f;
	public  float mScreenHeight = 0.0f;
	/**
	 * Atlas size in pixels. Glyph rectangles are divided by these to get UVs in the 0..1 range.
	 */
	public  float texture_w=800;
	public  float texture_h=600;
	/**
	 * Passed to the s_texture sampler uniform with glUniform1i, so it selects a texture unit, not
	 * a texture name.
	 */
	public int texturenr=-1;
	private float uniformscale;
	/**
	 * Keyed by the character code as a decimal string, for example "65" for 'A', with FontChar
	 * values.
	 */
	public  Map CharFonts = Collections.synchronizedMap(new HashMap());
	/**
	 * Lowest glyph yoffset that MeasureString has seen. It starts at 100 and can only decrease.
	 */
	public float min_offset=100;
	/**
	 * Extra advance, in font pixels, added after every glyph in both measuring and layout.
	 */
	public float xoffset=0;
	/**
	 * A space, or a character missing from the font, adds the width of 'A' divided by this value.
	 */
	public  float spacediv=12;
	int text_key=0;
	public Lock _mutex = null;
	/**
	 * When false, Drawline widens each quad by 8 font units while the pen advance stays the same.
	 */
	public boolean spacing_enabled=true;
	public Map txtcollection = Collections.synchronizedMap(new HashMap()); 
	/**
	 * Font data is parsed only when is_mainthread is true, so otherwise CharFonts stays empty
	 * until getCharPosition is called. The small arrays sized here only keep Draw valid before the
	 * first PrepareDrawInfo replaces them.
	 */
	public TextManager(boolean is_mainthread,InputStream json_profile)
	{
		
		if(is_mainthread){
			
			getCharPosition(json_profile);
		}
		vecs=new float[10 * 3];
		colors=new float[4 * 10];
		uvs=new float[2 * 10];
		indices = new short [10] ;
		texturenr=0;
	}
	/**
	 * Reads the stream line by line and keeps only lines containing "har id=" at an index above 0,
	 * such as "char id=65 x=10 y=20 width=30 height=40 xoffset=1 yoffset=2 xadvance=32". That
	 * example gives id 65 with rect (10,20,30,40) and offsets (1,2). Each value is cut between its
	 * own label and the next one, so the labels must appear in exactly this order, and xadvance
	 * serves only as the end marker. An IOException is printed and ends the read.
	 */
	public void getCharPosition(InputStream json_profile){
		
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(json_profile));
		String line = null;
		
		try {
			
			line = reader.readLine();
			
			while (line != null) {
			
				if(line.indexOf("har id=")>0){
					
					
					int skip_offset=0;
					int charid=0;
					int x_start=0,x_stop=0;
					int y_start=0,y_stop=0;
					int width_start=0;
					int height_start=0;
					int h_offset_start=0;
					int sub_h_offset_start=0;
					
					
					float x=0;
					float y=0;
					float w=0;
					float h=0;
					float offs_x=0,offs_y=0;
					// The first '=' is the one after "id", so the id is the text up to "x=".
					skip_offset=line.indexOf("=");
					
					x_start=line.indexOf("x=");
					x_stop=line.indexOf("y=");
					charid=Integer.parseInt(line.substring(skip_offset+1, x_start).trim());
					
					x=Float.parseFloat(line.substring(x_start+2, x_stop).trim());
					
					y_start=line.indexOf("y=");
					y_stop=line.indexOf("width=");
					y=Float.parseFloat(line.substring(y_start+2,y_stop ).trim());
					
					
					width_start=line.indexOf("width=");
					
					int nextstep=line.indexOf("height=");
					
					w=Float.parseFloat(line.substring(width_start+6,nextstep ).trim());
					height_start=line.indexOf("height=");
					nextstep=line.indexOf("xoffset=");
					h=Float.parseFloat(line.substring((height_start+7),nextstep ).trim());
					
					
					h_offset_start=line.indexOf("xoffset=");
					 nextstep=line.indexOf("yoffset=");
					offs_x=Float.parseFloat(line.substring(h_offset_start+8,nextstep ).trim());
					
					
					sub_h_offset_start=line.indexOf("yoffset=");
					 nextstep=line.indexOf("xadvance=");
					offs_y=Float.parseFloat(line.substring(sub_h_offset_start+8,nextstep ).trim());				
					
					// On a duplicate id the first entry wins, and later lines for that id are
					// ignored.
					if(CharFonts.containsKey(String.valueOf(charid)) == false)
					{
						FontChar FC = new FontChar();
						FC.id=charid;
						FC.x=x;
						FC.y=y;
						FC.width=w;
						FC.height=h;
						FC.xoffset=offs_x;
						FC.yoffset=offs_y;
						
						CharFonts.put(String.valueOf(FC.id),FC);
					}
				}
				
				
				line = reader.readLine();
				
			 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns 0 when the key is absent, so a missing key cannot be told apart from a stored 0.
	 */
	public int getValue(String key){
		int value=0;
		
		TextObject e = (TextObject)txtcollection.get(key);
		if(e!=null)
		{
			e.tm=this;
			value=e.value;
		}
		return value;
		
	}
	/**
	 * Returns null for an unknown key. Clearing input_static stops later addText calls from
	 * replacing this text.
	 */
	public TextObject putValue(String key,int Value){
		TextObject e = (TextObject)txtcollection.get(key);
		if(e!=null){
			e.input_static=false;
			e.value=Value;
			e.tm=this;
			// The text string is replaced under the map's monitor, the same lock PrepareDraw holds
			// while it builds geometry, so a frame never reads a half-updated entry.
			synchronized (txtcollection) {
				e.text=String.valueOf(Value);
			}
		}
		return e;
	}
	public TextObject getObject(String key)
	{
		TextObject e = (TextObject)txtcollection.get(key);
		if(e!=null){
			e.tm=this;
		}
		return e;
		
		
	}
	
	/**
	 * Only stores the timestamp and sets time_lapse. PrepareDraw turns val into the elapsed-time
	 * text each frame, so no text is set here.
	 */
	public void putDouble(String key,double Value){
		TextObject e = (TextObject)txtcollection.get(key);
		if(e!=null){
			e.input_static=false;
			e.val=Value;
			e.tm=this;
			e.time_lapse=true;
		}
		
	}
	
	public void putText(String key,String Value){
		
		TextObject e = (TextObject)txtcollection.get(key);
		
		if(e!=null){
			e.input_static=false;
			e.tm=this;
			synchronized (txtcollection) {
				e.SetText(Value);
			}
		}
		
	}
	
	/**
	 * Holds _mutex so the removal cannot run in the middle of PrepareDrawInfo's or PrepareDraw's
	 * iteration over the map.
	 */
	public void Remove(String key){
		
		TextObject e = (TextObject)txtcollection.get(key);
		
		if(e!=null){
			
			_mutex.lock();
			txtcollection.remove(key);
			
			_mutex.unlock();
		}
		
	}
	
	/**
	 * An empty key gets the next number from text_key, giving "1", "2" and so on. A new key stores
	 * e after SetText. An existing key keeps the old object and replaces its text only while
	 * old.input_static is still true, that is, before any put* call has changed it.
	 */
	public void addText(String key,TextObject e){
		
		if(key.length()==0){
			text_key++;
			key=String.valueOf(text_key);
		}
		
		TextObject old = (TextObject)txtcollection.get(key);
		
		if(old==null)
		{
				
				
				e.tm=this;
				
				e.SetText(e.text);
				
			
			txtcollection.put(key, e) ;
			
		}
		else{
			old.tm=this;
			synchronized (txtcollection) {
				if(old.input_static)
				old.SetText(e.text);
			}
		}
	}
    public void setTextureID(int tex_id){
		
		texturenr=tex_id;
		
	}
	
	
	/**
	 * Appends one glyph's data at the current cursors, with no bounds check, so the arrays must
	 * already be sized by PrepareDrawInfo. offset_indices is the number of vertices already
	 * stored, so the local indices 0..3 are shifted. For example, the third glyph starts at
	 * index_vecs 24, giving offset 8 and indices 8,9,10,8,10,11.
	 */
	public void AddCharRenderInformation(float[] _vecs,float[] _colors, float[] _uvs,short[] _indices)
	{
	    short offset_indices=(short) (index_vecs/3);
	    
	    for(int i=0;i<_vecs.length;i++) 
	    {
	    	vecs[index_vecs]=_vecs[i];
	    	index_vecs++;
	    	
	    }
	    
	    for(int i=0;i<_colors.length;i++) 
	    {
	    	colors[index_colors]=_colors[i];
	    	index_colors++;
	    }
	    
	    for(int i=0;i<_uvs.length;i++) 
	    {
	    	uvs[index_uvs]=_uvs[i];
	    	index_uvs++;
	    }
	    
	    for(int i=0;i<_indices.length;i++) 
	    {
	        	
	        	indices [index_indices]  = (short) (_indices[i]+offset_indices);
	        	index_indices++;
	        	
	    }
	    
	}
	/**
	 * Counts the characters of every visible text across all z orders, summing the lines for
	 * multiline texts, and allocates 4 vertices and 6 indices per character. For example, visible
	 * texts "12" and "abc" give 5+1=6 slots: vecs 72, colors 96, uvs 48 and indices 36. Slots that
	 * go unfilled, such as unknown characters or other z orders, keep index 0, so they form
	 * degenerate triangles that draw nothing.
	 */
	public void PrepareDrawInfo()
	{
	    index_vecs=0;
	    index_indices=0;
	    index_uvs=0;
	    index_colors=0;
	    
	    _mutex.lock();
		
		{
			int num_elementes=0;
			
			for (Iterator<String> iter = txtcollection.keySet().iterator(); iter.hasNext();)
			{
				try {
					String id = iter.next();
					TextObject element = (TextObject)txtcollection.get(id);
					if(element.text!=null && element.visible)
					{
						
						
						if(element.multiline)
						{
							for(int i=0;i<element.values.size();i++)
							{
								num_elementes+=element.values.get(i).length();
							}
						}
						else
							num_elementes+=element.text.length();
					}
				}
				catch (ConcurrentModificationException e){
					// On concurrent modification the count stops early, and the arrays are sized
					// from what was counted up to that point.
					break;
				}
			}
			// One spare slot keeps the arrays non-empty even when no text is visible.
			num_elementes++;
		    vecs=null;
		    colors=null;
		    uvs=null;
		    indices=null;
		    
		    vecs=new float[4 * 3* num_elementes];
			colors=new float[4 * 4* num_elementes];
			uvs=new float[2 * 4* num_elementes];
			indices = new short [6* num_elementes] ;
		}
		_mutex.unlock();
	
	    
	}
	/**
	 * Builds the geometry for one z order only, but PrepareDrawInfo sizes the arrays for every
	 * visible text.
	 */
	public void PrepareDraw(float time_elapsed,int z_order) 
	{
		_mutex.lock();
		{
			 
			for (Iterator<String> iter = txtcollection.keySet().iterator(); iter.hasNext();)
			{
				try {
					
					String id = iter.next();
					
					TextObject e = (TextObject)txtcollection.get(id);
					 
				
					 
					 if(e.text!=null && e.visible)
					 {
						 if(e.z_order==z_order){
							 
							 // Time-lapse texts show "0" until val is positive.
							 if(e.time_lapse)
								e.text="0";
							 
							if(e.time_lapse && e.val>0){
								
								// val is read as days since the epoch, because
								// currentTimeMillis/86400000 is in days, and multiplying by 86400
								// turns the difference into seconds. For 3725 s this gives minutes
								// 62, remaining_mins 2, hours 1, remaining_hours 1 and
								// remaining_seconds 5, which prints "01:02". 90061 s prints
								// "1d1h". 100 s has remaining_mins 1, so it prints sec 60 plus 40,
								// which is "100".
								final long total_seconds=(int)(long)((System.currentTimeMillis()/86400000.0-e.val)*86400.0);//elapsed seconds
								final long total_minutes=total_seconds/60;
								final long remaining_mins=total_minutes%60;
								final long hours = total_minutes/60;
								
								final long days=hours/24;
								final long remaining_hours=hours%24;
								final long sec=remaining_mins*60;
								
								
								final long remaining_seconds=total_seconds-sec-remaining_hours*60*60-days*60*60*24;
								
								if(days > 0)
									e.text=String.format("%dd%dh", days,remaining_hours);
								else if(remaining_hours > 0 )
									e.text=String.format("%02d:%02d", remaining_hours,remaining_mins);
								else if(remaining_mins > 1 )
									e.text=String.format("%02d:%02d", remaining_mins,remaining_seconds);
								else
									e.text=String.format("%d", sec+remaining_seconds);
							}
						 }
					 }
				}
				catch (ConcurrentModificationException e){
					Log.d("opengl","ConcurrentModificationException error!");
					break;
				}
			}
		}
		// PrepareDrawInfo takes _mutex again (a ReentrantLock). The map stays locked from the
		// sizing to the end of the vertex pass, so no text is added or changed in between.
		synchronized (txtcollection)
		{
			// PrepareDrawInfo resets the cursors, so it must run before any glyph is appended in
			// the loop below.
			PrepareDrawInfo();
			 
			for (Iterator<String> iter = txtcollection.keySet().iterator(); iter.hasNext();)
			{
				try {
					String id = iter.next();
					TextObject e = (TextObject)txtcollection.get(id);
					
					// Only texts on the requested z order are turned into quads.
					if(e.text!=null && z_order==e.z_order && e.visible)
					convertTextToTriangleInfo(time_elapsed,e);
				}
				catch (ConcurrentModificationException e){
					break;
				}
			}
		}
		
		_mutex.unlock();
	}
	
	/**
	 * Copies the staging arrays into new direct buffers in native byte order on every call, since
	 * GLES20 client-side attribute pointers read from direct buffers. It binds vPosition (3
	 * floats), a_texCoord (2) and a_Color (4). The draw covers all of indices.length, including
	 * the spare and unfilled slots.
	 */
	public void Draw(float[] mvpMat) {
		GLES20.glUseProgram(riGraphicTools.sp_Text);
		
		
		ByteBuffer bb=ByteBuffer.allocateDirect(vecs.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer=bb.asFloatBuffer();
        vertexBuffer.put(vecs);
        vertexBuffer.position(0);
        
        ByteBuffer bb2=ByteBuffer.allocateDirect(colors.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        colorBuffer=bb2.asFloatBuffer();
        colorBuffer.put(colors);
        colorBuffer.position(0);
        
        ByteBuffer bb3=ByteBuffer.allocateDirect(uvs.length * 4);
        bb3.order(ByteOrder.nativeOrder());
        textureBuffer=bb3.asFloatBuffer();
        textureBuffer.put(uvs);
        textureBuffer.position(0);
        
        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(indices);
        drawListBuffer.position(0);
		
        int mPositionHandle=GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle,3,GLES20.GL_FLOAT,false,0,vertexBuffer);
       
        int mCoordinateHandle=GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_texCoord");
        GLES20.glVertexAttribPointer(mCoordinateHandle,2,GLES20.GL_FLOAT,false,0,textureBuffer);	
			
		
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        
        
        
        GLES20.glEnableVertexAttribArray(mCoordinateHandle);           
	
        int mColorHandle=GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_Color");
        GLES20.glEnableVertexAttribArray(mColorHandle);
        GLES20.glVertexAttribPointer(mColorHandle,4,GLES20.GL_FLOAT,false,0,colorBuffer);
        
        int mMVMatrixHandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvpMat, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "s_texture"), texturenr);
        
        
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        
        // Disabling the arrays afterwards keeps these attribute bindings from carrying over into
        // later draws with other programs.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);
	}
	
	/**
	 * Width is the sum of glyph widths plus xoffset, in font pixels, with spaces and missing
	 * characters adding the width of 'A' divided by spacediv. Height is the tallest glyph, but
	 * never less than 78. For "AB" with widths 30 and 28, xoffset 0 and heights under 78, the
	 * result is (58, 78).
	 */
	public PointF MeasureString(TextObject txtobj)
	{
		PointF destDim = new PointF();
		float sum_x=0;
		float max_h=78;
		final FontChar space = (FontChar)CharFonts.get(String.valueOf((int)'A'));
		String current_txt = txtobj.text;
		for (int i=0; i<current_txt.length(); i++) {
			char c = current_txt.charAt(i);
			String str = String.valueOf((int)c);
			final FontChar fc = (FontChar)CharFonts.get(str);
			if(fc!=null)
			{
				 if(fc.yoffset<min_offset)
			      	min_offset=fc.yoffset;
				 if(fc.height>max_h)
				 max_h=fc.height;
				 
				sum_x=sum_x+fc.width+xoffset;
				if(fc.id==32)
				sum_x=sum_x+space.width/spacediv;
			}
			else
				sum_x=sum_x+space.width/spacediv;
		}
		
		destDim.x=sum_x;
		destDim.y=max_h;
		return destDim;
	}
	/**
	 * True for the pairs YA, AY, TA, AT, VA and AV, in either order.
	 */
	private boolean isMinus(char c,char c2)
	{
		boolean f=false;
		if(c=='Y'&& c2=='A')
			f=true;
		else if(c=='A'&& c2=='Y')
			f=true;
		else if(c=='T'&& c2=='A')
			f=true;
		else if(c=='A'&& c2=='T')
			f=true;
		else if(c=='V'&&c2=='A')
			f=true;
		else if(c=='A'&&c2=='V')
			f=true;
		
		return f;
	}
	/**
	 * Moves the animation forward, then lays out the text. When an animation has finished and x,
	 * y, w or h no longer equals its stored copy (xx, yy, ww, hh), move_lapse restarts at 0.
	 * aphavalue is then the progress fraction. With max_move_lapse 0.5 and move_lapse 0.25 it is
	 * 0.5, which puts the text halfway between the old and the new position.
	 */
	private void convertTextToTriangleInfo(float time_elapsed, TextObject txtobj)
	{
		if(txtobj.move_lapse>=txtobj.max_move_lapse)
		{
			if(txtobj.y!=txtobj.yy || txtobj.x!=txtobj.xx || txtobj.w!=txtobj.ww || txtobj.h!=txtobj.hh )
				txtobj.move_lapse=0;
			
		}
		if(txtobj.move_lapse<txtobj.max_move_lapse)
		{
			txtobj.move_lapse+=time_elapsed;
			txtobj.aphavalue = (txtobj.move_lapse /( txtobj.max_move_lapse));
		}
		// On completion the targets are copied into xx/yy/ww/hh and aphavalue is set to 0, so
		// a*x+(1-a)*xx still gives the target. Pending show and hide requests are applied here,
		// and disable_animate jumps straight to this state.
		if(txtobj.move_lapse>=txtobj.max_move_lapse || txtobj.disable_animate)
		{
			txtobj.move_lapse=txtobj.max_move_lapse;
			if(txtobj.go_invisible==true)
			{
				txtobj.visible=false;
				txtobj.go_invisible=false;
			}
			if(txtobj.go_visible==true)
				{
					txtobj.visible=true;
					txtobj.go_visible=false;
				}
			txtobj.yy=txtobj.y;
			txtobj.xx=txtobj.x;
			txtobj.ww=txtobj.w;
			txtobj.hh=txtobj.h;
			txtobj.aphavalue = 0;
		}
		
		// Multiline texts use one shared scale for all lines, the lowest one found, so every line
		// keeps the same glyph size. Line i is placed at y - i*h. Their y and width are not
		// animated, though Drawline still animates x and height.
		if(txtobj.multiline)
		{
			float lower_scale_factor=100;
			
			for(int i=0;i<txtobj.values.size();i++)
			{
				 final PointF Dim = txtobj.MeasureString(txtobj.values.get(i));
				 // Each line's width is clamped to max_width before its scale is taken.
				 // lower_scale_factor starts at 100, so a smaller value always replaces it.
				 float scale_factor=Dim.x/(txtobj.max_width*mScreenWidth);
				 float string_width=txtobj.w*scale_factor;
				 if(string_width>txtobj.max_width)
					  string_width=txtobj.max_width;
				  scale_factor=string_width/Dim.x;
				 if(scale_factor<lower_scale_factor)//get lowest scale against all lines
				 {
					 lower_scale_factor=scale_factor;
					 
				 }
			}
			for(int i=0;i<txtobj.values.size();i++)
			{
				 float jy=txtobj.y-(((float)i*txtobj.h));
				 final PointF Dim = txtobj.MeasureString(txtobj.values.get(i));
				 float string_width=Dim.x*lower_scale_factor;
				 Drawline(txtobj,txtobj.values.get(i),jy,string_width);
			}
		}
		else
		{
			  final float jy=(txtobj.aphavalue*txtobj.y)+(1-txtobj.aphavalue)*txtobj.yy;
			  float string_width=txtobj.aphavalue*txtobj.w+(1-txtobj.aphavalue)*txtobj.ww;
			  Drawline(txtobj,txtobj.text,jy,string_width);
		}
	}
	
	
	/**
	 * Lays glyphs left to right starting at the animated x, giving each glyph a share of
	 * string_width in proportion to its font width over Dim.x. vertex_h is the animated line
	 * height, as a fraction of screen height.
	 */
	void Drawline(TextObject txtobj,String str,float y_offset,float string_width)
	{
		float vertex_1_x=(txtobj.aphavalue*txtobj.x)+(1-txtobj.aphavalue)*txtobj.xx;
		float vertex_h=(txtobj.aphavalue*txtobj.h)+(1-txtobj.aphavalue)*txtobj.hh;
		
		txtobj.tm=this;
		
		final PointF Dim = txtobj.MeasureString(str);
		
		
		final FontChar space = (FontChar)CharFonts.get(String.valueOf((int)'A'));
		
		for (int i=0; i<str.length(); i++) {
			
			char c = str.charAt(i);
			
			String cs = String.valueOf((int)c);
			final FontChar fc = (FontChar)CharFonts.get(cs);
			if (fc!=null) {
				
				// Converts the glyph's pixel rectangle in the atlas into 0..1 UV corners.
				float vbo_text_x = fc.x / texture_w;
				float vbo_text_y =  fc.y/ texture_h;
				float vbo_text_w=(fc.x+fc.width)/texture_w;
				float vbo_text_h=(fc.y+fc.height)/texture_h;
				
				float _vecs_[] = new float[4 * 3];
				float _uvs_[]= new float[2 * 4];
				short _indices_[] = new short [6] ;
			
				
				
				// Raises the glyph by the part of the line height that lies below it. With Dim.y
				// 80, height 40, yoffset 10, vertex_h 0.1 and a screen height of 1000, the bottom
				// sits 37.5 px above y_offset and the top 50 px above that.
				float el_offs=-(mScreenHeight*vertex_h)*(Dim.y-(fc.yoffset+fc.height))/Dim.y;
				
				// Vec1 and Vec2 are the left corners, with Vec1 at the larger y. Vec3 and Vec4
				// below are the right corners, with Vec4 at the larger y.
				final PointF Vec1 = new PointF(mScreenWidth*vertex_1_x,mScreenHeight*y_offset+(vertex_h*mScreenHeight*fc.height)/Dim.y-el_offs);
				final PointF Vec2 = new PointF(mScreenWidth*vertex_1_x,mScreenHeight*y_offset-el_offs);
				
				
			        if(spacing_enabled==false){
			        	
			        	final PointF Vec3 = new PointF(vertex_1_x*mScreenWidth+mScreenWidth*string_width*(fc.width+8)/Dim.x,mScreenHeight*y_offset-el_offs);
			        	final PointF Vec4 = new PointF(vertex_1_x*mScreenWidth+mScreenWidth*string_width*(fc.width+8)/Dim.x, mScreenHeight*y_offset+(vertex_h*mScreenHeight*fc.height)/Dim.y-el_offs);
			        	
			        	// Compared with the default order, horz_mirror swaps the larger-y and
			        	// smaller-y corners against the fixed UVs, and vert_mirror swaps left and
			        	// right. horz_mirror wins when both flags are set. Every vertex is placed
			        	// at depth 0.99.
			        	if(txtobj.horz_mirror){
				    		
				    		_vecs_[0]=Vec2.x;_vecs_[1]=Vec2.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec1.x;_vecs_[4]=Vec1.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec4.x;_vecs_[7]=Vec4.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec3.x;_vecs_[10]=Vec3.y;_vecs_[11]=0.99f;
				    		
			        	}
			        	else if(txtobj.vert_mirror){
			        		
			        		_vecs_[0]=Vec4.x;_vecs_[1]=Vec4.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec3.x;_vecs_[4]=Vec3.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec2.x;_vecs_[7]=Vec2.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec1.x;_vecs_[10]=Vec1.y;_vecs_[11]=0.99f;
				            
			        	}
			        	else{
			        		_vecs_[0]=Vec1.x;_vecs_[1]=Vec1.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec2.x;_vecs_[4]=Vec2.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec3.x;_vecs_[7]=Vec3.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec4.x;_vecs_[10]=Vec4.y;_vecs_[11]=0.99f;
				        	
			        	}
				        
				      
			        }
					else{
						
						final PointF Vec3 = new PointF(vertex_1_x*mScreenWidth+mScreenWidth*string_width*fc.width/Dim.x,mScreenHeight*y_offset-el_offs);
						
						final PointF Vec4 = new PointF(vertex_1_x*mScreenWidth+mScreenWidth*string_width*fc.width/Dim.x,mScreenHeight*y_offset+(vertex_h*mScreenHeight*fc.height)/Dim.y-el_offs);
						
						if(txtobj.horz_mirror){
				    		
				    		_vecs_[0]=Vec2.x;_vecs_[1]=Vec2.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec1.x;_vecs_[4]=Vec1.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec4.x;_vecs_[7]=Vec4.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec3.x;_vecs_[10]=Vec3.y;_vecs_[11]=0.99f;
				    		
			        	}
			        	else if(txtobj.vert_mirror){
			        		
			        		_vecs_[0]=Vec4.x;_vecs_[1]=Vec4.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec3.x;_vecs_[4]=Vec3.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec2.x;_vecs_[7]=Vec2.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec1.x;_vecs_[10]=Vec1.y;_vecs_[11]=0.99f;
				            
			        	}
			        	else{
			        		_vecs_[0]=Vec1.x;_vecs_[1]=Vec1.y;_vecs_[2]=0.99f;
				            _vecs_[3]=Vec2.x;_vecs_[4]=Vec2.y;_vecs_[5]=0.99f;
				            _vecs_[6]=Vec3.x;_vecs_[7]=Vec3.y;_vecs_[8]=0.99f;
				            _vecs_[9]=Vec4.x;_vecs_[10]=Vec4.y;_vecs_[11]=0.99f;
				        	
			        	}
				      }
		        // The first two vertices take color, and the last two take color2 when it is set,
		        // so in the default order color2 tints the right edge.
		        float[] Color1 = txtobj.color;
		        
		        if(txtobj.color2 != null)
		        Color1=txtobj.color2;
				
				float colors[]={txtobj.color[0],txtobj.color[1],txtobj.color[2],txtobj.color[3],txtobj.color[0],txtobj.color[1],txtobj.color[2],txtobj.color[3],Color1[0],Color1[1],Color1[2],Color1[3],Color1[0],Color1[1],Color1[2],Color1[3]};
				
				
				  _uvs_[0]=vbo_text_x;
				  _uvs_[1]=vbo_text_y;
				 
				  _uvs_[2]=vbo_text_x;
				  _uvs_[3]=vbo_text_h;
				 
				  _uvs_[4]=vbo_text_w;
				  _uvs_[5]=vbo_text_h;
				  _uvs_[6]=vbo_text_w;
				  _uvs_[7]=vbo_text_y;
				
				// Two triangles, (0,1,2) and (0,2,3), cover the quad, and AddCharRenderInformation
				// shifts these indices to this glyph's vertices.
				_indices_[0]=0;_indices_[1]=1;_indices_[2]=2;_indices_[3]=0;_indices_[4]=2;_indices_[5]=3;
				AddCharRenderInformation(_vecs_,colors,_uvs_,_indices_);

				// The advance uses fc.width+xoffset even when spacing_enabled widens the quad.
				vertex_1_x=vertex_1_x+string_width*(fc.width+xoffset)/Dim.x;	
				if(fc.id==32)
				vertex_1_x=vertex_1_x+space.width/spacediv*string_width/Dim.x;
			} else{
				
				// unknown characters advance by the width of a space
				vertex_1_x=vertex_1_x+space.width/spacediv*string_width/Dim.x;		     			
			}		     	
		} 
	}
	public float getUniformscale() {
		return uniformscale;
	}

	public void setUniformscale(float k) {		
			this.uniformscale = k;
	}
	
}
