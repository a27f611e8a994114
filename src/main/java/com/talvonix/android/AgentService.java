/*
 * Runs the SDK's background work as a single shared instance. onAction turns an action string into
 * a Transaction. For most actions it posts a message to a private HandlerThread, whose
 * ServiceHandler calls process() on it; lifecycle actions are processed at once on the caller's
 * thread. Registration waits on canRegister, which is set through enableCanRegister, either from
 * outside or by a one-shot timer thread started in the constructor. Log-upload messages reschedule
 * themselves every fifteen minutes, and onServiceDestroy drops pending work and stops the looper.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

class AgentService {
    /**
     * Action strings accepted by onAction; any other string matches no branch and the call does
     * nothing.
     */
    static final String ACTION_REGISTER_USER = "com.pepper.android.ACTION_REGISTER_USER";
    static final String ACTION_UPLOAD_LOG = "com.pepper.android.ACTION_UPLOAD_LOG";
    static final String ACTION_REGISTER_LIFECYCLE = "com.pepper.android.ACTION_REGISTER_LIFECYCLE";
    static final String ACTION_UPLOAD_LOG_IMMEDIATE = "com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE";
    private static final int EVENT_HANDLE_REGISTER_USER = 1;
    private static final int EVENT_HANDLE_UPLOAD_LOG = 2;
    private static final int EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE = 3;
    private static final int EVENT_QUIT = 100;
    /**
     * Delay between periodic log uploads in milliseconds: 900000 ms is 15 minutes.
     */
    private static final long UPLOAD_LOG_TIME_INTERVAL = 900000;
    /**
     * Built once by init; later calls reuse it with the first Context and timeLag.
     */
    private static AgentService sInstance;
    private String TAG = getClass().getName();
    private Context mContext;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Each field holds the last Transaction built by onAction. The handler processes whatever the
     * field holds when the message is handled, so a second action before then replaces the first.
     */
    private Transaction mRegisterTransaction;
    private Transaction mUploadLogTransaction;
    private Transaction mUploadLogImmediateTransaction;
    public static Transaction mLifeCycleTransaction;
    /**
     * Gate for registration; it is set only through enableCanRegister, which the constructor's
     * timer also calls.
     */
    private boolean canRegister = false;
    /**
     * Set when an immediate upload is asked for before registration is allowed; a later
     * registration then starts the delayed upload retries.
     */
    private boolean hasPendingFlush = false;
    int retryCount;
    /**
     * Base delay in seconds for those retries, doubled before each one; it is static, so every
     * thread shares it.
     */
    static int initialTimeValue = 10;

    /**
     * The handler thread is started before the timer thread so that mServiceHandler exists when
     * the timer calls onAction.
     */
    private AgentService(final Context context, final int timeLag) {
        try {
            mContext = context;
            HandlerThread thread = new HandlerThread(
                    "TransactionService");
            thread.start();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtils.d(TAG, "Waiting for INSTALL_REFERRER");
                        // timeLag is in seconds; for example, 20 sleeps 20000 ms before falling
                        // back to registration without a referrer.
                        Thread.sleep(timeLag * 1000);
                        if(!canRegister){
                            LogUtils.d(TAG, "INSTALL_REFERRER not found");
                            enableCanRegister();
                            onAction(AgentService.ACTION_REGISTER_USER);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            t.start();

        } catch (Exception e) {
            LogUtils.e(TAG, "AgentService - Exception = ", e);
        }
    }

    /**
     * Only the first call builds the instance, so its timeLag sets the fallback timer.
     * AppJobService passes 20, 60 or 10, but only the first call to arrive takes effect.
     */
    static void init(Context context, final int timeLag) {
        if (sInstance == null)
            sInstance = new AgentService(context, timeLag);
    }

    public void enableCanRegister(){
        this.canRegister = true;
    }

    public boolean isCanRegister(){
        return this.canRegister;
    }

    static AgentService getInstance(Context context, final int timeLag) {
        init(context, timeLag);
        return sInstance;
    }

    void onAction(String action) {
        try {
            // Registration needs all three conditions: the register action, canRegister and a
            // non-empty advertising ID. If any one fails, no later branch matches and nothing
            // happens.
            if (ACTION_REGISTER_USER.equals(action) && canRegister && !TextUtils.isEmpty(Config.getInstance().advertisingID)) {
                mRegisterTransaction = new RegisterTransaction(mContext);
                mServiceHandler.sendEmptyMessage(EVENT_HANDLE_REGISTER_USER);
                // Runs on its own thread so the sleeps below block neither the caller nor the
                // handler thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(hasPendingFlush){
                                // With initialTimeValue starting at 10, the sleeps are 20, 40, 80
                                // and 160 seconds for retryCount 0 to 3. At 4 the value is doubled
                                // to 320 and the loop breaks before sleeping.
                                for(retryCount = 0 ; retryCount<5; retryCount++){
                                    initialTimeValue = initialTimeValue*2;
                                    int time = initialTimeValue;
                                    if(retryCount == 4){
                                        break;
                                    }
                                    // When the app key equals either built-in key, that iteration
                                    // only logs and neither sleeps nor uploads.
                                    if(Config.getInstance().appKey.equals(Config.getInstance().akey) || Config.getInstance().appKey.equals(Config.getInstance().zkey)){
                                        LogUtils.d(TAG, "Agent din't call flush");
                                    }else{
                                        Thread.sleep(time*1000);
                                        onAction(AgentService.ACTION_UPLOAD_LOG_IMMEDIATE);
                                    }
                                }
                                // Restores the base delay so the next retry sequence starts again
                                // from 20 seconds.
                                initialTimeValue = 10;
                            }
                        }catch (Exception e){

                        }
                    }
                });
                t.start();
            } else if (ACTION_UPLOAD_LOG.equals(action)) {
                mUploadLogTransaction = new UploadLogTransaction(mContext);
                mServiceHandler.sendEmptyMessage(EVENT_HANDLE_UPLOAD_LOG);
            } else if(ACTION_UPLOAD_LOG_IMMEDIATE.equals(action)){
                // Only the flag depends on canRegister; the immediate upload is queued either way.
                if(!canRegister)
                hasPendingFlush = true;
                mUploadLogImmediateTransaction = new UploadLogTransaction(mContext);
                mServiceHandler.sendEmptyMessage(EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE);
            }
            else if (ACTION_REGISTER_LIFECYCLE.equals(action)) {
                // Processed synchronously on the calling thread rather than on the handler thread.
                mLifeCycleTransaction = new LifeCycleTransaction(mContext);
                mLifeCycleTransaction.process();
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to do action - Exception = ", e);
        }
    }

    /**
     * Drops the transactions and their pending messages, then queues EVENT_QUIT so the looper
     * stops once it reaches that message.
     */
    void onServiceDestroy() {
        try {
            mRegisterTransaction = null;
            mLifeCycleTransaction = null;
            mUploadLogTransaction = null;
            mUploadLogImmediateTransaction = null;
            mServiceHandler.removeMessages(EVENT_HANDLE_REGISTER_USER);
            mServiceHandler.removeMessages(EVENT_HANDLE_UPLOAD_LOG);
            mServiceHandler.removeMessages(EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE);
            mServiceHandler.sendEmptyMessage(EVENT_QUIT);
        } catch (Exception e) {
            LogUtils.e(TAG, "onServiceDestroy Exception = ", e);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case EVENT_HANDLE_REGISTER_USER:
                        if (mRegisterTransaction != null)
                            mRegisterTransaction.process();
                        break;
                    case EVENT_HANDLE_UPLOAD_LOG:
                        if (mUploadLogTransaction != null)
                            mUploadLogTransaction.process();
                        // Runs even when no transaction is set, which keeps the fifteen-minute
                        // cycle going.
                        sendHandleNextUploadLogTransactionMessage();
                        break;
                    case EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE:
                        if (mUploadLogImmediateTransaction != null)
                            mUploadLogImmediateTransaction.process();
                        break;
                    case EVENT_QUIT:
                        // Stops the HandlerThread's looper; messages posted afterwards are not
                        // handled.
                        getLooper().quit();
                        break;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "handleMessage - Exception = ", e);
            }
        }

        void sendHandleNextUploadLogTransactionMessage() {
            try {
                // Removing first keeps at most one delayed upload pending, so repeated upload-log
                // actions do not stack timers.
                removeMessages(EVENT_HANDLE_UPLOAD_LOG);
                sendEmptyMessageDelayed(EVENT_HANDLE_UPLOAD_LOG, UPLOAD_LOG_TIME_INTERVAL);
            } catch (Exception e) {
                LogUtils.e(TAG, "sendHandleNextUploadLogTransactionMessage - Exception = ", e);
            }
        }
    }
}
