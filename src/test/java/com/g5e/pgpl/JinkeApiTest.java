/*
 * Starts the app and drives JinkeApi's Login, Logout and ShowPrivacyAgreement against the stub
 * JKSdk, whose static loginMessage decides the login: null makes it fail and a string makes it
 * succeed with that message. Results are posted to the main looper, so each call idles it before
 * the recorded engine calls are read.
 */
package com.g5e.pgpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.g5e.KDNativeContext;
import com.jinke.track.JKSdk;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Jinke SDK's login and logout results reach OnLogin / OnLogout. */
@RunWith(RobolectricTestRunner.class)
public class JinkeApiTest {
    @Test
    public void loginLogoutAndPrivacyGoThroughTheSdk() throws Exception {
        Engine.reset();
        JKSdk.calls.clear();
        JKSdk.loginMessage = null;
        KDNativeContext context = UtilTest.startApp(new Intent(Intent.ACTION_MAIN));
        JinkeApi api = JinkeApi.GetInstance();

        // A failed login is only logged (JinkeApi's comments): the engine hears nothing.
        api.Login(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Engine.calls("OnLogin").size());

        JKSdk.loginMessage = "{\"uid\":\"42\"}";
        api.Login(context);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful login passes the SDK's message to OnLogin unchanged, with code 0.
        assertArrayEquals(new Object[] {0, "{\"uid\":\"42\"}"}, Engine.calls("OnLogin").get(0));

        api.Logout(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {0, "logged out"}, Engine.calls("OnLogout").get(0));

        api.ShowPrivacyAgreement(context, "game-key-1");
        assertTrue(JKSdk.calls.contains("showPrivacyAgreement:game-key-1"));
        // loginMessage is static, so it is put back to null for other tests in the same process.
        JKSdk.loginMessage = null;
    }
}
