/*
 * Holds what SendVideoTask.Model exposes and reports. The @Override getters give the video path
 * and the chosen recipient, and setSendVideoTaskState carries the task's progress to observers.
 * The path and recipient come in through plain setters outside the interface, and every setter
 * uses setValue, so it must run on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.ContactUser;
import com.telvomex.studio.task.SendVideoTask;

public class SendVideoViewModel extends ViewModel implements SendVideoTask.Model {

    private final MutableLiveData<BasicState> sendVideoTaskState = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    /**
     * A holder of its own, apart from the field of the same name in SendVideoDialogViewModel, so a
     * user picked there shows up here only once it is passed to setSelectedSendableUser.
     */
    private final MutableLiveData<ContactUser> selectedSendableUser = new MutableLiveData<>();

    public LiveData<BasicState> getSendVideoTaskState() {
        return sendVideoTaskState;
    }

    @Override
    public void setSendVideoTaskState(BasicState state) {
        sendVideoTaskState.setValue(state);
    }

    @Override
    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath.setValue(path);
    }

    @Override
    public LiveData<ContactUser> getSelectedSendableUser() {
        return selectedSendableUser;
    }

    public void setSelectedSendableUser(ContactUser contactUser) {
        selectedSendableUser.setValue(contactUser);
    }
}
