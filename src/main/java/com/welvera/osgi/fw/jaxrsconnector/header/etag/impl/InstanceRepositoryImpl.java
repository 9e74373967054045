/*
 * Lazily creates one instance per class through its no-argument constructor and keeps it in a map,
 * so later calls for the same class return the same object.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag.impl;

import com.welvera.osgi.fw.jaxrsconnector.header.etag.InstanceRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceRepositoryImpl implements InstanceRepository {

    Map<Class<?>, Object> instances = new HashMap<>();

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public <T> T getEmptyInstance(Class<T> clazz) {
        if (instances.containsKey(clazz)) {
            return (T) instances.get(clazz);
        }

        T newInstance = null;
        try {
            // If construction throws, the error is logged, nothing is cached and null is returned,
            // so the next call for that class tries again.
            newInstance = clazz.newInstance();
            instances.put(clazz, newInstance);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Impossible to instanciate class", e);
        }

        return newInstance;
    }
}
