// Stand-in for the maker's crypto library (uz.yt.pkix), which no registry serves: BouncyCastle does the work.
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;

/**
 * The national signature algorithm, mapped onto GOST R 34.10-2001 with GOST R 34.11-94.
 */
public interface YTObjectIdentifiers {

    ASN1ObjectIdentifier uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A
            = CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001;
}
