/*
 * JAX-RS dynamic feature that is asked once per resource method which filters that method gets,
 * chosen from its annotations. ETagCache takes precedence: such methods get the ETag request and
 * response filters plus a plain no-cache Cache-Control, so clients revalidate with If-None-Match.
 * Otherwise a CacheControlHeader value is applied as written. Methods with neither annotation get
 * no-cache, no-store, must-revalidate together with the HTTP 1.0 headers.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;

/**
 * Register a filter for each call to add response headers : <br/>
 * <ul>
 * <li>ETag handling for methods annotated with {@link ETagCache}</li>
 * <li>Cache-Control value of {@link CacheControlHeader} if present</li>
 * <li>Disable caching for all others requests</li>
 * </ul>
 * 
 *
 */
@Provider
@Component
public class CacheFilterFactory implements DynamicFeature {
        
    ETagCalculator cacheService;
    
    /**
     * Leaves cacheService null; only the one-argument constructor gives the ETag filters a
     * calculator.
     */
    public CacheFilterFactory() {
    }
    
    public CacheFilterFactory(ETagCalculator cacheService) {
        this.cacheService = cacheService;
    }


    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext featureContext) {
    
        ETagCache eTagCache = resourceInfo.getResourceMethod().getAnnotation(ETagCache.class);
        if (eTagCache == null) {
            CacheControlHeader cch = resourceInfo.getResourceMethod().getAnnotation(CacheControlHeader.class);
            if (cch == null) {// No annotation: disable caching
                featureContext.register(new CacheResponseFilter(CacheResponseFilter.NO_CACHE_NO_STORE_HEADER_VALUE));
            } else {
                featureContext.register(new CacheResponseFilter(cch.value()));
            }
        } else {
            featureContext.register(new ETagCacheRequestFilter(resourceInfo, cacheService));
           
            featureContext.register(new ETagCacheResponseFilter(resourceInfo, cacheService));
            
            // no-cache rather than no-store lets the client keep the body and revalidate it
            // against the ETag.
            featureContext.register(new CacheResponseFilter(CacheResponseFilter.NO_CACHE_HEADER_VALUE));
        }
    }

}
