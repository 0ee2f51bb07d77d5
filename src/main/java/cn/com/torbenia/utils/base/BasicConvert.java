/*
 * Static helpers that move between raw bytes and their text and numeric forms: bitmap bits
 * numbered from 1, uppercase two-digit hex, big-endian packing of short, int and long values, and
 * zero-padded decimal formatting. The hex and string converters share byte2hexString and
 * byte2char. Every multi-byte packer builds a fresh array and then optionally copies it into a
 * caller's array. Apart from the end clamps noted below, no method checks array lengths, so short
 * arrays or bad offsets end in ArrayIndexOutOfBoundsException.
 */
package cn.com.torbenia.utils.base;

import java.text.NumberFormat;

public class BasicConvert {
	/**
	 * Masks for bit positions within a byte, most significant first, so bitmap field 1 is the top
	 * bit of byte 0.
	 */
	public final static byte[] bits = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08,
			0x04, 0x02, 0x01 };// 二进制字节位码

	/**
	 * Uppercase hex digits indexed by nibble value 0 to 15; byte2hexString and byte2char read from
	 * it.
	 */
	public final static String[] hexCode={"0","1","2","3","4","5","6","7","8","9",
		"A","B","C","D","E","F"};
	
	/**
	 * <p>
	 * 设置位图中某一比特位为1
	 * </p>
	 * 
	 * @param map
	 *            位图
	 * @param field
	 *            比特位置号
	 */
	public static void setBit(byte[] map, int field) {
		if (field < 1)
			return;
		// Field numbers start at 1. Field 3 gives byte (3-1)/8 = 0 and mask bits[2] = 0x20, so
		// {0x01,0x02} becomes {0x21,0x02}. Field 9 moves to byte 1 with mask 0x80. A field past
		// the end of map throws.
		map[(field - 1) / 8] |= bits[(field - 1) % 8];
	}

	/**
	 * <p>
	 * 检查位图中某一比特位是否设置
	 * </p>
	 * 
	 * @param map
	 *            位图
	 * @param field
	 *            比特位置号
	 * @return true,表示该位被置了1
	 */
	public static boolean checkBit(byte[] map, int field) {
		if (field < 1)
			return false;
		// Uses the same index and mask as setBit; field numbers below 1 are reported as unset
		// rather than throwing.
		if ((map[(field - 1) / 8] & bits[(field - 1) % 8]) != 0)
			return true;
		return false;
	}
	
	/**
	 * <p>
	 * byte型整数转换为对应的char型字符
	 * 包括ASCII和非ASCII字符
	 * </p>
	 * 
	 * @param b
	 *            byte型整数
	 * @return 对应的char型字符
	 */
	public static char byte2char(byte b) {
		// Widens to 0..255 so the range test below works for bytes above 0x7F, which are negative
		// in Java.
		int n = b;
		if (n < 0)
			n += 256;
		// For '0' to '9' (0x30 to 0x39), n % 16 is the digit itself: 0x35 = 53 and 53 % 16 = 5,
		// giving "5". This is the same character the cast would give.
		if (n >= 0x30 && n <= 0x39) {
			return hexCode[n%16].charAt(0);
		}
		// The cast sign-extends, so a byte such as 0xE4 becomes char 0xFFE4, while bytes 0x00 to
		// 0x7F map to the same ASCII char.
		return (char) b;
	}

	/**
	 * <p>
	 * 将byte型数组转化成字符串
	 * 包括ASCII和非ASCII字符
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @return 字符串
	 */
	public static String byteArray2String(byte[] bytes) {
		// Delegates with the full length, so a null array throws NullPointerException here.
		return byteArray2String(bytes, 0, bytes.length);
	}

	/**
	 * <p>
	 * 从指定的偏移量开始，将byte数组转换成字符串
	 * 包括ASCII和非ASCII字符
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @return 字符串
	 */
	public static String byteArray2String(byte[] bytes, int offset) {
		return byteArray2String(bytes, offset, bytes.length - offset);
	}

	/**
	 * <p>
	 * 从指定的偏移量开始，将byte数组转换成字符串 包括ASCII和非ASCII字符
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @param length
	 *            转换的字符个数
	 * @return 转换后的字符串
	 */
	public static String byteArray2String(byte[] bytes, int offset, int length) {
		StringBuffer sb = new StringBuffer();
		int bLen = bytes.length;
		// Clamps the end to the array size: offset 4 with length 10 on a 6-byte array converts
		// only indexes 4 and 5. A negative offset still throws.
		bLen = offset + length > bLen ? bLen : offset + length;
		for (int i = offset; i < bLen; i++) {
			sb.append(byte2char(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * byte型整数转换对应的hex型字符串
	 * </p>
	 * 
	 * @param b
	 *            byte型整数
	 * @return hex型字符串
	 */
	public static String byte2hexString(byte b) {
		StringBuffer sb=new StringBuffer();
		int n=b;
		// Maps the signed byte to 0..255 before splitting it into nibbles. -1 becomes 255, giving
		// hexCode[15] twice, "FF"; 10 gives "0A". The output is always two characters.
		if ( n < 0 ) 
			n = 256 + n;
		sb.append(hexCode[n / 16]).append(hexCode[n % 16]);
		return sb.toString();
	}

	/**
	 * <p>
	 * 将byte型数组转换为对应的hex型字符串
	 * </p>
	 * 
	 * @param bytes
	 *            字节数组
	 * @return hex型字符串
	 */
	public static String byteArray2hexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		int bLen = bytes.length;
		// Each byte adds exactly two characters, so the result is twice the array length; an empty
		// array gives an empty string.
		for (int i = 0; i < bLen; i++) {
			sb.append(byte2hexString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 从指定偏移量 将byte型数组转换对应的hex字符串
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @return hex型字符串
	 */
	public static String byteArray2hexString(byte[] bytes, int offset) {
		StringBuffer sb = new StringBuffer();
		int bLen = bytes.length;
		// Runs from offset to the end; an offset at or past the end gives an empty string.
		for (int i = offset; i < bLen; i++) {
			sb.append(byte2hexString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 从指定的偏移量以后 将byte数组转换成hex字符串
	 * </p>
	 * 
	 * @param bytes
	 *            byte数组
	 * @param offset
	 *            偏移量
	 * @param length
	 *            转换个数
	 * @return hex字符串
	 */
	public static String byteArray2hexString(byte[] bytes, int offset,
			int length) {
		StringBuffer sb = new StringBuffer();
		int bLen = bytes.length;
		// Same end clamp as byteArray2String, so an overlong length just stops at the last byte.
		bLen = offset + length > bLen ? bLen : offset + length;
		for (int i = offset; i < bLen; i++) {
			sb.append(byte2hexString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 将hex字符串转化成字符数组 如输入串是：<br>
	 * "E4BDA0E5A5BDE68891E698AF534554"应转化成"你好我是SET"
	 * </p>
	 * 
	 * @param hex
	 *            输入hex字符串
	 * @return hex字符串转换成的字节数组
	 */
	public static byte[] hexString2byteArray(String hex) {
		// Reads two characters per byte and drops a trailing odd character, so "ABC" yields the
		// single byte 0xAB.
		int bLen = hex.length() / 2;
		byte[] bArray = new byte[bLen];
		for (int i = 0; i < bLen; i++) {
			// Each character is parsed alone as one hex digit, upper or lower case; any other
			// character throws NumberFormatException.
			byte firstBit = Byte.parseByte(hex.substring(2 * i, 2 * i + 1), 16);
			byte secondBit = Byte.parseByte(hex.substring(2 * i + 1,
					2 * i + 2), 16);
			// Joins the two nibbles: "E4" gives 14 << 4 | 4 = 228, which the cast stores as -28,
			// the same bit pattern.
			bArray[i] = (byte) (firstBit << 4 | secondBit);
		}
		return bArray;
	}

	/**
	 * <p>
	 * int型数据转换成byte型数组
	 * </p>
	 * 
	 * @param n
	 *            int型数
	 * @return byte型数组
	 */
	public static byte[] int2byte(int n) {
		byte[] bArray = new byte[4];
		// Big-endian order, high byte first: 0x01020304 gives {1,2,3,4}. Each cast keeps only the
		// low 8 bits of its shift.
		bArray[0] = (byte)(n >> 24);
		bArray[1] = (byte)(n >> 16);
		bArray[2] = (byte)(n >> 8);
		bArray[3] = (byte)n;
		return bArray;
	}

	/**
	 * <p>
	 * 将int型数据中间的32个比特转换成byte型数组，并赋给另一个byte型数组中
	 * </p>
	 * 
	 * @param n
	 *            int型数
	 * @param bytes
	 *            赋予的byte型数组
	 * @return 转换后的byte型数据
	 */
	public static byte[] int2byte(int n, byte[] bytes) {
		// Writes the four bytes into positions 0 to 3 of the caller's array, which must hold at
		// least four. It also returns the separate array built by int2byte(int).
		byte[] bArray = int2byte(n);
		bytes[0] = bArray[0];
		bytes[1] = bArray[1];
		bytes[2] = bArray[2];
		bytes[3] = bArray[3];
		return bArray;
	}

	/**
	 * <p>
	 * 将int型数据中间的32个比特转换成byte型数组，并赋给另一个byte型数组中
	 * </p>
	 * 
	 * @param n
	 *            int型数
	 * @param bytes
	 *            赋予的byte型数组
	 * @return 转换后的byte型数据
	 */
	public static byte[] int2byte(int n, byte[] bytes, int offset) {
		// Same as above but starting at offset, so bytes needs at least offset + 4 elements.
		byte[] bArray = int2byte(n);
		bytes[offset] = bArray[0];
		bytes[offset + 1] = bArray[1];
		bytes[offset + 2] = bArray[2];
		bytes[offset + 3] = bArray[3];
		return bArray;
	}

	/**
	 * <p>
	 * byte数据转换成int型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @return 转换后的int型数据
	 */
	public static int byte2int(byte[] bytes) {
		// Each byte is masked with 0xff to undo sign extension before shifting. {0xFF,0,0,1} gives
		// 0xFF000001, which is negative as an int.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16)
				| ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	/**
	 * <p>
	 * 将byte型数据中间的32个比特转换成int型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @return 转换后的int型数据
	 */
	public static int byte2int(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24)
				| ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * <p>
	 * shor型数据转换成byte型数组
	 * </p>
	 * 
	 * @param n
	 *            short型数据
	 * @return 转换后的byte型数组
	 */
	public static byte[] short2byte(short n) {
		byte[] bArray = new byte[2];
		// High byte first; the two casts keep bits 8 to 15 and bits 0 to 7 of the value.
		bArray[0] = (byte)(n >> 8);
		bArray[1] = (byte)n;
		return bArray;
	}

	/**
	 * <p>
	 * 将short型数据转换成byte型数组，并赋给另一个byte型数组中
	 * </p>
	 * 
	 * @param n
	 *            short型数据
	 * @param bytes
	 *            赋予的数组
	 * @return 转换后的byte型数组
	 */
	public static byte[] short2byte(short n, byte[] bytes) {
		byte[] bArray = short2byte(n);
		bytes[0] = bArray[0];
		bytes[1] = bArray[1];
		return bArray;
	}

	/**
	 * <p>
	 * 将short型数据转换成byte型数组，并赋给另一个byte型数组中
	 * </p>
	 * 
	 * @param n
	 *            short型数据
	 * @param bytes
	 *            赋予的数组
	 * @param offset
	 *            偏移量
	 * @return 转换后的byte型数组
	 */
	public static byte[] short2byte(short n, byte[] bytes, int offset) {
		byte[] bArray = short2byte(n);
		bytes[offset] = bArray[0];
		bytes[offset + 1] = bArray[1];
		return bArray;
	}

	/**
	 * <p>
	 * 将byte型数组转换成short型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @return 转换后的 short型数据
	 */
	public static short byte2short(byte[] bytes) {
		// The final cast keeps bit 15 as the sign, so {0x80,0x00} gives -32768.
		return (short)(((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
	}

	/**
	 * <p>
	 * 将byte型数组的中间16位转换成short型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @return 转换后的short型数据
	 */
	public static short byte2short(byte[] bytes, int offset) {
		return (short)(((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
	}

	/**
	 * <p>
	 * long型数据转换成byte型数组
	 * </p>
	 * 
	 * @param n
	 *            long型数据
	 * @return 转换后的byte型数组
	 */
	public static byte[] long2byte(long n) {
		byte[] bArray = new byte[8];
		bArray[0] = (byte)(n >> 56);
		bArray[1] = (byte)(n >> 48);
		bArray[2] = (byte)(n >> 40);
		bArray[3] = (byte)(n >> 32);
		bArray[4] = (byte)(n >> 24);
		bArray[5] = (byte)(n >> 16);
		bArray[6] = (byte)(n >> 8);
		bArray[7] = (byte)(n >> 0);
		return bArray;
	}

	/**
	 * <p>
	 * 将long型数据转换成byte型数组
	 * </p>
	 * 
	 * @param n
	 *            long型数据
	 * @param bytes
	 *            赋予的byte型数组
	 * @return 转换后的byte型数组
	 */
	public static byte[] long2byte(long n, byte[] bytes) {
		byte[] bArray = long2byte(n);
		bytes[0] = bArray[0];
		bytes[1] = bArray[1];
		bytes[2] = bArray[2];
		bytes[3] = bArray[3];
		bytes[4] = bArray[4];
		bytes[5] = bArray[5];
		bytes[6] = bArray[6];
		bytes[7] = bArray[7];
		return bArray;
	}

	/**
	 * <p>
	 * 将long型数据转换成byte型数组
	 * </p>
	 * 
	 * @param n
	 *            long型数据
	 * @param bytes
	 *            赋予的byte型数组
	 * @param offset
	 *            偏移量
	 * @return 转换后的byte型数组
	 */
	public static byte[] long2byte(long n, byte[] bytes, int offset) {
		byte[] bArray = long2byte(n);
		bytes[offset] = bArray[0];
		bytes[offset + 1] = bArray[1];
		bytes[offset + 2] = bArray[2];
		bytes[offset + 3] = bArray[3];
		bytes[offset + 4] = bArray[4];
		bytes[offset + 5] = bArray[5];
		bytes[offset + 6] = bArray[6];
		bytes[offset + 7] = bArray[7];
		return bArray;
	}

	/**
	 * <p>
	 * byte型数组转换成long型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @return 转换后的long型数据
	 */
	public static long byte2long(byte[] bytes) {
		// Each byte is widened to long before masking and shifting. With int arithmetic a shift of
		// 56 would act as 56 % 32 = 24 and put the byte in the wrong place.
		return (((long)bytes[0] & 0xff) << 56)
				| (((long)bytes[1] & 0xff) << 48)
				| (((long)bytes[2] & 0xff) << 40)
				| (((long)bytes[3] & 0xff) << 32)
				| (((long)bytes[4] & 0xff) << 24)
				| (((long)bytes[5] & 0xff) << 16)
				| (((long)bytes[6] & 0xff) << 8) | (((long)bytes[7] & 0xff));
	}

	/**
	 * <p>
	 * 将byte型数组中间的64个比特转换成long型数据
	 * </p>
	 * 
	 * @param bytes
	 *            byte型数组
	 * @param offset
	 *            偏移量
	 * @return 转换后的long型数据
	 */
	public static long byte2long(byte[] bytes, int offset) {
		return (((long)bytes[offset] & 0xff) << 56)
				| (((long)bytes[offset + 1] & 0xff) << 48)
				| (((long)bytes[offset + 2] & 0xff) << 40)
				| (((long)bytes[offset + 3] & 0xff) << 32)
				| (((long)bytes[offset + 4] & 0xff) << 24)
				| (((long)bytes[offset + 5] & 0xff) << 16)
				| (((long)bytes[offset + 6] & 0xff) << 8)
				| (((long)bytes[offset + 7] & 0xff));
	}

	/**
	 * <p>
	 * 用0填补整数的位数
	 * </p>
	 * @param number
	 *            整数
	 * @param width
	 *            指定填补后的位数
	 * @return 转换后的字符串
	 */
	public static String numberFormat(int number, int width) {
		// Setting both the minimum and maximum integer digits to width pads short numbers and cuts
		// long ones from the left: width 3 turns 7 into "007" and 12345 into "345". getInstance
		// uses the default locale, and grouping is off so no separators appear.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(width);
		nf.setMinimumIntegerDigits(width);
		return nf.format(number);
	}
	
    public static void main(String args[]){
        // Demonstration: {1,2} prints "0102". Setting field 3 turns it into "2102", and checkBit
        // then prints true.
        byte[] map={1,2};
        String str=null;
        str=byteArray2hexString(map);
        System.out.println(str);
        setBit(map,3);
        str=byteArray2hexString(map);
        System.out.println(str);        
        System.out.println(checkBit(map,3));
        System.out.println("*********************");
        
        str="你好";
    	// Hex-encodes the string's bytes in the platform default charset, then hex-encodes that
    	// ASCII hex text twice more, each round doubling the length.
    	String s=byteArray2hexString(str.getBytes());
    	System.out.println(s);
        s=byteArray2hexString(s.getBytes());
        System.out.println(s);
        s=byteArray2hexString(s.getBytes());
        System.out.println(s);
    	System.out.println("*********************");
        
        // Each hexString2byteArray undoes one encoding round, so the third decode prints the
        // original text.
        byte[] b=hexString2byteArray(s);
        System.out.println(new String(b));
        b=hexString2byteArray(new String(b));
        System.out.println(new String(b));
        b=hexString2byteArray(new String(b));
        System.out.println(new String(b));
        
    }
}
