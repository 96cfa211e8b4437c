/*
 * Holds the sign-up form's email, first name and last name, which plain setters write and the
 * @Override getters expose through RequestSignUpTask.Model. It also holds the sign-up state that
 * the interface's setter reports. Each field has its own holder, so an edit notifies only that
 * field's observers.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.task.RequestSignUpTask;

public class SignUpViewModel extends ViewModel implements RequestSignUpTask.Model {

    /**
     * Null until setSignUpState is first called, so observers are not invoked before then.
     */
    private final MutableLiveData<BasicState> signUpState = new MutableLiveData<>();
    private final MutableLiveData<String> email = new MutableLiveData<>();
    private final MutableLiveData<String> firstName = new MutableLiveData<>();
    private final MutableLiveData<String> lastName = new MutableLiveData<>();

    public LiveData<BasicState> getSignUpState() {
        return signUpState;
    }

    @Override
    public void setSignUpState(BasicState state) {
        signUpState.setValue(state);
    }

    @Override
    public LiveData<String> getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email.setValue(value);
    }

    @Override
    public LiveData<String> getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        firstName.setValue(value);
    }

    @Override
    public LiveData<String> getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        lastName.setValue(value);
    }
}
