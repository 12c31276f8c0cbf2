/*
 * Implements EIModelProvider by querying a remote ontology service over HTTP with a Jersey client
 * and turning the JSON replies into model objects with a Jackson ObjectMapper. Each lookup appends
 * an endpoint name to baseServiceUrl and sends a GET through sendRequest with the URI as the uri
 * query parameter. It then deserializes the returned string and logs and rethrows any parse
 * failure as a RuntimeException. The two constructors set up the client and mapper the same way
 * and differ only in how the base URL is obtained.
 */
package org.dorrorix.services.model;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

public class OntologyServiceClient implements EIModelProvider {

    private static final Log logger = LogFactory.getLog(OntologyServiceClient.class);

    /**
     * Appended to the configured model URL to form baseServiceUrl; endpoint names are then
     * concatenated straight onto it, so it must end with a slash.
     */
    private static final String API_PATH = "api/ontology/";

    /**
     * Prefix for every request, such as baseServiceUrl + "class"; it must already end with a slash
     * when an endpoint name is added.
     */
    private String baseServiceUrl;

    private Client client;

    /**
     * JSON to EIClass object mapper
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Creates client pointing to server specified in the configuration file,
     * or the default MODEL_URL property value.
     */
    public OntologyServiceClient() {
        String modelUrl;
        try {
            // If the configuration cannot be loaded, the catch falls back to the key's default
            // value.
            modelUrl = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                .getConfigurationProperty(EIAppsPropertyKeys.MODEL_URL);
        } catch (EIAppsConfigurationException e) {
            modelUrl = EIAppsPropertyKeys.MODEL_URL.getDefaultValue();
        }
        // Adds a slash only when it is missing, so a model URL X gives X/api/ontology/ and X/
        // gives the same result.
        if (!modelUrl.endsWith("/")) {
            baseServiceUrl = modelUrl + "/" + API_PATH;
        } else {
            baseServiceUrl = modelUrl + API_PATH;
        }
        
        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        client = Client.create(clientConfig);
        // ignore json properties that are not specified in the EIClass Object
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // JAXB annotations on the model classes then decide how JSON property names map to fields
        // during deserialization.
        AnnotationIntrospector primary = new JaxbAnnotationIntrospector();
        mapper.getDeserializationConfig().setAnnotationIntrospector(primary);
    }

    /**
     * Creates client pointing to provided server URL.
     * @param baseServiceUrl
     */
    public OntologyServiceClient(String baseServiceUrl) {
        // Used exactly as given, with no slash or API_PATH added, so the caller must pass the full
        // API prefix ending in a slash.
        this.baseServiceUrl = baseServiceUrl;

        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        client = Client.create(clientConfig);
        // as above: ignore unknown json properties, JAXB annotations map the names
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.getDeserializationConfig().setAnnotationIntrospector(new JaxbAnnotationIntrospector());
    }

    @Override
    public EIClass getEIClass(EIURI uri) {
        String serviceUrl = baseServiceUrl + "class";
        // Exceptions thrown by the HTTP call itself happen outside the try block and propagate
        // unwrapped; only parsing errors are logged and wrapped.
        String json = sendRequest(uri.toString(), serviceUrl);
        try {
            return mapper.readValue(json, EIClass.class);
        } catch (Exception e) {
            logger.error("Error retrieving remote eiclass", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<EIClass> getSubClasses(EIURI uri) {
        // Shallow lookup, so the deep parameter is left out of the request entirely.
        return getSubClasses(uri, false);
    }

    public List<EIClass> getSubClasses(EIURI uri, boolean deep) {
        String serviceUrl = baseServiceUrl + "subclasses";
        // With deep true the request carries deep=true; otherwise the parameter is omitted.
        String json = sendRequest(uri.toString(), deep, serviceUrl);
        try {
            // The anonymous TypeReference subclass keeps the generic element type, so Jackson
            // builds EIClass elements rather than maps.
            return mapper.readValue(json, new TypeReference<List<EIClass>>() {});
        } catch (Exception e) {
            logger.error("Error retrieving remote eiclass list", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<EIClass> getPath(EIURI uri) {
        String serviceUrl = baseServiceUrl + "path";
        String json = sendRequest(uri.toString(), serviceUrl);
        try {
            return mapper.readValue(json, new TypeReference<List<EIClass>>() {});
        } catch (Exception e) {
            logger.error("Error retrieving remote eiclass list", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isSubClass(EIURI ancestorURI, EIURI descendentURI) {
        //TODO Implement
        return false;
    }

    @Override
    public List<EIProperty> getProperties(EIURI uri) {
        String serviceUrl = baseServiceUrl + "properties";
        String json = sendRequest(uri.toString(), serviceUrl);
        try {
            return mapper.readValue(json, new TypeReference<List<EIProperty>>() {});
        } catch (Exception e) {
            logger.error("Error retrieving remote eiproperty list", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<String> getClassAnnotations(EIURI classURI) {
        String serviceUrl = baseServiceUrl + "classAnnotations";
        String json = sendRequest(classURI.toString(), serviceUrl);
        try {
            // Read into a Set, so duplicate annotation strings in the reply collapse into one.
            return mapper.readValue(json, new TypeReference<Set<String>>() {});
        } catch (Exception e) {
            logger.error("Error retrieving remote annotation list", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<EIClass> getClassesInGroup(String groupId) {
        // Reuses the subclasses endpoint, sending the group ID as the uri parameter in place of a
        // class URI and with no deep flag.
        String serviceUrl = baseServiceUrl + "subclasses";
        String json = sendRequest(groupId, serviceUrl);
        try {
            return mapper.readValue(json, new TypeReference<List<EIClass>>() {});
        } catch (Exception e) {
            logger.error("Error retrieving remote eiclass list", e);
            throw new RuntimeException(e);
        }
    }

    private String sendRequest(String uri, String serviceUrl) {
        return sendRequest(uri, false, serviceUrl);
    }

    /**
     * Builds a GET to serviceUrl with uri, and optionally deep=true, as query parameters, asks for
     * JSON, and returns the body as a raw string for the caller to parse.
     */
    private String sendRequest(String uri, boolean deep, String serviceUrl) {
        WebResource webResource = client.resource(serviceUrl);
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("uri", uri);
        if (deep) {
            queryParams.add("deep", "true");
        }
        String json = webResource.queryParams(queryParams).accept(MediaType.APPLICATION_JSON).get(String.class);
        return json;
    }

}
