package org.dorrorix.solr.suggest;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.parser.QueryParser;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.solr.AbstractSolrStreamingIndexer;
import org.dorrorix.solr.DorroRixSolrConfig;
import org.dorrorix.solr.ResourceChangeEvent;

/**
 * Indexes resource instances as well as classes for flatten and embedded class instance
 *  resources in the DataSuggest core. Entity documents record which instances reference
 *  a resource and which labels they reference; suggest documents are keyed by label.
 *
 */
public class SolrDataSuggestIndexer extends AbstractSolrStreamingIndexer {

	private static final Log logger = LogFactory.getLog(SolrDataSuggestIndexer.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	private static final boolean TRACE = logger.isTraceEnabled();

	public static final String INDEXER_LABEL = "DataSuggestIndexer";

	private int count;

	/**
	 * indexEmpty is read from the core when the indexer is made. While it is true, getDocument
	 * never queries Solr, deleteDocument records nothing, and commits send no delete queries. It
	 * turns false after a commit adds at least one document, or during onInstitutionRemoval.
	 */
	private boolean indexEmpty = true;   // Set to false if there is at least one document in the index;

	private Map<String,Map<String,SolrInputDocument>> mapFieldToKeyToDocument;
	private Map<String,Set<String>> mapFieldToDeletedKeySet;
	private Set<String> intendedDeletionSuggestLabelKeys;

	public SolrDataSuggestIndexer(EIModelProvider eiModelProvider, EIOntModel coreOntModel, DorroRixSolrConfig eiSolrConfig) {
		this(eiModelProvider, coreOntModel, eiSolrConfig, true);
	}

	public SolrDataSuggestIndexer(EIModelProvider eiModelProvider, EIOntModel coreOntModel, DorroRixSolrConfig eiSolrConfig,
								  boolean manageHarvestThresholdDate) {
		super(INDEXER_LABEL, eiModelProvider, coreOntModel, eiSolrConfig, manageHarvestThresholdDate);
		// Both class caches are filled once at construction; isFlattenedOrEmbedded reads them.
		super.populateFlattenClassCache();
		super.populateEmbeddedClassCache();
		try {
			indexEmpty = solrServer.query(new SolrQuery("*:*").setRows(0)).getResults().getNumFound() == 0;
		} catch (SolrServerException e) {
			logger.warn(indexerLabel + ": could not tell whether the index is empty", e);
		}

		// This set is created once here and cleared at every commit.
		intendedDeletionSuggestLabelKeys = new HashSet<String>();
	}

	/**
	 * Set the SolrServer from the DorroRixSolrConfig - we just need the server for the 'suggest' core.
	 */
	@Override
	protected void setSolrServer() {
		// This indexer writes only to the data suggest core.
		this.solrServer = eiSolrConfig.getSolrServerByCoreName("DataSuggest-core");
	}


	/**
	 *  Solr indexing operations for a changed resource
	 *
	 * @param change A Jena model
	 * @param resourceUri The resource identifier
	 */
	@Override
	public void onChangeEvent(Model change, EIURI resourceUri) {
		if (change == null) {
			throw new RuntimeException("Null change model notification");
		}
		ResourceChangeEvent event = super.createChangeEventFromModel(resourceUri.getId(), change);
		if (event == null) {
			logger.error("Could not create event from resource URI: " + resourceUri.getId() + " and Model: " + change);
			return;
		}

		count++;
		// Progress is logged every 1000 events at debug level.
		if (count % 1000 == 0 && DEBUG) {
			logger.debug(indexerLabel + ": Received " + count + " change events...");
		}

		if (event.isDelete()) {
			deleteResourceInstance(event);
		}
		else {
			indexResourceInstance(event);
		}
	}

	private void indexResourceInstance(ResourceChangeEvent event) {
		EIEntity resourceEntity = event.getEntity();
		String referencingEntityURIStr = resourceEntity.getURI().toString();
		String resourceEntityLabel = resourceEntity.getLabel();
		EIEntity typeEntity = event.getType();
		if (eiModelProvider.isSubClass(EIOntConstants.DOCUMENT_URI, typeEntity.getURI())) {
			if (!eiModelProvider.isSubClass(EIOntConstants.PROTOCOL_URI, typeEntity.getURI())) {
				return;  // Documents other than protocols are not indexed
			}
		}

		// The previous doc must be read before createEntityDoc replaces it in the cache. Its
		// stored label is used below to detect a label change.
		SolrInputDocument previousEntityDoc = getDocument("entity_uri", referencingEntityURIStr);

		String previousEntityDocLabel = null;
		List<String> prevReferencedUris = new ArrayList<String>();
		if (previousEntityDoc != null) {
			previousEntityDocLabel = (String) previousEntityDoc.getFieldValue("entity_label");
			// The previous references come from the committed index only, because
			// getDocumentsFromIndex never reads the cache. Links added earlier in this stream and
			// not yet committed are not compared against.
			SolrDocumentList prevReferencedDocs = getDocumentsFromIndex("entity_referenced_by", referencingEntityURIStr);
			if (prevReferencedDocs != null) {
				Iterator<SolrDocument> iter = prevReferencedDocs.iterator();
				while (iter.hasNext()) {
					SolrDocument doc = iter.next();
					prevReferencedUris.add((String) doc.getFieldValue("entity_uri"));
				}}}

		SolrInputDocument referencingEntityDoc = createEntityDoc(true, referencingEntityURIStr, resourceEntityLabel, event);
		// Since this instance is being indexed, the entity is published
		referencingEntityDoc.setField("entity_is_published", Boolean.toString(true));
		// The label is read back from the entity doc because createEntityDoc trims and lowercases
		// it, and addLabelReference asserts that form. For example, "  Mouse Model " becomes
		// "mouse model".
		String entitySuggestLabel = (String) referencingEntityDoc.getFieldValue("entity_label");
		SolrInputDocument suggestDocument = addLabelReference(entitySuggestLabel, referencingEntityDoc, null);
		if (event.getInstitution() != null) {
			addCorrespondingEntityUriToSuggestDoc(suggestDocument, event.getInstitution().getURI().getId(),
					referencingEntityURIStr);
		}
		addReferencedClassEntityDocumentsWithSubsumption(typeEntity.getURI().toString(),
				referencingEntityDoc, referencingEntityURIStr, event);
		// find instance properties
		List<String> currentReferencedInstanceUris = new ArrayList<String>();
		for (EIObjectProperty prop : event.getObjectProperties()) {
			for (EIURI referencedURI : event.getObjectProperty(prop)) {
				SolrInputDocument referencedEntityDoc = getEntityDocument(referencedURI.getId());
				if (referencedEntityDoc != null) {
					String referencedLabel = (String) referencedEntityDoc.getFieldValue("entity_label");
					if (referencedLabel != null) {
						// The suggest document for this label is set (or was intended) for deletion,
						// so drop the label reference and skip this reference
						if (isDocumentSetForDeletion("suggest_label_key", referencedLabel) ||
								wasSuggestDocumentIntendedForDeletionThisStream(referencedLabel)) {
							removeEntityDocumentLabelReference(referencingEntityDoc, referencedLabel);
							// The continue also skips addPropertyReference, so no back link and no
							// label reference are recorded for this referenced URI.
							continue;
						}}}
				addPropertyReference(referencedURI, referencingEntityDoc, referencingEntityURIStr, event);

				EIClass eiClass = eiModelProvider.getEIClass(referencedURI);
				// The referenced URI is NOT a class URI (therefore a resource instance)
				if (eiClass == null) {
					// Only instance URIs are collected. Class references take no part in the
					// removal pass below.
					currentReferencedInstanceUris.add(referencedURI.getId());

					// re-add the labels of the entities referenced by the referenced instance
					SolrDocumentList referencedDocs = getDocumentsFromIndex("entity_referenced_by", referencedURI.getId());
					// Each entity the referenced instance points to gets its label's suggest doc
					// re-added, together with that entity's own institution ref.
					for (SolrDocument doc : referencedDocs) {
						String refOfRefEntityUri = (String) doc.getFieldValue("entity_uri");
						SolrInputDocument referencedOfReferencedEntityDoc = getDocument("entity_uri", refOfRefEntityUri);
						if (referencedOfReferencedEntityDoc == null) {
							continue;
						}
						String referencedOfReferencedDocLabel =
								(String) referencedOfReferencedEntityDoc.getFieldValue("entity_label");
						if (referencedOfReferencedDocLabel != null) {
							SolrInputDocument referencedOfReferencedSuggestDoc = addLabelReference(
									referencedOfReferencedDocLabel, referencedOfReferencedEntityDoc, null);
							String institutionUri = (
									String) referencedOfReferencedEntityDoc.getFieldValue("institution_uri");
							if (institutionUri != null) {
								addCorrespondingEntityUriToSuggestDoc(referencedOfReferencedSuggestDoc, institutionUri,
										refOfRefEntityUri);
							}
							else {
								logger.warn("Should have institutionUri to add to SuggestDoc: " +
										referencedOfReferencedDocLabel);
							}
						}
						else {
							if (TRACE) {
								logger.trace("Should have label to add to Suggest Doc from Entity Doc: " +
										referencedURI.getId());
							}
						}
					}
				}
			}
		}

		// did a property go away?
		List<String> referencedURIsToRemove = new ArrayList<String>();
		for (String prevRefUri : prevReferencedUris) {
			if (!currentReferencedInstanceUris.contains(prevRefUri)) {
				referencedURIsToRemove.add(prevRefUri);
			}}

		for (String referencedURIToRemove : referencedURIsToRemove) {
			SolrInputDocument referencedEntityDoc = getDocument("entity_uri", referencedURIToRemove);
			removeReferencedBy(referencedEntityDoc, referencingEntityURIStr);
			String referencedEntityURIStr = (String) referencedEntityDoc.getFieldValue("entity_uri");
			setDocument("entity_uri", referencedEntityURIStr, referencedEntityDoc);
			updateOrDeleteSuggestDocForReferencedEntityDoc(referencedEntityDoc);
			// Update or remove the label reference
			String labelToRemove =
					(String) referencedEntityDoc.getFieldValue("entity_label");
			removeEntityDocumentLabelReference(referencedEntityDoc, labelToRemove);
		}

		if (event.getProvider() != null) {
			EIURI resourceProviderURI = event.getProvider();
			// The provider is linked after the removal pass above. Unless it is also an object
			// property value, it is never in currentReferencedInstanceUris, so a provider link
			// found in the index is unlinked there and restored here.
			addReferencedEntityDoc(resourceProviderURI.toString(), referencingEntityDoc, event);
		}

		// The comparison ignores case. updateLabelReferences also trims before comparing, so a new
		// "Mouse " against a stored "mouse" ends there without changes.
		if ((previousEntityDocLabel != null) &&
				(!resourceEntityLabel.equalsIgnoreCase(previousEntityDocLabel))) {

			updateLabelReferences(referencingEntityDoc, resourceEntityLabel, previousEntityDocLabel, event);
		}

		setDocument("entity_uri", referencingEntityURIStr, referencingEntityDoc);
	}


	private void updateOrDeleteSuggestDocForReferencedEntityDoc(SolrInputDocument referencedEntityDoc) {
		// Only for entities whose asserted type is flattened or embedded:
		// if no other entity references this one, or none of the referencing entities
		// still has a live suggest doc, remove this entity's reference from its suggest doc
		// and delete the suggest doc when no references remain
		Collection<Object> existingRefByStrs = referencedEntityDoc.getFieldValues("entity_referenced_by");
		String referencedEntityDocURIStr = (String) referencedEntityDoc.getFieldValue("entity_uri");
		String assertedTypeURIStr =
				(String) referencedEntityDoc.getFieldValue("asserted_type_uri");

		if (isFlattenedOrEmbedded(EIURI.create(assertedTypeURIStr))) {

			// No entity references this one any more, so its institution ref is dropped from its
			// label's suggest doc.
			if (existingRefByStrs == null || existingRefByStrs.size() == 0) {
				// Update the doc
				String referencedSuggestLabel =
						(String) referencedEntityDoc.getFieldValue("entity_label");
				if (TRACE) {
					logger.trace ("Updating Entity Doc for label: " + referencedSuggestLabel);
				}
				SolrInputDocument referencedSuggestDoc = getDocument("suggest_label_key", referencedSuggestLabel);
				if (referencedSuggestDoc == null) {
					return;
				}

				String referencedEntityInstitutionUriStr =
						(String) referencedEntityDoc.getFieldValue("institution_uri");

				referencedSuggestDoc = removeCorrespondingEntityUriToSuggestDoc(referencedSuggestDoc,
						referencedEntityInstitutionUriStr, referencedEntityDocURIStr);
				// Check if the Suggest Doc should still exist
				if (referencedSuggestDoc.getFieldValues("suggest_institution_entity_refs") == null) {
					if (TRACE) {
						logger.trace("Deleting Suggest Doc for label: " + referencedSuggestLabel);
					}
					deleteDocument("suggest_label_key", referencedSuggestLabel);
				}
				else {
					// Update the doc
					setDocument("suggest_label_key", referencedSuggestLabel, referencedSuggestDoc);
				}}
			else {  // There are referencing Docs for the referencedEntityDoc being updated
				// The suggest doc may lose this entity's ref only if every referencing entity's
				// suggest doc is missing or already pending deletion.
				boolean canRemoveSuggestDoc = true;
				for (Object referencingEntityUri : existingRefByStrs) {
					SolrInputDocument referencingEntityDoc = getDocument("entity_uri", (String) referencingEntityUri);
					if (referencingEntityDoc == null) {
						continue;
					}
					String referringDocLabel = (String) referencingEntityDoc.getFieldValue("entity_label");
					if (referringDocLabel != null) {
						SolrInputDocument referringSuggestDoc = getDocument("suggest_label_key", referringDocLabel);
						if (referringSuggestDoc != null) {
							if (!isDocumentSetForDeletion("suggest_label_key", referringDocLabel)) {
								canRemoveSuggestDoc = false;
							}
						}}}
				if (canRemoveSuggestDoc) {
					String referencedSuggestLabel =
							(String) referencedEntityDoc.getFieldValue("entity_label");
					if (TRACE) {
						logger.trace ("Updating Entity Doc for label: " + referencedSuggestLabel);
					}
					SolrInputDocument referencedSuggestDoc = getDocument("suggest_label_key", referencedSuggestLabel);
					if (referencedSuggestDoc == null) {
						return;
					}
					String referencedEntityInstitutionUriStr =
							(String) referencedEntityDoc.getFieldValue("institution_uri");
					referencedSuggestDoc = removeCorrespondingEntityUriToSuggestDoc(referencedSuggestDoc,
							referencedEntityInstitutionUriStr, referencedEntityDocURIStr);
					// Check if the Suggest Doc should still exist
					if (referencedSuggestDoc.getFieldValues("suggest_institution_entity_refs") == null) {
						if (TRACE) {
							logger.trace("Deleting Suggest Doc for label: " + referencedSuggestLabel);
						}
						deleteDocument("suggest_label_key", referencedSuggestLabel);
					}
					else {
						// Update the doc
						setDocument("suggest_label_key", referencedSuggestLabel, referencedSuggestDoc);
					}
				}}}
	}

	private SolrInputDocument createEntityDoc(boolean isInstance, String uriStr, String newLabel, ResourceChangeEvent event) {
		SolrInputDocument previousEntityDoc = getDocument("entity_uri", uriStr);

		// The entity doc is rebuilt from scratch. Fields of the previous version, such as
		// entity_label_reference and entity_referenced_by, are not carried over; back links are
		// restored below from the previous version.
		SolrInputDocument entityDoc = new SolrInputDocument();
		// Add the entity URI
		entityDoc.addField("entity_uri", uriStr);
		// Add whether this is an instance
		entityDoc.addField("entity_is_instance", Boolean.toString(isInstance));
		if (newLabel != null) {
			// we make sure the entity label is lowercase and trimmed 
			// in the Entity document
			newLabel = newLabel.trim().toLowerCase();
			entityDoc.addField("entity_label", newLabel);
		}
		if (event.getInstitution() != null && isInstance) {
			String institutionURI = event.getInstitution().getURI().toString();
			entityDoc.addField("institution_uri", institutionURI);
		}
		String typeURI = event.getType().getURI().toString();
		entityDoc.addField("asserted_type_uri", typeURI);

		// The new doc is registered before re-linking, so addReferencedEntityDoc finds it instead
		// of creating an unlabeled placeholder.
		setDocument("entity_uri", uriStr, entityDoc);

		if (previousEntityDoc != null && newLabel != null) {
			// Only instance docs can already exist with a label here, because class docs are
			// created only when none is found.
			assert(isInstance);
			// re-link the entities that referenced the previous version of this doc
			Collection<Object> existingReferencingURIStrs = previousEntityDoc.getFieldValues("entity_referenced_by");
			if (existingReferencingURIStrs != null) {
				for (Object o : existingReferencingURIStrs) {
					String existingReferencingURIStr = (String) o;
					SolrInputDocument referencingDocument = getEntityDocument(existingReferencingURIStr);
					if (referencingDocument == null) {
						logger.error(indexerLabel + ": " + newLabel + " : " + uriStr + " has referenced_by uri that doesn't exist: " + existingReferencingURIStr);
						continue;
					}
					// entity_is_published is not yet set on the new doc at this point. This call
					// therefore restores only the entity_referenced_by back link; no label
					// reference or institution ref is added here.
					addReferencedEntityDoc(uriStr, referencingDocument, event);
				}
			}
		}

		return entityDoc;
	}

	/**
	 * Called when an instance's label changed: removes this instance's reference
	 * from the suggest doc of the old label (deleting it if no references remain)
	 * and removes the old label from the entity docs that reference this instance.
	 *
	 * @param instanceEntityDoc
	 * @param newLabel
	 * @param oldLabel
	 * @param event
	 */
	private void updateLabelReferences(SolrInputDocument instanceEntityDoc, String newLabel, String oldLabel, ResourceChangeEvent event) {
		// The labels may differ only by case or surrounding whitespace
		newLabel = newLabel.trim().toLowerCase();
		// oldLabel is the stored entity label, which is already trimmed and lowercased.
		if (newLabel.equals(oldLabel)) {
			return;
		}

		// Remove the oldLabel suggest doc reference for this institution/entityURIStr

		SolrInputDocument previousLabelSuggestDoc = getDocument("suggest_label_key", oldLabel);
		if (previousLabelSuggestDoc != null) {
			String entityUri = event.getEntity().getURI().getId();
			if (event.getInstitution() != null) {
				// Remove this institution/entity_uri from the suggest doc
				previousLabelSuggestDoc = removeCorrespondingEntityUriToSuggestDoc(
						previousLabelSuggestDoc, event.getInstitution().getURI().getId(), entityUri);
			} else {
				logger.error("Institution required!!!");
			}
			// If the there are no other institution/entity references, delete the suggest doc
			if (previousLabelSuggestDoc.getFieldValues("suggest_institution_entity_refs") == null) {
				if (TRACE) {
					logger.trace("Deleting Suggest Doc for label: " + oldLabel);
				}
				deleteDocument("suggest_label_key", oldLabel);
			} else {
				setDocument("suggest_label_key", oldLabel, previousLabelSuggestDoc);
			}
		}

		Collection<Object> referencingEntityDocsUriStr = instanceEntityDoc.getFieldValues("entity_referenced_by");
		if (referencingEntityDocsUriStr != null) {
			for (Object o : referencingEntityDocsUriStr) {
				String referencingUri = (String) o;
				// remove the old label reference from referencingEntityDocs (for instances that refer to this instance)
				SolrInputDocument referencingEntityDoc = getDocument("entity_uri", referencingUri);
				if (referencingEntityDoc == null) {
					logger.error("referencing Entity Doc should not be null for URI: " + referencingUri);
					continue;
				}
				SolrInputDocument updatedReferencingEntityDoc = removeEntityDocumentLabelReference(referencingEntityDoc, oldLabel);
				if (updatedReferencingEntityDoc != null) {
					setDocument("entity_uri", referencingUri, updatedReferencingEntityDoc);
				}}}
	}


	/**
	 * @param entityDoc
	 * @param labelToRemove
	 * @return the updated Entity Doc
	 */
	private SolrInputDocument removeEntityDocumentLabelReference(SolrInputDocument entityDoc, String labelToRemove) {
		// A null doc yields null; updateLabelReferences stores the result only when it is
		// non-null.
		if (entityDoc == null) {
			logger.error("Cannot update entityDoc -- it is null!!!");
			return null;
		}
		// Remove the field
		Collection<Object> existingLabelReferences = entityDoc.getFieldValues("entity_label_reference");
		entityDoc.removeField("entity_label_reference");
		// Re-add all the labels not on the removal list
		if (existingLabelReferences != null) {
			// Remove just one occurrence of the label, in case
			// there were originally multiple occurrences of it
			boolean foundOne = false;
			for (Object o : existingLabelReferences) {
				String labelReference = (String) o;
				// Only the first match is skipped. addLabelReference appends a label once per
				// reference, so duplicates stand for separate references. Example: ["cell",
				// "cell", "mouse"] minus "cell" leaves ["cell", "mouse"].
				if (!foundOne && labelReference.equals(labelToRemove)) {
					foundOne = true;
					if (TRACE) {
						logger.trace("     labelToRemove: " + labelReference + "  [removed]");
					}
					continue;
				}
				entityDoc.addField("entity_label_reference", labelReference);
				if (TRACE) {
					logger.trace("added labelReference: " + labelReference +
							" -- added to Entity Doc with label: " + entityDoc.getFieldValue("entity_label"));
				}}}
		return entityDoc;
	}

	private void addPropertyReference(EIURI referencedURI, SolrInputDocument referencingDocument,
									  String referencingURIStr, ResourceChangeEvent event) {
		// we are referencing a URI, which may be a class, which may be a resource identifier
		String referencedURIStr = referencedURI.toString();
		EIClass eiClass = eiModelProvider.getEIClass(referencedURI);
		if (eiClass != null) {
			// really a class, treat the referenced class as the label
			addReferencedClassEntityDocumentsWithSubsumption(referencedURIStr, referencingDocument,
					referencingURIStr, event);
		}
		else { // a resource
			addReferencedEntityDoc(referencedURIStr, referencingDocument, event);
		}
	}

	private void addReferencedClassEntityDocumentsWithSubsumption(String classURIStr, SolrInputDocument referencingDocument,
																  String referencingURIStr, ResourceChangeEvent event) {
		EIURI classURI = EIURI.create(classURIStr);
		addReferencedClassEntityDoc(classURI, referencingDocument, event);
		// Every superclass on the path is linked too, so a reference to a class also carries the
		// labels and synonyms of its ancestors.
		List<EIClass> resourceSuperClasses = eiModelProvider.getPath(classURI);
		for (EIClass superClass : resourceSuperClasses) {
			addReferencedClassEntityDoc(superClass.getEntity().getURI(), referencingDocument, event);
		}}

	private void addReferencedClassEntityDoc(EIURI classURI, SolrInputDocument referencingDocument,
											 ResourceChangeEvent event) {
		// Class docs are created once; synonyms are added only at creation, trimmed and
		// lowercased.
		SolrInputDocument classDocument = getEntityDocument(classURI.toString());  // may need to create it
		if (classDocument == null) {
			EIClass eiClass = eiModelProvider.getEIClass(classURI);
			EIEntity classEntity = eiClass.getEntity();
			classDocument = createEntityDoc(false, classEntity.getURI().toString(),
					classEntity.getLabel(), event);
			// Add the synonyms 
			for (String synonym : eiClass.getSynonyms()) {
				synonym = synonym.trim().toLowerCase();
				classDocument.addField("entity_synonym", synonym);
			}}

		// Get the label and (if any) synonyms to add to referencing doc
		String classSuggestLabel = (String) classDocument.getFieldValue("entity_label");
		// The class label and each synonym become label references on both the referencing doc and
		// the class doc.
		addLabelReference(classSuggestLabel, referencingDocument, classDocument);
		Collection<Object> synonyms = classDocument.getFieldValues("entity_synonym");
		if (synonyms != null) {
			for (Object o : synonyms) {
				String synonym = (String) o;
				addLabelReference(synonym, referencingDocument, classDocument);
			}}}

	/**
	 * Adds a back link from the referenced entity doc (created if missing) to the
	 * referencing document and, if the referenced entity is published and labeled,
	 * adds its label reference to the referencing document
	 *
	 * @param referencedEntityURIStr
	 * @param referencingDocument
	 * @param event
	 */
	private void addReferencedEntityDoc(String referencedEntityURIStr, SolrInputDocument referencingDocument,
										ResourceChangeEvent event) {
		SolrInputDocument referencedEntityDoc = getEntityDocument(referencedEntityURIStr);
		// if this is not yet a document, create an unlabeled instance doc for it
		if (referencedEntityDoc == null) {
			// This placeholder has no label or published flag until the resource's own change
			// event is indexed.
			referencedEntityDoc = createEntityDoc(true, referencedEntityURIStr, null, event);
		}
		// Make sure we have a back link to the referencing document URI
		String referencingURIStr = (String) referencingDocument.getFieldValue("entity_uri");
		addReferencedBy(referencedEntityDoc, referencingURIStr);
		// Get the label and add it to the referencing doc
		String instanceLabel = (String) referencedEntityDoc.getFieldValue("entity_label");
		String isReferencedPublished = (String) referencedEntityDoc.getFieldValue("entity_is_published");
		// A label reference is added only for a referenced entity that is labeled and published.
		if (instanceLabel != null && isReferencedPublished != null &&
				Boolean.parseBoolean(isReferencedPublished)) {

			SolrInputDocument suggestDocument = addLabelReference(instanceLabel, referencingDocument, null);

			if (event.getInstitution() != null) {
				addCorrespondingEntityUriToSuggestDoc(suggestDocument, event.getInstitution().getURI().getId(),
						referencedEntityURIStr);
			}}}


	private void addReferencedBy(SolrInputDocument referencedInstanceDoc, String referencingURIStr) {
		Collection<Object> referencedByURIs = referencedInstanceDoc.getFieldValues("entity_referenced_by");
		boolean found = false;
		if (referencedByURIs != null) {
			for (Object o : referencedByURIs) {
				String referencedByURIStr = (String) o;
				if (referencedByURIStr.equals(referencingURIStr)) {
					found = true;
					break;
				}}}
		if (!found) {
			referencedInstanceDoc.addField("entity_referenced_by", referencingURIStr);
		}}

	private void removeReferencedBy(SolrInputDocument referencedInstanceDoc, String referencedByURIStr) {
		// Remove the field
		Collection<Object> existingRefByStrs = referencedInstanceDoc.getFieldValues("entity_referenced_by");
		referencedInstanceDoc.removeField("entity_referenced_by");
		// Re-add all the reference by entity URIs not on the removal list
		if (existingRefByStrs != null) {
			// Remove just one occurrence of the referencedByURIStr, in case
			// there were originally multiple occurrences in the referencedBy list
			boolean foundOne = false;
			for (Object o : existingRefByStrs) {
				String existingRefByStr = (String) o;
				if (!foundOne && existingRefByStr.equals(referencedByURIStr)) {
					foundOne = true;
					continue;
				}
				// Re-adding goes through addReferencedBy, which skips values already present, so
				// duplicates also collapse. Example: [a, b, b] minus a leaves [b].
				addReferencedBy(referencedInstanceDoc, existingRefByStr);
			}}}

	/**
	 *
	 * @param label
	 * @param instanceEntityDoc - referencing document
	 * @param classEntityDoc
	 */
	private SolrInputDocument addLabelReference(String label, SolrInputDocument instanceEntityDoc,
												SolrInputDocument classEntityDoc) {
		// This check only runs when assertions are enabled.
		assert (label.equals(label.trim().toLowerCase())) :
				"Probably called addLabel w/out getting the string from the entity Document";

		SolrInputDocument suggestDocument = getDocument("suggest_label_key", label);
		if (suggestDocument == null) {
			suggestDocument = new SolrInputDocument();
			suggestDocument.addField("suggest_label_key", label);
			suggestDocument.addField("suggest_label_search", label);
		}

		// Add the label for the referencing Entity document instance URI
		instanceEntityDoc.addField("entity_label_reference", label);
		// Add the same label to the class Entity document
		if (classEntityDoc != null) {
			classEntityDoc.addField("entity_label_reference", label);
		}
		// The suggest doc is cached on every call, so a new doc, and any institution ref the
		// caller adds to the returned doc, are written at commit.
		setDocument("suggest_label_key", label, suggestDocument);
		return suggestDocument;
	}

	/**
	 * Add an "institution#entity" reference for the Resource instance entity to the
	 *    suggest doc keyed by its label (suggest_label_key), so that suggestions can be
	 *    restricted to the institutions they are associated with.
	 * @param suggestDocument
	 * @param institutionUriStr
	 * @param entityUriStr
	 */
	protected SolrInputDocument addCorrespondingEntityUriToSuggestDoc(
			SolrInputDocument suggestDocument, String institutionUriStr,
			String entityUriStr) {

		if (suggestDocument == null || institutionUriStr == null || entityUriStr == null) {
			logger.error("Either suggestDocument or institutionUriStr or entityUriStr is null!!! Cannot add Suggest Doc attribute [" +
					"suggest_institution_entity_refs" + "]  -- entityUriStr: " +
					entityUriStr + " -- institutionUriStr: " + institutionUriStr
					+ " -- suggestDocument: " + suggestDocument);
			return suggestDocument;
		}

		String compoundRef = institutionUriStr + "#" + entityUriStr;
		Collection<Object> institutionEntityRefs = suggestDocument.getFieldValues("suggest_institution_entity_refs");
		if (institutionEntityRefs == null || !institutionEntityRefs.contains(compoundRef)) {
			suggestDocument.addField("suggest_institution_entity_refs", compoundRef);
		}
		return suggestDocument;
	}

	/**
	 * Remove the "institution#entity" reference for the Resource instance entity from the
	 *    suggest doc keyed by its label (suggest_label_key). Callers delete the suggest doc
	 *    when no references remain.
	 * @param suggestDocument
	 * @param institutionUriStr
	 * @param entityUriStr
	 */
	protected SolrInputDocument removeCorrespondingEntityUriToSuggestDoc(
			SolrInputDocument suggestDocument, String institutionUriStr,
			String entityUriStr) {

		if (suggestDocument == null || institutionUriStr == null || entityUriStr == null) {
			logger.error("Either suggestDocument or institutionUriStr or entityUriStr is null!!! Cannot remove Suggest Doc attribute [" +
					"suggest_institution_entity_refs" + "]  -- entityUriStr: " +
					entityUriStr + " -- institutionUriStr: " + institutionUriStr
					+ " -- suggestDocument: " + suggestDocument);
			return suggestDocument;
		}

		String compoundRef = institutionUriStr + "#" + entityUriStr;
		Collection<Object> institutionEntityRefs = suggestDocument.getFieldValues("suggest_institution_entity_refs");
        if (institutionEntityRefs != null) {
			if (institutionEntityRefs.contains(compoundRef)) {
				suggestDocument.removeField("suggest_institution_entity_refs");
				for (Object o : institutionEntityRefs) {
					String currentRef = (String) o;
					if (!currentRef.equals(compoundRef)) {
						suggestDocument.addField("suggest_institution_entity_refs", currentRef);
					}}}}
		return suggestDocument;
	}

	/* Remove all institutionEntityRefs for a given institutionUriStr */
	protected SolrInputDocument removeInstitutionEntryFromSuggestDoc(SolrInputDocument suggestDocument,
																	 String institutionUriStr) {

		Collection<Object> institutionResourceEntries = suggestDocument.getFieldValues("suggest_institution_entity_refs");
		suggestDocument.removeField("suggest_institution_entity_refs");

		String institutionEntry = null;
		if (institutionResourceEntries != null) {

			for (Object o : institutionResourceEntries) {
				institutionEntry = (String) o;
				String institutionPrefix = institutionEntry.substring(0, institutionEntry.indexOf("#"));
				if (!institutionUriStr.equals(institutionPrefix)) {
					// Keep entries of other institutions
					suggestDocument.addField("suggest_institution_entity_refs", institutionEntry);
				}}}
		return suggestDocument;
	}

	private SolrInputDocument getEntityDocument(String uriStr) {
		return getDocument("entity_uri", uriStr);
	}

	// === Delete methods

	private void deleteResourceInstance(ResourceChangeEvent event) {
		EIEntity resourceEntity = event.getEntity();
		String uriStr = resourceEntity.getURI().toString();
		SolrInputDocument instanceDoc = getDocument("entity_uri", uriStr);
		deleteResourceInstance(instanceDoc, uriStr);
	}

	/**
	 * Mark the resource entity Doc as not published,
	 * remove label references to it from the referencing entity Docs
	 * (entity_label_reference) and remove it from the entity_referenced_by
	 * field of the entity Docs it references
	 * @param instanceDoc
	 * @param uriStr
	 */
	private void deleteResourceInstance(SolrInputDocument instanceDoc, String uriStr) {

		if (instanceDoc == null) {
			if (TRACE) {
				logger.trace(indexerLabel + ": Delete event for entity not found in index: " + uriStr);
			}
			return;
		}
		// Update the entity doc to NOT published
		instanceDoc.setField("entity_is_published", Boolean.toString(false));

		String instanceLabel = (String) instanceDoc.getFieldValue("entity_label");
		if (TRACE) {
			logger.trace(indexerLabel + ": Deleting: " + instanceLabel +
					" : " + uriStr);
		}

		if (instanceLabel != null) {
			// Remove the label reference to the instance that was just deleted
			Collection<Object> referencingURIStrs = instanceDoc.getFieldValues("entity_referenced_by");
			if (referencingURIStrs != null) {
				for (Object o : referencingURIStrs) {
					String referencingURIStr = (String) o;
					// remove label references in referencingEntityDocs
					// (for instances that refer to this instance which is about to be deleted)
					removeInstanceReference(instanceDoc, referencingURIStr);
				}}}

		Collection<Object> labelReferences = instanceDoc.getFieldValues("entity_label_reference");
		if (labelReferences == null) {
			// There is no label reference for this resource instance
			return;
		}

		for (Object o : labelReferences) {
			String labelReference = (String) o;
			removeLabelReference(labelReference);
		}
		if (instanceLabel != null) {
			// Remove the own label reference of this deleted resource instance
			removeEntityDocumentLabelReference(instanceDoc, instanceLabel);
			// Remove references to the instance document
			removeInstanceReference(instanceDoc, uriStr);
		}

		// Update the instanceDoc in the entity index
		setDocument("entity_uri", uriStr, instanceDoc);

		// Look for other entity docs that are referenced by this instance
		// and remove the reference
		SolrDocumentList referencedEntityDocs = getDocumentsFromIndex("entity_referenced_by", uriStr);
		// This query sees committed documents only; links created earlier in this stream are not
		// found.
		for (SolrDocument doc : referencedEntityDocs) {
			String referencedUriStr = (String) doc.getFieldValue("entity_uri");
			SolrInputDocument referencedEntityDoc = getDocument("entity_uri", referencedUriStr);
			// Remove 'uriStr' from the referenced_by field
			removeReferencedBy(referencedEntityDoc, uriStr);
			// Update Suggest Index
			updateOrDeleteSuggestDocForReferencedEntityDoc(referencedEntityDoc);
			// Look for label references to flattened instances
			String assertedTypeURIStr =
					(String) referencedEntityDoc.getFieldValue("asserted_type_uri");
			// For flattened or embedded types the unlinking goes one level further, to the
			// entities that reference the referenced one.
			if (isFlattenedOrEmbedded(EIURI.create(assertedTypeURIStr))) {
				// Remove indirect references to the triggering document (uriStr)
				SolrDocumentList referencedEntityDocsReferences = getDocumentsFromIndex("entity_referenced_by", referencedUriStr);
				for (SolrDocument refRefDoc : referencedEntityDocsReferences) {
					String refRefUriStr = (String) refRefDoc.getFieldValue("entity_uri");
					SolrInputDocument referencedEntityDocReference = getDocument("entity_uri", refRefUriStr);
					// Remove 'uriStr' from the referenced_by field of the indirect reference
					removeReferencedBy(referencedEntityDocReference, uriStr);
					// Update Suggest Index
					updateOrDeleteSuggestDocForReferencedEntityDoc(referencedEntityDocReference);
				}}}}

	/**
	 * Remove the label of the referenced document from the referencing document,
	 * and the suggest doc for the label if it is no longer referenced
	 * @param referencedDocument
	 * @param referencingURIStr
	 */
	private void removeInstanceReference(SolrInputDocument referencedDocument, String referencingURIStr) {
		SolrInputDocument referencingDocument = getEntityDocument(referencingURIStr);
		if (referencingDocument == null) {
			logger.error("removeInstanceReference: referencing document does not exist: " +
					referencingURIStr);
			return;
		}

		String referencedUriStr = (String) referencedDocument.getFieldValue("entity_uri");
		// Re-caching the referenced doc makes its pending changes, such as the unpublished flag,
		// part of the next commit.
		setDocument("entity_uri", referencedUriStr, referencedDocument);
		String label = (String) referencedDocument.getFieldValue("entity_label");
		if (label == null) {
			logger.warn("removeInstanceReference called for referenced document with null label: " + referencedDocument.get("entity_uri"));
			return;
		}
		removeEntityDocumentLabelReference(referencingDocument, label);

		removeLabelReference(label);
	}

	/*
	 *  If there are no other references to this label,
	 *  remove the label's suggest doc from the Suggest Solr core.
	 *  If the check fails, the label is treated as still referenced.
	 */
	private void removeLabelReference(String label) {

		// If the label is still referenced, nothing changes. Otherwise the label is remembered as
		// intended for deletion even when no suggest doc exists, so indexResourceInstance stops
		// linking it for the rest of the stream. The set is cleared at commit.
		if (!isLabelReference(label)) {
			if (intendedDeletionSuggestLabelKeys == null) {
				intendedDeletionSuggestLabelKeys = new HashSet<String>();
			}
			intendedDeletionSuggestLabelKeys.add(label);

			SolrInputDocument  suggestDocument = getDocument("suggest_label_key", label);
			if (suggestDocument == null) {
				logger.warn("No suggest document found for label when removing reference: \"" + label + "\"");
				return;
			}
			deleteDocument("suggest_label_key", label);
		}}

	/**
	 * Determine if this label is used (is in the entity_label_reference
	 * field) by an entity document.
	 *
	 * NOTE: Checks the entity cache first, and then if not
	 * found checks the entity documents in the index
	 *
	 * @param label
	 * @return true if the label is referenced, or if the check failed
	 */
	private boolean isLabelReference(String label)  {
		boolean isLabelInUse = false;
		try {
			Map<String, SolrInputDocument> cachedUriToDoc = null;
			if (mapFieldToKeyToDocument != null &&
					mapFieldToKeyToDocument.get("entity_uri") != null) {
				cachedUriToDoc = mapFieldToKeyToDocument.get("entity_uri");
			}
			else {
				cachedUriToDoc = new HashMap<String, SolrInputDocument>();
			}
			// Check to see if the label is in use by cached entity documents
			// The updated instances have not been committed to solr yet,
			// and instead are residing in an in-memory map
			Collection<SolrInputDocument> cachedDocs = cachedUriToDoc.values();
			// This cache check covers every cached entity doc, class docs included. The index
			// query below counts only instance docs.
			for (SolrInputDocument cachedDoc : cachedDocs) {
				Collection<Object> labels = cachedDoc.getFieldValues("entity_label_reference");
				if (labels != null && labels.contains(label)) {
					isLabelInUse = true;
					break;
				}
			}
			// Check to see if the label is in use by committed entity docs
			if (!isLabelInUse) {
				// The label is escaped and quoted, so it is matched as one phrase.
				String labelEscaped = label == null ? null : QueryParser.escape(label);
				String solrQueryString = "entity_is_instance:true AND " +
						"entity_label_reference:\"" + labelEscaped + "\"";
				SolrQuery q = new SolrQuery(solrQueryString);
				QueryResponse resp = solrServer.query(q);
				SolrDocumentList docs = resp.getResults();
				// A committed hit counts only if its cached copy, when there is one, still holds
				// the label.
				for (SolrDocument doc : docs) {
					// the committed doc may have been updated in the cache
					String uri = (String) doc.getFieldValue("entity_uri");
					SolrInputDocument cachedDoc = cachedUriToDoc.get(uri);
					if (cachedDoc != null) {
						// Skip committed docs whose cached version no longer references the label
						Collection<Object> cachedLabels =
								cachedDoc.getFieldValues("entity_label_reference");
						if (cachedLabels == null || !cachedLabels.contains(label)) {
							continue;
						}}
					isLabelInUse = true;
				}}}
		catch(SolrServerException e) {
			// If the server can't be queried, say the label is in use and don't remove it
			logger.error(e);
			isLabelInUse = true;
		}
		return isLabelInUse;
	}

	private boolean isFlattenedOrEmbedded(EIURI assertedType) {
		return (super.isFlattenClass(assertedType) || super.isEmbeddedClass(assertedType));
	}

	/**
	 * Start of a change stream: records the harvest date (if managed)
	 * and the institution, and resets the event count.
	 */
	@Override
	public void onChangeStreamStart(Date lastModifiedRepositoryDate, EIEntity institution) {
		if (manageHarvestThresholdDate) {
			if (lastModifiedRepositoryDate != null) {
				setNextFromDate(lastModifiedRepositoryDate);
			}}
		super.setInstitutionEntity(institution);
		if (TRACE) {
			logger.trace(indexerLabel + ": onChangeStreamStart() -- institution: " +
					super.getInstitutionEntity() + " -- nextFromDate: " +
					super.getUpdatedHarvestDate());
		}

		// The count only drives the progress log in onChangeEvent.
		count = 0;
	}


	@Override
	public boolean onChangeStreamEnd() {

		boolean succeeded = commitDocumentCache();
		// The harvest threshold moves forward only after a successful commit, so a failed stream
		// leaves it where it was.
		if (succeeded && manageHarvestThresholdDate && (getUpdatedHarvestDate() != null)) {
			super.recordNextFromDate();
		}
		return succeeded;
	}

	/*
	 * Write any Solr Documents out to the index that
	 * we have cached for including in the index
	 *
	 * The document cache will be reset
	 */
	private boolean commitDocumentCache() {

		boolean success = false;
		int countAdded = 0;
		int countDeleted = 0;
		boolean writeFailed = false;
		try {

			// For unreferenced instances whose asserted type is flattened or embedded,
			// remove their reference from the suggest doc of their label
			if (mapFieldToKeyToDocument != null) {
				Map<String, SolrInputDocument> entityKeyToDocumentMap =
						mapFieldToKeyToDocument.get("entity_uri");
				if (entityKeyToDocumentMap != null) {
					Set<String> keys = entityKeyToDocumentMap.keySet();
					// Iterating the entity map's key set is not disturbed here. setDocument and
					// deleteDocument below write only the suggest map and the deletion set.
					for (String uriStr : keys) {
						SolrInputDocument doc = entityKeyToDocumentMap.get(uriStr);
						String isInstance = (String) doc.getFieldValue("entity_is_instance");
						// Class docs are skipped; only instances carry institution refs.
						if (!Boolean.parseBoolean(isInstance)) {
							continue;
						}
						String assertedTypeURIStr = (String) doc.getFieldValue("asserted_type_uri");
						Collection<Object> existingRefByStrs = doc.getFieldValues("entity_referenced_by");
						if (existingRefByStrs == null || existingRefByStrs.size() == 0) {
							if (isFlattenedOrEmbedded(EIURI.create(assertedTypeURIStr))) {
								// Update the doc
								String referencedSuggestLabel = (String) doc.getFieldValue("entity_label");
								if (TRACE) {
									logger.trace ("Updating Entity Doc for label: " + referencedSuggestLabel);
								}
								SolrInputDocument referencedSuggestDoc = getDocument("suggest_label_key", referencedSuggestLabel);
								String institutionUriStr = (String) doc.getFieldValue("institution_uri");
								// Without an institution URI or an existing suggest doc there is
								// no ref to remove.
								if (institutionUriStr != null && referencedSuggestDoc != null) {
									referencedSuggestDoc = removeCorrespondingEntityUriToSuggestDoc(referencedSuggestDoc,
											institutionUriStr, uriStr);
									// Check if the Suggest Doc should still exist
									if (referencedSuggestDoc.getFieldValues("suggest_institution_entity_refs") == null) {
										if (TRACE) {
											logger.trace("Deleting Suggest Doc for label: " + referencedSuggestLabel);
										}
										deleteDocument("suggest_label_key", referencedSuggestLabel);
									}
									else {
										// Update the doc
										setDocument("suggest_label_key", referencedSuggestLabel, referencedSuggestDoc);
									}}}}}}}

			// Delete all deleted documents
			if (mapFieldToDeletedKeySet != null && !indexEmpty) { // don't add a delete query to DELETE ALL!!
				Set<String> fields = mapFieldToDeletedKeySet.keySet();
				for (String field : fields) {
					Set<String> setDeletedKeys = mapFieldToDeletedKeySet.get(field);
					for (String key : setDeletedKeys) {
						countDeleted++;
						deleteDocumentFromIndex(field, key);
					}}}
			if (mapFieldToKeyToDocument != null) {
				Set<String> fields = mapFieldToKeyToDocument.keySet();
				for (String field : fields) {
					Map<String, SolrInputDocument>  mapKeyToDocument =
							mapFieldToKeyToDocument.get(field);
					Set<String> setDeletedKeys = null;
					if (mapFieldToDeletedKeySet != null) {
						setDeletedKeys = mapFieldToDeletedKeySet.get(field);
					}
					Set<String> keys = mapKeyToDocument.keySet();
					for (String key : keys) {
						SolrInputDocument doc = mapKeyToDocument.get(key);
						// delete must happen first so updates of existing documents happen
						if (!indexEmpty) {  // don't add a delete query to DELETE ALL!!
							deleteDocumentFromIndex(field, key);
						}
						// A key set for deletion is not re-added, so a deletion recorded in this
						// stream wins over a cached update of the same key.
						if (setDeletedKeys != null && setDeletedKeys.contains(key)) {
							if (setDeletedKeys != null && TRACE) {
								logger.trace("Skipping add for deleted key: " + key);
							}
							continue;
						}
						countAdded++;
						solrServer.add(doc);
					}}
				// The first commit that adds a document turns indexEmpty off for the rest of this
				// indexer's life.
				if (countAdded > 0) {
					indexEmpty = false;
				}}}
		catch (Exception e) {
			logger.error(indexerLabel + ": Error updating Documents: indexEmpty: " + indexEmpty, e);
			writeFailed = true;
		} finally {
			// An exception while deleting or adding is logged above; what was written is still
			// committed, but the result is false.
			try {
				solrServer.commit();
				success = !writeFailed;
				if (TRACE) {
					logger.trace(indexerLabel + ": Wrote " + countAdded + " added/updated " +
							"Documents to data suggest index.");
					logger.trace(indexerLabel + ": Deleted " + countDeleted + " " +
							"Documents from data suggest index.");
				}
			} catch (Exception e1) {
				logger.error(indexerLabel + ": Error committing documents to data suggest" +
						" index ", e1);
			}
			finally {
				// Both caches and the intended-deletion labels are dropped whether or not the
				// commit worked, so changes cached in a failed stream are not kept for a later
				// attempt.
				mapFieldToKeyToDocument = null;
				mapFieldToDeletedKeySet = null;
				intendedDeletionSuggestLabelKeys.clear();
			}}
		return success;
	}

	/**
	 * If it is not in the cache and indexEmpty is false,
	 * query the solr index to find the document.
	 * If indexEmpty is true, don't make a solr query
	 */
	private SolrInputDocument getDocument(String keyField, String key) {

		if (mapFieldToKeyToDocument != null) {
			Map<String, SolrInputDocument> mapKeyToDocument =
					mapFieldToKeyToDocument.get(keyField);
			if (mapKeyToDocument != null) {
				SolrInputDocument doc = mapKeyToDocument.get(key);
				if (doc != null) {
					return doc;
				}}}

		// Otherwise, find it in the index
		if (!indexEmpty) {    // Don't put a query into the index if there are no records!!
			SolrInputDocument doc = getDocumentFromIndex(keyField, key);
			if (doc != null) {
				// Put it on the cache for quick access
				setDocument(keyField, key, doc);
				return doc;
			}}
		return null;
	}

	private void setDocument(String keyField, String key, SolrInputDocument doc) {

		if (mapFieldToKeyToDocument == null) {
			mapFieldToKeyToDocument = new HashMap<String,Map<String,SolrInputDocument>>();
		}
		Map<String, SolrInputDocument> mapKeyToDocument = mapFieldToKeyToDocument.get(keyField);

		if (mapKeyToDocument == null) {
			mapKeyToDocument = new HashMap<String, SolrInputDocument>();
			mapFieldToKeyToDocument.put(keyField, mapKeyToDocument);
		}
		if (doc.getField("id") == null) {
			doc.addField("id", key);
		}
		mapKeyToDocument.put(key, doc);
	}

	private SolrInputDocument getDocumentFromIndex(String keyField, String key) {
		try {
			// A null key is never queried.
			if (key == null) {
				return null;
			}
			String keyEscaped = QueryParser.escape(key);
			StringBuilder solrQueryStr = new StringBuilder(keyField);
			solrQueryStr.append(":");
			solrQueryStr.append("\"");
			solrQueryStr.append(keyEscaped);
			solrQueryStr.append("\"");
			QueryResponse resp = solrServer.query(new SolrQuery(solrQueryStr.toString()));
			SolrDocumentList list = resp.getResults();
			if (list.size() == 0) {
				return null;
			}
			// Only the first match is used.
			SolrDocument doc = list.get(0);
			SolrInputDocument result = ClientUtils.toSolrInputDocument(doc);
			return result;
		}
		catch (SolrServerException e) {
			logger.error(e);
			return null;
		}}

	/**
	 * Query the given field for the given value - used to
	 * find documents in the index where they are referenced
	 * from.
	 *
	 * @param documentField
	 * @param value
	 *
	 * @return An SolrDocumentList of SolrDocuments
	 */
	private SolrDocumentList getDocumentsFromIndex(String documentField, String value) {
		if (documentField == null || value == null) {
			logger.warn("Null field not allowed -- documentField: " + documentField + ", value: " + value);
		}
		// This reads only committed documents, never the cache, all of them in one page. Returns
		// null if the query fails.
		try {
			String keyEscaped = QueryParser.escape(value);
			StringBuilder solrQueryStr = new StringBuilder(documentField);
			solrQueryStr.append(":");
			solrQueryStr.append("\"");
			solrQueryStr.append(keyEscaped);
			solrQueryStr.append("\"");
			QueryResponse resp = solrServer.query(new SolrQuery(solrQueryStr.toString()).setRows(Integer.MAX_VALUE));
			SolrDocumentList list = resp.getResults();
			return list;
		}
		catch (SolrServerException e) {
			logger.error(e);
			return null;
		}}


	/**
	 * Don't write Empty docs to Solr for deleting
	 *
	 * Store the delete instead in memory
	 *
	 * @param keyField
	 * @param key
	 */
	private void deleteDocument(String keyField, String key) {
		// While indexEmpty is true nothing is recorded, so isDocumentSetForDeletion stays false
		// for these keys.
		if (!indexEmpty) { // Otherwise, we would be adding a delete query to the index when it is empty!!
			if (mapFieldToDeletedKeySet == null) {
				mapFieldToDeletedKeySet = new HashMap<String, Set<String>>();
			}
			Set<String> deletedKeySet = mapFieldToDeletedKeySet.get(keyField);
			if (deletedKeySet == null) {
				deletedKeySet = new HashSet<String>();
				mapFieldToDeletedKeySet.put(keyField, deletedKeySet);
			}
			deletedKeySet.add(key);
		}
	}

	/* Checks the in-memory set of deletions instead of querying the solr index */
	private boolean isDocumentSetForDeletion(String keyField, String key) {
		// Only pending deletions of this stream are checked; the index is not consulted.
		boolean isSetForDeletion = (mapFieldToDeletedKeySet != null &&
				mapFieldToDeletedKeySet.get(keyField) != null &&
				mapFieldToDeletedKeySet.get(keyField).contains(key));
		return isSetForDeletion;
	}

	private boolean wasSuggestDocumentIntendedForDeletionThisStream(String key) {

		boolean wasForDelete = (intendedDeletionSuggestLabelKeys != null &&
				intendedDeletionSuggestLabelKeys.contains(key));
		return wasForDelete;
	}

	/**
	 * Delete the documents belonging to an Institution from the Solr index.
	 * The institution's entity docs are deleted by query; then the institution's
	 * references are removed from the suggest docs, deleting suggest docs that have
	 * no references left, and finally suggest docs without any institution reference
	 * are removed if their label is no longer referenced.
	 *
	 * @param institution
	 *
	 */
	@Override
	public void onInstitutionRemoval(EIEntity institution) {

		if (institution == null) {
			logger.warn("Institution EIEntity is null -- no action");
			return;
		}

		super.setInstitutionEntity(institution);
		String institutionUri = institution.getURI().getId();
		// Delete all instances belonging to the institution
		String queryString = "entity_is_instance:true AND " + "institution_uri" +
				":" + QueryParser.escape(institutionUri);
		SolrQuery solrQuery = null;
		try {
			// Retrieve the docs before deleting them if log level is trace
			if (DEBUG) {
				QueryResponse resp = solrServer.query(new SolrQuery(queryString));
				SolrDocumentList list = resp.getResults();

				if (TRACE) {
					logger.trace("**** Query to delete all Entity Docs for institution: " + institution.getLabel() + " will delete " + list.size() + " docs" + " -- num: " + list.getNumFound());
				}
			}
			solrServer.deleteByQuery(queryString);
			// This waits for the flush and a new searcher, so the queries below no longer see the
			// deleted entity docs.
			solrServer.commit(true, true);   // Get rid of those deleteByQuery(s)

			// Find all suggest docs that have a suggest_institution_entity_refs field belonging to this institution
			queryString = "suggest_institution_entity_refs" + ":" +
					QueryParser.escape(institutionUri) + "*";

			solrQuery = new SolrQuery(queryString);
			// The first query fetches one row only to learn numFound; the second asks for all
			// matches in one page. Example: with 250 matches, the second query runs with rows set
			// to 250.
			solrQuery.setRows(1);
			QueryResponse response = solrServer.query(solrQuery);
			int numFound = (int) response.getResults().getNumFound();
			solrQuery.setRows(numFound);
			response = solrServer.query(solrQuery);

			SolrDocumentList list = response.getResults();
			if (TRACE) {
				logger.trace("Query of Suggest Docs for institution: " + institution.getLabel() + " have " +
						list.size() + " docs");
			}
			Iterator<SolrDocument> iter = list.iterator();
			int deleteCnt = 0;
			while (iter.hasNext()) {
				// For each suggest doc returned, remove the institution's entries
				// and re-add the document for indexing
				SolrDocument doc = iter.next();
				SolrInputDocument suggestDoc = ClientUtils.toSolrInputDocument(doc);
				suggestDoc = removeInstitutionEntryFromSuggestDoc(suggestDoc, institutionUri);
				Collection<Object> institutionResourceCompoundURI =
						suggestDoc.getFieldValues("suggest_institution_entity_refs");
				String label = (String) suggestDoc.getFieldValue("suggest_label_key");

				if (institutionResourceCompoundURI == null) {
					// Delete the doc for this label
					indexEmpty = false;
					if (TRACE) {
						logger.trace("Deleting Suggest Doc for label: " + label);
					}
					deleteCnt++;
					deleteDocument("suggest_label_key", label);
				}
				else {  // Don't delete, just keep the remaining references
					indexEmpty = false;
					// Update the doc
					if (TRACE) {
						logger.trace("Updating Suggest Doc for label: " + label);
					}
					setDocument("suggest_label_key", label, suggestDoc);
				}
			}
			if (TRACE) {
				logger.trace ("**** Deleting Suggest Docs for institution: " + institution.getLabel() +
						" -- delete count: " + deleteCnt);
			}
			// Write out the cached changes
			this.commitDocumentCache();
			// Remove the suggest docs that no longer have any institution reference,
			// if their label is not referenced anymore
			queryString = "suggest_label_key" + ":* AND NOT " + "suggest_institution_entity_refs" + ":*";
			solrQuery = new SolrQuery(queryString);
			// This query runs with the default row count only to read numFound for the full query
			// below.
			response = solrServer.query(solrQuery);
			numFound = (int) response.getResults().getNumFound();
			solrQuery.setRows(numFound);
			response = solrServer.query(solrQuery);
			list = response.getResults();
			for (SolrDocument doc : list) {
				indexEmpty = false;
				// The suggest doc is deleted only if no entity doc still references the label.
				removeLabelReference((String) doc.getFieldValue("suggest_label_key"));
			}
			this.commitDocumentCache();
			if (manageHarvestThresholdDate) {
				// Reached only when every step above finished without a Solr or IO exception.
				super.resetNextFromDate();
			}}
		catch (SolrServerException e) {
			logger.warn("Got exception: " + e.getMessage(), e);
		}
		catch (IOException e) {
			logger.error(indexerLabel + ": Unexpected IO error during delete of " + queryString, e);
		}}

	private void deleteDocumentFromIndex(String keyField, String key) {
		if (key == null) {
			return;
		}
		String keyEscaped = QueryParser.escape(key);
		StringBuilder solrQueryStr = new StringBuilder(keyField);
		solrQueryStr.append(":");
		solrQueryStr.append("\"");
		solrQueryStr.append(keyEscaped);
		solrQueryStr.append("\"");
		try {
			solrServer.deleteByQuery(solrQueryStr.toString());
		} catch (SolrServerException e) {
			logger.error(indexerLabel + ": Unexpected Solr server error during delete of " + keyEscaped, e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error(indexerLabel + ": Unexpected IO error during delete of " + keyEscaped, e);
			throw new RuntimeException(e);
		}}

	@Override
	public void optimize() {

		// With indexEmpty still true, this indexer has added nothing to optimize.
		if (indexEmpty) {
			// Nothing to optimize
			return;
		}

		if (TRACE) {
			logger.trace(indexerLabel + ": Optimizing index...");
		}
		try {
			solrServer.optimize();
			if (DEBUG) {
				logger.debug(indexerLabel + ": Optimize complete.");
			}
		} catch (SolrServerException e) {
			logger.warn(e);
		} catch (IOException e) {
			logger.warn(e);
		}}
}
