/*
 * Stand-in for the persistence framework that the bundle is written against: a config tree kept as
 * folders and files under the folder named by the framework or system property configtree.root.
 * A configurable is a folder under that root and a node is an entry in it.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import com.welvera.osgi.fw.persistence.service.PersistenceService;

import java.io.File;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component
@Service(PersistenceService.class)
@Property(name = "Persistence", value = "ConfigTreeService")
public class ConfigTreeService implements PersistenceService {

    static final String ROOT = "configtree.root";

    private File root;

    @Activate
    protected void activate(BundleContext bundleContext) {
        root = new File(bundleContext.getProperty(ROOT));
    }

    /**
     * A null node name stands for the whole configurable: the newest time of its folder and its
     * entries, so that adding, changing or removing a node changes it.
     */
    @Override
    public Long getLastModified(String configurable, String nodeName) {
        File folder = new File(root, configurable);
        if (!folder.isDirectory()) {
            return null;
        }
        if (nodeName != null) {
            File node = new File(folder, nodeName);
            return node.exists() ? node.lastModified() : null;
        }
        long lastModified = folder.lastModified();
        for (File node : folder.listFiles()) {
            lastModified = Math.max(lastModified, node.lastModified());
        }
        return lastModified;
    }

}
