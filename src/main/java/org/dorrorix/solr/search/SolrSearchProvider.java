package org.dorrorix.solr.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.solr.DynamicFieldUtil;
import org.dorrorix.solr.suggest.SolrDataSuggestProvider;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * Search provider based on a SOLR index
 */
public abstract class SolrSearchProvider implements SearchProvider
{
	private static final Log logger = LogFactory.getLog(SolrSearchProvider.class);
	/**
	 * The debug level is read once, when the class is loaded.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();

	private static final String RESOURCE_DESCRIPTION_PROPERTY_LABEL = "Resource Description";
	/**
	 * Every character outside the class becomes an underscore, so the field name is
	 * "DTPropValue_Resource_Description".
	 */
	private static final String RESOURCE_DESCRIPTION_FIELD_NAME = DynamicFieldUtil.DATATYPE_PROPERTY_FIELD_PREFIX + RESOURCE_DESCRIPTION_PROPERTY_LABEL.replaceAll("[^A-Z|^a-z|^0-9]","_");
	
	private final EIModelProvider eiModelProvider;
	private final SolrServer solrServer;
	private SolrSearchQueryBuilder queryBuilder;
    private SolrDataSuggestProvider suggestProvider;
    private final List<EIEntity> listTopLevelTypeFacets;
    private final List<EIEntity> listProviderTypeFacets;
    
    private HashMap<String,EIEntity> uriToEntityTopLevel = new HashMap<String,EIEntity>();
    
    private int chunkSize;
    
	public SolrSearchProvider(EIModelProvider eiModelProvider, SolrServer solrServer, SolrSearchQueryBuilder queryBuilder, SolrDataSuggestProvider suggestProvider)
	{
		this.eiModelProvider = eiModelProvider;
		this.solrServer = solrServer;
		this.queryBuilder = queryBuilder;
        this.suggestProvider = suggestProvider;
        
        EIAppsConfiguration eiConfig = null;
        try {
        	eiConfig = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
        }
        catch (EIAppsConfigurationException e) {
        	logger.warn("Failed to get dorrorix-apps-configuration.  Cannot initialize.");
        	throw new RuntimeException(e);
        }
        
        // The chunk size must be positive. runFacetQuery advances by the chunk size, so zero would
        // never finish and a negative value fails in subList.
        if (eiConfig.containsPropertyKey(EIAppsPropertyKeys.SOLR_QUERY_CHUNK_SIZE_KEY))
        	chunkSize = eiConfig.getConfigurationPropertyAsInt(EIAppsPropertyKeys.SOLR_QUERY_CHUNK_SIZE_KEY);
        else
        	chunkSize = 15;
        
        // Grab all the top-level primary resources classes from the model and
        // build the list of entities we will pass to the facet query.
        List<EIClass> listDataModelPrimaryResources = eiModelProvider.getClassesInGroup(EIOntConstants.CG_PRIMARY_RESOURCE_TYPE);
        // One extra slot is reserved for the core laboratory entity appended below.
        listTopLevelTypeFacets = new ArrayList<EIEntity>(listDataModelPrimaryResources.size()+1);
        for (EIClass c: listDataModelPrimaryResources)
        {
        	EIEntity entity = c.getEntity();
        	listTopLevelTypeFacets.add(entity);
        }
        
        // The core laboratory is added as an extra top-level type.
        EIClass coreResource = eiModelProvider.getEIClass(EIOntConstants.CORE_LABORATORY_URI);
        listTopLevelTypeFacets.add(coreResource.getEntity());
        
        // We build a list of the top level entities we use in query.
        for (EIEntity entity: listTopLevelTypeFacets)
        {
        	String uri = entity.getURI().toString();
        	uriToEntityTopLevel.put(uri, entity);
        }
        
        // Grab all the provider classes from the model and
        // build the list of entities we will pass to the facet query.
        List<EIClass> listProviderTypeClasses = eiModelProvider.getClassesInGroup(EIOntConstants.CG_RESOURCE_PROVIDER);
        listProviderTypeFacets = new ArrayList<EIEntity>(listProviderTypeClasses.size()+1);
        for (EIClass c: listProviderTypeClasses)
        {
        	EIEntity entity = c.getEntity();
        	listProviderTypeFacets.add(entity);
        }
        // The core laboratory entity also ends both the top-level and the provider facet lists.
        listProviderTypeFacets.add(coreResource.getEntity());

	}
	
	/**
	 * Called by subclasses to create search result for a document returned from the provider implementation
	 * class 
	 * @param score
	 * @param document
	 * @return the search result, or null if none could be created
	 */
	protected abstract SearchResult createSearchResultForDocument(float score, SolrDocument document);
	
	/**
	 * Calls the query(request, true) method.
	 * @throws ExternalServiceException 
	 */
	@Override
	public SearchResultSet query(SearchRequest request) throws IOException
	{
		return query(request, true);
	}
	
