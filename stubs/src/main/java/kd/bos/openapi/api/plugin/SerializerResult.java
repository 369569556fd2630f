// Stand-in for the platform type kd.bos.openapi.api.plugin.SerializerResult: not the real platform, only what the general ledger calls.
package kd.bos.openapi.api.plugin;

public class SerializerResult {
    private final String contentType;
    private final String body;

    public SerializerResult(String contentType, String body) {
        this.contentType = contentType;
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }
}
