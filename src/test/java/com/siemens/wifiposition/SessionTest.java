/*
 * Each test runs a session between a real PositionService and a Peer. start inits the manager
 * against the peer's TCP port and builds the service from the intent that Robolectric recorded;
 * connect then waits for state 2 and pushes scans until one is reported. The test class is itself
 * every listener: the position, error, alarm, AP and state callbacks become strings on one queue,
 * which await reads in order, while notifications and traffic totals go to counters. Scans reach
 * the service only through deliverScan, which sets DeviceWifi.aps and broadcasts on the main
 * looper. endSession stops and destroys the service and closes the peer; tests that chain sessions
 * call it between them, and tearDown calls it last.
 */
package com.siemens.wifiposition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * PositionService as WifiPositionManager starts it and Android creates it, against a Peer that
 * plays the dispatcher and the position server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionTest.DeviceWifi.class)
public class SessionTest implements PositionListener, ServiceStateListener, DataTrafficListener
{
  private static final String MAC = "a4:5e:60:12:34:56";
  /**
   * The 16-byte id that every message to the client carries. A position for another id ends the
   * session with ERR_WRONG_DEVICE (serverErrorsEndTheSession).
   */
  private static final byte[] ID = Utils.md5Hex(MAC);
  private static final String AP1 = "00:1a:2b:3c:4d:01";
  private static final String AP2 = "00:1a:2b:3c:4d:02";
  private static final String AP3 = "00:1a:2b:3c:4d:03";

  /**
   * Callbacks arrive on the service's threads, so they pass through a blocking queue that the test
   * thread polls.
   */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
  /**
   * Counts onAPInfo calls; scan uses the count to tell that a delivered scan was reported.
   */
  private final AtomicInteger apInfos = new AtomicInteger();
  private final AtomicInteger notifications = new AtomicInteger();
  /**
   * Last totals from the traffic callbacks, written by other threads, hence volatile.
   */
  private volatile int sent;
  private volatile int received;
  private Application app;
  private WifiManager wifi;
  private WifiPositionManager manager;
  private Peer peer;
  private ServiceController<PositionService> service;

  /** The device's Wi-Fi: a new list of new results for each call; the tests deliver the scans. */
  @Implements(WifiManager.class)
  public static class DeviceWifi extends ShadowWifiManager
  {
    /**
     * Static because Robolectric creates the shadow itself. deliverScan sets it before each
     * broadcast, and the empty default yields an empty list.
     */
    static String[] aps = {};

    @Implementation
    protected boolean startScan()
    {
      // No broadcast follows, so results reach the service only through deliverScan.
      return true;
    }

    @Implementation
    protected List<ScanResult> getScanResults()
    {
      List<ScanResult> results = new ArrayList<ScanResult>();
      for (String ap : aps)
      {
        ScanResult result = new ScanResult();
        result.BSSID = ap.split("@")[0];
        result.level = Integer.parseInt(ap.split("@")[1]);
        results.add(result);
      }
      return results;
    }
  }

  public void onPositionReceived(Position position, String xml)
  {
    events.add("position " + position.x + " " + position.y + " " + position.z + " " + xml);
  }

  public void onError(int errorCode)
  {
    events.add("error " + errorCode);
  }

  public void onAlarm(String alarmText)
  {
    events.add("alarm " + alarmText);
  }

  public void onNotification(int notification)
  {
    notifications.incrementAndGet();
  }

  public void onAPInfo(List<ScanResult> apList)
  {
    apInfos.incrementAndGet();
    events.add("aps " + apList.size());
  }

  public void onStateChanged(int state)
  {
    events.add("state " + state);
  }

  public void onSentChanged(int sent)
  {
    this.sent = sent;
  }