	protected SearchResultSet query(SearchRequest request, boolean createResults) throws IOException
	{
		assert request != null;
		
		// Use a Lucene query parser to generate the query
		try
		{	
			Query luceneQuery = createLuceneQuery(request, createResults);
			String luceneQueryStr = luceneQuery.toString();
			// The prefix "http:" is otherwise pulled out of the uri in the query string,
			// so find instances of http: and replace them with http\:
			luceneQueryStr = luceneQueryStr.replace("http:", "http\\:");

			SolrQuery query = new SolrQuery(luceneQueryStr);
			query.setStart(request.getStartIndex());
			query.setRows(request.getMaxResults());

			query.setSort(new SolrQuery.SortClause(request.getSortOrder().getFieldName(), request.getSortOrder().isAscending() ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc));
			// Highlighting is only requested when results are built and there is a term. Otherwise
			// the highlight shown falls back to the description snippet.
			if(createResults && request.getTerm() != null) {
				query.setHighlight(true); // set other params as needed
				query.addHighlightField("object_property_fields");
				query.addHighlightField("datatype_property_fields");
				query.addHighlightField("asserted_type_label");
				query.addHighlightField("label");
				
				//Use highlight - handler  otherwise solr transforms the combined long  prop ob fields field back incorrectly to original 
				 query.setRequestHandler("/dorrorixHandler");
				 
			}
			// The score must be requested explicitly, because "*" does not include it and
			// createResults reads it from each document.
			query.setFields("*", "score");
			
			QueryResponse resp = solrServer.query(query);
			Map<String, String> explainMap = resp.getExplainMap();
			if (explainMap != null && DEBUG) {
				for(String key : explainMap.keySet()) {
					if(DEBUG) {
					logger.debug("Explain key: " + key);
					logger.debug("Explain value: " + explainMap.get(key));
					}
				}
			}

			SearchResultSet results = createResults(resp, request, createResults);
			return results;
		} 
		catch (SolrServerException | ParseException e)
		{
			// Index and parse failures are reported as an unchecked ExternalServiceException.
			throw new ExternalServiceException("Index query failed", e, ExternalServiceExceptionType.FAILED_ACTION);
    	}
	}
	
	/**
	 * Helper that creates the SearchResultSet from a Solr query response object.
	 * @param resp
	 * @param request
	 * @param createResults
	 * @return
	 */
	private SearchResultSet createResults(QueryResponse resp, SearchRequest request, boolean createResults)
		throws IOException
	{
		SearchResultSet results = new SearchResultSet(request);
		SolrDocumentList docs = resp.getResults();
		// This is the total number of matches, not the page size. The long is narrowed to int.
		results.setTotalCount((int)docs.getNumFound());
		results.setStartIndex(request.getStartIndex());
		
		// This is the count-only path: no documents are converted.
		if (!createResults)
			return results;
		
		for(int i = 0; i < docs.size(); i++) {
			SolrDocument document = docs.get(i);
			// The score comes from the field list set in query(). It is unboxed when passed on.
			Float score = (Float)document.getFieldValue("score");
			SearchResult result = createSearchResultForDocument(score, document);
			
			// Documents that yield no result are skipped, so the list can be shorter than the
			// page.
			if(result == null) {
				logger.warn("did not create SearchResult for document URI=" + document.getFieldValue("uri"));
			}
			else {
				String highlight = null;
				boolean hasResourceDescription = false; //flag to determine if the Resource Description starts the aggregated highlight
				if(resp.getHighlighting() != null) {
					Set<String> snippitsAdded = new HashSet<String>();
					
					// Solr keys highlighting by the index's unique key, so this lookup relies on
					// uri being that key.
					String key = (String)document.getFieldValue("uri");
					// These are a list of highlight snippits that need to be decoded
					Map<String, List<String>> mapDocHighlighting = resp.getHighlighting().get(key);
					
					// This is a mapping between the value found in the actual document and
					// the field where it was found.
					// Remap the actual fields using snipptes against the values in maps
					Map<String, String> valuesToField = reverseDynamicFields(document);
					
					if(mapDocHighlighting != null) {
						for(String fieldName : mapDocHighlighting.keySet()) {
							if(fieldName.equals("asserted_type_label")) {
								
								List<String> snippetsList = mapDocHighlighting.get(fieldName);
								// Only the first snippet is used for the type label and the entity
								// label.
								result.setEntityTypeLabelHighlight(snippetsList.get(0));
							} else if(fieldName.equals("label")) {
								List<String> snippetsList = mapDocHighlighting.get(fieldName);
								result.setEntityLabelHighlight(snippetsList.get(0));
							} else {
							String propLabel = null;
							if (fieldName.equals("object_property_fields") || fieldName.equals("datatype_property_fields")) {
								List<String> snippetsList = mapDocHighlighting.get(fieldName);
								
								// Remap the snippets to map between actual documents field and
								// the snippet list.
								Map<String , List<String>> fieldToValues = remapFieldToValues(valuesToField, snippetsList);
								
								for(String actualFieldName:  fieldToValues.keySet()) {
									// Remap the fieldName into a property label
									propLabel  =  DynamicFieldUtil.getPropertyLabelFromFieldName(actualFieldName);
									if(propLabel != null) {
										if(hasResourceDescription == false) {
											// Once the Resource Description label is seen, the
											// flag stays true for the rest of the document.
											hasResourceDescription = propLabel.equals(RESOURCE_DESCRIPTION_PROPERTY_LABEL);
										}
										boolean firstSnippit  =  true;

										snippetsList = fieldToValues.get(actualFieldName);
										for(String snippet : snippetsList) {
											// The property label is part of the key, so the same
											// text is shown again under a different property.
											// Duplicates are suppressed across both property
											// fields of the document.
											String labelVal = propLabel + snippet;
											if(snippitsAdded.contains(labelVal)) continue;
											if(highlight == null) {
												highlight = "...";
											}
											if(firstSnippit) {
												highlight = highlight + propLabel + ": ";
												firstSnippit = false;
											}
											// Two snippets a and b under label Foo give "...Foo:
											// a...b..."; a later snippet c under Bar extends this
											// to "...Foo: a...b...Bar: c...".
											highlight = highlight + snippet;
											highlight = highlight + "...";
											snippitsAdded.add(labelVal);
										}
									} // Else unknown property field
								}
							} // else it is something we do not process
						}
					}
					}
				}
				// Without a highlighted Resource Description, the description's opening text is
				// placed in front. The existing highlight already starts with "...", so the joint
				// shows six dots.
				if(hasResourceDescription == false) {
					String descSnippit = getResourceDescriptionSnippit(document, 200); //pull the first 200 chars of Resource Description
					if(descSnippit != null) {
						if(highlight != null) {
							highlight = descSnippit + "..." + highlight;
						} else {
							highlight = descSnippit;
						}
					}
				}
				if(highlight != null)
					result.setHighlight(highlight);

				// Duplicates are only logged, and they are still added.
				if(DEBUG && results.getResults().contains(result)) {
					logger.debug("Found duplicate result");
				}
				results.getResults().add(result);
			}

		}
		return results;
	}

