/*
 * Collects string constants for connection types, PKCS#11 provider names and HTTP header prefixes.
 * It also keeps the location of cacipher.ini, which SocketPoolFactory and CipherConnectionPool
 * read. The location can be set from a path or a URL; otherwise getFilePath finds it on the
 * context class loader the first time it is asked. All three path methods are synchronized on the
 * class, so a setter and the lazy lookup never interleave.
 */
package cn.com.torbenia.utils.socket;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 常量类
 * </p>
 *
 */
public class SocketConstant {
	/**
	 * 服务器连接类型:socket
	 */
	public static final String SOCKET = "socket";
	/**
	 * 服务器连接类型:http
	 */
	public static final String HTTP = "http";
	/**
	 * 服务器连接类型:ssl
	 */
	public static final String SSL = "ssl";
	/**
	 * 服务器连接类型:UDP
	 */
	public static final String UDP = "udp";
	/**
	 * 服务器连接类型:TELNET
	 */
	public static final String TELNET = "telnet";
	/**
	 * 服务器连接类型:ftp
	 */
	public static final String FTP = "ftp";	
	/**
	 * 加密机类型:jsoft的soft
	 */
	public static final String JSOFT_LIB  = "soft";
	/**
	 * 加密机类型: jsoft的jsjy05b
	 */
	public static final String JSJY05B_LIB  = "jsjy";
	/**
	 * IBM PKCS11的Provider
	 */
	public static final String IBMPROVIDER = "IBMPKCS11Impl";
	/**
	 * sun PKCS11的Provider
	 */
	public static final String PKCS11="PKCS11";
	/**
	 * IBM的KeyStore
	 */
	public static final String PKCS11IBM="PKCS11IMPLKS";
	/**
	 * IBM PKCS11
	 */
	public static final String IBMPKCS11="com.ibm.crypto.pkcs11impl.provider." + IBMPROVIDER;
	/**
	 * sun PKCS11Provider
	 */
	public static final String SUNPKCS11="sun.security.pkcs11." + "SunPKCS11";
	
	/**
	 * http请求HEAD
	 */
	public static final String HTTPHEAD = "POST / HTTP/1.1\r\n";
	/**
	 * Header name prefixes, including the trailing space, to which a value is appended.
	 */
	public static final String SERVICETYPE = "Service-Type: ";
	public static final String CONTENTLENGTH = "Content-Length: ";
	/**
	 * sun私有PKCS11Provider
	 */
	public static final String SUNPROVIDER = "SunPKCS11-" + "SJYPROVIDER";
	/**
	 * System property key for the running JVM's version.
	 */
	public static final String VMVERSION = "java.vm.version";
	/**
	 * 读取返回来的长度信息
	 */
	public static final int READLENGTH = 4;
	/**
	 * Cached configuration URL shared by every caller; null until it is set or found.
	 */
	private static URL filePath = null;
	
    private static Log logger = LogFactory.getLog(SocketConstant.class);

	/**
	 * 动态设置属性文件名
	 * 
	 * @param pathWithFileName
	 *            属性文件名
	 */
	public synchronized static void setFilePath(String pathWithFileName)
			throws MalformedURLException {
		// File.toURI makes the path absolute, so a relative name is resolved against the current
		// working directory; the file need not exist yet.
		File file = new File(pathWithFileName);
		filePath = file.toURI().toURL();
	}
	/**
	 * <p>
	 * 动态设置属性文件的路径
	 * </p>
	 * @param url
	 *            文件URL路径与文件名
	 */
	public synchronized static void setFilePath(URL url){
		filePath = url;
	}
	/**
	 * 获取绝对路径的配置文件路径
	 * 
	 * @return ini文件路径
	 */
	public synchronized static URL getFilePath() {
		if (filePath == null) {
            // Looks for cacipher.ini at the class-path root. A found URL is cached, while a miss
            // logs the searched root and returns null, so the next call searches again.
            filePath = Thread.currentThread().getContextClassLoader().getResource("cacipher.ini");
            if( filePath == null){
                URL root = Thread.currentThread().getContextClassLoader().getResource("");
                String path = root == null ? "" : root.getPath();
                logger.error("Get configfile from '" + path + "' failed.");
                return null;
            }
		}
		return filePath;
	}
}
