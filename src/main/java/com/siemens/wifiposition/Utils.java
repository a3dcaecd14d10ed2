/*
 * Static byte and number helpers: a table-driven 16-bit CRC, MD5 digests as hex text or raw bytes,
 * hex and UTF-8 conversion of byte ranges, big-endian int reading, decoding of packed decimal
 * digit pairs into float coordinates, a bearing between two points, and BCD encoding of doubles.
 * The only shared state is mTable, filled once by the static initializer and read only by getCrc.
 * The double encoder pads its digit strings through adjustHead and adjustTail before packing them
 * with the string encoder.
 */
package com.siemens.wifiposition;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

public class Utils
{
  private static final String TAG = "Utils";
  // CRC-16 lookup table
  private static int[] mTable = new int[256];
  /**
   * Runs once when the class loads, before any getCrc call; it sets entries 1 to 255 and leaves
   * entry 0 at Java's default of 0.
   */
  static
  {
    mTable[1] = 49345;
    mTable[2] = 49537;
    mTable[3] = 320;
    mTable[4] = 49921;
    mTable[5] = 960;
    mTable[6] = 640;
    mTable[7] = 49729;
    mTable[8] = 50689;
    mTable[9] = 1728;
    mTable[10] = 1920;
    mTable[11] = 51009;
    mTable[12] = 1280;
    mTable[13] = 50625;
    mTable[14] = 50305;
    mTable[15] = 1088;
    mTable[16] = 52225;
    mTable[17] = 3264;
    mTable[18] = 3456;
    mTable[19] = 52545;
    mTable[20] = 3840;
    mTable[21] = 53185;
    mTable[22] = 52865;
    mTable[23] = 3648;
    mTable[24] = 2560;
    mTable[25] = 51905;
    mTable[26] = 52097;
    mTable[27] = 2880;
    mTable[28] = 51457;
    mTable[29] = 2496;
    mTable[30] = 2176;
    mTable[31] = 51265;
    mTable[32] = 55297;
    mTable[33] = 6336;
    mTable[34] = 6528;
    mTable[35] = 55617;
    mTable[36] = 6912;
    mTable[37] = 56257;
    mTable[38] = 55937;
    mTable[39] = 6720;
    mTable[40] = 7680;
    mTable[41] = 57025;
    mTable[42] = 57217;
    mTable[43] = 8000;
    mTable[44] = 56577;
    mTable[45] = 7616;
    mTable[46] = 7296;
    mTable[47] = 56385;
    mTable[48] = 5120;
    mTable[49] = 54465;
    mTable[50] = 54657;
    mTable[51] = 5440;
    mTable[52] = 55041;
    mTable[53] = 6080;
    mTable[54] = 5760;
    mTable[55] = 54849;
    mTable[56] = 53761;
    mTable[57] = 4800;
    mTable[58] = 4992;
    mTable[59] = 54081;
    mTable[60] = 4352;
    mTable[61] = 53697;
    mTable[62] = 53377;
    mTable[63] = 4160;
    mTable[64] = 61441;
    mTable[65] = 12480;
    mTable[66] = 12672;
    mTable[67] = 61761;
    mTable[68] = 13056;
    mTable[69] = 62401;
    mTable[70] = 62081;
    mTable[71] = 12864;
    mTable[72] = 13824;
    mTable[73] = 63169;
    mTable[74] = 63361;
    mTable[75] = 14144;
    mTable[76] = 62721;
    mTable[77] = 13760;
    mTable[78] = 13440;
    mTable[79] = 62529;
    mTable[80] = 15360;
    mTable[81] = 64705;
    mTable[82] = 64897;
    mTable[83] = 15680;
    mTable[84] = 65281;
    mTable[85] = 16320;
    mTable[86] = 16000;
    mTable[87] = 65089;
    mTable[88] = 64001;
    mTable[89] = 15040;
    mTable[90] = 15232;
    mTable[91] = 64321;
    mTable[92] = 14592;
    mTable[93] = 63937;
    mTable[94] = 63617;
    mTable[95] = 14400;
    mTable[96] = 10240;
    mTable[97] = 59585;
    mTable[98] = 59777;
    mTable[99] = 10560;
    mTable[100] = 60161;
    mTable[101] = 11200;
    mTable[102] = 10880;
    mTable[103] = 59969;
    mTable[104] = 60929;
    mTable[105] = 11968;
    mTable[106] = 12160;
    mTable[107] = 61249;
    mTable[108] = 11520;
    mTable[109] = 60865;
    mTable[110] = 60545;
    mTable[111] = 11328;
    mTable[112] = 58369;
    mTable[113] = 9408;
    mTable[114] = 9600;
    mTable[115] = 58689;
    mTable[116] = 9984;
    mTable[117] = 59329;
    mTable[118] = 59009;
    mTable[119] = 9792;
    mTable[120] = 8704;
    mTable[121] = 58049;
    mTable[122] = 58241;
    mTable[123] = 9024;
    mTable[124] = 57601;
    mTable[125] = 8640;
    mTable[126] = 8320;
    mTable[127] = 57409;
    mTable[128] = 40961;
    mTable[129] = 24768;
    mTable[130] = 24960;
    mTable[131] = 41281;
    mTable[132] = 25344;
    mTable[133] = 41921;
    mTable[134] = 41601;
    mTable[135] = 25152;
    mTable[136] = 26112;
    mTable[137] = 42689;
    mTable[138] = 42881;
    mTable[139] = 26432;
    mTable[140] = 42241;
    mTable[141] = 26048;
    mTable[142] = 25728;
    mTable[143] = 42049;
    mTable[144] = 27648;
    mTable[145] = 44225;
    mTable[146] = 44417;
    mTable[147] = 27968;
    mTable[148] = 44801;
    mTable[149] = 28608;
    mTable[150] = 28288;
    mTable[151] = 44609;
    mTable[152] = 43521;
    mTable[153] = 27328;
    mTable[154] = 27520;
    mTable[155] = 43841;
    mTable[156] = 26880;
    mTable[157] = 43457;
    mTable[158] = 43137;
    mTable[159] = 26688;
    mTable[160] = 30720;
    mTable[161] = 47297;
    mTable[162] = 47489;
    mTable[163] = 31040;
    mTable[164] = 47873;
    mTable[165] = 31680;
    mTable[166] = 31360;
    mTable[167] = 47681;
    mTable[168] = 48641;
    mTable[169] = 32448;
    mTable[170] = 32640;
    mTable[171] = 48961;
    mTable[172] = 32000;
    mTable[173] = 48577;
    mTable[174] = 48257;
    mTable[175] = 31808;
    mTable[176] = 46081;
    mTable[177] = 29888;
    mTable[178] = 30080;
    mTable[179] = 46401;
    mTable[180] = 30464;
    mTable[181] = 47041;
    mTable[182] = 46721;
    mTable[183] = 30272;
    mTable[184] = 29184;
    mTable[185] = 45761;
    mTable[186] = 45953;
    mTable[187] = 29504;
    mTable[188] = 45313;
    mTable[189] = 29120;
    mTable[190] = 28800;
    mTable[191] = 45121;
    mTable[192] = 20480;
    mTable[193] = 37057;
    mTable[194] = 37249;
    mTable[195] = 20800;
    mTable[196] = 37633;
    mTable[197] = 21440;
    mTable[198] = 21120;
    mTable[199] = 37441;
    mTable[200] = 38401;
    mTable[201] = 22208;
    mTable[202] = 22400;
    mTable[203] = 38721;
    mTable[204] = 21760;
    mTable[205] = 38337;
    mTable[206] = 38017;
    mTable[207] = 21568;
    mTable[208] = 39937;
    mTable[209] = 23744;
    mTable[210] = 23936;
    mTable[211] = 40257;
    mTable[212] = 24320;
    mTable[213] = 40897;
    mTable[214] = 40577;
    mTable[215] = 24128;
    mTable[216] = 23040;
    mTable[217] = 39617;
    mTable[218] = 39809;
    mTable[219] = 23360;
    mTable[220] = 39169;
    mTable[221] = 22976;
    mTable[222] = 22656;
    mTable[223] = 38977;
    mTable[224] = 34817;
    mTable[225] = 18624;
    mTable[226] = 18816;
    mTable[227] = 35137;
    mTable[228] = 19200;
    mTable[229] = 35777;
    mTable[230] = 35457;
    mTable[231] = 19008;
    mTable[232] = 19968;
    mTable[233] = 36545;
    mTable[234] = 36737;
    mTable[235] = 20288;
    mTable[236] = 36097;
    mTable[237] = 19904;
    mTable[238] = 19584;
    mTable[239] = 35905;
    mTable[240] = 17408;
    mTable[241] = 33985;
    mTable[242] = 34177;
    mTable[243] = 17728;
    mTable[244] = 34561;
    mTable[245] = 18368;
    mTable[246] = 18048;
    mTable[247] = 34369;
    mTable[248] = 33281;
    mTable[249] = 17088;
    mTable[250] = 17280;
    mTable[251] = 33601;
    mTable[252] = 16640;
    mTable[253] = 33217;
    mTable[254] = 32897;
    mTable[255] = 16448;
  }

