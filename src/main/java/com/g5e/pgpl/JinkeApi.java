/*
 * Connects the JKSdk login flow to native code. GetInstance lazily creates one shared instance and
 * registers it as the SDK's login listener, so results can only arrive after the first GetInstance
 * call. Login, Logout and ShowPrivacyAgreement forward to the SDK. Login success and logout are
 * passed on to the native OnLogin and OnLogout, while a failed login is only logged.
 */
package com.g5e.pgpl;

import android.util.Log;

import com.g5e.KDNativeContext;
import com.jinke.track.JKSdk;
import com.jinke.track.Listener.LoginListener;

public class JinkeApi implements LoginListener {

      private static JinkeApi mInstance = null;

      @Override
      public void onSuccess(int code, String message) {
            Log.d("[pgpl]", "Jinke login onSuccess message : " + message);
            OnLogin(code, message);
      }

      @Override
      public void onFail(int code, String message) {
            // No native call is made here, so native code gets no answer for a failed login.
            Log.d("[pgpl]", "Jinke login onFail message : " + message);
      }

      @Override
      public void onLogout(int code, String message) {
            Log.d("[pgpl]", "Jinke onLogout message : " + message);
            OnLogout(code, message);
      }

      /**
       * The listener is registered only when the instance is first created, so this must run
       * before Login for the result to reach OnLogin.
       */
      public static JinkeApi GetInstance(){
            if(mInstance == null) {
                  mInstance = new JinkeApi();
                  JKSdk.setLoginListener(mInstance);
            }
            return mInstance;
      }

      public void Login(KDNativeContext _nativeContext){
            JKSdk.showLogin(_nativeContext.getActivity());
      }

      public void Logout(KDNativeContext _nativeContext){
            JKSdk.logout();
      }

      public void ShowPrivacyAgreement(KDNativeContext _nativeContext, String strGameKey){
            JKSdk.showPrivacyAgreement(strGameKey);
      }

      public static native void OnLogin(int code, String message);
      public static native void OnLogout(int code, String message);
}
