package com.g5e.bright;

public final class R {
  private R() {}

  public static final class xml {
    public static int backup = 2131820544;

    private xml() {}
  }
}
