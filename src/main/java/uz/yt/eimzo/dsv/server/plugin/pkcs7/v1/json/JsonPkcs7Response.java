/*
 * Successful response body that carries the pkcs7B64 string, which can be replaced after
 * construction through the setter.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.json;

import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs7Response extends JsonSuccessfulResponse {
    private String pkcs7B64;

    public JsonPkcs7Response(String pkcs7B64) {
        this.pkcs7B64 = pkcs7B64;
    }

    public String getPkcs7B64() {
        return pkcs7B64;
    }

    public void setPkcs7B64(String pkcs7B64) {
        this.pkcs7B64 = pkcs7B64;
    }
}
