/*
 * Job scheduler entry point that reloads Config from the database and, when a network is
 * available, starts threads that send actions to the AgentService instance. Without a stored user
 * ID it asks for registration and a log upload; with one it asks only for a log upload.
 */
package com.talvonix.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.text.TextUtils;

public class AppJobService extends JobService {

    private String TAG = getClass().getName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            LogUtils.d(TAG, "onStartJob Called");
            // Config must be loaded first because context and userId are read from it just below.
            DBUtils.getInstance().loadConfig(Config.getInstance());
            if (Utils.hasNetwork(Config.getInstance().context)) {
                // The timeLag arguments only matter for whichever call first creates AgentService;
                // later calls reuse the existing instance and ignore theirs.
                if(TextUtils.isEmpty(Config.getInstance().userId)) {
                    LogUtils.d(TAG, "userid is Empty");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                        AgentService.getInstance(AppJobService.this.getApplicationContext(), 20)
                                .onAction(AgentService.ACTION_REGISTER_USER);
                        }
                    });
                    thread.start();
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                        AgentService.getInstance(AppJobService.this.getApplicationContext(), 60)
                                .onAction(AgentService.ACTION_UPLOAD_LOG);
                        }
                    });
                    t.start();
                }else{
                    LogUtils.d(TAG, "Userid is Not Empty");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AgentService.getInstance(AppJobService.this.getApplicationContext(), 10)
                                    .onAction(AgentService.ACTION_UPLOAD_LOG);
                        }
                    });
                    thread.start();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception = ", e);
        }
        // The work is handed to AgentService's own threads, so the job itself is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing.
        return true;
    }
}
