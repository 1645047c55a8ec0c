/*
 * Successful response body that carries a Pkcs7InfoView; the view is fixed at construction because
 * there is no setter.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.json;

import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonSuccessfulResponse;

public class JsonVerifyPkcs7Response extends JsonSuccessfulResponse {
    private Pkcs7InfoView pkcs7Info;

    public JsonVerifyPkcs7Response(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }

    public Pkcs7InfoView getPkcs7Info() {
        return pkcs7Info;
    }
}
