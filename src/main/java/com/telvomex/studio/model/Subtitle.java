/*
 * Jackson target for one subtitle track: a language name and code, plus paths to the same track in
 * SRT, WebVTT and JSON form, read from the keys srt, vtt and json. Unknown properties are ignored.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subtitle {

    private String language;
    private String languageCode;
    private String srtPath;
    private String vttPath;
    private String jsonPath;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSrtPath() {
        return srtPath;
    }

    @JsonSetter("srt")
    public void setSrtPath(String srtPath) {
        this.srtPath = srtPath;
    }

    public String getVttPath() {
        return vttPath;
    }

    @JsonSetter("vtt")
    public void setVttPath(String vttPath) {
        this.vttPath = vttPath;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    @JsonSetter("json")
    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    /**
     * Returns only the language name, so list widgets that render items through toString show that
     * name. It is null if the JSON has no language.
     */
    @NonNull
    @Override
    public String toString() {
        return language;
    }
}
