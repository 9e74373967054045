/*
 * Stand-in for the persistence framework that the bundle is written against: the service that
 * tells when a stored configurable or node last changed.
 */
package com.welvera.osgi.fw.persistence.service;

public interface PersistenceService {

    /**
     * @param configurable
     * @param nodeName the node, or null for the whole configurable
     * @return the last-modified time in milliseconds, or null when nothing is stored
     */
    Long getLastModified(String configurable, String nodeName);

}
