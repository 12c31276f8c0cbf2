package org.dorrorix.solr;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.EIREPO;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Base of the indexers fed by a repository change stream, one stream per institution:
 * {@link #onChangeStreamStart(Date, EIEntity)}, then {@link #onChangeEvent(Model, EIURI)} for each
 * changed resource, then {@link #onChangeStreamEnd()}.
 * <p>
 * A change is the RDF of one resource: its rdf:type, rdfs:label, its provider (ro:located_in),
 * other property values, and, for a deleted resource, the statement
 * "&lt;resource&gt; repo:isDeleted true".
 * <p>
 * When the indexer manages the harvest threshold date, the repository date given at the start of
 * a stream becomes, once the stream is written, the date the next harvest of the institution
 * starts from. It is kept per indexer and institution in the application properties of
 * {@link SolrConfigValues}.
 */
public abstract class AbstractSolrStreamingIndexer {

    private static final Log logger = LogFactory.getLog(AbstractSolrStreamingIndexer.class);

    /**
     * Property linking a resource to the lab or core that provides it
     */
    public static final String PROVIDER_PROPERTY_URI = "http://www.obofoundry.org/ro/ro.owl#located_in";

    protected SolrServer solrServer;
    protected final DorroRixSolrConfig eiSolrConfig;
    protected final EIModelProvider eiModelProvider;
    protected final EIOntModel eiOntModel;
    protected final String indexerLabel;
    protected final boolean manageHarvestThresholdDate;

    private EIEntity institutionEntity;
    private Date nextFromDate;
    private final Set<EIURI> flattenClasses = new HashSet<EIURI>();
    private final Set<EIURI> embeddedClasses = new HashSet<EIURI>();

    protected AbstractSolrStreamingIndexer(String indexerLabel, EIModelProvider eiModelProvider, EIOntModel eiOntModel,
            DorroRixSolrConfig eiSolrConfig, boolean manageHarvestThresholdDate) {
        this.indexerLabel = indexerLabel;
        this.eiModelProvider = eiModelProvider;
        this.eiOntModel = eiOntModel;
        this.eiSolrConfig = eiSolrConfig;
        this.manageHarvestThresholdDate = manageHarvestThresholdDate;
        // Called from this constructor, so the override runs before any subclass field initializer
        // or constructor body. The assignments above must come first so that it can use
        // eiSolrConfig.
        setSolrServer();
    }

    /**
     * Sets {@link #solrServer} to the core this indexer writes.
     */
    protected abstract void setSolrServer();

    public abstract void onChangeStreamStart(Date lastModifiedRepositoryDate, EIEntity institution);

    public abstract void onChangeEvent(Model change, EIURI resourceUri);

    /**
     * @return true if the changes of the stream were written
     */
    public abstract boolean onChangeStreamEnd();

    public abstract void onInstitutionRemoval(EIEntity institution);

    public abstract void optimize();

    /**
     * Flattened classes: instances that can be created but are no primary resources (people,
     * organizations), whose values are shown within the resources referencing them.
     */
    protected void populateFlattenClassCache() {
        // Clearing first lets a repopulation after a model change drop stale classes. Adding
        // before removing means a class in both groups is not flattened.
        flattenClasses.clear();
        for (EIClass c : eiOntModel.getClassesWithClassGroupAnnotation(EIAPP.cgInstanceCreate.getURI())) {
            flattenClasses.add(c.getEntity().getURI());
        }
        for (EIClass c : eiOntModel.getClassesWithClassGroupAnnotation(EIOntConstants.CG_PRIMARY_RESOURCE_TYPE)) {
            flattenClasses.remove(c.getEntity().getURI());
        }
    }

    protected void populateEmbeddedClassCache() {
        // Cleared first, so a repopulation holds only the model's current embedded classes.
        embeddedClasses.clear();
        for (EIClass c : eiOntModel.getClassesWithClassGroupAnnotation(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE)) {
            embeddedClasses.add(c.getEntity().getURI());
        }
    }

    protected boolean isFlattenClass(EIURI classUri) {
        return flattenClasses.contains(classUri);
    }

    protected boolean isEmbeddedClass(EIURI classUri) {
        return embeddedClasses.contains(classUri);
    }

    /**
     * Reads the change of one resource from its RDF. The event carries the stream's institution.
     *
     * @return the event, or null if a resource that is not deleted lacks a label or a type of the
     *         model
     */
    protected ResourceChangeEvent createChangeEventFromModel(String resourceUri, Model model) {
        // A URI with no statements in the model yields no label and no type, so the result is null
        // unless the resource is deleted.
        Resource resource = model.getResource(resourceUri);
        Statement labelStatement = resource.getProperty(RDFS.label);
        String label = labelStatement == null ? null : labelStatement.getString();
        // Any isDeleted statement counts, whatever its object value.
        boolean deleted = model.contains(resource, model.getProperty(EIREPO.isDeleted.getURI()));
        ResourceChangeEvent event = new ResourceChangeEvent(deleted ? EIREPO.isDeleted.getURI() : null,
                EIEntity.create(resourceUri, label));
        // Uses the indexer's current institution, so setInstitutionEntity must be called before
        // the stream's events are read.
        event.setInstitution(institutionEntity);
        for (Statement statement : resource.listProperties().toList()) {
            String predicate = statement.getPredicate().getURI();
            RDFNode object = statement.getObject();
            if (predicate.equals(RDF.type.getURI())) {
                // Only the first type known to the model provider is kept. With several known
                // types, the winner depends on the order listProperties returns.
                EIClass type = object.isURIResource() && event.getType() == null
                        ? eiModelProvider.getEIClass(EIURI.create(object.asResource().getURI())) : null;
                if (type != null) {
                    event.setType(type.getEntity());
                }
            } else if (predicate.equals(PROVIDER_PROPERTY_URI) && object.isURIResource()) {
                event.setProvider(EIURI.create(object.asResource().getURI()));
            } else if (predicate.equals(RDFS.label.getURI()) || predicate.startsWith(EIREPO.getNamespace())) {
                continue;
            } else if (object.isURIResource()) {
                // The property is labeled with the predicate's local name.
                event.addObjectProperty(new EIObjectProperty(EIEntity.create(predicate, statement.getPredicate().getLocalName()),
                        null), EIURI.create(object.asResource().getURI()));
            } else if (object.isLiteral()) {
                event.addDataTypeProperty(new EIDatatypeProperty(EIEntity.create(predicate,
                        statement.getPredicate().getLocalName())), object.asLiteral().getLexicalForm());
            }
        }
        // A deleted resource is returned even without a label or a type, so its removal needs only
        // the URI.
        if (!deleted && (label == null || event.getType() == null)) {
            logger.warn(indexerLabel + ": no label or no known type for " + resourceUri);
            return null;
        }
        return event;
    }

    public void setInstitutionEntity(EIEntity institutionEntity) {
        this.institutionEntity = institutionEntity;
    }

    public EIEntity getInstitutionEntity() {
        return institutionEntity;
    }

    /**
     * Sets the date the next harvest of the current institution will start from, once recorded.
     */
    protected void setNextFromDate(Date nextFromDate) {
        this.nextFromDate = nextFromDate;
    }

    /**
     * @return the date set for the next harvest and not yet recorded, or null
     */
    public Date getUpdatedHarvestDate() {
        return nextFromDate;
    }

    /**
     * Records the date set for the next harvest of the current institution.
     */
    protected void recordNextFromDate() {
        if (nextFromDate != null) {
            // Stored as epoch milliseconds. The pending date is cleared so that a second call
            // writes nothing.
            eiSolrConfig.getConfigValues().setSolrAppProperty(getNextFromDateKey(), Long.toString(nextFromDate.getTime()));
            nextFromDate = null;
        }
    }

    /**
     * Forgets the recorded date of the current institution: its next harvest starts from the
     * beginning.
     */
    protected void resetNextFromDate() {
        nextFromDate = null;
        // Writes an empty value rather than removing the key. getNextFromDate reads an empty value
        // as null.
        eiSolrConfig.getConfigValues().setSolrAppProperty(getNextFromDateKey(), "");
    }

    /**
     * @return the recorded date the next harvest of the current institution starts from, or null
     *         to harvest everything
     */
    public Date getNextFromDate() {
        String value = eiSolrConfig.getConfigValues().getAppProperties().getProperty(getNextFromDateKey());
        // A stored value that is not a number throws NumberFormatException here.
        return value == null || value.isEmpty() ? null : new Date(Long.parseLong(value));
    }

    private String getNextFromDateKey() {
        String key = indexerLabel + ".nextFromDate";
        // For indexer label "search", the key is "search.nextFromDate", with "." and the
        // institution's URI appended when an institution is set. Set the institution before
        // reading, recording or resetting.
        return institutionEntity == null ? key : key + "." + institutionEntity.getURI();
    }
}
