package com.bravivex.lib;

/**
 * One place's prayer-time parameters: its id and names, area and country, position and time zone,
 * the calculation method (Subuh and Isyak sun angles: 0 JAKIM 20° and 18°, 1 Muslim World League
 * 18° and 17°, 2 ISNA 15° and 15°), the Asar shadow factor (juristic:
 * 1 Shafi'i, 2 Hanafi) and the minutes added to each computed time (the ihtiyat). A new one holds
 * Kuala Lumpur with JAKIM's rules.
 */
public class CalcParam {
	public String id = "";
	public String ActiveWaktuStr = "";
	public String ActivePreQuranWaktuStr = "";
	public String ActivePreWaktuStr = "";
	public String ActiveLapseWaktuStr = "";
	public String ActiveSilenceLapseWaktuStr = "";
	public String areazone = "";
	public String countrycode = "MY";
	public String area_desc = "";
	public String topic = "";

	public double lat = 3.1597;
	public double lng = 101.7;
	public double gmt_offset = 8.0;
	/**
	 * Shadow lengths added to the noon shadow for Asar; DSolatCalc ignores it when it is 0 or
	 * below.
	 */
	public double juristic = 1.0;

	/**
	 * Any value other than 1 or 2 gets JAKIM's angles in DSolatCalc.
	 */
	public int calc_method = 0;
	// Seconds are rounded up, then these minutes are added; Syuruk is rounded down and moved earlier.
	public int subuh_offset = 1;
	public int syuruk_offset = -1;
	public int dhuha_offset = 0;
	public int zohor_offset = 1;
	public int asar_offset = 1;
	public int maghrib_offset = 1;
	public int isyak_offset = 1;
}
