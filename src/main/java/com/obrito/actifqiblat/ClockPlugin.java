package com.obrito.actifqiblat;

import android.graphics.PointF;

import com.bravivex.lib.TextObject;
import com.obrito.signagelib.AnalogClock;

/**
 * Creates the texts of the Qibla screen that other classes look up by key but never add. The
 * clock texts ("time", "second", "am_pm", "date", "year", "hijri_year") are filled each second by
 * ActiveSolatPlugin and placed on the clock by AnalogClock.update_digital_clock. The compass texts
 * ("location", "hour_format_label", "lock_setting_label", "lat_lng") are filled and placed by
 * CompasQiblat. "hijri_cal" gets the Hijri date from ActiveSolatPlugin but no place, so update
 * centres it below the clock. All are drawn in text layer 4, above the clock and compass sprites.
 */
public class ClockPlugin {
    private GLQiblaDirection mRenderer;

    private static final String[] text_keys = {"time", "second", "am_pm", "date", "year", "hijri_year",
            "hijri_cal", "location", "hour_format_label", "lock_setting_label", "lat_lng"};

    public ClockPlugin(GLQiblaDirection renderer) {
        this.mRenderer = renderer;
    }

    /**
     * Adds the texts, empty and white. Runs after gen_Location, which builds tm. On a later
     * init_texture the texts already there are kept with their values and places.
     */
    public void init() {
        for (String key : text_keys) {
            // Each text gets its own colour array, so recolouring one leaves the others alone.
            TextObject text = new TextObject("", new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            text.z_order = 4;
            text.disable_animate = true;
            text.visible = true;
            mRenderer.tm.addText(key, text);
        }
        TextObject hijri_cal = mRenderer.tm.getObject("hijri_cal");
        // Shares the renderer's array, so later changes to calendar_color's elements show here
        // too.
        hijri_cal.color = mRenderer.calendar_color;
    }

    /**
     * Places "hijri_cal" centred under the analog clock, with a gap of 0.3 of its height. Its
     * height is 0.12 of the clock's, and its width follows the measured text so the glyphs keep
     * their proportions.
     */
    public void update(long elapsed) {
        AnalogClock clock = mRenderer.analogClock;
        TextObject hijri_cal = mRenderer.tm.getObject("hijri_cal");
        hijri_cal.h = 0.12f * clock.h;
        PointF size = mRenderer.tm.MeasureString(hijri_cal);
        // Converts the measured pixel aspect into screen-fraction units. Example: 300×50 px on a
        // 1920×1080 screen gives (300/1920)/(50/1080) = 3.375. A clock.h of 0.5 then gives h 0.06
        // and w 0.2025.
        float ratio = (size.x / mRenderer.mScreenWidth) / (size.y / mRenderer.mScreenHeight);
        hijri_cal.w = hijri_cal.h * ratio;
        hijri_cal.x = clock.x + clock.w / 2.0f - hijri_cal.w / 2.0f;
        // y runs from the bottom, so subtracting 1.3h leaves a 0.3h gap between the clock's bottom
        // and the text's top.
        hijri_cal.y = clock.y - 1.3f * hijri_cal.h;
    }
}
