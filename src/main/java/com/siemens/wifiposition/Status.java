package com.siemens.wifiposition;

/**
 * This class defines all constants of error codes.
 */
public class Status
{
  /**
   * Error code of OK.
   */
  public static final int OK = 0;

  /**
   * Error code of invalid parameters.
   */
  public static final int ERR_PARAMS = 1;

  /**
   * Error code of starting service fail.
   */
  public static final int ERR_SERVICE = 2;

  /**
   * Error code of service not initialized.
   */
  public static final int ERR_SERVICE_NOT_INITIALIZED = 3;

  /**
   * Error code of WIFI disabled.
   */
  public static final int ERR_WIFI_DISABLED = 4;

  /**
   * Error code of fail to get device id.
   */
  public static final int ERR_GET_DEVICE_ID = 5;

  /**
   * Error code of fail to connect to server.
   */
  public static final int ERR_CONN_SERVER = 6;

  /**
   * Error code of fail to write to server.
   */
  public static final int ERR_WRITE_SERVER = 7;

  /**
   * Error code of fail to read from server.
   */
  public static final int ERR_READ_SERVER = 8;

  /**
   * Error code of CRC error.
   */
  public static final int ERR_CRC = 9;

  /**
   * Error code of server overload.
   */
  public static final int ERR_SERVER_OVERLOAD = 10;

  /**
   * Error code of server down.
   */
  public static final int ERR_SERVER_DOWN = 11;

  /**
   * Error code of positioning fail.
   */
  public static final int ERR_POSITION_FAIL = 12;

  /**
   * Error code of unknown server error.
   */
  public static final int UNKNOWN_SERVER_ERR = 13;

  /**
   * Error code of wrong device used for negotiated account.
   */
  public static final int ERR_WRONG_DEVICE = 14;

  /**
   * Error code of wrong reply sequence id.
   */
  public static final int ERR_SEQ_ID = 15;

  /**
   * Error code of connection terminated by server.
   */
  public static final int ERR_TERMINATED_BY_SERVER = 16;

  /**
   * Error code of connection lost.
   */
  public static final int ERR_CONN_LOST = 17;

  /**
   * Error code of unexpected situation
   */
  public static final int ERR_CRASH = 18;
}
