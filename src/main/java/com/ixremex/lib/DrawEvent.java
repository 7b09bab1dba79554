/*
 * Renders poster-style images for events and committee members by drawing photos and auto-sized
 * text onto a mutable bitmap passed in by the caller. A DrawEvent is built with a context and a
 * JSON record. drawCommitte paints a solid backdrop and hands that record to drawPic, while
 * drawEvent takes its own JSON record, unserializes a PHP-style layout from it with Pherialize and
 * places each element in boxes given in design coordinates. Remote images are fetched by
 * getbitmap, which reads its URL from the shared mUri field, so each caller sets mUri immediately
 * before calling it. Text is fitted by rebuilding a StaticLayout at sizes falling in half-point
 * steps until a height or single-line test passes.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DrawEvent {
int cmd;
private Context context;
/**
 * Record read by drawCommitte for title and link, and by drawPic through its argument; drawEvent
 * does not read it and uses its own post_chk argument instead.
 */
private JSONObject jso;
/**
 * URL read by getbitmap and decode. It is overwritten before every download, so after a drawing
 * call it holds whichever image URL was fetched last.
 */
public String mUri;


/**
 * Stores references only; no network or asset access happens until a draw method runs.
 */
public DrawEvent(Context cxt,JSONObject jo,int c)
{
this.context = cxt;
this.jso = jo;
this.cmd = c;
}
/**
 * Draws a photo at the left edge at vertical offset top_off, then stacks three text blocks to its
 * right: committee_name, committee_position and the category taken from the serialized details
 * field. bitmap_size is passed through as the size argument of GLClockDesign.getCirclularBitmap.
 * All text wraps at 491 px (511 minus 20). digit_top2 equal to "1" allows a multi-line name
 * centred vertically in the row; any other value forces the name onto one line.
 */
