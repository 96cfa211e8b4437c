/*
 * Wraps a TimeRange with a display title. toString returns the title, so widgets that render items
 * through toString show it, while getUrlParamName and ordinal pass through to the wrapped enum.
 * Both fields are final and set only by the constructor.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.telvomex.studio.enumerator.TimeRange;

public class LocalizedTimeRange {

    private final TimeRange timeRange;
    private final String title;

    public LocalizedTimeRange(TimeRange timeRange, String title) {
        this.timeRange = timeRange;
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrlParamName() {
        return this.timeRange.getUrlParamName();
    }

    public int ordinal() {
        return this.timeRange.ordinal();
    }

    @NonNull
    @Override
    public String toString() {
        return title;
    }
}
