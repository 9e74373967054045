/*
 * Rules by which ETagCalculatorImpl finds the stored time of a request or a returned DTO, and by
 * which InstanceRepositoryImpl keeps default instances.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.utils.rest.HasLinkedMappableEntity;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ETagCalculatorImplTest {

    /**
     * It has the same configurable and default node as the example's ItemEntity, so the stubbed
     * times below are looked up under items.
     */
    public static class Entity implements MappableEntity {
        public String getConfigurable() {
            return "items";
        }

        public String getNodeName() {
            return "default";
        }
    }

    /**
     * Linked to Entity. The String and the empty list used below have no such link and get no tag.
     */
    public static class Dto implements HasLinkedMappableEntity {
        public Class<?> getMappableEntityClass() {
            return Entity.class;
        }
    }

    /**
     * These are declared return types for the request side: a single linked DTO, a collection of
     * them, and an unlinked String.
     */
    public interface Resource {
        Dto item();

        List<Dto> items();

        String text();
    }

    /**
     * Unstubbed calls on this mock return 0 for the Long result, not null.
     */
    private final PersistenceService persistence = mock(PersistenceService.class);

    private final ETagCalculatorImpl calculator = new ETagCalculatorImpl();

    @BeforeEach
    void activate() {
        // The service is bound before activation. activate gets null arguments, so the calculator
        // must not need them here.
        calculator.bind(persistence);
        calculator.activate(null, null);
        // Distinct times for node 1, the default node and the whole configurable make each case's
        // tag different.
        when(persistence.getLastModified("items", "1")).thenReturn(1L);
        when(persistence.getLastModified("items", "default")).thenReturn(2L);
        when(persistence.getLastModified("items", null)).thenReturn(3L);
    }

    /**
     * Without an id the path parameters are empty, so RestRequestResponseUtils.getId gives null.
     * language stubs the header that joins the tag.
     */
    private static ContainerRequestContext request(String id, String language) {
        MultivaluedMap<String, String> path = new MultivaluedHashMap<>();
        if (id != null) {
            path.putSingle("id", id);
        }
        UriInfo uriInfo = mock(UriInfo.class);
        when(uriInfo.getPathParameters()).thenReturn(path);
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getUriInfo()).thenReturn(uriInfo);
        when(request.getHeaderString("language")).thenReturn(language);
        return request;
    }

    /**
     * fromRequest decides from the declared return type before the method runs, and fromResponse
     * decides from the returned object. Neither sends a language.
     */
    private String fromRequest(String method, String id) throws Exception {
        ResourceInfo info = mock(ResourceInfo.class);
        when(info.getResourceMethod()).thenReturn(Resource.class.getMethod(method));
        return calculator.getETagInPersistenceFromRequest(request(id, null), info);
    }

    private String fromResponse(Object dto, String id) {
        return calculator.getETagInPersistenceFromResponse(dto, request(id, null));
    }

    /**
     * Both sides must agree: id 1 reads node 1, no id reads the default node, and a collection
     * reads the whole configurable even when an id is present.
     */
    @Test
    void nodeIsTheIdElseTheDefaultAndNoneForACollection() throws Exception {
        assertEquals(fromResponse(new Dto(), "1"), fromRequest("item", "1"));
        assertEquals(fromResponse(new Dto(), null), fromRequest("item", null));
        assertEquals(fromResponse(List.of(new Dto()), "1"), fromRequest("items", "1"));
        assertNotEquals(fromRequest("item", "1"), fromRequest("item", null));
        assertNotEquals(fromRequest("item", "1"), fromRequest("items", "1"));
    }

    @Test
    void onlyLinkedDtosWithAStoredTimeGetATag() throws Exception {
        // A String return type, a String body and an empty list all name no entity, so none of
        // them gets a tag.
        assertNull(fromRequest("text", null));
        assertNull(fromResponse("text", null));
        assertNull(fromResponse(List.of(), null));
        // The stub returns null explicitly, since the mock would otherwise give 0 and a tag would
        // be built.
        when(persistence.getLastModified("items", "2")).thenReturn(null);
        assertNull(fromResponse(new Dto(), "2"));
    }

    @Test
    void languageChangesTheTag() {
        // The same node with another language header gives another tag.
        String english = calculator.getETagInPersistenceFromResponse(new Dto(), request("1", "en"));
        assertNotNull(english);
        assertNotEquals(english, calculator.getETagInPersistenceFromResponse(new Dto(), request("1", "fr")));
    }

    @Test
    void aReplacedServiceStaysBound() {
        PersistenceService replacement = mock(PersistenceService.class);
        when(replacement.getLastModified("items", "1")).thenReturn(1L);
        calculator.bind(replacement);
        calculator.unbind(persistence);
        assertNotNull(fromResponse(new Dto(), "1"));
    }

    @Test
    void repositoryKeepsOneInstanceAndRetriesAFailure() {
        // The same instance comes back each time for a class. An interface can't be instantiated,
        // so null is returned and nothing is stored, which leaves a later call free to retry.
        InstanceRepositoryImpl repository = new InstanceRepositoryImpl();
        assertSame(repository.getEmptyInstance(Dto.class), repository.getEmptyInstance(Dto.class));
        assertNull(repository.getEmptyInstance(MappableEntity.class));
        assertFalse(repository.instances.containsKey(MappableEntity.class));
    }

}
