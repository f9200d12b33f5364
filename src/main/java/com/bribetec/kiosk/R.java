package com.bribetec.kiosk;

public final class R {
  private R() {}

  public static final class drawable {
    public static int customer_back = 2130968577;
    public static int customer_background = 2130968578;
    public static int customer_dine_in = 2130968579;
    public static int customer_home = 2130968580;
    public static int customer_mode_dine_in = 2130968581;
    public static int customer_mode_take_out = 2130968582;
    public static int customer_take_out = 2130968583;
    public static int bribetec_app_icon = 2130968584;
    public static int ic_customer_back = 2130968591;
    public static int ic_customer_home = 2130968592;
    public static int item_placeholder = 2130968593;

    private drawable() {}
  }

  public static final class font {
    public static int dusha_v5 = 2131034112;

    private font() {}
  }

  public static final class xml {
    public static int printer_usb_filter = 2131492864;

    private xml() {}
  }
}
