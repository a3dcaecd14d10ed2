package com.siemens.wifiposition;

public class NetworkType
{
  /**
   * These are not final and are set in the static block, so they are not compile-time constants.
   * They cannot be used as switch labels, and any code can reassign them.
   */
  public static int TYPE_WIFI;
  public static int TYPE_MOBILE;

  static 
  {
    TYPE_WIFI = 1;
    TYPE_MOBILE = 2;
  }
}
