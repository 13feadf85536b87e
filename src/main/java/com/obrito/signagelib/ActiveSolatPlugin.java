/*
 * Keeps the clock, date and solat-time text of a GLSignageBase renderer up to date and decides
 * when the renderer enters its azan, iqamah and solat display phases. The constructor reads
 * location and per-solat timing settings from shared preferences and renderer meta data into
 * mRenderer.solatcalc. update_next_solat_time takes the current time and the milliseconds since
 * its previous call. It waits about 10 s before the first calculation; after that, roughly once a
 * second, it rewrites the text slots in mRenderer.tm and then runs do_solat_time_calc. That method
 * refreshes solatcalc, picks the window lengths for the current waktu and writes countdown text,
 * images and mode flags back onto the renderer, which holds nearly all the shared state.
 */
package com.obrito.signagelib;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.TextObject;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only startup timers, a toggle timer and two public indices live here; everything else is read
 * from and written to mRenderer and mRenderer.solatcalc. init runs inside the constructor and
 * dereferences mRenderer.mContext, mOpenHelper and solatcalc, so those must already exist when the
 * plugin is built.
 */
public class ActiveSolatPlugin {
    /**
     * Parsed from the "LONG" preference in init, then copied into solatcalc.calc_GBT on every
     * one-second tick.
     */
    public double GBT;
    /**
     * Parsed from the "LAT" preference in init, then copied into solatcalc.calc_GLT on every
     * one-second tick.
     */
    public double GLT;
    /**
     * Parsed from the "GMT2" preference (default 8) in init, then copied into solatcalc.GMT on
     * every one-second tick.
     */
    public double GMT;
    /**
     * Parsed from the "HEIGHT2" preference, default 0.
     */
    public double HGT;

    /**
     * Collects each solat config object that init parses, in the order Subuh, Zohor, Asar,
     * Maghrib, Isyak, Jumaat. An entry with no meta data is skipped, so later positions shift down
     * and the array can hold fewer than six. It stays empty when Subuh is missing.
     */
    public JSONArray jsonArray = new JSONArray();

    /**
     * Counts do_solat_time_calc calls since simulate_error was last raised; message 405 is posted
     * only once it exceeds 5.
     */
    private int delay_count = 0;
    /**
     * The comment lists only 0-4. do_solat_time_calc maps no value for next_waktu 3, so the index
     * keeps its previous value then.
     */
    public int solat_index = 0;//0=subuh,1=zohor,2=asar,3=maghrib,4=isyak
    /**
     * Weekday index from Sunday 0 to Saturday 6. It is recomputed only on calls that fall outside
     * the solat window, and during simulation it is copied from solatcalc.day_index.
     */
    public int day_index = 0;
    /**
     * Milliseconds summed from every update until both startup flags are true; after that it stops
     * growing.
     */
    public float start_lapse = 0;
    /**
     * Seconds added to the displayed clock and passed to solatcalc.offset_second, but only while
     * offset_enabled is true. For example, 90 puts the shown time one and a half minutes ahead.
     */
    public int offset_second=0;
    public boolean offset_enabled = false;
    /**
     * Becomes true after the first do_solat_time_calc, about 10 s after updates begin. The
     * per-second calculation is gated on it.
     */
    public boolean active_solat_started = false;
    /**
     * Becomes true once start_lapse has passed 5000 ms; the first calculation waits a further 5000
     * ms after that.
     */
    public boolean delayed_started = false;

    /**
     * Milliseconds since the digital-mode date last swapped between Gregorian and Hijri text. Only
     * that swap resets it, so after a long spell in another mode the first digital tick swaps at
     * once.
     */
    private float hijri_date_lapse=0;

    /**
     * While true in digital mode without a forced digital clock, the "year" slot shows the Hijri
     * day and month and "hijri_year" shows the Hijri year.
     */
    public boolean hijri_date_toggle=false;
    /**
     * Gates only the per-second calculation; the single calculation that ends startup runs
     * regardless of this flag.
     */
    public boolean solat_time_calc_enabled = true;


    public String tag = "activeSolatPlugin";

    public GLSignageBase mRenderer;

	/**
	 * When this is empty, the enable flags are looked up under the literal key "venueid" and the
	 * timing config under "solat_param".
	 */
	private String venueid = "";

