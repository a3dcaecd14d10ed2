/*
 * Stand-in for the dispatcher (TCP) and the position server (UDP) that PositionService talks to,
 * written from the client's side of the protocol so that the library can be tried on this machine.
 * It is not the real server: it positions a phone at the signal-weighted centroid of the known APs
 * of a small radio map, and raises a fence's alarm when a phone enters it. It listens on 127.0.0.1
 * only and announces 127.0.0.1 as the position server.
 *
 * Start: java stubs/PositionServer.java [dispatcher port, default 9000]
 *        [position server port, default 9001] [radio map, default stubs/radiomap.txt]
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PositionServer {
    private static final int MSG_TYPE_INIT = 1;
    private static final int MSG_TYPE_ESTABLISHED = 2;
    private static final int MSG_TYPE_REPORT = 3;
    private static final int MSG_TYPE_POSITION = 4;
    private static final int MSG_TYPE_TERMINATE = 5;
    private static final int MSG_TYPE_ACK = 6;
    private static final int MSG_TYPE_NACK = 7;
    private static final int MSG_TYPE_ALARM = 12;
    private static final int NACK_POSITION_FAIL = 3;
    private static final int ID_LEN = 16;
    // the client reads a body length's low byte as a signed byte
    private static final int MAX_BODY_LEN = 127;
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final int[] CRC_TABLE = new int[256];

    static {
        // the reflected CRC-16 (polynomial 0xA001) that Utils.getCrc computes by its table
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            }
            CRC_TABLE[i] = c;
        }
    }

    /** An access point of the radio map. */
    private static class Ap {
        double x, y, z;
        String building;
    }

    /** A rectangle whose entry raises an alarm. */
    private static class Fence {
        double x1, y1, x2, y2;
        String text;

        boolean contains(double[] p) {
            return p != null && p[0] >= Math.min(x1, x2) && p[0] <= Math.max(x1, x2)
                    && p[1] >= Math.min(y1, y2) && p[1] <= Math.max(y1, y2);
        }
    }

    private final Map<String, Ap> aps = new HashMap<>();
    private final List<Fence> fences = new ArrayList<>();
    // by device id: its last address, and its last computed position
    private final Map<String, SocketAddress> devices = new ConcurrentHashMap<>();
    private final Map<String, double[]> lastPositions = new ConcurrentHashMap<>();
    private final int serverPort;
    private DatagramSocket udp;

    private PositionServer(int serverPort, String radioMap) throws IOException {
        this.serverPort = serverPort;
        for (String line : Files.readAllLines(Paths.get(radioMap), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+", 6);
            if (f[0].equals("ap") && f.length == 6) {
                Ap ap = new Ap();
                ap.x = Double.parseDouble(f[2]);
                ap.y = Double.parseDouble(f[3]);
                ap.z = Double.parseDouble(f[4]);
                ap.building = f[5];
                aps.put(f[1].toLowerCase(), ap);
            } else if (f[0].equals("fence") && f.length == 6) {
                Fence fence = new Fence();
                fence.x1 = Double.parseDouble(f[1]);
                fence.y1 = Double.parseDouble(f[2]);
                fence.x2 = Double.parseDouble(f[3]);
                fence.y2 = Double.parseDouble(f[4]);
                fence.text = f[5];
                fences.add(fence);
            } else if (!f[0].isEmpty()) {
                System.out.println("radio map: line ignored: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int dispPort = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        int svrPort = args.length > 1 ? Integer.parseInt(args[1]) : 9001;
        String map = args.length > 2 ? args[2] : "stubs/radiomap.txt";
        PositionServer server = new PositionServer(svrPort, map);
        InetAddress lo = InetAddress.getByAddress(LOOPBACK);
        server.udp = new DatagramSocket(new InetSocketAddress(lo, svrPort));
        ServerSocket tcp = new ServerSocket(dispPort, 50, lo);
        Runtime.getRuntime().addShutdownHook(new Thread(server::terminateAll));
        System.out.println("dispatcher on 127.0.0.1:" + dispPort + " (TCP), position server on 127.0.0.1:"
                + svrPort + " (UDP), " + server.aps.size() + " APs and " + server.fences.size()
                + " fences from " + map);
        Thread dispatcher = new Thread(() -> {
            while (true) {
                try {
                    Socket sock = tcp.accept();
                    new Thread(() -> server.dispatch(sock)).start();
                } catch (IOException e) {
                    System.out.println("dispatcher: " + e);
                }
            }
        });
        dispatcher.setDaemon(true);
        dispatcher.start();
        server.serve();
    }

    /** One dispatcher connection: INIT, answered by ESTABLISHED, then the client's ACK. */
    private void dispatch(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] init = readMessage(in);
            if (init == null) {
                return; // the client's probe connection, or a bad CRC
            }
            String id = hex(init, 3, ID_LEN);
            if (init[0] != MSG_TYPE_INIT || init.length < 3 + ID_LEN + 1 + 2) {
                System.out.println("dispatcher: type " + init[0] + " from " + id + ": ignored");
                return;
            }
            String model = new String(init, 3 + ID_LEN + 1, init[3 + ID_LEN] & 0xff, StandardCharsets.UTF_8);
            byte[] body = ByteBuffer.allocate(6).put(LOOPBACK).putShort((short)serverPort).array();
            out.write(message(MSG_TYPE_ESTABLISHED, body));
            out.flush();
            System.out.println("dispatcher: INIT from " + id + " (" + model + "): ESTABLISHED 127.0.0.1:" + serverPort);
            byte[] ack = readMessage(in);
            if (ack != null) {
                System.out.println("dispatcher: " + (ack[0] == MSG_TYPE_ACK ? "ACK" : "type " + ack[0])
                        + " from " + hex(ack, 3, ID_LEN) + ": closed");
            }
        } catch (IOException e) {
            System.out.println("dispatcher: " + e);
        }
    }

    /** Reads one message, header to CRC; null at the end of the stream or for a bad CRC. */
    private static byte[] readMessage(DataInputStream in) throws IOException {
        byte[] msg;
        try {
            int type = in.readUnsignedByte();
            int len = in.readUnsignedShort();
            msg = new byte[3 + len + 2];
            msg[0] = (byte)type;
            msg[1] = (byte)(len >> 8);
            msg[2] = (byte)len;
            in.readFully(msg, 3, len + 2);
        } catch (EOFException e) {
            return null;
        }
        int crc = ((msg[msg.length - 2] & 0xff) << 8) | (msg[msg.length - 1] & 0xff);
        if (crc != crc(msg, msg.length - 2)) {
            System.out.println("dispatcher: type " + msg[0] + ": bad CRC, dropped");
            return null;
        }
        return msg;
    }

    /** The position server: answers each REPORT with POSITION (and ALARM) or NACK. */
    private void serve() throws IOException {
        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            udp.receive(pack);
            int n = pack.getLength();
            int len = n >= 3 ? ((buf[1] & 0xff) << 8) | (buf[2] & 0xff) : -1;
            if (len < 0 || n != 3 + len + 2) {
                System.out.println("server: " + n + " bytes from " + pack.getSocketAddress() + ": malformed, dropped");
                continue;
            }
            int crcRcv = ((buf[n - 2] & 0xff) << 8) | (buf[n - 1] & 0xff);
            // the client computes a REPORT's CRC over the whole packet while its CRC bytes are zero
            byte[] msg = new byte[n];
            System.arraycopy(buf, 0, msg, 0, n - 2);
            int crcCalc = buf[0] == MSG_TYPE_REPORT ? crc(msg, n) : crc(msg, n - 2);
            if (crcRcv != crcCalc) {
                System.out.println("server: type " + buf[0] + ": bad CRC, dropped");
                continue;
            }
            if (buf[0] != MSG_TYPE_REPORT || len < ID_LEN + 5) {
                System.out.println("server: type " + buf[0] + " from " + hex(buf, 3, ID_LEN) + ": ignored");
                continue;
            }
            report(msg, pack.getSocketAddress());
        }
    }

    private void report(byte[] msg, SocketAddress from) throws IOException {
        byte[] id = new byte[ID_LEN];
        System.arraycopy(msg, 3, id, 0, ID_LEN);
        String idHex = hex(id, 0, ID_LEN);
        int seq = ByteBuffer.wrap(msg, 3 + ID_LEN, 4).getInt();
        int count = Math.min(msg[3 + ID_LEN + 4] & 0xff, (msg.length - 3 - ID_LEN - 5 - 2) / 7);
        devices.put(idHex, from);
        double sx = 0, sy = 0, sz = 0, sw = 0;
        int known = 0;
        int strongest = Integer.MIN_VALUE;
        String building = "";
        for (int i = 0; i < count; i++) {
            int off = 3 + ID_LEN + 5 + i * 7;
            StringBuilder mac = new StringBuilder();
            for (int j = 0; j < 6; j++) {
                mac.append(j > 0 ? ":" : "").append(String.format("%02x", msg[off + j] & 0xff));
            }
            int dbm = msg[off + 6];
            Ap ap = aps.get(mac.toString());
            if (ap == null) {
                continue;
            }
            // a stronger signal weighs more: -40 dBm weighs 60, -90 dBm weighs 10
            double w = Math.max(1, 100 + dbm);
            sx += w * ap.x;
            sy += w * ap.y;
            sz += w * ap.z;
            sw += w;
            known++;
            if (dbm > strongest) {
                strongest = dbm;
                building = ap.building;
            }
        }
        String head = "server: REPORT from " + idHex + " seq " + seq + ", " + count + " APs, " + known + " known: ";
        if (known == 0) {
            byte[] body = ByteBuffer.allocate(ID_LEN + 1).put(id).put((byte)NACK_POSITION_FAIL).array();
            send(message(MSG_TYPE_NACK, body), from);
            System.out.println(head + "NACK " + NACK_POSITION_FAIL + " (positioning failed)");
            return;
        }
        double[] pos = {sx / sw, sy / sw, sz / sw};
        byte[] text = building.getBytes(StandardCharsets.UTF_8);
        int textLen = Math.min(text.length, MAX_BODY_LEN - 45);
        ByteBuffer body = ByteBuffer.allocate(45 + textLen).put(id).putInt(seq).put(new byte[15]);
        for (double c : pos) {
            body.put(packedDecimal(c));
        }
        body.put((byte)textLen).put(text, 0, textLen);
        send(message(MSG_TYPE_POSITION, body.array()), from);
        System.out.println(head + String.format("POSITION %.2f %.2f %.2f %s", pos[0], pos[1], pos[2], building));
        double[] previous = lastPositions.put(idHex, pos);
        for (Fence fence : fences) {
            if (fence.contains(pos) && !fence.contains(previous)) {
                byte[] alarm = fence.text.getBytes(StandardCharsets.UTF_8);
                send(message(MSG_TYPE_ALARM, ByteBuffer.allocate(Math.min(alarm.length, MAX_BODY_LEN))
                        .put(alarm, 0, Math.min(alarm.length, MAX_BODY_LEN)).array()), from);
                System.out.println("server: ALARM to " + idHex + ": " + fence.text);
            }
        }
    }

    /** On shutdown, a TERMINATE to every device that has reported. */
    private void terminateAll() {
        for (Map.Entry<String, SocketAddress> device : devices.entrySet()) {
            byte[] id = new byte[ID_LEN];
            for (int i = 0; i < ID_LEN; i++) {
                id[i] = (byte)Integer.parseInt(device.getKey().substring(2 * i, 2 * i + 2), 16);
            }
            try {
                send(message(MSG_TYPE_TERMINATE, id), device.getValue());
                System.out.println("server: TERMINATE to " + device.getKey());
            } catch (IOException e) {
                System.out.println("server: TERMINATE to " + device.getKey() + ": " + e);
            }
        }
    }

    private void send(byte[] msg, SocketAddress to) throws IOException {
        udp.send(new DatagramPacket(msg, msg.length, to));
    }

    /** Type byte, 2-byte big-endian body length, body, and the CRC over header and body. */
    private static byte[] message(int type, byte[] body) {
        byte[] msg = ByteBuffer.allocate(3 + body.length + 2).put((byte)type)
                .putShort((short)body.length).put(body).array();
        int crc = crc(msg, msg.length - 2);
        msg[msg.length - 2] = (byte)(crc >> 8);
        msg[msg.length - 1] = (byte)crc;
        return msg;
    }

    private static int crc(byte[] bytes, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ bytes[i]) & 0xff];
        }
        return crc;
    }

    /** dddd.dd as 3 bytes, two decimal digits a byte, one a nibble. */
    private static byte[] packedDecimal(double value) {
        long cents = Math.max(0, Math.min(999999, Math.round(value * 100)));
        String digits = String.format("%06d", cents);
        byte[] b = new byte[3];
        for (int i = 0; i < 3; i++) {
            b[i] = (byte)(((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }
        return b;
    }

    private static String hex(byte[] b, int offset, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < Math.min(b.length, offset + len); i++) {
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }
}
