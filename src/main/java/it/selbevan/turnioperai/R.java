package it.selbevan.turnioperai;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f020008;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_art = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_launcher_monochrome = 0x7f040008;

    public static int mascot_official = 0x7f040009;

    public static int mascot_portrait = 0x7f04000a;

    public static int turni_operai_italia_banner = 0x7f040018;

    public static int turni_operai_mascot = 0x7f040019;

    public static int worker_cutout = 0x7f04001a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_TurniOperai = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f0c0001;

    private xml() {}
  }
}
