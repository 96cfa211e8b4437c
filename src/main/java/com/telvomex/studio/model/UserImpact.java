/*
 * Holds a user's impact totals as strings, a list of top videos read from the key top5, and a
 * chart map read from data. It can turn that chart map into a JSON string.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

public class UserImpact {

    private String totalViews;
    private String totalLikes;
    private String totalComments;
    private List<StatisticsVideo> topVideos;
    private Map<String, Object> chartData;

    public String getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(String totalViews) {
        this.totalViews = totalViews;
    }

    public String getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(String totalLikes) {
        this.totalLikes = totalLikes;
    }

    public String getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(String totalComments) {
        this.totalComments = totalComments;
    }

    public List<StatisticsVideo> getTopVideos() {
        return topVideos;
    }

    @JsonSetter("top5")
    public void setTopVideos(List<StatisticsVideo> topVideos) {
        this.topVideos = topVideos;
    }

    public Map<String, Object> getChartData() {
        return chartData;
    }

    /**
     * Returns "{}" when no chart data was set, so callers always get a JSON object string.
     * Otherwise the whole map is serialized unchanged, unlike UserActivity, which picks and
     * renames series. A serialization error becomes an unchecked IllegalArgumentException.
     */
    public String getChartDataAsJson() {
        String value = "{}";
        if (this.chartData!=null) {
            ObjectMapper om = new ObjectMapper();
            try {
                value = om.writeValueAsString(this.chartData);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    @JsonSetter("data")
    public void setChartData(Map<String, Object> chartData) {
        this.chartData = chartData;
    }

    @NonNull
    @Override
    public String toString() {
        return "UserImpact{" +
                "totalViews='" + totalViews + '\'' +
                ", totalLikes='" + totalLikes + '\'' +
                ", totalComments='" + totalComments + '\'' +
                ", topVideos=" + topVideos +
                ", chartData='" + chartData + '\'' +
                '}';
    }
}
