/*
 * Robolectric tests of DSolatCalc: each test builds a calculator through calc, runs CalcSolatTime
 * for a date and reads its public time strings and state fields. The sun helper gives reference
 * minutes from textbook formulas, so Zohor and Asar are checked independently of the calculator's
 * own formulas. The last test writes a calendar row and sets preferences through the application's
 * database helper, then turns jakimtime off again at its end.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * DSolatCalc: the day's times against the sun (checked with independent textbook approximations),
 * the Asar shadow rule, the Hijri date with a stored month length, the prayer state, and the
 * loaded calendar's times in place of the computed ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DSolatCalcTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Latitude and longitude are in degrees, the zone in hours east of GMT; 24-hour format keeps
	 * the strings as HH:MM, which minutes parses.
	 */
	private DSolatCalc calc(double lat, double lng, double zone) {
		DSolatCalc c = new DSolatCalc(ctx);
		c.calc_GLT = lat;
		c.calc_GBT = lng;
		c.GMT = zone;
		c.format24hr = true;
		c.dhuha_enabled = true;
		c.do_hijri_calc = true;
		return c;
	}

	/**
	 * Minutes after midnight, e.g. "13:08" gives 13 * 60 + 8 = 788; any part after a second colon
	 * is ignored.
	 */
	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/**
	 * Local minute at which the sun crosses the meridian (shadow < 0), or, after it, stands where
	 * a shadow is `shadow` lengths longer than at noon (NOAA equation of time and declination).
	 */
	private static double sun(double lat, double lng, double zone, int day_of_year, double shadow) {
		// g is the fractional year in radians; eqt comes out in minutes and decl in radians.
		double g = 2 * Math.PI / 365 * (day_of_year - 1);
		double eqt = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		// Clock noon shifted by 4 minutes per degree between the zone meridian and the longitude:
		// for zone 8 at 101.7 that is (120 - 101.7) * 4 = 73.2 minutes, before the equation of
		// time.
		double noon = 720 + (zone * 15 - lng) * 4 - eqt;
		if (shadow < 0)
			return noon;
		double phi = Math.toRadians(lat);
		// Asar altitude: the shadow is `shadow` lengths plus the noon shadow tan|phi - decl|.
		double alt = Math.atan(1 / (shadow + Math.tan(Math.abs(phi - decl))));
		// Hour angle of that altitude, turned into 4 minutes per degree after noon.
		double h = Math.acos((Math.sin(alt) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl)));
		return noon + Math.toDegrees(h) * 4;
	}

	@Test
	public void timesInOrderWithZohorAtTransitAndAsarByShadowFactor() {
		double[] p = {3.1597, 101.7, 8};	// Kuala Lumpur
		DSolatCalc c = calc(p[0], p[1], p[2]);
		c.CalcSolatTime(true, ctx, 2026, 12, 12, "test", true);
		// The eight times must rise strictly, Imsak first and Isyak last.
		String[] times = {c.JakimImsak, c.JakimSubuh, c.JakimSyuruk, c.DhuhaTime, c.JakimZohor, c.JakimAsar, c.JakimMaghrib, c.JakimIsyak};
		for (int i = 1; i < times.length; i++)
			assertTrue(times[i - 1] + " < " + times[i], minutes(times[i - 1]) < minutes(times[i]));

		// 2026-12-12 is day 346. The times are rounded up and moved by the offsets.
		double transit = sun(p[0], p[1], p[2], 346, -1);
		// The offset is removed so the raw time is compared; rounding up allows up to 2 minutes
		// late.
		double zohor = minutes(c.JakimZohor) - c.calc_param.zohor_offset;
		assertTrue(c.JakimZohor + " vs transit " + transit, zohor >= transit - 1 && zohor <= transit + 2);

		double asar1 = minutes(c.JakimAsar) - c.calc_param.asar_offset;
		// Juristic 2 is checked against the two-length shadow and must fall later than the
		// one-length Asar.
		c.calc_param.juristic = 2;
		c.CalcSolatTime(true, ctx, 2026, 12, 12, "test", true);
		double asar2 = minutes(c.JakimAsar) - c.calc_param.asar_offset;
		assertEquals(sun(p[0], p[1], p[2], 346, 1), asar1, 2);
		assertEquals(sun(p[0], p[1], p[2], 346, 2), asar2, 2);
		assertTrue(asar2 > asar1);
	}

	@Test
	public void hijriDateAndStoredMonthLength() {
		DSolatCalc c = calc(3.1597, 101.7, 8);
		c.CalcSolatTime(false, ctx, 2025, 3, 1, "test", true);
		assertEquals("1 9 1446", c.h_d + " " + c.h_m + " " + c.h_y);	// 1 Ramadan 1446
		c.CalcSolatTime(false, ctx, 2026, 12, 12, "test", true);
		assertEquals("2 Rejab 1448H", c.hijri_date);

		// Jamadilakhir 1448 has 29 days in the arithmetical calendar; stored as 30, Rejab starts a day later.
		BravivexApplication.getHelper(ctx).save_meta_data("hijri", "1448_6_maxday", "30");
		// The stored month length only takes effect after reloadOffset.
		c.reloadOffset();
		c.CalcSolatTime(true, ctx, 2026, 12, 12, "test", true);
		assertEquals("1 7 1448", c.h_d + " " + c.h_m + " " + c.h_y);
		c.CalcSolatTime(true, ctx, 2026, 12, 11, "test", true);
		// A 30th of the month exists only because of the stored length.
		assertEquals("30 Jumada al-Akhirah 1448 AH", c.hijri_date);
	}

	@Test
	public void stateMovesToNextPrayerWhenItsTimePasses() {
		DSolatCalc c = calc(3.1597, 101.7, 8);
		c.CalcSolatTime(false, ctx, 2026, 12, 12, "test", true);
		int zohor = minutes(c.JakimZohor);
		// Midnight in the same zone as the calculator, so the minute offsets below match its
		// times.
		Calendar kl = new GregorianCalendar(TimeZone.getTimeZone("GMT+08:00"));
		kl.clear();
		kl.set(2026, Calendar.DECEMBER, 12, 0, 0, 0);
		long midnight = kl.getTimeInMillis();

		// One minute before Zohor: the countdown is 60 seconds and Dhuha is the period running.
		c.mCalendar.setTimeInMillis(midnight + (zohor - 1) * 60000L);
		c.CalcSolatTime(false, ctx, 0, 0, 0, "test", true);
		assertEquals(4, c.next_waktu);
		assertEquals("Zohor", c.WaktuStr);
		assertEquals("Dhuha", c.LapseStr);
		assertEquals(60.0, c.time2solat, 0.001);
		assertEquals("01:00", c.ToTimeSec);

		// Half a minute after Zohor the next prayer is Asar and 30 seconds have elapsed.
		c.mCalendar.setTimeInMillis(midnight + zohor * 60000L + 30000L);
		c.CalcSolatTime(false, ctx, 0, 0, 0, "test", true);
		assertEquals(5, c.next_waktu);
		assertEquals("Asar", c.WaktuStr);
		assertEquals("Zohor", c.LapseStr);
		assertEquals(c.JakimZohor, c.PrevTime);
		assertEquals(30.0, c.lapse_time, 0.001);
	}

	@Test
	public void loadedCalendarGivesTheDaysTimesWhenJakimtimeIsOn() {
		ContentValues row = new ContentValues();
		String[] cols = {"zone", "solat_date", "imsak", "subuh", "syuruk", "zohor", "asar", "maghrib", "isyak"};
		String[] vals = {"SGR03", "2026-12-12", "05:41", "05:51", "07:01", "13:00", "16:20", "19:00", "20:10"};
		for (int i = 0; i < cols.length; i++)
			row.put(cols[i], vals[i]);
		DatabaseHandler db = BravivexApplication.getHelper(ctx);	// kept from the first test, with its context
		db.getWritableDB().insert("solat_time", null, row);
		// The jakimtime flag and LOC_CODE select the row just inserted for SGR03.
		PreferenceManager.getDefaultSharedPreferences(db.mContext).edit().putBoolean("jakimtime", true).putString("LOC_CODE", "SGR03").commit();

		DSolatCalc c = calc(3.1597, 101.7, 8);
		c.CalcSolatTime(false, ctx, 2026, 12, 12, "test", true);
		// DhuhaTime is not a column of the row, so its 07:29 comes from the calculator.
		assertEquals("05:41 05:51 07:01 07:29 13:00 16:20 19:00 20:10", c.JakimImsak + " " + c.JakimSubuh + " " + c.JakimSyuruk
				+ " " + c.DhuhaTime + " " + c.JakimZohor + " " + c.JakimAsar + " " + c.JakimMaghrib + " " + c.JakimIsyak);

		// With jakimtime off the computed Zohor replaces the row's 13:00.
		PreferenceManager.getDefaultSharedPreferences(db.mContext).edit().putBoolean("jakimtime", false).commit();
		c.CalcSolatTime(false, ctx, 2026, 12, 12, "test", true);
		assertEquals("13:08", c.JakimZohor);
	}
}
