/*
 * Holds banner and fader identifiers, duration, aspect ratios and request state, all with fixed
 * defaults. The constructor links this object and the renderer both ways by storing the renderer
 * and setting itself as the renderer's bannerCore.
 */
package com.obrito.signagelib;

import com.bravivex.lib.CorePlugin;

public class BannerCore extends CorePlugin {
    public GLSignageBase mRenderer;

    public String banner_idd = "banner";
    public String fader_idd = "fade_banner";

    public String banner_id = "a";
    public String fader_id = "b";

    public float banner_duration = 0.0f;

    public float fo_aspect_ratio = 1.77778f; // 16/9

    public float aspect_ratio = 1.77778f; // 16/9

    public int banner_index = -1;
    public boolean banner_request_issued = false;

    public BannerCore(GLSignage renderer) {
        super();
        this.mRenderer = renderer;
        renderer.bannerCore = this;
    }
}