	/**
	 * The renderer and venue are stored before init because init reads both.
	 */
	public ActiveSolatPlugin(GLSignageBase renderer, String venueid){
		this.mRenderer = renderer;
		this.venueid = venueid;
		this.init();
	}
    // ======================================================================
    // initialize any existing renderer values here before using in plugin 
    // ======================================================================    
    void init(){
        // The location is stored as text. Float.valueOf throws NumberFormatException out of the
        // constructor if any of these four values is not numeric.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext.getApplicationContext());
        this.GLT = Float.valueOf(pref.getString("LAT", "3.1597"));
        this.GBT = Float.valueOf(pref.getString("LONG", "101.7"));
        this.HGT = Float.valueOf(pref.getString("HEIGHT2", "0"));
        this.GMT = Float.valueOf(pref.getString("GMT2", "8"));

        // Read only here; digital mode may later force it to false in update_next_solat_time.
        mRenderer.pref24hrFormat = pref.getBoolean("pref24hrFormat",false);
        String imsak_enable = "1";
        // These lookups can only switch a feature off. Any stored value other than "0", including
        // the default "1", leaves the renderer flag as it was.
        if(this.venueid.length()==0) {
            imsak_enable = mRenderer.mOpenHelper.get_meta_data("venueid", "imsak_enable", "1");
        } else {
            imsak_enable = mRenderer.mOpenHelper.get_meta_data(this.venueid, "imsak_enable", "1");
        }
        if(imsak_enable.equals("0"))
            mRenderer.ImsakEnabled=false;

        String dhuha_enable = "1";

        if(this.venueid.length()==0) {
            dhuha_enable = mRenderer.mOpenHelper.get_meta_data("venueid", "dhuha_enable", "1");
        } else {
            dhuha_enable = mRenderer.mOpenHelper.get_meta_data(this.venueid, "dhuha_enable", "1");
        }
        if(dhuha_enable.equals("0"))
            mRenderer.dhuha_enabled=false;

        // Lookup order for the timing config, tested on the Subuh entry: with venue "V1" it tries
        // "solat_param_V1", then "solat_param_", then "solat_param". With no venue it tries
        // "solat_param", then "solat_param_", then "solat_param" again.
        String solat_config = "";
        if(this.venueid.length()>0)
            solat_config = "solat_param_"+this.venueid;
        else
            solat_config = "solat_param";
        String meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Subuh");

        if(meta_lapse.length()==0){
            solat_config = "solat_param_";
            meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Subuh");
            if(meta_lapse.length()==0){
                solat_config = "solat_param";
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Subuh");
            }
        }

        // Whether any timing config loads depends on Subuh alone; the other five entries are then
        // read under the same key, and each is optional.
        if(meta_lapse.length()>0){
            // If one entry fails to parse, that entry and every entry after it are skipped. Values
            // already applied stay, and the remaining solatcalc fields keep whatever they held
            // before.
            try {
                JSONObject json = new JSONObject(meta_lapse);
                this.jsonArray.put(json);
                // optInt gives 0 for a missing or non-numeric field, so an entry without
                // "iqamah_int" yields a zero iqamah length. These ints are later compared with
                // solatcalc.lapse_time, which the countdowns format as seconds.
                mRenderer.solatcalc.prior_to_azan_fajr = json.optInt("prior_azan_int");
                mRenderer.solatcalc.time_to_iqomah_fajr = json.optInt("iqamah_int");
                mRenderer.solatcalc.solat_time_fajr = json.optInt("solat_int");
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Zohor");
                if(meta_lapse.length()>0){
                    json = new JSONObject(meta_lapse);
                    this.jsonArray.put(json);
                    mRenderer.solatcalc.prior_to_azan_zohor = json.optInt("prior_azan_int");
                    mRenderer.solatcalc.time_to_iqomah_zohor = json.optInt("iqamah_int");
                    mRenderer.solatcalc.solat_time_zohor = json.optInt("solat_int");
                }
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Asar");
                if(meta_lapse.length()>0) {
                    json = new JSONObject(meta_lapse);
                    this.jsonArray.put(json);
                    mRenderer.solatcalc.prior_to_azan_asar = json.optInt("prior_azan_int");
                    mRenderer.solatcalc.time_to_iqomah_asar = json.optInt("iqamah_int");
                    mRenderer.solatcalc.solat_time_asar = json.optInt("solat_int");
                }
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Maghrib");
                if(meta_lapse.length()>0) {
                    json = new JSONObject(meta_lapse);
                    this.jsonArray.put(json);
                    mRenderer.solatcalc.prior_to_azan_maghrib = json.optInt("prior_azan_int");
                    mRenderer.solatcalc.time_to_iqomah_maghrib = json.optInt("iqamah_int");
                    mRenderer.solatcalc.solat_time_maghrib = json.optInt("solat_int");
                }
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Isyak");
                if(meta_lapse.length()>0) {
                    json = new JSONObject(meta_lapse);
                    this.jsonArray.put(json);
                    mRenderer.solatcalc.prior_to_azan_isyak = json.optInt("prior_azan_int");
                    mRenderer.solatcalc.time_to_iqomah_isyak = json.optInt("iqamah_int");
                    mRenderer.solatcalc.solat_time_isyak = json.optInt("solat_int");
                }
                meta_lapse = mRenderer.mOpenHelper.get_meta_data(solat_config,"Jumaat");
                if(meta_lapse.length()>0) {
                    json = new JSONObject(meta_lapse);
                    this.jsonArray.put(json);
                    mRenderer.solatcalc.prior_to_azan_jumaat = json.optInt("prior_azan_int");
                    mRenderer.solatcalc.time_to_iqomah_jumaat = json.optInt("iqamah_int");
                    mRenderer.solatcalc.solat_time_jumaat = json.optInt("solat_int");
                }
            } catch (JSONException e) {
            }
        }
    }
    /**
     * timeInMilliseconds is the current time; lastUpdateTimeInMilliseconds is the time elapsed
     * since the previous call and drives every timer here. When both thresholds are reached in one
     * call, the display text is refreshed before the solat calculation runs.
     */
    public void update_next_solat_time(long timeInMilliseconds, long lastUpdateTimeInMilliseconds){

        // The offset changes only the time handed to solatcalc's calendar below. The clock text is
        // read separately from the device clock, which gets the same offset applied on its own.
        if(this.offset_enabled) {
            timeInMilliseconds = timeInMilliseconds + this.offset_second * 1000;
        }
        mRenderer.solat_lapse += lastUpdateTimeInMilliseconds;

        mRenderer.minute_lapse += lastUpdateTimeInMilliseconds;

        this.hijri_date_lapse += lastUpdateTimeInMilliseconds;
        // Both startup stages share one accumulator. With 100 ms steps, delayed_started turns true
        // on the step where start_lapse reaches 5100, and the first calculation runs when it
        // reaches 10100. After that this block is skipped.
        if(!this.active_solat_started || !this.delayed_started){
            this.start_lapse += lastUpdateTimeInMilliseconds;
            if(this.delayed_started==false){
                if (this.start_lapse > 5000) {
                    this.delayed_started = true;
                }
            }else{
                if (this.start_lapse > 10000) {
                    do_solat_time_calc(lastUpdateTimeInMilliseconds);
                    this.active_solat_started = true;
                }
            }
        }

        // The accumulator is reset to zero rather than reduced by 1000, so any excess is dropped.
        // For example, 1030 ms leaves nothing carried over, so ticks come at least 1000 ms apart
        // and usually a little more.
        if(mRenderer.solat_lapse >= 1000) {
            // do_solat_time_calc raises need_restart when the day changes. Message 205 is posted
            // on the next tick unless service_restart is set, and the flag is cleared in either
            // case.
            if(mRenderer.need_restart){
                mRenderer.need_restart=false;
                if(!mRenderer.service_restart) {
                    mRenderer.PostMessage(205);
                }
            }
            mRenderer.solat_lapse=0;
            // These inputs are refreshed on every tick so that the next CalcSolatTime sees the
            // current location, offset time and format.
            mRenderer.solatcalc.mCalendar.setTimeInMillis(timeInMilliseconds);
            mRenderer.solatcalc.calc_GLT = this.GLT;
            mRenderer.solatcalc.calc_GBT = this.GBT;
            mRenderer.solatcalc.GMT = this.GMT;
            mRenderer.solatcalc.alert_prior = 10;
            mRenderer.solatcalc.format24hr = mRenderer.pref24hrFormat;
            mRenderer.solatcalc.ignored_timed=true;

            Calendar c = Calendar.getInstance();

            if(this.offset_enabled)
                c.add(Calendar.SECOND, this.offset_second);

            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            String time = String.format("%d:%02d:%02d", hour, minute, second);
            String sec = String.format("%02d", second);


            String am_pm = "";

            // Digital mode writes false into the renderer's own 24-hour flag. solatcalc.format24hr
            // was copied from that flag above, so it only picks up the change on the next tick.
            if(mRenderer.digital_mode) {
                mRenderer.pref24hrFormat=false;
            }

            if(mRenderer.digital_mode){
                // 12-hour form: 13-23 become 1-11 and 12 stays 12. Hour 0 is shown as 12. Seconds
                // are dropped from "time" here and shown separately through "second".
                if(hour>12){
                    hour = hour - 12;
                    time = String.format("%d:%02d", hour, minute);
                }else if(hour == 12){
                    time = String.format("%d:%02d", hour, minute);
                }else{
                    time = String.format("%d:%02d", hour == 0 ? 12 : hour, minute);
                }
                // The hour is read again because it was reduced above. For example, 15:07 gives
                // time "3:07" and, from 15, "PM"; hour 12 gives PM and hour 0 gives AM.
                hour = c.get(Calendar.HOUR_OF_DAY);
                if(hour > 12){
                    am_pm = String.format("PM");
                }else if(hour == 12){
                    am_pm = String.format("PM");
                }else{
                    am_pm = String.format("AM");
                }
            }else if(!mRenderer.pref24hrFormat) {
                // This repeats the 12-hour conversion for non-digital mode. In non-digital 24-hour
                // mode the time keeps its seconds, for example "0:05:09".
                if(hour>12){
                    hour = hour - 12;
                    time = String.format("%d:%02d", hour, minute);
                }else if(hour == 12){
                    time = String.format("%d:%02d", hour, minute);
                }else{
                    time = String.format("%d:%02d", hour == 0 ? 12 : hour, minute);
                }
                hour = c.get(Calendar.HOUR_OF_DAY);
                if(hour > 12){
                    am_pm = String.format("PM");
                }else if(hour == 12){
                    am_pm = String.format("PM");
                }else{
                    am_pm = String.format("AM");
                }
            }
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            int day_of_week = c.get(Calendar.DAY_OF_WEEK);

            // Languages "bm", "indo" and "jawi" get Malay day names and any other language gets
            // English. day_name is used only in the digital-mode date text.
            String day_name = "";
            if(Calendar.MONDAY == day_of_week) {
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Isnin";
                } else {
                    day_name = "Monday";
                }
            }else if(Calendar.TUESDAY == day_of_week){
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Selasa";
                } else {
                    day_name = "Tuesday";
                }
            }else if(Calendar.WEDNESDAY == day_of_week){
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Rabu";
                } else {
                    day_name = "Wednesday";
                }
            }else if(Calendar.THURSDAY == day_of_week){
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Khamis";
                } else {
                    day_name = "Thursday";
                }
            }else if(Calendar.FRIDAY == day_of_week || mRenderer.solatcalc.simulate_jummaat){
                // Monday to Thursday are tested before this branch, so simulate_jummaat gives a
                // Friday name on Saturday or Sunday but not on Monday to Thursday.
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Jumaat";
                } else {
                    day_name = "Friday";
                }
            }else if(Calendar.SATURDAY == day_of_week){
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Sabtu";
                } else {
                    day_name = "Saturday";
                }
            }else if(Calendar.SUNDAY == day_of_week){
                if (mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")) {
                    day_name = "Ahad";
                } else {
                    day_name = "Sunday";
                }
            }
            // The "date", "year" and "hijri_year" slots are rewritten every tick. Within this
            // block a later putText to the same slot replaces an earlier one.
            if(mRenderer.display_hijri_date) {
                if (mRenderer.enlarge_count_down && !mRenderer.digital_mode) {
                    this.hijri_date_toggle=false;
                    // h_m is 1-based, and the range check keeps hijri_months[h_m - 1] in bounds.
                    // An out-of-range month blanks all three slots.
                    if (mRenderer.solatcalc.h_m > 0 && mRenderer.solatcalc.h_m <= 12) {
                        mRenderer.tm.putText("date", String.format("%d %s",
                                mRenderer.solatcalc.h_d, mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m - 1]));
                        mRenderer.tm.putText("year", String.format("%d", mRenderer.solatcalc.h_y));
                        mRenderer.tm.putText("hijri_year", "");
                    } else {
                        mRenderer.tm.putText("date", "");
                        mRenderer.tm.putText("year", "");
                        mRenderer.tm.putText("hijri_year", "");
                    }
                } else {
                    // Calendar.MONTH is 0-based, which matches direct indexing into months. Only
                    // "bm" switches to months_malay; "indo" and "jawi" keep months.
                    mRenderer.tm.putText("date", String.format("%d %s", day, mRenderer.months[month]));
                    if (mRenderer.language.equals("bm")) {
                        mRenderer.tm.putText("date", String.format("%d %s", day, mRenderer.months_malay[month]));
                    }
                    mRenderer.tm.putText("year", String.format("%d", year));

                    if (mRenderer.digital_mode) {
                        mRenderer.tm.putText("date", day_name);
                        mRenderer.tm.putText("year", String.format("%d %s %d", day, mRenderer.months[month], year));
                        if (mRenderer.language.equals("bm")) {
                            mRenderer.tm.putText("year", String.format("%d %s %d", day, mRenderer.months_malay[month], year));
                        }
                        // The lapse is tested only on one-second ticks, so the Gregorian and Hijri
                        // forms alternate roughly every 10 to 11 seconds. If the Hijri month is
                        // out of range while toggled, "year" keeps the Gregorian text.
                        if (!mRenderer.analogClock.digital_clock_forced) {
                            if (this.hijri_date_toggle) {
                                if (mRenderer.solatcalc.h_m > 0 && mRenderer.solatcalc.h_m <= 12) {
                                    mRenderer.tm.putText("year", String.format("%d %s",
                                            mRenderer.solatcalc.h_d, mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m - 1]));
                                    mRenderer.tm.putText("hijri_year", String.format("%d", mRenderer.solatcalc.h_y));
                                }
                            } else {
                                mRenderer.tm.putText("hijri_year", "");
                            }
                            if (this.hijri_date_lapse > 10000) {
                                this.hijri_date_lapse = 0;
                                this.hijri_date_toggle = !this.hijri_date_toggle;
                            }
                        } else {
                            // With a forced digital clock, the weekday and the full Gregorian date
                            // go together into "date" and "year" is blanked.
                            mRenderer.tm.putText("date", day_name + " " + String.format("%d %s %d", day, mRenderer.months[month], year));
                            if (mRenderer.language.equals("bm")) {
                                mRenderer.tm.putText("date", day_name + " " + String.format("%d %s %d", day, mRenderer.months_malay[month], year));
                            }
                            mRenderer.tm.putText("year","");
                        }
                        TextObject obj = mRenderer.tm.getObject("date");
                        if (obj != null)
                            obj.color = mRenderer.get_digital_clock_color();
                        obj = mRenderer.tm.getObject("year");
                        if (obj != null)
                            obj.color = mRenderer.get_digital_clock_color();
                        obj = mRenderer.tm.getObject("hijri_year");
                        if (obj != null)
                            obj.color = mRenderer.get_digital_clock_color();
                    } else {
                        this.hijri_date_toggle=false;
                        mRenderer.tm.putText("hijri_year", "");
                    }
                }
                // This runs after either branch above. When the Hijri month is valid it overwrites
                // hijri_year with "day month, year".
                if (mRenderer.analogClock.digital_clock_forced) {
                    if (mRenderer.solatcalc.h_m > 0 && mRenderer.solatcalc.h_m <= 12) {
                        String tmp = String.format("%d %s", mRenderer.solatcalc.h_d, mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m - 1]);
                        tmp+=", "+String.format("%d", mRenderer.solatcalc.h_y);
                        mRenderer.tm.putText("hijri_year", tmp);
                    }
                }
            }else{
                // Without Hijri display, the Gregorian date always shows and hijri_year is
                // blanked.
                mRenderer.tm.putText("hijri_year", "");
                mRenderer.tm.putText("date", String.format("%d %s", day, mRenderer.months[month]));
                if (mRenderer.language.equals("bm")) {
                    mRenderer.tm.putText("date", String.format("%d %s", day, mRenderer.months_malay[month]));
                }
                mRenderer.tm.putText("year", String.format("%d", year));
                if (mRenderer.digital_mode) {
                    mRenderer.tm.putText("date", day_name);
                    mRenderer.tm.putText("year", String.format("%d %s %d", day, mRenderer.months[month], year));
                    if (mRenderer.language.equals("bm")) {
                        mRenderer.tm.putText("year", String.format("%d %s %d", day, mRenderer.months_malay[month], year));
                    }
                    TextObject obj = mRenderer.tm.getObject("date");
                    if (obj != null)
                        obj.color = mRenderer.get_digital_clock_color();
                    obj = mRenderer.tm.getObject("year");
                    if (obj != null)
                        obj.color = mRenderer.get_digital_clock_color();
                }
            }
            mRenderer.tm.putText("time",time);
            TextObject obj = mRenderer.tm.getObject("time");
            if(obj!=null)
                obj.color = mRenderer.get_digital_clock_color();

            // This runs after every branch above, so these three slots always finish the tick in
            // calendar_color, whatever color was set on them earlier.
            obj = mRenderer.tm.getObject("year");
            if(obj!=null)
                obj.color = mRenderer.calendar_color;

            obj = mRenderer.tm.getObject("hijri_year");
            if(obj!=null)
                obj.color = mRenderer.calendar_color;

            obj = mRenderer.tm.getObject("date");
            if(obj!=null)
                obj.color = mRenderer.calendar_color;


            // Only non-digital 24-hour mode hides am_pm and second. Every other mode shows both,
            // and digital mode always counts as 12-hour.
            if (!mRenderer.digital_mode && mRenderer.pref24hrFormat) {
                mRenderer.tm.putText("am_pm", "");
                mRenderer.tm.putText("second", "");
            } else {
                mRenderer.tm.putText("am_pm", am_pm);
                obj = mRenderer.tm.getObject("am_pm");
                if (obj != null)
                    obj.color = mRenderer.get_digital_clock_color();
                mRenderer.tm.putText("second", sec);
                obj = mRenderer.tm.getObject("second");
                if (obj != null)
                    obj.color = mRenderer.get_digital_clock_color();
            }

        }
        // This uses the same 1000 ms threshold as the display tick but its own accumulator, and it
        // comes after the text update in the same call.
        if(mRenderer.minute_lapse >= 1000){
            if(this.active_solat_started && this.solat_time_calc_enabled)
                do_solat_time_calc(lastUpdateTimeInMilliseconds);
            mRenderer.minute_lapse =0;
        }
    }
    /**
     * Runs once at the end of startup and then about once a second. It refreshes solatcalc and
     * tests whether solatcalc.lapse_time falls inside the window for the current waktu. It then
     * writes countdown text, images, active names and mode flags onto the renderer.
     */
    void do_solat_time_calc(long lastUpdateTimeInMilliseconds){
        // This uses the same offset clock as the display; its weekday drives the Friday rules and
        // day_index.
        Calendar c = Calendar.getInstance();

        if(this.offset_enabled)
            c.add(Calendar.SECOND, this.offset_second);

        int day_of_week;
        day_of_week = c.get(Calendar.DAY_OF_WEEK);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Only the day of the month is compared with the renderer's stored cur_day, so the first
        // call also counts as a new day if cur_day holds any other value.
        if(day!=mRenderer.cur_day){
            mRenderer.cur_day = day;
            Log.d(this.tag, "1");
            mRenderer.solatcalc.reloadOffset();
            Message msg = new Message();
            msg.what = 405;
            mRenderer.mMsgHandler.sendMessage(msg);
            // Outside queue display mode, a day change always requests a restart when auto_restart
            // is on. In queue display mode it does so only when getConnectionStatus reports false.
            if(!mRenderer.queue_display_mode){
                if (mRenderer.auto_restart)
                    mRenderer.need_restart = true;
            }else{
                boolean status = SignageApplication.getConnectionStatus();
                if(!status){
                    if (mRenderer.auto_restart)
                        mRenderer.need_restart = true;
                }
            }
            // The new day is stored in meta data under "current"/"day".
            mRenderer.mOpenHelper.save_meta_data("current","day",String.valueOf(mRenderer.cur_day));
        }

        // solatcalc receives the offset only while it is enabled, so turning it off sets
        // solatcalc's offset back to zero on the next call.
        if(this.offset_enabled)
            mRenderer.solatcalc.offset_second = this.offset_second;
        else
            mRenderer.solatcalc.offset_second = 0;

        mRenderer.solatcalc.dhuha_enabled = mRenderer.dhuha_enabled;
        mRenderer.solatcalc.ImsakEnabled=mRenderer.ImsakEnabled;

        // A Hijri reload sets simulate_error. The check below then posts 405 after more than
        // 5 further calls, about 6 s, once hijri_date is not empty.
        if(mRenderer.reload_hijri){
            mRenderer.reload_hijri=false;
            mRenderer.solatcalc.reloadOffset();
            mRenderer.solatcalc.get_imp_dates();
            mRenderer.simulate_error=true;
            delay_count=0;
            Log.d(tag, "max_hijri loaded...");
        }

        // This is set before every CalcSolatTime call.
        mRenderer.solatcalc.do_hijri_calc=true;

        mRenderer.solatcalc.CalcSolatTime(mRenderer.prefEnglish, mRenderer.mContext, 0, 0, 0, "main_calc", true);
        // recalc_imp_date is a one-shot request, consumed after the calculation so that
        // get_imp_dates works from the fresh results.
        if(mRenderer.recalc_imp_date){
            mRenderer.recalc_imp_date=false;
            mRenderer.solatcalc.get_imp_dates();
        }
        // If hijri_date is still empty when the count passes 5, the flag stays set and the check
        // repeats on every call until a date appears.
        if(mRenderer.simulate_error){
            delay_count++;
            if(delay_count>5){
                Log.d(tag, "max_hijri fired...");
                if(mRenderer.solatcalc.hijri_date.length()>0) {
                    mRenderer.simulate_error = false;
                    mRenderer.PostMessage(405);
                }
            }
        }
        // A new non-empty Hijri date restarts the delayed 405 post and reloads important dates. An
        // empty result never replaces the stored date.
        if(!mRenderer.hijri_date.equals(mRenderer.solatcalc.hijri_date) && mRenderer.solatcalc.hijri_date.length()>0){
            mRenderer.simulate_error=true;
            delay_count=0;
            mRenderer.hijri_date = mRenderer.solatcalc.hijri_date;
            mRenderer.solatcalc.get_imp_dates();
        }

        // All four stay 0 unless a branch below sets them. A zero cut_off lets the window test
        // pass only when lapse_time is 0 or less.
        float prior=0,time_to_iqomah=0,solat_time=0,cut_off=0;
        // Simulation takes all values from solatcalc's sim_ fields, and the switch on next_waktu
        // below is skipped.
        if(mRenderer.solatcalc.simulate_enabled){
            time_to_iqomah = mRenderer.solatcalc.sim_time_to_iqomah;
            solat_time = mRenderer.solatcalc.sim_solat_time;
            cut_off = time_to_iqomah + solat_time;
            mRenderer.azan_duration = mRenderer.solatcalc.sim_azan_duration;
            prior = mRenderer.solatcalc.sim_prior_to_azan;

            // This runs on the first simulated call only. start_time2solat is sim_prior_to_azan
            // plus 200 with Quran autoplay, or plus 10 without it; for example, a prior of 300
            // gives 500 or 310. The per-day autoplay table can still force the plus-10 case.
            if(!mRenderer.solatcalc.simulate_started){
                mRenderer.solatcalc.simulate_started = true;
                if(mRenderer.enable_autoplay_quran()){
                    mRenderer.solatcalc.start_time2solat = mRenderer.solatcalc.sim_prior_to_azan + 200;
                }else{
                    mRenderer.solatcalc.start_time2solat = mRenderer.solatcalc.sim_prior_to_azan + 10;
                }

                // simulate_time_type values 4 to 7 map to columns 1 to 4 of auto_play_quran_day;
                // any other type uses column 0.
                int index=0;
                switch(mRenderer.solatcalc.simulate_time_type) {
                    case 4:
                        index =1;
                        break;
                    case 5:
                        index =2;
                        break;
                    case 6:
                        index =3;
                        break;
                    case 7:
                        index =4;
                        break;
                }
                if(!mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][index]){
                    mRenderer.solatcalc.start_time2solat = mRenderer.solatcalc.sim_prior_to_azan + 10;
                }
                // A simulation starts with lapse_time at 600 (10 * 60), in the same seconds the
                // countdown formatting uses.
                mRenderer.solatcalc.start_lapse_time = 10 * 60;
                mRenderer.solatcalc.lapse_time = mRenderer.solatcalc.start_lapse_time;
                mRenderer.solatcalc.simulate_lapse_time=0;
            }else{
                if(mRenderer.ImsakEnabled) {

                }
            }
            // Called on every simulated call, including the first one.
            mRenderer.solatcalc.do_simulate(1);
        }

        mRenderer.waktustr = mRenderer.solatcalc.WaktuStr;

        // In each case, the iqamah and solat lengths come from the config one step before the one
        // whose prior is used. For example, case 6 takes the Asar iqamah and solat with the
        // Maghrib prior, and Asar values of 600 and 600 give a cut_off of 1200.
        if(!mRenderer.solatcalc.simulate_enabled) {
            switch (mRenderer.solatcalc.next_waktu) {
                case 1:       //! Subuh
                case 2:       //! Imsak
                    // While LapseStr is "Imsak", only prior is set. cut_off stays 0, so the window
                    // below needs lapse_time <= 0.
                    if (mRenderer.solatcalc.ImsakEnabled) {
                        if(mRenderer.solatcalc.LapseStr.equals("Imsak")){
                            prior = mRenderer.solatcalc.prior_to_azan_fajr;
                            break;
                        }
                    }
                    time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_isyak;
                    solat_time = mRenderer.solatcalc.solat_time_isyak;
                    cut_off = time_to_iqomah + solat_time;
                    prior = mRenderer.solatcalc.prior_to_azan_fajr;
                    break;
                case 3:
                case 4: {
                    // Dhuha and Syuruk set only prior, which leaves cut_off at 0.
                    String LapseStr = mRenderer.solatcalc.LapseStr;
                    if (LapseStr.equals("Dhuha")) {
                        prior = mRenderer.solatcalc.prior_to_azan_zohor;
                        if(day_of_week == Calendar.FRIDAY){
                            prior = mRenderer.solatcalc.prior_to_azan_jumaat;
                        }
                        break;
                    }
                    if (LapseStr.equals("Syuruk")) {
                        prior = mRenderer.solatcalc.prior_to_azan_zohor;
                        if(day_of_week == Calendar.FRIDAY){
                            prior = mRenderer.solatcalc.prior_to_azan_jumaat;
                        }
                        break;
                    }
                    time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_fajr;
                    solat_time = mRenderer.solatcalc.solat_time_fajr;
                    // On Friday, 300 is added to solat_time before cut_off is formed: fajr values
                    // of 600 and 600 then give 1500 instead of 1200.
                    if (day_of_week == Calendar.FRIDAY) {
                        solat_time += 5. * 60.;
                    }
                    cut_off = time_to_iqomah + solat_time;
                    prior = mRenderer.solatcalc.prior_to_azan_zohor;
                    if (day_of_week == Calendar.FRIDAY) {
                        prior = mRenderer.solatcalc.prior_to_azan_jumaat;
                    }
                    break;
                }
                case 5:
                    time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_zohor;
                    solat_time = mRenderer.solatcalc.solat_time_zohor;
                    cut_off = time_to_iqomah + solat_time;
                    prior = mRenderer.solatcalc.prior_to_azan_asar;
                    // On Friday the Jumaat iqamah and solat lengths replace the Zohor ones, while
                    // prior still comes from Asar.
                    if (day_of_week == Calendar.FRIDAY) {
                        time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_jumaat;
                        solat_time = mRenderer.solatcalc.solat_time_jumaat;
                        cut_off = time_to_iqomah + solat_time;
                    }
                    break;
                case 6:
                    time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_asar;
                    solat_time = mRenderer.solatcalc.solat_time_asar;
                    cut_off = time_to_iqomah + solat_time;
                    prior = mRenderer.solatcalc.prior_to_azan_maghrib;
                    break;
                case 7:
                    time_to_iqomah = mRenderer.solatcalc.time_to_iqomah_maghrib;
                    solat_time = mRenderer.solatcalc.solat_time_maghrib;
                    cut_off = time_to_iqomah + solat_time;
                    prior = mRenderer.solatcalc.prior_to_azan_isyak;
                    break;
            }
        }
        // Dividing both sides by 60 leaves the test as lapse_time <= cut_off. Outside simulation,
        // the window opens only while solat_time_pause is true. With cut_off 1200, a lapse_time of
        // 900 is inside and 1300 is not.
        if(mRenderer.solatcalc.lapse_time/60. <= cut_off/60.f && (mRenderer.solat_time_pause || mRenderer.solatcalc.simulate_enabled )){
            if(mRenderer.solatcalc.simulate_enabled){
                String tmp = "simulate_time:"+mRenderer.solatcalc.simulate_lapse_time+" start_time2solat:"+mRenderer.solatcalc.start_time2solat+" solat_time_pause:"+mRenderer.solat_time_pause+" prior:"+prior+" lapse_time:"+mRenderer.solatcalc.lapse_time+" next:"+mRenderer.solatcalc.next_waktu+" cut_off:"+cut_off+" iqamah:"+time_to_iqomah+" solat:"+solat_time;
                Log.d(this.tag, tmp);
            }
            mRenderer.forced_solat = true;
            // The phases are tested in order: azan, then iqamah, then solat. With azan_duration
            // 300, iqamah 600 and cut_off 1200, a lapse_time of 250 is azan, 450 is iqamah and 900
            // is solat.
            if(mRenderer.solatcalc.lapse_time/60. < mRenderer.azan_duration/60.f){
                mRenderer.azan_mode = true;
                if(mRenderer.square_mode){
                    mRenderer.square_mode = false;
                }
                if(mRenderer.ActiveAzanStr.length()==0) {
                    mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
                }
                mRenderer.set_img(2);
                mRenderer.forced_type=1;
                // The azan phase counts up from lapse_time. It splits t into hr = floor(t/3600),
                // min = floor(t/60) - 60*hr and sec as the truncated remainder, then drops leading
                // zero groups. For example, 754.6 shows "12:34" and 42 shows "42".
                double buff = mRenderer.solatcalc.lapse_time;
                double floored = Math.floor(buff / 3600.);
                int hr = (int)(floored);
                String hr_str = String.valueOf(hr);
                if(hr_str.length()==1) hr_str="0"+String.valueOf(hr);

                int min = (int)(Math.floor(buff/60.)-floored*60.);
                String min_str = String.valueOf(min);
                int sec = (int)(buff-60.*min-hr*3600.);
                String sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = String.valueOf(sec);

                if(min_str.length()==1) min_str = "0"+String.valueOf(min);
                sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = "0"+String.valueOf(sec);
                mRenderer.CountUpDownTime = hr_str+":"+min_str+":"+sec_str;

                if(hr_str.equals("00")){
                    mRenderer.CountUpDownTime = min_str+":"+sec_str;
                    if(min_str.equals("00")){
                        mRenderer.CountUpDownTime = sec_str;
                    }
                }
            }else if(mRenderer.solatcalc.lapse_time/60. < time_to_iqomah/60.f){
                if(mRenderer.square_mode){
                    mRenderer.square_mode = false;
                }
                mRenderer.forced_type=1;
                if(mRenderer.ActiveAzanStr.length()==0) {
                    mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
                }
                mRenderer.set_img(3);
                mRenderer.azan_mode = false;
                // The iqamah phase counts down what is left. For example, time_to_iqomah 600 and
                // lapse_time 250 leave 350, shown as "05:50".
                mRenderer.time_to_iqomah_count = time_to_iqomah - mRenderer.solatcalc.lapse_time;
                double buff = mRenderer.time_to_iqomah_count;
                double floored = Math.floor(buff / 3600.);
                int hr = (int)(floored);
                String hr_str = String.valueOf(hr);
                if(hr_str.length()==1) hr_str="0"+String.valueOf(hr);

                int min = (int)(Math.floor(buff/60.)-floored*60.);
                String min_str = String.valueOf(min);
                int sec = (int)(buff-60.*min-hr*3600.);
                String sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = String.valueOf(sec);

                if(min_str.length()==1) min_str = "0"+String.valueOf(min);
                sec = (int)(mRenderer.time_to_iqomah_count-60.*min-hr*3600.);
                sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = "0"+String.valueOf(sec);
                mRenderer.CountUpDownTime = hr_str+":"+min_str+":"+sec_str;

                if(hr_str.equals("00")){
                    mRenderer.CountUpDownTime = min_str+":"+sec_str;
                    if(min_str.equals("00")){
                        mRenderer.CountUpDownTime = sec_str;
                    }
                }
            }else{
                if(mRenderer.square_mode){
                    mRenderer.square_mode = false;
                }
                mRenderer.forced_type=3;
                if(mRenderer.ActiveAzanStr.length()==0) {
                    mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
                }
                mRenderer.set_img(4);
                mRenderer.azan_mode=false;
                // The solat phase of a simulation marks azan_done. The next call outside the
                // window then ends the simulation (the else branch below).
                if(mRenderer.solatcalc.simulate_started)
                mRenderer.solatcalc.azan_done=true;

                // The remaining solat time is cut_off minus lapse_time. For example, 1200 - 1000 =
                // 200, shown as "03:20".
                double buff = time_to_iqomah + solat_time - mRenderer.solatcalc.lapse_time;
                double floored = Math.floor(buff / 3600.);
                int hr = (int)(floored);
                String hr_str = String.valueOf(hr);
                if(hr_str.length()==1) hr_str="0"+String.valueOf(hr);

                int min = (int)(Math.floor(buff/60.)-floored*60.);
                String min_str = String.valueOf(min);
                int sec = (int)(buff-60.*min-hr*3600.);
                String sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = String.valueOf(sec);

                if(min_str.length()==1) min_str = "0"+String.valueOf(min);
                sec_str = String.valueOf(sec);
                if(sec_str.length()==1) sec_str = "0"+String.valueOf(sec);
                mRenderer.CountUpDownTime = hr_str+":"+min_str+":"+sec_str;

                if(hr_str.equals("00")){
                    mRenderer.CountUpDownTime = min_str+":"+sec_str;
                    if(min_str.equals("00")){
                        mRenderer.CountUpDownTime = sec_str;
                    }
                }
            }

            // Inside the window, setup_solat_time and ActiveAzanStr take LapseStr; outside it they
            // take WaktuStr.
            if(mRenderer.active_solat_started()){
                mRenderer.setup_solat_time(mRenderer.solatcalc.LapseStr);
            	mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
            }
            mRenderer.forced_mode = false;
            // Inside the window the active time is PrevTime; outside it, NextTime.
            mRenderer.ActiveAzanTime = mRenderer.solatcalc.PrevTime;
        }else{
            // azan_done ends a simulation on the first call after its window closes. Quran
            // autoplay is stopped and every simulation flag is cleared, so the next call works
            // from real times.
            if(mRenderer.solatcalc.azan_done){
                mRenderer.auto_play_quran_stopped(false);
                mRenderer.solatcalc.simulate_enabled=false;
                mRenderer.solatcalc.simulate_started=false;
                mRenderer.solatcalc.azan_done=false;
                mRenderer.solatcalc.simulate_jummaat = false;

            }
            mRenderer.forced_mode = false;
            mRenderer.forced_solat = false;
            mRenderer.azan_mode = false;

            boolean show_imsak=false;
            // Before Subuh with Quran autoplay on, the state is rewritten to show Imsak.
            // next_waktu becomes 2 and 600 is added to time2solat, for example 3000 becomes 3600.
            if(mRenderer.solatcalc.next_waktu==1 && mRenderer.enable_autoplay_quran() && !mRenderer.forced_solat){
                show_imsak=true;
                mRenderer.solatcalc.next_waktu = 2;
                mRenderer.solatcalc.LapseStr = "Imsak";
                mRenderer.solatcalc.WaktuStr = "Subuh";
                mRenderer.solatcalc.time2solat = mRenderer.solatcalc.time2solat + 10.*60.;
            }

            switch(day_of_week) {
                case Calendar.SUNDAY:
                    day_index = 0;
                    break;
                case Calendar.MONDAY:
                    day_index = 1;
                    break;
                case Calendar.TUESDAY:
                    day_index = 2;
                    break;
                case Calendar.WEDNESDAY:
                    day_index = 3;
                    break;
                case Calendar.THURSDAY:
                    day_index = 4;
                    break;
                case Calendar.FRIDAY:
                    day_index = 5;
                    break;
                case Calendar.SATURDAY:
                    day_index = 6;
                    break;
                default:
                    break;
            }

            // The Subuh and Imsak cases share index 0.
            switch(mRenderer.solatcalc.next_waktu){
                case 1:
                case 2:
                    solat_index = 0;
                    break;
                case 4:
                    solat_index = 1;
                    break;
                case 5:
                    solat_index = 2;
                    break;
                case 6:
                    solat_index = 3;
                    break;
                case 7:
                    solat_index = 4;
                    break;
            }

            // During simulation, the weekday index follows solatcalc.day_index and overrides the
            // value just taken from the clock.
            if(mRenderer.solatcalc.simulate_enabled){
                day_index = mRenderer.solatcalc.day_index;
            }

            // quran_plugin_set gets the prior chosen above. It runs before the names are swapped
            // below, so in the Imsak case it still sees LapseStr "Imsak" and WaktuStr "Subuh".
            mRenderer.quran_plugin_set(prior);
            if(!mRenderer.forced_mode){
                mRenderer.set_img(5);
            }

            mRenderer.CountUpDownTime=mRenderer.solatcalc.ToTimeSec;
            // After this swap, setup_solat_time and ActiveAzanStr receive "Imsak", and solatcalc
            // is left holding LapseStr "Isyak".
            if(show_imsak){
                mRenderer.solatcalc.WaktuStr = "Imsak";
                mRenderer.solatcalc.LapseStr = "Isyak";
            }
            if(mRenderer.active_solat_started()){
                mRenderer.setup_solat_time(mRenderer.solatcalc.WaktuStr);
            	mRenderer.ActiveAzanStr = mRenderer.solatcalc.WaktuStr;
            }
            mRenderer.ActiveAzanTime = mRenderer.solatcalc.NextTime;
        }

        // The time and Hijri text slots are refreshed on every call, whether inside or outside the
        // window.
        mRenderer.tm.putText("imsak_value",mRenderer.solatcalc.JakimImsak);
        mRenderer.tm.putText("fajr_value",mRenderer.solatcalc.JakimSubuh);
        mRenderer.tm.putText("syuruk_value",mRenderer.solatcalc.JakimSyuruk);
        mRenderer.tm.putText("zohor_value",mRenderer.solatcalc.JakimZohor);
        mRenderer.tm.putText("asar_value",mRenderer.solatcalc.JakimAsar);
        mRenderer.tm.putText("maghrib_value",mRenderer.solatcalc.JakimMaghrib);
        mRenderer.tm.putText("isyak_value",mRenderer.solatcalc.JakimIsyak);
        mRenderer.tm.putText("dhuha_value",mRenderer.solatcalc.DhuhaTime);
        mRenderer.tm.putText("hijri_cal",mRenderer.solatcalc.hijri_date);

        // Outside the window all three flags were cleared above, so none of these fire. Inside it,
        // forced_solat always fires and azan_mode also fires during the azan phase.
        if(mRenderer.forced_mode)
            mRenderer.reset_global_time("forced_mode");
        if(mRenderer.azan_mode)
            mRenderer.reset_global_time("azan_mode");
        if(mRenderer.forced_solat)
            mRenderer.reset_global_time("forced_solat");
    }
}