	/**
	 * Remap the values to the fields passed in the snippetList.
	 * This should be called once for detailed object and dt property
	 * The key of the return map is the actualField name.
	 * The value is the list of snippets found in that field.
	 * @param valuesToField
	 * @param snippetsList
	 * @return 
	 */
	private Map<String, List<String>> remapFieldToValues(Map<String, String> valuesToField, List<String> snippetsList) {
		Map<String, List<String>> fieldToValues = new HashMap<String, List<String>>();
		// Only the first element is read. The combined property field arrives as one string with
		// the values separated by pipes.
		String snippetsString  = snippetsList.get(0);
		
		if(snippetsString == null) {
			return fieldToValues;
		}
		
		// Pull the individual snippet objects out of the array.
		// They come back as having the pipe symbol inbetween
		String snippets[]   = snippetsString.split("\\|");
		
		// Only snippets with a bold match can be assigned to a field.
		for(String snip: snippets) {
			// Only handle snippets that are bold
			if(snip.contains("<b>")) {
				// Now strip the <b> </b> tags off the snippet
				String stripSnip = snip.replaceAll("<b>", "");
				stripSnip = stripSnip.replaceAll("</b>", "");

				// The map of property values holds only ONE field per value.
				String actualFieldName = valuesToField.get(stripSnip);
				if(actualFieldName != null) {
					if(!fieldToValues.containsKey(actualFieldName)) {
						fieldToValues.put(actualFieldName, new ArrayList<String>());
					}
					fieldToValues.get(actualFieldName).add(snip);
				} else {
					if(DEBUG) logger.debug("Field name does not exist in original document: " + actualFieldName);
				}
			}
		}
		return fieldToValues;
	}

