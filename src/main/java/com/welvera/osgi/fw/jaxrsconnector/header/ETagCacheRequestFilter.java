/*
 * Request filter that answers a conditional GET with 304 Not Modified before the resource method
 * runs. It compares the client's If-None-Match value with the ETag that the ETagCalculator derives
 * from persistence for the same request and method. When the two match, it aborts the request.
 * Methods without ETagCache, or without a GET annotation declared on them, pass through untouched.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import com.google.common.base.Strings;
import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;
import com.welvera.osgi.fw.jaxrsconnector.header.utils.RestRequestResponseUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.ws.rs.GET;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;

@Component
public class ETagCacheRequestFilter implements ContainerRequestFilter {

    static final String IF_NONE_MATCH = "If-None-Match";
    private ResourceInfo resourceInfo;
    private ETagCalculator cacheService;


    /**
     * Leaves resourceInfo and cacheService null; only the two-argument constructor gives filter
     * what it reads.
     */
    public ETagCacheRequestFilter() {
        // for component
    }

    public ETagCacheRequestFilter(ResourceInfo resourceInfo, ETagCalculator cacheService) {
        this.resourceInfo = resourceInfo;
        this.cacheService = cacheService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        if (resourceInfo.getResourceMethod().getAnnotation(ETagCache.class) == null) {
            return;
        }

        // Only annotations declared on the method itself are scanned, so a method without GET is
        // never answered with 304, whatever its ETag.
        for (Annotation annotation : resourceInfo.getResourceMethod().getDeclaredAnnotations()) {
            if (annotation instanceof GET) {
                if (isNotModified(requestContext, resourceInfo)) {
                    requestContext.abortWith(Response
                        .status(Response.Status.NOT_MODIFIED)
                        .build());
                    // abortWith skips the resource method, and returning here keeps the loop from
                    // aborting a second time.
                    return;
                }
            }
        }
    }

    /**
     * @param requestContext
     * @param resourceInfo
     * @return true if the current request <br/>
     *         - contains the header {@value #IF_NONE_MATCH} with an ETAG<br/>
     *         - the same ETAG is located in persistence
     */
    private boolean isNotModified(ContainerRequestContext requestContext, ResourceInfo resourceInfo) {
        String eTag = RestRequestResponseUtils.getHeaderValueFromRequest(requestContext, IF_NONE_MATCH);
        String cachedETag = cacheService.getETagInPersistenceFromRequest(requestContext, resourceInfo);
        // Both strings must be non-empty and exactly equal, so a missing header or a null stored
        // ETag (for example when the return type is not a HasLinkedMappableEntity) lets the
        // request proceed.
        if (!Strings.isNullOrEmpty(eTag)
            && (!Strings.isNullOrEmpty(cachedETag) && eTag.equals(cachedETag))) {
            return true;
        }

        return false;
    }

}
