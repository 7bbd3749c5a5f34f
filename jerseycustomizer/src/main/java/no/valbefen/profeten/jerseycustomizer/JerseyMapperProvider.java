/*
 * Supplies JAX-RS with one shared Jackson ObjectMapper that indents its output and handles Scala
 * types, returned for every requested class.
 */
package no.valbefen.profeten.jerseycustomizer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class JerseyMapperProvider implements ContextResolver<ObjectMapper> {




    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // Set once at class load, so every caller of getContext sees the same settings.
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.registerModule(new DefaultScalaModule());

    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }

}
