/*
 * Wraps a java.util.Properties table loaded from a URL and lets callers read, change and write its
 * key=value entries. The URL constructor loads the data once. getValue and setValue then work only
 * on that in-memory copy until saveFile writes it to a file path.
 */
package cn.com.torbenia.utils.socket;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.naming.ConfigurationException;

/**
 * <p>
 * 读取cacipher.ini配置文件的操作类
 * </p>
 *
 */
public class Configuration{
	private Properties config = new Properties();
    private URL furl = null;
    public URL getFurl() {
        return furl;
    }
    public void setFurl(URL furl) {
        this.furl = furl;
    }
    public Configuration() {
    }
    /**
     * 构造方法,指定配置文件名
     * @param fileUrl 指定的配置文件名
     */
    public Configuration(URL fileUrl) throws ConfigurationException {
        try {
            // Properties.load on an InputStream reads ISO 8859-1 text with escapes. Any
            // IOException while opening or reading becomes a ConfigurationException that names the
            // URL.
            URLConnection uc = fileUrl.openConnection();
            try (InputStream in = uc.getInputStream()) {
                config.load(in);
            }
        }
        catch (IOException ex){
            throw new ConfigurationException("无法读取指定的配置文件:" + fileUrl);
        }
        furl = fileUrl;
    }
    /**
     * 返回配置项
     * @param itemName 项名称
     * @return 配置项值
     */
    public String getValue(String itemName){
        // Returns null when the key is absent, so callers that parse the result must handle that
        // case.
        return config.getProperty(itemName);
    }
    /**
     * 返回配置项
     * @param itemName 项名称
     * @param defaultValue 默认值
     * @return 配置项值
     */
    public String getValue(String itemName,String defaultValue){
        return config.getProperty(itemName,defaultValue);
    }
    /**
     * 设置配置项
     * @param itemName 配置项名称
     * @param value 配置项值
     */
    public void setValue(String itemName,String value) {
        config.setProperty(itemName,value);
    }
    /**
     * 保存文件
     * @param fileName 指定的配置文件名
     * @param description 文件描述
     */
    public void saveFile(String fileName,String description) throws ConfigurationException {
        try {
            // Writes every entry, with the description as a leading comment line. An IOException
            // is rethrown as a ConfigurationException that names the file.
            try (FileOutputStream fout = new FileOutputStream(fileName)) {
                config.store(fout,description);
            }
        }
        catch (IOException ex) {
            throw new ConfigurationException("无法保存指定的配置文件:" + fileName);
        }
    }
    /**
     * 保存文件
     * @param fileName 指定的配置文件名
     */
    public void saveFile(String fileName) throws ConfigurationException {
        saveFile(fileName,"");
    }

    public void saveFile() throws ConfigurationException {
        saveFile(furl.getPath());
    }
}
