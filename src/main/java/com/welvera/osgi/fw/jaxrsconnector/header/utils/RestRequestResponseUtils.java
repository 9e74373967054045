/*
 * Static helpers that read the resource method's declared return type and the request's headers
 * and path parameters for the ETag filters and calculator.
 */
package com.welvera.osgi.fw.jaxrsconnector.header.utils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

public final class RestRequestResponseUtils {

    /** Name of the path parameter holding an item's id. */
    private static final String ID = "id";

    private RestRequestResponseUtils() {
    }

    /**
     * @return true if the resource method is declared to return a Collection
     */
    public static boolean isReturnTypeACollection(ResourceInfo resourceInfo) {
        return Collection.class.isAssignableFrom(resourceInfo.getResourceMethod().getReturnType());
    }

    /**
     * Example: List&lt;ItemDTO&gt; gives ItemDTO, ItemDTO gives ItemDTO, and a raw List gives
     * Object.
     *
     * @return the element type of a collection, otherwise the declared return type
     */
    public static Class<?> getReturnType(ResourceInfo resourceInfo) {
        Method method = resourceInfo.getResourceMethod();
        if (!isReturnTypeACollection(resourceInfo)) {
            return method.getReturnType();
        }
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (element instanceof Class) {
                return (Class<?>) element;
            }
        }
        return Object.class;
    }

    /**
     * @return the value of the request header, or null when absent
     */
    public static String getHeaderValueFromRequest(ContainerRequestContext requestContext, String name) {
        return requestContext.getHeaderString(name);
    }

    /**
     * @return the id path parameter, or null when the path has none
     */
    public static Long getId(ContainerRequestContext requestContext) {
        String id = requestContext.getUriInfo().getPathParameters().getFirst(ID);
        return id == null ? null : Long.valueOf(id);
    }

}
