/*
 * Contract for deriving a resource's ETag from persistence, either before the call from the
 * request and resource method, or after it from the returned DTO. ETagCacheRequestFilter uses the
 * request form to decide on a 304.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

public interface ETagCalculator {

    /**
     * @param requestContext
     * @param resourceInfo
     * @return the ETag calculed in persistence
     */
    String getETagInPersistenceFromRequest(ContainerRequestContext requestContext, ResourceInfo resourceInfo);

    /**
     * @param returnedDTO
     * @param requestContext
     * @return the ETag calculed in persistence
     */
    String getETagInPersistenceFromResponse(Object returnedDTO, ContainerRequestContext requestContext);

}
