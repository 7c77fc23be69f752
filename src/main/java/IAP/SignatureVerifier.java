package IAP;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Generates a PublicKey instance from a string containing a Base64-encoded public key.
     *
     * @param encodedPublicKey The encoded public key.
     * @throws IOException Thrown if the key specification is invalid.
     * @return An RSA public key.
     */
    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException
    {
        try
        {
            // Flag 0 is Base64.DEFAULT. Malformed Base64 throws an unchecked
            // IllegalArgumentException here, which is not turned into IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide RSA, so this is treated as an unrecoverable error rather
            // than a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // Only a bad X.509 key spec is reported as IOException. Callers rely on this to tell a
            // bad key apart.
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed. A {@link RuntimeException} will be thrown if
     * the signature algorithm is not available.
     *
     * @param key The RSA public key.
     * @param signedData The data signed to create the signature.
     * @param signature The Base64-encoded signature of the data.
     * @return Whether the data matched the signature.
     */
    public static boolean verifySignature(PublicKey key, String signedData, String signature)
    {
        byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 counts as a failed verification rather than an
            // error.
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            // Google Play signs purchase data with SHA1withRSA. A different algorithm here would
            // reject every genuine purchase.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Uses the platform default charset, which is UTF-8 on Android, to match the bytes
            // that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }

        return false;
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param publicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed string
     * @param signature the signature for the data
     */
    public static boolean verifyPurchase(String publicKey, String signedData, String signature) throws IOException {
        // A null or empty argument returns false before any decoding. A bad key can still throw
        // IOException from decodePublicKey.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)
                || TextUtils.isEmpty(signedData)) {

            return false;
        }

        PublicKey key = decodePublicKey(publicKey);
        return verifySignature(key, signedData, signature);
    }

}
