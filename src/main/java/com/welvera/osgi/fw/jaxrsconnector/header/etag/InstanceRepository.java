/*
 * Hands out a reusable default instance of a given class.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag;

public interface InstanceRepository {



    <T> T getEmptyInstance(Class<T> returnClass);

}
