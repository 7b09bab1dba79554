/*
 * Renders plugin records, stored as JSON metadata, into 712x408 PNG textures under uploads/<keyid>
 * and describes each texture in a small JSON descriptor. generate_pluggin_texture0 and
 * generate_committe_images read the metadata for keyid through the DatabaseHandler, pack up to two
 * records per texture, and broadcast the descriptor list in a SERVICE_UPDATE intent.
 * generate_pluggin_texture1 and generate_pluggin_texture2 instead return a single descriptor to
 * the caller. The public fields are configuration that callers set before calling a generator,
 * naming which JSON keys hold the image path, text lines, status and id. Text is fitted by
 * shrinking the font size in half-point steps until a StaticLayout fits a height or line-count
 * bound.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActifPluggin {
	/**
	 * Used to load the asset fonts and to send the SERVICE_UPDATE broadcasts.
	 */
	private Context context;
	
	/**
	 * last_sync is fixed here, so every descriptor this instance writes carries its construction
	 * time rather than the render time.
	 */
	public ActifPluggin(Context ctx){
		this.context = ctx;
		mOpenHelper = SignageApplication.getHelper(context);
		last_sync = System.currentTimeMillis();
	}
	/**
	 * Drawn centered across the full 712 px width at the top of the textures built by texture1 and
	 * texture2.
	 */
	public String caption="";
	/**
	 * Drawn at the left edge of the first column in texture1, and only when that column's
	 * thumbnail was drawn.
	 */
	public String side_caption="";
	
	/**
	 * Key of the image path. The path is appended directly to "uploads", so it needs a leading
	 * separator. Without one, the result falls outside uploads and the record's picture is
	 * skipped.
	 */
	public String file_field;
	/**
	 * When set and present in a committee record, this value replaces the download URL built from
	 * the server address.
	 */
	public String link_field="";
	/**
	 * The lineN_field values name the record keys copied into line1..line4. draw_details uses
	 * line2_label and line3_label as "label: " prefixes.
	 */
	public String line1_field="",line1_label="";
	public String line2_field="",line2_label="";
	public String line3_field="",line3_label="";
	public String line4_field="",line4_label="";
	public String line5_field="",line5_label="";
	public String line6_field="",line6_label="";
	
	/**
	 * In texture0, only records whose status_field value equals status_value are rendered. With
	 * both left empty, a record lacking the key still matches, because optString yields an empty
	 * string.
	 */
	public String status_field="";
	public String status_value="";
	public String venueid="";
	public String sync_field="",sync_link;
	public int cmdid;
	public int limit_count=0;
	
	public Map child_pluggin_list = Collections.synchronizedMap(new HashMap());
	public JSONObject jso;
	/**
	 * Selects the metadata row and names the output folder uploads/<keyid>.
	 */
	public String keyid;
	/**
	 * Forwarded in the texture0 broadcast. The committee broadcast sends 1.0 instead.
	 */
	public float enlarge_scale=1.0f;
	/**
	 * True gives a circular 200 px picture with 200 px of text beside it. False gives a 240x140
	 * picture with line1 moved under it.
	 */
	public boolean square_img=true;
	/**
	 * When true, committee image paths are prefixed with "/" + keyid before being resolved under
	 * uploads.
	 */
	public boolean subfolder=false;
	public int draw_style=0;
	public int active_style=0;
	public String querystr="";
	/**
	 * Copied as-is into every descriptor.
	 */
	public float duration=4000;
	public long last_sync=0;
	public boolean local_sync_only=false;
	
	/**
	 * Key of a record's id. It has no initial value, and generate_committe_images calls length()
	 * on it, so it must be assigned first.
	 */
	public String attach_id;
	
    /**
     * Source of the "pluggin" metadata string for keyid. An empty string means there is nothing to
     * render.
     */
    DatabaseHandler mOpenHelper;
	/**
	 * Runs in two passes. It first filters the metadata into {file,id,line1..line4} entries whose
	 * image exists inside uploads and whose status matches. It then draws those entries two per
	 * texture, writes the PNGs and broadcasts the descriptors with update_type 26.
	 */
	public void generate_pluggin_texture0() {
		String file_name;
		File external_path = BravivexApplication.get_external_path();
		// An empty metadata string skips all work, and no broadcast is sent.
		String meta_data_str = mOpenHelper.get_meta_data("pluggin", keyid);
		JSONArray arr=new JSONArray();
		if(meta_data_str.length()>0){
			try {
				JSONArray jarr = new JSONArray(meta_data_str);
				
				
				for(int i=0;i<jarr.length();i++){
					JSONObject jobj = jarr.getJSONObject(i);
					file_name = jobj.optString(file_field);
					File fp = new File(external_path,"uploads"+file_name);	
					// The exists check and the canonical-path check both must pass, so records
					// pointing outside uploads are dropped before any drawing.
					if(fp.exists() && isInsideUploads(external_path, fp)){
						
						String line1="",line2="",line3="",line4="";
						
						if(line1_field.length()>0){
							if(jobj.has(line1_field)){
								line1 = jobj.optString(line1_field);
							}
						}
						if(line2_field.length()>0){
							if(jobj.has(line2_field)){
								line2 = jobj.optString(line2_field);
							}
						}
						if(line3_field.length()>0){
							if(jobj.has(line3_field)){
								line3 = jobj.optString(line3_field);
							}
						}
						if(line4_field.length()>0){
							if(jobj.has(line4_field)){
								line4 = jobj.optString(line4_field);
							}
						}
						String status = jobj.optString(status_field);
						// Example: with status_field "state" and status_value "1", a record with
						// state "0" is skipped even if its file exists.
						if(status.equals(status_value)){
							JSONObject j_obj = new JSONObject();
				        	// Stored relative to external_path, and the second pass resolves it
				        	// again against the same root.
				        	j_obj.put("file","uploads"+file_name);
				        	j_obj.put("id",jobj.optString(attach_id));					        	
				        	j_obj.put("line1",line1);
				        	j_obj.put("line2",line2);
				        	j_obj.put("line3",line3);
				        	j_obj.put("line4",line4);
				        	arr.put(j_obj);
						}
					}
				}
			} catch (JSONException e) {
				// keep the entries collected so far
			}
		}
		// If no entry survived the filter, neither PNGs nor a broadcast are produced.
		if(arr.length()>0){
			int count=0;
			JSONArray arr2=new JSONArray();        		        	
			// each texture holds up to two entries, one above the other
			for(int i=0;i<arr.length();){
				try {
					JSONObject js = arr.getJSONObject(i);
					// i is advanced before drawing, so the optional second slot below reads the
					// next entry and the loop moves on by one or two per texture.
					i+=1;
					
	        		int pic_count = 0;
	        		String d2 = "";        		
					String d1 = js.optString("id");
					
		        	// Each texture gets a fresh bitmap. Slot one is drawn at y 5 with text from y
		        	// 15, and slot two at y 205 with text from y 215.
		        	Bitmap b = Bitmap.createBitmap(712,408, Bitmap.Config.ARGB_8888);
					final Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(Color.rgb(255, 255, 255));
						
					Canvas newcanvas = new Canvas(b);
				
					int pic_width=0;
					
					File f = new File(external_path,js.optString("file"));
					if(f.exists()){					
						pic_count++;
						Bitmap bx;
						BitmapFactory.Options options = new BitmapFactory.Options();
	        		    // The first decode only fills outWidth and outHeight, without pixels, so
	        		    // calculateInSampleSize can pick a subsampling factor before the real
	        		    // decode.
	        		    options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(f.getAbsolutePath(),options);
						options.inMutable = true;
						int w, h;
						// Decode targets are 400x200 for wide pictures and 200x200 for circular
						// ones. These only drive the sample size, not the final drawn size.
						if(square_img==false){
							w=400;h=200;
						}else{
							w=200;h=200;
						}
						options.inSampleSize = calculateInSampleSize(options,w,h);
						options.inJustDecodeBounds = false;
						bx = BitmapFactory.decodeFile(f.getAbsolutePath(),options);	    			        		    
	        		    
	        		    if(bx!=null){
	        		    	if(square_img==true){
	        		    		// Circular mode gives draw_details a 200 px height, so all three
	        		    		// lines sit to the right of the picture.
	        		    		bx = GLClockDesign.getCirclularBitmap(bx);
	        		    		pic_width = 200;
	        		    		if(bx!=null){
	        		        		newcanvas.drawBitmap(bx, 0, 5, paint);
	        		        		bx.recycle();
	        		        		draw_details(js,newcanvas,pic_width,15,200);
	        		    		}
	        		    	}else{
	        		    		int img_width = bx.getWidth();
	        		    		int img_height = bx.getHeight();
	        		    		pic_width = 240;
	        		    		// Wide mode resizes to 240x140 and passes a height of 140, which
	        		    		// makes draw_details put line1 in the 60 px band under the
	        		    		// picture.
	        		    		bx = GLClockDesign.getResizedBitmap(bx, pic_width, 140);
	        		    		if(bx!=null){
	        		        		newcanvas.drawBitmap(bx, 0, 5, paint);
	        		        		bx.recycle();
	        		        		draw_details(js,newcanvas,pic_width,15,140);
	        		    		}
	        		    	}           		    	
	        		    }else{
	        		    	// An undecodable file is deleted and the slot stays blank. pic_count
	        		    	// was already incremented for it.
	        		    	f.delete();
	        		    }
	        		}
					// A second entry exists only when i is still in range. Otherwise d2 stays
					// empty and the lower half stays blank.
					if(i<arr.length()){
						js= arr.getJSONObject(i);
		        		d2 = js.optString("id");
		        		i+=1;
						File f2 = new File(external_path,js.optString("file"));
						if(f2.exists()==true){		
							pic_count++;
							Bitmap bx2;
							BitmapFactory.Options options2 = new BitmapFactory.Options();
		        		    options2.inJustDecodeBounds = true;
		        		    BitmapFactory.decodeFile(f2.getAbsolutePath(),options2);
		        		    options2.inMutable = true;
		        		    int w, h;
		        		    if(square_img==false){
		    					w=400;h=200;
		    				}else{
		    					w=200;h=200;
		    				}
		        		    options2.inSampleSize = calculateInSampleSize(options2,w,h);
		        		    options2.inJustDecodeBounds = false;
		        		    bx2 = BitmapFactory.decodeFile(f2.getAbsolutePath(),options2);	    
		        		    
		        		    if(bx2!=null){
		        		    	if(square_img==true){
		        		    		bx2 = GLClockDesign.getCirclularBitmap(bx2);
		        		    		pic_width=200;
		        		    		if(bx2!=null){
		                        		newcanvas.drawBitmap(bx2, 0, 200+5, paint);
		                        		bx2.recycle();
		                        		draw_details(js,newcanvas,pic_width,215,200);
		        		    		}
		        		    	}else{
		        		    		int img_width = bx2.getWidth();
		                    		int img_height = bx2.getHeight();
		                    		
		                    		pic_width = 240;
		        		    		bx2 = GLClockDesign.getResizedBitmap(bx2, pic_width, 140);
		        		    		if(bx2!=null){
		                            	newcanvas.drawBitmap(bx2, 0, 200+5, paint);
		                            	bx2.recycle();
		        		    			draw_details(js,newcanvas,pic_width,215,140);
		        		    		}
		        		    	}
			        		}else{
			        			f2.delete();
			        		}
		    		    }
					}
					
			        JSONObject js_data = new JSONObject();
		        	// Files are named 0.png, 1.png, … in texture order, so a later run for the
		        	// same keyid overwrites earlier files with the same index.
		        	File fp= new File(external_path,"uploads/"+keyid+"/"+count+".png");
		            if(!fp.exists()){
		            	// Creates uploads/<keyid> on first use. mkdirs also creates any missing
		            	// parents.
		            	if (!fp.getParentFile().exists()) {
		            		String upload_folder=fp.getParent();
		            		File ftmp = new File(upload_folder + "/");
		            		ftmp.mkdirs();
		    		    }
					}
		            js_data.put("file",fp.getAbsolutePath());
		            // Between 0 and 2: the number of slots whose image file existed, whether or
		            // not it decoded.
		            js_data.put("total_doctor", pic_count);
		            js_data.put("docid1",d1);
		            js_data.put("docid2", d2);
		                                    		            
		            js_data.put("duration", duration);
		                                    		            
		            js_data.put("always_inner_view", false);
		            js_data.put("last_sync", last_sync);
		            // The descriptor is listed before the PNG is written. An IOException while
		            // writing is swallowed, and the descriptor still goes into arr2.
		            count++;
		            arr2.put(js_data);
		            try {
						FileOutputStream fos = new FileOutputStream(fp);
						b.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush(); 
						fos.close(); 
						b.recycle();
					} catch (IOException e) {
					} 
				} catch (JSONException e) {
					// A JSON error stops pagination, but the textures already built are still
					// broadcast below.
					break;
				}
			}
			// Receivers get the whole descriptor list as a JSON string under "jarray", together
			// with keyid and enlarge_scale.
			Intent svrIntent = new Intent("SERVICE_UPDATE");
            svrIntent.putExtra("update_type", 26);
            svrIntent.putExtra("plugginid", keyid);
            svrIntent.putExtra("jarray", arr2.toString());
            svrIntent.putExtra("enlarge_scale", enlarge_scale);
            svrIntent.putExtra("always_inner_view", false);
            context.sendBroadcast(svrIntent);
		}
	}
	/**
	 * Canonical paths resolve ".." segments and symlinks, so a record value such as "/../x" is
	 * rejected. The root itself or anything under root plus a separator passes. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideUploads(File external_path, File f) {
		try {
			String root = new File(external_path, "uploads").getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(root) || path.startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The sample size is the rounded ratio of the image's shorter side to the matching requested
	 * side. Example: a 1600x1200 image against 400x200 is wider than tall, so the result is
	 * round(1200/200) = 6. An image no larger than the request in both dimensions gets 1.
	 */
	public int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	     if (width > height) {
	         inSampleSize = Math.round((float)height / (float)reqHeight);
	     } else {
	         inSampleSize = Math.round((float)width / (float)reqWidth);
	          }
	    }
	    return inSampleSize;
	}	
	
		/**
		 * Draws one page, whose records are jarr[offset..limit-1], as columns under the caption
		 * and writes uploads/<keyid>/<currentPage>.png. limit must exceed offset and not exceed
		 * jarr.length(). A JSON error before the descriptor is created returns null; a later one
		 * returns the partly filled descriptor.
		 */
		public JSONObject generate_pluggin_texture1(JSONArray jarr, int offset, final int limit, int currentPage) {
			File external_path = BravivexApplication.get_external_path();
			JSONObject js_data = null;
			try {
	        	Bitmap b = Bitmap.createBitmap(712,408, Bitmap.Config.ARGB_8888);
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.rgb(255, 255, 255));
				
				TextPaint mtextpaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
				mtextpaint.setColor(Color.WHITE);
				mtextpaint.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf"));
				
				
				String file_name;
				Canvas newcanvas = new Canvas(b);
			
				float txt_x = 130;
				// Column layout example with 4 records: line_dist = 552/4 = 138 by integer
				// division. The first column starts at 138/4 + 130 = 164.5, and the later ones at
				// 302.5, 440.5 and 578.5.
				int tmp_count = limit-offset;
				float line_dist = (712-160)/tmp_count;
				float line_x = (line_dist/tmp_count)+txt_x;
				float txt_size=50;

				StaticLayout myStaticLayout = null;
				// Each fit loop starts at size 50 and drops 0.5 until the layout height is within
				// the bound, here 58.5. If even size 10 overflows, the loop exits and the layout
				// built at 10 is still used.
				while(txt_size>=10){
					mtextpaint.setTextSize(txt_size); 
					myStaticLayout = new StaticLayout(caption, mtextpaint, (int) 712, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true); 
					if(myStaticLayout.getHeight()>58.5){
						txt_size-=0.5f;
					}else{
						break;
					}
				}
				newcanvas.save();
				newcanvas.translate(0,2);
			    myStaticLayout.draw(newcanvas);
			    newcanvas.restore();
				int mc=0;
			    // line_x advances one column per record, and mc counts columns from 0 so the first
			    // one can also draw the row labels on the left.
			    for(int i=offset;i<limit;line_x+=line_dist,i++,mc++){    			
			    	JSONObject js_sub=null;
			    	
			    	JSONObject js = jarr.getJSONObject(i);
					
			    	JSONArray array = null;
			    	file_name = js.optString(file_field);

	        		File f = new File(external_path,"uploads"+file_name);
			        
			        if(f.exists() && isInsideUploads(external_path, f)){
			        	Log.d("debug_msg", "file exist:"+f.getAbsolutePath());
			        	Bitmap bx;
			        	BitmapFactory.Options options = new BitmapFactory.Options();
		        		options.inJustDecodeBounds = true;
		        		BitmapFactory.decodeFile(f.getAbsolutePath(),options);
		        		options.inMutable = true;
		        		int w,h;
		        		// The decode target here is 400x200 regardless of square_img, because the
		        		// picture ends up as a 55x40 thumbnail.
		        		w=400;h=200;
		        		options.inSampleSize = calculateInSampleSize(options,w,h);
		        		options.inJustDecodeBounds = false;
		        		bx = BitmapFactory.decodeFile(f.getAbsolutePath(),options);
	        		    
		        		
	        		    if(bx!=null){
	        		    	
	        		    	int img_width = bx.getWidth();
				    		int img_height = bx.getHeight();
				    		
			        		// The thumbnail sits at y 59 under the caption, and line1 text is laid
			        		// out to its right starting at line_x + 55.
			        		bx = GLClockDesign.getResizedBitmap(bx, 55,40);
			        		if(bx!=null){
			        			newcanvas.drawBitmap(bx, line_x, 59, paint);
		                		bx.recycle();
				            
	        		        	String details_str = js.optString(line1_field);        		        	      		        	
	        		        	
	        		        	txt_size = 50;
	        		        	while(txt_size>=10){
	        		    			mtextpaint.setTextSize(txt_size); 
	        		    			
	        		    			// The cast applies to line_dist before subtracting. With 138
	        		    			// px columns, the text box is 138 - 58 = 80 px wide.
	        		    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) line_dist-58, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true); 
	        		    			if(myStaticLayout.getHeight()>26){
	        		    				txt_size-=0.5f;
	        		    			}else{
	        		    				break;			                					
	        		    			}
	        		    		}
	        		        	
	        		        	newcanvas.save();		                	
	        		        	newcanvas.translate(line_x+55,59);
	        				    myStaticLayout.draw(newcanvas);
	        				    newcanvas.restore();
	        				    if(mc==0){
	        				    
		        				    details_str = side_caption;        		        	      		        	
		        		        	txt_size = 50;
		        		        	while(txt_size>=10){
		        		    			mtextpaint.setTextSize(txt_size); 
		        		    			
		        		    			// The side caption's width scales with the first column
		        		    			// position. Example: 164.5 * 0.9 gives a 148 px box.
		        		    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) (line_x*0.9f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true); 
		        		    			if(myStaticLayout.getHeight()>36.8){
		        		    				txt_size-=0.5f;
		        		    			}else{
		        		    				break;			                					
		        		    			}
		        		    		}
		        		        	
		        		        	newcanvas.save();		                	
		        		        	newcanvas.translate(1,62);
		        				    myStaticLayout.draw(newcanvas);
		        				    newcanvas.restore();
			        		    }
			        		}
	        		    	
	        		    }else{
	        		    	f.delete();
	        		    }		        		        														
			        }
			        
			        // Each record's optional "data" array supplies one row per element. The first
			        // column also draws each row's line2 label at the left edge.
			        if(js.has("data")){
				        array = js.getJSONArray("data");
				        Log.d("debug_msg","array:"+array.length());
				    	for(int s=0;s<array.length();s+=1){
				    		js_sub = (JSONObject) array.getJSONObject(s);

				            if(mc==0){
				            	// Rows are 59 px apart. Label rows sit at y 112 for s = 0 and 171
				            	// for s = 1.
				            	float tmp_y = (59*(2+s))-6;
				            	String details_str = js_sub.optString(line2_field);        		        	      		        	
			        		    txt_size = 50;
			        		    while(txt_size>=10){
		        		    			mtextpaint.setTextSize(txt_size); 
		        		    			
		        		    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) (txt_x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true); 
		        		    			if(myStaticLayout.getHeight()>47.2){
		        		    				txt_size-=0.5f;
		        		    			}else{
		        		    				break;			                					
		        		    			}
		        		    	}
			        		    	
			        		    newcanvas.save();		                	
			        		    newcanvas.translate(1,tmp_y);
		        				myStaticLayout.draw(newcanvas);
		        				newcanvas.restore();
				            }
				            
		        		    // Values sit 3 px lower than the labels, for example y 115 for s = 0,
		        		    // in a 76 px centered box starting at the column's x.
		        		    float tmp_y = (59*(2+s))-3;
		        		    String details_str = js_sub.optString(line3_field);
		        		    Log.d("debug_msg", details_str);
		        		    txt_size = 50;
	        		        	while(txt_size>=10){
	        		    			mtextpaint.setTextSize(txt_size); 
	        		    			
	        		    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 76, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true); 
	        		    			if(myStaticLayout.getHeight()>47.2){
	        		    				txt_size-=0.5f;
	        		    			}else{
	        		    				break;			                					
	        		    			}
	        		    		}
	        		        	
	        		        	newcanvas.save();		                	
	        		        	newcanvas.translate(line_x,tmp_y);
	        				    myStaticLayout.draw(newcanvas);
	        				    newcanvas.restore();
				        	
				    	}					    	
			        }
			    }
	        			
		        js_data = new JSONObject();
	        	// Named by currentPage, so each page has its own file and rendering the same page
	        	// again replaces it.
	        	File fp= new File(external_path,"uploads/"+keyid+"/"+currentPage+".png");
	            if(!fp.exists()){
	            	if (!fp.getParentFile().exists()) {
	            		String upload_folder=fp.getParent();
	            		File ftmp = new File(upload_folder + "/");
	            		ftmp.mkdirs();
	    		    }
				}
	            js_data.put("file",fp.getAbsolutePath());
	            // The page is described as one fixed item with single and always_inner_view set,
	            // unlike the paired textures of texture0.
	            js_data.put("total_doctor", 1);
	            js_data.put("docid1","01");
	            js_data.put("docid2", "");
	            
	            js_data.put("single", true);
	            js_data.put("duration", duration);                                		            
	            
	            js_data.put("last_sync", last_sync);
	            js_data.put("always_inner_view", true);
	            
	            try {
					FileOutputStream fos = new FileOutputStream(fp);
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush(); 
					fos.close(); 
					b.recycle();
				} catch (IOException e) {
				}
			} catch (JSONException e) {
				// return what was filled in so far
			}
            return js_data;
		}
		
		
		/**
		 * Draws the caption plus one text row per metadata record and writes
		 * uploads/<keyid>/0.png. Returns its descriptor without broadcasting, or null when the
		 * metadata is empty or a JSON error occurs while drawing.
		 */
		public JSONObject generate_pluggin_texture2() {

			File external_path = BravivexApplication.get_external_path();
			String meta_data_str = mOpenHelper.get_meta_data("pluggin", keyid);
			if(meta_data_str.length()>0){
			Bitmap b;
			JSONObject js;
			try {
				JSONArray array = new JSONArray(meta_data_str);
				
				b = Bitmap.createBitmap(712,408, Bitmap.Config.ARGB_8888);
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.rgb(255, 255, 255));
				
				TextPaint mtextpaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
				mtextpaint.setColor(Color.WHITE);
				mtextpaint.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf"));
				
				float txt_size=50;
				Canvas newcanvas = new Canvas(b);

				StaticLayout myStaticLayout = null;
				// Same shrink-to-fit loop as texture1, but with a taller 72 px caption band.
				while(txt_size>=10){
					mtextpaint.setTextSize(txt_size); 
					myStaticLayout = new StaticLayout(caption, mtextpaint, (int) 712, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true); 
					if(myStaticLayout.getHeight()>72){
						txt_size-=0.5f;
					}else{
						break;
					}
				}
				newcanvas.save();
				newcanvas.translate(0,2);
			    myStaticLayout.draw(newcanvas);
			    newcanvas.restore();
				
				// Rows are not paged: every record is drawn, so records beyond about the fifth
				// land near or past the bottom edge.
				for(int i=0;i<array.length();i+=1){
					JSONObject js_item = array.getJSONObject(i);
					
					if(line1_field.length()>0){
						if(js_item.has(line1_field)){
							String details_str = js_item.optString(line1_field);
							
							txt_size=50;
							while(txt_size>=10){
			        			mtextpaint.setTextSize(txt_size);
			        			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 180, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			        			if(myStaticLayout.getHeight()>69){
				        			txt_size-=0.5f;
				        		}else{
				        			break;
				        		}
							}
			        		newcanvas.save();		                	
		        			// Rows step by 75 px: y 83 for i = 0, 158 for i = 1, 233 for i = 2.
		        			newcanvas.translate(120,(75*(i+1))+8);
		        			myStaticLayout.draw(newcanvas);
		        			newcanvas.restore();
						}
					}
					
					if(line2_field.length()>0){
						if(js_item.has(line2_field)){
							String details_str = js_item.optString(line2_field);
							txt_size=50;
				        	while(txt_size>=10){
			        			mtextpaint.setTextSize(txt_size);
			        			// The cast truncates 112.5 to a 112 px centered box starting at x
			        			// 480.
			        			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 112.5f, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true); 
			        			if(myStaticLayout.getHeight()>69){
				        			txt_size-=0.5f;
				        		}else{
				        			break;
				        		} 
							}
			        		newcanvas.save();		                	
		        			newcanvas.translate(480,(75*(i+1))+8);
		        			myStaticLayout.draw(newcanvas);
			        		newcanvas.restore();
						}
					}
			    }

				js = new JSONObject();
			} catch (JSONException e) {
				return null;
			}
			try {
				// The file name is fixed, so every call for the same keyid overwrites the same
				// PNG.
				File fp= new File(external_path,"uploads/"+keyid+"/0.png");
				if(!fp.exists()){
					if (!fp.getParentFile().exists()) {
						String upload_folder=fp.getParent();
						File ftmp = new File(upload_folder + "/");
						ftmp.mkdirs();
					}
				}
				js.put("file",fp.getAbsolutePath());
				js.put("total_doctor", 1);
				js.put("docid1","01");
				js.put("docid2", "");

				js.put("single", true);
				js.put("duration", duration);
				js.put("last_sync", last_sync);     
				js.put("always_inner_view", true);

				try {
					FileOutputStream fos = new FileOutputStream(fp);
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					b.recycle();
				} catch (IOException e) {
				}
			} catch (JSONException e) {
				// return what was filled in so far
			}
			return js;
		}
			return null;
		}
		
		
		
    
	/**
	 * Draws one committee member into a 200 px slot starting at sub_y_offset. The picture goes at
	 * the left, and committee_name, committee_position and a category read from PHP-serialized
	 * "details" are stacked at x 210.
	 */
	static void drawPic(Context context, final Canvas newcanvas, Bitmap bx, JSONObject line_data,  float sub_y_offset, String flag, int dim){
		bx = GLClockDesign.getCirclularBitmap(bx, dim);
		if(bx!=null){				  						
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			newcanvas.drawBitmap(bx, 0, sub_y_offset, paint);
			bx.recycle();
			
			float txt_size;
			StaticLayout myStaticLayout=null;
			
			TextPaint mtextpaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
			Typeface c_face = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
			
			mtextpaint.setColor(Color.WHITE);
			mtextpaint.setTypeface(c_face);
			mtextpaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
			
			String details_str=line_data.optString("committee_name");
			Log.d("doctor_list",details_str);
			
			// Title "1" marks a member with a texture of their own. Their name may wrap within 200
			// px starting from 48, while other names start at 34 and shrink until they fit on one
			// line.
			if(flag.equals("1")){
				txt_size=48;
			}else{
				txt_size=34;
			}
			while(txt_size>=10){
    			mtextpaint.setTextSize(txt_size); 
    			
    			// (int) 511 - 20 gives a 491 px text width.
    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 511-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
    			if(flag.equals("1")){
	    				if(myStaticLayout.getHeight()>200){
	    					txt_size-=0.5f;
	    				}else{
	    					break;			                					
	    				}
    			}else{
    				if(myStaticLayout.getLineCount()==1){
    					break;
    				}else{
    					txt_size-=0.5f;       				
    				}
    			}
			}
			float text_height = myStaticLayout.getHeight();
			details_str=line_data.optString("committee_position");
			newcanvas.save();
			if(flag.equals("1")){
				// For title "1" the name is centered on y 100 of the slot. Example: a 60 px layout
				// is drawn at sub_y_offset + 15 + 55 = sub_y_offset + 70.
				newcanvas.translate(200+10,sub_y_offset+15+(85-(text_height/2)));
			}else{
				newcanvas.translate(200+10,sub_y_offset+15);
			}
            myStaticLayout.draw(newcanvas);
            newcanvas.restore();
            
            c_face = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF76F.ttf");
			mtextpaint.setTypeface(c_face);
			Log.d("doctor_list",details_str);
			mtextpaint.setColor(Color.WHITE);
			// The position line starts 4 points smaller than the name's final size, uses a second
			// font, and shrinks until it fits on one line.
			txt_size-=4;
			while(txt_size>=10){
    			mtextpaint.setTextSize(txt_size); 
    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 511-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				if(myStaticLayout.getLineCount()==1){
					break;
				}else{
					txt_size-=0.5f;       				
				}
			}
			float tmp_height = myStaticLayout.getHeight();
			
			newcanvas.save();
						
            // The position line is placed 4 px below where a top-aligned name would end.
            newcanvas.translate(200+10,sub_y_offset+15+text_height+4);
            myStaticLayout.draw(newcanvas); 
            newcanvas.restore();
            
            String str="";
            // Only the "category" key of the unserialized array is used. Without "details" or that
            // key, the category line is empty.
            if(line_data.has("details")){
            	String details = line_data.optString("details");
				// details holds a PHP-serialized array
				MixedArray phpArray = Pherialize.unserialize(details).toArray();
				if(phpArray.containsKey("category")){
					str = phpArray.getString("category");
				}
            }
			c_face = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
			details_str = str;
			Log.d("doctor_list",details_str);
			mtextpaint.setColor(Color.YELLOW);
			mtextpaint.setTypeface(c_face);
			txt_size=34;
			while(txt_size>=10){
    			mtextpaint.setTextSize(txt_size); 
    			
    			// ALIGN_OPPOSITE right-aligns the category, in yellow, within x 200..691.
    			myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) 511-20, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
    			if(myStaticLayout.getLineCount()>1){
    				txt_size-=0.5f;
    			}else{
    				break;
    			}
			}
			
			newcanvas.save();
			
            // The category goes 44 px below the position line.
            newcanvas.translate(200,sub_y_offset+15+text_height+4+tmp_height+44);
            myStaticLayout.draw(newcanvas); 
            newcanvas.restore();
        }
	}
	
	
	/**
	 * Renders committee members from the metadata two per texture, or one when a member is titled
	 * "1". Images that are missing but inside uploads are queued for download through file_thread.
	 * The descriptors are then broadcast along with the full member array.
	 */
	public void generate_committe_images(final String folder, FileAsync file_thread) {
		Log.d("specialistPlugin",folder+"generate_committe_images");
		
		File external_path = BravivexApplication.get_external_path();					
		String meta_data_str = mOpenHelper.get_meta_data("pluggin", keyid);
		// Empty or unparsable metadata returns without writing files or broadcasting.
		if(meta_data_str.length()>0){
			JSONArray jarr;
			try {
				jarr = new JSONArray(meta_data_str);
			} catch (JSONException e) {
				return;
			}
			Log.d("specialistPlugin",folder+"comm_count:"+jarr.length());
			if(jarr.length()>0){
				JSONArray arr = new JSONArray();
				int count=0;
				// each texture holds up to two members; a member titled "1" gets a texture of its own
				for(int i=0;i<jarr.length();count++){
					try {
						// c counts only members whose image file already existed, so a slot
						// waiting for a download is not counted.
						int c=0;
						String d1 = "0";		        		
		        		String d2 = "";
		        	
		        		JSONObject js=null;
		        		String js_title="";
		        			        		
		        		JSONObject js2=null;
		        		js = jarr.getJSONObject(i);
		        		d1 = js.optString("id");
		        		if(js.has("title")){		
		        				js_title = js.optString("title");		        			
		        		}		        		
		        		
		        		i+=1;
						Bitmap b = Bitmap.createBitmap(712,408, Bitmap.Config.ARGB_8888);
						final Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setColor(Color.rgb(255, 255, 255));
							
						Canvas newcanvas = new Canvas(b);
		        		
		        		String details_str = js.optString(file_field);        		        	      		        	
		        		if(subfolder==true){
		        			details_str = "/"+keyid+details_str;
		        		}
		        		Bitmap bx=null;
		        		File f = new File(external_path,"uploads"+details_str);
		        		boolean in_uploads = isInsideUploads(external_path, f);
		        		if(in_uploads && f.exists()){
		        			c++;
		        			// Decoded at full size without subsampling, then passed to drawPic at
		        			// a 200 px dimension.
		        			bx = BitmapFactory.decodeFile(f.getAbsolutePath());
	            			
							if(bx!=null){
	    		    			drawPic(context, newcanvas, bx, js, 0, js_title, 200);
							}else{
								f.delete();
							}
							Log.d("specialistPlugin",folder+f.getAbsolutePath()+" exist.4");
		    		    }else if(in_uploads){
				        	String url = "http://"+SignageApplication.serverIpAddress+"/actif"+details_str;
							if(link_field.length()>0){
								if(js.has(link_field)){
									url = js.optString(link_field);
								}
							}
							
							String sql="";
							if(attach_id.length()>0){
								if(js.has(attach_id)){
									sql = keyid+"_"+js.optString(attach_id);
								}
							}
							file_thread.do_svr_action("committe",sql,url,details_str, keyid,"2017-01-01",false);
							Log.d("specialistPlugin",folder+f.getAbsolutePath()+" not exist 1.");
							Log.d("specialistPlugin",folder+js.optString(link_field));
		    		    }
						// Example with titles ["", "1", "", ""]: texture 0 holds member 0 alone,
						// texture 1 holds member 1 alone, and texture 2 holds members 2 and 3.
						if(!js_title.equals("1")){
							if(i<jarr.length()){
								bx=null;
								f=null;
								// The next member is read before its title is checked, so d2 and
								// js2 record it even when it is titled "1" and left for the next
								// texture.
								js2 = jarr.getJSONObject(i);
								d2 = js2.optString("id");
								String js2_title="";
								if(js2.has("title")){
									js2_title = js2.optString("title");
								}
								if(!js2_title.equals("1")){
									i+=1;
									details_str = js2.optString(file_field);
									if(subfolder==true){
			        			details_str = "/"+keyid+details_str;
			        		}
									f = new File(external_path,"uploads"+details_str);
									in_uploads = isInsideUploads(external_path, f);
				        	        
				        			if(in_uploads && f.exists()){
				        				c++;
				        				bx = BitmapFactory.decodeFile(f.getAbsolutePath());
	            			
										if(bx!=null){
				    		    			// The second member's slot starts at y 200.
				    		    			drawPic(context, newcanvas, bx, js2, 200, js2_title, 200);
										}else{
											f.delete();
										}
				        			}else if(in_uploads){
							        	String url = "http://"+SignageApplication.serverIpAddress+"/actif"+details_str;
										if(link_field.length()>0){
											if(js2.has(link_field)){
												url = js2.optString(link_field);
											}
										}
										
										String sql="";
										if(attach_id.length()>0){
											if(js2.has(attach_id)){
												sql = keyid+"_"+js2.optString(attach_id);
											}
										}
										file_thread.do_svr_action("committe",sql,url,details_str, keyid,"2017-01-01",false);
										Log.d("specialistPlugin",folder+f.getAbsolutePath()+" not exist 2");
				        			}
		        				}
							}
						}
						
						
						
						JSONObject js_data = new JSONObject();
			        	// count is advanced by the for loop, so the files are 0.png, 1.png, … one
			        	// per texture.
			        	File fp= new File(external_path,"uploads/"+keyid+"/"+count+".png");
			            if(!fp.exists()){
			            	if (!fp.getParentFile().exists()) {
			            		String upload_folder=fp.getParent();
			            		File ftmp = new File(upload_folder + "/");
			            		ftmp.mkdirs();
			    		    }
						}
			            js_data.put("file",fp.getAbsolutePath());
			            js_data.put("total_doctor", c);
			            js_data.put("docid1",d1);
			            js_data.put("duration", duration);
			            js_data.put("always_inner_view", false);
			            
			            
			            js_data.put("last_sync", last_sync);     	            
			            if(js!=null){
			            	// The raw member records travel with the descriptor as js1 and js2
			            	// strings.
			            	js_data.put("js1", js.toString());  
			            }             		            
			            js_data.put("docid2", d2);
			            if(js2!=null){
			            	js_data.put("js2", js2.toString());
			            }                                   		    		            
			            
			            arr.put(js_data);
			            try {
							FileOutputStream fos = new FileOutputStream(fp);
							b.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush(); 
							fos.close(); 
							b.recycle();
						} catch (IOException e) {
						} 
					} catch (JSONException e) {
						// A JSON error stops pagination, and the textures built so far are still
						// broadcast.
						break;
					}
				}
				Log.d("specialistPlugin",folder+"file_count:"+arr.length());
				
				Intent svrIntent = new Intent("SERVICE_UPDATE");
	            svrIntent.putExtra("update_type", 26);
	            svrIntent.putExtra("plugginid", keyid);
	            svrIntent.putExtra("jarray", arr.toString());
	            // Unlike texture0, the whole member array is forwarded as well, and enlarge_scale
	            // is fixed at 1.0.
	            svrIntent.putExtra("comittee_array", jarr.toString());
	            svrIntent.putExtra("enlarge_scale", 1.0f);
	            svrIntent.putExtra("always_inner_view", false);
	            context.sendBroadcast(svrIntent);
			}
		}
	}
	
	/**
	 * Lays out line1..line3 of an entry to the right of a picture ending at line_x. An
	 * available_height of 200 or more means circular mode, with all lines beside the picture. A
	 * smaller value means wide mode, with line2 and line3 beside the picture and line1 below it.
	 */
	void draw_details(JSONObject jso,Canvas newcanvas, float line_x, float line_y, float available_height){
		TextPaint mtextpaint;
		mtextpaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
		mtextpaint.setColor(Color.WHITE);
		Typeface c_face = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
		mtextpaint.setTypeface(c_face);
		// Example: a circular picture gives line_x 200, so the width is 511 and the text boxes are
		// 501 px wide.
		float available_width = (711-line_x);
		mtextpaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
		float text_size=50;
				
		StaticLayout myStaticLayout = null;
		String details_str="";
		// In circular mode the three lines are joined with CRLF and drawn as one block by the
		// final loop.
		if(available_height>=200){
			details_str = jso.optString("line1")+"\r\n"+jso.optString("line2")+"\r\n"+jso.optString("line3");
		}else{
			// With a line2 label, line2 and line3 are laid out separately, each fitted to the full
			// available_height and prefixed by their labels when set.
			if(line2_label.length()>0){
				details_str = line2_label+": "+jso.optString("line2");
				Log.d("sync_data",details_str);
				while(text_size>=10){
					mtextpaint.setTextSize(text_size); 
					myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) available_width-10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
					if(myStaticLayout.getHeight()>available_height){
						text_size-=0.5f;
					}else{
						break;
					}
				}
				newcanvas.save();		                	
				newcanvas.translate(line_x+10,line_y-10);
				myStaticLayout.draw(newcanvas);
				newcanvas.restore();
				// line3 starts 3 px below the drawn line2 block, and both are shifted up 10 px.
				float line_height = myStaticLayout.getHeight()+3;
				line_height+=line_y;
				if(line3_label.length()>0){
					details_str = line3_label+": "+jso.optString("line3");
				}else{
					details_str = jso.optString("line3");
				}
				text_size=50;
				while(text_size>=10){
					mtextpaint.setTextSize(text_size); 
					myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) available_width-10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);		
					if(myStaticLayout.getHeight()>available_height){
						text_size-=0.5f;
					}else{
						break;
					}
				}
				newcanvas.save();		                	
				newcanvas.translate(line_x+10,line_height-10);
				myStaticLayout.draw(newcanvas);
				newcanvas.restore();
						
			}else{
				// Without a line2 label, line2 and line3 are drawn together only when line2 is
				// non-empty. Otherwise nothing is drawn beside the picture.
				if(jso.optString("line2").length()>0){
					details_str = jso.optString("line2")+"\r\n"+jso.optString("line3");
					
					Log.d("sync_data",details_str);
					while(text_size>=10){
						mtextpaint.setTextSize(text_size); 
						myStaticLayout = new StaticLayout(details_str, mtextpaint, (int) available_width-10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
						if(myStaticLayout.getHeight()>available_height){
							text_size-=0.5f;
						}else{
							break;
						}
					}
					newcanvas.save();
				                	
					newcanvas.translate(line_x+10,line_y);
					myStaticLayout.draw(newcanvas);
					newcanvas.restore();
				}
			}
		}
		// These defaults serve circular mode. Wide mode replaces them with a full-width band under
		// the picture.
		int layout_width = (int) available_width-10;
		float text_x = line_x+10;
		if(available_height<200){
			// line1 goes under the picture, across the full width
			float remaining_height = 200-available_height;
			line_y = line_y+available_height-13;
			available_height = remaining_height;
			details_str = jso.optString("line1");
			layout_width = (int) 711-10;
			text_x = 5;
			Log.d("sync_data",details_str);
		}
		text_size=50;
		// Final shrink-to-fit loop: 200 px tall in circular mode, 60 px tall in wide mode.
		while(text_size>=10){
			mtextpaint.setTextSize(text_size); 
			myStaticLayout = new StaticLayout(details_str, mtextpaint, layout_width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			if(myStaticLayout.getHeight()>available_height){
				text_size-=0.5f;
			}else{
				break;
			}
		}
		newcanvas.save();		                	
		newcanvas.translate(text_x,line_y);
		myStaticLayout.draw(newcanvas);
		newcanvas.restore();
	}
		
}
