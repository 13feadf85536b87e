/*
 * Holds a GLQiblaDirection renderer, hands it to LayoutCore's constructor and keeps its own
 * reference.
 */
package com.obrito.actifqiblat;

import android.view.View;

import com.obrito.signagelib.LayoutCore;
import com.bravivex.lib.GLSurf;

public class QiblaLayout extends LayoutCore {
    public GLSurf mGLView=null;
    public View qiblat_layout;
    private GLQiblaDirection mRenderer;
    private final String tag="qiblaLayout";

    public QiblaLayout(GLQiblaDirection mRenderer) {
        super(mRenderer);
        this.mRenderer = mRenderer;
    }



}
