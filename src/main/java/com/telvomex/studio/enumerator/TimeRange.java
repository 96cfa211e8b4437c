package com.telvomex.studio.enumerator;

import android.content.Context;

import com.telvomex.studio.R;
import com.telvomex.studio.model.LocalizedTimeRange;

/**
 * Centralized list of all time ranges usable in the analytics screen
 */
public enum TimeRange {
    /**
     * the range of all time
     */
    ALL(R.string.statistics_range_all, "all"),
    /**
     * the range of the last 12 months
     */
    YEAR(R.string.statistics_range_12_months, "365"),
    /**
     * the range of the last 30 days
     */
    MONTH(R.string.statistics_range_30_days, "30"),
    /**
     * the range of the last 7 days
     */
    WEEK(R.string.statistics_range_7_days, "7");

    /**
     * String resource id, resolved only when localize() is called.
     */
    private final int titleResource;
    /**
     * Value sent to the backend: a day count for every range except ALL, which sends "all"; YEAR
     * sends 365, so the last 12 months means 365 days here.
     */
    private final String urlParamName;

    TimeRange(int titleResource, String urlParamName) {
        this.titleResource = titleResource;
        this.urlParamName = urlParamName;
    }

    /**
     * Gets string resource id that will be used as this timeRange's title
     * @return resource id of title string
     */
    public int getTitleResource() {
        return this.titleResource;
    }

    /**
     * Gets the key value that will be sent to the backend to represent this time_range
     * @return the value of this time_range to be sent to the backend
     */
    public String getUrlParamName() {
        return this.urlParamName;
    }

    /**
     * Creates a {@link LocalizedTimeRange} from this timeRange
     * @param context for getting this timeRange's localized string
     * @return the new localized timeRange
     */
    public LocalizedTimeRange localize(Context context) {
        // Resolved against the given context's resources at call time, so the title follows that
        // context's current locale.
        String title = context.getResources().getString(this.titleResource);
        return new LocalizedTimeRange(this, title);
    }
}
