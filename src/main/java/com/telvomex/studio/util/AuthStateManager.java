package com.telvomex.studio.util;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

/**
 * An example persistence mechanism for an AuthState class.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";

    /* Stuff to parse out the token_exp timestamp in token */
    private static final Pattern mTokenExpTimePattern =
            Pattern.compile("\"exp\":(\\d+)");

    /**
     * Held weakly, so the manager can be collected once no caller holds it. getInstance then
     * builds a fresh one, which reloads its state from Storage on first read.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> INSTANCE_REF =
            new AtomicReference<>(new WeakReference<>(null));

    private final AtomicReference<AuthState> mCurrentAuthState;

    /**
     * Creates a new manager whenever the previous one has been collected.
     */
    @AnyThread
    public static AuthStateManager getInstance() {
        AuthStateManager manager = INSTANCE_REF.get().get();
        if (manager == null) {
            manager = new AuthStateManager();
            INSTANCE_REF.set(new WeakReference<>(manager));
        }
        return manager;
    }

    /**
     * Call if we want to clear the state.
     */
    public static void clearAuthState() {
        // Clear values.
        AuthStateManager authStateManager = AuthStateManager.getInstance();
        // Only the service configuration and the last registration response survive. Tokens and
        // authorization results are dropped, and replace persists the reduced state.
        AuthState oldAuthState = authStateManager.getCurrent();

        // Re-add the registration response.
        AuthState authState = new AuthState(oldAuthState.getAuthorizationServiceConfiguration());
        // A missing registration response is simply not carried over.
        if (oldAuthState.getLastRegistrationResponse() != null) {
            authState.update(oldAuthState.getLastRegistrationResponse());
        }

        // Clear the remainder.
        authStateManager.replace(authState);
    }

    // *************
    // * Lifecycle *
    // *************

    private AuthStateManager() {
        mCurrentAuthState = new AtomicReference<>();
    }

    // *******************
    // * Getters/Setters *
    // *******************

    /**
     * Get the current authorization state.
     */
    @NonNull
    public AuthState getCurrent() {
        // Loads from Storage lazily on first use. If two threads load at once, compareAndSet keeps
        // the first stored state, so all callers share one instance.
        if (mCurrentAuthState.get() != null) {
            return mCurrentAuthState.get();
        }

        AuthState state = Storage.getState();
        if (mCurrentAuthState.compareAndSet(null, state)) {
            return state;
        } else {
            return mCurrentAuthState.get();
        }
    }

    /**
     * Replace the current authorization state.
     */
    @NonNull
    public AuthState replace(@NonNull AuthState state) {
        // Storage is written first, so if it throws, the in-memory state stays unchanged.
        Storage.setState(state);
        mCurrentAuthState.set(state);
        return state;
    }

    // ***********************
    // * Convenience methods *
    // ***********************

    /**
     * Updates the current authorization state with an authorization response and stores the
     * result.
     */
    @AnyThread
    @NonNull
    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException exception) {
        // Mutates the shared AuthState in place, then passes it through replace so the change is
        // persisted.
        AuthState current = getCurrent();
        current.update(response, exception);
        return replace(current);
    }

    /**
     * Same as updateAfterAuthorization, but for a token response.
     */
    @AnyThread
    @NonNull
    public AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException exception) {
        AuthState current = getCurrent();
        current.update(response, exception);
        return replace(current);
    }

    /**
     * Returns the current access token.
     */
    @AnyThread
    public String getAccessToken() {
        return getCurrent().getAccessToken();
    }

    /**
     * If we have a known token expiration in the refresh token, this is how we can check if we're
     * still valid.
     *
     * @return Whether we are still good w.r.t. our refresh token.
     */
    public boolean isRefreshTokenTimestampValid() {
        // Returns false when there is no refresh token or no exp claim. Otherwise it returns true
        // only while the current time is before the expiry.
        AuthState authState = getCurrent();
        String refreshToken = authState.getRefreshToken();
        // An opaque token without a signature part carries no expiry either.
        if (refreshToken == null || refreshToken.lastIndexOf('.') < 0)
            return false;

        // Drop the signature part of the token and decode the rest.
        refreshToken = refreshToken.substring(0, refreshToken.lastIndexOf('.'));
        String decodedRefreshToken = new String(Base64.decode(refreshToken, Base64.DEFAULT));

        // The pattern needs "exp": followed directly by digits, with no space after the colon, so
        // the claim must appear in that compact form.
        Matcher matcher = mTokenExpTimePattern.matcher(decodedRefreshToken);
        if (matcher.find()) {
            // exp is in seconds, and Date takes milliseconds; for example, 1700000000 becomes
            // 1700000000000.
            Long tokenExpirationTime = Long.valueOf(matcher.group(1)) * 1000;
            return new Date().before(new Date(tokenExpirationTime));
        }
        else {
            // If no expiration found, assume bad token.
            return false;
        }
    }

    /**
     * Uses the same parsing as isRefreshTokenTimestampValid but returns the expiry itself. Returns
     * null when there is no refresh token, no signature part or no exp claim.
     */
    public Date getRefreshTokenExpirationDate() {
        AuthState authState = getCurrent();
        String refreshToken = authState.getRefreshToken();
        if (refreshToken == null || refreshToken.lastIndexOf('.') < 0)
            return null;

        // Drop the signature part of the token and decode the rest.
        refreshToken = refreshToken.substring(0, refreshToken.lastIndexOf('.'));
        String decodedRefreshToken = new String(Base64.decode(refreshToken, Base64.DEFAULT));

        Matcher matcher = mTokenExpTimePattern.matcher(decodedRefreshToken);
        if (matcher.find()) {
            Long tokenExpirationTime = Long.valueOf(matcher.group(1)) * 1000;
            return new Date(tokenExpirationTime);
        }
        else {
            // If no expiration found, assume bad token.
            return null;
        }
    }
}
