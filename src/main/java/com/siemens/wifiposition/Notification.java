package com.siemens.wifiposition;

/**
 * Codes delivered through PositionListener.onNotification.
 */
public class Notification
{
  /**
   * Notification for network connection poor
   */
  public static final int POOR_CONNECTION = 1;
}
