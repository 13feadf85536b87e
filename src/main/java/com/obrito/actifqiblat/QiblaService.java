/*
 * BaseService subclass whose TimerTick does nothing, whose onCreate only defers to BaseService,
 * and whose signal activity is MainActivity.
 */
package com.obrito.actifqiblat;

import android.content.Intent;

import com.bravivex.lib.BaseService;

public class QiblaService extends BaseService {

    public QiblaService() {
    }

    @Override
    public void TimerTick() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }







    @Override
    public Intent getSignalActivity() {
        return new Intent(this, MainActivity.class);
    }


}
