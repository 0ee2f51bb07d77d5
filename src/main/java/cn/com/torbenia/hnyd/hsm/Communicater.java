package cn.com.torbenia.hnyd.hsm;

import cn.com.torbenia.utils.base.BasicConvert;
import cn.com.torbenia.utils.socket.CipherConnectionPool;
import cn.com.torbenia.utils.socket.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加解密机通讯类
 * 
 */
public class Communicater {
	private static Log logger = LogFactory.getLog(Communicater.class);
	private CipherConnectionPool pool;
	private boolean isDebug = false; // 是否显示报文

	/**
	 * @return the isDebug
	 */
	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * @param isDebug
	 *            the isDebug to set
	 */
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * 
	 * 加解密机通讯构造方法
	 * 
	 * @throws Exception
	 *             连接池创建中的错误
	 */
	public Communicater() throws Exception {

		try {
			pool = CipherConnectionPool.getInstance();
			if (pool == null) {
				throw new Exception("Create connection pool failed.");
			}
		} catch (Exception e) {
			logger.error("Create cipher connection pool failed.Check the config file.");
			throw e;
		}

	}

	/**
	 * 
	 * 设备初始化
	 * 
	 */
	public boolean DeviceInit() {
		return true;
	}

	/**
	 * 
	 * 设备结束 void
	 * 
	 */
	public void DeviceFinal() {
		pool.close();
	}

