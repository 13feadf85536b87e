package com.bravivex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's prayer-time and Hijri calculator. CalcSolatTime works out a day's times for the
 * place in calc_GLT, calc_GBT and GMT from the sun's position, or takes them from the loaded
 * calendar (solat_time) when jakimtime is set and the day's row of LOC_CODE is stored; the prayer
 * state at the moment in mCalendar (next and last prayer, count-down, time since the azan) and
 * the Hijri date: the arithmetical calendar, with the month lengths stored under meta "hijri"
 * taking precedence.
 * get_imp_dates lists the important Hijri dates ahead and do_simulate runs a prayer's phases
 * quickly. Times and durations of the state are in seconds.
 */
public class DSolatCalc {

	public Calendar mCalendar = Calendar.getInstance();
	public Calendar cal = Calendar.getInstance();
	public double calc_GLT = 3.1597;
	public double calc_GBT = 101.7;
	public double GMT = 8.0;
	// Set by the callers but not needed here: ignored_timed, and offset_second, which mCalendar
	// already holds (ActiveSolatPlugin adds it before setting it).
	public int alert_prior = 10;
	public int offset_second = 0;
	public boolean format24hr = false;
	public boolean ignored_timed = true;
	public boolean do_hijri_calc = false;
	public boolean dhuha_enabled = false;
	public boolean ImsakEnabled = true;
	public String TAG = "dSolatCalc";
	public CalcParam calc_param = new CalcParam();

	public int prior_to_azan_fajr = 600, prior_to_azan_zohor = 600, prior_to_azan_asar = 600,
			prior_to_azan_maghrib = 600, prior_to_azan_isyak = 600, prior_to_azan_jumaat = 600;
	public int time_to_iqomah_fajr = 600, time_to_iqomah_zohor = 600, time_to_iqomah_asar = 600,
			time_to_iqomah_maghrib = 600, time_to_iqomah_isyak = 600, time_to_iqomah_jumaat = 600;
	public int solat_time_fajr = 600, solat_time_zohor = 600, solat_time_asar = 600,
			solat_time_maghrib = 600, solat_time_isyak = 600, solat_time_jumaat = 600;

	public String JakimImsak = "", JakimSubuh = "", JakimSyuruk = "", JakimZohor = "", JakimAsar = "",
			JakimMaghrib = "", JakimIsyak = "", DhuhaTime = "";
	// next_waktu: 1 Subuh, 2 Imsak, 3 Syuruk or Dhuha, 4 Zohor, 5 Asar, 6 Maghrib, 7 Isyak.
	public int next_waktu = 0;
	public String WaktuStr = "", LapseStr = "", NextTime = "", PrevTime = "", ToTimeSec = "";
	public double time2solat = 0;
	public double lapse_time = 0;

	public int h_d = 0, h_m = 0, h_y = 0;
	public String hijri_date = "";
	public String[] hijri_months = MONTHS_BM;
	public JSONArray imp_dates_array = null;

	public boolean simulate_enabled = false, simulate_started = false, azan_done = false, simulate_jummaat = false;
	public int simulate_time_type = 4;
	public int day_index = 0;
	public float sim_prior_to_azan = 30, sim_azan_duration = 20, sim_time_to_iqomah = 60, sim_solat_time = 60;
	public double start_time2solat = 0, start_lapse_time = 0, simulate_lapse_time = 0;