	/** 
	 * Currently DT and Object Property fields won't have any overlap
	 * so this map of value to field should only have one field for 
	 * a particular value.  A reverse map. There is some possibility
	 * of a value being different in a different field.
	 * @param document
	 * @return
	 */
	private Map<String, String> reverseDynamicFields(SolrDocument document) {
		Map<String, Collection<Object>> originalFieldValuesMap = document.getFieldValuesMap();
		Map<String, String> resultMap  = new HashMap<String, String>();
		if(originalFieldValuesMap != null) {
			for(String fieldName : originalFieldValuesMap.keySet()) {
				// Only the dynamic property value fields are reversed.
				if(fieldName.startsWith(DynamicFieldUtil.OBJECT_PROPERTY_FIELD_PREFIX) || 
						fieldName.startsWith(DynamicFieldUtil.DATATYPE_PROPERTY_FIELD_PREFIX)) {
					Collection<Object> fieldValues = originalFieldValuesMap.get(fieldName);
					List<Object> values  = new ArrayList<Object>();
					if(fieldValues != null) {
						values.addAll(fieldValues);
					}
					for(Object aValue : values) {
						// When one value occurs in several fields, the field visited last in map
						// order wins, so a snippet is attributed to a single field.
						resultMap.put(aValue.toString(), fieldName);
					}
				}
			}
		} else {
			if(DEBUG) logger.debug("No field values map for document");
		}
		return resultMap;
	}

	private String getResourceDescriptionSnippit(SolrDocument document, int maxSize) {
		// The field is assumed to come back as a List. Only its first value is used.
		@SuppressWarnings("unchecked")
		List<String> listResourceDescription = (List<String>)document.getFieldValue(RESOURCE_DESCRIPTION_FIELD_NAME);
		if(listResourceDescription != null && listResourceDescription.size()>0) {
			String resourceDescription = listResourceDescription.get(0);
			// For a 250 character description with maxSize 200, the text is cut at 200, then back
			// to the last space, trimmed, and "..." is appended. With no space, the cut stays at
			// 200. Text of 200 characters or fewer is returned whole without an ellipsis.
			if(resourceDescription.length() > maxSize) {
				resourceDescription = resourceDescription.substring(0, maxSize);
				// Cut at the last word boundary, if there is one
				int lastSpace = resourceDescription.lastIndexOf(' ');
				if(lastSpace >= 0) {
					resourceDescription = resourceDescription.substring(0, lastSpace);
				}
				resourceDescription = resourceDescription.trim();
				resourceDescription = resourceDescription + "...";
			}
			return RESOURCE_DESCRIPTION_PROPERTY_LABEL + ": " + resourceDescription;
		}
		else {
			return null;
		}
	}
	
	protected void setResourceProvider(SearchResult result, SolrDocument doc)
	{
		String providerURI = (String)doc.getFieldValue("provider_uri");
		String providerLabel = (String)doc.getFieldValue("provider_label");
		// The provider is set only when both its URI and its label are stored.
		if (providerURI != null && providerLabel != null)
		{
		EIEntity providerEntity = EIEntity.create(providerURI, providerLabel);
		result.setProvider(providerEntity);
		}
	}
	
	/**
	 * Returns the count of resources matching the query at each level.
	 * The binding type of the request determines the level:
	 * without a type the top level counts are returned, otherwise the
	 * superclass and subclass counts of that type.
	 */
	@Override
	public ClassCountResult getResourceCount(SearchRequest request) {
		EIURI classURI = request.getBinding() != null ? request.getBinding().getType() : null;
		EIEntity classEntity = classURI != null ? eiModelProvider.getEIClass(classURI).getEntity() : null;

		ClassCountResult result = new ClassCountResult(request);
		result.setClassCount(new CountResult(classEntity));

		try {
			SearchRequest newRequest = request;
			if(classURI != null) {
				// The binding is cleared on a copy so the primary-type counts cover the whole
				// query rather than the selected type.
				newRequest = new SearchRequest(request.toURLParams());
				newRequest.setBinding(null);
			}
		
			FacetResults facets = processSubClasses(newRequest, listTopLevelTypeFacets, 0);
			
			SortedSet<CountResult> counts = facets.fillInCountsSorted();
			result.setPrimaryTypeCounts(counts);
			// This runs one more facet query per count entry, each chunked in turn.
			determineSubEntityExistence(counts, request);
			
			if(classURI == null) { // We are at the top level so just return results.
				result.getClassCount().increment(facets.getMiddleCount());
				// At the top level, the same set serves as both the primary-type and the subclass
				// counts.
				result.setSubClassCounts(counts);
				return result;
			} else {
				processSuperAndSubClasses(result, request);
			}
			return result;
			
		} catch (Exception e) {
			logger.warn ("Index resource-count query failed [" + e.getMessage() + "]");
			if (DEBUG)
				logger.debug(e);
			throw new ExternalServiceException("Index resource-count query failed", e, ExternalServiceExceptionType.FAILED_ACTION);
		}
	}
	
	/**
	 * Returns the count of resources matching the query for each provider type.
	 */
	@Override
	public ClassCountResult getProviderTypeCount(SearchRequest request) {
		EIURI classURI = request.getBinding() != null ? request.getBinding().getType() : null;
		EIEntity classEntity = classURI != null ? eiModelProvider.getEIClass(classURI).getEntity() : null;

		ClassCountResult result = new ClassCountResult(request);
		result.setClassCount(new CountResult(classEntity));
		
		try {
			processProviderTypes(result, request, listProviderTypeFacets);
			return result;
		} catch (Exception e) {
			throw new ExternalServiceException("Index-query failed in getProviderTypeCount(...)", e, ExternalServiceExceptionType.FAILED_ACTION);
		}
	}

