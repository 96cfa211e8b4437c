/*
 * Collects an email, first name and last name and starts a sign-up request. onSignUpClick checks
 * the email, stores the three fields in the view model and starts RequestSignUpTask with the
 * TaskHelper method that takes no auth. The task reports back through the view model's sign-up
 * state, which onSignUpTaskStateChanged observes. On DONE it shows a confirmation toast and
 * closes; on FAILED it hides the loader.
 */
package com.telvomex.studio.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.task.RequestSignUpTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.viewmodel.SignUpViewModel;

public class SignUpActivity extends SecureActivity {

    private SignUpViewModel viewModel;
    private View loaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        viewModel = ViewModelProviders.of(this).get(SignUpViewModel.class);
        viewModel.getSignUpState().observe(this, this::onSignUpTaskStateChanged);

        loaderView = findViewById(R.id.loader);
        TextView learnMoreView = findViewById(R.id.learnMore);
        learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The loader shown by onSignUpClick stays up until a result arrives. On DONE the activity
     * closes, and on FAILED only the loader is hidden, so the form can be sent again.
     */
    public void onSignUpTaskStateChanged(BasicState signUpState) {
        if (signUpState == BasicState.NOT_STARTED) {
            return;
        } else if (signUpState == BasicState.DONE) {
            ToastHelper.showToast(this, R.string.common_email_sent_text, ToastType.CONFIRM);
            finish();
        } else if (signUpState == BasicState.FAILED) {
            loaderView.setVisibility(View.GONE);
        }
        // Resetting to NOT_STARTED means a later observer, such as the one added after a rotation,
        // gets a state that does nothing instead of repeating the toast or the finish.
        viewModel.setSignUpState(BasicState.NOT_STARTED);
    }

    public void onSignUpClick(View view) {
        EditText emailEdit = findViewById(R.id.emailEdit);
        EditText firstNameEdit = findViewById(R.id.firstNameEdit);
        EditText lastNameEdit = findViewById(R.id.lastNameEdit);
        String email = emailEdit.getText().toString();
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();

        if (email.contains("@") && email.contains(".")) {
            loaderView.setVisibility(View.VISIBLE);
            viewModel.setEmail(email);
            viewModel.setFirstName(firstName);
            viewModel.setLastName(lastName);
            TaskHelper.performTaskWithoutAuth(this, new RequestSignUpTask(viewModel));
        } else if (email.isEmpty()) {
            ToastHelper.showToast(this, R.string.common_missing_email_text, ToastType.INFO);
        } else {
            ToastHelper.showToast(this, R.string.common_bad_email_text, ToastType.INFO);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Items other than home go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
