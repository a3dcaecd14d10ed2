package com.siemens.wifiposition;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiPositionManager
{
  private static final String TAG = "WifiPositionManager";
  private Context context = null;
  
  /**
   * Static, so setEnableDebugInfo on any instance switches logging for all of them.
   */
  public static boolean debug = false; 
  
  public WifiPositionManager(Context ctx)
  {
    context = ctx;
  }

  /**
   *  @param svrIp - ip address of the position server
   *  @param svrPort - position server port number
   *  @param lst - position listener
   *  @return status - for error code, refer to Status
   *  Initializes the WifiPositionManager
   */
  public int init(String svrIp, int svrPort, PositionListener lst)
  {
    // Accepts ports 1..65534. 65535 is rejected along with 0 and negatives.
    int status = Status.OK;
    if ((svrIp == null) || (svrIp.equals("")) || (svrPort <= 0) || (svrPort >= 65535) ||
         (lst == null))
    {
      status = Status.ERR_PARAMS;
    }
    else
    {
      // The server and listener are stored before the Wi-Fi check. An ERR_WIFI_DISABLED result
      // still leaves them set, so start() can proceed.
      PositionService.setServerParams(svrIp, svrPort);
      PositionService.setPositionListener(lst);

      WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      if(!wifiMgr.isWifiEnabled())
      {
        status = Status.ERR_WIFI_DISABLED;
      }
      
      if(debug)
        Log.i(TAG, "Wifi position initialized. Err:" + status);
    }

    return status;
  }
  
  /**
   *  @return status - for error code, refer to Status
   *  Starts positioning process
   */
  public int start()
  {
    int status = Status.OK;    
    
    PositionListener lst = PositionService.getPositionListener();
    String svrIp = PositionService.getServerIp();
    int svrPort = PositionService.getServerPort();
    if(debug)
      Log.i(TAG, "Wifi position starting... IP:" + svrIp + ", port:" + svrPort);
    
    // A -1 port counts as not configured.
    if ((lst == null) || (svrIp.equals("")) || (svrPort == -1))
    {
      status = Status.ERR_SERVICE_NOT_INITIALIZED;
    }
    else
    {
      Intent intent = new Intent(context, PositionService.class);
      ComponentName compName = context.startService(intent);
      
      // startService returns null when the service component cannot be found.
      if(compName == null)
      {
        status = Status.ERR_SERVICE;
      }
    }

    return status;
  }

  /**
   *  @return status - for error code, refer to Status
   *  Stops positioning process
   */
  public int stop()
  {
    int status = Status.OK;
    
    // The listener is cleared even if stopping fails. start() treats a null listener as not
    // initialized, so init() must be called again.
    PositionService.setPositionListener(null);
    
    Intent intent = new Intent(context, PositionService.class);
    // Returns false if the service was not running, which is reported as ERR_SERVICE.
    boolean stopped = context.stopService(intent);
    if(!stopped)
    {
      status = Status.ERR_SERVICE;
    }
    
    if(debug)
      Log.i(TAG, "Wifi position stopped");

    return status;
  }
  
  /**
   *  @return none
   *  Destroy position manager (Release context)
   */
  public void destroy()
  {
    // After this, any method that uses context throws NullPointerException.
    context = null;    
  }
  
  /**
   *  @param preferedNetwork - Mobile preferred or Wifi preferred, refer to NetworkType
   *  @return none
   *  Indicate the prefered network
   */
  public void setPreferredNetwork(int preferedNetwork)
  {
    if(preferedNetwork == NetworkType.TYPE_MOBILE)
    {
      ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      connMgr.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
    }
    else if(preferedNetwork == NetworkType.TYPE_WIFI)
    {
      ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      connMgr.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
    }
    
    // This runs for every argument, including values that match neither NetworkType constant.
    WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    wifiMgr.disconnect();
  }
  
  /**
   *  @param interval - The time interval between 2 positions
   *  @return none
   *  Indicate the position interval, optional
   */
  public void setPositionInterval(int interval)
  {
    PositionService.setPositionInterval(interval);
  }
  
  /**
   *  @param listener - The data traffic listener
   *  @return none
   *  Registry data traffic listener
   */
  public void setDataTrafficListener(DataTrafficListener listener)
  {
    PositionService.setDataTrafficListener(listener);
  }
  
  /**
   *  @param serviceStateListener - Service State listener
   *  @return none
   *  Registry service state listener
   */
  public void setServiceStateListener(ServiceStateListener serviceStateListener)
  {
    PositionService.setServiceStateListener(serviceStateListener);
  }
  
  /**
   *  @param enable - Whether enable to keep the traffic logs
   *  @return none
   *  Indicate whether need to keep traffic logs
   */
  public void setKeepTrafficLog(boolean enable)
  {
    PositionService.setKeepTrafficLog(enable);
  }

  /**
   *  @param enable - Whether enable to keep the running logs
   *  @return none
   *  Indicate whether need to keep running logs
   */
  public void setKeepRunningLog(boolean enable)
  {
    PositionService.setKeepRunningLog(enable);
  }
  
  /**
   *  @param apNum: the max AP number sent to the server
   *  @return none
   *  Restrict the number of sending APs in the current position
   */
  public void setRestrictAPNum(int apNum)
  {
    PositionService.setRestrictAPNum(apNum);
  }
  
  /**
   *  @param enable - Enable debug info or not
   *  @return none
   *  Indicate the SDK runtime debug info
   */
  public void setEnableDebugInfo(boolean enable)
  {
    WifiPositionManager.debug = enable;
  }
  
  /**
   *  @param enable - Enable measurement process or not
   *  @return none
   *  Enable/Disable measurement process
   */
  public void setMeasurementProcess(boolean enable)
  {
    PositionService.enableSmoothProc(enable);
  }
}
