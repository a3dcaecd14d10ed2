/*
 * Integer codes for the service's connection and position-request states, passed to
 * onStateChanged.
 */
package com.siemens.wifiposition;

public class ServiceState
{
  public static final int CONNECTING = 1;
  public static final int CONNECTED = 2;
  public static final int POS_REQUESTING = 3;
  public static final int POS_REQUESTED = 4;
}
