/*
 * Runs one end-to-end check against the HSM through TassHnydAPI. It opens the device, generates a
 * key pair under index "21" and imports the returned public key under index "22". It then encrypts
 * a fixed string with index "22" and decrypts the result with index "21", printing each value. A
 * null result from any step becomes an exception that the catch block prints.
 */
package cn.com.torbenia.hnyd.test;

import cn.com.torbenia.hnyd.hsm.TassHnydAPI;

public class Test {
    public static void main(String args[]) {
        try {
            if (!TassHnydAPI.openHsm()){
                System.out.println("openHsm fail!");
                return;
            }

            String provKeyid = "21";
            String centerKeyid = "22";

            // 1.供应商生成密钥对
            String pk = TassHnydAPI.generateProvKeyPair(provKeyid);
            if (pk == null)
                throw new Exception("generateProvKeyPair");
            System.out.println("PK: " + pk);

            // 2.分中心导入供应商公钥
            int ret = TassHnydAPI.updateCenterPK(centerKeyid, pk, null);
            System.out.println("updateCenterPK : " + ret);
            // Any non-zero code ends the run after it is printed, so encryption is never tried
            // against a key that failed to import.
            if (ret != 0)
                return;

            // 3.加密
            String data = "12345678";
            String ciphertext = TassHnydAPI.encryptByCenterPK(centerKeyid, data);
            if (ciphertext == null)
                throw new Exception("encryptByCenterPK");
            System.out.println("CipherText: " + ciphertext);

            // 4.解密
            String plaintext = TassHnydAPI.decryptByProvVK(provKeyid, ciphertext);
            if (plaintext == null)
                throw new Exception("decryptByProvVK");
            System.out.println("PlainText: " + plaintext);


        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
