package com.siemens.wifiposition;

public class NetworkType
{
  /**
   * These are not final, so they are not compile-time constants. They cannot be used as switch
   * labels, and any code can reassign them.
   */
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
}
