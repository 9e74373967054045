/*
 * Response filter that writes one fixed Cache-Control value, given at construction, onto every
 * response of the methods it is registered for.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Filter for caching policy
 * 
 *
 */
public class CacheResponseFilter implements ContainerResponseFilter {

    /** Value of the Cache-Control header. */
    private final String headerValue;

    /**
     * CacheFilterFactory passes these same constants in, and filter compares against the first one
     * to decide on the legacy headers.
     */
    public static final String NO_CACHE_NO_STORE_HEADER_VALUE = "no-cache, no-store, must-revalidate";
    public static final String NO_CACHE_HEADER_VALUE = "no-cache";

    /**
     * @return the headerValue
     */
    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * Constructs the filter.
     * 
     * @param headerValue header value to use.
     */
    CacheResponseFilter(final String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public void filter(final ContainerRequestContext containerRequestContext,
                       final ContainerResponseContext containerResponseContext) {
    	
        MultivaluedMap<String, Object> headers = containerResponseContext.getHeaders();

        if (headerValue.equals(NO_CACHE_NO_STORE_HEADER_VALUE)) {
            // HTTP 1.0 clients
            headers.putSingle("Expires", 0);
            headers.putSingle("Pragma", "no-cache");
        }

        // putSingle replaces any Cache-Control the resource method already set, so this filter's
        // value is the one sent.
        headers.putSingle("Cache-Control", headerValue);
    }
}
