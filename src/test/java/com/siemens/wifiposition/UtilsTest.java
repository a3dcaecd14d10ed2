/*
 * Pins Utils' byte-level helpers with worked values: CRC, packed decimal, azimuth and big-endian
 * ints.
 */
package com.siemens.wifiposition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest
{
  @Test
  public void crcIsTheReflectedCrc16OverTheFirstBytes()
  {
    byte[] check = "123456789xx".getBytes();
    // Only the first 9 bytes count, so the "xx" is ignored; an empty range gives 0.
    assertEquals(0xBB3D, Utils.getCrc(check, 9));
    assertEquals(0, Utils.getCrc(check, 0));
  }

  @Test
  public void packedDecimalEncodeAndParse()
  {
    assertArrayEquals(new byte[] {0x00, 0x12, 0x34}, Utils.encodeBCD(12.34, 4, 2));
    // 3 + 6 digits are padded in front to 10 nibbles: 005123450 becomes 00 05 12 34 50.
    assertArrayEquals(new byte[] {0x00, 0x05, 0x12, 0x34, 0x50}, Utils.encodeBCD(5.12345, 3, 6));
    assertArrayEquals(new byte[] {0x00, 0x00, 0x00, 0x01, 0x25}, Utils.encodeBCD(0.000125, 3, 6));
    // From a string, an odd digit count is padded at the end with nibble 0xa.
    assertArrayEquals(new byte[] {0x12, 0x3a}, Utils.encodeBCD("123"));
    assertEquals(1234.56f, Utils.parseRelativeCoord(new byte[] {0x7f, 0x12, 0x34, 0x56}, 1), 0f);
    assertEquals(5.07f, Utils.parseRelativeCoord(new byte[] {0x00, 0x05, 0x07}, 0), 0f);
    assertEquals(123.456789f, Utils.parseGpsCoord(new byte[] {0x01, 0x23, 0x45, 0x67, (byte)0x89}, 0), 0f);
  }

  @Test
  public void azimuthIsClockwiseFromNorthWithYSouthward()
  {
    assertEquals(0, Utils.getAzimuth(0, 0, 0, -1));
    assertEquals(180, Utils.getAzimuth(0, 0, 0, 1));
    assertEquals(90, Utils.getAzimuth(0, 0, 1, 0));
    assertEquals(-90, Utils.getAzimuth(0, 0, -1, 0));
    // atan(1/2) is 26.57°, cut to 26; 153.43 is cut to 153.
    assertEquals(26, Utils.getAzimuth(0, 0, 1, -2));
    assertEquals(153, Utils.getAzimuth(0, 0, 1, 2));
    assertEquals(-26, Utils.getAzimuth(0, 0, -1, -2));
    assertEquals(-153, Utils.getAzimuth(0, 0, -1, 2));
  }

  @Test
  public void byteArrayToIntIsBigEndian()
  {
    // Bytes 00 00 01 02 from offset 1 give 258; ff ff ff fe gives -2, a signed result.
    assertEquals(258, Utils.byteArrayToInt(new byte[] {9, 0, 0, 1, 2}, 1));
    assertEquals(-2, Utils.byteArrayToInt(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe}, 0));
  }
}
