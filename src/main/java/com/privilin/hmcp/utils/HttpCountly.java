/*
 * Turns event maps into a form-style request body and posts them through a Volley request queue.
 * Each postEventData call makes one JSON array from a queue of maps. Every element gets the given
 * key, the count, a strictly increasing millisecond timestamp, the local hour and the day of week.
 * On a reply whose result is not "success", or on a network error, the maps go to
 * CountlyResendFailEventsManager for a later retry and errorCount grows.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.privilin.hmcp.HmcpManager;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class HttpCountly {

    private static final String TAG = "HttpCountly";

    private static final String KEY_KEY = "key";
    private static final String COUNT_KEY = "count";

    private static final String HOUR = "hour";
    private static final String DAY_OF_WEEK = "dow";
    private static final String SUM_KEY = "sum";
    private static final String DUR_KEY = "dur";

    private static final String SEGMENTATION_KEY = "segmentation";
    private static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Base URL; postEventData appends "/i?" to it.
     */
    private final String serverURL_;

    private final String appKey;

    /**
     * dur is written into each event only when it is greater than zero, while sum is always
     * written; both start at 0.
     */
    public double dur;
    public double sum;

    private RequestQueue mRequestQueue;

    /**
     * Last timestamp handed out, shared by all instances and guarded by the class lock in
     * currentTimestampMs.
     */
    private static long lastTsMs;

    /**
     * Counts failed posts from both listeners in postEventData; this class never resets it.
     */
    public static int errorCount = 0;

    public HttpCountly(Context context, String serverURL, String appKey) {
        // A URL set on HmcpManager takes precedence; otherwise the serverURL argument is used.
        if (TextUtils.isEmpty(HmcpManager.getInstance().getCountlyUrl())) {
            this.serverURL_ = TextUtils.isEmpty("") ? serverURL : "";
        }else {
            this.serverURL_ = HmcpManager.getInstance().getCountlyUrl();
        }
        this.appKey = appKey;
        // The application context keeps the request queue from holding on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Returns true once the request is queued; the send itself is asynchronous, so the result is
     * known only in the listeners.
     */
    public boolean postEventData(String eventID, final ConcurrentLinkedQueue<Map> mSegmentations, int count) {
        String url = serverURL_ + "/i?";
        final String eventData = getEventDatas(eventID, mSegmentations, count);

        CountlyRequest mRequest = new CountlyRequest(com.android.volley.Request.Method.POST, url, eventData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    String result = jsonObject.getString("result");
                    // The result is compared without regard to case, so "SUCCESS" also counts. An
                    // exception while parsing the reply is only logged, and those events are not
                    // re-queued.
                    if (result.toLowerCase().equals("success")) {
                        LogUtils.d(TAG, "request : " + eventData + " response : " + response.toString());
                    } else {
                        //重新放入发送失败缓存
                        CountlyResendFailEventsManager.getInstance().addEvents(mSegmentations);
                        // addEvents drains mSegmentations. This is possible because the body was
                        // built from a copy, so the queue still holds every map of this request.
                        errorCount++;
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, "postEventData error :" + e.toString());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //重新放入发送失败缓存
                CountlyResendFailEventsManager.getInstance().addEvents(mSegmentations);
                errorCount++;
            }
        });
        mRequestQueue.add(mRequest);
        return true;
    }

    /**
     * Wraps one map in a one-element queue so that single events share the batch path.
     */
    public boolean postEventData(String eventID, Map<String, String> segmentations, int count) {
        ConcurrentLinkedQueue<Map> mSegmentations = new ConcurrentLinkedQueue<Map>();
        mSegmentations.add(segmentations);
        return postEventData(eventID, mSegmentations, count);
    }

    /**
     * Gives each call a distinct, increasing millisecond value across all threads. For example, if
     * lastTsMs is 1000 and the clock reads 1000, the loop raises ms to 1001 and returns it.
     */
    static long currentTimestampMs() {
        int MIN_DELAY = 1;
        synchronized (HttpCountly.class) {
            long ms = System.currentTimeMillis();

            while (lastTsMs >= ms) {
                ms += MIN_DELAY;
            }
            lastTsMs = ms;
            return ms;
        }
    }

    static int currentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Maps Calendar days (Sunday 1 through Saturday 7) to Monday 1 through Saturday 6, with Sunday
     * and any other value mapped to 0.
     */
    static int currentDayOfWeek() {
        Calendar c = Calendar.getInstance();
        int currentDay = c.get(Calendar.DAY_OF_WEEK);
        switch (currentDay) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
            default:
                return 0;
        }
    }

    /**
     * Builds one event object, adding the segmentation only when it is non-null. A JSONException
     * is logged and the partly filled object is still returned.
     */
    org.json.JSONObject toJSON(String key, int count, long timestamp, int hour, int dow, Map segmentation) {
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            obj.put(KEY_KEY, key);
            obj.put(COUNT_KEY, count);
            obj.put(TIMESTAMP_KEY, timestamp);
            obj.put(HOUR, hour);
            obj.put(DAY_OF_WEEK, dow);

            if (segmentation != null) {
                obj.put(SEGMENTATION_KEY, new org.json.JSONObject(segmentation));
            }

            obj.put(SUM_KEY, sum);

            if (dur > 0) {
                obj.put(DUR_KEY, dur);
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, "Got exception converting an Event to JSON", e);
        }
        return obj;
    }

    private String getEventDatas(String eventID, ConcurrentLinkedQueue<Map> mSegmentations, int count) {
        String eventDatas = "";
        ConcurrentLinkedQueue<Map> copyQueue = new ConcurrentLinkedQueue<Map>();
        // Works on a copy so the caller's queue stays intact for the failure listeners.
        copyQueue.addAll(mSegmentations);
        while (!copyQueue.isEmpty()) {
            Map mSegmentation = copyQueue.poll();
            org.json.JSONObject eventData = toJSON(eventID, count, currentTimestampMs(), currentHour(), currentDayOfWeek(), mSegmentation);
            // A comma goes after every element except the last, so two maps give "[{...},{...}]".
            if (copyQueue.size() == 0) {
                eventDatas = eventDatas + eventData;
            } else {
                eventDatas = eventDatas + eventData + ",";
            }
        }
        eventDatas = StringUtils.replaceSpecialStr(eventDatas);

        // Result looks like app_key=K&events=[...], with the events array placed unencoded after
        // the key.
        return "app_key=" + appKey + "&" + "events=" + "[" + eventDatas + "]";
    }
}
