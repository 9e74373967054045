/*
 * Stand-in for the persistence framework that the bundle is written against: an entity stored in
 * the config tree, named by its configurable and its node.
 */
package com.welvera.osgi.fw.persistence.entity;

public interface MappableEntity {

    String getConfigurable();

    String getNodeName();

}
