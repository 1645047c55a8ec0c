// Stand-in for the maker's crypto library (uz.yt.pkix), which no registry serves: BouncyCastle does the work.
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Maps the national digest names onto BouncyCastle's GOST 34.11 digest.
 */
public class YTProvider {

    public static void configure(BouncyCastleProvider provider) {
        provider.addAlgorithm("Alg.Alias.MessageDigest.OZDST-1106-2009-2", "GOST3411");
        provider.addAlgorithm("Alg.Alias.MessageDigest.OZDST-1106-2009-2-A", "GOST3411");
    }
}
