package com.talterel.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int notif_icon = 0x7f0600bf;

    private drawable() {}
  }

  public static final class string {
    public static final int app_id = 0x7f0d0027;
    private string() {}
  }
}
