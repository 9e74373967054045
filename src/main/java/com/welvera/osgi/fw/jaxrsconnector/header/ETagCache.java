/*
 * Runtime-retained marker on a resource method that makes CacheFilterFactory install ETag
 * validation filters instead of a plain Cache-Control policy.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
/**
 * Annotation to cache the response using ETag header
 * 
 */
public @interface ETagCache {

}
