package com.telvomex.studio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.task.DbAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Runs DbAsyncTask instances on one shared pool. It checks the network first and, for most entry
 * points, wraps the run in a fresh-token action on the current auth state.
 */
public class TaskHelper {

    /**
     * A cached pool adds threads on demand, so tasks started here can run at the same time. Only a
     * chain set up by performTasksSequentially enforces an order.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static final AuthStateManager stateManager = AuthStateManager.getInstance();
    private static final String TAG = "TaskHelper";

    /** Runs the task with fresh tokens, showing an error toast if the network is down. */
    public static void performTask(Context context, DbAsyncTask task) {

        // fail if network unreachable
        if (isNetworkDown()) {
            ToastHelper.showToast(context, R.string.network_down_message, ToastType.ERROR);
            task.onDeclined(TaskDeclineReason.NO_NETWORK);
            return;
        }

        // When the current state is not authorized, nothing more happens: the task is neither
        // executed nor declined.
        if (stateManager.getCurrent().isAuthorized()) {
            // perform task with fresh authorization tokens
            AuthState.AuthStateAction action = getAuthStateAction(context, task);
            // A new service is built for every call and disposed as soon as the action has been
            // handed over.
            AuthorizationService service = getAuthService(context);
            stateManager.getCurrent().performActionWithFreshTokens(service, action);
            service.dispose();
        }
    }

    /** Runs the task with fresh tokens, declining it without a toast if the network is down. */
    public static void performTaskOrFailSilently(Context context, DbAsyncTask task) {

        // fail if network unreachable
        if (isNetworkDown()) {
            task.onDeclined(TaskDeclineReason.NO_NETWORK);
            return;
        }

        if (stateManager.getCurrent().isAuthorized()) {
            // perform task with fresh authorization tokens
            AuthState.AuthStateAction action = getAuthStateAction(context, task);
            AuthorizationService service = getAuthService(context);
            stateManager.getCurrent().performActionWithFreshTokens(service, action);
            service.dispose();
        }
    }

    /** Runs an upload task, marking the video as not processed when it cannot run. */
    public static void performUploadTask(Context context, DbAsyncTask task, UploadingVideo vid) {

        // fail if network unreachable
        if (isNetworkDown()) {
            task.onDeclined(TaskDeclineReason.NO_NETWORK);
            vid.setProcessed(false);
            return;
        }

        if (stateManager.getCurrent().isAuthorized()) {
            // perform task with fresh authorization tokens
            AuthState.AuthStateAction action = getAuthStateUploadAction(context, task, vid);
            AuthorizationService service = getAuthService(context);
            stateManager.getCurrent().performActionWithFreshTokens(service, action);
            service.dispose();
        }
    }

    /** Chains the tasks so that each one runs after the previous one. */
    public static void performTasksSequentially(Context context, DbAsyncTask... tasks) {
        performTasksSequentially(context, Arrays.asList(tasks));
    }

    /** Chains the tasks so that each one runs after the previous one. */
    private static void performTasksSequentially(Context context, List<DbAsyncTask> tasks) {
        // An empty list does nothing and declines no task.
        if (tasks == null || tasks.size() == 0) {
            return;
        }

        // Only the head of the chain goes through performTask, so the network check and the token
        // refresh happen once for the whole chain.
        DbAsyncTask parent = chainTasksRecursively(tasks);
        performTask(context, parent);
    }

    /** Called by {@link TaskHelper#performTasksSequentially(Context, List) performTasksSequentially}. */
    private static DbAsyncTask chainTasksRecursively(List<DbAsyncTask> tasks) {
        // Links the tasks back to front. For example, [A, B, C] sets C as B's chain task and B as
        // A's, then returns A. Recursion depth equals the list length.
        DbAsyncTask curTask = tasks.get(0);
        if (tasks.size() > 1) {
            DbAsyncTask childTask = chainTasksRecursively(tasks.subList(1, tasks.size()));
            curTask.setChainTask(childTask);
        }
        return curTask;
    }

    /** Runs the task without refreshing authorization tokens. */
    public static void performTaskWithoutAuth(DbAsyncTask task) {

        // fail if network unreachable
        if (isNetworkDown()) {
            task.onDeclined(TaskDeclineReason.NO_NETWORK);
            return;
        }

        executeTask(task);
    }

    /** Runs the task without refreshing authorization tokens. */
    public static void performTaskWithoutAuth(Context context, DbAsyncTask task) {

        // fail if network unreachable
        if (isNetworkDown()) {
            ToastHelper.showToast(context, R.string.network_down_message, ToastType.ERROR);
            task.onDeclined(TaskDeclineReason.NO_NETWORK);
            return;
        }

        executeTask(task);
    }

    /**
     * If the token refresh fails, the exception is handled but the task is neither executed nor
     * told it was declined.
     */
    private static AuthState.AuthStateAction getAuthStateAction(final Context context, final DbAsyncTask task) {
        return (accessToken, idToken, ex) -> {
            if (ex != null) {
                ExceptionHelper.handleException(context, ex);
            }
            else {
                executeTask(task);
            }
        };
    }

    /**
     * Counts down on success and on failure, so a caller waiting on the latch is released either
     * way.
     */
    private static AuthState.AuthStateAction getAuthStateAction(final Context context, final CountDownLatch latch) {
        return (accessToken, idToken, ex) -> {
            if (ex != null) {
                ExceptionHelper.handleException(context, ex);
            }
            latch.countDown();
        };
    }

    /**
     * Same as the plain action, but a failed refresh also clears the video's processed flag.
     */
    private static AuthState.AuthStateAction getAuthStateUploadAction(final Context context,
                                                                      final DbAsyncTask task, final UploadingVideo vid) {
        return (accessToken, idToken, ex) -> {
            if (ex != null) {
                ExceptionHelper.handleException(context, ex);
                vid.setProcessed(false);
            }
            else {
                executeTask(task);
            }
        };
    }

    private static AuthorizationService getAuthService(Context context) {
        AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build();
        return new AuthorizationService(context, appAuthConfig);
    }

    /** Execute task on a thread pool. */
    @SuppressWarnings("unchecked")
    private static void executeTask(DbAsyncTask task) {
        task.executeOnExecutor(threadPool);
    }

    /**
     * Uses the application context, so it works without a caller context. A missing
     * ConnectivityManager counts as no network.
     */
    private static boolean isNetworkDown() {
        ConnectivityManager connectivityManager = (ConnectivityManager) TelvoMex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return true;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork == null || !activeNetwork.isConnected();
    }

    /**
     * Blocks the calling thread until the refresh callback fires or 10 seconds pass. Timeout,
     * error and success all return the same way, so the caller cannot tell them apart.
     */
    public static void refreshTokensSynchronously(Context context) {
        CountDownLatch refreshTokensSignal = new CountDownLatch(1);
        AuthState.AuthStateAction action = getAuthStateAction(context, refreshTokensSignal);
        AuthorizationService service = getAuthService(context);
        stateManager.getCurrent().performActionWithFreshTokens(service, action);
        service.dispose();
        await(refreshTokensSignal);
    }

    /**
     * A timeout or an interrupt simply returns, and the caller carries on either way; an interrupt
     * stays set on the thread.
     */
    private static void await(CountDownLatch signal) {
        try {
            signal.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The caller carries on, but keeps the interrupt for its own checks.
            Thread.currentThread().interrupt();
        }
    }
}
