package com.obrito.signagelib;

import com.bravivex.lib.TextureObject;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the specialist (doctor) list of the plugin pages and clears their sprites. sp_array stays
 * null until its creator stores the list the service sends, and SetBackground asks for it (code
 * 136) while it is null. Specialist sprites are keyed "specialist_..." and each carries its own
 * bitmap.
 */
public class SpecialistCore {
    public GLSignage mRenderer;
    public JSONArray sp_array = null;

    /**
     * Registers itself on the renderer as specialistCore.
     */
    public SpecialistCore(GLSignage renderer) {
        this.mRenderer = renderer;
        renderer.specialistCore = this;
    }

    /**
     * Removes every "specialist_" sprite from the scene and from file_list, and hands its texture
     * id back to the renderer for reuse. sp_array is kept.
     */
    public void clear_texture() {
        mRenderer._mutex.lock();
        // The loop walks a copy of the keys because it removes entries from the same map.
        for (String id : new ArrayList<String>(mRenderer.sceneSprite.texture_list.keySet())) {
            if (id.startsWith("specialist_")) {
                TextureObject texture = mRenderer.sceneSprite.texture_list.get(id);
                // The texture number goes back to the renderer before the entry is dropped, so a
                // later sprite can reuse it.
                mRenderer.save_textureid(texture.texturenr);
                mRenderer.sceneSprite.texture_list.remove(id);
                mRenderer.file_list.remove(id);
            }
        }
        mRenderer._mutex.unlock();
    }
}