  /**
   * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
   * characters; if MD5 is unavailable it returns the empty string, and a null input throws
   * NullPointerException.
   */
  public static String md5(String origStr) 
  {
    String finalStr = "";
    try 
    {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.update(origStr.getBytes());
      byte[] msgDigest = algorithm.digest();
      StringBuffer hexStr = new StringBuffer();
      for (int i = 0; i < msgDigest.length; i++) 
      {
        // The mask turns a negative byte such as -1 into 255 so the text is "ff", not "ffffffff";
        // values below 16 give one digit and are padded, so 10 becomes "0a".
        String elementStr = Integer.toHexString(msgDigest[i] & 0xFF);
        if(elementStr.length() < 2)
          elementStr = "0" + elementStr;
        hexStr.append(elementStr);
      }
      finalStr = hexStr.toString();
    } 
    catch (NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
    }
    return finalStr;
  }

  /**
   * Returns the same digest as raw 16 bytes; if MD5 is unavailable the zero-filled 16-byte array
   * allocated above is returned.
   */
  public static byte[] md5Hex(String origStr) 
  {
    byte[] msgDigest = new byte[16];
    try 
    {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.update(origStr.getBytes());
      msgDigest = algorithm.digest();
    } 
    catch (NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
    }
    return msgDigest;
  }

