/*
 * Holds the users the send dialog can offer and the one picked from them. Only setSendableUsers
 * belongs to FetchSendableUsersTask.Model, and the selection's accessors are outside that
 * interface. Both values start null.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.ContactUser;
import com.telvomex.studio.task.FetchSendableUsersTask;

import java.util.List;

/** Users the send dialog offers (null means the fetch failed) and the one picked. */
public class SendVideoDialogViewModel extends ViewModel implements FetchSendableUsersTask.Model {

    private final MutableLiveData<List<ContactUser>> sendableUsers = new MutableLiveData<>();
    /**
     * Separate from the list: picking a user does not check that it is in sendableUsers, and
     * replacing the list leaves the selection as it was.
     */
    private final MutableLiveData<ContactUser> selectedSendableUser = new MutableLiveData<>();

    public LiveData<List<ContactUser>> getSendableUsers() {
        return sendableUsers;
    }

    @Override
    public void setSendableUsers(List<ContactUser> contactUsers) {
        sendableUsers.setValue(contactUsers);
    }

    public LiveData<ContactUser> getSelectedSendableUser() {
        return selectedSendableUser;
    }

    public void setSelectedSendableUser(ContactUser contactUser) {
        selectedSendableUser.setValue(contactUser);
    }
}
