/*
 * Opens a TCP listener and a UDP socket on loopback ports that the OS picks, and serves each from
 * a daemon thread. The TCP thread handles one connection at a time: it records the client's first
 * message, answers with established, records one more message and closes. The UDP thread records
 * every datagram and remembers its sender, which send() then replies to, so a test may only send
 * after the client's first report has arrived. Both threads add each message to bytesReceived or
 * bytesSent, for comparison with the client's totals, and close() ends both loops.
 */
package com.siemens.wifiposition;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The dispatcher and the position server as the tests play them, on loopback: it records what the
 * client sends and sends the crafted bytes that a test gives it.
 */
class Peer
{
  final ServerSocket dispatcher;
  final DatagramSocket server;
  /**
   * Filled by the two daemon threads and drained by tests through nextTcp, nextUdp or a direct
   * poll.
   */
  final BlockingQueue<byte[]> tcpReceived = new LinkedBlockingQueue<byte[]>();
  final BlockingQueue<byte[]> udpReceived = new LinkedBlockingQueue<byte[]>();
  final AtomicInteger bytesReceived = new AtomicInteger();
  final AtomicInteger bytesSent = new AtomicInteger();
  // the dispatcher's answer to INIT
  volatile byte[] established;
  /**
   * Written by the UDP thread and read by send on the test's thread; null until the first datagram
   * arrives.
   */
  private volatile SocketAddress client;

  Peer() throws IOException
  {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the OS choose a free port, which tests read back through getLocalPort.
    dispatcher = new ServerSocket(0, 50, loopback);
    server = new DatagramSocket(0, loopback);
    // The body is the UDP socket's address: 4 address bytes, then its 2-byte port, 6 bytes in all.
    // The framed answer is therefore 3 + 6 + 2 = 11 bytes.
    established = message(2, ByteBuffer.allocate(6).put(loopback.getAddress())
        .putShort((short)server.getLocalPort()).array());
    daemon(new Runnable()
    {
      public void run()
      {
        while (!dispatcher.isClosed())
        {
          try (Socket sock = dispatcher.accept())
          {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            // Null means the client closed without sending a complete message; nothing is
            // answered, and the socket is closed.
            if (readMessage(in) != null)
            {
              // Counted here so that bytesSent covers the dispatcher's answer as well as the UDP
              // sends. A NACK answer, 3 + 17 + 2 = 22 bytes, is counted once per connection.
              bytesSent.addAndGet(established.length);
              sock.getOutputStream().write(established);
              // Records the client's follow-up on this connection, which sessionSetUp reads as the
              // second TCP message; the result itself is not needed here.
              readMessage(in);
            }
          }
          catch (IOException e)
          {
            // closed
          }
        }
      }
    });
    daemon(new Runnable()
    {
      public void run()
      {
        // Every receive uses this one buffer, so each datagram is copied out at its own length
        // before the next receive overwrites it. Datagrams over 2048 bytes are cut short.
        byte[] buf = new byte[2048];
        while (!server.isClosed())
        {
          try
          {
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            server.receive(pack);
            // Replies always go to the most recent sender.
            client = pack.getSocketAddress();
            bytesReceived.addAndGet(pack.getLength());
            byte[] msg = new byte[pack.getLength()];
            System.arraycopy(buf, 0, msg, 0, msg.length);
            udpReceived.add(msg);
          }
          catch (IOException e)
          {
            // closed
          }
        }
      }
    });
  }

  private static void daemon(Runnable run)
  {
    Thread t = new Thread(run);
    t.setDaemon(true);
    t.start();
  }

  /** One message from the client's TCP stream, recorded; null at the end of the stream. */
  private byte[] readMessage(DataInputStream in) throws IOException
  {
    try
    {
      int type = in.readUnsignedByte();
      int len = in.readUnsignedShort();
      // 3 header bytes, the body and 2 CRC bytes: a body of 17 gives 22. The CRC is recorded but
      // not checked, so tests can check it themselves.
      byte[] msg = new byte[3 + len + 2];
      msg[0] = (byte)type;
      msg[1] = (byte)(len >> 8);
      msg[2] = (byte)len;
      // A stream that ends inside a message also throws EOFException, so it also yields null.
      in.readFully(msg, 3, len + 2);
      bytesReceived.addAndGet(msg.length);
      tcpReceived.add(msg);
      return msg;
    }
    catch (EOFException e)
    {
      return null;
    }
  }

  byte[] nextTcp() throws InterruptedException
  {
    // Null after 10 seconds without a message.
    return tcpReceived.poll(10, TimeUnit.SECONDS);
  }

  byte[] nextUdp(long millis) throws InterruptedException
  {
    return udpReceived.poll(millis, TimeUnit.MILLISECONDS);
  }

  /** Sends a whole message to the address of the client's last report. */
  void send(byte[] msg) throws IOException
  {
    bytesSent.addAndGet(msg.length);
    server.send(new DatagramPacket(msg, msg.length, client));
  }

  /** Type, big-endian body length, body and the CRC over header and body. */
  static byte[] message(int type, byte[] body)
  {
    byte[] msg = ByteBuffer.allocate(3 + body.length + 2).put((byte)type)
        .putShort((short)body.length).put(body).array();
    // The CRC covers the header and body and is stored high byte first in the last two bytes.
    int crc = Utils.getCrc(msg, msg.length - 2);
    msg[msg.length - 2] = (byte)(crc >> 8);
    msg[msg.length - 1] = (byte)crc;
    return msg;
  }

  /** A POSITION body: id, sequence id, GPS fields, X, Y, Z as dddd.dd, and the text. */
  static byte[] position(byte[] id, int seq, double x, double y, double z, String text)
  {
    // 45 fixed bytes: 16 of id, 4 of sequence, 15 zeroed GPS bytes, 3 BCD bytes for each of X, Y
    // and Z, and 1 text-length byte. "Hall 1" therefore makes a 51-byte body.
    return ByteBuffer.allocate(45 + text.length()).put(id).putInt(seq).put(new byte[15])
        .put(Utils.encodeBCD(x, 4, 2)).put(Utils.encodeBCD(y, 4, 2)).put(Utils.encodeBCD(z, 4, 2))
        .put((byte)text.length()).put(text.getBytes()).array();
  }

  void close()
  {
    try
    {
      // Only ServerSocket.close declares IOException; DatagramSocket.close does not, so the second
      // close needs no catch. Closing each socket makes its loop's blocked call throw, and the
      // loop ends.
      dispatcher.close();
    }
    catch (IOException e)
    {
      // closed already
    }
    server.close();
  }
}
