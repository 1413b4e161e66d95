/*
 * Static helpers that turn card bytes into numbers and strings and back. They cover fixed-width
 * uint16/uint32 conversion in either byte order, upper-case hex dumps, hex parsing and a ten-digit
 * card number. The byte readers signal bad input with -1 or null rather than exceptions, and
 * getCardNoStr relies on this by turning the -1 from a short array into null. trimHex strips
 * notations such as 0x, an H suffix, braces, commas and whitespace from a hex string.
 */
package com.Zalvilor.jni.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Convert {
    public static String getCardNoStr(long cardNo){
        // A negative value, such as the -1 bytesToUint32 returns for a short array, gives null;
        // otherwise the number is zero-padded to ten digits, so 1 becomes "0000000001".
        if(cardNo<0) return null;
        return String.format(Locale.US, "%010d", cardNo);
    }
    public static String getCardNoStr(byte[] cardNo){
        // Uses the first four bytes little-endian, so {0x01, 0x00, 0x00, 0x00} gives 1.
        return getCardNoStr(bytesToUint32(cardNo, ByteOrder.LITTLE_ENDIAN));
    }
    public static String bytesToHexStr(byte[] src, int len){
        if (src == null)
        {
            return null;
        }
        // An empty array also fails here, because len would be 0.
        if (len<1 || len>src.length)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<len; i++) {
            int b = src[i] & 0xff;
            String tmp = Integer.toHexString(b);
            // Integer.toHexString drops the leading zero, so without this padding 0x0A would come
            // out as "a".
            if (tmp.length() < 2) {
                builder.append(0);
            }
            builder.append(tmp);
        }
        return builder.toString().toUpperCase();
    }
    public static String bytesToHexStr(byte[] src){
        if (src == null)
        {
            return null;
        }
        return bytesToHexStr(src,src.length);
    }
    /**
     * The separator follows every byte, including the last: {0x0A, 0xFF} with ":" gives "0A:FF:".
     * toUpperCase also applies to the separator text.
     */
    public static String bytesToHexStr(byte[] src, int len, String split){
        if (src == null)
        {
            return null;
        }
        if (len<1 || len>src.length)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<len; i++) {
            int b = src[i] & 0xff;
            String tmp = Integer.toHexString(b);
            if (tmp.length() < 2) {
                builder.append(0);
            }
            builder.append(tmp);
            builder.append(split);
        }
        return builder.toString().toUpperCase();
    }

    public static int bytesToUint16(final byte[] bytes, final ByteOrder bo){
        if(bytes==null || bytes.length<2) return -1;
        // Reading a 4-byte buffer as an int keeps the result non-negative, because the two extra
        // bytes are zero. For big-endian the zeros go first, so {0x12, 0x34} reads 0x1234; for
        // little-endian they follow the input, so the same bytes read 0x3412.
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(bo);
        if(bo == ByteOrder.BIG_ENDIAN){
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        buffer.put(bytes,0, 2);

        return buffer.getInt(0);
    }
    public static long bytesToUint32(final byte[] bytes, final ByteOrder bo){
        // Returns -1 for null or fewer than four bytes; longer arrays use only their first four
        // bytes.
        if(bytes==null || bytes.length<4) return -1;
        // Uses the same zero padding with an 8-byte long, so 0xFFFFFFFF stays 4294967295 rather
        // than becoming -1.
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(bo);
        if(bo == ByteOrder.BIG_ENDIAN){
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        buffer.put(bytes,0, 4);

        return buffer.getLong(0);
    }

    public static byte[] hexStrToBytes(final String hexStr){
        if(hexStr==null || hexStr.trim().isEmpty()) return null;
        // An odd-length string drops its last character, so "ABC" gives the single byte 0xAB. A
        // non-hex pair makes Integer.parseInt throw NumberFormatException. Whitespace is only
        // checked for emptiness here, not stripped.
        final int len = hexStr.length()/2;
        if(len<1) return null;
        final byte[] ret = new byte[len];
        for(int i=0;i<len;i++){
            final int offset = i*2;
            ret[i] = (byte)Integer.parseInt(hexStr.substring(offset,offset+2), 16);
        }
        return ret;
    }
    public static String trimHex(String amount) {
        if(amount == null) return "";
        // Upper-casing first means "0x" and "h" are caught as "0X" and "H"; for example "{0x1a,
        // 0x2b}" becomes "1A2B".
        return amount.trim().toUpperCase()
                .replaceAll("\r", "")
                .replaceAll("\n", "")
                .replaceAll(" ",  "")
                .replaceAll("H","")
                .replaceAll("0X","")
                .replaceAll("\\{","")
                .replaceAll(",","")
                .replaceAll("\\}","")
        ;
    }

    /**
     * Keeps only the low 16 bits: 0x1234 gives {0x34, 0x12} little-endian and {0x12, 0x34}
     * big-endian.
     */
    public static byte[] uint16ToBytes(final int value, final ByteOrder bo) {
        byte[] data = new byte[2];
        if(bo == ByteOrder.BIG_ENDIAN){
            data[0] = (byte)(value >> 8);//hi
            data[1] = (byte)(value);//low
        }else{
            data[1] = (byte)(value >> 8);//hi
            data[0] = (byte)(value);//low
        }

        return data;
    }
    /**
     * Keeps the low 32 bits of value; as in uint16ToBytes, any byte order other than BIG_ENDIAN is
     * treated as little-endian.
     */
    public static byte[] uint32ToBytes(final long value, final ByteOrder bo) {
        byte[] data = new byte[4];
        if(bo == ByteOrder.BIG_ENDIAN){
            data[0] = (byte)(value >> 24);
            data[1] = (byte)(value >> 16);
            data[2] = (byte)(value >> 8);
            data[3] = (byte)value;
        }else{
            data[3] = (byte)(value >> 24);
            data[2] = (byte)(value >> 16);
            data[1] = (byte)(value >> 8);
            data[0] = (byte)value;
        }

        return data;
    }

}
