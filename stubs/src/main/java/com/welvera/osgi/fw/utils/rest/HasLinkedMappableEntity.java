/*
 * Stand-in for the persistence framework that the bundle is written against: a DTO that names the
 * MappableEntity class it is mapped from.
 */
package com.welvera.osgi.fw.utils.rest;

public interface HasLinkedMappableEntity {

    Class<?> getMappableEntityClass();

}
