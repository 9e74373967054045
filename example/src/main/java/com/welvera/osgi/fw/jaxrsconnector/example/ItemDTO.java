/*
 * Example DTO returned as JSON, linked to ItemEntity so that its ETag comes from the items
 * configurable.
 */
package com.welvera.osgi.fw.jaxrsconnector.example;

import com.welvera.osgi.fw.utils.rest.HasLinkedMappableEntity;

public class ItemDTO implements HasLinkedMappableEntity {

    String name;

    public ItemDTO() {
    }

    public ItemDTO(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getMappableEntityClass() {
        return ItemEntity.class;
    }

}
