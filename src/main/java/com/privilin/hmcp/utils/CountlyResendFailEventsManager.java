/*
 * Keeps a process-wide queue of event maps whose delivery failed and retries them on a timer.
 * Failure handlers in HttpCountly return events through addEvents, which drains the queue it is
 * given and keeps only maps whose eventID passes CountlyUtil.isCacheEvent. After startResend, a
 * timer task runs one second later and then every five minutes; it moves the whole queue into one
 * batch and posts it through CountlyUtil.httpCountly. A batch that fails again comes back through
 * addEvents in the same way.
 */
package com.privilin.hmcp.utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CountlyResendFailEventsManager {

    private final String TAG = getClass().getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile CountlyResendFailEventsManager reSendFailEventManager;
    private final int DELAY_TIME = 1000;
    /**
     * 5 * 60 * 1000 = 300000 ms between retry rounds.
     */
    private final int PERIOD_TIME = 5 * 60 * 1000; // 毫秒为单位

    private Timer mResendTimer;
    private SendFailEventTimerTask mSendFailEventTimerTask;
    /**
     * Written by network callbacks and read by the timer thread, so it uses a concurrent queue.
     */
    private ConcurrentLinkedQueue<Map> eventQueue = new ConcurrentLinkedQueue();

    private CountlyResendFailEventsManager(){

    }

    public static CountlyResendFailEventsManager getInstance() {
        if (reSendFailEventManager == null) {
            synchronized (CountlyResendFailEventsManager.class) {
                if (reSendFailEventManager == null) {
                    reSendFailEventManager = new CountlyResendFailEventsManager();
                }
            }
        }
        return reSendFailEventManager;
    }

    public void addEvent(Map<String, String> mSegmentation) {
        String eventId = mSegmentation.get("eventID");
        // A map without an "eventID" entry gives null, which isCacheEvent rejects, so such a map
        // is dropped instead of queued.
        if (CountlyUtil.isCacheEvent(eventId)) {
            eventQueue.add(mSegmentation);
            LogUtils.d(TAG, "addEvent()  eventQueue count :" + eventQueue.size() + " eventID" + mSegmentation.get("eventID"));
        }
    }

    /**
     * Empties the argument, because each map is polled off it, so the caller's queue is empty when
     * this returns.
     */
    public void addEvents(ConcurrentLinkedQueue<Map> mSegmentations) {
        while (!mSegmentations.isEmpty()) {
            Map<String, String> mSegmentation = mSegmentations.poll();
            addEvent(mSegmentation);
        }
    }

    public void startResend() {
        LogUtils.d(TAG, "startResend()");
        // Cancels any earlier timer first, so only one resend schedule runs at a time.
        stopResend();
        mResendTimer = new Timer();
        if (mSendFailEventTimerTask == null) {
            mSendFailEventTimerTask = new SendFailEventTimerTask();
        }
        mResendTimer.schedule(mSendFailEventTimerTask, DELAY_TIME, PERIOD_TIME);
    }

    public void stopResend() {
        if (mResendTimer != null) {
            mResendTimer.cancel();
            mResendTimer = null;
        }
        // A cancelled timer's task cannot be scheduled again, so the next start makes a new one.
        mSendFailEventTimerTask = null;
    }


    private void sendFailEvents() {
        try {
            // Nothing is sent until CountlyUtil.init has created httpCountly; until then the
            // events stay queued for a later round.
            if (CountlyUtil.httpCountly != null && eventQueue != null && eventQueue.size() > 0) {
                ConcurrentLinkedQueue<Map> failEvents = new ConcurrentLinkedQueue();
                // Polled one by one, so an event added meanwhile is either in the batch or stays queued.
                Map failEvent;
                while ((failEvent = eventQueue.poll()) != null) failEvents.add(failEvent);
                LogUtils.d(TAG, "failEvents count :" + failEvents.size());
                // The batch size is passed as count, and HttpCountly writes that value into every
                // event of the batch: with 3 queued maps, each of the 3 JSON events carries count
                // 3.
                CountlyUtil.httpCountly.postEventData("HMCPAndroidEvent", failEvents, failEvents.size());
            } else {
                LogUtils.d(TAG, "not need send eventQueue :" + eventQueue);
            }
        } catch (Exception e) {

        }
    }

    private class SendFailEventTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                sendFailEvents();
            } catch (Exception e) {
            }
        }
    }

}
