/*
 * Plain holder for a user's access state, role and days until password expiry. When not set, the
 * role is MOBILE_VIEWER and the days are -1, while accessState starts null.
 */
package com.telvomex.studio.model;

import com.telvomex.studio.enumerator.AccessState;
import com.telvomex.studio.enumerator.UserRole;

public class UserAccess {

    private AccessState accessState;
    private UserRole userRole = UserRole.MOBILE_VIEWER;
    private int daysToPasswordExpiry = -1;

    public AccessState getAccessState() {
        return accessState;
    }

    public void setAccessState(AccessState accessState) {
        this.accessState = accessState;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public int getDaysToPasswordExpiry() {
        return daysToPasswordExpiry;
    }

    public void setDaysToPasswordExpiry(int daysToPasswordExpiry) {
        this.daysToPasswordExpiry = daysToPasswordExpiry;
    }
}
