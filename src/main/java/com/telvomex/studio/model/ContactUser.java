package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A user a video can be sent to. Two users are equal when their ids are, so a selection survives a
 * reload of the list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactUser {

    private long id;
    private String displayName = "";
    private List<ContactUserLicense> licenses = new ArrayList<>();

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public List<ContactUserLicense> getLicenses() { return licenses; }

    public void setLicenses(List<ContactUserLicense> licenses) { this.licenses = licenses; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactUser && ((ContactUser) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