	/**
	 * Counts the results registered against each provider_type_uri.
	 * @param result
	 * @param request
	 * @param listFacetClasses
	 * @throws IOException
	 * @throws ParseException
	 */
	private void processProviderTypes(ClassCountResult result, SearchRequest request, List<EIEntity> listFacetClasses)
			throws IOException, ParseException {
		// We want to facet based on the provider type of the resource.
		SolrQuery query = createFacetQuery(request, listFacetClasses);

		QueryResponse queryResponse = null;
		try {
			queryResponse = solrServer.query(query);
		}
		catch (Exception e) {
			throw new ExternalServiceException("Index-query failed in processProviderTypes(...)", e, ExternalServiceExceptionType.FAILED_ACTION);
		}


		Map<String, Integer> queryFacets = queryResponse.getFacetQuery();
		if (queryFacets == null)
			return;

		if (queryFacets.isEmpty())
			return;


		// If we are here then we have results to report.
		FacetResults facets = new FacetResults(queryFacets, listFacetClasses, true);

		// When every facet is zero, the class count stays at zero and no subclass counts are set.
		if(facets.getTotalCount() == 0) {
			return;
		}
		// Provider-mode results never set a middle count, so this always adds zero.
		result.getClassCount().increment(facets.getMiddleCount());

		SortedSet<CountResult> resultSubClassCounts = facets.fillInCountsSorted();
		result.setSubClassCounts(resultSubClassCounts);
	}
	
	/**
	 * Class is not at the top level so we need to process superclasses and then sub classes
	 */
	private void processSuperAndSubClasses(ClassCountResult result,
			SearchRequest request) throws IOException, ParseException {
		List<EIEntity> listFacetClasses = new ArrayList<EIEntity>();
		// These are the classes on the path to the bound type. They are faceted without a middle
		// type and with a minimum count of 1.
		List<EIClass> superClasses = eiModelProvider.getPath(request.getBindingType());
		for(EIClass c: superClasses) {
			listFacetClasses.add(c.getEntity());
		}
		processSuperClasses(result, request, listFacetClasses);
		 
		// So now we need to determine whether or not this final class has any
		// sub classes which will show up in the subclass request.
		
		FacetResults facets = generateFacetResultsFromRequest(request);
		
		// At this point facets contains the count of the middle level class.
		result.getClassCount().increment(facets.getMiddleCount());
		
		// Now we need to process the sub classes to determine how many would show up if we went again
		SortedSet<CountResult> counts = facets.fillInCountsSorted();
		determineSubEntityExistence(counts, request);
		
		result.setSubClassCounts(counts);
	}
	
	/**
	 * Determine if a sub entity exists for each of entities passed in 
	 * @param counts
	 * @param request
	 * @throws ParseException
	 */
	private void determineSubEntityExistence(SortedSet<CountResult> counts, SearchRequest request)
			throws ParseException {
		for(CountResult count : counts) {
			EIEntity entity = count.getEntity();
			EIURI uri = entity.getURI();
			SearchRequest subRequest = new SearchRequest(request.toURLParams());
			subRequest.setBinding(new SearchRequest.TypeBinding(uri));
			
			FacetResults subFacetResults = generateFacetResultsFromRequest(subRequest);
			int total = subFacetResults.getTotalFacets();
			count.setHasSubEntity(total > 0);
		}
	}
	
	/**
	 * This uses an ordinary request to generate facet results.  The type in the request
	 * is presumed to be the "middle" class for the generated FacetResults.  It is the basis
	 * for the Total Match count 
	 * @param request
	 * @return
	 * @throws ParseException
	 */
	private FacetResults generateFacetResultsFromRequest(SearchRequest request)
			throws ParseException {
		List<EIEntity> listFacetClasses = new ArrayList<EIEntity>();
		List<EIClass> subClasses = eiModelProvider.getSubClasses(request.getBindingType());
		HashMap<EIURI, Boolean> hasSubClassMap = new HashMap<EIURI,Boolean>(subClasses.size());
		for(EIClass c : subClasses) {
			listFacetClasses.add(c.getEntity());
			hasSubClassMap.put(c.getEntity().getURI(), c.hasSubClass());
		}
		
		FacetResults facets = processSubClasses(request,
				listFacetClasses, 1);
		return facets;
	}
	
