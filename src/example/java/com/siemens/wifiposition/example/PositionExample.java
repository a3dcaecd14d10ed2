/*
 * Configures WifiPositionManager the way an app would, with every listener printing what it
 * receives, then calls init against the dispatcher named by -Dserver and then start. Robolectric
 * only records a service start, so run then plays the Android host: it builds PositionService from
 * the recorded intent and keeps the main looper moving for -Dseconds, so that receivers and
 * delayed tasks run. At the end it stops the manager, then destroys the service and the manager.
 * DeviceWifi feeds the scans: each startScan posts a completion broadcast to that same main
 * looper, so scans complete only while the loop idles it.
 */
package com.siemens.wifiposition.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.siemens.wifiposition.DataTrafficListener;
import com.siemens.wifiposition.Position;
import com.siemens.wifiposition.PositionListener;
import com.siemens.wifiposition.PositionService;
import com.siemens.wifiposition.ServiceStateListener;
import com.siemens.wifiposition.WifiPositionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * An app's use of WifiPositionManager, with Robolectric as the Android host. Start the stand-in
 * first (java stubs/PositionServer.java), then: mvn -B -Pexample test
 * [-Dserver=host:port] [-Dseconds=20] [-Daps=BSSID@dBm,...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionExample.DeviceWifi.class)
public class PositionExample
{
  @Test
  public void run() throws Exception
  {
    // The app's part
    Application app = RuntimeEnvironment.getApplication();
    WifiPositionManager manager = new WifiPositionManager(app);
    manager.setEnableDebugInfo(false);
    // Milliseconds: SessionTest pairs an interval of 60000 with a 61-second clock advance.
    manager.setPositionInterval(3000);
    // A report keeps at most this many APs, the strongest ones. In SessionTest a limit of 2 over
    // -70, -40 and -55 dBm sends -40 and -55.
    manager.setRestrictAPNum(10);
    // With this on, each report averages a scan with the one before it, as
    // SessionTest.measurementProcessAveragesWithThePreviousScan shows.
    manager.setMeasurementProcess(true);
    // Both logs go to external storage, named wifi_traffic.log and wifi_running.log in
    // SessionTest.
    manager.setKeepTrafficLog(true);
    manager.setKeepRunningLog(true);
    manager.setDataTrafficListener(new DataTrafficListener()
    {
      public void onSentChanged(int sent)
      {
        // The values are running totals, not deltas: SessionTest compares the last one with the
        // peer's whole byte count.
        System.out.println("sent: " + sent + " bytes");
      }

      public void onReceivedChanged(int received)
      {
        System.out.println("received: " + received + " bytes");
      }
    });
    manager.setServiceStateListener(new ServiceStateListener()
    {
      public void onStateChanged(int state)
      {
        // Index 0 is blank, so state 0 and any value outside 1..4 print as the raw number through
        // the check below.
        String[] names = {"", "CONNECTING", "CONNECTED", "POS_REQUESTING", "POS_REQUESTED"};
        System.out.println("state: " + (state > 0 && state < names.length ? names[state] : state));
      }
    });
    PositionListener listener = new PositionListener()
    {
      public void onPositionReceived(Position position, String xml)
      {
        System.out.println("position: x " + position.x + ", y " + position.y + ", z " + position.z + ", " + xml);
      }

      public void onError(int errorCode)
      {
        System.out.println("onError(" + errorCode + ")");
      }

      public void onAlarm(String alarmText)
      {
        System.out.println("alarm: " + alarmText);
      }

      public void onNotification(int notification)
      {
        System.out.println("notification: " + notification);
      }

      public void onAPInfo(List<ScanResult> apList)
      {
        System.out.println("APs: " + apList.size());
      }
    };
    String[] server = System.getProperty("server", "127.0.0.1:9000").split(":");
    // init and start return Status codes, printed here as numbers; WifiPositionManagerTest shows
    // that start before init returns ERR_SERVICE_NOT_INITIALIZED.
    System.out.println("init: " + manager.init(server[0], Integer.parseInt(server[1]), listener));
    System.out.println("start: " + manager.start());

    // The host's part: Android would create the started service and run the main looper.
    Intent started = shadowOf(app).peekNextStartedService();
    // Stays null when nothing was started; the loop below then runs with no service.
    ServiceController<PositionService> service = null;
    if (started != null)
    {
      // create() invokes only the service's onCreate; no onStartCommand is sent, the same as in
      // SessionTest.
      service = Robolectric.buildService(PositionService.class, started).create();
    }
    // The deadline is in wall-clock time, from -Dseconds, 20 by default.
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
    while (System.currentTimeMillis() < end)
    {
      // The sleep gives the service's own threads real time. idleFor then runs the main-looper
      // tasks that fall due in the next 100 ms of the looper's clock, such as the one-second scan
      // completions and the broadcasts they send.
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // The manager is stopped first and the service destroyed after it, the same order that
    // SessionTest.endSession uses.
    int stopped = manager.stop();
    System.out.println("stop: " + stopped);
    if (service != null)
    {
      service.destroy();
    }
    manager.destroy();
  }

  /**
   * The device's Wi-Fi: each scan completes about a second after startScan, one pending scan at a
   * time, and getScanResults returns a new list of new results, from -Daps.
   */
  @Implements(WifiManager.class)
  public static class DeviceWifi extends ShadowWifiManager
  {
    /**
     * Guarded by this shadow's monitor. startScan may be called from any thread, while the
     * completion runs on the main looper, so both take the lock.
     */
    private boolean scanPending = false;

    @Implementation
    protected synchronized boolean startScan()
    {
      // A startScan while one is pending still returns true but queues nothing. So at most one
      // completion is outstanding, and broadcasts come no faster than one a second.
      if (!scanPending)
      {
        scanPending = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
          public void run()
          {
            synchronized (DeviceWifi.this)
            {
              // Cleared before the broadcast, so a startScan made in answer to it schedules the
              // next scan instead of being absorbed by the one just finished.
              scanPending = false;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
          }
        }, 1000);
      }
      return true;
    }

    @Implementation
    protected List<ScanResult> getScanResults()
    {
      List<ScanResult> results = new ArrayList<ScanResult>();
      // Comma-separated BSSID@dBm entries. Each call parses the property again and builds new
      // ScanResult objects, so calls share nothing.
      String aps = System.getProperty("aps", "00:1a:2b:3c:4d:01@-48,00:1a:2b:3c:4d:02@-62,00:1a:2b:3c:4d:03@-70");
      for (String ap : aps.split(","))
      {
        ScanResult result = new ScanResult();
        result.BSSID = ap.split("@")[0];
        result.level = Integer.parseInt(ap.split("@")[1]);
        results.add(result);
      }
      return results;
    }
  }
}
