/*
 * Exposes the outcome of CheckAccessTask to the screen. The task writes the access state, role and
 * days to password expiry through its Model setters, and observers read them as LiveData. Each
 * setter uses setValue, so the task must call it on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.AccessState;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.task.CheckAccessTask;

public class AuthenticationViewModel extends ViewModel implements CheckAccessTask.Model {

    private final MutableLiveData<AccessState> accessState = new MutableLiveData<>();
    private final MutableLiveData<UserRole> userRole = new MutableLiveData<>();
    private final MutableLiveData<Integer> daysToPasswordExpiry = new MutableLiveData<>();

    public LiveData<AccessState> getAccessState() {
        return accessState;
    }

    @Override
    public void setAccessState(AccessState value) {
        accessState.setValue(value);
    }

    public LiveData<UserRole> getUserRole() {
        return userRole;
    }

    @Override
    public void setUserRole(UserRole value) {
        userRole.setValue(value);
    }

    public LiveData<Integer> getDaysToPasswordExpiry() {
        return daysToPasswordExpiry;
    }

    @Override
    public void setDaysToPasswordExpiry(int value) {
        // Until the first call, this LiveData holds null.
        daysToPasswordExpiry.setValue(value);
    }
}