  public void onReceivedChanged(int received)
  {
    this.received = received;
  }

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
    // 54 Mbps at -50 dBm is a link that poorConnectionNotifiedOncePerSpell treats as good.
    setLink(54, -50);
    manager = new WifiPositionManager(app);
    manager.setServiceStateListener(this);
    manager.setDataTrafficListener(this);
    // With an interval of 0, no report waits for the interval unless a test sets one.
    manager.setPositionInterval(0);
    manager.setRestrictAPNum(20);
    manager.setMeasurementProcess(false);
    manager.setKeepTrafficLog(false);
    manager.setKeepRunningLog(false);
    // Creates the external storage directory, where the traffic, running and crash logs are
    // written.
    Environment.getExternalStorageDirectory().mkdirs();
  }

  @After
  public void tearDown()
  {
    endSession();
  }

  private void setLink(int speed, int rssi)
  {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setMacAddress(MAC);
    shadowOf(info).setLinkSpeed(speed);
    shadowOf(info).setRssi(rssi);
    shadowOf(wifi).setConnectionInfo(info);
  }

  /** init and start against a new peer; the host creates the started service. */
  private void start() throws Exception
  {
    // A test may prepare the peer before start, either closed or with another answer; otherwise a
    // new one is made.
    if (peer == null)
    {
      peer = new Peer();
    }
    assertEquals(Status.OK, manager.init("127.0.0.1", peer.dispatcher.getLocalPort(), this));
    assertEquals(Status.OK, manager.start());
    Intent started = shadowOf(app).peekNextStartedService();
    // Robolectric only records startService, so the service is built from the recorded intent, and
    // create() runs its onCreate.
    service = Robolectric.buildService(PositionService.class, started).create();
  }

  /** A session up to its first report. */
  private byte[] connect(String... aps) throws Exception
  {
    start();
    // Reports come only once the session is set up, so scanning starts at state 2.
    await("state 2");
    return scan(aps);
  }

  private void endSession()
  {
    if (service != null)
    {
      // The stop comes before the destroy. A service that a test has already destroyed and cleared
      // is skipped here.
      manager.stop();
      service.destroy();
      service = null;
    }
    if (peer != null)
    {
      peer.close();
      peer = null;
    }
  }

  private void deliverScan(String... aps)
  {
    DeviceWifi.aps = aps;
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // idle runs the receivers now, on this thread, so the scan is handled before deliverScan
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A scan that the service reports (it reports once the session is set up); the report. */
  private byte[] scan(String... aps) throws Exception
  {
    // Scans delivered before the service is ready are not reported. Delivery is therefore retried
    // up to 100 times, 20 ms apart, until onAPInfo shows that one was counted.
    for (int i = 0; i < 100; i++)
    {
      int before = apInfos.get();
      deliverScan(aps);
      if (apInfos.get() > before)
      {
        // The report datagram is then awaited for up to 10 seconds.
        byte[] report = peer.nextUdp(10000);
        assertNotNull("no report", report);
        return report;
      }
      Thread.sleep(20);
    }
    fail("the service never reported a scan");
    return null;
  }

  /** Waits for the event; returns the events before it. */
  private List<String> await(String event) throws InterruptedException
  {
    List<String> before = new ArrayList<String>();
    while (true)
    {
      // Each event gets 15 seconds. The skipped events are returned, so tests can check what came
      // before, for example that no state 2 preceded an error.
      String e = events.poll(15, TimeUnit.SECONDS);
      if (e == null)
      {
        fail("no " + event + " after " + before);
      }
      if (e.equals(event))
      {
        // Android destroys a service that has stopped itself; wait for the stop
        for (int i = 0; e.startsWith("error") && !shadowOf(service.get()).isStoppedBySelf() && i < 100; i++)
        {
          Thread.sleep(20);
        }
        return before;
      }
      before.add(e);
    }
  }

  private static byte[] nack(int code)
  {
    // 16 id bytes and the code make a 17-byte body, 22 bytes once framed.
    return Peer.message(7, ByteBuffer.allocate(17).put(ID).put((byte)code).array());
  }

  private static byte[] position(int seq, double x)
  {
    // Only x and the sequence vary, so the events read "position x 20.5 1.0 Hall 1", with x
    // printed as a float such as 1.0.
    return Peer.message(4, Peer.position(ID, seq, x, 20.5, 1, "Hall 1"));
  }

  private static int crcOf(byte[] msg)
  {
    // The big-endian value of the last two bytes.
    return ((msg[msg.length - 2] & 0xff) << 8) | (msg[msg.length - 1] & 0xff);
  }

  @Test
  public void sessionSetUp() throws Exception
  {
    start();
    await("state 1");
    byte[] init = peer.nextTcp();
    byte[] model = Build.MODEL.getBytes();
    // The body length is 16 id bytes, plus 1 model-length byte at offset 19, plus the model from
    // offset 20; init[2] holds only the length's low byte.
    assertEquals(1, init[0]);
    assertEquals(16 + 1 + model.length, init[2]);
    assertArrayEquals(ID, Arrays.copyOfRange(init, 3, 19));
    assertArrayEquals(model, Arrays.copyOfRange(init, 20, 20 + init[19]));
    assertEquals(Utils.getCrc(init, init.length - 2), crcOf(init));
    await("state 2");
    byte[] ack = peer.nextTcp();
    // After state 2, the client sends this type-6 message with its id on the same connection.
    assertEquals(6, ack[0]);
    assertArrayEquals(ID, Arrays.copyOfRange(ack, 3, 19));
    assertEquals(Utils.getCrc(ack, ack.length - 2), crcOf(ack));
  }

  @Test
  public void positioning() throws Exception
  {
    // A limit of 2 against 3 APs, so the weakest AP is left out.
    manager.setRestrictAPNum(2);
    byte[] report = connect(AP1 + "@-70", AP2 + "@-40", AP3 + "@-55");
    await("state 3");
    await("aps 3");
    assertEquals(3, report[0]);
    // 3 header + 16 id + 4 sequence + 1 count + 7 per AP + 2 CRC = 40 bytes.
    assertEquals(3 + 16 + 4 + 1 + 2 * 7 + 2, report.length);
    assertEquals(report.length - 5, report[2]);
    assertArrayEquals(ID, Arrays.copyOfRange(report, 3, 19));
    assertEquals(0, ByteBuffer.wrap(report, 19, 4).getInt());
    assertEquals(2, report[23]);
    // Each AP is 6 MAC bytes and a signed dBm byte, strongest first: AP2 at -40, then AP3 at -55.
    // AP1 at -70 is dropped.
    assertArrayEquals(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 2, -40, 0, 0x1a, 0x2b, 0x3c, 0x4d, 3, -55},
        Arrays.copyOfRange(report, 24, 38));
    // Unlike the Peer's messages, a report's CRC is taken over the whole message with its two CRC
    // bytes set to zero.
    byte[] unsigned = report.clone();
    unsigned[unsigned.length - 2] = 0;
    unsigned[unsigned.length - 1] = 0;
    assertEquals(Utils.getCrc(unsigned, unsigned.length), crcOf(report));

    // The answer carries the report's sequence 0; state 4 comes before the position callback.
    peer.send(Peer.message(4, Peer.position(ID, 0, 12.34, 56.78, 1.5, "Hall 1")));
    await("state 4");
    await("position 12.34 56.78 1.5 Hall 1");
  }

  @Test
  @Config(instrumentedPackages = "com.siemens.wifiposition")
  public void noReportWithinThePositionInterval() throws Exception
  {
    // A first fix slower than the interval: the next scan at once, the round after it waits
    manager.setPositionInterval(60000);
    connect(AP1 + "@-50");
    // Advances the shadowed clock past the 60000 ms interval before the first position arrives.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    peer.send(position(0, 1));
    await("position 1.0 20.5 1.0 Hall 1");
    // As a result, the next scan is reported at once, with sequence 1.
    scan(AP1 + "@-50");
    peer.send(position(1, 2));
    await("position 2.0 20.5 1.0 Hall 1");
    // Gives the service time to take in the second position before the next scan arrives.
    Thread.sleep(300);
    deliverScan(AP1 + "@-50");
    // This scan falls inside the interval of the second round, so no report comes within a second.
    assertNull(peer.nextUdp(1000));
  }

  @Test
  public void alarm() throws Exception
  {
    connect(AP1 + "@-50");
    peer.send(Peer.message(12, "Fire door open".getBytes()));
    await("alarm Fire door open");
  }

  @Test
  public void serverErrorsEndTheSession() throws Exception
  {
    // Each pair is the NACK code sent and the error it must produce; code 9 gives
    // UNKNOWN_SERVER_ERR.
    int[][] nackCodes = {{1, Status.ERR_SERVER_OVERLOAD}, {2, Status.ERR_SERVER_DOWN}, {9, Status.UNKNOWN_SERVER_ERR}};
    for (int[] code : nackCodes)
    {
      connect(AP1 + "@-50");
      peer.send(nack(code[0]));
      await("error " + code[1]);
      endSession();
    }

    connect(AP1 + "@-50");
    // A type-5 message carrying the client's id ends the session with ERR_TERMINATED_BY_SERVER.
    peer.send(Peer.message(5, ID));
    await("error " + Status.ERR_TERMINATED_BY_SERVER);
    endSession();

    connect(AP1 + "@-50");
    peer.send(Peer.message(4, Peer.position(Utils.md5Hex("00:00:00:00:00:01"), 0, 1, 1, 1, "")));
    await("error " + Status.ERR_WRONG_DEVICE);
    endSession();

    connect(AP1 + "@-50");
    byte[] corrupt = position(0, 1);
    // Flipping the lowest bit of the CRC is enough to get ERR_CRC.
    corrupt[corrupt.length - 1] ^= 1;
    peer.send(corrupt);
    await("error " + Status.ERR_CRC);
    endSession();

    // start() keeps this closed peer, so the connection to its port fails and gives
    // ERR_CONN_SERVER.
    peer = new Peer();
    peer.close();
    start();
    await("error " + Status.ERR_CONN_SERVER);
    endSession();

    // A NACK from the dispatcher: no ACK, no CONNECTED, and its 22 bytes counted once
    peer = new Peer();
    // The dispatcher now answers with a code-1 NACK instead of its address.
    peer.established = nack(1);
    start();
    assertFalse(await("error " + Status.ERR_SERVER_OVERLOAD).contains("state 2"));
    assertEquals(1, peer.nextTcp()[0]);
    // Only the client's first TCP message arrives; no second one follows within 200 ms.
    assertNull(peer.tcpReceived.poll(200, TimeUnit.MILLISECONDS));
    assertEquals(22, received);
    endSession();

    // A dispatcher NACK of positioning failure names no server either
    peer = new Peer();
    peer.established = nack(3);
    start();
    assertFalse(await("error " + Status.ERR_POSITION_FAIL).contains("state 2"));
  }

  @Test
  public void staleSequenceIdIgnored() throws Exception
  {
    connect(AP1 + "@-50");
    // Sequence 1 is delivered, the older 0 is dropped, and a repeated 1 is delivered again. So
    // only a sequence below the last one is discarded.
    peer.send(position(1, 1));
    peer.send(position(0, 2));
    peer.send(position(1, 3));
    List<String> before = await("position 3.0 20.5 1.0 Hall 1");
    assertTrue(before.contains("position 1.0 20.5 1.0 Hall 1"));
    assertFalse(before.contains("position 2.0 20.5 1.0 Hall 1"));
  }

  @Test
  @Config(instrumentedPackages = "com.siemens.wifiposition")
  public void positioningFailureEndsTheSessionOnlyAfterAMinute() throws Exception
  {
    connect(AP1 + "@-50");
    // A first code-3 NACK does not end the session: the alarm sent after it still arrives, with no
    // error before it.
    peer.send(nack(3));
    peer.send(Peer.message(12, "still here".getBytes()));
    assertFalse(await("alarm still here").contains("error " + Status.ERR_POSITION_FAIL));
    // After 61 seconds of shadowed clock, the same NACK ends the session with ERR_POSITION_FAIL.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    peer.send(nack(3));
    await("error " + Status.ERR_POSITION_FAIL);
  }

  @Test
  public void wifiOffAndConnectivityLost() throws Exception
  {
    connect(AP1 + "@-50");
    // a position shows that the report's thread has started the receive
    peer.send(position(0, 1));
    await("position 1.0 20.5 1.0 Hall 1");
    wifi.setWifiEnabled(false);
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    await("error " + Status.ERR_WIFI_DISABLED);
    // Android destroys the stopped service; the receive that this ends is no error
    service.destroy();
    service = null;
    // No further event, and in particular no error, follows within a second.
    assertNull(events.poll(1, TimeUnit.SECONDS));
    endSession();

    wifi.setWifiEnabled(true);
    start();
    await("state 2");
    ConnectivityManager conn = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the connectivity broadcast ends the session with ERR_CONN_LOST.
    shadowOf(conn).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    await("error " + Status.ERR_CONN_LOST);
  }

  @Test
  public void poorConnectionNotifiedOncePerSpell() throws Exception
  {
    connect(AP1 + "@-50");
    // A 5 Mbps link at -80 dBm is poor, and two poor scans in a row notify only once.
    setLink(5, -80);
    scan(AP1 + "@-50");
    scan(AP1 + "@-50");
    // 8 Mbps at -65 dBm does not end the spell: the next poor scan brings no second notification.
    setLink(8, -65);
    scan(AP1 + "@-50");
    setLink(5, -80);
    scan(AP1 + "@-50");
    assertEquals(1, notifications.get());
    // A good link ends the spell, so the next poor scan notifies again.
    setLink(54, -50);
    scan(AP1 + "@-50");
    setLink(5, -80);
    scan(AP1 + "@-50");
    assertEquals(2, notifications.get());
  }

  @Test
  public void measurementProcessAveragesWithThePreviousScan() throws Exception
  {
    manager.setMeasurementProcess(true);
    connect(AP1 + "@-60", AP2 + "@-80", AP3 + "@-90");
    // AP1 is averaged, (-60 + -71) / 2 = -65.5, reported as -65. AP2, missing from this scan,
    // keeps -80 from the previous one. AP3 at -90 does not appear.
    byte[] report = scan(AP1 + "@-71");
    assertEquals(2, report[23]);
    assertArrayEquals(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 1, -65, 0, 0x1a, 0x2b, 0x3c, 0x4d, 2, -80},
        Arrays.copyOfRange(report, 24, 38));
  }

  @Test
  public void trafficTotalsAndLogs() throws Exception
  {
    manager.setKeepTrafficLog(true);
    manager.setKeepRunningLog(true);
    connect(AP1 + "@-50");
    peer.send(position(0, 1));
    await("position 1.0 20.5 1.0 Hall 1");
    peer.send(Peer.message(12, "Fire door open".getBytes()));
    await("alarm Fire door open");
    // The client's totals cover both TCP and UDP and match the peer's counts in the other
    // direction.
    assertEquals(peer.bytesReceived.get(), sent);
    assertEquals(peer.bytesSent.get(), received);
    // The logs are read only after the session ends, since the traffic log's totals line must
    // match the last callbacks.
    endSession();

    File dir = Environment.getExternalStorageDirectory();
    String traffic = new String(Files.readAllBytes(new File(dir, "wifi_traffic.log").toPath()));
    assertTrue(traffic, traffic.contains("Total sent:" + sent + " Bytes\nTotal received:" + received + " Bytes"));
    String running = new String(Files.readAllBytes(new File(dir, "wifi_running.log").toPath()));
    assertTrue(running, running.contains("Server connection established."));
  }

  @Test
  public void crashInAWorkerThread() throws Exception
  {
    // The first state change throws on a worker thread. The crash surfaces as ERR_CRASH, and its
    // message is written to position_crash.log.
    manager.setServiceStateListener(new ServiceStateListener()
    {
      public void onStateChanged(int state)
      {
        throw new IllegalStateException("listener failed");
      }
    });
    start();
    await("error " + Status.ERR_CRASH);
    File log = new File(Environment.getExternalStorageDirectory(), "position_crash.log");
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("listener failed"));
  }
}
