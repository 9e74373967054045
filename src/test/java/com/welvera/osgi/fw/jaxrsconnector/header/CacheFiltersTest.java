/*
 * Rules of the filters that CacheFilterFactory chooses for a resource method.
 */
package com.welvera.osgi.fw.jaxrsconnector.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class CacheFiltersTest {

    /**
     * The expected no-store value, which is also fed to the response filter to check the extra
     * headers it adds.
     */
    static final String NO_STORE = CacheResponseFilter.NO_CACHE_NO_STORE_HEADER_VALUE;

    /**
     * There is one method per case the factory tells apart. post pairs ETagCache with POST to show
     * that the request filter answers only GET.
     */
    public interface Resource {
        @GET
        @ETagCache
        String item();

        @POST
        @ETagCache
        String post();

        @GET
        @CacheControlHeader("max-age=60")
        String cached();

        @GET
        String plain();
    }

    /**
     * Only getResourceMethod is stubbed, so each case is decided by the annotations of the named
     * Resource method.
     */
    private static ResourceInfo info(String method) throws Exception {
        ResourceInfo info = mock(ResourceInfo.class);
        when(info.getResourceMethod()).thenReturn(Resource.class.getMethod(method));
        return info;
    }

    /** The registered filters, a CacheResponseFilter by its value. */
    private static List<String> registered(String method) throws Exception {
        // The calculator is a mock because only the registrations are checked, not what the
        // filters compute.
        FeatureContext context = mock(FeatureContext.class);
        new CacheFilterFactory(mock(ETagCalculator.class)).configure(info(method), context);
        ArgumentCaptor<Object> filters = ArgumentCaptor.forClass(Object.class);
        // atLeastOnce fails the case if nothing is registered, and the captor keeps every argument
        // in call order.
        verify(context, atLeastOnce()).register(filters.capture());
        // A CacheResponseFilter shows as its header value and any other filter as its class name,
        // so the lists compare both kind and order.
        return filters.getAllValues().stream()
            .map(f -> f instanceof CacheResponseFilter ? ((CacheResponseFilter) f).getHeaderValue()
                : f.getClass().getSimpleName())
            .collect(Collectors.toList());
    }

    @Test
    void factoryChoosesFiltersByAnnotation() throws Exception {
        // An ETag method gets both ETag filters followed by a no-cache filter. A Cache-Control
        // method gets only its own value, and an unannotated one gets the no-store value.
        assertEquals(List.of("ETagCacheRequestFilter", "ETagCacheResponseFilter", "no-cache"), registered("item"));
        assertEquals(List.of("max-age=60"), registered("cached"));
        assertEquals(List.of(NO_STORE), registered("plain"));
    }

    /**
     * Cache-Control is seeded with public to show that the filter replaces the header rather than
     * adding a second value. The request is passed as null, so the filter must not need it.
     */
    private static MultivaluedMap<String, Object> respond(String value) {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Cache-Control", "public");
        ContainerResponseContext response = mock(ContainerResponseContext.class);
        when(response.getHeaders()).thenReturn(headers);
        new CacheResponseFilter(value).filter(null, response);
        return headers;
    }

    @Test
    void responseFilterReplacesCacheControlAndAddsLegacyHeadersOnlyWithNoStore() {
        MultivaluedMap<String, Object> noStore = respond(NO_STORE);
        assertEquals(List.of(NO_STORE), noStore.get("Cache-Control"));
        // Expires is stored as the number 0, not as a string.
        assertEquals(0, noStore.getFirst("Expires"));
        assertEquals("no-cache", noStore.getFirst("Pragma"));
        MultivaluedMap<String, Object> noCache = respond("no-cache");
        assertEquals(List.of("no-cache"), noCache.get("Cache-Control"));
        // Any value other than no-store sets only Cache-Control.
        assertFalse(noCache.containsKey("Expires") || noCache.containsKey("Pragma"));
    }

    /** The status of the response that the request filter aborts with, 200 when it lets through. */
    private static int status(String method, String ifNoneMatch, String stored) throws Exception {
        // This stubs the client's If-None-Match and the tag the calculator finds stored for the
        // request.
        ResourceInfo info = info(method);
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString(ETagCacheRequestFilter.IF_NONE_MATCH)).thenReturn(ifNoneMatch);
        ETagCalculator calculator = mock(ETagCalculator.class);
        when(calculator.getETagInPersistenceFromRequest(request, info)).thenReturn(stored);
        new ETagCacheRequestFilter(info, calculator).filter(request);
        ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
        // atMost(1) also fails if the filter aborts twice. When there is no abort, the captor
        // stays empty and the helper gives 200.
        verify(request, atMost(1)).abortWith(response.capture());
        return response.getAllValues().stream().map(Response::getStatus).findFirst().orElse(200);
    }

    @Test
    void requestFilterAnswers304OnlyForGetWithTheStoredTag() throws Exception {
        // Equal tags give 304. A different tag, an empty tag on both sides, no stored tag, or a
        // POST all let the request through.
        assertEquals(304, status("item", "\"1\"", "\"1\""));
        assertEquals(200, status("item", "\"2\"", "\"1\""));
        assertEquals(200, status("item", "", ""));
        assertEquals(200, status("item", "\"1\"", null));
        assertEquals(200, status("post", "\"1\"", "\"1\""));
    }

}
