/*
 * Collects one day's usage in two lists. onPageStart appends a page visit stamped with the current
 * time, and onPageEnd stamps the end of the newest open visit of that page. Each event overload
 * appends an event with its own time. Nothing here reads or writes files; the owning model saves
 * these lists.
 */
package com.lordalia.analysis.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The pages shown and the events of one day's usage log.
 */
public class EventModel {
    public List<Page> pages = new ArrayList<>();
    public List<Event> events = new ArrayList<>();

    public static class Page {
        public String page;
        public long start;
        /**
         * end stays 0 until onPageEnd matches the visit, and 0 is what marks a visit as still
         * open.
         */
        public long end;
    }

    public static class Event {
        public String event;
        public String page;
        public HashMap<String, String> args;
        public long time;
    }

    public void onPageStart(String page) {
        Page item = new Page();
        item.page = page;
        item.start = System.currentTimeMillis();
        pages.add(item);
    }

    /** Ends the latest start of page that has not ended. */
    public void onPageEnd(String page) {
        // Walks from the newest entry back, so with two open visits of one page the later start is
        // ended; a page with no open visit leaves the list unchanged.
        for (int i = pages.size() - 1; i >= 0; i--) {
            Page item = pages.get(i);
            if (item.page.equals(page) && item.end == 0) {
                item.end = System.currentTimeMillis();
                return;
            }
        }
    }

    public void event(String event) {
        // The shorter overloads pass null for what they lack, so page and args may be null in a
        // stored event.
        event(event, null, null);
    }

    public void event(String event, String page) {
        event(event, page, null);
    }

    public void event(String event, String page, HashMap<String, String> args) {
        Event item = new Event();
        item.event = event;
        item.page = page;
        item.args = args;
        item.time = System.currentTimeMillis();
        events.add(item);
    }
}
