/*
 * Declarative-services component that, once its ETagCalculator is bound and it is activated, wraps
 * that calculator in a CacheFilterFactory and registers the factory in the OSGi service registry
 * under the factory's class name. The registration handle is kept so that deactivation can
 * withdraw the same service.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

@Component
public class Activator {

    private ServiceRegistration registration;

    @Reference
    ETagCalculator cacheService;

    @Activate
    public void start(final BundleContext bundleContext) {
        // The factory keeps the calculator bound at this moment, so a later rebind on this
        // component does not reach the factory already registered.
        CacheFilterFactory factory = new CacheFilterFactory(cacheService);
        registration = bundleContext
            .registerService(CacheFilterFactory.class.getName(),
                factory, null);
    }

    @Deactivate
    public void stop(final BundleContext bundleContext) {
        // registration is still null if start never completed, and the check lets stop run without
        // a prior registration.
        if (registration != null) {
            registration.unregister();
        }
    }


    public ServiceRegistration getRegistration() {
        return registration;
    }

    /**
     * @param cacheService the cacheService to bind
     */
    protected void bindCacheService(ETagCalculator cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * @param calculator the cacheService to unbind
     */
    protected void unbindCacheService(ETagCalculator calculator) {
        // Clears the field only when the calculator being unbound is the one currently held, so
        // unbinding an older instance after a replacement keeps the new one.
        if (this.cacheService == calculator) {
            this.cacheService = null;
        }
    }

}
