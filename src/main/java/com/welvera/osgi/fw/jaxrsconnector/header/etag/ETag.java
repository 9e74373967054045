/*
 * Entity tag of a resource, built from the persistence last-modified time and the request's
 * language, so that another time or another language gives another tag.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag;

public class ETag {

    private final Long lastModified;

    private final String language;

    /**
     * @param lastModified persistence last-modified time, or null when none is known
     * @param language language header of the request, or null when absent
     */
    public ETag(Long lastModified, String language) {
        this.lastModified = lastModified;
        this.language = language;
    }

    /**
     * @return the quoted tag, or null without a last-modified time
     */
    public String getETag() {
        if (lastModified == null) {
            return null;
        }
        return "\"" + lastModified + (language == null ? "" : "-" + language) + "\"";
    }

}
