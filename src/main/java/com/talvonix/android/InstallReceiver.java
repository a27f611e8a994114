/*
 * Receives the install referrer broadcast and gathers referrer data in two ways. It asks the
 * install referrer service for the click and install-begin timestamps, which its asynchronous
 * callback stores on Config. It also URL-decodes the broadcast's "referrer" extra, stores it in
 * Config and saves Config. Referrer then splits that value into deep-link and campaign fields,
 * which are kept in SavePref, where DeepLinking reads them. Both paths end with a
 * user-registration request to AgentService, made even when processing failed.
 */
package com.talvonix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

/**
 * Catch INSTALL_REFERRER action, collect information
 */
public class InstallReceiver extends BroadcastReceiver {

    private String TAG = getClass().getName();
    /**
     * Kept in a field so the callback can fetch details and end the connection; each broadcast
     * replaces it with a new client.
     */
    InstallReferrerClient mReferrerClient;
    private SavePref savePref;
    @Override
    public void onReceive(Context context, Intent intent) {
        processReferrer(context,intent);
    }

    protected void processReferrer(final Context context, final Intent intent) {
        try {
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK is handled; any other response code goes straight to endConnection.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            ReferrerDetails response = null;
                            try {
                                response = mReferrerClient.getInstallReferrer();
                                // referrerUrl from the service is only logged; the stored referrer
                                // comes from the intent extra below.
                                String referrerUrl = response.getInstallReferrer();
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                long appInstallTime = response.getInstallBeginTimestampSeconds();
                                // Timestamps are in seconds. This callback sets them on Config
                                // without saving it.
                                Config.getInstance().g_clicktime = referrerClickTime;
                                Config.getInstance().g_installstart = appInstallTime;
                                LogUtils.v(TAG, "onReceive - Referrer instal = " +referrerUrl);
                                LogUtils.v(TAG, "onReceive - Referrer click time = "+referrerClickTime);
                                LogUtils.v(TAG, "onReceive - Referrer install time = "+appInstallTime);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
            // A missing extra yields null and skips all storage, but registration below still
            // runs.
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                // Decoding turns %XX escapes into characters and + into a space, e.g.
                // "a%3Db%26c%3Dd" becomes "a=b&c=d".
                String decodeValue = URLDecoder.decode(referrer, "UTF-8");
                LogUtils.d(TAG, "INSTALL_REFERRER=" + decodeValue);
                Config.getInstance().referrer = decodeValue;
                DBUtils.getInstance().saveConfig(Config.getInstance());
                AgentService.getInstance(context,10).enableCanRegister();
                Referrer mReferrer = new Referrer(decodeValue);
                String pkgName = mReferrer.pkgName;
                String className = mReferrer.className;
                String dataUrl = mReferrer.dataUrl;
                String partner_id = mReferrer.partner_id;
                String camp_id = mReferrer.camp_id;
                String dlp = mReferrer.dlp;
                String source = mReferrer.source;
                savePref = new SavePref(context);
                savePref.savePkgname(pkgName);
                savePref.saveClassname(className);
                savePref.saveDataurl(dataUrl);
                savePref.saveCampaign(camp_id);
                savePref.savePartner(partner_id);
                savePref.saveDlp(dlp);
                savePref.saveMediaSource(source);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to process INSTALL_REFERRER", e);
        }
        // Outside the try, so registration is requested on every broadcast, whatever happened
        // above.
        AgentService.getInstance(context,10).onAction(AgentService.ACTION_REGISTER_USER);
    }
}
