package com.obrito.signagelib;

import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 * Asks OnceServiceCore for content to show. The request goes as a bare message to the service's
 * Messenger, which the activity keeps in the renderer's mService once it is bound. The answers
 * come back as SERVICE_UPDATE broadcasts.
 */
public class ContentCore {
    private String tag = "contentCore";

    public GLSignage mRenderer;

    /**
     * Registers itself on the renderer as contentCore.
     */
    public ContentCore(GLSignage renderer) {
        this.mRenderer = renderer;
        renderer.contentCore = this;
    }

    /**
     * Sends code to the service: 125 (MSG_QUERY_VIDEO), 126 (MSG_QUERY_IMAGE) or 136
     * (MSG_QUERY_PLUGGIN). caller only labels the log line. Nothing is sent while the service is
     * not bound.
     */
    public void queryContent(String caller, int code) {
        Log.d(tag, caller + " queryContent:" + code + " bound:" + (mRenderer.mService != null));
        if (mRenderer.mService != null) {
            try {
                // The message carries only the code in what, with no replyTo and no data. The
                // answer comes back later as a broadcast, not as a reply to this message.
                mRenderer.mService.send(Message.obtain(null, code));
            } catch (RemoteException e) {
                Log.d(tag, "queryContent:" + code + " failed: " + e.getMessage());
            }
        }
    }
}