	private FacetResults processSubClasses(SearchRequest request,
			List<EIEntity> listFacetClasses, int minCount) throws ParseException {
		EIURI typeURI = request.getBindingType();
		//returns a HashMap<String, Int>
		
		Map<String, Integer> queryFacets = runFacetQuery(request, listFacetClasses, typeURI, minCount);
		// This returns null when the response carries no facet counts. Otherwise the request's
		// type, if any, becomes the middle class.
		if (queryFacets == null)
			return null;

		if (queryFacets.isEmpty())
			return null;


		// If we are here then we have results to report.
		String typeURIstr = (typeURI == null) ? "" : typeURI.toString();

		return new FacetResults(queryFacets, listFacetClasses, typeURIstr);
	}
	
	/**
	 * Sets the superclass counts of the result.
	 * @param result - the ClassCountResult that you are building
	 * @param request - the current request
	 * @param listFacetClasses - list of classes to facet against
	 * @throws IOException
	 * @throws ParseException
	 */
	private void processSuperClasses(ClassCountResult result,
			SearchRequest request, List<EIEntity> listFacetClasses) throws IOException, ParseException {

		// We want to facet based on the TYPE of the resource.
		SolrQuery query = createFacetQuery(request, listFacetClasses, null, 1);

		QueryResponse queryResponse = null;
		try { 
				queryResponse = solrServer.query(query);
		}
		catch (Exception e) {
			throw new ExternalServiceException("Index-query failed in processSuperClasses(...)", e, ExternalServiceExceptionType.FAILED_ACTION);
		}

		Map<String, Integer> queryFacets = queryResponse.getFacetQuery();
		if (queryFacets == null)
			return;
		
		if (queryFacets.isEmpty())
			return;


		// If we are here then we have results to report.
		FacetResults facets = new FacetResults(queryFacets, listFacetClasses, "");
		
		if(facets.getTotalCount() == 0) {
			return;
		}
		// Classes come out in reverse path order, and classes with no matches are dropped. A path
		// A, B, C yields C, B, A.
		List<CountResult> resultSuperClassCounts = facets.fillInCountsList();
		result.setSuperClassCounts(resultSuperClassCounts);

	}

	/**
	 * Returns the results from the facet queries, run in chunks of chunkSize facet classes.
	 * @param request
	 * @param listFacetClasses
	 * @param typeURI
	 * @return
	 * @throws ExternalServiceException
	 */
	private  Map<String, Integer> runFacetQuery(SearchRequest request,
			List<EIEntity> listFacetClasses, EIURI typeURI, int minCount) throws ExternalServiceException  {

		try {
			Map<String, Integer> result = new HashMap<String, Integer>(listFacetClasses.size());


			// No facet classes: only the type facets are queried.
			if(listFacetClasses.size() == 0) {
				SolrQuery query = createFacetQuery(request, listFacetClasses, typeURI, minCount);

				QueryResponse queryResponse = solrServer.query(query);
				result = queryResponse.getFacetQuery();
				return result;
			}


			int remainingFacetsCount  = listFacetClasses.size();
			int currentPosition = 0;

			while(remainingFacetsCount > 0) {
				// With 40 classes and a chunk size of 15, the chunks are [0,15), [15,30) and
				// [30,40), which makes three queries. Each class adds two facet queries, so a
				// chunk of 15 sends 30.
				List<EIEntity> currentChunk = listFacetClasses.subList(currentPosition, Math.min(currentPosition + chunkSize, listFacetClasses.size()));
				SolrQuery query = createFacetQuery(request, currentChunk, typeURI, minCount);
				QueryResponse queryResponse = solrServer.query(query);
				Map<String, Integer> queryFacets = queryResponse.getFacetQuery();
				// The type facets are repeated in every chunk, so their keys are written again
				// with each chunk.
				result.putAll(queryFacets);	
				currentPosition = currentPosition + currentChunk.size();
				remainingFacetsCount -= currentChunk.size();

			}
			return result;
		} catch (Exception e) {
			throw new ExternalServiceException("Index-query failed to runFacetQuery(...)", e, ExternalServiceExceptionType.FAILED_ACTION);
		}
	}
	
