/*
 * Forwards the user id, custom keys, log lines and script errors to Firebase Crashlytics through
 * static methods. init must run first; every other method returns without doing anything while
 * m_Crashlytics is null, which is the case before init, after a failed init and after close.
 */
package com.g5e.crashreport;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
  static FirebaseCrashlytics m_Crashlytics;

  static public void init() {
    // Any failure here leaves the reporter inert instead of throwing to the caller.
    try {
      m_Crashlytics = FirebaseCrashlytics.getInstance();
    } catch (Throwable exception) {
      m_Crashlytics = null;
      Log.e("CrashReporter", "Failed to initialize FirebaseCrashlytics");
      exception.printStackTrace();
    }
  }

  static public boolean isInitializationFailed() {
    return m_Crashlytics == null;
  }

  static public void close() {
    m_Crashlytics = null;
  }

  static public void setUserID(final String userID) {
    if (m_Crashlytics == null) {
      return;
    }

    m_Crashlytics.setUserId(userID);
  }

  static public void setKeyValue(final String userKey, final String value) {
    if (m_Crashlytics == null) {
      return;
    }

    m_Crashlytics.setCustomKey(userKey, value);
  }

  static public void log(final String msg) {
    if (m_Crashlytics == null) {
      return;
    }

    m_Crashlytics.log(msg);
  }

  static public void reportException(
      final String exception,
      final String[] lineFunctions,
      final String[] lineFiles, final int[] lineNumbers) {
    if (m_Crashlytics == null) {
      return;
    }

    Throwable throwable = new Throwable(exception);

    // Frames are built only when all three arrays are given, counted by lineFunctions, so the
    // other two must be at least as long; each frame gets Script as its class, and otherwise the
    // Throwable keeps its own Java stack.
    if (lineFunctions != null && lineFiles != null && lineNumbers != null) {
      StackTraceElement[] stack = new StackTraceElement[lineFunctions.length];

      for (int i = 0; i < stack.length; ++i) {
        stack[i] = new StackTraceElement(
            "Script", lineFunctions[i], lineFiles[i], lineNumbers[i]);
      }

      throwable.setStackTrace(stack);
    }

    m_Crashlytics.recordException(throwable);
  }
}
