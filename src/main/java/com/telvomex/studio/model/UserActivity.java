/*
 * Holds activity totals and a raw chart map read from the JSON key data, and turns that map into
 * JSON strings for three charts. Each chart method copies the time series and selected series into
 * a fresh map under new key names, then serializes it with a new ObjectMapper. The MANAGER role
 * adds a published series to the videos and minutes charts. chartData must be set before any chart
 * method runs, since a null map throws NullPointerException.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.telvomex.studio.enumerator.UserRole;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class UserActivity {
    private Map<String, Object> chartData;
    private String totalViews;
    private String totalPublished;
    private String totalReactions;

    public String getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(String totalViews) {
        this.totalViews = totalViews;
    }

    public String getTotalPublished() {
        return totalPublished;
    }

    public void setTotalPublished(String totalPublished) {
        this.totalPublished = totalPublished;
    }

    public String getTotalReactions() {
        return totalReactions;
    }

    public void setTotalReactions(String totalReactions) {
        this.totalReactions = totalReactions;
    }

    public Map<String, Object> getChartData() {
        return chartData;
    }

    @JsonSetter("data")
    public void setChartData(Map<String, Object> chartData) {
        this.chartData = chartData;
    }

    /**
     * Renames views to viewed. For a MANAGER the result has the keys time, viewed and published;
     * for other roles it has only time and viewed. A series missing from chartData is written as
     * null rather than left out.
     */
    public String getVideosChartData(UserRole userRole) {
        Map<String, Object> data = new HashMap<>();
        data.put("time", this.chartData.get("time"));
        data.put("viewed", this.chartData.get("views"));
        if (userRole==UserRole.MANAGER) {
            data.put("published", this.chartData.get("published"));
        }
        return convertToJsonString(data);
    }

    /**
     * Same shape as the videos chart but with minute series: viewsMinutes becomes viewedMinutes,
     * and publishedMinutes is added only for MANAGER.
     */
    public String getMinutesChartData(UserRole userRole) {
        Map<String, Object> data = new HashMap<>();
        data.put("time", this.chartData.get("time"));
        data.put("viewedMinutes", this.chartData.get("viewsMinutes"));
        if (userRole==UserRole.MANAGER) {
            data.put("publishedMinutes", this.chartData.get("publishedMinutes"));
        }
        return convertToJsonString(data);
    }

    /**
     * Independent of role: it copies likes and comments under their own names beside time.
     */
    public String getReactionsChartData() {
        Map<String, Object> data = new HashMap<>();
        data.put("time", this.chartData.get("time"));
        data.put("likes", this.chartData.get("likes"));
        data.put("comments", this.chartData.get("comments"));
        return convertToJsonString(data);
    }

    /**
     * Wraps Jackson's checked exception in an unchecked IllegalArgumentException, so the chart
     * methods need no throws clause.
     */
    private String convertToJsonString(Object data) {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "UserActivity{" +
                "totalViews='" + totalViews + '\'' +
                ", totalPublished='" + totalPublished + '\'' +
                ", totalReactions='" + totalReactions + '\'' +
                ", chartData=" + chartData +
                '}';
    }
}
