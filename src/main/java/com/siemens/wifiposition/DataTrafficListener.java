package com.siemens.wifiposition;

/**
 * Both values are running totals for the session in bytes, not deltas. As int, they overflow past
 * 2 GB.
 */
public interface DataTrafficListener
{
  /**
   *  @param sent - the total sent traffic amount(bytes)
   *  @return none
   *  Callback to notify the sent traffic amount of the session
   */
  public void onSentChanged(int sent);
  
  /**
   *  @param received - the total received traffic amount(bytes)
   *  @return none
   *  Callback to notify the received traffic amount of the session
   */
  public void onReceivedChanged(int received);
}
