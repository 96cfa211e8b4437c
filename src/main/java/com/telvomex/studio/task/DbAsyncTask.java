/*
 * Base for the app's server tasks. getResult runs in the AsyncTask background step, and
 * publishResult runs in onPostExecute, which AsyncTask runs on the main thread. An exception from
 * either goes to ExceptionHelper. An optional chain task is started only after publishResult
 * returns normally, and never after a failed getResult. Subclasses check responses with the two
 * isRequestSuccessful overloads.
 */
package com.telvomex.studio.task;

import android.os.AsyncTask;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.util.ExceptionHelper;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.TaskHelper;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DbAsyncTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    /**
     * One HttpManager per task instance, used by subclasses in getResult.
     */
    final HttpManager httpManager;
    /**
     * Started by runChainTask through TaskHelper.performTaskWithoutAuth.
     */
    private DbAsyncTask chainTask;
    private Exception encounteredException;
    /**
     * Matches a body that is exactly one "code" field with a non-negative integer, allowing
     * whitespace.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("\\{\\s*\"code\"\\s*:\\s*([0-9]+)\\s*\\}");

    DbAsyncTask() {
        this.chainTask = null;
        this.encounteredException = null;
        this.httpManager = new HttpManager();
    }

    @Override
    protected final Result doInBackground(Param[] params) {
        Result result = null;
        try {
            // Params are ignored; subclasses take their input from their own fields.
            result = getResult();
        } catch (final Exception e) {
            encounteredException = e;
        }
        return result;
    }

    @Override
    protected final void onPostExecute(final Result result) {
        // When getResult threw, publishResult is skipped entirely.
        if (encounteredException != null) {
            ExceptionHelper.handleException(TelvoMex.getContext(), encounteredException);
        } else {
            if (publishResultOrHandleException(result)) {
                runChainTask();
            }
        }
    }

    private boolean publishResultOrHandleException(final Result result) {
        try {
            publishResult(result);
            return true;
        } catch (final Exception e) {
            ExceptionHelper.handleException(TelvoMex.getContext(), e);
        }
        return false;
    }

    protected abstract Result getResult();

    protected abstract void publishResult(final Result result);

    public void setChainTask(final DbAsyncTask chainTask) {
        this.chainTask = chainTask;
    }

    private void runChainTask() {
        if (chainTask != null) {
            TaskHelper.performTaskWithoutAuth(chainTask);
        }
    }

    boolean isRequestSuccessful(final String response) {
        if (response == null) {
            return false;
        }
        // matches() needs the whole string to fit: {"code": 401} gives false and {"code":200}
        // gives true, while {"code":401,"msg":"x"} does not match and counts as success.
        final Matcher matcher = ERROR_CODE_PATTERN.matcher(response);
        if (matcher.matches()) {
            final int code = Integer.valueOf(matcher.group(1));
            return (code == HttpURLConnection.HTTP_OK);
        }
        return true;
    }

    boolean isRequestSuccessful(final Map<String, Object> response) {
        // A null map fails; a map without "code" passes; otherwise the code, which must be an
        // Integer for the cast, passes only when it is 200 or 204.
        return (response != null &&
                (response.get("code") == null
                        || ((int) response.get("code")) == HttpURLConnection.HTTP_OK
                        || ((int) response.get("code")) == HttpURLConnection.HTTP_NO_CONTENT));
    }

    /**
     * Default does nothing; CheckAccessTask overrides it.
     */
    public void onDeclined(final TaskDeclineReason taskDeclineReason) {

    }
}
