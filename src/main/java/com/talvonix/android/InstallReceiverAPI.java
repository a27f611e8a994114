/*
 * Singleton that reads the install referrer from the install referrer service instead of from a
 * broadcast. Inside the service callback it stores the click and install-begin timestamps on
 * Config. It then URL-decodes the referrer, stores it in Config, saves Config, enables
 * registration, and saves the values Referrer parses from it through SavePref. processReferrer
 * requests user registration right after starting the connection, so that request may go out
 * before the callback has stored anything.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

public class InstallReceiverAPI {
    public static String TAG = "InstallReceiverAPI";
    private static InstallReceiverAPI instance = null;
    /**
     * The undecoded referrer from the latest OK callback; it stays null until one arrives.
     */
    private String rawReferrer;
    InstallReferrerClient mReferrerClient;

    private SavePref savePref;

    /**
     * Private, so the one instance comes from getInstance.
     */
    private InstallReceiverAPI() {

    }

    /**
     * context is captured by the callback and used there for SavePref and AgentService.
     */
    public void processReferrer(final Context context) {
        try {
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        // Only OK is handled; other codes skip to endConnection without storing
                        // anything.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            ReferrerDetails response = null;
                            try {
                                response = mReferrerClient.getInstallReferrer();
                                rawReferrer = response.getInstallReferrer();
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                long appInstallTime = response.getInstallBeginTimestampSeconds();

                                Config.getInstance().g_clicktime = referrerClickTime;
                                Config.getInstance().g_installstart = appInstallTime;

                                LogUtils.d(TAG, "onReceive------  Referrer instal-------" +response.getInstallReferrer());
                                LogUtils.d(TAG, "onReceive----- Referrer click time --------"+response.getReferrerClickTimestampSeconds());
                                LogUtils.d(TAG, "onReceive------- Referrer install time ------"+response.getInstallBeginTimestampSeconds());

                                // A null referrer skips decoding and storage; the timestamps above
                                // are already set by then.
                                if (rawReferrer != null) {
                                    String decodeValue = URLDecoder.decode(rawReferrer, "UTF-8");
                                    LogUtils.d(TAG, "INSTALL_REFERRER=" + decodeValue);
                                    Config.getInstance().referrer = decodeValue;
                                    DBUtils.getInstance().saveConfig(Config.getInstance());
                                    AgentService.getInstance(context, 10).enableCanRegister();
                                    Referrer mReferrer = new Referrer(decodeValue);
                                    String pkgName = mReferrer.pkgName;
                                    String className = mReferrer.className;
                                    String dataUrl = mReferrer.dataUrl;
                                    String partner_id = mReferrer.partner_id;
                                    String camp_id = mReferrer.camp_id;
                                    String dlp = mReferrer.dlp;
                                    String source = mReferrer.source;

                                    // Each of the seven parsed values is saved as it is, whether
                                    // null or empty.
                                    savePref = new SavePref(context);
                                    savePref.savePkgname(pkgName);
                                    savePref.saveClassname(className);
                                    savePref.saveDataurl(dataUrl);
                                    savePref.saveCampaign(camp_id);
                                    savePref.savePartner(partner_id);
                                    savePref.saveDlp(dlp);
                                    savePref.saveMediaSource(source);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                LogUtils.e(TAG, "failed to process INSTALL_REFERRER", e);
                            }
                            break;
                    }
                    // Reached for every response code, so each connection is closed after its one
                    // callback.
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to process INSTALL_REFERRER", e);
        }
        // Runs on every call, even when starting the connection failed.
        AgentService.getInstance(context,10).onAction(AgentService.ACTION_REGISTER_USER);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static InstallReceiverAPI getInstance() {
        if (null == instance)
            instance = new InstallReceiverAPI();
        return instance;
    }
}
