/*
 * Tests MDRsaEncrypt against the private half of its key pair, loaded from the test resource
 * rsa_private_key.b64 as PKCS#8. The helper does what RSAUtils.run does, but with the private key,
 * so each module result is checked by the inverse operation. The block sizes 256 and 245 fit a
 * 2048-bit key, with 256 modulus bytes and 256 - 11 = 245 bytes of room under padding. Every call
 * answers on callback "cb".
 */
package com.pelronor.hybird.module.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelronor.hybird.Page;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDRsaEncryptTest {

    private Page page;
    private MDRsaEncrypt rsa;
    private PrivateKey privateKey;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        rsa = new MDRsaEncrypt(page.activity, page.webview);
        try (InputStream in = getClass().getResourceAsStream("/rsa_private_key.b64")) {
            // The MIME decoder skips line breaks, so the resource may be wrapped.
            byte[] der = Base64.getMimeDecoder().decode(in.readAllBytes());
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    /** The private key's side: text through RSA/ECB/PKCS1Padding in blocks. */
    private byte[] privateKeyCipher(int mode, byte[] input, int block) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A for loop does nothing on empty input and returns an empty array, unlike the do-while
        // in RSAUtils.run.
        for (int i = 0; i < input.length; i += block) {
            out.write(cipher.doFinal(input, i, Math.min(block, input.length - i)));
        }
        return out.toByteArray();
    }

    @Test
    public void encryptAnswersEachValueEncryptedWithThePublicKey() throws Exception {
        // 200 three-byte UTF-8 characters make 600 bytes, which is more than one 245-byte block.
        // The value needs 3 blocks and comes back as 768 cipher bytes, read here in 256-byte
        // blocks.
        String longValue = "长".repeat(200);
        rsa.encrypt(new JSONObject().put("a", "x").put("b", longValue).toString(), "cb");

        JSONObject answer = new JSONObject(page.data("cb"));
        assertEquals(2, answer.length());
        for (String key : new String[] {"a", "b"}) {
            String value = answer.getString(key);
            // Each answered value must be base64 without line breaks.
            assertFalse(value.contains("\n"));
            byte[] plain = privateKeyCipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value), 256);
            assertEquals(key.equals("a") ? "x" : longValue, new String(plain, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void decryptAnswersThePlainValuesAndJsonAsJson() throws Exception {
        // Both texts fit in one 245-byte block, so each makes a single 256-byte cipher block.
        String text = Base64.getEncoder().encodeToString(privateKeyCipher(Cipher.ENCRYPT_MODE, "明文".getBytes(StandardCharsets.UTF_8), 245));
        String json = Base64.getEncoder().encodeToString(privateKeyCipher(Cipher.ENCRYPT_MODE, "{\"k\":1}".getBytes(StandardCharsets.UTF_8), 245));
        rsa.decrypt(new JSONObject().put("a", text).put("b", json).toString(), "cb");

        JSONObject answer = new JSONObject(page.data("cb"));
        assertEquals("明文", answer.getString("a"));
        // A decrypted value that parses as JSON is answered as a JSON object, not as a string.
        assertEquals(1, answer.getJSONObject("b").getInt("k"));
    }

    @Test
    public void verifyAnswersWhetherTheSignatureMatches() throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update("内容".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());

        rsa.verify(new JSONObject().put("content", "内容").put("sign", sign).toString(), "cb");
        assertEquals("{\"result\":true}", page.data("cb"));
        // One changed character in the content must make the same signature fail.
        rsa.verify(new JSONObject().put("content", "内容!").put("sign", sign).toString(), "cb");
        assertEquals("{\"result\":false}", page.data("cb"));
    }

    @Test
    public void badParamsAnswerErrors() throws Exception {
        // Empty params and non-JSON params answer different error texts.
        rsa.encrypt("", "cb");
        assertEquals("传入的参数为空", page.error("cb"));
        rsa.encrypt("not json", "cb");
        assertEquals("传入的参数格式错误", page.error("cb"));
        // A value that doesn't decrypt under the public key answers the decryption error instead
        // of a result.
        rsa.decrypt("{\"a\":\"bm90IGNpcGhlcnRleHQ=\"}", "cb");
        assertEquals("数据解密出错,请检查公钥是否正确", page.error("cb"));
        // A missing sign is rejected before any verification.
        rsa.verify("{\"content\":\"x\"}", "cb");
        assertEquals("content和sign不能为空", page.error("cb"));
    }
}
