/*
 * Commons-pool factory that turns the host, port and timeouts entries of cacipher.ini into one
 * SocketParam and opens SocketUtil connections from it. The pool calls makeObject to open a
 * connection and activateObject to reconnect a dropped one before lending it. It calls
 * validateObject on borrow and return, and destroyObject on eviction or invalidation. One instance
 * is created lazily and reused, so every connection shares the same SocketParam object.
 */
package cn.com.torbenia.utils.socket;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * <p>
 * 服务器连接创建工厂
 * </p>
 * <p>
 * 产生池中服务器连接原子对象；<br>
 * 服务器连接原子对象：当操作成功时服务器连接被打开；<br>
 * 当服务器连接失败或失效时服务器连接被销毁,对连接池资源释放
 * </p>
 *
 */
public class SocketPoolFactory implements PoolableObjectFactory<SocketUtil> {
    private static Log logger = LogFactory.getLog(SocketPoolFactory.class);

	private static SocketPoolFactory factory = null;

	private SocketParam socketParam = null;

	private SocketPoolFactory() throws Exception {
        URL filePath = SocketConstant.getFilePath();
        if (filePath == null || filePath.getPath() == null
        		|| filePath.getPath().length() == 0) {
        	throw new Exception("cacipher.ini path is error !!!");
        }
        Configuration config = new Configuration(filePath);
        try {
        	// Missing keys return null, and Integer.parseInt then throws. Any failure here is
        	// logged and replaced by a single exception naming the file path.
        	String ip = config.getValue("host");
        	int port = Integer.parseInt(config.getValue("port"));
        	// timeouts is in seconds; SocketUtil multiplies it by 1000 for the socket's read
        	// timeout.
        	int timeout = Integer.parseInt(config.getValue("timeouts"));
        	socketParam = new SocketParam();
        	socketParam.setIp(ip);
        	socketParam.setPort(port);
        	socketParam.setTimeout(timeout);
        	// Always the plain TCP type, the one branch in which SocketUtil.connect opens a
        	// socket.
        	socketParam.setType(SocketConstant.SOCKET);
		} catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception("Parse config file failed.[" + filePath.getPath() + "]");
		}
	}

	/**
	 * <p>
	 * 创建原子对象,即连接一个服务器端
	 * </p>
	 *
	 * @return SocketUtil 返回创建的原子服务器连接对象
	 * @throws Exception
	 */
	public SocketUtil makeObject() throws Exception {
		SocketUtil obj = null;
		if (socketParam == null)
			throw new Exception("there is no valid socketParam.");
		try {
			obj = new SocketUtil(socketParam);
			// The socket is opened here, so a failed connect never yields a pooled object. The
			// error is printed, logged and rethrown with the host added.
			obj.connect();
		} catch (Exception e) {
			obj = null;
			String msg = "Connect to hsm " + socketParam.getIp() + " failed.";
			System.out.println(msg);
            logger.error(e.getMessage() + "\t" + msg);
            throw new Exception(e.getMessage() + "\t" + msg);
		}
		return obj;
	}

	/**
	 * <p>
	 * 借对象前先检查对象是否断开，
	 * 如对象已断开则重新连接
	 * </p>
	 *
	 * @param obj
	 *            将要连接成功的原子对象
	 */
	public void activateObject(SocketUtil obj) throws Exception {
		if (!obj.isConnected()) {
			obj.connect();
		}
	}

	/**
	 * <p>
	 * 把对象置入池中
	 * </p>
	 * <p>
	 * 在此不做任何事情。
	 * </p>
	 *
	 * @param socket
	 *            将要置入池中的对象
	 */
	public void passivateObject(SocketUtil socket) throws Exception {

	}

	/**
	 * 验证对象是否仍处于连接状态<br>
	 *
	 * @param obj
	 *            要验证的对象
	 * @return <br>
	 *         验证成功则返回true；<br>
	 *         验证失败则返回false。
	 */
	public boolean validateObject(SocketUtil obj) {
		return obj.isConnected();
	}

	/**
	 * <p>
	 * 销毁原子服务器连接
	 * </p>
	 *
	 * @param obj
	 *            将要销毁的对象
	 */
	public void destroyObject(SocketUtil obj) throws Exception {
		if (obj != null) {
			if (obj.isConnected()) {
				obj.disConnect();
				// Because the SocketParam is shared, clearing lastuse here changes it for every
				// connection from this factory.
				obj.getSocketParam().setLastuse(false);
			}
			obj = null;
		}
	}

	/**
	 * <p>
	 * 取得Factory的类实例，采用单态模式生成
	 * </p>
	 *
	 * @return PoolableObjectFactory 返回PoolableObjectFactory类型的对象
	 * @throws Exception
	 */
	public synchronized static SocketPoolFactory getInstance() throws Exception {
		if (factory == null)
			factory = new SocketPoolFactory();
		return factory;
	}

}
