package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts with the server's public key, so only the server can read the data. The key here is
 * the one of the stand-in server in stubs/ (its private half is stubs/rsa_private_key.b64).
 */
public class RSACryptUtils {
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCpwDZe9j44X0dEPWD07bNTNfwboQZod60UwiHzETFzQ92aL1+/VmrQ0TJDAES/mir0A6lGvDKl6TvR9/NjIjoMxUKh1670bv02hkzK2TnBipplpHL8r+UTfGDQIsQygMxQ2mrcanBBCxiJdhcYVdRNHeiTnXqa4JaaaVe1SIrXaQIDAQAB";

    public byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
