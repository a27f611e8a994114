/*
 * A started service that reloads the stored configuration on each start command. When the device
 * has a network, it runs agent actions on new threads. If no userId is stored, it starts two
 * threads, one to register the user and one to upload logs. Otherwise it only uploads logs.
 * Binding is not supported.
 */
package com.talvonix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class LogService extends Service {

    private String TAG = getClass().getName();

    public LogService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            LogUtils.v(TAG, "LogService started");
            // Config is loaded from the database before userId is checked, so the check sees the
            // persisted value.
            DBUtils.getInstance().loadConfig(Config.getInstance());
            if (Utils.hasNetwork(Config.getInstance().context)) {
                // The register and upload threads run concurrently, and nothing here orders one
                // before the other.
                if (TextUtils.isEmpty(Config.getInstance().userId)) {
                    LogUtils.d(TAG, "UserId is Empty");
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AgentService.getInstance(getApplicationContext(), 20).onAction(AgentService.ACTION_REGISTER_USER);
                        }
                    })).start();
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AgentService.getInstance(getApplicationContext(), 60).onAction(AgentService.ACTION_UPLOAD_LOG);
                        }
                    })).start();
                } else {
                    LogUtils.v(TAG, "onStartCommand userid not Empty");
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AgentService.getInstance(getApplicationContext(), 10).onAction(AgentService.ACTION_UPLOAD_LOG);
                        }
                    })).start();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "OnStartCommand Exception = ", e);
        }

        // The start mode is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
