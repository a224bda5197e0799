/*
 * Encrypts, decrypts and checks signatures with an RSA public key given as base64 of an
 * X.509-encoded key; the key is parsed again on every call. Encrypt and decrypt both pass through
 * run, which feeds the input to one RSA/ECB/PKCS1Padding cipher in fixed-size blocks and
 * concatenates the outputs. Encryption uses blocks of modulus bytes minus 11, and decryption uses
 * blocks of the full modulus size.
 */
package com.pelronor.hybird.module.rsa;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the public key from Config.json (base64 of an X.509 key).
 */
class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** Encrypts value with the public key, in blocks, as base64 text. */
    static String encrypt(String value, String publicKey) throws Exception {
        RSAPublicKey key = key(publicKey);
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        // With a 2048-bit key each block holds 256 - 11 = 245 plain bytes and gives 256 cipher
        // bytes, so 600 UTF-8 bytes split 245/245/110 and give 768 bytes. Base64.DEFAULT may wrap
        // the text with line breaks.
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, key, plain, key.getModulus().bitLength() / 8 - 11), Base64.DEFAULT);
    }

    /** Decrypts base64 text that the private key encrypted, block by block. */
    static String decrypt(String value, String publicKey) throws Exception {
        RSAPublicKey key = key(publicKey);
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        // Cipher blocks are exactly modulus-sized, so input that isn't a whole number of blocks
        // fails inside doFinal.
        return new String(run(Cipher.DECRYPT_MODE, key, data, key.getModulus().bitLength() / 8), StandardCharsets.UTF_8);
    }

    /** True when sign (base64) is a SHA256withRSA signature of content under the key. */
    static boolean verify(String content, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key(publicKey));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure counts as "not verified", whether the key, the base64 or the signature
            // is bad, so callers can't tell a bad key from a wrong signature.
            e.printStackTrace();
            return false;
        }
    }

    private static RSAPublicKey key(String publicKey) throws Exception {
        byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
        // The cast assumes the RSA KeyFactory returns an RSAPublicKey, which encrypt and decrypt
        // need to read the modulus size.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        return (RSAPublicKey) key;
    }

    private static byte[] run(int mode, PublicKey key, byte[] input, int block) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        // A do-while runs at least once, so empty input still makes one doFinal call, with length
        // 0.
        do {
            out.write(cipher.doFinal(input, i, Math.min(block, input.length - i)));
            // The last block is shortened by Math.min; i can step past the end, which ends the
            // loop.
            i += block;
        } while (i < input.length);
        return out.toByteArray();
    }
}
