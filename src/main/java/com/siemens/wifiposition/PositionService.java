package com.siemens.wifiposition;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
* The position client service class.
* 
*/
public class PositionService extends Service implements LocationListener, GpsStatus.Listener 
{
	//log cat tag
    private static final String TAG = "PositionService";
    /**
     * Sent in place of a missing BSSID so that each AP still takes exactly 7 bytes.
     */
    private static final String FAKE_MAC = "FF:FF:FF:FF:FF:FF";
    // external storage log file name
    private static final String TRAFFIC_LOG_FILE = "wifi_traffic.log";
    private static final String RUNNING_LOG_FILE = "wifi_running.log";
    private static final int GPS_MIN_TIME_INTERVAL = 1000;              //GPS minimum update time interval
    private static final int DEFAULT_MAX_AP_NUM = 20;                       // default max AP number to be sent to the server
    //message format parameters
    private static final int MSG_OFFSET_HEAD = 0;
    private static final int MSG_OFFSET_LEN = 1;
    private static final int MSG_OFFSET_BODY = 3;
    /**
     * These are absolute packet offsets: header 3 + ID 16 + sequence 4 = 23 for the AP count, with
     * measurements from 24.
     */
    private static final int MSG_OFFSET_AP_NUM = 23;
    private static final int MSG_OFFSET_MEASUREMENT = 24;
    /**
     * Offsets from here on are relative to the body of a position message. The sequence ID sits at
     * body offset 16.
     */
    private static final int MSG_OFFSET_POSITION_REL_X = 35;
    private static final int MSG_OFFSET_POSITION_REL_Y = 38;
    private static final int MSG_OFFSET_POSITION_REL_Z = 41;
    private static final int MSG_OFFSET_BID = 45;
    private static final int MSG_OFFSET_BID_LEN = 44;
    private static final int MSG_TYPE_INIT = 1;
    private static final int MSG_TYPE_ESTABLISHED = 2;
    private static final int MSG_TYPE_REPORT = 3;
    private static final int MSG_TYPE_POSITION = 4;
    private static final int MSG_TYPE_TERMINATE = 5;
    private static final int MSG_TYPE_ACK = 6;
    private static final int MSG_TYPE_NACK = 7;
    private static final int MSG_TYPE_MOBILE_POSITION = 20;
    private static final int MSG_TYPE_ALARM = 12;
    /**
     * Body lengths: established is 4 IP bytes + 2 port bytes, NACK is 16 ID bytes + 1 code, and
     * terminate and ack are the 16-byte ID.
     */
    private static final int MSG_LEN_ESTABLISHED = 6;
    private static final int MSG_LEN_TERMINATE = 16;
    private static final int MSG_LEN_ACK = 16;
    private static final int MSG_LEN_NACK = 17;
    private static final int MSG_LEN_GPS_INT = 3;
    private static final int MSG_LEN_GPS_FRAC = 6;
    private static final int MSG_LEN_ALARM = 1;
    private static final int MSG_HEADER_LEN = 3;
    private static final int MSG_BID_LEN = 8;
    private static final int MAX_MODEL_LEN = 32;                        // max hand set model name
    private static final int MAX_BID_LEN = 128; //all ASCII 
    private static final int MAX_POS_MSG_LEN = 512;
    private static final int MAX_CONNECT_RETRY = 3;
    private static final int MAX_POS_BUFFER_SIZE = 512;
    /**
     * The same 60 s limit applies to the dispatcher TCP reads and the server UDP receives.
     */
    private static final int MSG_READ_TIMEOUT = 60000;                   
    private static final int MSG_SEQ_ID_LEN = 4; //Sequence ID length
    private static final int MSG_MT_ID_LEN = 16;
    private static final int MSG_MODEL_LEN = 16;
    // switch to enable running log record
    private static boolean runningLogFlag = false;
    // switch to enable traffic log record
    private static boolean trafficLogFlag = false;
    /**
     * This stays -1 until setServerParams is called.
     */
    private static int dispPort = -1;
    //the high level listener of service state
    private static ServiceStateListener stateListener = null;
    //the high level listener for traffic change
    private static DataTrafficListener trafficListener = null;
    // the positioning listener
    private static PositionListener posListener = null;
    //dispatcher ip address
    private static String dispIp = "";
    // positioning interval in milliseconds
    private static int posInterval = 0;
    // service state of connection
    private boolean connFlag = false;
    //gps automatic switch enable flag
    private boolean gpsAutoSwitch = false;
    //gps on flag
    private boolean hasGpsFix = false;
    //position message receiving flag
    private boolean posRcvFlag = false;
    // wifi scan flag
    private boolean scanFlag = true;
    // flag to indicate a server session is already established
    private boolean sessionFlag = false;
    // flag to enable compensation for old scan results
    private static boolean smoothFlag = false;
    // whether the wifi connection is poor
    private boolean wifiPoorFlag = false;
    //MD5 encoded device id bytes array
    private byte[] deviceIDHex = new byte[MSG_MT_ID_LEN];
    //connectivity change receiver
    private ConnBroadcastReceiver connRcvr;
    // UDP packet for report sending
    private DatagramPacket svrPack = null;
    /**
     * Created by svrComInit before sessionFlag is set, then shared by send threads and the receive
     * thread.
     */
    private DatagramSocket svrSock;
    //dispatcher input stream
    private DataInputStream dispInStream = null;
    //dispatcher output stream
    private DataOutputStream dispOutStream = null;
    //total data traffic sent
    private int totalSendBytes = 0;
    //total data traffic received
    private int totalRcvBytes = 0;
    // record old sequence id
    private int oldSeqId = -1;
    // current service state
    private int posState = 0;
    //sequence ID for position reports
    private int seqId = 0;
    // UDP server port configured by dispatcher
    private int serverPort = -1;
    // sleep time for positioning interval
    private int sleepTime = 0;
    //server address
    private InetAddress svrAddr = null;
    // time stamp of last GPS update, used to judge GPS status
    private long lastLocMillis = 0;
    // time stamp of last successful positioning
    private long lastPosMillis = 0;
    // time stamp of positioning start
    private long posStartMillis = 0;
    //wifi manager handle
    private WifiManager wifiMgr;
    //wifi scan results
    private List<ScanResult> apList;
    //old wifi scan results
    private List<ScanResult> oldApList = null;
    //last gps location report
    private Location lastLoc;
    //location manager
    private LocationManager locMgr;
    //dispatcher socket
    private Socket dispSock;
    //string type of device id
    private String deviceID = null;
    //end time stamp for the session
    private String endTimeStr;
    //position server ip address
    private String serverIp = "";
    //start time stamp for the session
    private String startTimeStr;
    //dispatcher initiation thread
    private Thread dispInitT;
    //GPS message send thread
    private Thread gpsSendT;
    //position message receive thread
    private Thread posRcvT;
    /**
     * A new thread is made for every scan result that leads to a report.
     */
    private Thread rptSendThread;
    private WifiReceiver wifiRcvr;
    // wifi state change receiver
    private WifiStateReceiver stateRcvr;
    // max number of APs allowed to be reported. default 20
    private static int restrictAPNum = DEFAULT_MAX_AP_NUM;
    