	private static final String[] MONTHS_BM = {"Muharam", "Safar", "Rabiulawal", "Rabiulakhir", "Jamadilawal",
			"Jamadilakhir", "Rejab", "Syaaban", "Ramadan", "Syawal", "Zulkaedah", "Zulhijjah"};
	private static final String[] MONTHS_EN = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
			"Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qidah",
			"Dhu al-Hijjah"};
	private static final String[] NAMES = {"Imsak", "Subuh", "Syuruk", "Dhuha", "Zohor", "Asar", "Maghrib", "Isyak"};
	/**
	 * The next_waktu value of each NAMES entry; Syuruk and Dhuha both map to 3.
	 */
	private static final int[] WAKTU = {2, 1, 3, 3, 4, 5, 6, 7};
	// Name of each next_waktu value, and of the time before it, for the simulation.
	private static final String[] SIM_NAMES = {"", "Subuh", "Imsak", "Syuruk", "Zohor", "Asar", "Maghrib", "Isyak"};
	private static final String[] SIM_PREV = {"", "Isyak", "Isyak", "Subuh", "Syuruk", "Zohor", "Asar", "Maghrib"};
	// Important dates: Hijri month, day, Malay and English name.
	private static final Object[][] IMP_DATES = {
			{1, 1, "Awal Muharam", "Islamic New Year"}, {1, 10, "Asyura", "Ashura"},
			{3, 12, "Maulidur Rasul", "Mawlid an-Nabi"}, {7, 27, "Israk dan Mikraj", "Isra and Miraj"},
			{8, 15, "Nisfu Syaaban", "Nisf Shaban"}, {9, 1, "Awal Ramadan", "First of Ramadan"},
			{9, 17, "Nuzul Al-Quran", "Nuzul al-Quran"}, {10, 1, "Hari Raya Aidilfitri", "Eid al-Fitr"},
			{12, 9, "Hari Arafah", "Day of Arafah"}, {12, 10, "Hari Raya Aidiladha", "Eid al-Adha"}};
	private static final long JDN_EPOCH = 2440588;	// Julian day number of 1970-01-01
	private static final long HIJRI_EPOCH = 1948440;	// 1 Muharram 1 AH

	private DatabaseHandler mOpenHelper;
	private boolean english = false;
	// Stored month lengths, keyed by month count (year - 1) * 12 + month - 1.
	final Map<Integer, Integer> month_days = new HashMap<Integer, Integer>();

	public DSolatCalc(Context ctx) {
		mOpenHelper = BravivexApplication.getHelper(ctx);
	}

	/**
	 * Reads the Hijri month lengths the service stores as ("hijri", "<year>_<month>_maxday").
	 */
	public void reloadOffset() {
		// Cleared first so months no longer stored stop overriding the arithmetical lengths.
		month_days.clear();
		Cursor cursor = mOpenHelper.getReadableDB().rawQuery("Select meta_key,meta_value from meta_data where meta_id=?", new String[]{"hijri"});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String[] key = cursor.getString(0).split("_");
				try {
					// For example, key "1445_9_maxday" with value 30 stores month count 1444 * 12
					// + 8 = 17336 → 30. Numbers that don't parse are skipped.
					month_days.put((Integer.parseInt(key[0]) - 1) * 12 + Integer.parseInt(key[1]) - 1, Integer.parseInt(cursor.getString(1).trim()));
				} catch (NumberFormatException e) {
				}
			}
			cursor.close();
		}
		Log.d(TAG, "hijri month lengths: " + month_days);
	}

	/**
	 * Computes the times of year/month(1-12)/day, or of today when they are 0, then the prayer
	 * state at mCalendar (cal for a given day) and, with do_hijri_calc, the Hijri date.
	 */
	public void CalcSolatTime(boolean prefEnglish, Context ctx, int year, int month, int day, String tag, boolean calc_state) {
		english = prefEnglish;
		// Shifts to the place's local clock: 16:00 UTC with GMT 8.0 is 00:00 on the next local
		// day.
		long local_ms = (year == 0 ? mCalendar : cal).getTimeInMillis() + Math.round(GMT * 3600000.0);
		// floorDiv keeps moments before 1970 on the right day instead of rounding toward zero.
		long today = Math.floorDiv(local_ms, 86400000L);
		// Adding JDN_EPOCH turns days since 1970-01-01 into a Julian day number: day 0 becomes
		// 2440588.
		long jdn = year == 0 ? today + JDN_EPOCH : jdn(year, month, day);

		int[] t = day_minutes(jdn);
		JakimImsak = hhmm(t[0]);
		JakimSubuh = hhmm(t[1]);
		JakimSyuruk = hhmm(t[2]);
		DhuhaTime = hhmm(t[3]);
		JakimZohor = hhmm(t[4]);
		JakimAsar = hhmm(t[5]);
		JakimMaghrib = hhmm(t[6]);
		JakimIsyak = hhmm(t[7]);

		if (calc_state) {
			// Yesterday's Isyak, then today's and tomorrow's times; Imsak and Dhuha only when shown.
			long[] at = new long[17];
			int[] id = new int[17];
			int n = 0;
			at[n] = (today - 1) * 86400L + day_minutes(today - 1 + JDN_EPOCH)[7] * 60L;
			id[n++] = 7;
			for (int d = 0; d < 2; d++) {
				// t is reused only when the computed day is the same day the state is taken from.
				int[] m = d == 0 && jdn == today + JDN_EPOCH ? t : day_minutes(today + d + JDN_EPOCH);
				for (int i = 0; i < 8; i++) {
					if ((i == 0 && !ImsakEnabled) || (i == 3 && !dhuha_enabled))
						continue;
					at[n] = (today + d) * 86400L + m[i] * 60L;
					id[n++] = i;
				}
			}
			// Starting at 1 keeps k - 1 valid, and stopping at n - 1 keeps k inside the table. A
			// time equal to now counts as passed.
			int k = 1;
			while (k < n - 1 && at[k] * 1000L <= local_ms)
				k++;
			next_waktu = WAKTU[id[k]];
			WaktuStr = NAMES[id[k]];
			LapseStr = NAMES[id[k - 1]];
			// at holds local seconds since 1970, so /60 mod 1440 gives the minute of the day, e.g.
			// 5 days + 330 minutes → 5:30.
			NextTime = hhmm(Math.floorMod(at[k] / 60, 1440));
			PrevTime = hhmm(Math.floorMod(at[k - 1] / 60, 1440));
			// For example, at 05:20:30 with Subuh at 05:45, time2solat is 1470 seconds.
			time2solat = (at[k] * 1000L - local_ms) / 1000.0;
			lapse_time = (local_ms - at[k - 1] * 1000L) / 1000.0;
			ToTimeSec = count_down(time2solat);
			if (!simulate_enabled)
				day_index = Math.floorMod(today + 4, 7);	// 1970-01-01 was a Thursday; 0 is Sunday
		}

		if (do_hijri_calc) {
			int[] h = hijri(jdn);
			h_y = h[0];
			h_m = h[1];
			h_d = h[2];
			hijri_months = english ? MONTHS_EN : MONTHS_BM;
			hijri_date = hijri_text(h[0], h[1], h[2]);
		}
	}

	/**
	 * Fills imp_dates_array with the important Hijri dates from today on, nearest first. Each entry
	 * holds its title, date (yyyy-MM-dd), days (from today) and quadrant.
	 */
	public void get_imp_dates() {
		// The same local day as in CalcSolatTime, here kept as a Julian day number.
		long today = Math.floorDiv(mCalendar.getTimeInMillis() + Math.round(GMT * 3600000.0), 86400000L) + JDN_EPOCH;
		int year = hijri(today)[0];
		ArrayList<long[]> found = new ArrayList<long[]>();
		for (int i = 0; i < IMP_DATES.length; i++) {
			int m = (Integer) IMP_DATES[i][0], d = (Integer) IMP_DATES[i][1];
			// Tries this Hijri year first and moves a date already past to next year; today itself
			// stays, with days 0.
			long j = hijri_jdn((year - 1) * 12 + m - 1, d);
			if (j < today)
				j = hijri_jdn(year * 12 + m - 1, d);
			int p = 0;
			// Insertion keeps found sorted by date; equal dates keep their table order.
			while (p < found.size() && found.get(p)[0] <= j)
				p++;
			found.add(p, new long[]{j, i});
		}
		JSONArray list = new JSONArray();
		try {
			for (long[] f : found) {
				Object[] imp = IMP_DATES[(int) f[1]];
				long[] g = gregorian(f[0]);
				JSONObject obj = new JSONObject();
				obj.put("title", english ? imp[3] : imp[2]);
				obj.put("date", String.format("%04d-%02d-%02d", g[0], g[1], g[2]));
				obj.put("days", f[0] - today);
				obj.put("quadrant", 0);
				list.put(obj);
			}
		} catch (JSONException e) {
		}
		imp_dates_array = list;
	}

	/**
	 * Advances the simulated prayer (simulate_time_type, a next_waktu value) by step seconds: first
	 * the count-down from start_time2solat to its azan, then the time since that azan.
	 */
	public void do_simulate(int step) {
		simulate_lapse_time += step;
		// Jumaat is simulated as Friday: 5, with 0 as Sunday.
		if (simulate_jummaat)
			day_index = 5;
		long local_ms = mCalendar.getTimeInMillis() + Math.round(GMT * 3600000.0);
		// Seconds still left to the simulated azan; this turns negative once the azan has passed.
		double to_azan = start_time2solat - simulate_lapse_time;
		String name = SIM_NAMES[simulate_time_type];
		// The local minute of the day at which the simulated azan falls.
		int azan_minute = (int) Math.floorMod(Math.floorDiv(local_ms + Math.round(to_azan * 1000.0), 60000L), 1440L);
		if (to_azan > 0) {
			next_waktu = simulate_time_type;
			WaktuStr = name;
			LapseStr = SIM_PREV[simulate_time_type];
			if (simulate_time_type == 1 && ImsakEnabled)
				LapseStr = "Imsak";
			if (simulate_time_type == 4 && dhuha_enabled)
				LapseStr = "Dhuha";
			time2solat = to_azan;
			ToTimeSec = count_down(to_azan);
			NextTime = hhmm(azan_minute);
			lapse_time = start_lapse_time + simulate_lapse_time;
		} else {
			// After the azan, only the lapse fields change; next_waktu and WaktuStr keep their
			// last values.
			LapseStr = name;
			PrevTime = hhmm(azan_minute);
			lapse_time = simulate_lapse_time - start_time2solat;
		}
	}

	// Minutes after local midnight of Imsak, Subuh, Syuruk, Dhuha, Zohor, Asar, Maghrib, Isyak.
	private int[] day_minutes(long jdn) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mOpenHelper.mContext);
		// A stored row for LOC_CODE and the date overrides the computation; without one, the
		// sun-based times are used even when jakimtime is set.
		if (pref.getBoolean("jakimtime", false)) {
			long[] g = gregorian(jdn);
			Cursor c = mOpenHelper.getReadableDB().rawQuery("SELECT imsak,subuh,syuruk,zohor,asar,maghrib,isyak FROM solat_time WHERE zone=? AND solat_date=?",
					new String[]{pref.getString("LOC_CODE", ""), String.format("%04d-%02d-%02d", g[0], g[1], g[2])});
			try {
				if (c.moveToFirst()) {
					int[] m = new int[8];
					for (int i = 0; i < 7; i++) {
						String[] hm = c.getString(i).trim().split(":");
						// The stored columns have no Dhuha: columns 0-2 fill slots 0-2, and
						// columns 3-6 fill slots 4-7. For example, "13:15" → 795.
						m[i < 3 ? i : i + 1] = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
					}
					m[3] = m[2] + 28 + calc_param.dhuha_offset;
					return m;
				}
			} finally {
				c.close();
			}
		}
		CalcParam p = calc_param;
		// Subuh and Isyak depression angles; any method other than 1 or 2 gets JAKIM's.
		double fajr = p.calc_method == 1 ? 18 : p.calc_method == 2 ? 15 : 20;
		double isha = p.calc_method == 1 ? 17 : p.calc_method == 2 ? 15 : 18;
		// Starting guesses, in local hours, for Subuh, Syuruk, Zohor, Asar, Maghrib and Isyak.
		double[] h = {5, 6, 12, 15, 18, 19};
		// Two passes: each one recomputes the sun at the previous result to refine the time.
		for (int i = 0; i < 2; i++) {
			h[0] = sun_time(jdn, h[0], -fajr, 0, -1);
			// -0.833° puts the sun's upper edge on the horizon, allowing for refraction.
			h[1] = sun_time(jdn, h[1], -0.833, 0, -1);
			h[2] = sun_time(jdn, h[2], 0, 0, 0);
			h[3] = sun_time(jdn, h[3], 0, p.juristic, 1);
			h[4] = sun_time(jdn, h[4], -0.833, 0, 1);
			h[5] = sun_time(jdn, h[5], -isha, 0, 1);
		}
		// Imsak is 10 minutes before Subuh, Dhuha 28 minutes after Syuruk.
		int subuh = (int) Math.ceil(h[0] * 60) + p.subuh_offset;
		// Other times round up so they never show before the computed moment; Syuruk rounds down,
		// keeping the same margin the other way.
		int syuruk = (int) Math.floor(h[1] * 60) + p.syuruk_offset;
		return new int[]{subuh - 10, subuh, syuruk, syuruk + 28 + p.dhuha_offset,
				(int) Math.ceil(h[2] * 60) + p.zohor_offset, (int) Math.ceil(h[3] * 60) + p.asar_offset,
				(int) Math.ceil(h[4] * 60) + p.maghrib_offset, (int) Math.ceil(h[5] * 60) + p.isyak_offset};
	}

	/**
	 * Local hour at which the sun stands at altitude alt (degrees), before (dir -1) or after (1)
	 * its transit, or the transit itself (0); with shadow > 0 the altitude is the one where a
	 * shadow is that many lengths longer than at noon. hour is the estimate the sun is taken at.
	 */
	private double sun_time(long jdn, double hour, double alt, double shadow, int dir) {
		// Days from the J2000.0 epoch (JD 2451545.0) at the given local hour; jdn - 0.5 is that
		// day's midnight UT.
		double d = jdn - 0.5 + (hour - GMT) / 24.0 - 2451545.0;
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15.0;
		double decl = Math.asin(Math.sin(e) * Math.sin(l));
		double eqt = q / 15.0 - ra;
		// Wraps the equation of time into about ±12 hours, so q passing 360° does not shift noon
		// by a day.
		eqt -= 24.0 * Math.round(eqt / 24.0);
		// For example, GMT 8 at longitude 101.7 gives 12 + 8 - 6.78 = 13.22 hours, less the
		// equation of time.
		double noon = 12 + GMT - calc_GBT / 15.0 - eqt;
		if (dir == 0)
			return noon;
		double lat = Math.toRadians(calc_GLT);
		if (shadow > 0)
			alt = Math.toDegrees(Math.atan(1.0 / (shadow + Math.tan(Math.abs(lat - decl)))));
		double c = (Math.sin(Math.toRadians(alt)) - Math.sin(decl) * Math.sin(lat)) / (Math.cos(decl) * Math.cos(lat));
		return noon + dir * Math.toDegrees(Math.acos(c)) / 15.0;
	}

	private String hhmm(int minutes) {
		// floorMod folds negative or next-day minutes into the same day: -5 → 23:55.
		int h = Math.floorMod(minutes, 1440) / 60, m = Math.floorMod(minutes, 60);
		if (format24hr)
			return String.format("%02d:%02d", h, m);
		// 12-hour form without AM or PM; noon and midnight show as 12, e.g. 780 → 1:00.
		return String.format("%d:%02d", h % 12 == 0 ? 12 : h % 12, m);
	}

	// Count-down text as the screen shows it: HH:MM:SS, MM:SS below an hour, SS below a minute.
	private static String count_down(double seconds) {
		// Fractions of a second are dropped, e.g. 3725.7 → 01:02:05.
		int s = (int) Math.floor(seconds);
		if (s >= 3600)
			return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		if (s >= 60)
			return String.format("%02d:%02d", s / 60, s % 60);
		return String.format("%02d", s);
	}

	private String hijri_text(int y, int m, int d) {
		return english ? String.format("%d %s %d AH", d, MONTHS_EN[m - 1], y) : String.format("%d %s %dH", d, MONTHS_BM[m - 1], y);
	}

	private static long jdn(int y, int m, int d) {
		int a = (14 - m) / 12;
		long yy = y + 4800 - a;
		int mm = m + 12 * a - 3;
		// Gregorian date to Julian day number using integer division: 1970-01-01 gives 2440588.
		return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
	}

	// {year, month, day} of a Julian day number.
	private static long[] gregorian(long jdn) {
		// The inverse of jdn(): 2440588 gives 1970-01-01.
		long a = jdn + 32044, b = (4 * a + 3) / 146097, c = a - 146097 * b / 4;
		long d = (4 * c + 3) / 1461, e = c - 1461 * d / 4, m = (5 * e + 2) / 153;
		return new long[]{100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1};
	}

	// First day of Hijri month k = (year - 1) * 12 + month - 1 in the arithmetical calendar
	// (leap years 2, 5, 7, 10, 13, 16, 18, 21, 24, 26, 29 of each 30).
	private static long tabular_start(int k) {
		int y = k / 12 + 1, m = k % 12 + 1;
		// ceil(29.5 * (m - 1)) alternates 30- and 29-day months, and (3 + 11y) / 30 counts the
		// leap days of the years before y.
		return (long) Math.ceil(29.5 * (m - 1)) + (y - 1) * 354L + (3 + 11L * y) / 30 + HIJRI_EPOCH;
	}

	private int month_length(int k) {
		Integer days = month_days.get(k);
		// A stored length wins; otherwise the month gets its arithmetical length, 29 or 30.
		return days != null ? days : (int) (tabular_start(k + 1) - tabular_start(k));
	}

	// From the first stored month on, each month starts where the one before ends.
	private int first_stored() {
		int first = Integer.MAX_VALUE;
		// This is Integer.MAX_VALUE when nothing is stored, so callers keep the arithmetical
		// calendar.
		for (int k : month_days.keySet())
			first = Math.min(first, k);
		return first;
	}

	private long hijri_jdn(int k, int d) {
		int k0 = first_stored();
		long start = tabular_start(k);
		// Month starts are chained through month_length, so one stored length also moves every
		// later month.
		if (k0 < k) {
			start = tabular_start(k0);
			for (int j = k0; j < k; j++)
				start += month_length(j);
		}
		return start + d - 1;
	}

	private int[] hijri(long jdn) {
		// Estimates the year at 10631 days per 30 years, then steps forward month by month to the
		// one holding jdn.
		int k = (int) ((30 * (jdn - HIJRI_EPOCH) + 10646) / 10631 - 1) * 12;
		while (tabular_start(k + 1) <= jdn)
			k++;
		long start = tabular_start(k);
		int k0 = first_stored();
		if (k0 <= k) {
			k = k0;
			start = tabular_start(k0);
			// Walks from the first stored month just as hijri_jdn does, so the two always agree.
			while (jdn >= start + month_length(k))
				start += month_length(k++);
		}
		// k is the month count, e.g. 17336 → year 1445, month 9.
		return new int[]{k / 12 + 1, k % 12 + 1, (int) (jdn - start) + 1};
	}
}
