/*
 * Computes ETags from the last-modified time held by the config-tree persistence service, together
 * with the request's language header. The request path works from the resource method's declared
 * return type, while the response path inspects the returned object and uses the first element of
 * a non-empty collection. Both paths take a default instance of the DTO's linked MappableEntity
 * class to learn its configurable and default node name. A single item is looked up by the request
 * id or that default node name, while collections pass a null node name. The InstanceRepository
 * exists only between activate and deactivate and caches those default instances.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.etag.impl;

import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETag;
import com.welvera.osgi.fw.jaxrsconnector.header.etag.ETagCalculator;
import com.welvera.osgi.fw.jaxrsconnector.header.etag.InstanceRepository;
import com.welvera.osgi.fw.jaxrsconnector.header.utils.RestRequestResponseUtils;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.utils.rest.HasLinkedMappableEntity;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(ETagCalculator.class)
public class ETagCalculatorImpl implements ETagCalculator {

    /**
     * Name of the request header whose value is passed with the last-modified time into ETag.
     */
    private static final String LANGUAGE = "language";

    /**
     * Dynamic mandatory reference restricted to the service registered with
     * Persistence=ConfigTreeService; bind and unbind swap the field while the component stays
     * active.
     */
    @Reference(
        cardinality = ReferenceCardinality.MANDATORY_UNARY,
        bind = "bind",
        unbind = "unbind",
        referenceInterface = PersistenceService.class,
        policy = ReferencePolicy.DYNAMIC,
        target = "(Persistence=ConfigTreeService)")
    PersistenceService configTreePersistenceService;

    /**
     * Created in activate and cleared in deactivate; every lookup below goes through it, so ETags
     * can only be computed while the component is active.
     */
    InstanceRepository instanceRepository;

    public InstanceRepository getInstanceRepository() {
        return instanceRepository;
    }

    @Activate
    protected void activate(ComponentContext ctxt, Map<String, Object> map) {
        instanceRepository = new InstanceRepositoryImpl();
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt, Map<String, Object> map) {
        instanceRepository = null;
    }

    /**
     * @param persistenceService the persistenceService to bind
     */
    protected void bind(PersistenceService persistenceService) {
        configTreePersistenceService = persistenceService;
    }

    /**
     * @param persistenceService the persistenceService to unbind
     */
    protected void unbind(PersistenceService persistenceService) {
        if (configTreePersistenceService == persistenceService) {
            configTreePersistenceService = null;
        }
    }

    @Override
    public String getETagInPersistenceFromRequest(ContainerRequestContext requestContext,
                                                  ResourceInfo resourceInfo) {

        // Both values come from the declared return type, so nothing from a response is needed;
        // isCollection later decides whether a node name is used at all.
        boolean isCollection = RestRequestResponseUtils.isReturnTypeACollection(resourceInfo);
        Class<?> returnType = RestRequestResponseUtils.getReturnType(resourceInfo);
        // A cached default instance of the return type is enough here, because only its linked
        // entity class is read.
        HasLinkedMappableEntity instanceDTO = getInstanceDTO(returnType);
        if (instanceDTO == null) {
            return null;
        }
        return getETagOfMappableEntity(isCollection, instanceDTO, requestContext);
    }

    @Override
    public String getETagInPersistenceFromResponse(Object returnedDTO,
                                                   ContainerRequestContext requestContext) {

        // An empty collection is itself checked below, so it gets an ETag only if its own type
        // implements HasLinkedMappableEntity; a non-empty one is represented by its first element.
        boolean isCollection = returnedDTO instanceof Collection;
        Object instanceDTO = null;
        if (isCollection && !((Collection<?>) returnedDTO).isEmpty()) {
            instanceDTO = ((Collection<?>) returnedDTO).iterator().next();
        } else {
            instanceDTO = returnedDTO;
        }

        if (!(instanceDTO instanceof HasLinkedMappableEntity)) {
            return null;
        }
        return getETagOfMappableEntity(isCollection,
            (HasLinkedMappableEntity) instanceDTO,
            requestContext);
    }

    private String getETagOfMappableEntity(boolean isCollection,
                                           HasLinkedMappableEntity instanceDTO,
                                           ContainerRequestContext requestContext) {

        // lastModifiedDate is null when the linked class is not a MappableEntity or cannot be
        // instantiated; it is still handed to ETag, as is a possibly null language.
        Long lastModifiedDate = getLastModifiedDate(isCollection, instanceDTO, requestContext);
        String language = RestRequestResponseUtils.getHeaderValueFromRequest(requestContext, LANGUAGE);

        return new ETag(lastModifiedDate, language).getETag();
    }

    private Long getLastModifiedDate(boolean isCollection,
                                     HasLinkedMappableEntity instanceDTO,
                                     ContainerRequestContext requestContext) {

        // The id is read even for collections, but getNodeName ignores it there.
        Long id = RestRequestResponseUtils.getId(requestContext);

        MappableEntity mappableEntity = getMappableEntityInstance(instanceDTO);
        if (mappableEntity == null) {
            return null;
        }
        // Read from the cached default instance, so only values set by the entity's no-argument
        // constructor are seen here.
        String configurable = mappableEntity.getConfigurable();
        String nodeName = getNodeName(isCollection, id, mappableEntity);

        return configTreePersistenceService.getLastModified(configurable, nodeName);
    }

    /**
     * Example: a single item with id 42 gives "42", a single item without an id gives the entity's
     * default node name, and any collection gives null as the node name passed to getLastModified.
     */
    private String getNodeName(boolean isCollection, Long id, MappableEntity mappableEntity) {
        String nodeName = null;
        if (!isCollection) {
            if (id != null) {
                nodeName = String.valueOf(id);
            } else {
                nodeName = mappableEntity.getNodeName();
            }
        }
        return nodeName;
    }

    private MappableEntity getMappableEntityInstance(HasLinkedMappableEntity instanceDTO) {
        Class<?> mappableEntityClass = instanceDTO.getMappableEntityClass();
        // Guards the cast below: a linked class that is not a MappableEntity yields null, and so a
        // null last-modified time.
        if (!MappableEntity.class.isAssignableFrom(mappableEntityClass)) {
            return null;
        }
        // Can also be null when the repository fails to instantiate the class, which
        // getLastModifiedDate handles like a non-entity.
        return (MappableEntity) instanceRepository.getEmptyInstance(mappableEntityClass);
    }

    private HasLinkedMappableEntity getInstanceDTO(Class<?> returnType) {
        // A return type that is not a HasLinkedMappableEntity, such as String, gets no ETag.
        if (!HasLinkedMappableEntity.class.isAssignableFrom(returnType)) {
            return null;
        }
        return (HasLinkedMappableEntity) instanceRepository.getEmptyInstance(returnType);
    }

}
