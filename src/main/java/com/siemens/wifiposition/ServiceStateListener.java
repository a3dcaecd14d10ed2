package com.siemens.wifiposition;

/**
 * Receives one of the ServiceState constants on each transition.
 */
public interface ServiceStateListener
{
  /**
   *  @param state - the current state, refer to ServiceState
   *  @return none
   *  Callback to notify the service state
   */
  public void onStateChanged(int state);
}
