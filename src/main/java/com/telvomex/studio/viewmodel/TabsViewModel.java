/*
 * Holds the login state and user role for the tabbed screen, plus the logout URL. The login-state
 * setter and setLogoutUrl implement LogoutTask.Model.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.LoginState;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.task.LogoutTask;

public class TabsViewModel extends ViewModel implements LogoutTask.Model {

    private final MutableLiveData<LoginState> loginStatus = new MutableLiveData<>();
    private final MutableLiveData<UserRole> userRole = new MutableLiveData<>();
    /**
     * A plain field, not LiveData, so setLogoutUrl notifies no observer. Readers call getLogoutUrl
     * when they need it and get the initial value until it is set.
     */
    private String logoutUrl = "";

    public LiveData<LoginState> getLoginStatus() {
        return loginStatus;
    }

    @Override
    public void setLoginStatus(LoginState value) {
        loginStatus.setValue(value);
    }

    public LiveData<UserRole> getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole value) {
        userRole.setValue(value);
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    @Override
    public void setLogoutUrl(String value) {
        logoutUrl = value;
    }
}
