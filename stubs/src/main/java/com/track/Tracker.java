// Stand-in for the com.track analytics SDK, which has no Maven coordinates. An event collects
// nothing and report() sends nothing.
package com.track;

public class Tracker {

    private Tracker() {
    }

    public static Tracker newTrackEvent(String name) {
        return new Tracker();
    }

    public Tracker put(String key, Object value) {
        return this;
    }

    public void report() {
    }
}
