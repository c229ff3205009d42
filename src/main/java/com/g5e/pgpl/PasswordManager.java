/*
 * Loads and saves one username/password pair through the AndroidX Credential Manager and reports
 * each outcome to native code through OnLoadCredentials and OnSavedCredentials. Both entry points
 * return at once on API 28 and lower without calling back. IsEmptyCredentials is shared static
 * state: a lookup that finds nothing sets it, and a successful save clears it. While it is set,
 * LoadCredentials answers with empty strings without asking the system. Callbacks run on a
 * per-call worker thread, not on the UI thread.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.g5e.KDNativeContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PasswordManager {

      /**
       * Set only when a lookup reports NoCredentialException and cleared only by a successful
       * save. It lets repeated loads skip the system prompt.
       */
      public static boolean IsEmptyCredentials = false;

      public static void LoadCredentials(KDNativeContext _nativeContext){
            // Version P is API 28, so only API 29 and later continue. Older devices get no
            // OnLoadCredentials call at all, so the native side must not wait for one.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) return;

            // A lookup already found no saved password, so the same empty answer is given
            // synchronously on the caller's thread.
            if (IsEmptyCredentials) {
                  OnLoadCredentials("", "");
                  return;
            }

            Activity activity = _nativeContext.getActivity();

            CredentialManager credentialManager = CredentialManager.create(activity);
            GetPasswordOption getPasswordOption = new GetPasswordOption();
            // Only a password option is requested, so the response is expected to carry a
            // PasswordCredential.
            GetCredentialRequest getCredentialRequest = new GetCredentialRequest.Builder().addCredentialOption(getPasswordOption).build();

            // A new single-thread executor is created per call, and the callback runs on it rather
            // than on the UI thread. The callback shuts it down, so its thread ends after the answer.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The null argument is the cancellation signal, so this request cannot be cancelled
            // from here once started.
            credentialManager.getCredentialAsync(activity, getCredentialRequest, null, executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        executor.shutdown();
                        // If the returned credential is not a password, OnLoadCredentials is never
                        // called for this request.
                        if (result.getCredential() instanceof PasswordCredential) {
                            PasswordCredential credential = (PasswordCredential) result.getCredential();

                            OnLoadCredentials(credential.getId(), credential.getPassword());
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        executor.shutdown();
                        // Only this case is remembered in IsEmptyCredentials. Cancellations and
                        // other errors leave it unchanged, so the next load queries again.
                        if (e instanceof NoCredentialException) {
                            IsEmptyCredentials = true;
                            OnLoadCredentials("", "");
                        } else {
                            // Cancellation is recognised only by the word "cancel" in the message.
                            // Any other error is logged and, like a cancellation, reports empty strings.
                            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("cancel")) {
                                Log.e("PasswordManager", "getCredentialAsync exept contains cancel", e);
                                OnLoadCredentials("", "");
                            } else {
                                Log.e("PasswordManager", "getCredentialAsync failed", e);
                                OnLoadCredentials("", "");
                            }
                        }
                    }
                });
        }

      public static void SaveCredentials(KDNativeContext _nativeContext, String userName, String password){
        // Same API 29 floor as LoadCredentials; below it OnSavedCredentials is never called.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) return;

        CredentialManager credentialManager = CredentialManager.create(_nativeContext.getActivity());
        CreatePasswordRequest createPasswordRequest = new CreatePasswordRequest(userName, password);
        // Like the load path, each save gets its own executor, and each callback shuts it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        credentialManager.createCredentialAsync(_nativeContext.getActivity(), createPasswordRequest, null, executor,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse createCredentialResponse) {
                        executor.shutdown();
                        // Clears the cached "nothing stored" state, so the next LoadCredentials
                        // goes back to the system and can return the new pair.
                        IsEmptyCredentials = false;
                        OnSavedCredentials(true);
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        executor.shutdown();
                        // Cancellation and other errors both report false.
                        if (e instanceof CreateCredentialCancellationException) {
                                // The user dismissed the save prompt.
                            OnSavedCredentials(false);
                        } else {
                        // Other unexpected errors from the API.
                            Log.e("PasswordManager", "createCredentialAsync failed", e);
                            OnSavedCredentials(false);
                        }
                    }
                });
    }

    /**
     * Called from the executor thread or, for the cached empty case, from the caller's thread.
     * Empty strings mean no credentials for every failure kind.
     */
    public static native void OnLoadCredentials(String userName, String password);
    public static native void OnSavedCredentials(boolean result);
}
