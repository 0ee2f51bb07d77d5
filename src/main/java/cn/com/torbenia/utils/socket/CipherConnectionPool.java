/*
 * Holds one shared commons-pool GenericObjectPool of SocketUtil connections, built from
 * SocketPoolFactory and sized from cacipher.ini. getInstance creates the pool on first use,
 * pre-opens minIdle connections and counts every call. Callers then borrow, return or invalidate
 * SocketUtil objects; close only lowers the counter that GetRefCount reads.
 */
package cn.com.torbenia.utils.socket;

import java.net.URL;
import java.util.NoSuchElementException;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * <p>
 * 服务器连接池的实现
 * </p>
 *
 */
public class CipherConnectionPool {
    /**
     * Pool limits. All three are static, and getInstance lowers maxIdle and minIdle to fit a
     * configured maxActive.
     */
    private static int maxActive = 64;

    private static int maxIdle = 32;

    private static int minIdle = 8;

    private ObjectPool<SocketUtil> pool = null;

    private CipherConnectionPool() {
    }
    /**
     *          what 取得对象池当前被引用次数
     *     @return 返回当前被引用次数
     */
    public synchronized static int GetRefCount(){
        return count;
    }
    /**
     * <p>
     * 生成一个当前类的对象
     * </p>
     *
     * @return 当前类的对象
     * @throws IllegalStateException
     * @throws UnsupportedOperationException
     * @throws Exception
     */
    public synchronized static CipherConnectionPool getInstance() throws IllegalStateException,
            UnsupportedOperationException, Exception {
        if (inst == null) {
            PoolableObjectFactory<SocketUtil> factory;
            try {
                factory = SocketPoolFactory.getInstance();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                throw e;
            }
            GenericObjectPool.Config cfg = new GenericObjectPool.Config();
            
            URL filePath = SocketConstant.getFilePath();
            if (filePath == null || filePath.getPath() == null
                    || filePath.getPath().length() == 0) {
                throw new Exception("cacipher.ini path is error !!!");
            }
            Configuration config = new Configuration(filePath);
            try{
            	// Only maxActive is read from the file. A missing or non-numeric value throws,
            	// which is printed and ignored so the defaults stay; a value of 0 or less is also
            	// ignored. Example: maxActive=16 keeps maxIdle 32→16 and minIdle 8, while
            	// maxActive=4 gives 4, 4 and 4.
            	int configuredMaxActive = Integer.parseInt(config.getValue("maxActive"));
            	if (configuredMaxActive > 0){
            		maxActive = configuredMaxActive;
            		if (maxIdle > maxActive)
            			maxIdle = maxActive;
            		if (minIdle > maxIdle)
            			minIdle = maxIdle;
            	}
            }catch (Exception e) {
				e.printStackTrace();
			}
            cfg.maxActive = maxActive;
            cfg.maxIdle = maxIdle;
            cfg.minIdle = minIdle;
            // With both tests on, the pool calls the factory's validateObject, which checks
            // isConnected, on every checkout and every return.
            cfg.testOnReturn = true;
            cfg.testOnBorrow=true;
            CipherConnectionPool p = new CipherConnectionPool();
            p.pool = new GenericObjectPool<SocketUtil>(factory, cfg);
            // Each addObject calls the factory's makeObject, which opens a socket, so an
            // unreachable server makes getInstance throw here, before the pool is kept.
            for(int i=0;i<cfg.minIdle;i++)
                p.pool.addObject();
            inst = p;
        }
        // Counts every getInstance call, including the one that built the pool; each close undoes
        // one count.
        ++count;
        return inst;
    }

    /**
     * <p>
     * 从池中借一个对象
     * </p>
     *
     * @return SocketUtil 借到的对象
     *
     * @throws NoSuchElementException
     * @throws IllegalStateException
     * @throws Exception
     */
    public SocketUtil borrowObject() throws NoSuchElementException,
            IllegalStateException, Exception {
        SocketUtil s = pool.borrowObject();
        // The read timeout is set again on every borrow, converting the configured seconds to
        // milliseconds, for example 30 to 30000.
        s.socket.setSoTimeout(s.getSocketParam().getTimeout() * 1000);
        return s;
    }

    /**
     * <p>
     * 返还一个对象到池中
     * </p>
     *
     * @param s
     *            要返还的对象
     * @throws Exception
     */
    public void returnObject(SocketUtil s) throws Exception {
        pool.returnObject(s);
    }

    /**
     * <p>
     * 池中的一个对象失效调用
     * </p>
     *
     * @param s 失败的池中对象
     *
     * @throws Exception
     */
    public void invalidateObject(SocketUtil s) throws Exception {
        pool.invalidateObject(s);
    }

    public void close(){
        synchronized (CipherConnectionPool.class) {
            --count;
        }

    }

    private static CipherConnectionPool inst = null;
    private static int count=0;
}
