/*
 * Gathers device, app, user, campaign and time data from the platform and the shared Config
 * singleton, builds JSON payloads from it, and posts them gzip-compressed to a host built from the
 * app key or a server-supplied override. registerUser and uploadLog build their payload on the
 * caller's thread and post it from a new thread through upload, which calls the UploadCallback
 * with 0 and the parsed reply or -1 and an error object. Replies can carry "set" directives, which
 * processSetChangeUrl applies to Config: a new upload base URL, SDK status bits, and blocked event
 * names that uploadLog later filters out. Advertising-id lookups run in AsyncTasks, and a changed
 * id is resent through 30-second timer retries. Periodic uploads are scheduled with AlarmManager
 * below API 24 and with JobScheduler from API 24.
 */
package com.talvonix.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils {
	private static String TAG = "Utils";

	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances are used only while holding
	 * sdf1's lock.
	 */
	public static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used together with sdf1 under sdf1's lock, as createTimeJson does; both format in the
	 * default time zone and locale.
	 */
	public static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
	/**
	 * 15 * 60 * 1000 = 900000 ms; this is the alarm delay and the job's minimum latency, and the
	 * job deadline is four times it.
	 */
	private static final long UPLOAD_LOG_TIME_INTERVAL = 15 * 60 * 1000;
	private static Context context;

	/**
	 * Set true when registerUser starts its upload thread. It is cleared in the finally block of
	 * every upload call, including uploads from uploadLog and gaidUpload, and on registerUser's
	 * exception paths.
	 */
	static Boolean isRegisterThreadAlive = false;

    /**
     * Returns {date, time, time_e} for the current moment; date and time are formatted in the
     * default zone, and time_e is that same text read back as Asia/Kolkata wall time by
     * returnEpochtime, in milliseconds. Keys already put are kept if a later step throws.
     */
    static JSONObject createTimeJson(){
        JSONObject jsontime = new JSONObject();
        try {
            final Calendar c = Calendar.getInstance();
            long epoch = 0;
            try {
                epoch = c.getTimeInMillis() / 1000;
            }catch (Exception e){
                LogUtils.d(TAG,"getOpenTime - Exception = " +e.getMessage());
            }
            String formattedDate, formatTime;
            // Both formatters run under one lock, so the pair comes from the same Calendar without
            // interleaving with other threads that use these shared instances.
            synchronized (sdf1) {
                formattedDate = sdf1.format(c.getTime());
                formatTime = sdf2.format(c.getTime());
            }
            try{
                jsontime.put("date", formattedDate);
                jsontime.put("time", formatTime);
                jsontime.put("time_e",returnEpochtime(formattedDate,formatTime));

            }catch(JSONException e){
                LogUtils.e(TAG, "jsontime Exception = ",e);
            }
        }catch (Exception e){
            LogUtils.e(TAG,"createTimeJson Exception = ",e);
        }
        return  jsontime;
    }
	/**
	 * Digit alphabet for encode: indexes 0-9 are digits, 10-35 upper case and 36-61 lower case.
	 */
	static final char[] BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	public static String url() {
		String url = "https://" + Config.getInstance().appKey+".talvonix.com";
		if (TextUtils.isEmpty(Config.getInstance().Base_url_update)) {
			LogUtils.d(TAG,"Base_url_update is Empty");
		} else {
			LogUtils.d(TAG,"Base_url_update is not Empty");
			url = Config.getInstance().Base_url_update;
		}
		return url;
	}

    /**
     * Posts only while Config.sendFcmtrue is false; when it is true nothing is sent and callback
     * is never called. upload blocks, so this runs the whole request on the caller's thread.
     */
    static void fcmUploadToken(JSONObject json, final UploadCallback callback) {
        LogUtils.e(TAG, "fcmUploadToken  = " + Config.getInstance().sendFcmtrue);

            try {
                if (!Config.getInstance().sendFcmtrue) {
                    final String url = Utils.url() + Config.getInstance()._fcm_log;
                    upload(url, json, callback);
                } else {
                    LogUtils.e(TAG, "sendFcmtrue == true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Blocks the calling thread for the whole request; sendGaidToServer calls it from its own
     * thread.
     */
    static void gaidUpload(JSONObject json, final UploadCallback callback) {
        final String url = Utils.url() + Config.getInstance()._gaid_update;
        upload(url, json, callback);
    }

    /**
     * Always returns {"success": false}, so checks such as optBoolean("success") on an error reply
     * see false.
     */
    static JSONObject createErrorResp(String message) {
        JSONObject errorResp = new JSONObject();
        try {
            errorResp.put("success", false);
        } catch (Exception e) {
            // ignore it;
        }

        return errorResp;
    }

    /**
     * Builds the time, user, application, device and referrer blocks on the caller's thread,
     * including the device lookups in createDevice, and then posts them from a new thread.
     */
    static void registerUser(Context context, final UploadCallback callback) {

        try {
            final JSONObject json = new JSONObject();
            json.put("time",createTimeJson());
            json.put("user", createUser(context).toJson());
            json.put("application", createApplication(context).toJson());
            json.put("device", createDevice(context).toJson());
			json.put("referrer",createReferrer(context).toJson());
            // While an earlier upload is still pending the flag is true, so this call builds the
            // payload but sends nothing and never calls callback.
            if (!isRegisterThreadAlive) {
                isRegisterThreadAlive = true;
                Thread registerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        LogUtils.d(TAG, "registerUser Thread start");
                        final String url = Utils.url() + Config.getInstance()._reg_log;
                        upload(url, json, callback);
                        try {
                            // Runs after upload returns, so after callback has run; when
                            // uninstallFlag is set, the stored FCM token is also sent.
                            if (Config.getInstance().uninstallFlag) {
                                LogUtils.d(TAG, "registerUser uninstallFlag = " + Config.getInstance().uninstallFlag);
                                FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                            } else {
                                LogUtils.d(TAG, "registerUser uninstallFlag = " + Config.getInstance().uninstallFlag);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                registerThread.start();
                LogUtils.v(TAG, "registerUser thread running with id = " + registerThread.getId() + " and state = " + registerThread.getState());
            }
        } catch (JSONException e) {
            isRegisterThreadAlive = false;
            callback.onResponse(-1, createErrorResp(e.getMessage()));
        } catch (Exception e) {
            isRegisterThreadAlive = false;
            LogUtils.e(TAG, "registerUser Exception = ", e);
        }
    }

	/**
	 * Drops events whose "appKey-eventName" is in Config.blockEvent, turns each list into its own
	 * array (an empty array for a null or empty list), adds the campaign and misc blocks, and
	 * posts from a new thread. For example, with key "k1" and "k1-purchase" blocked, every event
	 * named purchase is removed from the caller's list in place.
	 */
	static void uploadLog(final Context context, List<Session> sessions, List<Event> events, List<Window> windows,List<Flow> flow, final UploadCallback callback) {

		JSONArray eventArray = new JSONArray();
		JSONArray windowArray = new JSONArray();
		JSONArray sessionArray = new JSONArray();
		JSONArray flowarray = new JSONArray();
		JSONObject jobj_common = createTimeJson();
		String key = createApplication(context).key;
		// events must be non-null, because size() is called here. The i-- re-checks the element
		// that shifts into slot i, so adjacent blocked events at 3 and 4 are both removed.
		for (int i = 0; i < events.size(); i++) {
			if (Config.getInstance().blockEvent.contains(key + "-" + events.get(i).name)) {
				events.remove(i);
				i--;
			}
		}
		if (events != null && !events.isEmpty()) {
			for (Event e : events) {
				eventArray.put(e.toJson());
			}
		}

        if (windows != null && !windows.isEmpty()) {
            for (Window w : windows) {
                windowArray.put(w.toJson());
            }
        }
        if (sessions != null && !sessions.isEmpty()) {
            for (Session s : sessions) {
                sessionArray.put(s.toJson());
            }
        }
        if (flow != null && !flow.isEmpty()) {
            for (Flow s : flow) {
                // Flows add their raw content field rather than a toJson form.
                flowarray.put(s.content);
            }
        }

		try {
			final JSONObject json = new JSONObject();
			json.put("time",jobj_common);
			json.put("user", createUser(context).toJson());
			json.put("application", createApplication(context).toJson());
			json.put("device", createDevice(context).toJson());
			json.put("sessions", sessionArray);
			json.put("events", eventArray);
            json.put("windows", windowArray);
			json.put("flows", flowarray);
			json.put("campaign", createCampaign(context).toJson());
			json.put("misc", createmissdata(context).toJson());
			// No flag guards this thread, so overlapping calls each post, and each one's upload
			// clears isRegisterThreadAlive when it ends.
			Thread uploadUserLog = new Thread(new Runnable() {
				@Override
				public void run() {
					String url = Utils.url() + Config.getInstance()._user_log;
					upload(url, json, callback);
				}
			});
			uploadUserLog.start();
		} catch (JSONException e) {
			LogUtils.e(TAG, "uploadLog upload Exception ", e);
			callback.onResponse(-1, createErrorResp(e.getMessage()));
		}
	}

	/**
	 * Blocking POST: the identity fields go in the query string, and the JSON body is
	 * gzip-compressed and labelled Content-Encoding: gzip. A 200 reply is read fully and parsed as
	 * JSON for code 0. Any other status, a 200 body that is not JSON, or an I/O error gives code
	 * -1 with an error object, and callback runs on the thread that called upload.
	 */
	private static void upload(String url, JSONObject postJson, UploadCallback callback) {

		LogUtils.d(TAG, "upload - request to " + url);
		LogUtils.d(TAG, "upload - postJson = " + postJson.toString());
		String version = Config.getInstance().agentVersion;
		HttpURLConnection connection = null;
		try {
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append("appkey=").append(URLEncoder.encode(Config.getInstance().appKey, "UTF-8"));
			sbUrl.append("&sdkVersion=").append(URLEncoder.encode(version, "UTF-8"));
			sbUrl.append("&Appversion=").append(URLEncoder.encode(Config.getInstance().getAppVersion(), "UTF-8"));
			sbUrl.append("&userid=").append(URLEncoder.encode(Config.getUserId(), "UTF-8"));
			sbUrl.append("&deviceId=").append(Config.getInstance().getDeviceId());
			URL u = new URL(url + "?" + sbUrl);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.addRequestProperty("Content-Encoding", "gzip");
			// close must come before getResponseCode, because it writes the gzip trailer and ends
			// the request body.
			PrintWriter out = new PrintWriter(new GZIPOutputStream(connection.getOutputStream()));
			out.print(postJson.toString());
			out.flush();
			out.close();

			//Get Response
			int responseCode = connection.getResponseCode();
			String responseString = connection.getResponseMessage();
			LogUtils.d(TAG, "Response Code = " + responseCode);
			LogUtils.v(TAG, "Response String = " + responseString);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				// A 4 KB buffer; the collected bytes are decoded with the default charset by
				// os.toString.
				byte[] buff = new byte[1024 * 4];
				int len;

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while ((len = is.read(buff)) > -1) {
					os.write(buff, 0, len);
				}
				is.close();
				JSONObject response = new JSONObject(os.toString());
				callback.onResponse(0, response);
			} else {
				callback.onResponse(-1, createErrorResp("statusCode: " + connection.getResponseCode()));
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "upload Exception = ", e);
			callback.onResponse(-1, createErrorResp(e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			isRegisterThreadAlive = false;
		}
	}

	/**
	 * Asks PackageManager whether this package holds READ_PHONE_STATE; the result gates the IMEI
	 * and IMSI reads.
	 */
	static boolean hasReadPhoneStatePermission(Context context) {
		PackageManager pm = context.getPackageManager();

		int hasReadPhoneStatePerm = pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName());
		return hasReadPhoneStatePerm == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * When this is not granted, getNetworkType reports "2G" and hasNetwork reports true, without
	 * querying connectivity.
	 */
	static boolean hasAccessNetworkStatePermission(Context context) {
		PackageManager pm = context.getPackageManager();

		int hasAccessNetworkStatePerm = pm.checkPermission
				("android.permission.ACCESS_NETWORK_STATE", context.getPackageName());
		return hasAccessNetworkStatePerm == PackageManager.PERMISSION_GRANTED;
	}

	static String getOS() {
		return "android";
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static String getIMEI(Context context) {

		return "";
	}

	/**
	 * Stores the slot-0 IMEI in Config.IMEI only on API 26+ with READ_PHONE_STATE granted;
	 * otherwise Config.IMEI keeps its old value, which createUser copies.
	 */
	public static void getImei(Context context) {
		if (hasReadPhoneStatePermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiNumber = tm.getImei(0);
			Config.getInstance().IMEI = imeiNumber;
		}
	}

	static String getModel() {
		return Build.MODEL;
	}

	static String getBrand() {
		return Build.MANUFACTURER;
	}

	static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Returns TelephonyManager.getNetworkOperator, the numeric MCC+MNC of the registered network,
	 * or "" without READ_PHONE_STATE.
	 */
	static String getIMSI(Context context) {
		if (hasReadPhoneStatePermission(context)) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getNetworkOperator();
		}
		return "";
	}

	/**
	 * The SIM operator string is MCC followed by MNC; its first three characters are parsed as an
	 * int, so "31026" gives "310". No SIM, a short string or a parse failure leaves "".
	 */
	static String getMCC(Context context) {
		String mcc = "";
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getSimOperator();
			mcc = String.valueOf(Integer.parseInt(networkOperator.substring(0, 3)));

		} catch (Exception e) {

		}

		return mcc;
	}

	/**
	 * Parses everything after the third character, so leading zeros are lost: "310026" gives "26".
	 * An empty remainder or a parse failure leaves "".
	 */
	static String getMNC(Context context) {
		String mnc = "";
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getSimOperator();
			mnc = String.valueOf(Integer.parseInt(networkOperator.substring(3)));

		} catch (Exception e) {

		}
		return mnc;
	}

	/**
	 * Among enabled providers, keeps the last known fix with the smallest accuracy radius. Without
	 * ACCESS_FINE_LOCATION no fix is read and null is returned, and the callers below turn that
	 * into 0 through their catch blocks.
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager mLocationManager = null;
		Location lastSetLocation = null;
		Location tempLocation = null;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				tempLocation = mLocationManager.getLastKnownLocation(provider);
			}
			// getAccuracy is a radius in meters, so a smaller value is a tighter fix and replaces
			// the current pick.
			if (tempLocation != null && (lastSetLocation == null || tempLocation.getAccuracy() < lastSetLocation.getAccuracy())) {
				lastSetLocation = tempLocation;
			}
		}
		return lastSetLocation;
	}

	/**
	 * Returns 0 when there is no fix: the null location makes getLatitude throw, which is caught
	 * here; getlongitude and getaccuracy behave the same way.
	 */
	public static double getlatitude(Context context) {
		double latitude = 0;
		try {
			Double lati = getLastKnownLocation(context).getLatitude();
			if (!TextUtils.isEmpty(String.valueOf(lati).trim())) {
				latitude = lati;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getlatitude Exception = " +e.getMessage());

		}
		return latitude;
	}

	public static double getlongitude(Context context) {
		double longitude = 0;
		try {
			Double longi = getLastKnownLocation(context).getLongitude();
			if (!TextUtils.isEmpty(String.valueOf(longi).trim())) {
				longitude = longi;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getlongitude Exception = " +e.getMessage());
		}
		return longitude;
	}

	public static double getaccuracy(Context context) {
		double accuracy = 0;
		try {
			float accu = getLastKnownLocation(context).getAccuracy();
			if (!TextUtils.isEmpty(String.valueOf(accu).trim())) {
				accuracy = accu;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getaccuracy Excpetion = " +e.getMessage());
		}
		return accuracy;
	}

	public static int getDeviceDensity(Context context) {
		int densitydpi = 0;
		try {
			densitydpi = context.getResources().getDisplayMetrics().densityDpi;
		} catch (Exception e) {
			LogUtils.e(TAG, "getDeviceDensity Excpetion = " +e.getMessage());
		}
		return densitydpi;
	}

	/**
	 * Returns 1 when the user has limited ad tracking, and 0 otherwise or when the advertising-id
	 * lookup throws. A successful lookup also stores the flag in Config.opt_out. The lookup
	 * blocks, so this call belongs off the main thread.
	 */
	public static int getOptOut(final Context context) {
		int result = 0;
		try {
			boolean opt_out;
			opt_out = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).isLimitAdTrackingEnabled();
			LogUtils.e(TAG, "getOptOut value = " + opt_out);
			Config.getInstance().opt_out = opt_out;
			result = Config.getInstance().opt_out ? 1 : 0;
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * From API 17 the static WebSettings default is used; earlier a throwaway WebView is created
	 * and destroyed, which needs a thread that can host views. The replace turns each
	 * backslash-space-slash into a slash. Any failure, including VerifyError, returns "".
	 */
	public static String getUserAgent(Context context){
		String userAgent = "";
		try {
			Class.forName("android.os.AsyncTask");
			if(android.os.Build.VERSION.SDK_INT >= 17){
				userAgent = WebSettings.getDefaultUserAgent(context);
				userAgent = userAgent.replace("\\ /", "/");
			}else{
				WebView webview = new WebView(context);
				userAgent = webview.getSettings().getUserAgentString();
				userAgent = userAgent.replace("\\ /", "/");
				webview.destroy();
			}
		} catch(ClassNotFoundException e) {
		} catch (Exception ex) {
		} catch (VerifyError ver) {
		}
		return userAgent;
	}

	/**
	 * Writes n in base 62, right-aligned and zero-padded. For n=125 and length 5: 125%62=1 puts
	 * '1' at index 4, then n=2 puts '2' at index 3, and n=0 stops the loop, giving "00021". It
	 * throws if digits remain after every slot is filled, and n must be non-negative, because a
	 * negative remainder would index BASE62 out of range.
	 */
	public static char[] encode(int n, int length) {
		char[] buf = new char[length];
		int charPos = length - 1;
		Arrays.fill(buf, '0');
		while (charPos >= 0) {
			buf[charPos--] = BASE62[n % 62];
			n /= 62;
			if (n == 0) {
				break;
			}
		}
		if (n > 0) {
			throw new IllegalArgumentException("Invalid encoding length: " + length);
		}
		return buf;
	}

	private static final Random rand = new Random();

	/**
	 * The id is the current millis followed by 5 base-62 chars.
	 */
	public static String generateId() {
		StringBuilder id = new StringBuilder();
		// The bound is below 62^5 = 916132832, so encode(randomNumber, 5) never throws.
		int randomNumber = rand.nextInt(268435455);
		id.append(System.currentTimeMillis());
		id.append(encode(randomNumber, 5));
		LogUtils.v(TAG, "generateId - id = " + id);
		return id.toString();
	}

	/**
	 * Returns "2G" without permission, with no active network, and for network types other than
	 * wifi and mobile. For mobile, the listed older subtypes map to 2G or 3G; every other subtype,
	 * including unknown, becomes "4G" unless its subtype name is TD-SCDMA, WCDMA or CDMA2000.
	 */
	static String getNetworkType(Context context) {
		if (!hasAccessNetworkStatePermission(context)) {
			return "2G";
		}
		String strNetworkType = "2G";
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				strNetworkType = "wifi";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String _strSubTypeName = networkInfo.getSubtypeName();
				switch (networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:

						strNetworkType = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						strNetworkType = "3G";
						break;

					default:
						if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
								|| _strSubTypeName.equalsIgnoreCase("WCDMA")
								|| _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
							strNetworkType = "3G";
						} else {
							strNetworkType = "4G";
						}
						break;
				}
			}
		}
		return strNetworkType;
	}

	/**
	 * Returns true when the permission is missing, so callers go ahead; returns false when there
	 * is no active network.
	 */
	static boolean hasNetwork(Context context) {
		if (!hasAccessNetworkStatePermission(context)) {
			return true;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Creates a new SimpleDateFormat on each call, so no lock is needed, unlike the shared sdf1
	 * and sdf2; it uses the default locale and zone.
	 */
	static String formatCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static String formatCurrentTimeToDate() {
		return formatCurrentTime("yyyy-MM-dd");
	}

	static String formatCurrentTimeToTime() {
		return formatCurrentTime("HH:mm:ss");
	}

	/**
	 * Returns one more than the stored count of the last case-insensitive name match in the
	 * database list, or 1 if there is none; a stored 4 gives 5. The new count is not written back
	 * here.
	 */
	public static int getEventCount(String name) {
		int ecount = 0;
		List<Event> eventList = DBUtils.getInstance().findAllEventCount();
		for (Event ev : eventList) {
			if (ev.name.equalsIgnoreCase(name)) {
				ecount = (ev.ecount);
			}
		}
		return ++ecount;
	}

    /**
     * Copies the ids from Config and reads ANDROID_ID live; idfa is always empty.
     */
    static User createUser(Context context) {
        User user = new User();
        user.id = Config.getInstance().userId;
        user.idfa = "";
        user.advertisingId = Config.getInstance().advertisingID;
        user.deviceId = getAndroidId(context);
        user.imei = Config.getInstance().IMEI;
        user.isFraud = Config.getInstance().isFraud;
        user.fingerprintId = Config.getInstance().fingerprintId;
        return user;

    }

	/**
	 * A snapshot of Config's app fields plus the live package name; getInstallInfo fills the
	 * install fields and clearAllData fills updateapp.
	 */
	static Application createApplication(Context context) {
		Application app = new Application();
		app.key = Config.getInstance().appKey;
		app.version = Config.getInstance().getAppVersion();
		app.versioncode = Config.getInstance().getAppVersionCode(context);
		app.channel = Config.getInstance().channel;
		app.sdkVersion = Config.getInstance().agentVersion;
		app.installSource = Config.getInstance().installSource;
		app.installTime = Config.getInstance().installTime;
		app.install_e = Config.getInstance().install_e;
		app.packageName = context.getPackageName();
		app.reinstall =  Config.getInstance().reinstall;
		app.updateapp = Config.getInstance().updateapp;
		return app;
	}

    /**
     * Each call queries everything live, including the location providers, the blocking
     * ad-tracking lookup and the user agent.
     */
    static Device createDevice(Context context) {
        Device device = new Device();
        device.model = getModel();
        device.brand = getBrand();
        device.os = getOS();
        device.osVersion = getOSVersion();
        device.screenWidth = getScreenWidth(context);
        device.screenHeight = getScreenHeight(context);
        device.language = getLanguage(context);
        device.mcc = getMCC(context);
        device.mnc = getMNC(context);
        device.network = getNetworkType(context);
        device.latitude = getlatitude(context);
        device.longitude = getlongitude(context);
        device.accuracy = getaccuracy(context);
        device.devDensity = getDeviceDensity(context);
        device.opt_out = getOptOut(context);
		device.user_agent = getUserAgent(context);
        return device;
    }

	/**
	 * The ids, name, paid flag, publisher and assists come from Config; result, offlineId and
	 * attribution are blank, cost is 0 and currency is INR in every payload.
	 */
	static CampaignTrack createCampaign(Context context){
		CampaignTrack campaign = new CampaignTrack();
		campaign.channelId = Config.getInstance().channelId;
		campaign.clickId = Config.getInstance().clickId;
		campaign.id = Config.getInstance().campaignId;
		campaign.name = Config.getInstance().name;
		campaign.paid = Config.getInstance().paid;
		campaign.result = "";
		campaign.publisher  = Config.getInstance().publisher;
		campaign.offlineId = "";
		campaign.currency = "INR";
		campaign.cost = 0;
		campaign.attribution = "";
		campaign.assists = Config.getInstance().assists;
		return campaign;
	}

	static MissDataTrack createmissdata(Context context){
		MissDataTrack missTrack = new MissDataTrack();
		missTrack.custom_one = Config.getInstance().custom_one;
		missTrack.custom_two  = Config.getInstance().custom_two;
		missTrack.custom_three = Config.getInstance().custom_three;
		missTrack.custom_four = Config.getInstance().custom_four;
		missTrack.custom_five = Config.getInstance().custom_five;
		return missTrack;
	}

	/**
	 * Wraps the stored referrer string and adds the first-open epoch seconds set by getOpenTime.
	 */
	static Referrer createReferrer(Context context){
		String ref = Config.getInstance().referrer;
		Referrer referrer = new Referrer(ref);
		referrer.opentime = Config.getInstance().opentime;
		return referrer;
	}

	/**
	 * Turns each entry into {"name": key, "value": value} in the map's key order; an entry that
	 * fails is logged and skipped.
	 */
	static JSONArray mapToJsonString(Map<String, String> map) {
		JSONArray jsonarray = new JSONArray();
		for (String key : map.keySet()) {
			try {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("name", key);
				jsonobject.put("value", map.get(key));
				jsonarray.put(jsonobject);
			} catch (JSONException e) {
				LogUtils.e(TAG, "mapToJsonString Exception = ", e);
			}
		}
		return jsonarray;
	}

	/**
	 * Splits a query-style string: "a=1&b=&c" gives a to "1", b to "", c to "". A pair with more
	 * than one '=' also gets "", later duplicate keys overwrite earlier ones, nothing is
	 * URL-decoded, and referer must be non-null.
	 */
	public static Map<String, String> parseReferer(String referer) {
		Map<String, String> refMap = new HashMap<>();
		String[] refArray = referer.split("&");
		for (String s : refArray) {
			String[] split = s.split("=");
			String value = split.length == 2 ? split[1] : "";
			refMap.put(split[0], value);
		}
		return refMap;
	}

	/**
	 * Fills installSource and installTime only while they are empty, so the first stored value
	 * stays. A null installer name leaves installSource empty, so the next call tries again.
	 */
	public static void getInstallInfo(Context context) {
		try {
			if (TextUtils.isEmpty(Config.getInstance().installSource)) {
				String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if (source != null) {
					LogUtils.d(TAG, "getInstallInfo - source != null");
					Config.getInstance().installSource = source;
				}
			}
			if (TextUtils.isEmpty(Config.getInstance().installTime)) {
				PackageManager manager = context.getPackageManager();
				ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
				// Takes the last-modified time of the installed APK file as the install moment.
				java.sql.Date installTime = new java.sql.Date(new File(info.sourceDir).lastModified());
				DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
				dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
				String formated = dateFormat.format(installTime);
				Config.getInstance().installTime = formated;
				// install_e is the formatted text parsed back, so it drops milliseconds because
				// the pattern stops at seconds; for example, ...:05.789 becomes ...:05.000.
				long epoch = dateFormat.parse(formated).getTime();
				Config.getInstance().install_e = epoch;
				LogUtils.e(TAG,"getInstallInfo - Iepoch = " +epoch);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getInstallInfo Exception = ", e);
		}

	}
    /**
     * Records the first-open time once, in epoch seconds: while isfirstlaunch is false it stores
     * opentime, sets the flag and saves Config; after that, calls only log.
     */
    public static void getOpenTime(Context context){
        try {
            if (!Config.getInstance().isfirstlaunch) {
                final Calendar c = Calendar.getInstance();
                int epoch = (int) (c.getTimeInMillis() / 1000);
                Config.getInstance().opentime = epoch;
                DBUtils.getInstance().saveConfig(Config.getInstance());
                Config.getInstance().isfirstlaunch = true;
                DBUtils.getInstance().saveConfig(Config.getInstance());
            } else {
                LogUtils.e(TAG, "getOpenTime - isfirstlaunch = " + Config.getInstance().isfirstlaunch);
            }
        }catch (Exception e){
            LogUtils.d(TAG,"getOpenTime Exception = "+e.getMessage());
        }
    }
    /**
     * When the current version code differs from the saved one, records the saved code in
     * updateapp, saves the new code, deletes the SDK database, clears preferences and saves
     * db_version again. appVersionCode must be non-null, because equals is called on it.
     */
    public static void clearAllData(Context context){
        int db_version = Config.getInstance().db_version;
        LogUtils.d(TAG,"clearAllData - dbdataversion = "+db_version);
        ReadPref pref = new ReadPref(context);
        SavePref savePref = new SavePref(context);
        int savedDbVersion = pref.getDbVersion();
        LogUtils.d(TAG,"clearAllData - ReadPrefrence savedDbVersion = "+savedDbVersion);
        String savedVersionCode = pref.getVersionCode();
        String appVersionCode = Config.getInstance().getAppVersionCode(context);
        if (!appVersionCode.equals(savedVersionCode)) {
            Config.getInstance().updateapp = savedVersionCode;
            savePref.saveVersionCode(appVersionCode);
            context.deleteDatabase(DBUtils.DATABASE_NAME);
            savePref.clearAll();
            savePref.saveDbVersion(Config.getInstance().db_version);
        }
    }
    /**
     * Stores the given status, or 0 for null, saves Config, derives sdk_shtdown through
     * shutdownSDK and returns the stored value.
     */
    public static int getSDKStatus(Integer status){
        if(status != null){
            Config.getInstance().sdkstatus = status;
            DBUtils.getInstance().saveConfig(Config.getInstance());
            shutdownSDK();
        }else{
            Config.getInstance().sdkstatus = 0;
            DBUtils.getInstance().saveConfig(Config.getInstance());
            shutdownSDK();
        }
        return Config.getInstance().sdkstatus;
    }
    /**
     * sdk_shtdown holds the string form of Config.getBitdata for the current status and argument
     * 7, saved with Config.
     */
    public static void shutdownSDK(){
        Config.convertIntoBinary(Config.getInstance().sdkstatus);
        String binaryValue = String.valueOf(Config.getBitdata(Config.getInstance().sdkstatus,7));
        Config.getInstance().sdk_shtdown = binaryValue;
        DBUtils.getInstance().saveConfig(Config.getInstance());
    }
	/**
	 * Turns each whitespace run into one underscore and lower-cases in the default locale, so "Add
	 * To Cart" gives "add_to_cart".
	 */
	public static String getLowerstring(String str){
		str = str.replaceAll("\\s+","_").toLowerCase();
		return str;
	}
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" as Asia/Kolkata wall time and returns epoch milliseconds, or -1
	 * when parsing fails. That zone is UTC+5:30, so the result is 19,800,000 ms less than the same
	 * text read as UTC.
	 */
	public static long returnEpochtime(String date, String time){
		long epoch = -1;
		String dd = date + " " + time;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		Date parsedDate = null;
		try {
			parsedDate = formatter.parse(dd);
			epoch = parsedDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return epoch;
	}
	private static int getSDKVersion(Context context){
		ReadPref preference = new ReadPref(context);
		int dbversion = preference.getDbVersion();
		return dbversion;
	}
	/**
	 * Below API 24 only: sets one non-repeating wakeup alarm 15 minutes of elapsed time ahead that
	 * starts LogService. The same request code and flags give the same PendingIntent, so
	 * AlarmManager.set replaces the earlier alarm and repeated calls push it back rather than
	 * stacking. From API 24 this does nothing.
	 */
	public static void scheduleAlarmService(Context context) {
		try {
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
				Intent serviceIntent = new Intent(context, LogService.class);
				PendingIntent servicePendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
				AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UPLOAD_LOG_TIME_INTERVAL, servicePendingIntent);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "scheduleAlarmService Exception = ", e);
		}
	}

	/**
	 * From API 24 any pending job 1000 is cancelled and rescheduled. It runs between 15 and 60
	 * minutes from now on any network, and is persisted across reboot only when
	 * RECEIVE_BOOT_COMPLETED is granted.
	 */
	public static void scheduleJobService(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				List<JobInfo> allpendingjobs = jobScheduler.getAllPendingJobs();
				if (allpendingjobs != null) {
					for (int i = 0; i < allpendingjobs.size(); i++) {
						if (allpendingjobs.get(i).getId() == 1000) {
							jobScheduler.cancel(1000);
						}
					}
				}
				// JobScheduler rejects a persisted job when the app lacks RECEIVE_BOOT_COMPLETED,
				// so the permission decides which variant is built.
				if (context.getPackageManager().checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					LogUtils.v(TAG, "scheduleJobService - RECEIVE_BOOT_COMPLETED Not Granted");
					JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
							.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
							.setRequiresCharging(false)
							.setRequiresDeviceIdle(false)
							.setPersisted(false)
							;
					long time = UPLOAD_LOG_TIME_INTERVAL;
					builder.setMinimumLatency(time);
					long totalTime = time * 4;
					builder.setOverrideDeadline(totalTime);
					jobScheduler.schedule(builder.build());
				} else {
					LogUtils.v(TAG, "scheduleJobService - RECEIVE_BOOT_COMPLETED Granted");
					JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
							.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
							.setRequiresCharging(false)
							.setRequiresDeviceIdle(false)
							.setPersisted(true)
							;
					long time = UPLOAD_LOG_TIME_INTERVAL;
					builder.setMinimumLatency(time);
					long totalTime = time * 4;
					builder.setOverrideDeadline(totalTime);
					jobScheduler.schedule(builder.build());

				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "scheduleJobService - Exception = " + e.getMessage());
		}
	}

	/**
	 * Runs only while Config.advertisingID is empty. The background step tries the lookup up to
	 * twice and falls back to "0". onPostExecute stores the result and, if there is no user id yet
	 * and AgentService allows it, requests registration, so the registration payload carries the
	 * id. A stored "0" is not empty, so later calls do not fetch again.
	 */
	public static void getGoogleAdvertisingID(final Context mContext) {
		LogUtils.v(TAG,"getGoogleAdvertisingID start");
		if (TextUtils.isEmpty(Config.getInstance().advertisingID)) {
			LogUtils.d(TAG, "getGoogleAdvertisingID - advertisingID is Empty");
			AsyncTask<Void, Void, String> gaDTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {

					AdvertisingIdClient.Info idInfo = null;
					try {
						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}

					String advertId = "0";
					try {
						if (idInfo != null) {
							LogUtils.d(TAG, "getGoogleAdvertisingID idInfo Not Null");
							advertId = idInfo.getId();
						} else {
							LogUtils.d(TAG, "getGoogleAdvertisingID idInfo is NULL ");
							try {
								AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
								advertId = info.getId();

							} catch (GooglePlayServicesNotAvailableException e) {
								e.printStackTrace();

							} catch (GooglePlayServicesRepairableException e) {

								e.printStackTrace();

							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return advertId;
				}

				@Override
				protected void onPostExecute(String advertisingID) {
					Config.getInstance().advertisingID = advertisingID;
					LogUtils.d(TAG, "getGoogleAdvertisingID onPostExecute advertisingID = " + Config.getInstance().advertisingID);
					LogUtils.v(TAG, "getGoogleAdvertisingID advertId = " + advertisingID);
					if (TextUtils.isEmpty(Config.getInstance().userId) && AgentService.getInstance(mContext, 10).isCanRegister()) {
						AgentService.getInstance(mContext, 10).onAction(AgentService.ACTION_REGISTER_USER);
						LogUtils.e(TAG, "getGoogleAdvertisingID PAgent didn't initialized, try to register again.");
					}
				}

			};
			gaDTask.execute();
		}
	}
	/**
	 * Reads the id again in the background and compares it with the stored advertisingID. Once a
	 * user id exists, a different value becomes the stored id, is sent through sendGaidToServer
	 * and is saved with Config.
	 */
	public static void getGoogleAdvertisingIDChk(final Context mContext){
		LogUtils.d(TAG,"getGoogleAdvertisingID Start");
		if (TextUtils.isEmpty(Config.getInstance().advertisingIDchk)) {
			LogUtils.d(TAG,"getGoogleAdvertisingID advertisingID is Empty");
			AsyncTask<Void,Void,String> gaID = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					AdvertisingIdClient.Info idInfo = null;
					try {
						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}

					String advertId = "0";
					try {
						if (idInfo != null) {
							LogUtils.d(TAG, "getGoogleAdvertisingIDChk idInfo Not NULL");
							advertId = idInfo.getId();
						} else {
							LogUtils.d(TAG,"getGoogleAdvertisingIDChk idInfo NULL");
							try {
								AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
								advertId = info.getId();
							} catch (GooglePlayServicesNotAvailableException e) {
								e.printStackTrace();
							} catch (GooglePlayServicesRepairableException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return advertId;
				}

				@Override
				protected void onPostExecute(String advertisingIDchk) {
					LogUtils.v(TAG,"getGoogleAdvertisingIDChk advertId = "+advertisingIDchk);
					// Stored even when it is "0", so the empty check at the top keeps this from
					// running again.
					Config.getInstance().advertisingIDchk = advertisingIDchk;
					// "0" means the re-check failed, so the stored id is kept.
					if (!TextUtils.isEmpty(Config.getInstance().userId) && !"0".equals(advertisingIDchk)) {
						if (Config.getInstance().advertisingIDchk.equals(Config.getInstance().advertisingID)) {
							LogUtils.e(TAG, "getGoogleAdvertisingIDChk onPostExecuteBoth - Same advertisingID");
						} else {
							LogUtils.e(TAG, "getGoogleAdvertisingIDChk onPostExecute - Different advertisingID");
							Config.getInstance().advertisingID = Config.getInstance().advertisingIDchk;
							sendGaidToServer(advertisingIDchk);
							DBUtils.getInstance().saveConfig(Config.getInstance());
						}
					}
				}
			};
			gaID.execute();
		}
	}
	/**
	 * Needs userId, appKey and a stored advertisingID; when all are present, it posts {user, gaid,
	 * appkey, version, versioncode} from a new thread. When any is missing, after 30 s it starts a
	 * background refetch and calls itself again. The refetch is asynchronous, so that retry may
	 * still find the id missing and wait another 30 s; each failure schedules another attempt,
	 * with no count limit.
	 */
	static void sendGaidToServer(final String gaid) {
		try {
			final String userId = Config.getInstance().userId;
			final String appKey = Config.getInstance().appKey;
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(Config.getInstance().advertisingID)) {
				final JSONObject json = new JSONObject();
				json.put("user", userId);
				json.put("gaid", gaid);
				json.put("appkey", appKey);
				json.put("version",Config.getInstance().getAppVersion());
				json.put("versioncode",Config.getInstance().version_code);
				LogUtils.v(TAG,"sendGaidToServer userId, appKey, GAID not NULL");
				Thread gaidThread = new Thread(new Runnable(){
					@Override
					public void run(){
						Utils.gaidUpload(json, new UploadCallback() {
							@Override
							public void onResponse(int code, JSONObject response) {
								LogUtils.v(TAG,"sendGaidToServer - Response = "+response);
								LogUtils.d(TAG,"sendGaidToServer - Statuscode = "+code);
								// An error object from createErrorResp has success false, so
								// network and HTTP failures also take the 30 s retry path, which
								// resends the current Config.advertisingID.
								if (response.optBoolean("success")){
									LogUtils.d(TAG,"sendGaidToServer - GAID uploaded");
									processSetChangeUrl(response);
								}else{
									final Timer timer = new Timer();
									TimerTask task = new TimerTask() {
										@Override
										public void run() {
											// This timer runs one task, so its thread ends here.
											timer.cancel();
											sendGaidToServer(Config.getInstance().advertisingID);
											LogUtils.e(TAG,"sendGaidToServer - GAID upload failed");
										}
									};

									long delay =  30000;
									timer.schedule(task,delay);
								}
							}
						});
					}
				});
				gaidThread.start();

			} else {
				LogUtils.d(TAG, "sendGaidToServer userId, appKey, GAID not NULL");
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// This timer runs one task, so its thread ends here.
						timer.cancel();
						// The refetch uses the context that init stored in Config.
						Utils.getGoogleAdvertisingID(Config.getInstance().context);
						sendGaidToServer(Config.getInstance().advertisingID);
						LogUtils.d(TAG, "sendGaidToServer - GAID upload failed");
					}
				};

				long delay = 30000;
				timer.schedule(task, delay);
			}
		}catch (Exception e){
			LogUtils.e(TAG,"sendGaidToServer - Exception =  ",e);
		}


	}

	/**
	 * Returns true only for a well-formed URL whose scheme is https in any case and whose host is
	 * not empty; an http URL, or one with no host such as https:/path, fails.
	 */
	private static boolean isHttpsUrl(String value) {
		try {
			URL parsed = new URL(value);
			return "https".equalsIgnoreCase(parsed.getProtocol()) && !TextUtils.isEmpty(parsed.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Reads the optional "set" array of "key=value" strings. A line that does not split into
	 * exactly two parts on '=' is ignored, so a value containing '=' is dropped. log_upload_url
	 * replaces the upload base only when it is https, sdkstatus goes through getSDKStatus, and
	 * blockEvent adds entries.
	 */
	public static void processSetChangeUrl(JSONObject response){
	    try {
	        if (response.has("set")) {
	            LogUtils.d(TAG,"processSetChangeUrl - found set directive ");
	            JSONArray jsonArray = response.getJSONArray("set");
	            if (jsonArray.length() > 0) {
	                for (int i = 0; i < jsonArray.length(); i++) {
	                    String line = jsonArray.getString(i);
	                    LogUtils.v(TAG,"processSetChangeUrl - line = "+line);
                        String[] lineSplit = line.split("=");
                        if (lineSplit.length == 2) {
                            if ("log_upload_url".equals(lineSplit[0])) {
                                LogUtils.v(TAG, "processSetChangeUrl - log_upload_url = " + lineSplit[1]);
                                String updateUrl = lineSplit[1];
                                if (isHttpsUrl(updateUrl)) {
                                    Config.getInstance().Base_url_update = updateUrl;
                                    DBUtils.getInstance().saveConfig(Config.getInstance());
                                } else {
                                    LogUtils.e(TAG, "processSetChangeUrl - log_upload_url ignored, https required");
                                }
                                LogUtils.v(TAG, "processSetChangeUrl -  Base url = " + Config.getInstance().Base_url);
                                LogUtils.v(TAG, "processSetChangeUrl -  Base_url_update = " + Config.getInstance().Base_url_update);
                            }
                            if ("sdkstatus".equals(lineSplit[0])) {
                                LogUtils.d(TAG, "processSetChangeUrl - update sdkstatus " + lineSplit[1]);
                                String sdk_status = lineSplit[1];
                                LogUtils.v(TAG, "processSetChangeUrl - sdkstatus = " + sdk_status);
                                if (!TextUtils.isEmpty(sdk_status)) {
                                    // Integer.valueOf throws on a non-numeric value, and the outer
                                    // catch then skips every remaining line.
                                    getSDKStatus(Integer.valueOf(sdk_status));
                                }
                            }
                            if ("blockEvent".equals(lineSplit[0])) {
                                LogUtils.d(TAG, "processSetChangeUrl - blockEvent =" + lineSplit[1]);
                                String[] blockevent = lineSplit[1].split(",");
                                for (int j = 0; j < blockevent.length; j++) {
                                    // Entries are trimmed and not added twice; to match
                                    // uploadLog's filter they take the "appKey-eventName" form,
                                    // such as "k1-purchase".
                                    if (!Config.getInstance().blockEvent.contains(blockevent[j].trim())) {
                                        Config.getInstance().blockEvent.add(blockevent[j].trim());
                                    }
                                }
                            }
                        }


                    }
                }
            }
        }catch (Exception e){
            LogUtils.e(TAG,"processSetChangeUrl - Exception = "+e.getMessage());
        }
    }
}