	/**
	 * 
	 * 1)	功能简述 为加解密机中的一个索引生成RSA公私钥对；索引为[1,64]时，生成的公私钥对保存到加解密机中的内部索引。
	 * 2)	参数说明
	 * 输入参数 格式说明 说明 index int 索引号从0到64 bits int 生成密钥模长1024-2048，每次增加8bits exponent int 公钥指数，须为奇数，取零则不写入指数 
	 * 输出参数 格式说明 说明 去掉返回码后的加密机返回结果 Byte[] 
	 *  
	 * @param index
	 * @param bits
	 * @param exponent
	 * @return
	 * @throws Exception
	 *             byte[]
	 *             
	 */
	public byte[] generateRSAKeyPair(int index, int bits, int exponent)
			throws Exception {
		// 检验密钥索引
		if (index < 0 || index > 64) {
			throw new Exception("generateRSAKeyPair:RSA索引" + index + "不正确！！！");
		}
		// 检验RSA模长
		if (bits < 1024 || bits > 2048 || bits % 8 != 0) {
			throw new Exception("generateRSAKeyPair:RSA模长" + bits + "不正确！！！");
		}
		if (exponent < 0 || exponent > 65537) {
			throw new Exception("generateRSAKeyPair:RSA指数" + exponent + "不正确！！！");
		} else if ((exponent % 2) == 0 && exponent != 0) {
			throw new Exception("generateRSAKeyPair:RSA指数" + exponent + "不正确！！！");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] ret = null;
		try {
			// 组报文头
			dout.writeShort(0);
			// 写EI指令
			dout.write("EI".getBytes());
			// 写入密钥使用模式描述, 2标示既可用于签名验签又可用于加/解密,写入公钥模长
			dout.write("2".getBytes());
			dout.write(BasicConvert.numberFormat(bits, 4).getBytes());

			// 写入密钥用
			dout.write("01".getBytes());
			if (exponent != 0)
			{
				int explen = 1;
				byte[] bytes = BasicConvert.int2byte(exponent);
				byte[] expBytes;
				if (exponent > 255 && exponent <= 65535) { // 两字节的指数
					explen = 2;
					expBytes = new byte[2];
					System.arraycopy(bytes, 2, expBytes, 0, 2);
				} else if (exponent > 65535) { // 三字节的指数
					explen = 3;
					expBytes = new byte[3];
					System.arraycopy(bytes, 1, expBytes, 0, 3);
				} else { // 一字节的指数
					explen = 1;
					expBytes = new byte[1];
					System.arraycopy(bytes, 3, expBytes, 0, 1);
				}
				dout.write(BasicConvert.numberFormat(explen, 4).getBytes());
				dout.write(expBytes);
			}
			if (index > 0) {
				dout.write("K".getBytes());
				dout.write(BasicConvert.numberFormat(index, 4).getBytes());
				dout.write("00".getBytes());
			}
			ret = sendAndReceiveData(bout, dout);

			// 获取报文头中的返回码
			byte[] buf = new byte[2];
			System.arraycopy(ret, 0, buf, 0, 2);
			int errnum = Integer.parseInt(new String(buf));
			if (errnum != 0) {
				throw new Exception("errcode[" + new String(buf) + "]");
			}

			// 去掉返回码后的返回结果

			byte[] retBuf = new byte[ret.length - 2];
			System.arraycopy(ret, 2, retBuf, 0, retBuf.length);

			return retBuf;
		} catch (Exception e) {
			logger.error("generateRSAKeyPair is error:" + e.getMessage());
			throw e;
		}
	}
	/**
	 * 
	 *  1)	功能简述 为加解密机中的一个索引赋值RSA公钥
2)	参数说明
输入参数			格式说明	说明
index			int	索引号从1到64
pk	Byte[]	DER格式的公钥
输出参数		格式说明	说明
	返回值	int	0：成功

	 * @param index
	 * @param pk
	 * @return
	 * @throws Exception
	 * int
	 *
	 */
	public int saveRSAPubkey(int index, byte[] pk) throws Exception {
		// 检验密钥索引

		if (index <= 0 || index > 64) {
			throw new Exception("saveRSAPubkey: RSA索引" + index + "不正确！！！");
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] ret = null;
		try {
			// 组报文头
			dout.writeShort(0);
			// 写es指令
			dout.write("es".getBytes());

			// 写入密钥用
			dout.write("01".getBytes());
			dout.write(pk);
			dout.write("K".getBytes());
			dout.write(BasicConvert.numberFormat(index, 4).getBytes());
			dout.write("00".getBytes());

			ret = sendAndReceiveData(bout, dout);

			// 获取报文头中的返回码
			byte[] buf = new byte[2];
			System.arraycopy(ret, 0, buf, 0, 2);
			int errnum = Integer.parseInt(new String(buf));
			if (errnum != 0) {
				throw new Exception("errcode[" + new String(buf) + "]");
			}
		} catch (Exception e) {
			logger.error("saveRSAPubkey is error : " + e.getMessage());
			throw e;
		}
		return 0;
	}
	/**
	 * 
	 *  1)	功能简述 用公钥验签
2)	参数说明
输入参数			格式说明	说明
index			int	索引号从1到64
pk	Byte[]	公钥
data	Byte[]	被签名的数据
sign	Byte[]	签名值
输出参数		格式说明	说明
	返回值	int	0：签名正确；1：签名错误；其他返回码抛出异常。

	 * @param index
	 * @param pk
	 * @param data
	 * @param sign
	 * @return
	 * @throws Exception
	 * int
	 *
	 */
	public int verifySignByRSAPubkey(int index, byte[] pk, byte[] data,
			byte[] sign) throws Exception {
		// 检验密钥索引
		int errnum = 0;
		if (index <= 0 || index > 64) {
			throw new Exception("verifySignByRSAPubkey: RSA索引" + index + "不正确！！！");
		}
		if (sign == null) {
			throw new Exception("verifySignByRSAPubkey: 签名值为空！！！");
		}
		if (data == null) {
			throw new Exception("verifySignByRSAPubkey: 数据块为空！！！");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] ret = null;
		try {
			// 组报文头
			dout.writeShort(0);
			// 写EY指令
			dout.write("EY".getBytes());

			// 写入密钥用
			dout.write("01".getBytes());
			// 写入javaflag 01为java格式
			dout.write("01".getBytes());
			// 写入签名值长度
			dout.write(BasicConvert.numberFormat(sign.length, 4).getBytes());
			// 写入签名值
			dout.write(sign);
			// 分隔符;
			dout.write(";".getBytes());
			// 写入数据块长度
			dout.write(BasicConvert.numberFormat(data.length, 4).getBytes());
			dout.write(data);
			dout.write(";".getBytes());
			if (index > 0) {
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write(BasicConvert.numberFormat(index, 4).getBytes());
			} else {
				if (pk == null) {
					throw new Exception("pk is null");
				}
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write("9999".getBytes());
				// 写入公钥
				dout.write(pk);
			}

			ret = sendAndReceiveData(bout, dout);

			// 获取报文头中的返回码
			byte[] buf = new byte[2];
			System.arraycopy(ret, 0, buf, 0, 2);
			errnum = Integer.parseInt(new String(buf));
			if (errnum == 0) {
				return errnum;
			} else if (errnum == 1) {
				return 1;
			} else {
				throw new Exception("errcode[" + new String(buf) + "]");
			}
		} catch (Exception e) {
			logger.error("verifySignByRSAPubkey is error : " + e.getMessage());
			throw e;
		}
	}
	/**
	 * 
	 *  1)	功能简述 用公钥加密
2)	参数说明
输入参数			格式说明	说明
Index			int	为0时使用pk值
pk	Byte[]	公钥
plaintext	Byte[]	数据块
输出参数		格式说明	说明
	返回	Byte[]	密文块
	 * @param index
	 * @param pk
	 * @param plaintext
	 * @return
	 * @throws Exception
	 * byte[]
	 *
	 */
	public byte[] encByRSAPubkey(int index, byte[] pk, byte[] plaintext)
			throws Exception {
		// 检验密钥索引

		if (index < 0 || index > 64) {
			throw new Exception("encByRSAPubkey: RSA索引" + index + "不正确！！！");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] ret = null;
		try {
			// 组报文头
			dout.writeShort(0);
			// 写3A指令
			dout.write("3A".getBytes());

			// 写入密钥用
			dout.write("01".getBytes());
			// 写入javaflag 01为java格式
			dout.write("01".getBytes());

			// 写入数据块长度
			dout.write(BasicConvert.numberFormat(plaintext.length, 4).getBytes());
			dout.write(plaintext);
			dout.write(";".getBytes());
			// 密钥内部索引号，若密钥索引号为0，写入K9999后直接跟密钥
			if (index > 0) {
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write(BasicConvert.numberFormat(index, 4).getBytes());
			} else {
				if (pk == null) {
					throw new Exception("pk is null");
				}
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write("9999".getBytes());
				dout.write(pk);
			}

			ret = sendAndReceiveData(bout, dout);

			// 获取报文头中的返回码
			byte[] buf = new byte[2];
			System.arraycopy(ret, 0, buf, 0, 2);
			int errnum = Integer.parseInt(new String(buf));
			if (errnum != 0) {
				throw new Exception("errcode[" + new String(buf) + "]");
			}

			// 去掉返回码后的返回结果
			byte[] retBuf = new byte[ret.length - 2];
			System.arraycopy(ret, 2, retBuf, 0, retBuf.length);
			return retBuf;
		} catch (Exception e) {
			logger.error("encByRSAPubkey is error : " + e.getMessage());
			throw e;
		}
	}
	/**
	 * 
	 * 1)	功能简述 用私钥解密
2)	参数说明
输入参数			格式说明	说明
Index			int	为0时使用vk值
vk	Byte[]	私钥
ciphertext	Byte[]	密文块
输出参数		格式说明	说明
	返回值	Byte[]	去掉返回码后的解密结果
 * 
	 * @param index
	 * @param vk
	 * @param ciphertext
	 * @return
	 * @throws Exception
	 * byte[]
	 *
	 */
	public byte[] decByRSAPrikey(int index, byte[] vk, byte[] ciphertext)
			throws Exception {
		// 检验密钥索引
		if (index < 0 || index > 64) {
			throw new Exception("decByRSAPrikey: RSA索引" + index + "不正确！！！");
		}

		if (ciphertext == null || ciphertext.length < 128 || ciphertext.length > 256) {
			throw new Exception("decByRSAPrikey: 密文为空或长度不正确！！！");
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] ret = null;
		try {
			// 组报文头
			dout.writeShort(0);
			// 写3B指令
			dout.write("3B".getBytes());

			// 写入密钥用
			dout.write("01".getBytes());
			// 写入javaflag 01为java格式
			dout.write("01".getBytes());

			// 写入数据块长度
			dout.write(BasicConvert.numberFormat(ciphertext.length, 4).getBytes());
			dout.write(ciphertext);
			dout.write(";".getBytes());
			// 密钥内部索引号，若密钥索引号为0，写入K9999后跟密钥长度和密钥
			if (index > 0) {
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write(BasicConvert.numberFormat(index, 4).getBytes());
			} else {
				if (vk == null) {
					throw new Exception("vk is null");
				}
				// 写入密钥索引
				dout.write("K".getBytes());
				dout.write("9999".getBytes());
				// 写入私钥长度和私钥
				dout.write(BasicConvert.numberFormat(vk.length, 4).getBytes());
				dout.write(vk);

			}

			ret = sendAndReceiveData(bout, dout);
			// 获取报文头中的返回码
			byte[] buf = new byte[2];
			System.arraycopy(ret, 0, buf, 0, 2);
			int errnum = Integer.parseInt(new String(buf));
			if (errnum != 0) {
				throw new Exception("errcode[" + new String(buf) + "]");
			}

			// 去掉返回码后的返回结果
			byte[] retBuf = new byte[ret.length - 2];
			System.arraycopy(ret, 2, retBuf, 0, retBuf.length);
			return retBuf;
		} catch (Exception e) {
			logger.error("decByRSAPrikey is error : " + e.getMessage());
			throw e;
		}
	}





