/*
 * Decides whether a purchase is genuine: it rebuilds an RSA public key from Base64 X.509 bytes,
 * checks a SHA1withRSA signature over the UTF-8 bytes of the signed text, and turns every failure
 * into false rather than an exception.
 */
package com.pelmevik.mesapreflop;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// Checks a Play purchase's signature over its original JSON with the app's Base64 X.509 RSA key.
final class PurchaseSignature {
    private PurchaseSignature() {}

    static boolean verify(String base64PublicKey, String signedData, String signature) {
        // An empty key means billing is not set up for this build, so nothing verifies.
        if (base64PublicKey.isEmpty()) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed text must match the signed JSON byte for byte; one changed character, as
            // in RulesTest's purchaseState 0 turned to 1, fails.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // A malformed key or signature never verifies.
            return false;
        }
    }
}
