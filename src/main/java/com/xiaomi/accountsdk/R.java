package com.xiaomi.accountsdk;

public final class R
{
  public static final class drawable
  {
    public static final int ic_launcher = 2130837611;
  }

  public static final class string
  {
    public static final int app_name = 2131230743;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 2131492993;
    public static final int AppTheme = 2131492994;
  }
}
