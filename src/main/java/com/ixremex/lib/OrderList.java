/*
 * Shows one order as a scrolling list of item cards above a totals panel, and lets the user place,
 * change or cancel the order, remove items, rate them and edit the service charge, tax and
 * currency. Each server action is an AsyncTask that builds a request URL from the shared fields
 * (userid, venueid, orderid, tableid, mode, idno) and logs it. Its onPostExecute updates those
 * fields and the views on the UI thread. The bloading flag allows one task at a time, and the
 * TitleView loading row stays visible while a task runs. getNews fills the screen: element 0 of
 * its array is the order summary, and each later element becomes a card through InsertNewsLayer
 * and FillParams.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList extends Fragment {

	/**
	 * Sent as the userid query parameter on every request, and OBase64-encoded for the menu page
	 * link opened by the view button.
	 */
	public String userid="";
	/**
	 * Gets every onActivityResult this fragment receives, when it is set.
	 */
	public MenuItemFragment df=null;
	private String nearby_svr="https://www.orders.example/";
	/**
	 * Set before any task starts and cleared in its onPostExecute, so button handlers and LoadMore
	 * won't start a second request while one is running.
	 */
	public boolean bloading=false;
	/**
	 * Set by LoadNow so that repeat calls do nothing; onCreateView clears it when the view is
	 * rebuilt, and reads the arguments only while it is false.
	 */
	public boolean bfirst_loaded=false;
	private boolean loadnow=false;
	public View rootView;
	public	View TitleView=null;
	public LinearLayout ly;
	/**
	 * Insert position inside the layout that InsertTitle fills; it is reset to 0 before each
	 * insert.
	 */
	int horiz_index=0;
	/**
	 * Index in rl where the next card goes: the loading row sits at 0, so after Clear this is 1,
	 * and it goes up once per inserted card and down once per removed card.
	 */
	int card_index=0;
	public boolean bOrder=false;
	/**
	 * Sent as the mode query parameter: LoadMore sets 0 for a fresh load and 2 to continue from
	 * idno, and getNews uses fidno instead of idno when it is 1.
	 */
	public int mode=0;
	/**
	 * Id of the last item card that getNews inserted; LoadMore sends it as the id parameter when
	 * it continues with mode 2.
	 */
	private int idno=0;
	private int fidno=0;
	int xwidth;
	/**
	 * Read from the "confirm" argument; it relabels the confirm button and, for non-admins,
	 * disables the remove button on each card.
	 */
	private boolean Confirm=false;
	int yheight;
	public String venueid="";
	public String menuid="";
	public String orderid="DRAFT";
	/**
	 * Set when a card is long-pressed and the press is passed to mHandler; reset when the view is
	 * created.
	 */
	public boolean edited=false;
	public String tableid="";
	public String currency="";
	/**
	 * When true, money is shown rounded to whole units with thousands separators instead of two
	 * decimals.
	 */
	public boolean no_decimal_pre=false;
	/**
	 * Hides each card's remove button and adds readonly=1 to the item request.
	 */
	public boolean view_only=false;
	private LinearLayout rl;
	public Button confirm_but;
	public Button cancel_but;
	private Button new_menu=null;
	/**
	 * Copied from the summary row; while true, cards can't be removed or long-pressed, and all
	 * three action buttons are disabled.
	 */
	public boolean lock_change=false;
	public boolean order_flow_ready=false;
	public String cuserid="";
	public int total_menu=0;
	public Handler mHandler=null;
	/**
	 * Its message code 100 clears the list and reloads it.
	 */
	public UpdateHandler mUpdateHandler= new UpdateHandler();
	static SharedPreferences settings;
	public String order_status="ORDERED";
	public boolean badmin=false;
	/**
	 * Dialog view from Setting, kept so that dialogClickListener can read the edited values back.
	 */
	private View Charges;
	/**
	 * Dialog view from the rating button; its tag holds the card being rated.
	 */
	private View Rating;
	public double service_charge_rate=0;
	public double govt_tax_rate=0;
	public boolean edit_disabled=false;

	/**
	 * Picks the request mode and starts getNews. Example: idno 0 gives mode 0; idno 57 with
	 * card_index 3 gives mode 2; any card_index of 1 or less forces mode 0, which clears the list
	 * and resets idno first.
	 */
	public void LoadMore()
	{
		if(!bloading)
		{
			bloading= true;
			if(idno==0)
			{
				mode=0;
			}else
			{
				mode=2;
			}
			if(card_index<=1)
			{
				mode=0;
			}

			if(mode==0)
			{
				idno=0;
				Clear();
			}

			// Shown after Clear, because Clear hides the loading row.
			TitleView.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
			}
			else
			{
				new getNews().execute(getActivity());
			}
		}
	}

	/**
	 * Builds the view and wires the buttons. getArguments() must be non-null; the arguments are
	 * read only while bfirst_loaded is false.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		bloading=false;
		loadnow=false;
		edited=false;

		rootView = inflater.inflate(R.layout.myorder, container, false);

		// Read on every creation, so a recreated view can load at once through LoadNow.
		loadnow=getArguments().getBoolean("loadnow",false);

		if(!bfirst_loaded)
		{
			Confirm=getArguments().getBoolean("confirm",false);
			badmin=getArguments().getBoolean("admin",false);
			venueid=getArguments().getString("venueid");
			userid=getArguments().getString("userid");
		}

		// Replaces the default server base with the one from the application helper; every request
		// URL starts with it.
		nearby_svr=BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();

		ly=(LinearLayout) rootView.findViewById(R.id.event_list_buttons0);
		ly.setVisibility(View.GONE);
		MyScrollView myscrollview=(MyScrollView) rootView.findViewById(R.id.fragment_scroll_id);

		myscrollview.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt)
			{

				// We take the last son in the scrollview
				View view = (View) v.getChildAt(v.getChildCount() - 1);

				// Distance between the last child's bottom and the visible bottom edge. Example:
				// child top 0, bottom 2000, view height 800, scrollY 1200 gives 2000 - (800 + 1200
				// + 0) = 0, so the end has been reached.
				int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));

				// if diff is zero, then the bottom has been reached
				if (diff == 0)
				{
					Log.d("WS","MyScrollView: Bottom has been reached");
				}

				if(v.getScrollY()==0)
				{
					Log.d("WS","MyScrollView: top has been reached");
				}
			}
		});

		new_menu=(Button) rootView.findViewById(R.id.new_menu_id);
		// Without a venue the new-menu button stays disabled; getNews may enable it later.
		if(venueid.length()==0)
		{
			new_menu.setEnabled(false);
		}
		new_menu.setOnClickListener(new Button.OnClickListener() {
												@Override
												public void onClick(View v) {

													// Message code 600 goes to the owner's handler;
													// nothing happens if none is set.
													if(mHandler!=null)
													{
														Message message=new Message();

														message.what=600;

														mHandler.sendMessage(message);
													}

												}
											}
		);

		cancel_but=(Button) rootView.findViewById(R.id.cancel_id);
		cancel_but.setEnabled(false);

		confirm_but=(Button) rootView.findViewById(R.id.place_order_id);
		if(Confirm)
		{
			confirm_but.setText("Confirm");
		}
		// Disabled until getNews returns at least one item.
		confirm_but.setEnabled(false);

		confirm_but.setOnClickListener(new Button.OnClickListener() {
												@Override
												public void onClick(View v) {

													// A DRAFT order is placed; PAID or CANCELED orders
													// are refused; any other status is sent back through
													// changeOrder. Both buttons are disabled first so
													// that a second tap can't send the request twice.
													if(!bloading)
													{
														if(order_status.equals("DRAFT"))
														{
															bloading=true;
															confirm_but.setEnabled(false);
															cancel_but.setEnabled(false);
															TitleView.setVisibility(View.VISIBLE);
															if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
															{
																new placeOrder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
															}
															else
															{
																new placeOrder().execute(getActivity());
															}
														}else
														{
															if(order_status.equals("PAID")||order_status.equals("CANCELED"))
															{
																showMsg("Not allowed!");
															}else
															{
																bloading=true;
																confirm_but.setEnabled(false);
																cancel_but.setEnabled(false);
																TitleView.setVisibility(View.VISIBLE);
																if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
																{
																	new changeOrder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
																}
																else
																{
																	new changeOrder().execute(getActivity());
																}
															}
														}
													}
												}
											}
		);

		cancel_but.setOnClickListener(new Button.OnClickListener() {
												@Override
												public void onClick(View v) {

													// Unlike confirm, cancel has no status check; it
													// only needs no task to be running.
													if(!bloading)
													{
														bloading=true;
														cancel_but.setEnabled(false);
														TitleView.setVisibility(View.VISIBLE);
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														{
															new cancelOrder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
														}
														else
														{
															new cancelOrder().execute(getActivity());
														}
													}
												}
											}
		);


		rl=(LinearLayout) rootView.findViewById(R.id.big_frame);

		// The first child of rl holds the loading row; InsertTitle puts that row into it and
		// returns it as TitleView.
		View layui = inflater.inflate(R.layout.layerui, null);

		xwidth = getWidth(getActivity());

		yheight=730;
		TitleView=InsertTitle(layui);

		// card_index is 0 here on a first creation, so the loading row goes first and the item
		// cards follow it.
		rl.addView(layui, card_index);
		card_index++;

		yheight=330;

		if(bfirst_loaded)
		{

			// Clearing the flag lets LoadNow start a load again for this new view.
			bfirst_loaded=false;
		}

		if(loadnow)LoadNow();

		return rootView;
	}


	// Dialog for editing service charge, government tax and currency.
	public void Setting()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Quantity:");

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		Charges = inflater.inflate(R.layout.charges, null);
		EditText tText=(EditText) Charges.findViewById(R.id.id_service_charge);

		tText.setText(String.valueOf(service_charge_rate));

		EditText tText2=(EditText) Charges.findViewById(R.id.id_govt_tax);
		tText2.setText(String.valueOf(govt_tax_rate));
		EditText tText3=(EditText) Charges.findViewById(R.id.id_currency);
		tText3.setText(String.valueOf(currency));
		CheckBox mcheckbox=(CheckBox) Charges.findViewById(R.id.no_decimal_pre);
		mcheckbox.setChecked(no_decimal_pre);

		builder.setView(Charges);

		// This message replaces the "Quantity:" one set above.
		builder.setMessage("Select this?").setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Handles the charges dialog: on Yes it reads the values back from Charges and starts
	 * updateOrderSumm.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:

					EditText tText=(EditText) Charges.findViewById(R.id.id_service_charge);
					EditText tText2=(EditText) Charges.findViewById(R.id.id_govt_tax);
					double new_service_charge_rate;
					double new_govt_tax_rate;
					// Both rates are parsed before either is assigned, so one bad entry leaves
					// every setting unchanged. Example: "10" and "abc" show "Invalid number!", and
					// no update is sent.
					try
					{
						new_service_charge_rate=Double.valueOf(tText.getText().toString());
						new_govt_tax_rate=Double.valueOf(tText2.getText().toString());
					}catch(NumberFormatException e)
					{
						showMsg("Invalid number!");
						break;
					}
					service_charge_rate=new_service_charge_rate;
					govt_tax_rate=new_govt_tax_rate;
					tText=(EditText) Charges.findViewById(R.id.id_currency);
					currency=tText.getText().toString();

					CheckBox mcheckbox=(CheckBox) Charges.findViewById(R.id.no_decimal_pre);
					no_decimal_pre=mcheckbox.isChecked();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new updateOrderSumm().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
					}
					else
					{
						new updateOrderSumm().execute(getActivity());
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
			}
		}
	};

	/**
	 * Handles the rating dialog: Rating's tag gives the card, and the card's tag gives its item
	 * JSON.
	 */
	DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:

					View vlayer=(View) Rating.getTag();
					JSONObject json=(JSONObject) vlayer.getTag();

					RatingBar mBar=(RatingBar) Rating.findViewById(R.id.ratingBar1);
					double rating=mBar.getRating();

					EditText mText=(EditText) Rating.findViewById(R.id.id_comment);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						// The new rating and comment go to updateRating together with the card, so
						// the card can be refilled from the server's reply.
						new updateRating(vlayer,rating,mText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
					}
					else
					{
						new updateRating(vlayer,rating,mText.getText().toString()).execute(getActivity());
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
			}
		}
	};

	/**
	 * Empties the list and resets the paging state: it removes every child of rl, adds a new
	 * hidden loading row at 0 and sets card_index to 1, with mode, idno and fidno at 0.
	 */
	public void Clear()
	{
		confirm_but.setEnabled(false);

		TextView t=(TextView) rootView.findViewById(R.id.table_id);
		t.setText("--");

		t=(TextView) rootView.findViewById(R.id.total_price);
		t.setText(String.format("%.2f",0.00));

		rl.removeAllViews();
		// The catch covers a null getActivity(), which happens when the fragment is no longer
		// attached; the list is then left empty with the counters not reset.
		try
		{
			LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			View layui = inflater2.inflate(R.layout.layerui, null);

			xwidth = getWidth(getActivity());

			yheight=730;
			TitleView=InsertTitle(layui);

			card_index=0;
			mode=0;
			idno=0;
			fidno=0;

			rl.addView(layui, 0);
			card_index++;

			TitleView.setVisibility(View.GONE);
		}catch(NullPointerException ex)
		{

		}
	}

	 /**
	  * Puts a loading view at position 0 of ll1's layer_id layout, with full width, and returns it
	  * so the caller can keep it as TitleView.
	  */
	 View InsertTitle(View ll1)
	{
		View mlayer = null;

		horiz_index=0;

		LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

		mlayer = inflater2.inflate(R.layout.loading, null);
		LinearLayout ll = (LinearLayout) ll1.findViewById(R.id.layer_id);
		ll.addView(mlayer, horiz_index);

		LinearLayout llday = (LinearLayout) mlayer.findViewById(R.id.layoutday);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		llday.setLayoutParams(lp);

		horiz_index++;

		return mlayer;
	}

	/**
	 * Starts the first load only after onCreateView has made TitleView, and only once until the
	 * view is rebuilt; it clears the list, hides confirm for PAID orders, and runs getNews with
	 * whatever mode is current.
	 */
	public void LoadNow()
	{
		if(TitleView!=null)
		{
			if(!bfirst_loaded&&!bloading)
			{
				bfirst_loaded=true;

				Clear();
//loading start here.

				TitleView.setVisibility(View.VISIBLE);

				if(order_status.equals("PAID"))
				{
					confirm_but.setVisibility(View.GONE);
				}
				bloading= true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
				}
				else
				{
					new getNews().execute(getActivity());
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static int getWidth(Context mContext){
	    int width=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	    }
	    else{
	        width = display.getWidth();  // Deprecated
	    }
	    return width;
	}

	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	int iori=newConfig.orientation;
    	if(iori==Configuration.ORIENTATION_LANDSCAPE)
    	{
    		
    	}else if(iori==2)
    	{
    		
    	}

    }

	/**
	 * Adds one card for an item: the JSON is stored as the card's tag, FillParams binds it, and
	 * the card goes in at card_index.
	 */
	void InsertNewsLayer(final JSONObject json)
    {
		 try
		 {
			 LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			 final View mlayer = inflater2.inflate(R.layout.order_grid, null);

			 mlayer.setTag(json);

			 FillParams(mlayer);

			 LinearLayout llday=(LinearLayout) mlayer.findViewById(R.id.layoutday);
			 android.widget.LinearLayout.LayoutParams lp=new
			 android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
			 android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			 llday.setLayoutParams(lp);

			 rl.addView(mlayer, card_index);
			 card_index++;
		 }catch(NullPointerException e)
		 {

		 }
    }

	/**
	 * Binds a card's views from its tag JSON and sets its buttons; it runs again when updateRating
	 * replaces the tag, so the handlers are set again each time.
	 */
	public void FillParams(final View ll)
	{
		try
		{
			JSONObject json=(JSONObject) ll.getTag();

			Button remove_but=(Button) ll.findViewById(R.id.id_remove);
			Button rating_but=(Button) ll.findViewById(R.id.id_rate);
			Button view_but=(Button) ll.findViewById(R.id.id_view);

			if(view_only)
			{
				remove_but.setVisibility(View.GONE);
			}

			// Each button keeps the card as its tag, so its handler can reach the card and,
			// through it, the item JSON.
			remove_but.setTag(ll);
			rating_but.setTag(ll);
			view_but.setTag(ll);

			ll.setOnLongClickListener (new View.OnLongClickListener() {

				public boolean onLongClick(View v) {

					// Long-press sends message code 701 with the card as obj, only when a handler
					// is set and editing isn't locked; it always returns true, so the press is
					// consumed.
					if(mHandler!=null&&!lock_change&&!edit_disabled)
					{
						Message message=new Message();
						message.what=701;
						message.obj=ll;

						mHandler.sendMessage(message);

						edited=true;
					}

					return true;
				}
			});

			if(Confirm&&!badmin)
			{
				remove_but.setEnabled(false);
			}

			rating_but.setOnClickListener(new Button.OnClickListener() {
													@Override
													public void onClick(View v) {

														View vlayer=(View) v.getTag();

														JSONObject json=(JSONObject) vlayer.getTag();

														AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        		 						builder.setMessage("Rating:");

				        		 						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
				        		 						Rating = inflater.inflate(R.layout.myrating, null);

				        		 						Rating.setTag(vlayer);

														// The rated item's menuid is kept in the fragment
														// field.
														menuid=json.optString("menuid");
														String comment=json.optString("comment");

														String originalString = "";
														try
														{

															// The stored comment is OBase64-decoded into the
															// edit box; if the UTF-8 decode fails, no dialog
															// opens.
															byte[] data = OBase64.decode(comment,0);
															originalString = new String(data, "UTF-8");

														}catch (UnsupportedEncodingException e)
														{
															e.printStackTrace();
															return;
														}


												        RatingBar mBar=(RatingBar) Rating.findViewById(R.id.ratingBar1);
												        double rating=json.optDouble("myrating");
				        		 						mBar.setRating((float) rating);
				        		 						EditText mText=(EditText) Rating.findViewById(R.id.id_comment);
				        		 						mText.setText(originalString);

				        		 						builder.setView(Rating);

				        		 						builder.setMessage("Rate this?").setPositiveButton("Yes", dialogClickListener2)
				        		 						    .setNegativeButton("No", dialogClickListener2).show();
													}
												}
			);

			view_but.setOnClickListener(new Button.OnClickListener() {
												@Override
												public void onClick(View v) {

													View vlayer=(View) v.getTag();

													JSONObject json=(JSONObject) vlayer.getTag();

													String sencoded="";
													try
													{
														// The user id goes into the link OBase64-encoded,
														// while the plain id goes in as an extra.
														sencoded=OBase64.encodeToString(userid.getBytes("UTF-8"), 0);
													} catch (UnsupportedEncodingException e1)
													{
														e1.printStackTrace();
														return;
													}

													String url="https://www.orders.example/mymenu.php?menuid="+json.optString("menuid")+"&userid="+sencoded+"&mobile=1";

													Intent intent=new Intent(getActivity(),FoodRating.class);
													intent.putExtra("userid",userid);
													intent.putExtra("url_link",url);

													startActivity(intent);
												}
											}
			);

			if(lock_change||edit_disabled)
			{
				remove_but.setEnabled(false);
			}else
			{
				remove_but.setEnabled(true);
			}

			remove_but.setOnClickListener(new Button.OnClickListener() {
												@Override
												public void onClick(View v) {

													// The button is disabled on any tap, even one
													// refused with "Wait..."; FillParams enables it
													// again when the card is rebound.
													v.setEnabled(false);
													View vlayer=(View) v.getTag();

													JSONObject json=(JSONObject) vlayer.getTag();

													if(!bloading)
													{
														bloading= true;

														TitleView.setVisibility(View.VISIBLE);
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														{
															new removeMenuItem(vlayer,json).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
														}
														else
														{
															new removeMenuItem(vlayer,json).execute(getActivity());
														}

													}else
													{
														showMsg("Wait...");
													}
												}
											}
			);

			String picurl=json.optString("url_link");

			// The text "null" is checked as well, since optString gives that text for a JSON null
			// value.
			if(picurl.length()==0||picurl.equals("null"))
			{
				picurl="https://foursquare.com/img/categories/building/default_88.png";
			}

			AQuery aq=new AQuery(ll);

			TextView mT=(TextView) ll.findViewById(R.id.tv_notes);

			// The notes line is hidden when there are no notes.
			if(json.optString("notes").length()==0)
			{
				if(mT!=null)
				{
					mT.setVisibility(View.GONE);
				}
			}else
			{

				aq
				.id(R.id.tv_notes)
				.text(json.optString("notes"));
			}

			aq
			.id(R.id.tv_file_desc)
			.text(json.optString("name"));

			aq
			.id(R.id.tv_def_quantity)
			.text("Quantity:"+json.optString("def_quantity"));

			// Example: price_unit "1234.6" and def_quantity "3" show 1,235 and 3,704 with
			// rounding, or 1234.60 and 3703.80 with two decimals.
			if(no_decimal_pre)
			{
				aq
				.id(R.id.tv_price_unit)
				.text("Price: "+currency+" "+String.format("%,d",Math.round(Double.valueOf(json.optString("price_unit")))));

				aq
				.id(R.id.tv_unit_price)
				.text(currency+" "+String.format("%,d",Math.round(Double.valueOf(json.optString("def_quantity"))*Double.valueOf(json.optString("price_unit")))));
			}else
			{
				aq
				.id(R.id.tv_price_unit)
				.text("Price: "+currency+" "+String.format("%.2f",Double.valueOf(json.optString("price_unit"))));

				aq
				.id(R.id.tv_unit_price)
				.text(currency+" "+String.format("%.2f",Double.valueOf(json.optString("def_quantity"))*Double.valueOf(json.optString("price_unit"))));
			}

			// Average rating to two decimals, with the count in parentheses; for example 4.5 and
			// "12" show "4.50 (12)".
			aq
			.id(R.id.tv_rating_value)
			.text(String.format("%.2f",json.optDouble("rating"))+" ("+json.optString("total_rating")+")");

			double rating=json.optDouble("rating");

			RatingBar mBar=(RatingBar) ll.findViewById(R.id.ratingBar1);
        	mBar.setRating((float)rating);

			if(json.optString("take_away").equals("1"))
			{
				aq
				.id(R.id.tv_take_away)
				.text("Take Away");
			}else
			{
				aq
				.id(R.id.tv_take_away)
				.text("Dine In");
			}

			// Loads the picture into the card's image view through AQuery, with the default
			// picture when the item has none.
			aq
			.id(R.id.menu_image)
			.progress(null)
			.image(picurl, true, true,200,0,null,-1,Float.MAX_VALUE);
		}catch(NullPointerException e)
		{
		}
	}

	/**
	 * Long toast centered on screen, with half the default offsets.
	 */
	private void showMsg(String pMsg) {

        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getActivity(), pMsg, duration);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);

           toast.show();
    }

	/**
	 * Adds a loading view as a full-width row at card_index and moves the index past it.
	 */
	View InsertBottomLayer()
	{
		View mlayer = null;

		LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

		mlayer = inflater2.inflate(R.layout.loading, null);

		LinearLayout llday=(LinearLayout) mlayer.findViewById(R.id.layoutday);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		llday.setLayoutParams(lp);

		rl.addView(mlayer, card_index);

		card_index++;

		return mlayer;
	}

	@Override
	public void onResume() {

		super.onResume();
	}
	public void onPause() {

		super.onPause();

	}

	/**
	 * Reads the device id that the application helper keeps under "device"/"id".
	 */
	public static String getUniqueID(Context context)
	{
		String str="";

    	str=SignageApplication.getHelper(context).get_meta_data("device","id");

    	return str;
	}

	/**
	 * Only Build.PRODUCT decides it: "sdk", or any product containing "_sdk" or "sdk_" (for
	 * example "sdk_x86"), counts as an emulator; Build.MODEL is only logged.
	 */
	public static boolean isAndroidEmulator() {
	      Log.d("WS", "model=" + Build.MODEL);
	      String product = Build.PRODUCT;
	      Log.d("WS", "product=" + product);
	      boolean isEmulator = false;
	      if (product != null) {
	         isEmulator = product.equals("sdk") || product.contains("_sdk")
	               || product.contains("sdk_");
	      }
	      Log.d("WS", "isEmulator=" + isEmulator);
	      return isEmulator;
	   }

	   @Override
		public void onActivityResult(int reqCode, int resultCode, Intent data) {

		   if(df!=null)df.onActivityResult(reqCode, resultCode, data);

		}

	   /**
	    * Removes one item card; it keeps the card and its JSON, and the item's id goes into the
	    * request URL.
	    */
	   public class removeMenuItem extends AsyncTask<Context, Void, JSONArray> {

			JSONObject json;
			View ll;

			removeMenuItem(View ll,JSONObject json)
			{
				this.json=json;
				this.ll=ll;
			}

			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String url=nearby_svr+"bravivex/removemenu_items.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&id="+json.optString("id");

				Log.d("WS",url);

				// Sets this worker thread's context class loader to this class's loader before
				// returning.
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				return null;
			}

			@Override
			protected void onPostExecute(final JSONArray json) {

				// Updates the totals from element 0, always with two decimals, then removes the
				// card and moves card_index back by one. An empty or null result leaves the card
				// in place.
				if (json != null)
				{
				    if(json.length()>0)
				    {
				    	try
				    	{

				    		TextView t=(TextView) rootView.findViewById(R.id.table_id);

				    		t=(TextView) rootView.findViewById(R.id.sub_total);
				    		t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("sub_total")));

				    		t=(TextView) rootView.findViewById(R.id.service_charge);
				    		t.setText(String.format("%.2f",json.getJSONObject(0).getDouble("service_charge")));

				    		t=(TextView) rootView.findViewById(R.id.govt_tax);
				    		t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("govt_tax")));

				    		t=(TextView) rootView.findViewById(R.id.rounding_value);
				    		t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("rounding_value")));

				    		t=(TextView) rootView.findViewById(R.id.total_price);
				    		t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("total_amount")));

				    		service_charge_rate=json.getJSONObject(0).getDouble("service_charge_rate");
				    		govt_tax_rate=json.getJSONObject(0).getDouble("govt_tax_rate");

				    		t=(TextView) rootView.findViewById(R.id.service_charge_desc);
				    		t.setText(currency+" "+String.format("%.2f",service_charge_rate)+" % SERVICE CHARGE:");

				    		t=(TextView) rootView.findViewById(R.id.govt_tax_desc);
				    		t.setText(currency+" "+String.format("%.2f",govt_tax_rate)+" % GOVT TAX:");

				    	} catch (JSONException e)
				    	{
						}
				    	// Runs even when a total field fails to parse, so the card is still
				    	// removed once the array has an element.
				    	rl.removeView(ll);
				    	card_index--;
				    }
				}
				bloading= false;
				if(TitleView!=null)TitleView.setVisibility(View.GONE);

			}
	   }

	   /**
	    * Cancels the whole order for the current order and table.
	    */
	   public class cancelOrder extends AsyncTask<Context, Void, JSONArray> {


			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String url=nearby_svr+"bravivex/cancelorder_items.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&tableid="+tableid;

				Log.d("WS",url);

				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				return null;
			}

			@Override
			protected void onPostExecute(final JSONArray json) {

				if (json != null)
				{
				    // On success it zeroes the totals and forgets the table, currency and rates; a
				    // non-empty result is the only success case.
				    if(json.length()>0)
				    {
				    	TextView t=(TextView) rootView.findViewById(R.id.table_id);
				    	tableid="";
				    	currency="";
				    	t.setText("--");
				    	t=(TextView) rootView.findViewById(R.id.total_price);
				    	t.setText(String.format("%.2f", 0.00));
				    	t=(TextView) rootView.findViewById(R.id.sub_total);
				    	t.setText(String.format("%.2f",0.00));

				    	t=(TextView) rootView.findViewById(R.id.service_charge);
			    		t.setText(String.format("%.2f",0.00));

			    		t=(TextView) rootView.findViewById(R.id.govt_tax);
			    		t.setText(String.format("%.2f",0.00));

			    		t=(TextView) rootView.findViewById(R.id.rounding_value);
			    		t.setText(String.format("%.2f",0.00));

			    		t=(TextView) rootView.findViewById(R.id.total_price);

			    		service_charge_rate=0;
			    		govt_tax_rate=0;

				    	confirm_but.setEnabled(false);

				    }else
				    {
				    	showMsg("failed!");
				    }
				}
				// On any result the list is reset and reloaded as a DRAFT. Clear leaves card_index
				// at 1, so LoadMore picks mode 0.
				bloading= false;
				Clear();
				orderid="DRAFT";
				LoadMore();
				if(TitleView!=null)TitleView.setVisibility(View.GONE);

			}
	   }

	   /**
	    * Sends the current order_status back for the current order and table, then resets and
	    * reloads like cancelOrder.
	    */
	   public class changeOrder extends AsyncTask<Context, Void, JSONArray> {


			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String url=nearby_svr+"bravivex/changeorder_items.php?userid="+userid+"&venueid="+venueid+"&order_status="+order_status+"&orderid="+orderid+"&tableid="+tableid;

				Log.d("WS",url);

				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				return null;
			}

			@Override
			protected void onPostExecute(final JSONArray json) {

				if (json != null)
				{
				    if(json.length()>0)
				    {
				    	TextView t=(TextView) rootView.findViewById(R.id.table_id);
				    	tableid="";
				    	t.setText("--");
				    	t=(TextView) rootView.findViewById(R.id.total_price);
				    	t.setText(String.format("%.2f", 0.00));
				    	confirm_but.setEnabled(false);

				    }else
				    {
				    	showMsg("failed!");
				    }
				}
				bloading= false;
				Clear();
				orderid="DRAFT";
				LoadMore();
				if(TitleView!=null)TitleView.setVisibility(View.GONE);

			}
	   }

	   /**
	    * Places the DRAFT order for the current table; orderid is sent as the fixed text DRAFT.
	    */
	   public class placeOrder extends AsyncTask<Context, Void, JSONArray> {


			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String url=nearby_svr+"bravivex/placeorder_items.php?userid="+userid+"&venueid="+venueid+"&orderid=DRAFT&tableid="+tableid;

				Log.d("WS",url);

				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				return null;
			}

			@Override
			protected void onPostExecute(final JSONArray json) {

				if (json != null)
				{
				    if(json.length()>0)
				    {
				    	TextView t=(TextView) rootView.findViewById(R.id.table_id);
				    	tableid="";
				    	currency="";
				    	t.setText("--");
				    	t=(TextView) rootView.findViewById(R.id.total_price);
				    	t.setText(String.format("%.2f", 0.00));
				    	confirm_but.setEnabled(false);

				    }else
				    {
				    	showMsg("failed!");
				    }
				}
				// The list is reloaded as a new DRAFT whatever the result.
				bloading= false;
				Clear();
				orderid="DRAFT";
				LoadMore();
				if(TitleView!=null)TitleView.setVisibility(View.GONE);

			}
	   }

	   class UpdateHandler extends Handler
		{
			/**
			 * Handles only message code 100: it clears the list and reloads it with getNews. It
			 * does not check bloading first; any exception is logged with its code.
			 */
			public void handleMessage(Message msg)
			{
				try {
					if(msg.what==100)
					{
						Clear();

						bloading= true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
						}
						else
						{
							new getNews().execute(getActivity());
						}
					}
				}catch(Exception e)
				{
					Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
				}

			}

		}

	   /**
	    * Sends the rates, currency and rounding flag from the settings dialog, then redraws the
	    * totals from the reply.
	    */
	   public class updateOrderSumm extends AsyncTask<Context, Void, JSONArray> {


			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String url=nearby_svr+"bravivex/update_ordersumm.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&service_charge="+String.valueOf(service_charge_rate)+"&govt_tax="+String.valueOf(govt_tax_rate)+"&currency="+currency;
				if(no_decimal_pre)
				{
					// The flag is added only when it is set; otherwise it is left out of the URL.
					url+="&no_decimal_pre=1";
				}

				Log.d("WS",url);

				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				return null;
			}

			@Override
			protected void onPostExecute(final JSONArray json) {

				if (json != null)
				{
				    if(json.length()>0)
				    {
				    	try
				    	{
				    		Log.d("CAFE", String.valueOf(json.getJSONObject(0).getDouble("summ")));

				    		TextView t=(TextView) rootView.findViewById(R.id.table_id);
				    		tableid=json.getJSONObject(0).getString("tableid");
				    		currency=json.getJSONObject(0).getString("currency");

				    		// The server's rounding flag replaces the local one before the totals
				    		// are formatted, so all fields use the same style.
				    		if(json.getJSONObject(0).getString("no_decimal_pre").equals("1"))
							{
								no_decimal_pre=true;
							}else
							{
								no_decimal_pre=false;
							}

				    		t.setText(tableid);

				    		t=(TextView) rootView.findViewById(R.id.sub_total);
				    		if(no_decimal_pre)
				    		{
				    			t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("sub_total"))));
				    		}else
				    		{
				    			t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("sub_total")));
				    		}

				    		t=(TextView) rootView.findViewById(R.id.service_charge);
				    		if(no_decimal_pre)
				    		{
				    			t.setText(String.format(currency+" %,d",Math.round(json.getJSONObject(0).getDouble("service_charge"))));
				    		}else
				    		{
				    			t.setText(String.format(currency+" %.2f",json.getJSONObject(0).getDouble("service_charge")));
				    		}

				    		t=(TextView) rootView.findViewById(R.id.govt_tax);
				    		if(no_decimal_pre)
				    		{
				    			t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("govt_tax"))));
				    		}else
				    		{
				    			t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("govt_tax")));
				    		}

				    		t=(TextView) rootView.findViewById(R.id.rounding_value);
				    		if(no_decimal_pre)
				    		{
				    			t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("rounding_value"))));
				    		}else
				    		{
				    			t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("rounding_value")));
				    		}

				    		t=(TextView) rootView.findViewById(R.id.total_price);
				    		if(no_decimal_pre)
				    		{
				    			t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("total_amount"))));
				    		}else
				    		{
				    			t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("total_amount")));
				    		}

				    		service_charge_rate=json.getJSONObject(0).getDouble("service_charge_rate");
				    		govt_tax_rate=json.getJSONObject(0).getDouble("govt_tax_rate");

				    		t=(TextView) rootView.findViewById(R.id.service_charge_desc);
				    		t.setText(String.format("%.2f",service_charge_rate)+" % SERVICE CHARGE:");

				    		t=(TextView) rootView.findViewById(R.id.govt_tax_desc);
				    		t.setText(String.format("%.2f",govt_tax_rate)+" % GOVT TAX:");

				    		// Message code 702 is sent after the totals are redrawn.
				    		if(mHandler!=null)
							{
								Message message=new Message();

								message.what=702;

								mHandler.sendMessage(message);
							}
				    	} catch (JSONException e)
				    	{
						}

				    }
					// Here the loading state is reset only when the result is non-null.
					bloading= false;
					if(TitleView!=null)TitleView.setVisibility(View.GONE);
				}

			}
	   }

	   /**
	    * Sends an item's new rating and comment, then rebinds the card from the reply.
	    */
	   public class updateRating extends AsyncTask<Context, Void, JSONArray> {

			double rating;
			View la;
			JSONObject json;
			String comment;

			updateRating(View la,double trating,String comment)
			{

				rating=trating;
				this.la=la;
				// The card is read again from Rating's tag, so this value replaces the la
				// argument.
				this.la=(View) Rating.getTag();
				json=(JSONObject) this.la.getTag();
				this.comment=comment;
			}

			@Override
			protected JSONArray doInBackground(Context... mcontext) {

				String originalString = "";
				try
				{
					String data_string=OBase64.encodeToString(comment.getBytes("UTF-8"), 0);
					// The comment is OBase64-encoded and then URL-encoded, so it can go inside the
					// query string.
					originalString = URLEncoder.encode(data_string, "UTF-8");
				}catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return null;
				}

				String imageurl=nearby_svr+"bravivex/update_rating.php?userid="+userid+"&venueid="+venueid+"&menuid="+json.optString("menuid")+"&rating="+String.valueOf(rating)+"&id="+json.optString("id")+"&comment="+originalString;

				Log.d("WS",imageurl);

            	Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            	return null;
            }

			@Override
			protected void onPostExecute(final JSONArray jo) {

				if (jo != null) {

				    if(jo.length()>0)
				    {
				    	try {
							jo.getJSONObject(0);

					    	// The reply's first object becomes the card's new data, and FillParams
					    	// redraws the card from it.
					    	la.setTag(jo.getJSONObject(0)); //update data with new parameters

					    	FillParams(la);
						} catch (JSONException e1) {
						}
				    }

					bloading= false;
					if(TitleView!=null)TitleView.setVisibility(View.GONE);
				}
			}
	   }

	    public class getNews extends AsyncTask<Context, Void, JSONArray> {

			/**
			 * Runs on the calling UI thread, so confirm is disabled before the load starts; only a
			 * result with items enables it again.
			 */
			getNews()
			{
				confirm_but.setEnabled(false);
			}

	        @Override
	        protected JSONArray doInBackground(Context... mcontext) {

	        	// Uses the mode and idno that LoadMore chose; mode 1 sends fidno instead, and
	        	// view_only adds readonly=1.
	        	String imageurl=nearby_svr+"bravivex/getorder_items.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno);

	        	if(mode==1)
				{
	        		imageurl=nearby_svr+"bravivex/getorder_items.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno);
				}
	        	if(view_only)
	        	{
	        		imageurl+="&readonly=1";
	        	}

	        	Log.d("WS",imageurl);

            	Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            	return null;
            }

	        @Override
	        protected void onPostExecute(final JSONArray json) {

	        	if (json != null) {

	        		try
				    		{
				    		// Element 0 is the order summary. It sets the table, the lock and
				    		// admin flags, the status, the currency and rounding, the totals and
				    		// the rates before any card is drawn, since FillParams reads those
				    		// fields.
				    		if(json.length()>0)
				    		{
				    			TextView t=(TextView) rootView.findViewById(R.id.table_id);
				    			tableid=json.getJSONObject(0).getString("tableid");
				    			t.setText(tableid);

				    			if(json.getJSONObject(0).getString("lock_change").equals("1"))
				    			{
				    				lock_change=true;
				    			}else
				    			{
				    				lock_change=false;
				    			}

				    			if(json.getJSONObject(0).getString("order_flow_ready").equals("1"))
				    			{
				    				order_flow_ready=true;
				    			}else
				    			{
				    				order_flow_ready=false;
				    			}

				    			total_menu=json.getJSONObject(0).getInt("total_menu");

				    			if(json.getJSONObject(0).getString("admin").equals("1"))
				    			{
				    				badmin=true;
				    			}else
				    			{
				    				badmin=false;
				    			}

				    			if(json.getJSONObject(0).getString("edit_disabled").equals("1"))
				    			{
				    				edit_disabled=true;
				    			}else
				    			{
				    				edit_disabled=false;
				    			}

				    			order_status=json.getJSONObject(0).getString("order_status");

				    			// A DRAFT status forces orderid back to DRAFT; lock_charge_update
				    			// also changes the confirm label for DRAFT and ORDERED orders.
				    			if(order_status.equals("DRAFT"))
				    			{
				    				orderid="DRAFT";
				    				if(json.getJSONObject(0).getString("lock_charge_update").equals("1"))
				    				{
				    					confirm_but.setText("Place Order");
				    				}
				    			}
				    			if(order_status.equals("ORDERED"))
				    			{
				    				if(json.getJSONObject(0).getString("lock_charge_update").equals("1"))
				    				{
				    					confirm_but.setText("Confirm");
				    				}
				    			}

				    			t=(TextView) rootView.findViewById(R.id.order_status);
				    			t.setText("TABLE ID:("+json.getJSONObject(0).getString("order_status")+")");

				    			currency=json.getJSONObject(0).getString("currency");

				    			if(json.getJSONObject(0).getString("no_decimal_pre").equals("1"))
								{
									no_decimal_pre=true;
								}else
								{
									no_decimal_pre=false;
								}
				    			t=(TextView) rootView.findViewById(R.id.sub_total);
				    			if(no_decimal_pre)
				    			{
				    				t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("sub_total"))));
				    			}else
				    			{
				    				t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("sub_total")));
				    			}

				    			t=(TextView) rootView.findViewById(R.id.service_charge);
				    			if(no_decimal_pre)
				    			{
				    				t.setText(String.format(currency+" %,d",Math.round(json.getJSONObject(0).getDouble("service_charge"))));
				    			}else
				    			{
				    				t.setText(String.format(currency+" %.2f",json.getJSONObject(0).getDouble("service_charge")));
				    			}

				    			t=(TextView) rootView.findViewById(R.id.govt_tax);
				    			if(no_decimal_pre)
				    			{
				    				t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("govt_tax"))));
				    			}else
				    			{
				    				t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("govt_tax")));
				    			}

				    			t=(TextView) rootView.findViewById(R.id.rounding_value);
				    			if(no_decimal_pre)
				    			{
				    				t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("rounding_value"))));
				    			}else
				    			{
				    				t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("rounding_value")));
				    			}

				    			t=(TextView) rootView.findViewById(R.id.total_price);
				    			if(no_decimal_pre)
				    			{
				    				t.setText(currency+" "+String.format("%,d",Math.round(json.getJSONObject(0).getDouble("total_amount"))));
				    			}else
				    			{
				    				t.setText(currency+" "+String.format("%.2f",json.getJSONObject(0).getDouble("total_amount")));
				    			}

				    			service_charge_rate=json.getJSONObject(0).getDouble("service_charge_rate");
					    		govt_tax_rate=json.getJSONObject(0).getDouble("govt_tax_rate");

					    		t=(TextView) rootView.findViewById(R.id.service_charge_desc);
					    		t.setText(String.format("%.2f",service_charge_rate)+" % SERVICE CHARGE:");

					    		t=(TextView) rootView.findViewById(R.id.govt_tax_desc);
					    		t.setText(String.format("%.2f",govt_tax_rate)+" % GOVT TAX:");

					    			if(mHandler!=null)
									{
										Message message=new Message();

										message.what=702;

										mHandler.sendMessage(message);
									}
				    		}
				    		} catch (JSONException e)
				    		{
							}
		        	  // Every element after the summary becomes a card; idno ends as the last
		        	  // card's id, which the next LoadMore sends. An element that fails to parse
		        	  // is skipped.
		        	  for(int i=1;i<json.length();i++)
	        		  {
	        			  try {
							idno=json.getJSONObject(i).getInt("id");

							if(mode==0&&i==0)
							{
								fidno=idno;
							}
							if(mode==1&&i==0)
							{
								fidno=idno;
							}

							InsertNewsLayer(json.getJSONObject(i));
						} catch (JSONException e) {
						}
	        		  }
							// The buttons change only when at least one item came back.
							// lock_change disables all three; edit_disabled allows only confirm;
							// otherwise all three are enabled.
							if(json.length()>1)
							{
								if(lock_change)
								{
									confirm_but.setEnabled(false);
									cancel_but.setEnabled(false);
									new_menu.setEnabled(false);
								}else if(edit_disabled)
								{
									confirm_but.setEnabled(true);
									cancel_but.setEnabled(false);
									new_menu.setEnabled(false);
								}else
								{
									confirm_but.setEnabled(true);
									cancel_but.setEnabled(true);
									new_menu.setEnabled(true);
								}

							}
					}
	        	bloading=false;

				if(TitleView!=null)TitleView.setVisibility(View.GONE);
	        }
	   }
}
