/*
 * Static front end over one shared Communicater. openHsm locates cacipher.ini on the classpath,
 * hands it to SocketConstant, builds the Communicater and sets isInit. Every other method throws
 * until that has succeeded. Each of them then parses keyid as a decimal key index, sends one
 * device command, and converts between hex, Base64 or String and the raw bytes.
 */
package cn.com.torbenia.hnyd.hsm;

import cn.com.torbenia.utils.base.BasicConvert;
import cn.com.torbenia.utils.socket.SocketConstant;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * 加解密机API
 * 
 */
public class TassHnydAPI {
	/**
	 * updateCenterPK wraps the hex modulus between these two hex strings to form the DER key
	 * bytes. The header is 18 hex digits, which is 9 bytes, the same offset generateProvKeyPair
	 * skips.
	 */
	private final static String DER_Header = "3082010A0282010100";
	private final static String DER_Tailer = "0203010001";
	
	private static Communicater communicater = null;

	private static Log logger = LogFactory.getLog(TassHnydAPI.class);

	/** 判断是否初始化 */
	private static boolean isInit = false;

	/**
	 * @param isInit
	 *            the isInit to set
	 */
	private static void setInit(boolean isInit) {
		TassHnydAPI.isInit = isInit;
	}

	/**
	 * @return the isInit
	 */
	public static boolean isInit() {
		return isInit;
	}

	/**
	 * 
	 * 
	 * OpenHsm 初始化( 只执行一次 )
	 * 
	 * @return boolean
	 * 
	 */
	synchronized public static boolean openHsm() throws Exception {

		if (communicater == null) {

			synchronized (TassHnydAPI.class) {

				if (communicater == null) {
					// 设置环境变量
					String file = "cacipher.ini";
					try {
						URL url = TassHnydAPI.class.getClassLoader()
								.getResource(file);
						if (url == null) {
							throw new Exception("getResource: " + file
									+ ", return null");
						}
						String filepath = url.getPath();

						logger.debug("configfile: " + filepath);

						// This must run before new Communicater(), because that constructor
						// obtains the connection pool.
						SocketConstant.setFilePath(url);
					} catch (Exception e) {
						String msg = "Set configfile environment to '" + file
								+ "' failed.";
						System.out.println(msg);
						logger.error(msg);
						logger.error(e.getMessage());
						throw new Exception(msg + "\t" + e.getMessage());
					}

					try {
						communicater = new Communicater();
					} catch (Exception e) {
						String msg = "Create communicate object failed.["
								+ e.getMessage() + "]";
						System.out.println(msg);
						logger.error(msg);
						logger.error(e.getMessage());
						communicater = null;
						throw new Exception(msg + "\t" + e.getMessage());

					}
					if (communicater == null) {
						return false;
					}

					setInit(true);

				}

			}

		}

		return true;

	}


	
	/** 生成密钥对并返回用户公钥模数 */
	public static String generateProvKeyPair(String keyid) 
	throws Exception {
		if (!TassHnydAPI.isInit()) {
			String msg = "generateProvKeyPair: Cipher device has not initizlized.";
			logger.warn(msg);
			throw new Exception(msg);
		}
		// Exponent 0 makes the EI command omit the exponent field. A keyid of 0 writes no K index,
		// so the pair is not stored on the device.
		byte[] ret = communicater.generateRSAKeyPair(Integer.parseInt(keyid), 2048, 0);
		if (ret == null) {
			logger.error("generateProvKeyPair fail.");
			return null;
		}
		
		// The first 270 result bytes are treated as the DER public key, and the 256 bytes from
		// offset 9 are returned as 512 hex digits. A result shorter than 270 bytes throws here.
		byte[] derPK = new byte[270];
		System.arraycopy(ret, 0, derPK, 0, 270);
		
		byte[] pk = new byte[256];
		System.arraycopy(derPK, 9, pk, 0, 256);
		return BasicConvert.byteArray2hexString(pk);
		
	}
	
	/**
	 * 更新中心公钥
	 * @param keyid 密钥索引号
	 * @param pk 公钥模数
	 * @param sign 签名值
	 * @return
	 * @throws Exception
	 * int 0：成功
	 *
	 */
	public static int updateCenterPK(String keyid, String pk, String sign) 
	throws Exception {
			if (!TassHnydAPI.isInit()) {
				String msg = "updateCenterPK: Cipher device has not initizlized.";
				logger.warn(msg);
				throw new Exception(msg);
			}
			// sign is not used; pk must be hex digits so that the whole string decodes.
			String derPK = DER_Header + pk + DER_Tailer;
			return communicater.saveRSAPubkey(Integer.parseInt(keyid), BasicConvert.hexString2byteArray(derPK));
	}
	
	/**
	 * 使用中心公钥加密
	 * @param keyid 密钥索引号
	 * @param plaintext 明文
	 * @return
	 * @throws Exception
	 * String Base64编码的密文
	 *
	 */
	public static String encryptByCenterPK(String keyid, String plaintext) 
	throws Exception {
		if (!TassHnydAPI.isInit()) {
			String msg = "encryptByCenterPK: Cipher device has not initizlized.";
			logger.warn(msg);
			throw new Exception(msg);
		}
		// With a null pk, keyid must be 1 to 64, because 0 makes encByRSAPubkey throw "pk is
		// null". getBytes uses the platform charset.
		byte[] ret = communicater.encByRSAPubkey(Integer.parseInt(keyid), null, plaintext.getBytes());
		if (ret == null) {
			logger.error("encryptByCenterPK fail.");
			return null;
		}
		// The first 4 bytes of the result are dropped before Base64 encoding; a result shorter
		// than 4 bytes throws NegativeArraySizeException.
		int len = ret.length - 4;
		byte[] cipherBytes = new byte[len];
		System.arraycopy(ret, 4, cipherBytes, 0, len);
		String ciphertext = new String(Base64.encode(cipherBytes));
		return ciphertext;
	}
	/**
	 * 使用用户私钥解密
	 * @param keyid 用户密钥索引号
	 * @param ciphertext Base64编码的密文
	 * @return
	 * @throws Exception
	 * String 明文
	 *
	 */
	public static String decryptByProvVK(String keyid, String ciphertext)
	throws Exception {
		if (!TassHnydAPI.isInit()) {
			String msg = "decryptByProvVK: Cipher device has not initizlized.";
			logger.warn(msg);
			throw new Exception(msg);
		}
		// The decoded ciphertext must be 128 to 256 bytes long, or decByRSAPrikey rejects it;
		// keyid 0 also fails because vk is null.
		byte[] cipherBytes = Base64.decode(ciphertext.getBytes());
		byte[] ret = communicater.decByRSAPrikey(Integer.parseInt(keyid), null, cipherBytes);
		if (ret == null) {
			logger.error("decryptByProvVK fail.");
			return null;
		}
		int len = ret.length - 4;
		byte[] plainBytes = new byte[len];
		System.arraycopy(ret, 4, plainBytes, 0, len);
		return new String(plainBytes);
		
	}


}
