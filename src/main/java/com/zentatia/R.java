package com.zentatia;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f0502e3;

    public static final int purple_500 = 0x7f0502e4;

    public static final int purple_700 = 0x7f0502e5;

    public static final int teal_200 = 0x7f0502f2;

    public static final int teal_700 = 0x7f0502f3;

    public static final int white = 0x7f0502f6;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f07009f;

    public static final int ic_launcher_foreground = 0x7f0700a0;

    public static final int ic_notification = 0x7f0700a8;

    private drawable() {}
  }

  public static final class id {
    public static final int swipe_container = 0x7f0801b2;

    public static final int webView = 0x7f0801ef;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher_1 = 0x7f0d0000;

    public static final int ic_launcher_round_1 = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;

    public static final int default_notification_channel_id = 0x7f10003a;

    public static final int default_web_client_id = 0x7f10003b;

    public static final int gcm_defaultSenderId = 0x7f100042;

    public static final int google_api_key = 0x7f100043;

    public static final int google_app_id = 0x7f100044;

    public static final int google_crash_reporting_api_key = 0x7f100045;

    public static final int google_storage_bucket = 0x7f100046;

    public static final int project_id = 0x7f1000b2;

    private string() {}
  }

  public static final class style {
    public static final int Theme_ZentaTia = 0x7f11026d;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;

    public static final int file_paths = 0x7f130002;

    private xml() {}
  }
}
