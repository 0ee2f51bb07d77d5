/*
 * TassHnydAPI before openHsm, and openHsm with no HSM listening on the port in cacipher.ini.
 */
package cn.com.torbenia.hnyd.hsm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpenHsmTest {

    @Test
    public void callsBeforeOpenAndOpenWithoutHsmThrow() {
        Exception e = assertThrows(Exception.class, () -> TassHnydAPI.generateProvKeyPair("21"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("has not initizlized."));
        e = assertThrows(Exception.class, () -> TassHnydAPI.decryptByProvVK("21", "AAAA"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("has not initizlized."));

        e = assertThrows(Exception.class, TassHnydAPI::openHsm);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Create communicate object failed."));
        assertFalse(TassHnydAPI.isInit());
        // A second try still finds no HSM.
        assertThrows(Exception.class, TassHnydAPI::openHsm);
    }
}
