/*
 * Configuration read from and written back to a file, and where SocketConstant finds
 * cacipher.ini.
 */
package cn.com.torbenia.utils.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valuesAreReadChangedAndSavedBack() throws Exception {
        File file = folder.newFile("settings.ini");
        Files.write(file.toPath(), "host=127.0.0.1\nport=8018\n".getBytes());
        URL url = file.toURI().toURL();
        Configuration config = new Configuration(url);
        assertEquals("127.0.0.1", config.getValue("host"));
        // A missing key returns the given default.
        assertEquals("30", config.getValue("timeouts", "30"));

        config.setValue("port", "9000");
        // Without arguments, saveFile writes back to the URL the values came from. Fresh reads
        // show the change and the untouched host.
        config.saveFile();
        assertEquals("9000", new Configuration(url).getValue("port"));
        assertEquals("127.0.0.1", new Configuration(url).getValue("host"));

        File other = new File(folder.getRoot(), "other.ini");
        // Saving to another path writes the header text as a leading "#" comment line.
        config.saveFile(other.getPath(), "HSM");
        assertTrue(new String(Files.readAllBytes(other.toPath())).startsWith("#HSM"));
        assertEquals("9000", new Configuration(other.toURI().toURL()).getValue("port"));
    }

    @Test
    public void filePathIsFoundOnTheClassPathOrSet() throws Exception {
        // By default the path is the cacipher.ini found on the class path. Because setFilePath
        // changes static state, this holds only while nothing earlier in the same JVM has called
        // it.
        assertEquals(getClass().getClassLoader().getResource("cacipher.ini"),
                SocketConstant.getFilePath());
        SocketConstant.setFilePath("conf/cacipher.ini");
        // A relative path is resolved against the working directory and returned as a file URL.
        assertEquals(new File("conf/cacipher.ini").getAbsoluteFile().toURI().toURL(),
                SocketConstant.getFilePath());
    }
}
