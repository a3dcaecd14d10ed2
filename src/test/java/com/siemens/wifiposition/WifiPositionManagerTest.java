/*
 * Checks WifiPositionManager's synchronous calls without starting a session: init's parameter and
 * Wi-Fi checks, start and stop out of order, the debug log switch and the network preference.
 * setUp clears the listener and server parameters that PositionService holds in static setters, so
 * each test starts with none set.
 */
package com.siemens.wifiposition;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiPositionManagerTest
{
  private final PositionListener listener = new PositionListener()
  {
    public void onPositionReceived(Position position, String xml) {}
    public void onError(int errorCode) {}
    public void onAlarm(String alarmText) {}
    public void onNotification(int notification) {}
    public void onAPInfo(List<ScanResult> apList) {}
  };
  private Context context;
  private WifiPositionManager manager;

  @Before
  public void setUp()
  {
    context = RuntimeEnvironment.getApplication();
    manager = new WifiPositionManager(context);
    PositionService.setPositionListener(null);
    PositionService.setServerParams("", -1);
  }

  @Test
  public void initChecksItsParametersAndWifi()
  {
    assertEquals(Status.ERR_PARAMS, manager.init("", 9000, listener));
    // 65535 is rejected, so the accepted port range ends below it.
    assertEquals(Status.ERR_PARAMS, manager.init("127.0.0.1", 65535, listener));
    assertEquals(Status.ERR_PARAMS, manager.init("127.0.0.1", 9000, null));
    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(false);
    // With valid parameters, Wi-Fi off still fails init; turning it back on lets the same call
    // succeed.
    assertEquals(Status.ERR_WIFI_DISABLED, manager.init("127.0.0.1", 9000, listener));
    wifi.setWifiEnabled(true);
    assertEquals(Status.OK, manager.init("127.0.0.1", 9000, listener));
  }

  @Test
  public void startBeforeInitAndStopWithNothingRunning()
  {
    // start needs a successful init first, and stop with no running service reports ERR_SERVICE.
    assertEquals(Status.ERR_SERVICE_NOT_INITIALIZED, manager.start());
    assertEquals(Status.ERR_SERVICE, manager.stop());
  }

  @Test
  public void debugInfoSwitchesTheLogOutput()
  {
    manager.setEnableDebugInfo(true);
    manager.init("127.0.0.1", 9000, listener);
    // With debug info on, one init writes exactly one entry under this tag.
    assertEquals(1, ShadowLog.getLogsForTag("WifiPositionManager").size());
    manager.setEnableDebugInfo(false);
    manager.init("127.0.0.1", 9000, listener);
    // With it off, a second init adds nothing, so the count stays at 1.
    assertEquals(1, ShadowLog.getLogsForTag("WifiPositionManager").size());
  }

  @Test
  public void preferredNetworkSetsTheNetworkPreference()
  {
    ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each NetworkType maps to the matching ConnectivityManager type through the network
    // preference.
    manager.setPreferredNetwork(NetworkType.TYPE_MOBILE);
    assertEquals(ConnectivityManager.TYPE_MOBILE, conn.getNetworkPreference());
    manager.setPreferredNetwork(NetworkType.TYPE_WIFI);
    assertEquals(ConnectivityManager.TYPE_WIFI, conn.getNetworkPreference());
  }
}
