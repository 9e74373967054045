/*
 * Response filter paired with ETagCacheRequestFilter: it sends the ETag that the ETagCalculator
 * derives from the returned entity, which a client sends back in If-None-Match.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import com.google.common.base.Strings;
import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.HttpHeaders;

public class ETagCacheResponseFilter implements ContainerResponseFilter {

    private final ETagCalculator cacheService;

    /**
     * @param resourceInfo not read: the tag comes from the returned entity, not the method
     */
    public ETagCacheResponseFilter(ResourceInfo resourceInfo, ETagCalculator cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        String eTag = cacheService.getETagInPersistenceFromResponse(responseContext.getEntity(), requestContext);
        // Sent as the plain string, so If-None-Match carries back exactly what the request filter
        // compares.
        if (!Strings.isNullOrEmpty(eTag)) {
            responseContext.getHeaders().putSingle(HttpHeaders.ETAG, eTag);
        }
    }

}
