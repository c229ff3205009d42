package com.g5e.crashreport;

public final class R {
  private R() {}
}
