// Stand-in for the maker's crypto library (uz.yt.pkix), which no registry serves: BouncyCastle does the work.
package uz.yt.pkix;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/**
 * Default parameters of the national key algorithm, mapped onto ECGOST3410 with the CryptoPro-A
 * curve.
 */
public class DefaultAlgParams {

    private static final String KEY_ALG = "ECGOST3410";

    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String keyAlg) {
        checkKeyAlg(keyAlg);
        return new ECGenParameterSpec("GostR3410-2001-CryptoPro-A");
    }

    public static String getDefaultSignatureAlg(String keyAlg) {
        checkKeyAlg(keyAlg);
        return "GOST3411withECGOST3410";
    }

    private static void checkKeyAlg(String keyAlg) {
        if (!KEY_ALG.equals(keyAlg)) {
            throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlg);
        }
    }
}
