package hand.certification.yiwei.com.ewaymoudle;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of the face image.
 */
public class Des {

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    /** Runs data through DES with key in Cipher mode (ENCRYPT_MODE or DECRYPT_MODE). */
    public byte[] DesEncrypt(byte[] key, byte[] data, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("DES failed", e);
        }
    }
}
