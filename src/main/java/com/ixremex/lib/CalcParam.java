/*
 * Holds, as public mutable fields, the settings and running state of a time calculation: location,
 * offsets, date and time parts, target and lapse times and display strings. Other code reads and
 * writes the fields directly; the only logic is the constructor.
 */
package com.ixremex.lib;

import java.util.Random;

public class CalcParam
{
	public String ActiveWaktuStr="";
	public String WaktuStr="";
	public String LapseStr="";
	
	public String ActivePreQuranWaktuStr="";
	public String ActivePreWaktuStr="";
	public String ActiveLapseWaktuStr="";
	public String ActiveSilenceLapseWaktuStr="";
	public String areazone="";
	public String topic="";
	public String local_time="";
	public String PrevTime="";
	public String NextTime="";
	public String ToTimeSec="";
	public String LapseTimeSec="";
	public int calc_method = 0;
	
	public double time2solat = 0;
	public double lapse_time = 0;
	public long last_time_tick = 0;
	public int next_waktu = 0;
	
	public double juristic = 1.0; // shafie
	public String countrycode = "MY";
	public String area_desc="";
	
	public double lat =0;
	public double lng = 0;
	public double gmt_offset=8;

	public int subuh_offset=0;
	public int syuruk_offset=0;
	public int dhuha_offset=0;
	public int zohor_offset=0;
	public int asar_offset=0;
	public int maghrib_offset=0;
	public int isyak_offset=0;
	
	public boolean pause=false;
	public boolean done = false;
	
	public boolean endsilence = true;

	public long last_tick = 0;
	
	public int dayofweek = 0;
	public int ayear = 0;
	public int amonth = 0;
	public int aday = 0;

	public int hour =0;
	public int min = 0;
	public int sec = 0;
	public double target_time = 0;
	public double lapse_target = 0;
	
	/**
	 * Epoch milliseconds at which the next data check is due.
	 */
	public long last_check_solat_data = 0;
	
	public int count=0;
	
	public String id="";
	
	public CalcParam()
	{
    	Random rand = new Random();
		// nextInt(301) gives 0 to 300, so interval is 50 to 350; times 3000 ms puts the first
		// check 150 to 1050 seconds ahead, e.g. interval 100 gives 300000 ms, five minutes.
		int interval = rand.nextInt((350 - 50) + 1) + 50;
    	last_check_solat_data = System.currentTimeMillis()+interval*30000/10;
	}
}
