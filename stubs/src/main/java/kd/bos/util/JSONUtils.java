/* Stand-in for the host platform: JSON reading into typed collections through Jackson. */
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON helpers.
 */
public final class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /**
     * Reads JSON as a collection (or other generic type) of the element type, e.g. a List of beans;
     * null or blank text gives an empty collection (the callers iterate the result unchecked), or
     * null for another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        boolean collection = Collection.class.isAssignableFrom(collectionType);
        if (json == null || json.isBlank()) {
            if (!collection) {
                return null;
            }
            json = "[]";
        }
        JavaType type = collection
                ? MAPPER.getTypeFactory().constructCollectionType(
                        (Class<? extends Collection<?>>) collectionType, elementType)
                : MAPPER.getTypeFactory().constructParametricType(collectionType, elementType);
        return MAPPER.readValue(json, type);
    }
}
