package com.obtazo.rider;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f02000f;
    public static int rider_launcher_bg = 0x7f020012;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f04001b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_ObtaZoRider = 0x7f0b0009;
  }
}
