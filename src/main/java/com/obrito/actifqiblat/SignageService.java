/*
 * Service built on BaseService that does nothing on each timer tick and returns an intent for
 * MainActivity as its signal activity.
 */
package com.obrito.actifqiblat;

import android.content.Intent;

import com.bravivex.lib.BaseService;

public class SignageService extends BaseService {

    public SignageService() {
        super();
    }

    @Override
    public void TimerTick(){}

    @Override
    public Intent getSignalActivity(){
        return new Intent(this, MainActivity.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
