// Stand-in for the platform type kd.bos.url.UrlService: not the real platform, only what the general ledger calls.
package kd.bos.url;

/** Server addresses; a run may set the domain context. */
public class UrlService {
    private static String domainContextUrl = System.getProperty("kd.domain.contextUrl", "http://localhost:8080/ierp");

    public static void setDomainContextUrl(String url) {
        domainContextUrl = url;
    }

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return domainContextUrl + "/attachment/download.do?path=" + path;
    }
}