void drawPic(Context context,Canvas newcanvas,Bitmap bm,JSONObject jso,float top_off,String digit_top2,int bitmap_size)
{

Bitmap original=null;
	original = GLClockDesign.getCirclularBitmap(bm,bitmap_size);

	// When the helper yields null, nothing at all is drawn, including the text.
	if (original!=null) {
		
		
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		newcanvas.drawBitmap(original, 0, top_off, mPaint);
		
		// Only the derived bitmap is recycled here; the bm argument stays with the caller, which
		// recycles it after this method returns.
		original.recycle();

		StaticLayout layout = null;
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		Typeface tf = null;
		// Fonts are loaded from the app's assets on every call, so each path must exist under
		// assets/Fonts.
		tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(tf);
		// Gives the white text a near-black shadow offset 2 px right and down with a blur radius
		// of 5.
		textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
		// optString yields an empty string when the key is missing, so a layout is still built and
		// the loop below ends on its first pass.
		String fill_in = jso.optString("committee_name");

		Log.d("doctor_list",fill_in);
		float wrap_width = 50;
		// The starting size is 48 when the title is "1" and 34 otherwise. wrap_width is then
		// reused to hold the final name text size, not a width.
		if(digit_top2.equals("1"))
			wrap_width = 48;
		else
			wrap_width = 34;
		// shrink the name until it fits; the last size tried is kept for the position text
		for (float sizebw = wrap_width; sizebw >= 10; sizebw = sizebw-0.5f) {
			textPaint.setTextSize(sizebw);
			// Recording the size before the fit test means that after the loop wrap_width holds
			// the size actually used, or 10 if no size passed.
			wrap_width = sizebw;
			
			// Every attempt wraps at the same 491 px; only the text size changes between passes.
			layout = new StaticLayout(fill_in, textPaint,(int)(511-20), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			if(digit_top2.equals("1"))
			{
				// Title mode accepts a wrapped name as long as its total height is at most 200 px;
				// for example, two lines at size 48 pass if together they stay within 200 px.
				if(layout.getHeight()<=200)
					break;
			}
			else if(layout.getLineCount()==1)
				break;
		}
	
		// name_height sets both the centring of the name in title mode and the y offsets of the
		// two blocks below it.
		float name_height = layout.getHeight();

		String fill_in2 = jso.optString("committee_position");
		
		
		newcanvas.save();
		// In title mode the name is centred on top_off + 100 (15 + 85): a 60 px tall name is drawn
		// from top_off + 70. Otherwise it starts at top_off + 15.
		if(digit_top2.equals("1"))
		newcanvas.translate(210,top_off+15+(85-name_height/2));
		else
		newcanvas.translate(210,top_off+15);
		layout.draw(newcanvas);
		newcanvas.restore();
		
		tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
		textPaint.setTypeface(tf);
		Log.d("doctor_list",fill_in2);
		textPaint.setColor(Color.WHITE);
		// The position text starts 4 points below the final name size; for example, a name settled
		// at 30 starts the position at 26.
		for (float sizebw = wrap_width-4; sizebw >= 10; sizebw = sizebw-0.5f) {
			textPaint.setTextSize(sizebw);
			
			layout = new StaticLayout(fill_in2, textPaint,(int)(511-20), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			
			if(layout.getLineCount()==1)
				break;
		}
	
		// pos_height feeds the y offset of the category block below.
		float pos_height = layout.getHeight();
		newcanvas.save();
		// The position sits 4 px below the name's height measured from top_off + 15, whether or
		// not the name itself was centred.
		newcanvas.translate(210,top_off+15+name_height+4);
		layout.draw(newcanvas);
		newcanvas.restore();
		
		String fill_in3="";
		// details is a PHP-serialized string; only its category entry is used. A record without
		// details, or without that key, leaves the category empty, which still yields a blank
		// layout.
		if(jso.has("details"))
	    {
		 String details = jso.optString("details");
		 MixedArray array = (MixedArray)Pherialize.unserialize(details).toArray();
	     if(array.containsKey("category"))
	     fill_in3 = array.getString("category");
		}
		
		tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");

		Log.d("doctor_list",fill_in3);
		textPaint.setColor(Color.YELLOW);
		textPaint.setTypeface(tf);
		// The category is yellow, right-aligned through ALIGN_OPPOSITE, and always starts its fit
		// at 34 whatever size the name took.
		for (float sizebw = 34; sizebw >= 10; sizebw = sizebw-0.5f) {
			textPaint.setTextSize(sizebw);
			
			layout = new StaticLayout(fill_in3, textPaint,(int)(511-20), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
			
			if(layout.getLineCount()==1)
				break;
		}
	
		newcanvas.save();
		// Placed at x 200, 44 px below the position block, so its height depends on both earlier
		// layout heights.
		newcanvas.translate(200,top_off+15+name_height+4+pos_height+44);
		layout.draw(newcanvas);
		newcanvas.restore();
	
	}
 
}
/**
 * Fills all of bg with rgb(0,64,128) and draws the committee card from the constructor's record
 * into it at offset 0 with a photo size of 200. bg is changed in place and returned; Canvas
 * requires it to be mutable.
 */
Bitmap drawCommitte(Bitmap bg)
{
	Paint mPaint = new Paint();
	mPaint.setAntiAlias(true);
	
	mPaint.setColor(Color.rgb(255, 255, 255));
	// The canvas writes straight into bg, so the caller's bitmap is what gets changed.
	Canvas newcanvas = new Canvas(bg);
	Rect rect = new Rect(0,0,bg.getWidth(),bg.getHeight());
	Paint bg_paint = new Paint();
	bg_paint.setColor(Color.rgb(0, 64, 128));
	newcanvas.drawRect(rect, bg_paint);
	// Empty unless the record has a title, in which case drawPic uses the single-line name layout.
	String digit_top2="";
	
	if(jso.has("title"))
		digit_top2 = jso.optString("title");
	
	Bitmap bm;
	// Without a link, or when the download fails, a blank 50×50 ARGB_8888 bitmap is used instead,
	// so drawPic always gets a non-null image.
	if(jso.has("link"))
	{
	// mUri must be set right before getbitmap, which takes no argument.
	mUri = jso.optString("link");
	bm = getbitmap();
	if(bm == null)
	bm = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
	}
	else
	bm = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
	
	drawPic(context,newcanvas,bm,jso,0,digit_top2,200);
	// Recycled here because drawPic recycles only its own derived bitmap.
	bm.recycle();

	return bg;
}
/**
 * Returns bm scaled to exactly newWidth×newHeight, stretching each axis on its own; for example,
 * 100×50 to 200×200 uses factors 2 and 4. When the size already matches, bm itself is returned.
 * Otherwise the input is recycled, so callers must not use bm afterwards.
 */
public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    
    if (newWidth != width || newHeight != height) {
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		
		Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, true);
        // Bitmap.createBitmap may hand back its source unchanged; recycling it in that case would
        // destroy the result.
        if (resizedBitmap != bm)
        bm.recycle();
        return resizedBitmap;
    }
    else
    	return bm;
}

/**
 * Draws a templated event poster onto bg and returns it. post_chk supplies event_name, event_desc,
 * frequence_type and event_location. event_location is a PHP-serialized map: its values entry
 * positions the speaker photo and name, the event name, description and date, and its items list
 * adds free text or image boxes. Everything is drawn on a transparent layer the size of bg, which
 * is laid over bg at the end. If event_location comes back null, bg is returned untouched.
 */
public Bitmap drawEvent(Bitmap bg,final JSONObject post_chk)
{
String event_name = post_chk.optString("event_name");
String event_desc = post_chk.optString("event_desc");

// Empty when absent; only the value DAY changes the date layout below.
String frequence_type = "";

if(post_chk.has("frequence_type"))
	frequence_type = post_chk.optString("frequence_type");

final MixedArray event_location = (MixedArray)Pherialize.unserialize(post_chk.optString("event_location")).toArray();
    if(event_location!=null)
    {
    	// Raw date text, drawn only by the date box's fallback style and written to the log.
    	String event_date = event_location.getString("event_date");

    	// A separate transparent layer; every element is drawn here and merged onto bg only at the
    	// end.
    	Bitmap mbit = Bitmap.createBitmap(bg.getWidth(),bg.getHeight(), Bitmap.Config.ARGB_8888);
    	float ratio = mbit.getWidth()/(float)mbit.getHeight();
        int ww = mbit.getWidth();
        int hh = mbit.getHeight();
    	Log.d("scale_check","2. ratio:"+ratio+" ww:"+ww+" hh:"+hh);
    	// real_ww and real_hh are the pixel size that every design coordinate below is scaled to.
    	float real_ww = mbit.getWidth();
	    float real_hh = mbit.getHeight();
    	Log.d("simulate_n","ratio:"+real_ww/real_hh+" real_hh:"+real_ww+" real_ww:"+real_hh);
    	Canvas bmCanvas = new Canvas(mbit);
		// Clearing to transparent lets any area not drawn on show bg after the final composite.
		bmCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// All elements except the items list live under values; without it only items are drawn.
		if(event_location.containsKey("values"))
	    {
		 MixedArray values = event_location.getArray("values");
		 boolean speaker_exists = false;
		 // Speaker elements need a speakers list with at least one entry; only the first speaker
		 // is used.
		 if(event_location.containsKey("speakers"))
		 {
		   speaker_exists = true;
		 }
		 if(speaker_exists)
		 {
	       MixedArray speakers = event_location.getArray("speakers");
	       if(speakers.size()>0)
	       {
	    	 // The name is read before the photo checks, so the name box is drawn even when the
	    	 // photo is skipped.
	    	 String speaker_name = speakers.getArray(0).getString("speaker_name");   
	    	 // A photo is attempted only if the speaker has both fileloc and link and the layout
	    	 // defines speaker_image.
	    	 if(speakers.getArray(0).containsKey("fileloc")&&speakers.getArray(0).containsKey("link"))   
	    	 {
	    	  if(values.containsKey("speaker_image"))
	    	  {
				MixedArray speaker_image = values.getArray("speaker_image");
				
				// width and height give the design canvas that the box coordinates refer to; each
				// coordinate is scaled by real_ww/width or real_hh/height. For example, width
				// 1000, real_ww 500 and x 200 give 100 px. Values of zero or below become 1, which
				// avoids division by zero and scales coordinates by the full bitmap size.
				float ratio_width = speaker_image.getFloat("width");
				float ratio_height = speaker_image.getFloat("height");
				
				if(ratio_width<=0)
					ratio_width = 1;
				if(ratio_height<=0)
					ratio_height = 1;
				
				float x = speaker_image.getFloat("x")*real_ww/ratio_width;
				float y = speaker_image.getFloat("y")*real_hh/ratio_height;
				float w = speaker_image.getFloat("w");
			    float h = speaker_image.getFloat("h");
			    float real_w = w*real_ww/ratio_width;
				float real_h = h*real_hh/ratio_height;
				
				boolean visibility = true;
				boolean square = false;
				
				// The photo is visible by default and only the string "0" hides it; it is round by
				// default and only square "1" makes it rectangular.
				if(speaker_image.containsKey("visible"))
				{
					if(speaker_image.getString("visible").equals("0"))
						visibility = false;
				}
				if(speaker_image.containsKey("square"))
				{
					if(speaker_image.getString("square").equals("1"))
						square = true;
				}
				if(visibility)
				{
					// mUri is set immediately before the download it drives.
					mUri = speakers.getArray(0).getString("link");
					Bitmap bm = getbitmap();
					// A failed download falls back to a blank 50×50 bitmap, so the photo box is
					// drawn empty rather than skipped.
					if(bm == null)
						bm = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
					
					Bitmap croam=null;
					// Round photos go through GLClockDesign.getCirclularBitmap with real_w as the
					// size argument. Square ones are stretched to real_w×real_h by
					// getResizedBitmap2, which recycles bm.
					if(square==false)
					{
					croam = GLClockDesign.getCirclularBitmap(bm, (int)real_w);
					}
					else
					{
					   croam = getResizedBitmap2(bm, (int)real_w, (int)real_h);
					}
					
					Paint mPaint = new Paint();
					mPaint.setAntiAlias(true);
					mPaint.setFilterBitmap(true);
					bmCanvas.drawBitmap(croam, x, y, mPaint);
					// Only the derived bitmap is recycled here.
					croam.recycle();
				}
				
			  }
	    	 }
		       //speaker name
	    	   if(values.containsKey("speaker_name"))
				{
					// The name box is scaled like the photo, but from its own width and height.
					MixedArray en = values.getArray("speaker_name");
					
					float ratio_width = en.getFloat("width");
					float ratio_height = en.getFloat("height");
					
					if(ratio_width<=0)
						ratio_width = 1;
					if(ratio_height<=0)
						ratio_height = 1;
					
					float x = en.getFloat("x")*real_ww/ratio_width;
					float y = en.getFloat("y")*real_hh/ratio_height;
					
				float w = en.getFloat("w");
			    float h = en.getFloat("h");
			    float real_w = w*real_ww/ratio_width;
				float real_h = h*real_hh/ratio_height;
				
				// backgnd_color only switches the backing box on; its value is never used as a
				// colour, and the box is always grey at alpha 136.
				String bg_color = "#00000000";
			    if(en.containsKey("backgnd_color"))
			    	bg_color = en.getString("backgnd_color");
				
					boolean visibility = true;
					if(en.containsKey("visible"))
					{
						if(en.getString("visible").equals("0"))
							visibility = false;
					}
					if(visibility)
					{
						// bold defaults to true and only "0" clears it; italic defaults to false
						// and only "1" sets it. align "1" centres, "2" uses ALIGN_OPPOSITE, and
						// anything else left-aligns.
						boolean italic = false;
						boolean bold = true;
						int align = 0;
						if(en.containsKey("italic"))
						{
							if(en.getString("italic").equals("1"))
								italic = true;
						}
						if(en.containsKey("bold"))
						{
							if(en.getString("bold").equals("0"))
								bold = false;
						}
						
						if(en.containsKey("align"))
						{
							if(en.getString("align").equals("1"))
								align = 1;
							else if(en.getString("align").equals("2"))
								align = 2;
						}
					
						Log.d("event_details","speaker_name:"+speaker_name+" align:"+align+" bold:"+bold+" italic:"+italic);
						TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
						
						if(en.containsKey("color"))
						{
							// Color.parseColor throws IllegalArgumentException on an unrecognised
							// string, so a malformed color aborts the whole poster.
							textPaint.setColor(Color.parseColor(en.getString("color")));
						}
						else
						{
						    textPaint.setColor(Color.WHITE);	
						}
						textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
						Typeface tf = null;
						// Four font assets cover the four bold and italic combinations.
						if(italic&&bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
					    else if(italic)
					    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
					    else if(bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
						else
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
						textPaint.setTypeface(tf);

						StaticLayout layout = null;
						
						// shrink the text until it fits the box height
						for (float sizebw = 98; sizebw >= 10; sizebw = sizebw-0.5f) {
							textPaint.setTextSize(sizebw);
							
							// Italic text gets a side margin of 8 design units instead of 4, which
							// narrows the wrap width. With width 1000 and real_ww 500, a 200 px
							// box wraps at 198 px upright or 196 px italic.
							if(align==1)
							{
							if(italic)
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							}
							else if(align==2)
							{
							if(italic)
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);	
							}
							else
							{
							if(italic)
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(speaker_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							}
								
							// The test leaves 4 design units of vertical slack. If no size down to
							// 10 fits, the size-10 layout from the last pass is drawn anyway.
							if(layout.getHeight()<=real_h-real_hh*4/ratio_height)
								break;

						}
						// Drawn before the text so the text lands on top; corners use a 10 px
						// radius.
						if(!bg_color.equals("#00000000"))
						{
						Paint rect_paint = new Paint();
						rect_paint.setAntiAlias(true);
						rect_paint.setARGB(136, 64, 64, 64);
						
						
						RectF rectf = new RectF();
						rectf.set(x, y,x+real_w,y+real_h);
						bmCanvas.drawRoundRect(rectf,0+10,0+10, rect_paint);
						}
						
						bmCanvas.save();
						// The x origin is x plus half the 4-unit margin, which centres the upright
						// layout in the box even when the italic layout is narrower; align 2 uses
						// x plus half a unit instead. The y origin centres the layout's actual
						// height inside real_h.
						if(align==2)
						bmCanvas.translate(x+real_w/2-(real_w-real_ww/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
						else
						bmCanvas.translate(x+real_w/2-(real_w-real_ww*4/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
						layout.draw(bmCanvas);
						bmCanvas.restore();
					}
					
				}
	       }
		 }
		 //event_name
		 if(values.containsKey("event_name"))
			{
				// Same element format, defaults, margins and fit test as the speaker name, applied
				// to event_name from post_chk.
				MixedArray en = values.getArray("event_name");
				
				float ratio_width = en.getFloat("width");
				float ratio_height = en.getFloat("height");
				
				if(ratio_width<=0)
					ratio_width = 1;
				if(ratio_height<=0)
					ratio_height = 1;
				
				float x = en.getFloat("x")*real_ww/ratio_width;
				float y = en.getFloat("y")*real_hh/ratio_height;
				
			float w = en.getFloat("w");
		    float h = en.getFloat("h");
		    float real_w = w*real_ww/ratio_width;
			float real_h = h*real_hh/ratio_height;
			
			String bg_color = "#00000000";
		    if(en.containsKey("backgnd_color"))
		    	bg_color = en.getString("backgnd_color");
			
				boolean visibility = true;
				if(en.containsKey("visible"))
				{
					if(en.getString("visible").equals("0"))
						visibility = false;
				}
				if(visibility)
				{
					boolean italic = false;
					boolean bold = true;
					int align = 0;
					if(en.containsKey("italic"))
					{
						if(en.getString("italic").equals("1"))
							italic = true;
					}
					if(en.containsKey("bold"))
					{
						if(en.getString("bold").equals("0"))
							bold = false;
					}
					
					if(en.containsKey("align"))
					{
						if(en.getString("align").equals("1"))
							align = 1;
						else if(en.getString("align").equals("2"))
							align = 2;
					}
				
					Log.d("event_details","event_name:"+event_name+" align:"+align+" bold:"+bold+" italic:"+italic);
					TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
					
					if(en.containsKey("color"))
					{
						textPaint.setColor(Color.parseColor(en.getString("color")));
					}
					else
					{
					    textPaint.setColor(Color.WHITE);	
					}
					
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					Typeface tf = null;
					if(italic&&bold)
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
				    else if(italic)
				    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
				    else if(bold)
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
					else
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
					textPaint.setTypeface(tf);

					StaticLayout layout = null;
					
					// Starts at 148, larger than the speaker name's 98, so short titles can fill
					// tall boxes.
					for (float sizebw = 148; sizebw >= 10; sizebw = sizebw-0.5f) {
						textPaint.setTextSize(sizebw);
						
						if(align==1)
						{
						if(italic)
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
						else
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
						}
						else if(align==2)
						{
						if(italic)
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
						else
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);	
						}
						else
						{
						if(italic)
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
						else
						layout = new StaticLayout(event_name, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
						}
							
						if(layout.getHeight()<=real_h-real_hh*4/ratio_height)
							break;

					}
					
					if(!bg_color.equals("#00000000"))
					{
					Paint rect_paint = new Paint();
					rect_paint.setAntiAlias(true);
					rect_paint.setARGB(136, 64, 64, 64);
					
					
					RectF rectf = new RectF();
					rectf.set(x, y,x+real_w,y+real_h);
					bmCanvas.drawRoundRect(rectf,0+10,0+10, rect_paint);
					}
					
					bmCanvas.save();
					if(align==2)
					bmCanvas.translate(x+real_w/2-(real_w-real_ww/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
					else
					bmCanvas.translate(x+real_w/2-(real_w-real_ww*4/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
					layout.draw(bmCanvas);
					bmCanvas.restore();
				}
				
			}
		//event_desc
				if(values.containsKey("event_desc"))
				{
					// Same geometry and fit as the other text boxes, but visibility comes from
					// values rather than from this element.
					MixedArray en = values.getArray("event_desc");
					
					float ratio_width = en.getFloat("width");
					float ratio_height = en.getFloat("height");
					
					if(ratio_width<=0)
						ratio_width = 1;
					if(ratio_height<=0)
						ratio_height = 1;
					
					float x = en.getFloat("x")*real_ww/ratio_width;
					float y = en.getFloat("y")*real_hh/ratio_height;
					
				float w = en.getFloat("w");
			    float h = en.getFloat("h");
			    float real_w = w*real_ww/ratio_width;
				float real_h = h*real_hh/ratio_height;
				
				String bg_color = "#00000000";
			    if(en.containsKey("backgnd_color"))
			    	bg_color = en.getString("backgnd_color");
				
					// the description is only drawn when explicitly enabled
					boolean visibility = false;
					// A missing key or any value other than "1" leaves the description hidden; the
					// element's own visible key is not read.
					if(values.containsKey("event_desc_visible"))
					{
						if(values.getString("event_desc_visible").equals("1"))
							visibility = true;
						else
							visibility = false;
					}
					if(visibility)
					{
						boolean italic = false;
						// Unlike the name boxes, bold defaults to false here and only "1" turns it
						// on.
						boolean bold = false;
						int align = 0;
						if(en.containsKey("italic"))
						{
							if(en.getString("italic").equals("1"))
								italic = true;
						}
						if(en.containsKey("bold"))
						{
							if(en.getString("bold").equals("1"))
								bold = true;
						}
						
						if(en.containsKey("align"))
						{
							if(en.getString("align").equals("1"))
								align = 1;
							else if(en.getString("align").equals("2"))
								align = 2;
						}
					
						Log.d("event_details","event_desc:"+event_desc+" align:"+align+" bold:"+bold+" italic:"+italic);
						TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
						
						if(en.containsKey("color"))
						{
							textPaint.setColor(Color.parseColor(en.getString("color")));
						}
						else
						{
						    textPaint.setColor(Color.WHITE);	
						}
						
						textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
						Typeface tf = null;
						if(italic&&bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
					    else if(italic)
					    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
					    else if(bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
						else
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
						textPaint.setTypeface(tf);
					
						if(ratio_width<=0)
							ratio_width = 1;
					   
						StaticLayout layout = null;
						
						// Fit starts at 128 with the same height test as the name boxes.
						for (float sizebw = 128; sizebw >= 10; sizebw = sizebw-0.5f) {
							textPaint.setTextSize(sizebw);
							
							if(align==1)
							{
							if(italic)
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							}
							else if(align==2)
							{
							if(italic)
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);	
							}
							else
							{
							if(italic)
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							else
							layout = new StaticLayout(event_desc, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							}
								
							if(layout.getHeight()<=real_h-real_hh*4/ratio_height)
								break;

						}
						
						if(!bg_color.equals("#00000000"))
						{
						Paint rect_paint = new Paint();
						rect_paint.setAntiAlias(true);
						rect_paint.setARGB(136, 64, 64, 64);
						
						
						RectF rectf = new RectF();
						rectf.set(x, y,x+real_w,y+real_h);
						bmCanvas.drawRoundRect(rectf,0+10,0+10, rect_paint);
						}
						
						bmCanvas.save();
						if(align==2)
						bmCanvas.translate(x+real_w/2-(real_w-real_ww/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
						else
						bmCanvas.translate(x+real_w/2-(real_w-real_ww*4/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
						layout.draw(bmCanvas);
						bmCanvas.restore();
					}
					
				}
		
		
				//event_date
				if(values.containsKey("event_date"))
				{
					MixedArray en = values.getArray("event_date");
					
					float ratio_width = en.getFloat("width");
					float ratio_height = en.getFloat("height");
						
					if(ratio_width<=0)
						ratio_width = 1;
					if(ratio_height<=0)
						ratio_height = 1;
					
					float x = en.getFloat("x")*real_ww/ratio_width;
					float y = en.getFloat("y")*real_hh/ratio_height;
					
				float w = en.getFloat("w");
			    float h = en.getFloat("h");
			    float real_w = w*real_ww/ratio_width;
				float real_h = h*real_hh/ratio_height;
				
				// style picks the date layout. 1 and 2 give three rows from masa, hari and tarikh;
				// 3 gives two rows; 4 and 5 give three rows including the week; any other value
				// draws event_date as one line.
				int style = 0;
				
				if(en.containsKey("style"))
				style = en.getInt("style");
				
				String week = "";
				
				// Styles 4 and 5 need week_of_month unless frequence_type is DAY; without it the
				// box falls back to style 0. With DAY they keep their style and week stays empty.
				if(frequence_type.equals("DAY")==false&&(style==4||style==5))
				{
						if(event_location.containsKey("week_of_month"))
						week = event_location.getString("week_of_month");
						else
						{
						week = "";	
						style = 0;
						}
				}
				
				String bg_color = "#00000000";
			    if(en.containsKey("backgnd_color"))
			    	bg_color = en.getString("backgnd_color");
				
				
					boolean visibility = true;
					if(en.containsKey("visible"))
					{
						if(en.getString("visible").equals("0"))
							visibility = false;
					}
					if(visibility)
					{
						boolean italic = false;
						boolean bold = true;
						int align = 0;
						if(en.containsKey("italic"))
						{
							if(en.getString("italic").equals("1"))
								italic = true;
						}
						if(en.containsKey("bold"))
						{
							if(en.getString("bold").equals("0"))
								bold = false;
						}
						
						if(en.containsKey("align"))
						{
							if(en.getString("align").equals("1"))
								align = 1;
							else if(en.getString("align").equals("2"))
								align = 2;
						}
					
						Log.d("event_details","event_date:"+event_date+" align:"+align+" bold:"+bold+" italic:"+italic);
						TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
						
						if(en.containsKey("color"))
						{
							textPaint.setColor(Color.parseColor(en.getString("color")));
						}
						else
						{
						    textPaint.setColor(Color.WHITE);	
						}
						
						textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
						Typeface tf = null;
						if(italic&&bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
					    else if(italic)
					    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
					    else if(bold)
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
						else
						tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
						textPaint.setTypeface(tf);

						StaticLayout layout = null;
						
						// This fit only needs a single line, not a height. Its layout is drawn
						// only by the fallback style, because styles 1 to 5 replace it.
						for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
							textPaint.setTextSize(sizebw);
							
							if(ratio_width<=0)
								ratio_width = 1;
							if(align==1)
							{
							// Date text uses a 1-unit margin whatever the italic setting.
							layout = new StaticLayout(event_date, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							}
							else if(align==2)
							{
							layout = new StaticLayout(event_date, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
							}
							else
							{
							layout = new StaticLayout(event_date, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							}
							if(layout.getLineCount()==1)
								break;
						}
							
						if(!bg_color.equals("#00000000"))
						{
						Paint rect_paint = new Paint();
						rect_paint.setAntiAlias(true);
						rect_paint.setARGB(136, 64, 64, 64);
						
						
						RectF rectf = new RectF();
						rectf.set(x, y,x+real_w,y+real_h);
						bmCanvas.drawRoundRect(rectf,0+10,0+10, rect_paint);
						}
						
						// This save pairs with the first restore inside whichever style branch
						// runs, or with the restore after the branches for the fallback. The last
						// row of styles 1 to 5 opens a save that is closed by that shared restore.
						bmCanvas.save();
						
						
						if(style==1||style==2)
						{
						String masa = "";
						String hari = "";
						String nota = "";
						
						// Style 2 replaces the labels with two spaces; style 1 uses them as
						// written.
						if(style==2)
						{
							masa = "  ";
							hari = "  ";
							nota = "  ";
						}
						else
						{
							masa = "MASA:  ";
							hari = "HARI:  ";
							nota = "TARIKH:  ";
						}
						
						// masa is appended only when it is non-empty; hari and tarikh are appended
						// whenever their keys exist.
						if(event_location.containsKey("masa")&&event_location.getString("masa").length()>0)
							masa+=event_location.getString("masa");
						
						if(event_location.containsKey("hari"))
							hari+=event_location.getString("hari");
						
						if(event_location.containsKey("tarikh"))
							nota+=event_location.getString("tarikh");
						
						
						
						// Rows are a third of the box tall, or half when frequence_type is DAY,
						// and row i is centred at y + i·para_h + para_h/2. For example, real_h 120
						// gives rows centred at y+20, y+60 and y+100.
						float para_h = real_h/3;
						
						if(frequence_type.equals("DAY"))
							para_h = real_h/2;
							
						float xx = x;
						float yy = y;
						
						for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
							textPaint.setTextSize(sizebw);
							
							if(align==1)
							{
							layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
							}
							else if(align==2)
							{
							layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
							}
							else
							{
							layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							}
							// A size is accepted only when the layout is within 98% of the row
							// height and on one line; otherwise the loop goes on down to 10.
							if(layout.getHeight()<=para_h*0.98f)
							if(layout.getLineCount()==1)
								break;
						}
							
							// Rows use the 1-unit margin, so the origin is x plus half a unit.
							bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h/2-layout.getHeight()/2f);
							
							layout.draw(bmCanvas);
							bmCanvas.restore();
							
							for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
								textPaint.setTextSize(sizebw);
								
								if(align==1)
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
								}
								else if(align==2)
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
								}
								else
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
								}
								if(layout.getHeight()<=para_h*0.98f)
								if(layout.getLineCount()==1)
									break;
							}	
							bmCanvas.save();
							bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h+para_h/2-layout.getHeight()/2f);
							layout.draw(bmCanvas);
							bmCanvas.restore();
									
							for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
								textPaint.setTextSize(sizebw);
								
								if(align==1)
								{
								layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
								}
								else if(align==2)
								{
								layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
								}
								else
								{
								layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
								}
								if(layout.getHeight()<=para_h*0.98f)
								if(layout.getLineCount()==1)
									break;
							}
							bmCanvas.save();
							bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h*2+para_h/2-layout.getHeight()/2f);
							layout.draw(bmCanvas);
							
						}
						else if(style==3)
						{
							// Style 3 uses two half-height rows. The variable hari holds the masa
							// value, followed by ", " and the hari value when that is non-empty;
							// masa holds tarikh.
							String hari = " ";
							String masa = " ";

							if(event_location.containsKey("masa"))
								hari=" "+event_location.getString("masa");
							if(event_location.containsKey("hari")&&event_location.getString("hari").length()>0)
								hari+=", "+event_location.getString("hari");
							if(event_location.containsKey("tarikh"))
								masa=" "+event_location.getString("tarikh");

							float para_h = real_h/2;
							for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
								textPaint.setTextSize(sizebw);
								
								if(align==1)
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
								}
								else if(align==2)
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
								}
								else
								{
								layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
								}
								if(layout.getHeight()<=para_h*0.98f)
								if(layout.getLineCount()==1)
									break;
							}
								
								bmCanvas.translate(x+real_w/2-(real_w-real_ww*1/ratio_width)/2,y+para_h/2-layout.getHeight()/2f);
								layout.draw(bmCanvas);
								bmCanvas.restore();
										
								for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
									textPaint.setTextSize(sizebw);
									
									if(align==1)
									{
									layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
									}
									else if(align==2)
									{
									layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
									}
									else
									{
									layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
									}
									if(layout.getHeight()<=para_h*0.98f)
									if(layout.getLineCount()==1)
										break;
								}
									bmCanvas.save();
									bmCanvas.translate(x+real_w/2-(real_w-real_ww*1/ratio_width)/2,y+para_h+para_h/2-layout.getHeight()/2f);
									layout.draw(bmCanvas);
							
						}
						else if(style==4)
						{
							// Row one joins masa with hari unless frequence_type is DAY, row two
							// carries tarikh, and row three carries the week taken from
							// week_of_month.
							String hari = "";
							String masa = "";
							String nota = "";
							
							if(event_location.containsKey("masa"))
								masa = "MASA:  "+event_location.getString("masa");
							else
								masa = "MASA:  ";
							
							if(event_location.containsKey("hari")&&frequence_type.equals("DAY")==false)
								masa+=", "+event_location.getString("hari");
							if(event_location.containsKey("tarikh"))
								hari+="TARIKH:  "+event_location.getString("tarikh");
							else
								hari = "TARIKH:  ";
					
							
							// week is empty when frequence_type is DAY, which leaves only the
							// label.
							nota+="MINGGU:  "+week;
							

							float para_h = real_h/3;
							
							if(frequence_type.equals("DAY"))
								para_h = real_h/2;
							float xx = x;
							float yy = y;
							for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
								textPaint.setTextSize(sizebw);
								
								if(align==1)
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
								}
								else if(align==2)
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
								}
								else
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
								}
								if(layout.getHeight()<=para_h*0.98f)
								if(layout.getLineCount()==1)
									break;
							
							}
								
								bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h/2-layout.getHeight()/2f);
								layout.draw(bmCanvas);
								bmCanvas.restore();
						
								for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
									textPaint.setTextSize(sizebw);
									
									if(align==1)
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
									}
									else if(align==2)
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
									}
									else
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
									}
									if(layout.getHeight()<=para_h*0.98f)
									if(layout.getLineCount()==1)
										break;
								}
									bmCanvas.save();
									bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h+para_h/2-layout.getHeight()/2f);
									layout.draw(bmCanvas);
									bmCanvas.restore();
									for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
										textPaint.setTextSize(sizebw);
										
										if(align==1)
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
										}
										else if(align==2)
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
										}
										else
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
										}
										if(layout.getHeight()<=para_h*0.98f)
										if(layout.getLineCount()==1)
											break;
									}
										bmCanvas.save();
										bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h*2+para_h/2-layout.getHeight()/2f);
										layout.draw(bmCanvas);
						}
						else if(style==5)
						{
							// Row one is masa; row two is the label plus hari except under DAY;
							// row three is tarikh under DAY and the week otherwise.
							String hari = "HARI:  ";
							String masa = "";
							String nota = "";
							
							if(event_location.containsKey("masa"))
								masa = "MASA:  "+event_location.getString("masa");
							else
								masa = "MASA:  ";
							
							if(event_location.containsKey("hari")&&frequence_type.equals("DAY")==false)
								hari="HARI:  "+event_location.getString("hari");
							if(frequence_type.equals("DAY"))
							{
								nota=event_location.containsKey("tarikh")?event_location.getString("tarikh"):"";
							}
							else
							nota+="MINGGU:  "+week;
							

							float para_h = real_h/3;
							
							if(frequence_type.equals("DAY"))
								para_h = real_h/2;
							float xx = x;
							float yy = y;
							for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
								textPaint.setTextSize(sizebw);
								
								if(align==1)
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
								}
								else if(align==2)
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
								}
								else
								{
								layout = new StaticLayout(masa, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
								}
								if(layout.getHeight()<=para_h*0.98f)
								if(layout.getLineCount()==1)
									break;
							
							}
								
								bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h/2-layout.getHeight()/2f);
								layout.draw(bmCanvas);
								bmCanvas.restore();
						
								for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
									textPaint.setTextSize(sizebw);
									
									if(align==1)
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
									}
									else if(align==2)
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
									}
									else
									{
									layout = new StaticLayout(hari, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
									}
									if(layout.getHeight()<=para_h*0.98f)
									if(layout.getLineCount()==1)
										break;
								}
									bmCanvas.save();
									bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h+para_h/2-layout.getHeight()/2f);
									layout.draw(bmCanvas);
									bmCanvas.restore();
									for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
										textPaint.setTextSize(sizebw);
										
										if(align==1)
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
										}
										else if(align==2)
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
										}
										else
										{
										layout = new StaticLayout(nota, textPaint,(int)(real_w-real_ww*1/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
										}
										if(layout.getHeight()<=para_h*0.98f)
										if(layout.getLineCount()==1)
											break;
									}
										bmCanvas.save();
										bmCanvas.translate(xx+real_w/2-(real_w-real_ww*1/ratio_width)/2,yy+para_h*2+para_h/2-layout.getHeight()/2f);
										layout.draw(bmCanvas);
						}
						else
						{
						// Draws the single-line event_date layout from the earlier fit, centred in
						// the whole box.
						bmCanvas.translate(x+real_w/2-(real_w-real_ww*1/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
						layout.draw(bmCanvas);
						}
						// Closes the last open save of whichever style ran.
						bmCanvas.restore();
						
						// cancelled events get a rotated stamp above the date box
						if(event_location.containsKey("cancel"))
							{
								
								String cancel_flag = event_location.getString("cancel");
								// Only the string "1" triggers the stamp.
								if(cancel_flag!=null&&cancel_flag.equals("1"))
								{
									Paint circ_paint = new Paint();
									circ_paint.setARGB(212, 256, 0, 0);
									circ_paint.setAntiAlias(true);
									circ_paint.setColor(Color.rgb(255, 0, 0));
									circ_paint.setStyle(Paint.Style.FILL);
									
									// SRC_IN with 0x9EFF0000 replaces the paint's colour with
									// translucent red, scaled by the paint's own alpha, which is
									// opaque here.
									circ_paint.setColorFilter(new PorterDuffColorFilter(0x9EFF0000, PorterDuff.Mode.SRC_IN));
									// The circle centre sits 150 design units right of the box's
									// left edge and 10 vertical units above its top, with a radius
									// of 50 horizontal units. For width 1000 and real_ww 500 that
									// means centre x + 75 px and radius 25 px.
									float circx = x + real_ww *50*3/ratio_width;
									float circ_r = real_hh*10/ratio_height;
									
									float circy = y - circ_r;
									bmCanvas.drawCircle(circx, circy,real_ww*50/ratio_width,circ_paint);
									
									if(italic&&bold)
										tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
								    else if(italic)
								    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
								    else if(bold)
									tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
									else
									tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
									textPaint.setTypeface(tf);
								
									textPaint.setColor(Color.YELLOW);
									// The stamp text keeps the date's font choice, turns yellow,
									// and shrinks from 98 until it fits on one line within 200
									// design units.
									for (float sizebw = 98; sizebw >= 10; sizebw = sizebw-0.5f) {
										textPaint.setTextSize(sizebw);
										
										String cancel_text = event_location.getString("cancel_text");
											
										layout = new StaticLayout(cancel_text, textPaint,(int)(200*real_ww/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
										if(layout.getLineCount()==1)
											break;
									}
									bmCanvas.save();
									// A -30 degree rotation about the circle centre tilts the text
									// up to the right; the translate centres it horizontally on
									// circx.
									bmCanvas.rotate(-30, circx,circy);
									bmCanvas.translate(circx-layout.getWidth()/2f,y+h/2-circ_r-layout.getHeight()/2f);
									layout.draw(bmCanvas);
									bmCanvas.restore();
								}

							}
					}
				}
				
	    }
		//items
		if(event_location.containsKey("items"))
		{
		   // Items are drawn after every values element and in list order, so later items cover
		   // earlier ones and the fixed elements.
		   MixedArray items = (MixedArray)event_location.getArray("items");
		   
		   // Each item carries its own width and height reference, so items in one list may use
		   // different design canvases.
		   for(int gg=0;gg<items.size();gg++)
		   {
		    String text = "";
		    if(items.getArray(gg).containsKey("text"))
			 text = items.getArray(gg).getString("text");
		    String bg_color = "#00000000";
		    if(items.getArray(gg).containsKey("backgnd_color"))
		    	bg_color = items.getArray(gg).getString("backgnd_color");
		    Log.d("items","text:"+text);
		    float ratio_width = items.getArray(gg).getFloat("width");
			float ratio_height = items.getArray(gg).getFloat("height");
				
			if(ratio_width<=0)
				ratio_width = 1;
			if(ratio_height<=0)
				ratio_height = 1;
			
			float x = items.getArray(gg).getFloat("x")*real_ww/ratio_width;
			float y = items.getArray(gg).getFloat("y")*real_hh/ratio_height;
			
		    float w = items.getArray(gg).getFloat("w");
		    float h = items.getArray(gg).getFloat("h");
		    float real_w = w*real_ww/ratio_width;
			float real_h = h*real_hh/ratio_height;
			
			
		    // Only type "image" is drawn as a picture; anything else, including a missing type, is
		    // drawn as text.
		    if(items.getArray(gg).containsKey("type")&&items.getArray(gg).getString("type").equals("image"))
		    {
			      // fileloc and attach_id are only logged; the picture comes from the file URL.
			      String fileloc = items.getArray(gg).getString("fileloc");
			      String attach_id = items.getArray(gg).getString("attach_id");
			      Log.d("stock_image","draw :"+attach_id+" fileloc:"+fileloc);
			      BravivexApplication.get_external_path();
			      if(items.getArray(gg).containsKey("file"))
				   {
					  Log.d("stock_image","draw :"+attach_id+" fileloc:"+fileloc+" x:"+x+" y:"+y);
					   
			    	  mUri = items.getArray(gg).getString("file");
			    	  Bitmap bm = getbitmap();
						// An image whose download fails is skipped entirely rather than replaced.
						if(bm!=null)
						{
						 Log.d("stock_image","draw :"+attach_id+" fileloc:"+fileloc+" x:"+x+" y:"+y+" ok real_w:"+real_w+" real_h:"+real_h);
						 
						 // Stretched to exactly the scaled box size; a box under 1 px on either
						 // axis truncates to 0, which createBitmap rejects.
						 bm = scaleBitmap(bm, (int)real_w,(int)real_h);
						 bmCanvas.drawBitmap(bm,x,y,new Paint(Paint.FILTER_BITMAP_FLAG));

							// This recycles the scaled copy returned by scaleBitmap.
							bm.recycle();
						
						}
				   }
			
		    }
		    else
		    {	   
		   // Text items are visible unless visible is "0"; arabic_text switches fonts only when it
		   // is "1".
		   boolean visibility = true;
		   boolean arabic_text = false;
		   
		   if(items.getArray(gg).containsKey("arabic_text"))
		   {
			   if(items.getArray(gg).getString("arabic_text").equals("1"))
				   arabic_text = true;
		   }
		   
		   if(items.getArray(gg).containsKey("visible"))
			{
				if(items.getArray(gg).getString("visible").equals("0"))
					visibility = false;
			}
			if(visibility)
			{
			
				boolean italic = false;
				boolean bold = false;
				
				// Italic is on if style is "italic" or italic is "1". bold comes from weight
				// "bold" and is cleared by bold "0", which wins because it is checked afterwards;
				// weight bold with bold 0 renders regular.
				if(items.getArray(gg).containsKey("style"))
				{
					if(items.getArray(gg).getString("style").equals("italic"))
						italic = true;
				}
				if(items.getArray(gg).containsKey("weight"))
				{
					if(items.getArray(gg).getString("weight").equals("bold"))
						bold = true;
				}
				
				if(items.getArray(gg).containsKey("italic"))
				{
					if(items.getArray(gg).getString("italic").equals("1"))
						italic = true;
				}
				if(items.getArray(gg).containsKey("bold"))
				{
					if(items.getArray(gg).getString("bold").equals("0"))
						bold = false;
				}
				
				int align = 0;
				if(items.getArray(gg).containsKey("align"))
				{
					if(items.getArray(gg).getString("align").equals("1"))
						align = 1;
					else if(items.getArray(gg).getString("align").equals("2"))
						align = 2;
				}
			
				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				// A missing color gives white; a malformed one makes parseColor throw.
				if(items.getArray(gg).containsKey("color"))
					textPaint.setColor(Color.parseColor(items.getArray(gg).getString("color")));
				else
					textPaint.setColor(Color.WHITE);
				
				 
				textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));

				Typeface tf = null;
				
				// Arabic text uses the Al_Mushaf asset and asks Typeface.create for bold or italic
				// variants of it instead of switching files.
				if(arabic_text)
				{
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/Al_Mushaf.ttf");
					if(italic&&bold)
						tf = Typeface.create(tf, Typeface.BOLD_ITALIC);
				    else if(italic)
				    tf = Typeface.create(tf, Typeface.ITALIC);
				    else if(bold)
					tf = Typeface.create(tf, Typeface.BOLD);
					
				    textPaint.setTypeface(tf);
				}
				else
				{	
					if(italic&&bold)
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
				    else if(italic)
				    tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF56F.ttf");
				    else if(bold)
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
					else
					tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF55F.ttf");
					textPaint.setTypeface(tf);
				}
				
				StaticLayout layout = null;
				
				// Items fit from 138 with the same height test and margins as the speaker name.
				for (float sizebw = 138; sizebw >= 10; sizebw = sizebw-0.5f) {
					textPaint.setTextSize(sizebw);
					
					if(align==1)
					{
					if(italic)
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
					else
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
					}
					else if(align==2)
					{
					if(italic)
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
					else
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);	
					}
					else
					{
					if(italic)
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*8/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
					else
					layout = new StaticLayout(text, textPaint,(int)(real_w-real_ww*4/ratio_width), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
					}
						
					if(layout.getHeight()<=real_h-real_hh*4/ratio_height)
						break;

				}
				if(!bg_color.equals("#00000000"))
				{
				Paint rect_paint = new Paint();
				rect_paint.setAntiAlias(true);
				rect_paint.setARGB(136, 64, 64, 64);
				
				
				RectF rectf = new RectF();
				rectf.set(x, y,x+real_w,y+real_h);
				// Item boxes use a 6 px corner radius instead of 10.
				bmCanvas.drawRoundRect(rectf,0+6,0+6, rect_paint);
				}
				
				bmCanvas.save();
				if(align==2)
				bmCanvas.translate(x+real_w/2-(real_w-real_ww/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
				else
				bmCanvas.translate(x+real_w/2-(real_w-real_ww*4/ratio_width)/2,y+real_h/2-layout.getHeight()/2f);
				layout.draw(bmCanvas);
				bmCanvas.restore();
			}
		    }
		   }
		}
	    // Drawing the layer with a null paint blends it over bg with default source-over, so
	    // transparent parts of mbit keep the background.
	    Canvas canvas_main1 = new Canvas(bg);
		canvas_main1.drawBitmap(mbit, 0, 0, null);
		// The layer is released once merged; bg is the only result.
		mbit.recycle();
		

    }

	return bg;  
}

