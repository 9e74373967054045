/*
 * Example entity: an item stored as a node of the "items" configurable, whose default node is
 * "default".
 */
package com.welvera.osgi.fw.jaxrsconnector.example;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;

public class ItemEntity implements MappableEntity {

    private final String configurable;
    private final String nodeName;

    public ItemEntity() {
        configurable = "items";
        nodeName = "default";
    }

    @Override
    public String getConfigurable() {
        return configurable;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

}
