/*
 * Holds one piece of on-screen text: its position, size, colors, visibility and animation flags,
 * and measures strings against the glyph table of the TextManager in tm. MeasureString adds up
 * glyph widths and takes the tallest glyph. SetText stores the text and, when multiline is set,
 * uses MeasureString to wrap it into lines stored in values. So tm must be set before measuring,
 * or before calling SetText with multiline on.
 */
package com.bravivex.lib;

import android.graphics.PointF;

import java.util.ArrayList;

public class TextObject {
	
	public float x;
	public float y;
	public String text = "";
	public float w;
	public float h;
	public float color[];
	public float[] color2 = null;
	public int value = 0;
	public double val = 0;  
	public int z_order = 0;
	public long last_action = 0;
	public boolean time_lapse = false;
	public boolean input_static = true;
	
	public boolean visible = true;
	public boolean vert_mirror = false;
	public boolean horz_mirror = false;
	
	
	public float aphavalue = 0;
	public float max_move_lapse = 0.5f; //half a secondo animation speed
	public float move_lapse = 0.499f;
	
	public float xx = 0;
	public float yy = 0;
	public float ww = 0;
	public float hh = 0;
	
	public boolean go_invisible = false;
	public boolean go_visible = false;
	public boolean init = false;
	public boolean multiline = false;
	public boolean touch_filtered = false;
 
	public float o_x = 0.5f; //rotation factor x where 0.5 means center horizontal of the object
	public float o_y = 0.5f; //rotation factor y where 0.5 means center vertical of the object
	
	public String key = "";
	
	public float angle = 0f; //angle the image will be rotated
	public float max_width = 1f; //max width of the text in percentage 1f = 100%
	
	public ArrayList<String> values = new ArrayList<String>();
	
	TextManager tm = null;
	
	public boolean disable_animate = false;
	 
	public TextObject()
	{
		text = "default";
		this.x = 0;
		this.y = 0;
		this.value = 0;
		this.color = new float[]{1f,1f,1f,1f};
	}
	
	public TextObject(String text, float x, float y, float w, float h, float[] color)
	{
		//Main x,y,w,h system coordinates
		this.text = text;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h; 
		this.color = color; 
		// init is still false at this point, so this block runs on every construction and makes
		// the start values xx, yy, ww and hh equal the given geometry.
		if (!init)
		{
			this.xx = x;
			this.yy = y;
			this.ww = w;
			this.hh = h;
			this.init = false;
		}
	}
	
	public TextObject(String text, float[] color){
		this.color = color; 
		SetText(text);
	}
	
	
	/**
	 * Shows the object at once and restarts move_lapse; while go_visible is set, repeated calls do
	 * nothing.
	 */
	public void setVisible()
	{
		if (!go_visible)
		{
			this.move_lapse = 0f;
			visible = true;
			go_visible = true;
		}
	}
	
	/**
	 * Only flags the change and restarts move_lapse; visible itself stays true here.
	 */
	public void setInvisible()
	{
		if (!go_invisible)
		{
			this.move_lapse = 0f;
			go_invisible = true;
		}
	}
	
	public PointF MeasureString()
	{
		return MeasureString(this.text);
	}
	
	/**
	 * Width is the sum of (glyph width + tm.xoffset) over every character found in tm.CharFonts,
	 * e.g. "AB" with widths 10 and 12 and xoffset 1 gives 24. Characters with no glyph add
	 * nothing, and an empty string yields (0, 78).
	 */
	public PointF MeasureString(String text)
	{		 
		PointF one = new PointF();	 
		
		float maxX = 0;
		// Height never drops below 78, even when every glyph is shorter.
		float maxY = 78;
		// Glyph keys are decimal character codes as strings; code 65 is 'A', whose width sizes the
		// extra gap added after each space.
		FontChar fc_a = (FontChar)tm.CharFonts.get(String.valueOf(65));
		for (int k=0; k< text.length(); k++)
		{
			char cp = text.charAt(k);
			if (cp == 'º')
			{
				cp = '°';
			}
			 
			FontChar fc_char = (FontChar)tm.CharFonts.get(String.valueOf((int)cp));
			
			if (fc_char != null)
			{
		 		 
				// Side effect: lowers the shared tm.min_offset to the smallest glyph yoffset seen.
				if (fc_char.yoffset < tm.min_offset)
				{
					tm.min_offset = fc_char.yoffset;
				}
				 
				if (fc_char.height > maxY)
				{
					maxY = fc_char.height;
				}
				maxX = maxX + fc_char.width + tm.xoffset;
				if (fc_char.id == 32)
				{
					maxX = maxX + fc_a.width / tm.spacediv;
				}
			}
		} 
		one.x = maxX; 
		one.y = maxY;
		return one;
	}
 
	public void SetText(String text)
	{
		this.text = text;
		
		if (this.multiline)
		{
		
			// Measured widths are multiplied by this.w, so w acts as a scale on glyph units,
			// compared against this pixel limit.
			float lineWidth = this.max_width * tm.mScreenWidth;
			
			values.clear();
			// Each newline-separated paragraph is wrapped separately, and each paragraph adds at
			// least one entry to values.
			String[] arr = this.text.split("\\n");
			for (int i = 0; i < arr.length; i++)
			{
				
				String words[] = arr[i].split(" ");
				
				String word = "";
				String full_word = "";
				int k=0;
				int c = 0;
				 
				while (k < words.length)
				{
					//get the width off current string word input
					float stringSize = this.MeasureString(word).x * this.w;
					
					// If the current line is already too wide, it is closed without advancing k,
					// so the same word is tried again on an empty line.
					if (stringSize > (lineWidth - 2))
					{
						//Text is too long, close the current line
						values.add(word);
						word = "";
						full_word = "";
						c = 0;
						continue;
					}
					else
					{
						// c counts the words on the current line, so the first word gets no
						// leading space.
						if (c > 0)
						{
							full_word = word + " " + words[k];							 
						}
						else
						{
							full_word = words[k];						 
						}
						
						float new_Size = this.MeasureString(full_word).x * this.w;
						c++;
						// Adding this word would overflow, so the line so far is emitted and the
						// word starts the next line.
						if (new_Size > (lineWidth - 2))
						{
							//Got middle the sentence
							values.add(word);
							word = words[k];
							full_word = words[k];
							c = 1;
						}
						else
						{
							word = full_word;
							
						}
					}
					k++;
					
				}
				// Flushes the last, unfinished line of the paragraph.
				values.add(word);
			}
			
			
		}
	}
	
}