	/**
	 * Returns the solr query constructed from the request.  
	 * @param requestIN
	 * @param entityList
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	private SolrQuery createFacetQuery(SearchRequest requestIN, List<EIEntity> entityList, EIURI typeURI, int minCount) throws IOException, ParseException {

		// The request is copied through its URL parameters, and the binding is cleared on the
		// copy. The base query is therefore not limited to the type, which is applied as facet
		// queries instead, and the caller's request is left unchanged.
		String URLparams = requestIN.toURLParams();
		SearchRequest request = new SearchRequest(URLparams);
		request.setBinding(null);
		Query luceneQuery = createLuceneQuery(request, false);
		String luceneQueryStr = luceneQuery.toString();
		luceneQueryStr = luceneQueryStr.replace("http:", "http\\:");

		SolrQuery query = new SolrQuery(luceneQueryStr);
		query.setStart(request.getStartIndex());
		query.setRows(request.getMaxResults());

		query.setFacet(true);
		query.setFacetMinCount(minCount);
		
		// Each type is sent as two facet queries, asserted before inferred, and FacetResults adds
		// them back together.
		if(typeURI != null) {
			String typeURIstr = typeURI.toString();
			typeURIstr = escapeUrlProtocol(typeURIstr);
			
			// Can't just insert the type URI it has to be based on the *_type_uri
			String facetInferredType = "inferred_type_uri" + ":" + typeURIstr;
			String facetAssertedType = "asserted_type_uri" + ":" + typeURIstr;
			query.addFacetQuery(facetAssertedType);
			query.addFacetQuery(facetInferredType);
		
		}
		for(EIEntity entity : entityList) {
			String uri = entity.getURI().toString();
			uri = escapeUrlProtocol(uri);
			String facetQueryInferredType = "inferred_type_uri" + ":" + uri;
			String facetQueryAssertedType = "asserted_type_uri" + ":" + uri;
			query.addFacetQuery(facetQueryAssertedType);
			query.addFacetQuery(facetQueryInferredType);
		}

		return query;
	}

	/**
	 * Returns the solr query constructed from the request, faceted on the provider types.
	 * @param request
	 * @param entityList
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	private SolrQuery createFacetQuery(SearchRequest request, List<EIEntity> entityList) throws IOException, ParseException {
		
		
		// Unlike the four-argument form, the binding is kept here, so provider counts are limited
		// to the bound type.
		Query luceneQuery = createLuceneQuery(request, false);
		
		String luceneQueryStr = luceneQuery.toString();
		luceneQueryStr = luceneQueryStr.replace("http:", "http\\:");
		SolrQuery query = new SolrQuery(luceneQueryStr);
		query.setStart(request.getStartIndex());
		query.setRows(request.getMaxResults());
		
		query.setFacet(true);
		query.setFacetMinCount(1);
	
		for(EIEntity entity : entityList) {
			String uri = entity.getURI().toString();
			uri = escapeUrlProtocol(uri);
			String facetQueryProviderType = "provider_type_uri" + ":" + uri;
			query.addFacetQuery(facetQueryProviderType);
		}
		
		return query;
	}

	/**
	 * Escapes the ':' after an http or https prefix for use in a Solr query.
	 * @param s
	 * @return
	 */
	private String escapeUrlProtocol(String s) {
		String result;
		if(s.indexOf("http:") >= 0) {
			result = s.replace("http:", "http\\:");
		} else if(s.indexOf("https:") >= 0) {
			result = s.replace("https:", "https\\:");
		} else {
			result = s;
		}
		return result;
	}

	
	/**
	 * This helper class wraps up the stuff we are going to do inorder to present the raw results of
	 * the facet query in a useable form.
	 */
	private class FacetResults {
		private Map<String, Integer> queryFacets;
		
		/**
		 * Insertion order follows the entity list, which fillInCountsList depends on.
		 */
		private Map<String, Integer> consolidatedFacets = new LinkedHashMap<String, Integer>();

		private int totalCount = 0;
		private int totalFacets = 0;
		private int middleClassCount = 0;
		private List<EIEntity> entityList;
		private HashMap<String, EIEntity> uriToEntityMap;
		private boolean provider = false;
	
		/**
		 * Type level facet results.
		 * 
		 * When typeURIstr is null or empty there is no middle class.
		 * Otherwise the counts of that type become the middle count.
		 * @param f
		 * @param entList
		 * @param typeURIstr
		 */
		public FacetResults(Map<String, Integer> f, List<EIEntity> entList, String typeURIstr) {
			initialize(f, entList);
			
			if(typeURIstr == null) return;
			if(typeURIstr.length() == 0) return;
			
			//We have a type now to deal with it pulling out the counts for both asserted and inferred.
			setMiddleCount(typeURIstr);
		}
		

		/**
		 * We are in the provider - type mode.  
		 * @param f
		 * @param entList
		 * @param providerIN - true for provider type facets
		 */
		public FacetResults(Map<String, Integer> f, List<EIEntity> entList, boolean providerIN) {
			// The provider flag must be set before initialize, because consolidate reads it
			// through getCombinedCount.
			provider = providerIN;
			initialize(f, entList);
		}

		/**
		 * Shared initialization of both constructors
		 * @param f
		 * @param entList
		 */
		private void initialize(Map<String, Integer> f, List<EIEntity> entList) {
			queryFacets = f;
			entityList = entList;
			for(String key : queryFacets.keySet()) {
				// All raw facet values are summed, type facets included and asserted and inferred
				// counted separately. Callers use this only to test for zero.
				totalCount += queryFacets.get(key).intValue();
			}
			uriToEntityMap = createEntityMap();
			consolidate();
			// This is taken before the first constructor removes the middle class, so it still
			// counts that class if it appears in the entity list.
			totalFacets = consolidatedFacets.size();
		}

