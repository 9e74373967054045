/*
 * Runtime-retained method annotation whose value CacheResponseFilter copies unchanged into
 * Cache-Control, applied only when the method lacks ETagCache.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation of a resource method to set the Cache-Control header of its response
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CacheControlHeader {
    public String value();
    
}
