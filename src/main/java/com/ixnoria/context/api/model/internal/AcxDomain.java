package com.ixnoria.context.api.model.internal;

import java.util.HashMap;

/**
 * Represents URL domains used for communication with service
 */
public enum AcxDomain {

    A (DomainUrls.hostA),

    B (DomainUrls.hostB),

    C (DomainUrls.hostC),

    D (DomainUrls.hostD),

    E (DomainUrls.hostE),

    AMAP (DomainUrls.hostAmap),

    WWW (DomainUrls.hostWww),

    NONE ("");

    public static final class DomainUrls {
        public static String hostA = "https://a.contextsdk.example";
        public static String hostB = "https://b.contextsdk.example";
        public static String hostC = System.getProperty("ixnoria.context.host", "https://c.contextsdk.example");
        public static String hostD = "https://d.contextsdk.example";
        public static String hostE = "https://e.contextsdk.example";
        public static String hostWww = "https://www.contextsdk.example";
        public static String hostAmap = "https://maps.partner.example";
    }

    /**
     * Reverse lookup from a base URL to its constant; filled once when the enum is first loaded,
     * so later edits to the DomainUrls fields are not reflected here.
     */
    private static final HashMap<String, AcxDomain> domainsByUrl = new HashMap<>();

    static {
        for (AcxDomain d : AcxDomain.values()) {
            domainsByUrl.put(d.baseUrl, d);
        }
    }

    /**
     * Matches the exact base URL, with no "/api" or "/v1" suffix; returns null for any unknown
     * string, and "" maps to NONE.
     */
    public static AcxDomain fromUrl(String url) {
        return domainsByUrl.get(url);
    }

    private String baseUrl;

    private AcxDomain(String url) {
        this.baseUrl = url;
    }

    /**
     * Builds URL string of the API domain with /api extension
     * @return base URL with the extension
     */
    public String getUrl() {
        return baseUrl + "/api";
    }

    /**
     * Builds URL string of the API domain with /v1 extension
     * @return base URL with the extension
     */
    public String getV1Url() {
        return baseUrl + "/v1";
    }

}
