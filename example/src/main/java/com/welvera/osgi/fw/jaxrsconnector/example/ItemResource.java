/*
 * Example resource registered as an OSGi service and served by the host's JAX-RS publisher under
 * /services/items, with one method for each caching policy of the header bundle.
 */
package com.welvera.osgi.fw.jaxrsconnector.example;

import com.welvera.osgi.fw.jaxrsconnector.header.CacheControlHeader;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ItemResource.class)
@Path("items")
@Produces(MediaType.APPLICATION_JSON)
public class ItemResource {

    /** No annotation: no-cache, no-store. */
    @GET
    @Path("plain")
    public ItemDTO plain() {
        return new ItemDTO("plain");
    }

    @GET
    @Path("cached")
    @CacheControlHeader("max-age=60")
    public ItemDTO cached() {
        return new ItemDTO("cached");
    }

    /** ETag of the node named by the id. */
    @GET
    @Path("{id: [0-9]+}")
    @ETagCache
    public ItemDTO item(@PathParam("id") Long id) {
        return new ItemDTO("item " + id);
    }

    /** ETag of the entity's default node. */
    @GET
    @Path("default")
    @ETagCache
    public ItemDTO defaultItem() {
        return new ItemDTO("item default");
    }

    /** ETag of the whole configurable. */
    @GET
    @ETagCache
    public List<ItemDTO> items() {
        return Arrays.asList(new ItemDTO("item 1"), new ItemDTO("item 2"));
    }

}
