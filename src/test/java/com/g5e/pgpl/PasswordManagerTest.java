/*
 * Shadows Android's CredentialManager so that PasswordManager's requests through
 * androidx.credentials are answered from a queue the test fills, then checks what reaches
 * OnLoadCredentials and OnSavedCredentials. The load and save helpers each queue one answer, call
 * PasswordManager and wait on a semaphore that is released after the answer has been delivered, so
 * the asserts run only after the callback. The shadow counts loads and keeps each saved bundle.
 * setUp clears all of this together with PasswordManager's static IsEmptyCredentials flag, which a
 * no-credential answer sets.
 */
package com.g5e.pgpl;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.credentials.*;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.PasswordCredential;

import com.g5e.KDNativeContext;

import enginestub.Engine;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** CredentialManager's answers reach OnLoadCredentials / OnSavedCredentials as PasswordManager's comments say. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PasswordManagerTest.CredentialService.class)
public class PasswordManagerTest {
    /** Android's credential service (androidx.credentials calls it on API 34+): answers with what `answers` holds next. */
    @Implements(android.credentials.CredentialManager.class)
    public static class CredentialService {
        /**
         * Answers are used in call order; an Exception goes to onError and anything else to
         * onResult, and an empty queue throws.
         */
        static final Queue<Object> answers = new ArrayDeque<>();
        static final List<Bundle> saved = new ArrayList<>();
        /**
         * Starts with no permits and gains one for each answered call.
         */
        static final Semaphore answered = new Semaphore(0);
        static int loads;

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void answer(Executor executor, OutcomeReceiver receiver) {
            Object answer = answers.remove();
            executor.execute(() -> {
                if (answer instanceof Exception)
                    receiver.onError((Throwable) answer);
                else
                    receiver.onResult(answer);
                // Released only after the receiver has returned, so the waiting helper sees the
                // result of the callback.
                answered.release();
            });
        }

        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, OutcomeReceiver<?, ?> receiver) {
            // Counted so the test can show that a load was answered without asking the service.
            ++loads;
            answer(executor, receiver);
        }

        @Implementation
        protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor, OutcomeReceiver<?, ?> receiver) {
            // Keeps the request's credential bundle, which holds the id and password under
            // CreatePasswordRequest's keys.
            saved.add(request.getCredentialData());
            answer(executor, receiver);
        }
    }

    private KDNativeContext context;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        CredentialService.answers.clear();
        CredentialService.saved.clear();
        CredentialService.answered.drainPermits();
        CredentialService.loads = 0;
        PasswordManager.IsEmptyCredentials = false;
        context = UtilTest.startApp(new Intent(Intent.ACTION_MAIN));
    }

    private void load(Object answer) throws InterruptedException {
        CredentialService.answers.add(answer);
        PasswordManager.LoadCredentials(context);
        // Waits at most 5 seconds; if no answer is delivered in time, the test fails here.
        assertTrue(CredentialService.answered.tryAcquire(5, TimeUnit.SECONDS));
    }

    private void save(Object answer) throws InterruptedException {
        CredentialService.answers.add(answer);
        PasswordManager.SaveCredentials(context, "bob", "s3cret");
        assertTrue(CredentialService.answered.tryAcquire(5, TimeUnit.SECONDS));
    }

    /**
     * Joins every OnLoadCredentials call as "login:password ", so each empty answer adds ": " and
     * two empty answers read ": : ".
     */
    private static String loaded() {
        StringBuilder result = new StringBuilder();
        for (Object[] call : Engine.calls("OnLoadCredentials"))
            result.append(call[0]).append(':').append(call[1]).append(' ');
        return result.toString();
    }

    @Test
    public void loadAndSaveThroughCredentialManager() throws Exception {
        // A no-credential error sets the empty flag, so the next LoadCredentials answers empty at
        // once; that is why loads stays 1 while two empty answers are recorded.
        load(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"));
        // No stored credential: the next load answers at once without asking.
        PasswordManager.LoadCredentials(context);
        assertEquals(": : ", loaded());
        assertEquals(1, CredentialService.loads);

        save(new CreateCredentialResponse(new Bundle()));
        assertEquals("bob", CredentialService.saved.get(0).getString(CreatePasswordRequest.BUNDLE_KEY_ID));
        assertEquals("s3cret", CredentialService.saved.get(0).getString(CreatePasswordRequest.BUNDLE_KEY_PASSWORD));
        assertEquals(true, Engine.calls("OnSavedCredentials").get(0)[0]);

        // This load goes through the helper, which times out unless the service answers, so it
        // shows that the save lifted the empty state.
        load(new GetCredentialResponse(new Credential(PasswordCredential.TYPE_PASSWORD_CREDENTIAL, new PasswordCredential("bob", "s3cret").getData())));
        assertEquals(": : bob:s3cret ", loaded());
    }

    @Test
    public void cancellationAndOtherErrorsAnswerEmptyOrFalse() throws Exception {
        // A cancellation and an unknown error each answer empty but leave IsEmptyCredentials
        // false, so both loads reach the service.
        load(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled the selector"));
        assertFalse(PasswordManager.IsEmptyCredentials);
        load(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, "Failed to get credentials"));
        assertEquals(": : ", loaded());
        assertFalse(PasswordManager.IsEmptyCredentials);
        assertEquals(2, CredentialService.loads);

        // A cancelled save and a failed save both report false, one call each.
        save(new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "User cancelled the selector"));
        save(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, "Failed to save"));
        assertEquals(2, Engine.calls("OnSavedCredentials").size());
        assertEquals(false, Engine.calls("OnSavedCredentials").get(0)[0]);
        assertEquals(false, Engine.calls("OnSavedCredentials").get(1)[0]);
    }
}
