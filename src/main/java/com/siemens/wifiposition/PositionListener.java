package com.siemens.wifiposition;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Position Listener interface
 *
 */
public interface PositionListener
{
  /**
   *  @param position - the position result
   *  @param xml - the position result in form of xml
   *  @return none
   *  Callback to notify the position result
   */
  public void onPositionReceived(Position position, String xml);
  
  /**
   *  @param errorCode - the error code, refer to Status
   *  @return none
   *  Callback to notify error during the process to UI
   */
  public void onError(int errorCode);
  
  /**
   *  @param alarmText - Alarm message text
   *  @return none
   *  Callback to notify the alarm message from the server
   */
  public void onAlarm(String alarmText);

  /**
   *  @param notification - the notification code, refer to Notification
   *  @return none
   *  Callback for notifications                                               
   */    
  public void onNotification(int notification);
  
  /**
   *  @param apList - the list of near-by APs
   *  @return none
   *  Callback to notify the near-by APs
   */
  public void onAPInfo(List<ScanResult> apList);
}
