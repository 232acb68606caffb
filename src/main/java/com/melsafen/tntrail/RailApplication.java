/*
 * Builds one OkHttp client when the process starts, with two-minute connect and read timeouts, and
 * hands it to RailUtil's OkHttp form-post path.
 */
package com.melsafen.tntrail;

import android.app.Application;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class RailApplication extends Application {
    private OkHttpClient okHttpClient;
    @Override
    public void onCreate() {
        super.onCreate();
        okHttpClient=new OkHttpClient.Builder().connectTimeout(2,TimeUnit.MINUTES).
                readTimeout(2,TimeUnit.MINUTES).build();
    }
    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }
}
