/*
 * Gathers analytics events for the process through static state and passes them to HttpCountly for
 * posting. Callers fill the public static fields (device, cloud, network, transaction ids and
 * others), and recordEvent copies the non-empty ones into a fresh map for each event. Before init
 * succeeds, or after unInit, maps whose event ID is on the isCacheEvent list are held in a local
 * queue. init creates the HttpCountly client, flushes that queue on a background thread and starts
 * the periodic resend of failed events. After that, each recorded event is posted at once.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.privilin.hmcp.Constants;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CountlyUtil {

    private static final String TAG = CountlyUtil.class.getSimpleName();

    /**
     * When false, events recorded before init are discarded instead of queued.
     */
    private static boolean allowCache = true;
    /**
     * Holds events recorded while mStart is false; sendCacheEvent drains it after init. This queue
     * is separate from the retry queue in CountlyResendFailEventsManager.
     */
    private static ConcurrentLinkedQueue<Map> eventQueue = new ConcurrentLinkedQueue<Map>();

    /**
     * Set only by init; posting code in this class and in the resend manager reads it directly.
     */
    public static HttpCountly httpCountly;
    public static String mNetworkType;
    public static String mUID;
    public static String mDeviceID;
    public static String mCloudID;
    public static String mLastCloudID;
    public static String mAccessKey;
    public static String mExtraId;
    public static String mServerTimestamp;
    public static String mChannelId;

    public static String mTransid;
    /**
     * Appended to mTransid as a suffix in clientTransId only when it is greater than zero.
     */
    public static int mSEQ;
    public static String mResolutionID;
    /**
     * Chooses between posting at once (true) and caching (false) in recordEvent, and blocks a
     * second init.
     */
    public static volatile boolean mStart;
    public static String mNetStatus;
    public static String appChannel;
    public static String pkgName;
    public static String processName;
    /**
     * Gates recordCheckErrorCodeEvent; it is false by default, so those events are skipped until a
     * caller sets it.
     */
    public static boolean isCheckErrorCode = false;

    public static void init(Context context, String countlyUrl, String accessKey) {
        LogUtils.i(TAG, "==init===" + countlyUrl);
        try {
            // A second call after a successful init returns at once, so the first URL and key stay
            // in use.
            if (mStart) {
                return;
            }
            // Missing arguments leave mStart false, so events keep going to the local cache.
            if (context == null || countlyUrl == null || accessKey == null) {
                return;
            }
            // The client must exist before mStart turns true and before the flush thread starts,
            // because both the posting path in recordEvent and that thread use httpCountly.
            httpCountly = new HttpCountly(context, countlyUrl, accessKey);
            mStart = true;
            sendCacheEvent();
            // The failed-event retry timer begins only after a successful init.
            CountlyResendFailEventsManager.getInstance().startResend();
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Disabling the cache also drops any events already held; openCache does not bring them back.
     */
    public static void closeCache() {
        allowCache = false;
        clearCache();
    }

    public static void openCache() {
        allowCache = true;
    }

    private static void clearCache() {
        eventQueue.clear();
    }

    /**
     * Returns a device id that stays stable across runs by storing it in preferences under
     * "countly_device_id". A stored non-empty value is always returned first.
     */
    public static String getAndroidID(Context context) {
        String deviceId = DataUtils.getSharedInstance(context).getPreferences("countly_device_id", "");
        if (!TextUtils.isEmpty(deviceId)) {
            LogUtils.d(TAG, "getAndroidID in sp");
            return deviceId;
        }

        deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The system ANDROID_ID is replaced by a random id when it is null, shorter than 15
        // characters, or equal to that one fixed value.
        if (deviceId == null || deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
            SecureRandom r = new SecureRandom();
            // A random 64-bit value in hex. It has at most 16 digits and fewer when the value has
            // leading zero bits, since toString drops them.
            deviceId = new BigInteger(64, r).toString(16);
        }

        LogUtils.d(TAG, "getAndroidID new id");
        // Stored so that later calls take the early return above.
        DataUtils.getSharedInstance(context).putPreferences("countly_device_id", deviceId);
        return deviceId;
    }

    /**
     * Clears the local cache and sets mStart back to false, so later events take the caching path
     * again. It leaves httpCountly and the resend timer in place, and lets init run again.
     */
    public static void unInit() {
        LogUtils.i(TAG, "==unInit===");
        if (mStart) {
            clearCache();
            mStart = false;
        }
    }

    public static void recordEvent(String eventID, String eventData) {
        recordEvent(eventID, eventData, 0);
    }

    public static void recordEvent(String eventID, int eventData) {
        // The int is turned into its decimal string; a timestamp of 0 means the current time is
        // used.
        recordEvent(eventID, eventData + "", 0);
    }

    public static void recordEvent(String eventID) {
        // A null eventData means no "eventData" key is put in the map.
        recordEvent(eventID, null);
    }

    /**
     * Builds one event map from the arguments and the static fields, and puts in only the values
     * that are not empty. A timestamp of 0 is replaced by System.currentTimeMillis(); any other
     * value is used as given, in milliseconds as a decimal string.
     */
    public static void recordEvent(String eventID, String eventData, long timestamp) {
        LogUtils.i(TAG, "===recordEvent==" + eventID);
        String timeStamp = timestamp != 0 ? timestamp + "" : String.valueOf(System.currentTimeMillis());
        // Raw Map type, so the nested extension map can be stored next to the String values.
        Map mSegmentation = new HashMap<String, String>();
        if (!TextUtils.isEmpty(eventID)) {
            mSegmentation.put("eventID", eventID);
        }
        if (!TextUtils.isEmpty(timeStamp)) {
            mSegmentation.put("timeStamp", timeStamp);
        }
        if (!TextUtils.isEmpty(mDeviceID)) {
            mSegmentation.put("deviceID", mDeviceID);
        }
        if (!TextUtils.isEmpty(mCloudID)) {
            mSegmentation.put("cloudID", mCloudID);
        }
        if (!TextUtils.isEmpty(mAccessKey)) {
            mSegmentation.put("accessKeyId", mAccessKey);
        }
        if (!TextUtils.isEmpty(mNetworkType)) {
            mSegmentation.put("networkType", mNetworkType);
        }
        if(!TextUtils.isEmpty(mNetStatus)) {
            mSegmentation.put("netStatus", mNetStatus);
        }
        if (!TextUtils.isEmpty(mChannelId)) {
            mSegmentation.put("channel", mChannelId);
        }
        if (!TextUtils.isEmpty(eventData)) {
            mSegmentation.put("eventData", eventData);
        }
        if (!TextUtils.isEmpty(mExtraId)) {
            mSegmentation.put("extraId", mExtraId);
        }
        String key = "" + Constants.ANDROID_TYPE;
        if (!TextUtils.isEmpty(key)) {
            mSegmentation.put("key", key);
        }
        if (!TextUtils.isEmpty(mUID)) {
            mSegmentation.put("uid", mUID);
        }
        if (!TextUtils.isEmpty(mServerTimestamp)) {
            mSegmentation.put("serverTimestamp", mServerTimestamp);
        }
        if (!TextUtils.isEmpty(mTransid)) {
            // For example, mTransid "abc" with mSEQ 3 gives "abc.3", and with mSEQ 0 gives "abc".
            mSegmentation.put("clientTransId", mTransid + (mSEQ > 0 ? ("." + mSEQ) : ""));
        }
        Map<String, String> extension = getExtension();
        // getExtension always adds sdkVersion, so the extension map is never empty and this key is
        // always present.
        if (extension != null && extension.size() > 0) {
            mSegmentation.put("extension", extension);
        }
        if (mStart) {
            try {
                LogUtils.i(TAG, "===recordEvent==" + eventID + "==clientTransId==" + mSegmentation.get("clientTransId")
                        + "==serverTimestamp==" + mServerTimestamp + "==timeStamp==" + timeStamp + "==did==" + mDeviceID + "==cid==" + mCloudID + "==accessKey==" + mAccessKey + "==networkType==" + mNetworkType + "==netStatus==" + mNetStatus
                        + "==channel id==" + "" + "==extension==" + extension + "" + mChannelId + "==extra id==" + mExtraId + "==uid==" + mUID + "==eventData==" + eventData);
                // Sent as a single-event batch with count 1; a failure is re-queued by HttpCountly
                // for a timed retry.
                httpCountly.postEventData("HMCPAndroidEvent", mSegmentation, 1);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        } else {
            // Before init, only listed event IDs are kept, and only while caching is allowed;
            // other events are dropped without any notice.
            if (allowCache && isCacheEvent(eventID)) {
                eventQueue.add(mSegmentation);
            }
        }
    }

    public static void recordErrorEvent(String error) {
        try {
            // The error text is URL-encoded as UTF-8 so it can travel inside the eventData value.
            // Event "12200" is on the cache list, so it is kept when recorded before init.
            recordEvent("12200", URLEncoder.encode(error, "utf-8"));
        } catch (Exception e) {
            // If encoding throws, a fixed marker text is recorded in place of the real error text.
            recordEvent("12200", "URLEncoder.encode.error");
        }
    }

    /**
     * The error code itself serves as the event ID, so whether it is cached before init depends on
     * isCacheEvent.
     */
    public static void recordCheckErrorCodeEvent (String errorCode, String checkInfo) {
        if (isCheckErrorCode) {
            recordEvent(errorCode, checkInfo);
            LogUtils.d("recordCheckErrorCodeEvent", "errorCode :" + errorCode + " checkInfo : " + checkInfo);
        }
    }

    /**
     * Whitelist check for the event IDs that may be cached before init or kept for retry after a
     * failed send. The order of the checks does not matter, and a null ID matches none of them and
     * returns false.
     */
    public static boolean isCacheEvent(String eventID) {
        if ("10012".equals(eventID)){
            return true;
        }
        if ("10039".equals(eventID)){
            return true;
        }
        if ("12011".equals(eventID)) {
            return true;
        }
        if ("12012".equals(eventID)) {
            return true;
        }
        if ("12013".equals(eventID)) {
            return true;
        }
        if ("12014".equals(eventID)) {
            return true;
        }
        if ("12015".equals(eventID)) {
            return true;
        }
        if ("12016".equals(eventID)) {
            return true;
        }
        if ("12017".equals(eventID)) {
            return true;
        }
        if ("12018".equals(eventID)) {
            return true;
        }
        if ("12019".equals(eventID)) {
            return true;
        }
        if ("12020".equals(eventID)) {
            return true;
        }
        if ("12021".equals(eventID)){
            return true;
        }
        if ("12024".equals(eventID)){
            return true;
        }
        if ("12025".equals(eventID)){
            return true;
        }
        if ("12026".equals(eventID)){
            return true;
        }
        if ("12027".equals(eventID)){
            return true;
        }
        if ("12028".equals(eventID)){
            return true;
        }
        if ("12029".equals(eventID)){
            return true;
        }
        if ("12030".equals(eventID)){
            return true;
        }
        if ("12031".equals(eventID)){
            return true;
        }
        if ("12032".equals(eventID)){
            return true;
        }
        if ("12033".equals(eventID)){
            return true;
        }
        if ("12034".equals(eventID)){
            return true;
        }
        if ("12035".equals(eventID)){
            return true;
        }
        if ("12036".equals(eventID)){
            return true;
        }
        if ("12039".equals(eventID)){
            return true;
        }
        if ("12040".equals(eventID)){
            return true;
        }
        if ("12041".equals(eventID)){
            return true;
        }
        if ("12060".equals(eventID)){
            return true;
        }
        if ("12061".equals(eventID)){
            return true;
        }
        if ("12062".equals(eventID)){
            return true;
        }
        if ("12065".equals(eventID)){
            return true;
        }
        if ("12064".equals(eventID)){
            return true;
        }
        if ("12046".equals(eventID)){
            return true;
        }
        if ("12063".equals(eventID)){
            return true;
        }
        if ("12078".equals(eventID)){
            return true;
        }
        if ("12084".equals(eventID)){
            return true;
        }
        if ("12080".equals(eventID)){
            return true;
        }
        if ("12081".equals(eventID)){
            return true;
        }
        if ("12082".equals(eventID)){
            return true;
        }
        if ("12072".equals(eventID)){
            return true;
        }
        if ("12073".equals(eventID)){
            return true;
        }
        if ("12088".equals(eventID)){
            return true;
        }
        if ("12089".equals(eventID)){
            return true;
        }
        if ("12090".equals(eventID)){
            return true;
        }
        if ("12050".equals(eventID)){
            return true;
        }
        if ("12083".equals(eventID)){
            return true;
        }
        if ("12074".equals(eventID)){
            return true;
        }
        if ("12075".equals(eventID)){
            return true;
        }
        if ("12120".equals(eventID)){
            return true;
        }
        if ("12121".equals(eventID)){
            return true;
        }
        if ("12122".equals(eventID)){
            return true;
        }

        if ("12093".equals(eventID)){
            return true;
        }


        if ("12094".equals(eventID)){
            return true;
        }

        if ("12095".equals(eventID)){
            return true;
        }
        if ("12044".equals(eventID)){
            return true;
        }
        if ("12085".equals(eventID)){
            return true;
        }

        if ("10021".equals(eventID)){
            return true;
        }
        if ("10022".equals(eventID)){
            return true;
        }
        if ("12049".equals(eventID)){
            return true;
        }
        if ("12086".equals(eventID)){
            return true;
        }
        if ("12087".equals(eventID)){
            return true;
        }
        if ("12045".equals(eventID)){
            return true;
        }
        if ("12091".equals(eventID)){
            return true;
        }
        if ("12076".equals(eventID)){
            return true;
        }
        if ("12077".equals(eventID)){
            return true;
        }
        if ("12053".equals(eventID)){
            return true;
        }
        if ("12054".equals(eventID)){
            return true;
        }
        if ("12055".equals(eventID)){
            return true;
        }
        if ("12200".equals(eventID)) {
            return true;
        }
        if ("13002".equals(eventID)){
            return true;
        }
        if ("13005".equals(eventID)){
            return true;
        }
        if ("13006".equals(eventID)){
            return true;
        }
        if ("13003".equals(eventID)){
            return true;
        }
        if ("13007".equals(eventID)){
            return true;
        }
        if ("13008".equals(eventID)){
            return true;
        }
        if ("13004".equals(eventID)){
            return true;
        }
        if ("13009".equals(eventID)){
            return true;
        }
        if ("13010".equals(eventID)){
            return true;
        }
        if ("13011".equals(eventID)){
            return true;
        }
        if ("13012".equals(eventID)){
            return true;
        }
        if ("13013".equals(eventID)){
            return true;
        }
        if ("13014".equals(eventID)){
            return true;
        }
        if ("13015".equals(eventID)){
            return true;
        }
        if ("13016".equals(eventID)){
            return true;
        }
        if ("15000".equals(eventID)){
            return true;
        }
        // Any ID not listed above, including an empty one, is neither cached nor retried.
        return false;
    }

    /**
     * Drains the pre-init cache on a new thread, posting one event per request with a 50 ms pause
     * between them. The thread ends as soon as it finds the queue empty.
     */
    private static void sendCacheEvent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (eventQueue.isEmpty()) {
                        // Later events do not reach this queue while mStart is true, because
                        // recordEvent then posts them directly.
                        return;
                    }
                    Map poll = eventQueue.poll();
                    httpCountly.postEventData("HMCPAndroidEvent", poll, 1);
                    LogUtils.e(TAG, poll.toString());
                    try {
                        // An interrupt only cuts the pause short; the loop keeps draining.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the nested "extension" map. sdkVersion comes from a non-empty literal, so it is
     * always set, while pkgName and appChannel are added only after setAppInfo has supplied
     * non-empty values.
     */
    private static Map<String, String> getExtension() {
        Map<String, String> extension = new HashMap<>();
        if (!TextUtils.isEmpty("master-4.36.1-801128e0")) {
            extension.put("sdkVersion", "master-4.36.1-801128e0");
        }
        if (!TextUtils.isEmpty(pkgName)) {
            extension.put("pkgName", pkgName);
        }
        if (!TextUtils.isEmpty(appChannel)) {
            extension.put("appChannel", appChannel);
        }
        return extension;
    }

    /**
     * Supplies the values that getExtension puts in every later event; events built earlier keep
     * their old values.
     */
    public static void setAppInfo(String pkg, String channel) {
        pkgName = pkg;
        appChannel = channel;
    }

}