		/**
		 * Join together the inferred and asserted counts for the rawuri as the middle count
		 * and remove it from the consolidated facets.
		 * @param rawuri
		 */
		private  void setMiddleCount(String rawuri) {
			middleClassCount = getCombinedCount(rawuri);
			// The bound type's own combined count becomes the total-match count and is not listed
			// as a subclass.
			consolidatedFacets.remove(rawuri);
		}

		/**
		 * Consolidate the counts for a particular facet so that duplicates at that level are removed.
		 */
		private void consolidate() {
			for(EIEntity entity : entityList) {
				String rawuri = entity.getURI().toString();
				int combinedCount = getCombinedCount(rawuri);

				// Zero counts are left out, so totalFacets counts only classes with matches, and
				// determineSubEntityExistence reports a sub entity only when at least one subclass
				// has matches.
				if(combinedCount == 0) continue; // Omit zero counts from the entity count map for future reference.
				consolidatedFacets.put(rawuri, combinedCount);
			}
		}

		private int getCombinedCount(String rawuri) {
			//Translate the uri into a base for solr queries.
			String uri = escapeUrlProtocol(rawuri);

			int combinedCount = 0;
			
			//This is the provider case it is much simpler.
			if(provider){
				String providerKey = "provider_type_uri" + ":" + uri;
				combinedCount = queryFacets.get(providerKey);
			} else {
				
				String inferredKey = "inferred_type_uri" + ":" + uri;
				// The keys built here must match the facet queries built in createFacetQuery
				// character for character, including the escaped protocol. A key missing from
				// queryFacets unboxes null and throws NullPointerException.
				String assertedKey = "asserted_type_uri" + ":" + uri;
	
				int assertedCount = queryFacets.get(assertedKey);
				int inferredCount = queryFacets.get(inferredKey);
				// A resource matched both as asserted and as inferred type is counted in both, so
				// asserted 3 and inferred 5 give a combined count of 8.
				combinedCount = assertedCount + inferredCount;
			}
			return combinedCount;
		}

		public int getTotalCount() {
			return totalCount;
		}
		
		public int getTotalFacets() {
			return totalFacets;
		}

		public int getMiddleCount() {
			return middleClassCount;
		}

		/**
		 * Write these facets into a list of CountResults
		 * in reverse collection order.
		 * @return
		 */
		public List<CountResult> fillInCountsList() {

			List<CountResult> list = new ArrayList<CountResult>(getTotalFacets());


			for(String uri: consolidatedFacets.keySet()) {
				EIEntity entity = uriToEntityMap.get(uri);
				
				int count = consolidatedFacets.get(uri);
				// Inserting at the front reverses the entity-list order that consolidatedFacets
				// keeps.
				list.add(0, new CountResult(entity, count));
			}

			return list;
		}

		public SortedSet<CountResult> fillInCountsSorted() {

			// The order comes from CountResult's compareTo. Entries that compare equal are kept
			// only once.
			TreeSet<CountResult> set = new TreeSet<CountResult>();

			for(String uri: consolidatedFacets.keySet()) {
				EIEntity entity = uriToEntityMap.get(uri);
				int count =consolidatedFacets.get(uri);
				set.add(new CountResult(entity, count));
			}

			return set;
		}

		private HashMap<String, EIEntity> createEntityMap() {
			LinkedHashMap<String, EIEntity> map = new LinkedHashMap<String,EIEntity>();
			for(EIEntity entity : entityList) {
				String uri = entity.getURI().toString();
			
				// Keys are the unescaped URIs, the same form consolidate uses for
				// consolidatedFacets.
				map.put(uri, entity);
			}
			return map;
		}
	}

	protected Query createLuceneQuery(SearchRequest request, boolean createResults) throws IOException, ParseException {
		Set<String> extractedURIs = Collections.emptySet();
		Set<String> extractedSynonyms = Collections.emptySet();

		if(request.getTerm() != null) {
			if (request.getTerm().getQuery() != null) {
				String queryStr = request.getTerm().getQuery();
				extractedURIs = suggestProvider.extractURIs(queryStr, 20);
				// Synonym text is extracted only when URIs were found. Both extractions are
				// limited to 20.
				if (extractedURIs.size() > 0) {
					extractedSynonyms = suggestProvider.extractSynonymText(queryStr, extractedURIs, 20);
				}
			}
		}
		
		Query query = null;
        try {
			query = queryBuilder.createQuery(extractedURIs, extractedSynonyms, request);
			if (DEBUG && createResults)
				logger.debug("Query to Solr: " + query.toString());
			return query;
		} catch (ParseException pe) {
			// The builder's parse error leaves as an IOException that carries only the message.
			throw new IOException(pe.getLocalizedMessage());
		}
	}
}
