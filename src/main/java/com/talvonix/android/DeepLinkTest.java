/*
 * Activity that handles an incoming link. When the link's query names a package and class, it
 * opens that activity, then counts a re-engagement event and clears the stored deferred deep-link
 * values. When either name is missing, it opens the app's launcher activity with the data URL as
 * an extra. When there is no URI at all, it starts the app's launch intent.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DeepLinkTest extends Activity {

    Context context;
    private static String TAG = "DeepLinkTest";
    /**
     * Filled from the query parameters pkgName, className, dataUrl, dlp, p and c;
     * getQueryParameter gives null for absent keys.
     */
    String dlpkgName = "", dlclassName = "", dldataUrl = "";
    String dlp = "";
    SavePref savePref;
    ReadPref readPref;
    String openId = "";
    String partnerId = "";
    /**
     * Becomes true only after deepLink has started the target activity.
     */
    boolean isSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deeplinkdemo);

        context = this;

        try {
            String referrer = Config.getInstance().referrer;
            readPref = new ReadPref(context);
            savePref = new SavePref(context);
            String mDeepLinkPackageName = readPref.getPkgname();
            String mDeepLinkClassName = readPref.getClassname();
            String mDataUrl = readPref.getDataurl();
            String deepLinkPartnerParam = readPref.getDlp();
            Intent intent = ((Activity) context).getIntent();
            String action = intent.getAction();
            Uri uri = intent.getData();
            LogUtils.d(TAG, "URI = " + uri);
            LogUtils.v(TAG, "Action = " + action);
            LogUtils.v(TAG, "Intent = " + intent);

            String result = String.valueOf(uri);

            if (uri != null) {

                LogUtils.d(TAG, "uri != null and Action view");

                dlpkgName = uri.getQueryParameter("pkgName");
                dlclassName = uri.getQueryParameter("className");
                dldataUrl = uri.getQueryParameter("dataUrl");
                dlp = uri.getQueryParameter("dlp");
                partnerId = uri.getQueryParameter("p");
                openId = uri.getQueryParameter("c");

                LogUtils.v(TAG, "PackageName = " + dlpkgName);
                LogUtils.v(TAG, "ClassName = " + dlclassName);
                LogUtils.v(TAG, "Data = " + dldataUrl);
                LogUtils.v(TAG, "DLP = " + dlp);
                LogUtils.v(TAG, "Openid = " + openId);
                LogUtils.v(TAG, "Partner id = " + partnerId);

                // Both package and class are needed to address one activity; dataUrl may be null.
                if (!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {

                    LogUtils.v(TAG, "PackageName not Empty");
                    isSuccess = deepLink(context, dlpkgName, dlclassName, dldataUrl);

                    // The stored deferred values are cleared only after a successful launch, so a
                    // failed launch keeps them.
                    if (isSuccess) {
                        try {
                            onDeepLinkCount(context, openId, partnerId);
                            Config.getInstance().deepLinkFlag = true;
                            LogUtils.d(TAG, "Reset Values Deferred Deeplink");
                            savePref.savePkgname("");
                            savePref.saveClassname("");
                            savePref.saveDataurl("");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogUtils.e(TAG, "Deeplink count not increased");
                    }
                }
                else {
                    LogUtils.e(TAG, "Class or Package Empty");
                    //launch the application instead of default intent
                    try {
                        // Builds an explicit intent for the launcher activity's class so the data
                        // URL can travel as the TalvoNixDataUrl extra. If the app has no launch
                        // intent, the resulting exception reaches the outer catch.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        Intent intent2 = new Intent(this, Class.forName(launchIntent.getComponent().getClassName()));
                        intent2.putExtra("TalvoNixDataUrl", dldataUrl);
                        startActivity(intent2);

                    } catch (ClassNotFoundException e) {
                        LogUtils.e(TAG, "Launch Application Exception" + e.getException());
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtils.d(TAG, "URI Null or Action View Null ");
                // context is this activity, so the casts hold.
                Intent launchIntent = ((Activity)context).getPackageManager().getLaunchIntentForPackage(((Activity)context).getPackageName());
                if (launchIntent != null) {
                    LogUtils.d(TAG, "Launch Application Intent Not Null");
                    ((Activity)context).startActivity(launchIntent);
                } else {
                    LogUtils.e(TAG, "Launch Application Intent Null");
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Deep Linking Exception = " + e.getMessage());
        }
    }


    /**
     * Returns true only when the named activity resolves, is exported and has been started, with
     * the data URL given both as intent data and as the TalvoNixDataUrl extra. A target that does
     * not resolve or is not exported returns false without a fallback. An exception also returns
     * false, but first starts the app's launch intent when one exists.
     */
    private static boolean deepLink(final Context mContext, final String packageName, final String className, final String dataUrl) {
        LogUtils.v(TAG, "Inside deepLink test call");
        Intent intent;
        boolean isValid;
        try {
            try {
                // A null dataUrl gives an intent with no data instead of parsing null.
                intent = new Intent(Intent.ACTION_VIEW, dataUrl == null ? null : Uri.parse(dataUrl));
                intent.setClassName(packageName, className);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityInfo resolveInfo = intent.resolveActivityInfo(mContext.getPackageManager(), 0);

                // Another app's activity can only be started when it is exported, so a
                // non-exported target counts as a failure.
                if (resolveInfo != null && resolveInfo.exported) {
                    intent.putExtra("TalvoNixDataUrl", dataUrl);
                    mContext.startActivity(intent);
                    isValid = true;
                } else {
                    isValid = false;
                }
            } catch (Exception e) {
                isValid = false;
                LogUtils.e(TAG, "DeepLinkService Exception = " + e.getMessage());
                //launch the application instead of default intent

                Intent launchIntent = ((Activity)mContext).getPackageManager().getLaunchIntentForPackage(((Activity)mContext).getPackageName());
                if (launchIntent != null) {
                    LogUtils.d(TAG, "Class not found - start intent");
                    ((Activity)mContext).startActivity(launchIntent);
                } else {
                    LogUtils.e(TAG, "Class not found and Intent also didn't fire");
                }

            }
        } catch (Throwable t) {
            isValid = false;
        }
        return isValid;

    }


    /**
     * Only a non-empty openid fires the _reengagement event, carrying campaignOpenId and partnerId
     * (which may be null), followed by a flush. Exceptions inside are logged rather than passed
     * on.
     */
    public static void onDeepLinkCount(Context context, String openid, String partnerId) throws UnsupportedEncodingException {
        try {
            if (!TextUtils.isEmpty(openid)) {
                Map<String, String> params;
                params = new HashMap<String, String>();
                params.put("campaignOpenId", openid);
                params.put("partnerId", partnerId);
                TalvoNix.onEvent("_reengagement", params);
                TalvoNix.flush();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onDeepLinkCount Exception", e);
        }
    }
}