  /**
   * Computes a 16-bit CRC over the first len bytes, starting from 0 with no final xor; len 0
   * returns 0, and len beyond bytes.length throws ArrayIndexOutOfBoundsException.
   */
  public static int getCrc(byte[] bytes, int len)
  {
    int crc = 0;
    for(int i=0; i<len; i++)
    {
      // The data byte is sign-extended, but & 0xFF keeps the index in 0..255; the unsigned shift
      // drops the old low byte, and every table value is below 65536, so crc stays within 16 bits.
      crc = ((crc >>> 8) ^ mTable[(crc ^ bytes[i]) & 0xFF]);
    }
    return crc;
  }

  /**
   * Writes two lowercase hex digits per byte, so {0x0A, (byte)0xFF} gives "0aff".
   */
  public static String byteArrayToHexString(byte[] inArray, int len)
  {
    int intVal = 0;
    StringBuffer hexString = new StringBuffer();

    for (int i = 0; i < len; i++)
    {
      intVal = inArray[i] & 0xff;
      if (intVal < 0x10)
      {
        hexString.append("0");
      }
      hexString.append(Integer.toHexString(intVal));
    }

    return hexString.toString();
  }

  /**
   * offset plus len must lie within inArray or arraycopy throws; every Java platform supports
   * UTF-8, so the catch branch that returns null is not expected to run.
   */
  public static String bytesToString(byte[] inArray, int offset, int len)
  {
    byte[] msgBytes = new byte[len];
    System.arraycopy(inArray, offset, msgBytes, 0, len);

    String msg = null;
    try
    {
      msg = new String(msgBytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return msg;
  }

  public static byte[] connectByteArray(byte[] src, byte[] tar)
  {
    byte[] dstArray = new byte[src.length + tar.length];

    System.arraycopy(src, 0, dstArray, 0, src.length);
    System.arraycopy(tar, 0, dstArray, src.length, tar.length);

    return dstArray;
  }

  /**
   * Reads four bytes from offset as a big-endian int, so 00 00 01 02 gives 258; a first byte of
   * 0x80 or more gives a negative result.
   */
  public static int byteArrayToInt(byte[] b, int offset)
  {
    int value = 0;
    // 由高位到低位
    for (int i = 0; i < 4; i++)
    {
      int shift = (4 - 1 - i) * 8;
      // The mask stops sign extension, and each byte fills its own 8 bits, so the addition never
      // carries and acts like a bitwise OR.
      value += (b[i + offset] & 0x000000FF) << shift;// 往高位游
    }
    return value;
  }

  /**
   * Decodes three packed decimal bytes with the point after the second: each byte gives high
   * nibble times 10 plus low nibble, so 0x12 0x05 0x34 builds "1205.34". Each nibble must be 0 to
   * 9, or a byte yields extra digits.
   */
  public static float parseRelativeCoord(byte[] b, int offset)
  {
    StringBuffer sbCoord = new StringBuffer();

    for (int i = 0; i < 3; i++)
    {
      int high = ((b[offset + i] & 0xF0) >> 4) * 10;
      // Without this leading 0 a byte such as 0x05 would add only "5" and shift every later digit.
      if (high == 0)
      {
        sbCoord.append(Integer.toString(high));
      }
      int low = b[offset + i] & 0x0F;
      sbCoord.append(Integer.toString(high + low));
      if (i == 1)
      {
        sbCoord.append(".");
      }
    }

    return Float.valueOf(sbCoord.toString());
  }

  /**
   * Same decoding over five bytes, so 0x01 0x21 0x45 0x67 0x89 builds "0121.456789"; a float keeps
   * about seven significant digits, so this rounds to about 121.45679.
   */
  public static float parseGpsCoord(byte[] b, int offset)
  {
    StringBuffer sbCoord = new StringBuffer();

    for (int i = 0; i < 5; i++)
    {
      int high = ((b[offset + i] & 0xF0) >> 4) * 10;
      if (high == 0)
      {
        sbCoord.append(Integer.toString(high));
      }
      int low = b[offset + i] & 0x0F;
      sbCoord.append(Integer.toString(high + low));
      if (i == 1)
      {
        sbCoord.append(".");
      }
    }
    return Float.valueOf(sbCoord.toString());
  }
  
  /**
   * Returns the bearing in whole degrees from (curX, curY) to (origX, origY), treating larger y as
   * further south: 0 north, 90 east, 180 south, -90 west, so results run from -180 to 180. From
   * (0,0), target (1,-1) gives 90 - atan(1) = 45 and (-1,1) gives -90 - 45 = -135.
   */
  public static int getAzimuth(float curX, float curY, float origX, float origY)
  {
    int azimuth = 0;

    float differX = origX - curX;
    float differY = origY - curY;

    // Equal x is handled first so the atan ratios below never divide by zero; a target equal to
    // the current point also lands here and yields 0.
    if (origX == curX) // 正北或正南
    {
      if (origY > curY)
      {
        azimuth = 180; // 正南
      }
      else
      {
        azimuth = 0; // 正北
      }
    }
    else if (origX < curX)
    {
      if (origY == curY) // 正西
      {
        azimuth = -90;
      }
      else if (origY < curY) // 西北-负数方向
      {
        azimuth = (int) (-90.0 + Math.toDegrees(Math.atan((-differY)
            / (-differX))));
      }
      else
      // 西南-负数方向
      {
        azimuth = (int) (-90.0 - Math.toDegrees(Math.atan(differY
            / (-differX))));
      }
    }
    else if (origX > curX)
    {
      if (origY == curY) // 正东
      {
        azimuth = 90;
      }
      else if (origY < curY) // 东北-正数方向
      {
        azimuth = (int) (90.0 - Math.toDegrees(Math.atan((-differY) / differX)));
      }
      else
      // 东南-正数方向
      {
        azimuth = (int) (90.0 + Math.toDegrees(Math.atan(differY / differX)));
      }
    }

    return azimuth;
  }

  /**
   * 双精度浮点数的BCD码编码器；
   * 
   * @param aDouble      将要编码的双精度数
   * @param byteLength   BCD码串整数位长度
   * @param flength      BCD码串小数位长度
   * @return             BCD码串
   */
  public static byte[] encodeBCD(double aDouble, int byteLength, int flength){
    //组织整数位和小数位的字符串；
    // toPlainString keeps the digits of Double.toString but never writes an exponent.
    String aDecimalString=BigDecimal.valueOf(aDouble).toPlainString();
    String istr="";
    String fstr="";
    // For 12.5 the plain string "12.5" splits into "12" and "5"; a whole number such as 12.0 still
    // gives two tokens, because toPlainString keeps the ".0".
    StringTokenizer stk=new StringTokenizer(aDecimalString,".");
    int size=stk.countTokens();
    //如果整数 后没有小数点和小数位；如：131435，则没有小数点和小数位；
    if (size==1) {
      //先查找有没有小数点；
      int idx=aDecimalString.indexOf(".");
      if (idx==-1) {
        istr=stk.nextToken();
        fstr="";
      }
      else if (aDecimalString.startsWith(".")) {
        istr="";
        fstr=stk.nextToken();
      }
      else if (aDecimalString.endsWith(".")) {
        istr=stk.nextToken();
        fstr="";
      }
    }
    else if (size==2) {
      istr=stk.nextToken();
      fstr=stk.nextToken();
    }      
    //校正 整数和小数位的字符串长度；
    int istrLen=istr.length();
    if (istrLen>byteLength) {
      istr=istr.substring(istr.length()-byteLength);
    }
    else if (istr.length()<byteLength) {
      for (int i = 0;i < byteLength-istrLen;i++) {
        istr="0"+istr;
      }
    }
    int fstrLen=fstr.length();
    if (fstrLen>flength) {
      fstr=fstr.substring(0, flength);
    }
    else if (fstr.length()<flength) {
      for (int i = 0;i <flength-fstrLen;i++) {
        fstr=fstr+"0";
      }
    }

    //调整所有整数和小数字符都有偶数个；
    byte[] ibyt=encodeBCD(adjustHead(istr,byteLength));
    byte[] fbyt=encodeBCD(adjustTail(fstr,flength));

    byte[] b=new byte[ibyt.length+fbyt.length];
    System.arraycopy(ibyt,0,b,0,ibyt.length);
    System.arraycopy(fbyt,0,b,ibyt.length,fbyt.length);

    return b;
  }

  /**
   * BCD码编码器；
   * @param s 指定要编码的 String
   * @return 编码后的 byte 数组
   */
  public static byte[] encodeBCD(String s){
    int j=0,max,i=0;
    // Digits are packed two per byte, first digit in the high nibble; an odd final digit takes the
    // high nibble with 0xA as filler, so "123" gives 0x12 0x3A. An empty string gives an empty
    // array.
    max=s.length() - (s.length() % 2);
    byte[] buf=new byte[(s.length() + (s.length() % 2) )/ 2];
    while (i < max) {
      // Java evaluates the left i++ before the right one, so the two charAt calls read consecutive
      // digits in order.
      buf[j++]=(byte)(((s.charAt(i++) - '0') << 4) | (s.charAt(i++) - '0'));
    }
    if (s.length() % 2 == 1) {
      buf[j]=(byte)(((s.charAt(i++) - '0') << 4) |0x0a);
    }
    return buf;
  }


  /**
   * 整数的BCD码转换时的长度调整；
   * @param s      指定要调整的字符串
   * @param length 调整到的长度
   * @return       调整后的字符串
   */
  public static String adjustHead(String s,int length){
    // Left-pads with zeros to length, then adds one more leading zero if the result is odd, so "5"
    // with length 3 becomes "005" and then "0005".
    if (s.length()<length) {
      for (int i = s.length();i < length;i++) {
        s="0"+s;
      }
    }
    return s.length() % 2==0?s:"0"+s;
  }

  /**
   * 小数的BCD码转换时的长度调整；
   * @param s      指定要调整的字符串
   * @param length 调整到的长度
   * @return       调整后的字符串
   */
  public static String adjustTail(String s,int length){
    // Pads on the right instead, so "5" with length 3 becomes "500" and then "5000", leaving the
    // fraction's value unchanged.
    if (s.length()<length) {
      for (int i = s.length();i < length;i++) {
        s=s+"0";
      }
    }
    return s.length() % 2==0?s:s+"0";
  }

  
}
