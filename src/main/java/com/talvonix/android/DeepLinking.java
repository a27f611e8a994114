/*
 * Handles an incoming link by reading a target package, class and data URL from the URI's query
 * parameters and starting that activity. When the link names no component, or no URI arrived, it
 * falls back to this app's launcher activity. A successful launch reports a "_reengagement" event
 * built from the "c" and "p" parameters, sets Config.deepLinkFlag and clears the package, class
 * and data URL that the install receivers saved through SavePref. All work runs once in onCreate,
 * inside a catch that only logs the message.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DeepLinking extends Activity {
    private static String TAG = "DeepLinking";
    /**
     * Filled from the URI's query parameters. getQueryParameter returns null for an absent key, so
     * these can hold null rather than the empty string they start as.
     */
    String dlpkgName = "";
    String dlclassName = "";
    String dlpdataurl = "";
    String dlp = "";
    String openId = "";
    String partnerId = "";
    boolean isSuccess = false;
    ReadPref readPref;
    SavePref savePref;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        try {
            String referrer = Config.getInstance().referrer;
            readPref = new ReadPref(context);
            savePref = new SavePref(context);
            String storedPkgName = readPref.getPkgname();
            String storedClassName = readPref.getClassname();
            String storedDataUrl = readPref.getDataurl();
            String storedDlp = readPref.getDlp();

            // get Action and Data
            Intent intent = ((Activity) context).getIntent();
            String action = intent.getAction();
            Uri uri = intent.getData();
            LogUtils.d(TAG, "URI = " + uri);

            LogUtils.v(TAG,"Action = "+action);
            LogUtils.v(TAG,"Intent = "+intent);

            String strUri = String.valueOf(uri);
            if (uri != null) {
                LogUtils.d(TAG, "uri != null and Action view");
                // Example: a query of ?pkgName=a.b&className=a.b.C&c=7 gives dlpkgName "a.b",
                // dlclassName "a.b.C" and openId "7", and leaves dataUrl, dlp and p null.
                dlpkgName = uri.getQueryParameter("pkgName");
                dlclassName = uri.getQueryParameter("className");
                dlpdataurl = uri.getQueryParameter("dataUrl");
                dlp = uri.getQueryParameter("dlp");
                partnerId = uri.getQueryParameter("p");
                openId = uri.getQueryParameter("c");
                // The data URL is stored under "data" in the private "MyPref" file before any
                // launch is tried, so it is kept whether or not the launch works. putString with
                // null removes the key, and apply writes to disk in the background.
                SharedPreferences pref= getApplicationContext().getSharedPreferences("MyPref",MODE_PRIVATE);
                SharedPreferences.Editor editor= pref.edit();
                editor.putString("data",dlpdataurl);
                editor.apply();

                LogUtils.v(TAG, "PackageName = " +dlpkgName);
                LogUtils.v(TAG, "ClassName = " +dlclassName);
                LogUtils.v(TAG, "Data = " +dlpdataurl);
                LogUtils.v(TAG, "DLP = " +dlp);
                LogUtils.v(TAG, "Openid = " +openId);
                LogUtils.v(TAG, "Partner id = " +partnerId);
                // TextUtils.isEmpty treats null and "" alike. Both package and class are needed to
                // build the explicit component in deepLink.
                if (!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {
                    LogUtils.v(TAG, "PackageName not Empty");
                    isSuccess = deepLink(context, dlpkgName, dlclassName, dlpdataurl);
                    if (isSuccess) {
                        try {
                            // Reports the event only when openId is non-empty; the flag and the
                            // reset below run either way.
                            onDeepLinkCount(context, openId, partnerId);
                            Config.getInstance().deepLinkFlag = true;
                            LogUtils.d(TAG, "Reset Values Deferred Deeplink");
                            // Only the package, class and data URL are cleared; the dlp, campaign,
                            // partner and media source values saved with them stay.
                            savePref.savePkgname("");
                            savePref.saveClassname("");
                            savePref.saveDataurl("");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // deepLink returns false when the component does not resolve, is not
                        // exported, or starting it threw.
                        LogUtils.e(TAG, "Deeplink count not increased");
                    }
                } else {
                    LogUtils.e(TAG, "Class or Package Empty");
                    try {
                        // With no component named, this app's own launcher activity is started
                        // explicitly, so the data URL can travel as the "TalvoNixDataUrl" extra.
                        PackageManager pm = getPackageManager();
                        Intent i = pm.getLaunchIntentForPackage(getPackageName());
                        // launcher activity class of this app
                        String launchClass = (i != null && i.getComponent() != null)
                                ? i.getComponent().getClassName() : String.valueOf(i);
                        Intent local = new Intent(this, Class.forName(launchClass));
                        local.putExtra("TalvoNixDataUrl", dlpdataurl);
                        startActivity(local);
                    } catch (ClassNotFoundException e) {
                        LogUtils.e(TAG,"Launch Application Exception"+ e.getException());
                        e.printStackTrace();
                    }
                }
            } else {
                // With no URI, the launcher intent is started as the package manager returns it,
                // with no extras.
                LogUtils.d(TAG, "URI Null or Action View Null ");
                Intent launchIntent = ((Activity) context).getPackageManager().getLaunchIntentForPackage(((Activity) context).getPackageName());
                if (launchIntent != null) {
                    LogUtils.d(TAG, "Launch Application Intent Not Null");
                    ((Activity) context).startActivity(launchIntent);//null pointer check in case package name was not found
                } else {
                    LogUtils.e(TAG, "Launch Application Intent Null");
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Deep Linking Exception = " + e.getMessage());
        }

    }

    /**
     * Starts packageName/className with an ACTION_VIEW intent that carries data both as the intent
     * URI and as the "TalvoNixDataUrl" extra. Returns true only after startActivity. An unresolved
     * or non-exported target returns false with no fallback, while an exception inside starts this
     * app's launcher activity and returns false. context must be an Activity, because the fallback
     * casts it.
     */
    static private boolean deepLink(Context context, String packageName, String className, String data) {
       try{
           try {
               Intent intent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
               intent.setClassName(packageName, className);
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               ActivityInfo targetInfo = intent.resolveActivityInfo(context.getPackageManager(), 0);
               // resolveActivityInfo returns null when the package has no such activity, and a
               // non-exported activity of another app cannot be started from here, so both cases
               // skip the launch.
               if (targetInfo != null && targetInfo.exported) {
                   intent.putExtra("TalvoNixDataUrl", data);
                   context.startActivity(intent);
                   return true;
               }
           }catch(Exception e){
               LogUtils.e(TAG, "DeepLinkService Exception = "+e.getMessage());
               Intent launchIntent = ((Activity) context).getPackageManager().getLaunchIntentForPackage(((Activity) context).getPackageName());
               if(launchIntent!=null) {
                   LogUtils.d(TAG, "Class not found - start intent");
                   ((Activity) context).startActivity(launchIntent);//null pointer check in case package name was not found
               }
               else
               {
                   LogUtils.e(TAG, "Class not found and Intent also didn't fire");
               }
               return false;
           }
        }catch (Throwable e){

       }
        return false;
   }


    /*
     * Sending Deeplink count to server
     * */
    static public void onDeepLinkCount(Context context,String openId,String pId) throws UnsupportedEncodingException {
        // Sends nothing when openId is null or empty. Otherwise it records a "_reengagement" event
        // with campaignOpenId and partnerId (pId may be null) and calls TalvoNix.flush right away.
        // Any exception in the body is logged here.
        try {
            if (!TextUtils.isEmpty(openId)) {
                Map<String, String> attribute = new HashMap<>();
                attribute.put("campaignOpenId", openId);
                attribute.put("partnerId", pId);
                TalvoNix.onEvent("_reengagement",attribute);
                TalvoNix.flush();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onDeepLinkCount Exception", e);
        }
    }
}
