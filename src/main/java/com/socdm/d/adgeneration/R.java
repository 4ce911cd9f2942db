package com.socdm.d.adgeneration;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int adg_native_ad_template_banner_cta = 2131099735;
    public static final int adg_native_ad_template_rect_cta = 2131099736;

    private drawable() {
    }
  }

  public static final class id {
    public static final int adg_native_ad_template_banner_view = 2131165243;
    public static final int adg_native_ad_template_banner_view_cta_text = 2131165244;
    public static final int adg_native_ad_template_banner_view_media_container = 2131165245;
    public static final int adg_native_ad_template_banner_view_sponsored = 2131165246;
    public static final int adg_native_ad_template_banner_view_title = 2131165247;
    public static final int adg_native_ad_template_rect_view = 2131165248;
    public static final int adg_native_ad_template_rect_view_cta_text = 2131165249;
    public static final int adg_native_ad_template_rect_view_media_container = 2131165250;
    public static final int adg_native_ad_template_rect_view_sponsored = 2131165251;
    public static final int adg_native_ad_template_rect_view_title = 2131165252;

    private id() {
    }
  }

  public static final class layout {
    public static final int adg_native_ad_template_banner_view = 2131361820;
    public static final int adg_native_ad_template_rect_view = 2131361821;

    private layout() {
    }
  }

  public static final class string {
    public static final int app_name = 2131558429;

    private string() {
    }
  }
}