    /**
     *  Receiver for network connectivity change.
     *  If current connection is not available, notify the caller.
     */
    private class ConnBroadcastReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo actInfo = connMgr.getActiveNetworkInfo();
            if(actInfo != null && actInfo.isConnectedOrConnecting()){
                connFlag = true;
            }
            else{
                connFlag = false;
                //check whether connection is resumed
                ConnStateT connT = new ConnStateT();
                // Each disconnect broadcast starts its own watcher thread.
                connT.start();
            }
                        
        }
    }
    
    /**
     *  Receiver for wifi state change.
     *  Start scan after wifi is enabled.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Any wifi state broadcast that arrives while wifi is not enabled ends the service.
            if (wifiMgr.isWifiEnabled()){
                wifiMgr.startScan();
            } else{//when wifi get disabled by system
                notifyError(Status.ERR_WIFI_DISABLED);
            }
        }
    }
    
    /**
     *  Receiver for scan results receiving.
     *  In :  Intent
     *  Out : null 
     */
    private class WifiReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent){
            writeLog("Scan results received");
            printLog("******onReceive new wifi scan results**********");
            if(apList!=null)
                apList.clear();
            apList = wifiMgr.getScanResults();
            for(int i=0;i<apList.size();i++){
                printLog(apList.get(i).BSSID+":"+apList.get(i).level+"dBm");
            }
            printLog("******"+apList.size()+" results**********");
            if(smoothFlag){//while old results exist,add them to new result
                ArrayList<ScanResult> tempList = new ArrayList<ScanResult>();
                if(oldApList!=null){
                    printLog("********** old results ***********");
                    for(int i=0;i<oldApList.size();i++){
                        printLog(oldApList.get(i).BSSID+":"+oldApList.get(i).level+"dBm");
                    }
                    printLog("******"+oldApList.size()+" results**********");
                }
                if(oldApList!=null){
                    for(int j=0;j<oldApList.size();j++){//for every item in old list
                        boolean match = false;
                        String bssid = oldApList.get(j).BSSID;
                        for(int i=0;i<apList.size();i++){
                            if(bssid.equals(apList.get(i).BSSID)){//average the level with the matching new item
                                // Java integer division truncates toward zero. For example, old
                                // -60 dBm and new -71 dBm average to -65.
                                apList.get(i).level = (oldApList.get(j).level + apList.get(i).level)/2;
                                match = true;
                                break;
                            }
                        }
                        // An AP missing from the new scan is carried over unchanged while its
                        // level is above -85 dBm. For example, -80 is kept and -90 is dropped.
                        if(match == false && oldApList.get(j).level>-85){//absence
                            printLog("*********add to temp list with level:"+oldApList.get(j).level);
                            tempList.add(oldApList.get(j));
                        }
                    }
                    apList.addAll(tempList);
                    // The merged list, carried-over entries included, becomes the baseline for the
                    // next scan.
                    oldApList = new ArrayList<ScanResult>(apList);
                }else{
                    // On the first scan with smoothing there is nothing to merge, so the results
                    // only become the baseline.
                    oldApList = new ArrayList<ScanResult>(apList);
                }
            }
            printLog("********** processed results ***********");
            for(int i=0;i<apList.size();i++){
                printLog(apList.get(i).BSSID+":"+apList.get(i).level+"dBm");
            }
            printLog("******"+apList.size()+" results**********");
            // Returning here also skips the startScan below, so the scan loop stops until the
            // interval thread or a GPS change restarts it.
            if(!scanFlag){//if scan is not necessary, skip positioning
                return;
            }else{
                if(sessionFlag&&(!hasGpsFix)){//session established but GPS has no fix
                    //if the AP itself is too weak, notify ui
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    if(info != null){
                        int speed = info.getLinkSpeed();
                        int rssi = info.getRssi();
                        // This is hysteresis. The connection is marked poor below 7 Mbps and below
                        // -70 dBm, and cleared above 10 Mbps or above -60 dBm. Between these
                        // limits the flag keeps its value, so the UI is notified once per poor
                        // spell.
                        if(!wifiPoorFlag&&speed<7&&rssi<-70){
                            wifiPoorFlag = true;
                            printLog("*****set poor flag. mac:"+info.getBSSID());
                            posListener.onNotification(Notification.POOR_CONNECTION);
                            writeLog("Connection poor");
                        }
                        if(speed>10||rssi>-60){
                            printLog("*****reset poor flag");
                            wifiPoorFlag = false;
                            writeLog("Connection good");
                        }
                    }
                    // The state change is reported only on transition, not for every scan.
                    if(posState != ServiceState.POS_REQUESTING){
                        posState = ServiceState.POS_REQUESTING;
                        writeLog("Requesting position");
                        if(stateListener!=null){//notify ui
                            stateListener.onStateChanged(posState);
                        }
                    }
                    posListener.onAPInfo(apList);//show ap list on ui
                    
                    //send measurement report
                    rptSendThread = new MsgSendT();
                    rptSendThread.start();
                }
                // Each scan result triggers the next scan, which gives a continuous loop until GPS
                // has a fix or scanFlag is cleared.
                if(!hasGpsFix){//keep scanning while GPS has no fix
                    writeLog("Start wifi scan");
                    wifiMgr.startScan();
                }
            }
        }
    }
    
    /**
     *  A thread for connectivity recovery check after connection lost
     */
    private class ConnStateT extends Thread{
        public void run(){
            int time = 0;
            // Polls every 100 ms, up to 100 times, giving a 10 s window.
            while(time<10000){//check until timeout
                try {
                    if(connFlag == false){
                        sleep(100L);
                        time += 100;
                    }else{//connection recovered
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //connection timeout
            notifyError(Status.ERR_CONN_LOST);
        }
    }
    
    /**
     *  A thread to send position report to server
     */
    private class MsgSendT extends Thread{
        public void run(){
            setWriteCrashLog();
            //avoid concurrent error when apList is refreshed if not use copy
            List<ScanResult> aps = new ArrayList<ScanResult>(apList);
            rptMsgSend(aps);
            // Incremented after the send, so the next report or GPS message carries the next ID.
            // The GPS thread shares this counter.
            seqId++;
        }
    }
    
    /**
     *  A thread for dispatcher initiation
     */
    private class DispInitThread extends Thread{
        public void run(){
            setWriteCrashLog();
            if(stateListener!=null){//notify state change to state listener
                stateListener.onStateChanged(ServiceState.CONNECTING);
            }
            int err = Status.OK;
            
            // dispatcher tcp initialization
            err = dispInit();
            if(err != Status.OK){//dispatcher initiating failure
                notifyError(err);
                return;
            }
            
            // send init msg to dispatcher
            err = sessionInitMsgSend();
            if(err != Status.OK){
                notifyError(err);
                return ;
            }
            
            // receive and process session establish msg
            err = sessionEstabMsgRcv();
            // Every error ends the session, as no server address and port came with it.
            if(err != Status.OK){
                notifyError(err);
                return ;
            }
    
            err = svrComInit();//connect to positioning server
            if(err != Status.OK){
                notifyError(err);
                return ;
            }
            
            writeLog("Server connection established.");
            if(stateListener!=null){//notify the ui
                stateListener.onStateChanged(ServiceState.CONNECTED);
            }
            printLog("Server connection session established");
            // This must be the last step. WifiReceiver only starts report threads when sessionFlag
            // is set, and those threads need svrSock, svrAddr and serverPort, which are ready only
            // at this point.
            sessionFlag = true;
        }
    }
    
    /**
     *  A thread for position message receiving
     */
    private class PosRcvThread extends Thread{
        public void run(){
            setWriteCrashLog();
            int err = Status.OK;
            // Started by the first report. Clearing posRcvFlag, as the first GPS fix does, only
            // ends the loop after the current blocking receive returns. The next report then
            // starts a new thread.
            while(posRcvFlag){
                err = posMsgRcv();
                if(err == Status.OK){//no error, next round
                    continue;
                }else if(err == Status.ERR_POSITION_FAIL){
                    printLog("NAck: Server positioning failed. Ignore.");
                    long curTime = System.currentTimeMillis();
                    //positioning failure only stops positioning after timeout
                    if(curTime - lastPosMillis < 60000L){
                        continue;
                    }
                } else if(err == Status.ERR_SEQ_ID){
                    writeLog("Wrong sequence ID. Ignore");
                    printLog("Seq id expired. Ignore.");
                    continue;
                } else if(err == Status.ERR_CONN_SERVER && !posRcvFlag){
                    // onDestroy cleared the flag and closed the socket: the service is stopping.
                    break;
                }
                // Every other nonzero code, and code 12 after the grace period, clears the state
                // and ends the service. A terminate message (16) ends up here as well.
                posState = 0;
                notifyError(err);
                break;
            }
        }
    }
    
    /**
     *  A thread to send GPS fix to the server
     */
    private class GpsSendThread extends Thread{
        public void run(){
            setWriteCrashLog();
            // Rechecked on this thread because the fix may be lost between the callback and the
            // thread starting.
            if(hasGpsFix){//gps is on
                gpsMsgSend();
                seqId++;//increase sequence id
            }
        }
    }
        
    /**
     * The service is not bound. It is configured through the static setters before it starts.
     */
    public IBinder onBind(Intent intent){
        return null;
    }
    
    /**
     *  Service create call back
     */
    public void onCreate(){
        writeLog("***************** New service session **************");
        int err = Status.OK;
        // The crash handler is installed per thread, so each worker's run() installs it first.
        setWriteCrashLog();
        
        //register the connectivity receiver
        registerConnReceiver();
        
        err = serviceInit();
        if(err != Status.OK){
            notifyError(err);
        }
        writeLog("Position client service start OK.");
        printLog("Position service start OK");
        // Starts the scan loop. Results only refresh apList until the session is established.
        wifiMgr.startScan();//start scan first time
        
        //record time for session statistics      
        posStartMillis = System.currentTimeMillis();
        startTimeStr = getCurTime();
        
        // The 60 s NACK grace period counts from service start until the first position arrives.
        lastPosMillis = System.currentTimeMillis();
    }
    
    /**
     *  Service destroy call back
     */
    public void onDestroy(){
        //release resources
        writeLog("Position client service destroyed.");
        printLog("onDestroy service");
        //remove GPS receivers
        if(gpsAutoSwitch){
            // GPS listeners are removed only if they were registered in serviceInit.
            locMgr.removeUpdates(this);
            locMgr.removeGpsStatusListener(this);       
        }
        if(wifiRcvr != null){
            unregisterReceiver(wifiRcvr);
            wifiRcvr = null;
        }
        unregStateReceiver();
        unregisterConnReceiver();
        // Ends the receive loop once its current receive returns.
        posRcvFlag = false;
        // The dispatcher address is cleared, so setServerParams must be called again before the
        // next start.
        dispIp = "";
        sessionFlag = false;
        if(svrSock != null){
            svrSock.close();//close UDP socket
        }
        //record stop time for traffic log if necessary
        endTimeStr = getCurTime();
        if(trafficLogFlag){
            writeTrafficLog();
        }
    }

    /**
     *  Call back for GPS location change
     *  In : Location format
     */
    public void onLocationChanged(Location location) {
        if(location != null){//copy it to history storage
            lastLoc = location;
            // This uses the same monotonic clock as the check in onGpsStatusChanged.
            lastLocMillis = SystemClock.elapsedRealtime();
            if(sessionFlag&&hasGpsFix){//Session established and gps is on
                gpsSendT = new GpsSendThread();
                gpsSendT.start();
            }
        }
    }

    /**
     *  Call back for GPS provider disabled
     */
    public void onProviderDisabled(String provider) {
        printLog("**************provider disabled.");
        locMgr.removeGpsStatusListener(this);
        // Without GPS, WifiReceiver must restart the scan loop itself, hence the scan.
        hasGpsFix = false;
        wifiMgr.startScan(); //switch to wifi
    }

    /**
     *  Call back for GPS provider enabled
     */
    public void onProviderEnabled(String provider) {
        printLog("**************provider enabled.");
        // hasGpsFix is set only by later status events, not here.
        locMgr.addGpsStatusListener(this);
    }

    /**
     * Call back for GPS status change
     * In : null
     * Out : null
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     *  Call back for GPS status change.
     *  If the GPS has no recent location, automatically fallback to Wifi.
     *  In : int GPS status 
     *  Out : null  
     */
    public void onGpsStatusChanged(int event) {
        switch (event) {  
        case GpsStatus.GPS_EVENT_FIRST_FIX://First GPS fix
            hasGpsFix = true;
            // Stops the receive loop. While GPS has a fix, WifiReceiver sends no reports and
            // GpsSendThread reports instead.
            posRcvFlag = false;
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS://satellite status update
            // A fix counts as live only if a location arrived in the last 3 s. lastLocMillis uses
            // the same elapsedRealtime clock, which does not jump when the wall clock is changed.
            if((SystemClock.elapsedRealtime() - lastLocMillis) < 3 * 1000) {
                printLog("**************waiting");
                hasGpsFix = true;
            } else {//not fixed, start scan
                // Scanning restarts only on the change from fix to no fix. WifiReceiver stops
                // rescanning while a fix is held.
                if(hasGpsFix) {
                    printLog("**************switch to wifi");
                    wifiMgr.startScan();
                }
                hasGpsFix = false;
            }
            break;
        default:
            break;
        }
    }
    
    
    //service related functions
    
    /**
     *  Service initialization including wifi scan service, GPS, network connectivity   
     *  In : null
     *  Out : null 
     */
    private int serviceInit(){
        writeLog("Position client service init...");
        printLog("serviceInit");
        int err = Status.OK;
        
        // get system service object
        if(gpsAutoSwitch){
            locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            //register GPS event Listener
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L, 0.0F, this);
            if(locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                locMgr.addGpsStatusListener(this);
            }
        }
      
        //init wifi manager
        wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
        //get local mac address
        String macAddr = getLocalMacAddress(wifiMgr);
        if(macAddr != null){
            // Both forms come from the MAC. The byte form goes into every outgoing message, and
            // the string form is compared with the hex string of incoming IDs.
            deviceID = Utils.md5(macAddr);
            deviceIDHex = Utils.md5Hex(macAddr);
        }else{
            err = Status.ERR_GET_DEVICE_ID;
        }
        
        //register wifiReceiver to receive scan result
        wifiRcvr = new WifiReceiver();
        registerReceiver(wifiRcvr, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        //register for wifi state change
        regStateReceiver();
        
        //init dispatcher
        dispInitT = new DispInitThread();
        // Dispatcher setup does blocking network I/O, so it runs on its own thread.
        dispInitT.start();
        
        return err;
    }
    
    /**
     *  Get local handset MAC address 
     *  In : WifiManager Object
     *  Out : String mac address
     */
    private String getLocalMacAddress(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
    }
     
    /**
     *  Send a measurement report with the scan results to the server
     * 
     *  In : List<ScanResult> WIFI scan results
     *  Out : null
     */
    private void rptMsgSend(List<ScanResult> apList){
        writeLog("Sending measurement report...");
        printLog("send measurement report. SeqID: " + Integer.toString(seqId));
      

        int apNum = apList.size();
        // sort scan results by signal strength, strongest first
        LevelComparator comparator = new LevelComparator();
        // Levels are negative dBm, so ascending absolute value puts the strongest first. The
        // truncation below then keeps the strongest APs. This sorts the caller's copy, not apList.
        Collections.sort(apList, comparator);
        //restrict AP number
        if(apNum > restrictAPNum){
            apNum = restrictAPNum;
        }
        // The AP count is one byte in the message, so at most 255 APs are sent whatever
        // restrictAPNum is.
        if(apNum > 255){
            apNum = 255;
        }
        // Body length is 16 ID bytes, 4 sequence bytes, 1 count byte, and 7 bytes per AP (6 MAC
        // bytes and 1 level byte). For example, 20 APs give 161 body bytes and a 166-byte packet.
        // The maximum of 1806 fits in a short.
        short msgBodyLen = (short)(MSG_MT_ID_LEN + MSG_SEQ_ID_LEN + 1 + apNum * 7);
        
        byte[] rptByte = new byte[MSG_HEADER_LEN + msgBodyLen + 2];
        
        rptByte[MSG_OFFSET_HEAD] = MSG_TYPE_REPORT;
        // The length goes big-endian into header bytes 1 and 2.
        rptByte[MSG_OFFSET_HEAD + 1] = (byte)((msgBodyLen & 0xff00) >> 8);
        rptByte[MSG_OFFSET_HEAD + 2] = (byte)(msgBodyLen & 0xff);
        System.arraycopy(deviceIDHex, 0, rptByte, MSG_OFFSET_BODY, MSG_MT_ID_LEN);
        byte[] seqByte = ByteBuffer.allocate(4).putInt(seqId).array();
        printLog("seq id array: " + Utils.byteArrayToHexString(seqByte, seqByte.length));
        System.arraycopy(seqByte, 0, rptByte, MSG_OFFSET_BODY + MSG_MT_ID_LEN,
                seqByte.length);
        rptByte[MSG_OFFSET_AP_NUM] = (byte)apNum;
        
        int offset = MSG_OFFSET_MEASUREMENT;
        for(int i = 0; i < apNum; i++){
            String bssid = apList.get(i).BSSID;
            if(bssid == null){//fake mac address
                bssid = FAKE_MAC;
            }
            String[] bssId = bssid.split(":");
            //push all the elements in the mac address
            for(int j = 0; j < bssId.length; j++){
                // Each hex pair of the MAC becomes one byte. For example, "a4" becomes 0xA4.
                rptByte[offset++] = (byte)(Integer.parseInt(bssId[j], 16) & 0xff);
            }
            // The level is a negative dBm value stored as a signed byte. For example, -67 is sent
            // as 0xBD.
            rptByte[offset++] = (byte)apList.get(i).level;
        }
        // The CRC is computed over the whole array while its last two bytes are still zero. It is
        // then written big-endian into those two bytes.
        int crc = Utils.getCrc(rptByte, rptByte.length);
        byte[] crcByte = ByteBuffer.allocate(2).putShort((short)crc).array();
        System.arraycopy(crcByte,0, rptByte, rptByte.length - 2, crcByte.length);
        
        printLog("^^^^^^" + Utils.byteArrayToHexString(rptByte,rptByte.length));
        
        //create UDP packet and send
        svrPack = new DatagramPacket(rptByte, rptByte.length,
                svrAddr, serverPort);
        try {
            svrSock.send(svrPack);
        } catch (IOException e) {
            e.printStackTrace();
        }    
        writeLog("Measurement report sent.");
                
        //record traffic stats
        incSendBytes(rptByte.length);
        // Only the first report starts the receive thread. Later reports rely on the running loop.
        if(posRcvFlag == false){
            //start position receiving thread
            posRcvFlag = true;
            posRcvT = new PosRcvThread();
            posRcvT.start();
        }
    }
    
    /**
     *  Initialization the connection to the dispatcher
     *  In : null
     *  Out : int error code 
     */
    private int dispInit(){
        writeLog("Initializing dispatcher");
        printLog("Initializing dispatcher");
        // connect to server
        int retry = 0;
        while(retry < MAX_CONNECT_RETRY){
            try {
                // check that the server is reachable
                SocketAddress sockaddr = new InetSocketAddress(dispIp, dispPort);
                Socket sock = new Socket();
                int timeoutMs = 2000;   // 2 seconds timeout
                
                // This is a probe connection with a 2 s limit that is closed at once. The real
                // socket below connects without that limit.
                sock.connect(sockaddr, timeoutMs);
                sock.close();
                // create socket
                dispSock = new Socket(dispIp, dispPort);
                // Reads block at most 60 s, after which readBytes returns null.
                dispSock.setSoTimeout(MSG_READ_TIMEOUT);
                printLog("Local IP:"+dispSock.getLocalAddress().toString());
                //create stream handlers
                dispOutStream = new DataOutputStream(dispSock.getOutputStream());
                dispInStream = new DataInputStream(dispSock.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                writeLog("Error connecting dispatcher, retrying...");
                retry++;
                continue;
            }
            //no exception occured, success
            writeLog("Dispatcher initialized.");
            return Status.OK;
        }
        //max retry number reached, fail
        return Status.ERR_CONN_SERVER;
    }
    
    /**
     *  Send the session init message that contains device ID and handset model
     *  In : null
     *  Out : int error code
     */
    private int sessionInitMsgSend(){
        writeLog("Initializing session...");
        // The buffer holds header, ID, one model-length byte and at most 31 model bytes.
        byte[] initByte = new byte[MSG_HEADER_LEN + MSG_MT_ID_LEN + MAX_MODEL_LEN];
        initByte[0] = MSG_TYPE_INIT;
        System.arraycopy(deviceIDHex, 0, initByte, MSG_OFFSET_BODY, MSG_MT_ID_LEN);
        
        String modelString = Build.MODEL;
        byte[] modelBytes = modelString.getBytes();
        // The model length goes at byte 19 (3 header bytes + 16 ID bytes), and the model text
        // follows from byte 20.
        initByte[19] = (byte)modelBytes.length;
        // For example, a 7-byte model name gives a body of 24 bytes, so 27 bytes plus the 2-byte
        // CRC are sent.
        int bodyLen = MSG_MT_ID_LEN + modelBytes.length + 1;
        initByte[1] = (byte)((bodyLen & 0xff00) >> 8);
        initByte[2] = (byte)(bodyLen & 0xff);
        System.arraycopy(modelBytes, 0, initByte, 20,modelBytes.length);
        
        printLog("initSession:" + Utils.byteArrayToHexString(initByte,initByte.length));
        
        // The CRC covers only the bytes actually sent, not the unused tail of the buffer.
        int crc = Utils.getCrc(initByte, MSG_HEADER_LEN+bodyLen);
        printLog("*******CRC:" + crc);
        
        try {
            //send string to TCP stream of dispatcher
            dispOutStream.write(initByte, 0, MSG_HEADER_LEN + bodyLen);
            // writeShort sends the CRC as two big-endian bytes.
            dispOutStream.writeShort(crc);
        } catch (IOException e) {
            e.printStackTrace();
            return Status.ERR_WRITE_SERVER;
        }
        incSendBytes(MSG_HEADER_LEN+bodyLen+2);
        writeLog("Session init msg sent.");
        return Status.OK;
    }
    
    /**
     *  Receiving the server's reply for session initialization.
     *  Deciding whether the service can be continued on connection failure 
     *  In : null
     *  Out : int error code
     */
    private int sessionEstabMsgRcv(){
        writeLog("Receiving session establish msg...");
        printLog("sessionEstabMsgRcv");
        int crcCalc = 0;
        int crcRecv = 0;
        byte[] posHeader=new byte[MSG_HEADER_LEN];
        byte[] posBody = null;
        
        try {
            //read message header
            posHeader = readBytes(dispInStream, MSG_HEADER_LEN);
            if(posHeader == null){//dispatcher not reachable
                return Status.ERR_READ_SERVER;
            }
            printLog("^^^EstbMsgHeader:"+Utils.byteArrayToHexString(posHeader,posHeader.length));
            incRcvBytes(MSG_HEADER_LEN);
            // Only the low byte of the length is compared, because an established body is 6 bytes:
            // 4 for the IP and 2 for the port.
            if(posHeader[MSG_OFFSET_HEAD]==MSG_TYPE_ESTABLISHED&&posHeader[MSG_OFFSET_HEAD+2]==MSG_LEN_ESTABLISHED){
                //success, read message body 6 bytes
                posBody = readBytes(dispInStream, MSG_LEN_ESTABLISHED);
                if(posBody==null){//dispatcher not reachable
                    return Status.ERR_READ_SERVER;
                }
                printLog("EstbBody:"+Utils.byteArrayToHexString(posBody,posBody.length));
                
                // readShort is signed, so it is masked to 0..65535 to compare with the computed
                // CRC.
                crcRecv = dispInStream.readShort()&0xffff;
                byte[] msg = Utils.connectByteArray(posHeader,posBody);
                crcCalc = Utils.getCrc(msg,msg.length);
                printLog("Estb crc read:"+(crcRecv)+", "+"crc calculated:"+(crcCalc));
                incRcvBytes(MSG_LEN_ESTABLISHED+2);
                
                if(crcRecv != crcCalc){
                    return Status.ERR_CRC;
                }
                //byte 0~3 IP address
                StringBuffer svrIp = new StringBuffer();
                for(int i=0; i<4; i++){
                    int val = posBody[i] & 0xff;
                    svrIp.append(Integer.toString(val));
                    if(i < 3){
                        svrIp.append(".");
                    }
                }
                serverIp = svrIp.toString();
                printLog("ServerIP: " + serverIp);
            
                //byte 4~5 port
                int val = posBody[4] & 0xff;
                // The port is big-endian. For example, 1F 90 gives 8080.
                serverPort = (val << 8) + (posBody[5] & 0xff);
                printLog("server port: " + Integer.toString(serverPort));
            }else if(posHeader[MSG_OFFSET_HEAD] == MSG_TYPE_NACK && posHeader[MSG_OFFSET_HEAD + 2] == MSG_LEN_NACK){
                //NACK message: Invalid request
                posBody = readBytes(dispInStream, MSG_LEN_NACK);
                if(posBody == null){//dispatcher not reachable
                    return Status.ERR_READ_SERVER;
                }
                crcRecv = dispInStream.readShort() & 0xffff;
                byte[] msg = Utils.connectByteArray(posHeader, posBody);
                crcCalc = Utils.getCrc(msg, msg.length);
                printLog("Estb crc read:"+(crcRecv)+"crc calculated:"+(crcCalc));
                incRcvBytes(MSG_LEN_NACK+2);
                if(crcRecv != crcCalc){
                    return Status.ERR_CRC;
                }
                // A NACK addressed to this device returns its own error. Its 17-byte body is the
                // 16-byte ID plus 1 error code.
                if(Utils.byteArrayToHexString(posBody,MSG_MT_ID_LEN).equals(deviceID)) {
                    int errNo = posBody[MSG_MT_ID_LEN];
                    printLog("NACK:" + errNo);
                    // Maps the NACK code to a service error: 1 to 10, 2 to 11, 3 to 12, anything
                    // else to 13.
                    switch(errNo){
                    case 1:
                        errNo = Status.ERR_SERVER_OVERLOAD;
                        break;
                    case 2:
                        errNo = Status.ERR_SERVER_DOWN;
                        break;
                    case 3:
                        errNo = Status.ERR_POSITION_FAIL;
                        break;
                    default:
                        errNo = Status.UNKNOWN_SERVER_ERR;
                        break;
                    }
                    return errNo;
                }
                // A NACK for another device leaves this one without a server.
                return Status.ERR_WRONG_DEVICE;
            }else{
                return Status.UNKNOWN_SERVER_ERR;
            }
            
        }catch (IOException e) {
            e.printStackTrace();
            return Status.ERR_READ_SERVER;
        }
        writeLog("Session established.");
        // The ack also closes the TCP socket. All later traffic uses the UDP server socket.
        ackMsgSend();//acknowledge session established to dispatcher
        return Status.OK;
    }
    
    /**
     *  Initialize the UDP connection to Positioning server. 
     *  In : null
     *  Out : int error code
     */
    private int svrComInit(){
        writeLog("Initializing connection with position server...");
        printLog("svrComInit");
        int retry = 0;
        while(retry < MAX_CONNECT_RETRY){
            try {
                // The socket is unconnected, and each packet carries its own destination. Reads
                // time out after 60 s.
                svrSock = new DatagramSocket();
                svrSock.setSoTimeout(MSG_READ_TIMEOUT);
                // A dotted IPv4 literal is parsed without a DNS lookup.
                svrAddr = InetAddress.getByName(serverIp);
                return Status.OK;
            } catch (IOException e) {
                writeLog("Error connecting position server, retrying...");
                retry ++;
                e.printStackTrace();
            }
        }                           
        //max retry number reached, fail
        return Status.ERR_CONN_SERVER;
    }
    
    /**
     *  Notify error to the listeners and quit. 
     *  In : int error code
     *  Out : null
     */
    private void notifyError(int err){
        writeLog("Error:" + err);
        // Without a position listener the error is only logged and the service keeps running.
        if(posListener!=null){//deliver error code to the application
            posListener.onError(err);
            //	destroy receiver
            if(wifiRcvr != null){
                unregisterReceiver(wifiRcvr);
                wifiRcvr = null;
            }
            // The ack closes the dispatcher socket; a session that fails before it closes it here.
            if(dispSock != null){
                try {
                    dispSock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // stopSelf leads to onDestroy, which releases the remaining receivers and the UDP
            // socket.
            stopSelf();
        }
    }
    
    /**
     *  Read specified number of bytes from input stream
     *  In : InputStream, int read byte number
     *  Out : byte[] read data.
     */
    private byte[] readBytes(InputStream inStream,int len){
        // Blocks until exactly len bytes have arrived. It returns null on any IOException, read
        // timeout included.
        byte[] message = new byte[len];
        int r = 0;
        while(r < len){//read all the necessary byte from the stream
            try {
                int l = inStream.read(message,r,len-r);
                if(l == -1){
                    printLog("Read bytes error");
                }
                r += l;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                return null;
            }
        }
        return message;
    }
    
    /**
     *  Send acknowledgement to the dispatcher after session is established.
     *  In : null
     *  Out : null
     */
    private void ackMsgSend(){
        byte[] ackByte = new byte[MSG_HEADER_LEN+MSG_LEN_ACK];
        ackByte[0] = MSG_TYPE_ACK;
        ackByte[1] = 0x00;
        // A 16-byte body fits in the low length byte, so the high byte stays zero.
        ackByte[2] = MSG_LEN_ACK;
        System.arraycopy(deviceIDHex, 0, ackByte, MSG_OFFSET_BODY, MSG_MT_ID_LEN);
        
        printLog("Acknowledge to server:" + Utils.byteArrayToHexString(ackByte,ackByte.length));
        
        //write out and calculate CRC
        int crc = Utils.getCrc(ackByte,ackByte.length);
        try {
            dispOutStream.write(ackByte, 0, ackByte.length);
            dispOutStream.writeShort(crc);
            dispSock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeLog("Ack to server.");
        //stat
        incSendBytes(ackByte.length+2);
    }
     
    /**
     *  Receive location fix from server periodically
     *  In : null 
     *  Out : int error code
     */    
    private int posMsgRcv(){
        writeLog("Start receiving position msg");
        printLog("posMsgRcv*********");
        byte[] posBuffer = new byte[MAX_POS_BUFFER_SIZE];
        byte[] posBody = null;
        byte[] posData = null;
        DatagramPacket posPack = null;
        //receive data using UDP
        try {
            posPack = new DatagramPacket(posBuffer,posBuffer.length);
            svrSock.receive(posPack);//block until position msg is received
            // getData returns the whole 512-byte buffer, so bounds come from posPack.getLength().
            posData = posPack.getData();
            printLog("^^^^^^^^" + Utils.byteArrayToHexString(posData, posData.length));

            incRcvBytes(MSG_HEADER_LEN);
            if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_POSITION){//position msg
                posBody = new byte[MAX_POS_MSG_LEN];
                // Only the low length byte is read, and as a signed byte, so a body of 128 bytes
                // or more comes out negative and is rejected below. For example, 0x30 gives 48
                // body bytes, which needs a packet of at least 3 + 48 + 2 = 53 bytes.
                int bodyLen = posData[MSG_OFFSET_LEN+1];
                
                // The BID length sits at body offset 44, which is absolute byte 47 of the packet.
                int bidLen = posData[MSG_OFFSET_BODY + MSG_OFFSET_BID_LEN];
                // Checks that the datagram really holds header, body and CRC before anything is
                // copied or read. Also checks that the BID fits in posBody.
                if(bodyLen < 0 || MSG_HEADER_LEN + bodyLen + 2 > posPack.getLength()
                        || bidLen < 0 || MSG_OFFSET_BID + bidLen > posBody.length){
                    return Status.ERR_CRC;
                }
                incRcvBytes(bodyLen+2);
                
                posState = ServiceState.POS_REQUESTED;
                if(stateListener!=null){
                    stateListener.onStateChanged(posState);
                }
                System.arraycopy(posData,MSG_OFFSET_BODY,posBody,0,bodyLen);
                printLog(Utils.byteArrayToHexString(posBody, bodyLen));
                // The CRC follows the body big-endian and covers header plus body.
                int crcRcv = ((posData[MSG_OFFSET_BODY+bodyLen]&0xff)<<8)+(posData[MSG_OFFSET_BODY+bodyLen+1]&0xff);
                int crcCalc = Utils.getCrc(posData, MSG_HEADER_LEN+bodyLen);
                printLog("CRC read:"+crcRcv+" CRC CALC:"+crcCalc);
                if(crcRcv != crcCalc){
                    return Status.ERR_CRC;
                }
                if(!deviceID.equals(Utils.byteArrayToHexString(posBody,MSG_MT_ID_LEN))){//not for this
                    return Status.ERR_WRONG_DEVICE;
                }
                //check sequence ID
                int curSeqId = Utils.byteArrayToInt(posBody, MSG_MT_ID_LEN);
                // IDs below the last accepted one are stale and return 15, which the receive loop
                // ignores. An equal ID is accepted. oldSeqId starts at -1, so the first ID is
                // always taken.
                if(curSeqId < oldSeqId){
                    return Status.ERR_SEQ_ID;
                }else{
                    oldSeqId = curSeqId;
                }
                
                Position pos = new Position(Utils.parseRelativeCoord(
                        posBody, MSG_OFFSET_POSITION_REL_X), Utils.parseRelativeCoord(
                                posBody, MSG_OFFSET_POSITION_REL_Y), Utils.parseRelativeCoord(
                                        posBody, MSG_OFFSET_POSITION_REL_Z));
                String strBID = Utils.bytesToString(posBody, MSG_OFFSET_BID,bidLen);
                
                writeLog("Position received. X:" + pos.x + ", Y:" + pos.y);
                printLog("Position received. X:" + pos.x + ", Y:" + pos.y);
                
                //invoke positionlistener
                posListener.onPositionReceived(pos, strBID);
                //stop positioning until the interval has passed
                scanFlag = false;
                lastPosMillis = System.currentTimeMillis();
                
                // The interval is counted from the start of this positioning round, not from now.
                // For example, an interval of 5000 ms with a fix that took 1200 ms gives 3800 ms
                // of sleep. A fix slower than the interval gives zero or less, and the next scan
                // starts at once, with the next round counted from then.
                sleepTime = (int) (posInterval - (lastPosMillis - posStartMillis));
                //start a new thread to sleep for positioning interval
                Thread sleepThread = new Thread(){
                    public void run(){
                        // delay for interval
                        writeLog("Sleeping for position interval...");
                        try {
                            sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeLog("Wake up and start scan again.");
                        scanFlag = true;
                        wifiMgr.startScan();
                        posStartMillis = System.currentTimeMillis();
                        sleepTime = 0;
                    }
                };
                
                if(sleepTime > 0){
                    sleepThread.start();
                }else{
                    sleepTime = 0;
                    scanFlag = true;
                    writeLog("Starting new scan without sleep.");
                    wifiMgr.startScan();
                    posStartMillis = System.currentTimeMillis();
                }
            }else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_ALARM){
                int msgLen = posData[MSG_OFFSET_LEN + 1];
                // The alarm text is the whole body, so its length is bounded by the received
                // packet first.
                if(msgLen < 0 || MSG_HEADER_LEN + msgLen + 2 > posPack.getLength()){
                    return Status.ERR_CRC;
                }
                incRcvBytes(msgLen + 2);
                int crcRcv = ((posData[MSG_OFFSET_BODY + msgLen] & 0xff) << 8) + (posData[MSG_OFFSET_BODY + msgLen + 1] & 0xff);
                int crcCalc = Utils.getCrc(posData, MSG_HEADER_LEN + msgLen);
                if(crcRcv != crcCalc){
                    return Status.ERR_CRC;
                }
                String msgString = Utils.bytesToString(posData, MSG_OFFSET_BODY, msgLen);
                writeLog("Geo-fencing alarm received:" + msgString);
                //send alarm to pos listener
                posListener.onAlarm(msgString);
            }else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_NACK && posData[MSG_OFFSET_HEAD + 2] == MSG_LEN_NACK){
                posBody = new byte[MSG_LEN_NACK];
                incRcvBytes(MSG_LEN_NACK + 2);
                System.arraycopy(posData,MSG_OFFSET_BODY,posBody,0,MSG_LEN_NACK);
                printLog(Utils.byteArrayToHexString(posBody, posBody.length));
                int crcRcv=((posData[MSG_OFFSET_BODY+MSG_LEN_NACK]&0xff)<<8)+(posData[MSG_OFFSET_BODY+MSG_LEN_NACK+1]&0xff);
                int crcCalc=Utils.getCrc(posData, MSG_HEADER_LEN+MSG_LEN_NACK);
                printLog("CRC read:"+(crcRcv)+" CRC CALC:"+(crcCalc));
                if(crcRcv != crcCalc){
                    return Status.ERR_CRC;
                }
                //check tracking id
                if(!deviceID.equals(Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN))){
                    return Status.ERR_WRONG_DEVICE;
                }
                int errNo = posBody[MSG_MT_ID_LEN];
                printLog( "NACK:"+errNo);
                
                switch(errNo){
                case 1:
                    errNo = Status.ERR_SERVER_OVERLOAD;
                    break;
                case 2:
                    errNo = Status.ERR_SERVER_DOWN;
                    break;
                case 3:
                    errNo = Status.ERR_POSITION_FAIL;
                    break;
                default:
                    errNo = Status.UNKNOWN_SERVER_ERR;
                    break;
                }
                return errNo;
            }else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_TERMINATE && posData[MSG_OFFSET_HEAD + 2] == MSG_LEN_TERMINATE){//termination message
                incRcvBytes(MSG_LEN_TERMINATE + 2);
                posBody = new byte[MSG_LEN_TERMINATE];
                System.arraycopy(posData,MSG_OFFSET_BODY,posBody,0,MSG_LEN_TERMINATE);
                printLog(Utils.byteArrayToHexString(posBody, posBody.length));
                //check CRC
                int crcRcv = ((posData[MSG_LEN_TERMINATE + MSG_OFFSET_BODY] & 0xff) << 8) + (posData[MSG_OFFSET_BODY + MSG_LEN_TERMINATE + 1] & 0xff);
                int crcCalc = Utils.getCrc(posData, MSG_HEADER_LEN + MSG_LEN_TERMINATE);
                printLog("CRC read:"+(crcRcv)+" CRC CALC:"+(crcCalc));
                if(crcRcv != crcCalc){
                    return Status.ERR_CRC;
                }
                //check tracking id
                if(!deviceID.equals(Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN))){
                    return Status.ERR_WRONG_DEVICE;
                }
                
                //stop positioning
                return Status.ERR_TERMINATED_BY_SERVER;
            }    
        } catch (SocketTimeoutException e){
            //Socket read timeout
            e.printStackTrace();
            // When no GPS fix is held, a 60 s silence from the server ends the service. With a
            // fix, it falls through and returns 0.
            if(!hasGpsFix){ //timeout is only ignored while GPS has a fix
                return Status.ERR_CONN_SERVER;
            }
        }catch (IOException e) {
            e.printStackTrace();
            return Status.ERR_CONN_SERVER;
        }
        printLog("position rpt processed!!!!");
        return Status.OK;
    }
    
    /**
     *  Send GPS report to server
     *  In : GPS result
     *  Out : null
     */
    private void gpsMsgSend(){
        // device id, sequence id and three 5-byte BCD coordinates
        short msgBodyLen = (short)(MSG_MT_ID_LEN + MSG_SEQ_ID_LEN + 3 * 5);
        
        // set GPS message header
        byte[] gpsBytes = new byte[MSG_HEADER_LEN + msgBodyLen + 2];
        gpsBytes[MSG_OFFSET_HEAD] = MSG_TYPE_MOBILE_POSITION;
        gpsBytes[MSG_OFFSET_HEAD + 1] = (byte)((msgBodyLen & 0xff00) >> 8);
        gpsBytes[MSG_OFFSET_HEAD + 2] = (byte)(msgBodyLen & 0xff);
        System.arraycopy(deviceIDHex, 0, gpsBytes, MSG_OFFSET_BODY, MSG_MT_ID_LEN);
        byte[] seqByte = ByteBuffer.allocate(4).putInt(seqId).array();
        printLog("seq id array: " + Utils.byteArrayToHexString(seqByte, seqByte.length));
        // The destination offset works out to body offset 16, the same place as in a report.
        System.arraycopy(seqByte, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN - seqByte.length,
                seqByte.length);
        
        //encode longitude
        byte[] lonBytes = ByteBuffer.allocate(5)
                .put(Utils.encodeBCD(lastLoc.getLongitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
        printLog("*********Longitude array: " + Utils.byteArrayToHexString(lonBytes, lonBytes.length)
                + ", " + lastLoc.getLongitude());
        System.arraycopy(lonBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN, 
                lonBytes.length);
        
        //encode latitude
        byte[] latBytes = ByteBuffer.allocate(5)
                .put(Utils.encodeBCD(lastLoc.getLatitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
        printLog("*********Latitude array: " + Utils.byteArrayToHexString(latBytes, latBytes.length) 
                + ", " + lastLoc.getLatitude());
        System.arraycopy(latBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN 
                + lonBytes.length, latBytes.length);
        
        //encode altitude
        byte[] altBytes = ByteBuffer.allocate(5)
                .put(Utils.encodeBCD(lastLoc.getAltitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
        printLog("*********Altitude array: " + Utils.byteArrayToHexString(altBytes, altBytes.length)
        + ", " + lastLoc.getAltitude());
        System.arraycopy(altBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN
                + lonBytes.length + latBytes.length, altBytes.length);
        
        //checksum
        int crc = Utils.getCrc(gpsBytes,gpsBytes.length);
        byte[] crcByte = ByteBuffer.allocate(2).putShort((short)crc).array();
        System.arraycopy(crcByte,0, gpsBytes, gpsBytes.length - 2, crcByte.length);
        printLog(Utils.byteArrayToHexString(gpsBytes,gpsBytes.length));
        
        //create UDP packet and send
        svrPack = new DatagramPacket(gpsBytes, gpsBytes.length,
                svrAddr, serverPort);
        try {
            svrSock.send(svrPack);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //stat
        incSendBytes(gpsBytes.length);
    }
    
    private void regStateReceiver(){
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        stateRcvr = new WifiStateReceiver();
        registerReceiver(stateRcvr, filter);
    }
    
    private void unregStateReceiver(){
        unregisterReceiver(stateRcvr);
    }
    
    private void registerConnReceiver(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connRcvr = new ConnBroadcastReceiver();
        registerReceiver(connRcvr,filter);
    }
   
    private void unregisterConnReceiver(){
        unregisterReceiver(connRcvr);
    }
    
    /**
     *  Set crash writer into the thread
     */
    private void setWriteCrashLog(){
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    PrintWriter pw = new PrintWriter(new FileWriter(Environment
                            .getExternalStorageDirectory()
                            + "/position_crash.log", true));
                    pw.append("==========" + getCurTime() + "===========\r\n");
                    pw.append("------ Device ------\r\n");
                    pw.append("Brand: ");
                    pw.append(Build.BRAND + "\r\n");
                    pw.append("Device: ");
                    pw.append(Build.DEVICE + "\r\n");
                    pw.append("Model: ");
                    pw.append(Build.MODEL + "\r\n");
                    pw.append("Id: ");
                    pw.append(Build.ID + "\r\n");
                    pw.append("Product: ");
                    pw.append(Build.PRODUCT + "\r\n");
                    pw.append("----- Firmware -----\r\n");
                    pw.append("SDK: ");
                    pw.append(Build.VERSION.SDK + "\r\n");
                    pw.append("Release: ");
                    pw.append(Build.VERSION.RELEASE + "\r\n");
                    pw.append("Incremental: ");
                    pw.append(Build.VERSION.INCREMENTAL + "\r\n\r\n");
                    
                    ex.printStackTrace(pw);
                    pw.flush();
                    pw.close();
                    
                    // After the crash is logged, the listener is told and the service stops.
                    notifyError(Status.ERR_CRASH);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    
    /**
     * Increase total sent traffic with number of byte for sending on the socket
     * @param byteNum   //the number of byte to send
     */
    private void incSendBytes(int byteNum){
        totalSendBytes += byteNum;
        if(trafficListener != null){//inform the high level listener of the traffic change
            trafficListener.onSentChanged(totalSendBytes);
        }
    }
    
    /**
     * Increase total received traffic with number of byte for receiving on the socket
     * @param byteNum   //the number of byte to receive
     */
    private void incRcvBytes(int byteNum){
        totalRcvBytes += byteNum;
        if(trafficListener != null){//inform the high level listener of the traffic change
            trafficListener.onReceivedChanged(totalRcvBytes);
        }
    }
    
    /**
    * write a line of text to the external storage
    * @param logLine   //the string to write
    */
    private void writeLog(String logLine){
        if(!runningLogFlag){
            return;
        }
        File logFile=new File(Environment.getExternalStorageDirectory(),RUNNING_LOG_FILE);
        try {
            // The file is opened in append mode for each line. Nothing is written while the
            // running log is off.
            FileOutputStream outputStream = new FileOutputStream(logFile, true);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(getCurTime() + ": " + logLine + "\n");
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * record statistics to external storage for one session when a Position application is exited.
     */
    private void writeTrafficLog(){
        File logFile=new File(Environment.getExternalStorageDirectory(),TRAFFIC_LOG_FILE);
        try {
            FileOutputStream outStream = new FileOutputStream(logFile,true);
            OutputStreamWriter writer = new OutputStreamWriter(outStream);
            writer.write("\nPositioning session start at:" + startTimeStr + "\n" +
                    "Total sent:" + totalSendBytes + " Bytes" + "\n" +
                    "Total received:" + totalRcvBytes + " Bytes" + "\n" +
                    "Positioning session end at:" + endTimeStr + "\n");
            writer.flush();
            writer.close();
            // Cleared so a repeated write cannot reuse this session's times.
            startTimeStr = "";
            endTimeStr = "";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * get current time stamp
     * @return String the format of time stamp is year-month-day hour:minute:second
     */
    private String getCurTime(){
        Calendar cal = Calendar.getInstance();
        // Fields are not zero-padded; 9:05:03 prints as 9:5:3.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) +
                "-" + cal.get(Calendar.DATE) + " " + cal.get(Calendar.HOUR_OF_DAY)
                +":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND);
    }
    
    /**
     *Custom Comparator used for sorting WIFI scan result list.
     */
    private class LevelComparator implements Comparator<ScanResult>{
        public int compare(ScanResult left, ScanResult right)
        {
            return Math.abs(left.level) - Math.abs(right.level);
        }
    }
    
    /**
     * Print the message to the console as info level. 
     * @param logString //the string to be printed in logcat
     */
    private void printLog(String logString){
        if(!WifiPositionManager.debug){
            return;//avoid unnecessary string operation
        }
        Log.i(TAG,logString);
    }
    //************************
    //  Input parameter setters
    //************************
    /**
     * Set listener for update to the service state, which will be fired when the service state changes.
     * @param listener ServiceStateListener
     */
    protected static void setServiceStateListener(ServiceStateListener listener){
        stateListener = listener;
    }
    
    /**
     * Set listener for update to the data traffic, which will be fired when data are sent or received.
     * @param listener DataTrafficListener
     */
    protected static void setDataTrafficListener(DataTrafficListener listener){
        trafficListener = listener;
    }
    
    /**
     * Set listener for Positioning result, which will be fired when the position information is received from the server.
     * @param listener PositionListener
     */
    protected static void setPositionListener(PositionListener listener){
        posListener = listener;
    }
    
    /**
     * Set custom setting of the server parameters.
     * @param ip server ip
     * @param port server port
     */
    protected static void setServerParams(String ip, int port){
        // Read by the dispatcher thread when the service starts, so this must be set beforehand.
        dispIp = ip;
        dispPort = port;
    }
    
    /**
     * Get the reference of positionListener.
     * @return positionListener
     */
    protected static PositionListener getPositionListener(){
        return posListener;
    }
    
    /**
     * Get the server ip 
     * @return dispatcher ip addr
     */
    protected static String getServerIp(){
        return dispIp;
    }
    
    /**
     * Get the server port 
     * @return dispatcher port
     */
    protected static int getServerPort(){
        return dispPort;
    }
    
    /**
     * Set the interval in milliseconds between two positioning
     * The default value is 0
     * @param interval  positioning interval in milliseconds
     */
    protected static void setPositionInterval(int interval){
        // The interval runs from the start of a positioning round, not from receipt of the fix.
        posInterval = interval;
    }
    
    /**
     * Set the traffic log file enabled
     * The default value is disabled
     * @param enable  true: enabled the file, false: disabled
     */
    protected static void setKeepTrafficLog(boolean enable){
        trafficLogFlag = enable;
    }
    
    /**
     * Set the running log file enabled
     * The default value is disabled
     * @param enable  true: enabled the file, false: disabled
     */
    protected static void setKeepRunningLog(boolean enable){
        runningLogFlag = enable;
    }
    
    /**
     * Get the data traffic sent total, which shall be equal to totalSendBytes
     * @return totalSendBytes   //total data traffic sent
     */
    protected int getSendBytes(){
        return totalSendBytes;
    }
    
    /**
     * Get the data traffic received total, which shall be equal to totalRcvBytes
     * @return totalRcvBytes  //total data traffic received
     */
    protected int getRcvBytes(){
        return totalRcvBytes;
    }
    
    /**
     * Set the number of APs' measurements to be sent to the server.
     * The default value is 20
     * @param num  number of AP measurements
     */
    protected static void setRestrictAPNum(int num){
        // Values above 255 are capped when the report is built.
        restrictAPNum = num;
    }
    
    /**
     * Enable smooth process of the scan results.
     * When enabled, new scan results are averaged with the previous ones.
     * The default is disabled
     * @param enable  true: enabled, false: disabled
     */
    protected static void enableSmoothProc(boolean enable){
        // Takes effect on the next scan result.
        smoothFlag = enable;
    }
}