	/**
	 * 
	 * 发送并接受数据 byte[]
	 * 
	 * @param bout
	 * @param dout
	 * @return
	 * @throws Exception
	 * 
	 */

	private byte[] sendAndReceiveData(ByteArrayOutputStream bout,
			DataOutputStream dout) throws Exception {
		if (pool == null) {
			logger.error("Connect pool has not initialized.");
			throw new Exception("Connect pool has not initialized.");
		}
		byte[] sendBuf = null;
		try {
			dout.writeShort(dout.size() - 2);
		} catch (IOException e) {
			logger.error("Socket init error.");
			throw e;
		}

		// 将追加在末尾的报文长度移到报文头
		byte[] cmdBuf = new byte[2];
		byte[] buf = bout.toByteArray();
		System.arraycopy(buf, buf.length - 2, buf, 0, 2);
		System.arraycopy(buf, 2, cmdBuf, 0, 2);

		sendBuf = new byte[buf.length - 2];
		System.arraycopy(buf, 0, sendBuf, 0, buf.length - 2);

		DataInputStream input = null;
		SocketUtil s = null;
		try {
			s = pool.borrowObject();
			input = s.send(sendBuf);
		} catch (IOException e) {
			logger.error("Socket write error.");
			pool.invalidateObject(s);
			s = null;
			throw e;
		}

		int len = 0;
		byte[] response = null;
		try {
			len = input.readShort();
			response = new byte[len];
			input.readFully(response);
		} catch (IOException e) {
			logger.error("Socket read error.");
			pool.invalidateObject(s);
			s = null;
			throw e;
		}

		try {
			if (s != null) {
				pool.returnObject(s);
			}
		} catch (IOException e) {
			throw e;
		}

		buf = new byte[2];

		PrintBuf(1,response, response.length);

		System.arraycopy(response, 0, buf, 0, 2);
		int responseCmd = bytes2short(buf);

		int sendCmd = bytes2short(cmdBuf);

		if (responseCmd != sendCmd + 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("Response Command error.recCmd: ").append(responseCmd)
					.append(",expect: ").append(sendCmd + 1);
			logger.error(sb.toString());
			throw new Exception(sb.toString());
		}

		// 去掉响应命令码后的返回结果
		byte[] retBuf = new byte[response.length - 2];
		System.arraycopy(response, 2, retBuf, 0, retBuf.length);

		return retBuf;

	}

	/**
	 * 字节数组转成整数
	 * 
	 * @param b
	 *            要转换的btye数组
	 * @return int
	 */
	private int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;

		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * 字节数组转成整数
	 * 
	 * @param b
	 *            要转换的btye数组
	 * @return int
	 */
	private int bytes2short(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;

		for (int i = 0; i < 2; i++) {
			res <<= 8;
			temp = b[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * 
	 * 显示报文 void
	 * 
	 * @param bl
	 *            显示格式，为1时每16字节换行并以逗号分隔
	 * @param b
	 *            报文
	 * @param len
	 *            长度
	 * 
	 */
	public void PrintBuf(int bl,byte[] b, int len) {
		if (isDebug) {
			String hex;
			for (int i = 0; i < len; i++) {
				hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				if (bl == 1) {
					if (i % 16 == 0) {
						System.out.println();
					}
					System.out.print(hex.toUpperCase());
					System.out.print(",");
				} else {
					System.out.print(hex.toUpperCase());
				}

			}
			System.out.println();
		}
	}

}
