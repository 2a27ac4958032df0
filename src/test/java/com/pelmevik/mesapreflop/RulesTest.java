/*
 * Plain JVM checks of two rules on known numbers: when AdCadence says an ad is due, and that
 * PurchaseSignature accepts only the exact signed JSON under the right key.
 */
package com.pelmevik.mesapreflop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cadenceIsDueAfterSixActionsAndAMinuteSinceTheLastAd() {
        // Counting starts at 1 000 ms, so the minute is met at 61 000, and one millisecond earlier
        // is still not due even with all six actions.
        AdCadence cadence = new AdCadence(1_000);
        for (int i = 0; i < AdCadence.ACTIONS_PER_AD - 1; i++) cadence.recordAction();
        assertFalse(cadence.isDue(61_000));
        cadence.recordAction();
        assertFalse(cadence.isDue(60_999));
        assertTrue(cadence.isDue(61_000));
        cadence.markShown(61_000);
        // Showing an ad resets the count, so 139 s later, with no new actions, nothing is due.
        assertFalse(cadence.isDue(200_000));
    }

    @Test
    public void purchaseSignatureVerifiesOnlyTheSignedJsonWithTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"productId\":\"moduveris_sin_anuncios\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // Both parts are encoded with java.util.Base64's standard alphabet, which Android's
        // Base64.DEFAULT decodes.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(PurchaseSignature.verify(key, json, signature));
        assertFalse(PurchaseSignature.verify(key, json.replace("0}", "1}"), signature));
        assertFalse(PurchaseSignature.verify("", json, signature));
        // Well-formed Base64 that is not a signature from this key still gives false.
        assertFalse(PurchaseSignature.verify(key, json, "bm90IGEgc2lnbmF0dXJl"));
    }
}