/**
 * Downloads and decodes the image at mUri over a blocking HttpURLConnection, so it must not run on
 * the Android main thread. It returns null on any IOException, including a malformed URL, and
 * BitmapFactory also returns null when the bytes are not a decodable image; each caller handles
 * null itself.
 */
public Bitmap getbitmap() 
{ 
	try { 
		URL url = new URL(mUri); 
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
		// Allows a response cache, if one is installed, to serve repeated requests.
		connection.setUseCaches(true); 
		Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream()); 
		return bitmap; 
	} catch (IOException e) { 
		e.printStackTrace();
		return null; 
	} 

} 
/**
 * Decodes mUri with caller-supplied BitmapFactory.Options, reading it through URL.openStream. Any
 * exception is logged and yields null.
 */
protected Bitmap decode(BitmapFactory.Options options) {
	   
	   
	    try { 
	    	Bitmap bitmap = BitmapFactory.decodeStream(new java.net.URL(mUri).openStream(),null,options);
	    	return bitmap; 
			 

		} catch (Exception e) { 
		 Log.d("recurring", e.getMessage());
		 return null; 
	    } 
  
	}

/**
 * Returns a new ARGB_8888 bitmap of exactly wantedWidth×wantedHeight with the source stretched
 * non-uniformly to fill it; 100×50 into 200×200 scales by 2 and 4. The source is left alone, so
 * the caller still owns it and must recycle it. Both wanted sizes must be positive for
 * createBitmap.
 */
public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
	float bmpWidth = bitmap.getWidth();
	float bmpHeight = bitmap.getHeight();
    Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Matrix m = new Matrix();
    // The shift is wantedHeight minus bmpHeight·(wantedHeight/bmpHeight), which is zero apart from
    // float rounding, so the image starts at the top.
    m.postTranslate(0,(wantedHeight-bmpHeight*(wantedHeight/bmpHeight))/2);
    // preScale applies the scale before the translation, mapping source pixels onto the output
    // size first.
    m.preScale((float) wantedWidth / bmpWidth, wantedHeight / bmpHeight);
    Paint paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    canvas.drawBitmap(bitmap, m, paint);
    return output;
}


}
