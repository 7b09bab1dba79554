package com.bravivex.lib;

// Prayer-time astronomy of DSolatCalc: the sun's position for a day and place, and from it
// Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha by the chosen calculation method
public class PrayTime {
	// calculation methods
	public int MWL = 0;
	public int ISNA = 1;
	public int Egypt = 2;
	public int Makkah = 3;
	public int Karachi = 4;
	public int Custom = 5;
	// Asr juristic methods
	public int Shafii = 0;
	public int Hanafi = 1;
	// higher-latitude adjustments
	public int None = 0;
	public int MidNight = 1;
	public int OneSeventh = 2;
	public int AngleBased = 3;
	// time formats
	public int Time24 = 0;
	public int Time12 = 1;

	public String TAG = "PrayTime";
	public String countrycode = "";

	private int calcMethod = 0;
	private int asrJuristic = 0;
	private int adjustHighLats = 3;
	private int timeFormat = 0;
	private int[] offsets = {0, 0, 0, 0, 0, 0, 0};
	// {fajr angle, maghrib selector (0 angle, 1 minutes after sunset), maghrib value, isha selector (0 angle, 1 minutes after maghrib), isha value}
	private double[][] methodParams = {
		{18, 1, 0, 0, 17},
		{15, 1, 0, 0, 15},
		{19.5, 1, 0, 0, 17.5},
		{18.5, 1, 0, 1, 90},
		{18, 1, 0, 0, 18},
		{18, 1, 0, 0, 17}
	};

	private double lat, lng, timeZone, jDate;

	public void setTimeFormat(int format) { timeFormat = format; }
	public void setAsrJuristic(int method) { asrJuristic = method; }
	public void setCalcMethod(int method) { calcMethod = method; }
	public void setAdjustHighLats(int method) { adjustHighLats = method; }
	public void tune(int[] offsetTimes) { offsets = offsetTimes; }

	public void setCustomParams(double[] params)
	{
		for (int i = 0; i < 5; i++)
			methodParams[Custom][i] = params[i];
	}

	// times of the day in hours of local time: Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha
	public double[] getDatePrayerTimes2(int year, int month, int day, double latitude, double longitude, double tZone)
	{
		lat = latitude;
		lng = longitude;
		timeZone = tZone;
		jDate = julianDate(year, month, day) - longitude / (15.0 * 24.0);
		double[] times = {5, 6, 12, 13, 18, 18, 18};
		// a second pass starts from the first pass's times, where the sun is at its real place
		times = computeTimes(times);
		times = computeTimes(times);
		return adjustTimes(times);
	}

	private double julianDate(int year, int month, int day)
	{
		if (month <= 2) {
			year -= 1;
			month += 12;
		}
		double a = Math.floor(year / 100.0);
		double b = 2 - a + Math.floor(a / 4.0);
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
	}

	// {declination in degrees, equation of time in hours} at Julian date jd
	private double[] sunPosition(double jd)
	{
		double d = jd - 2451545.0;
		double g = fixAngle(357.529 + 0.98560028 * d);
		double q = fixAngle(280.459 + 0.98564736 * d);
		double l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
		double e = 23.439 - 0.00000036 * d;
		double ra = Math.toDegrees(Math.atan2(dcos(e) * dsin(l), dcos(l))) / 15.0;
		double eqt = q / 15.0 - fixHour(ra);
		double decl = Math.toDegrees(Math.asin(dsin(e) * dsin(l)));
		return new double[] {decl, eqt};
	}

	private double midDay(double hours)
	{
		return fixHour(12 - sunPosition(jDate + hours / 24.0)[1]);
	}

	// hours at which the sun is angle degrees below the horizon, before noon when ccw
	private double sunAngleTime(double angle, double hours, boolean ccw)
	{
		double decl = sunPosition(jDate + hours / 24.0)[0];
		double t = Math.toDegrees(Math.acos((-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat)))) / 15.0;
		double noon = midDay(hours);
		return ccw ? noon - t : noon + t;
	}

	// Asr: the shadow is its object's length (Shafii) or twice it (Hanafi) plus the noon shadow
	private double asrTime(double hours)
	{
		double decl = sunPosition(jDate + hours / 24.0)[0];
		double factor = asrJuristic == Hanafi ? 2 : 1;
		double angle = -Math.toDegrees(Math.atan(1.0 / (factor + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
		return sunAngleTime(angle, hours, false);
	}

	private double[] computeTimes(double[] times)
	{
		double[] p = methodParams[calcMethod];
		double[] t = new double[7];
		t[0] = sunAngleTime(p[0], times[0], true);
		t[1] = sunAngleTime(0.833, times[1], true);
		t[2] = midDay(times[2]);
		t[3] = asrTime(times[3]);
		t[4] = sunAngleTime(0.833, times[4], false);
		t[5] = sunAngleTime(p[2], times[5], false);
		t[6] = sunAngleTime(p[4], times[6], false);
		return t;
	}

	private double[] adjustTimes(double[] times)
	{
		double[] p = methodParams[calcMethod];
		for (int i = 0; i < 7; i++)
			times[i] += timeZone - lng / 15.0;
		if (p[1] == 1)
			times[5] = times[4] + p[2] / 60.0;
		if (p[3] == 1)
			times[6] = times[5] + p[4] / 60.0;
		if (adjustHighLats != None)
			adjustHighLatTimes(times, p);
		for (int i = 0; i < 7; i++)
			times[i] += offsets[i] / 60.0;
		return times;
	}

	// where the sun does not go deep enough, Fajr and Isha keep to a portion of the night
	private void adjustHighLatTimes(double[] times, double[] p)
	{
		double night = fixHour(times[1] - times[4]);
		double fajrPortion = nightPortion(p[0]) * night;
		if (Double.isNaN(times[0]) || fixHour(times[1] - times[0]) > fajrPortion)
			times[0] = times[1] - fajrPortion;
		if (p[1] == 0) {
			double maghribPortion = nightPortion(p[2]) * night;
			if (Double.isNaN(times[5]) || fixHour(times[5] - times[4]) > maghribPortion)
				times[5] = times[4] + maghribPortion;
		}
		if (p[3] == 0) {
			double ishaPortion = nightPortion(p[4]) * night;
			if (Double.isNaN(times[6]) || fixHour(times[6] - times[4]) > ishaPortion)
				times[6] = times[4] + ishaPortion;
		}
	}

	private double nightPortion(double angle)
	{
		if (adjustHighLats == AngleBased)
			return angle / 60.0;
		if (adjustHighLats == MidNight)
			return 0.5;
		return 1.0 / 7.0;
	}

	private static double dsin(double d) { return Math.sin(Math.toRadians(d)); }
	private static double dcos(double d) { return Math.cos(Math.toRadians(d)); }
	private static double fixAngle(double a) { a = a - 360.0 * Math.floor(a / 360.0); return a < 0 ? a + 360.0 : a; }
	private static double fixHour(double a) { a = a - 24.0 * Math.floor(a / 24.0); return a < 0 ? a + 24.0 : a; }
}
