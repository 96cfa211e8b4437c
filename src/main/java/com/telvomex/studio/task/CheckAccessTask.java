/*
 * Queries the server for the signed-in user's app access and writes the outcome into the view
 * model. getResult turns the response into a UserAccess: ALLOWED with optional password-expiry
 * days and role on success, NOT_ALLOWED otherwise. publishResult copies the fields across, and
 * onDeclined reports NO_NETWORK.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.enumerator.AccessState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.model.UserAccess;
import com.telvomex.studio.util.DbLog;

import java.util.Map;

public class CheckAccessTask extends DbAsyncTask<Void, Void, UserAccess> {

    private static final String TAG = "CheckAccessTask";
    private final Model viewModel;

    public CheckAccessTask(final Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected UserAccess getResult() {
        final Uri.Builder builder = new Uri.Builder();
        // Uri.Builder encodes the segments and the platform query parameter into a relative path
        // for HttpManager.
        builder.appendPath("mobile").appendPath("user").appendPath("access").appendQueryParameter("platform", "androidapp");
        final String path = builder.toString();
        final Map<String, Object> response = httpManager.doHttpGet(path, true);
        final UserAccess userAccess = new UserAccess();
        if (isRequestSuccessful(response)) {
            userAccess.setAccessState(AccessState.ALLOWED);
            final Object daysToPasswordExpiry = response.get("daysToPasswordExpiry");
            if (daysToPasswordExpiry != null) {
                // The value is cast to int, so the parsed JSON must hold it as an Integer.
                userAccess.setDaysToPasswordExpiry((int) daysToPasswordExpiry);
            }
            final String userRole = (String) response.get("userRole");
            if (userRole != null) {
                // "userRole" must match a UserRole constant name exactly; any other role keeps the
                // default.
                try {
                    userAccess.setUserRole(UserRole.valueOf(userRole));
                } catch (IllegalArgumentException e) {
                    DbLog.w(TAG, "Unknown user role: " + userRole);
                }
            }
        } else if (response != null) {
            // A non-null refusal is logged with the full response; a null response gets the same
            // state without logging.
            DbLog.e(TAG, "Server declined login request: " + response.toString());
            userAccess.setAccessState(AccessState.NOT_ALLOWED);
        } else {
            userAccess.setAccessState(AccessState.NOT_ALLOWED);
        }
        return userAccess;
    }

    @Override
    protected void publishResult(final UserAccess result) {
        // Access state is set last, so by the time it changes the role and expiry days are already
        // in the model.
        viewModel.setUserRole(result.getUserRole());
        viewModel.setDaysToPasswordExpiry(result.getDaysToPasswordExpiry());
        viewModel.setAccessState(result.getAccessState());
    }

    @Override
    public void onDeclined(final TaskDeclineReason taskDeclineReason) {
        // A declined task reports NO_NETWORK whatever the decline reason.
        viewModel.setAccessState(AccessState.NO_NETWORK);
    }

    public interface Model {
        void setAccessState(AccessState value);
        void setDaysToPasswordExpiry(int value);
        void setUserRole(UserRole value);
    }

}
