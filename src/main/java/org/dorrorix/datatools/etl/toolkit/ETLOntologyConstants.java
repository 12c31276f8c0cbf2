/*
 * Collects the namespace URIs and prefixes used in ETL maps, mostly taken from vocabulary classes,
 * and gathers the prefix pairs into nameSpaceMap for lookup by prefix. The class has a private
 * constructor and only static members.
 */
package org.dorrorix.datatools.etl.toolkit;

import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.EIDT;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.model.vocabulary.FOAF;

/**
 * Master constants class for ontology reference in ETL.
 */
public final class ETLOntologyConstants {

    private ETLOntologyConstants() {
    }

    /**
     * The first four are full term URIs rather than namespaces, and none of these five constants
     * is put into nameSpaceMap.
     */
    public static final String TERM_NOT_FOUND_URI = EIDT.termNotFound.getURI();
    public static final String SOURCE_FILE_URI = EIDT.sourceFile.getURI();
    public static final String EAGLE_I_DT_SRC = EIDT.source.getURI();
    public static final String DC_CREATOR = DCTERMS.creator.getURI();
    /**
     * OBO_URI, EAGLE_I_URI and IAO_URI all hold the ERO namespace, so the "ei" and "iao" prefixes
     * resolve to the same URI and a lookup from URI back to prefix is ambiguous.
     */
    public static final String OBO_URI = ERO.getNamespace();
    
    public static final String EAGLE_I_PREFIX = "ei";
    public static final String EAGLE_I_URI = ERO.getNamespace();

    public static final String EAGLE_I_DT_PREFIX = "ei-dt";
    public static final String EAGLE_I_DT_URI = EIDT.getNamespace();

    public static final String EAGLE_I_APP_PREFIX = "ei-app";
    public static final String EAGLE_I_APP_URI = EIAPP.getNamespace();
    
    public static final String DC_PREFIX = "dcterms";
    public static final String DC_URI = DCTERMS.getNamespace();

    public static final String RDFS_PREFIX = "rdfs";
    public static final String RDFS_URI = RDFS.getURI();

    public static final String RDF_PREFIX = "rdf";
    public static final String RDF_URI = RDF.getURI();
    
    public static final String RO_PREFIX = "ro";
    /**
     * The remaining namespaces are literal strings, each ending in '#' or '/' so a local name can
     * be appended directly.
     */
    public static final String RO_URI = "http://www.obofoundry.org/ro/ro.owl#";
    
    public static final String IAO_PREFIX = "iao";
    public static final String IAO_URI = ERO.getNamespace();
    
    public static final String FOAF_PREFIX = "foaf";
    public static final String FOAF_URI = FOAF.getNamespace();
    
    public static final String SWO_PREFIX = "swo";
    public static final String SWO_URI = "http://www.ebi.ac.uk/efo/swo/";
    
    public static final String SO_PREFIX = "so";
    public static final String SO_URI = "http://purl.org/obo/owl/SO#";
    
    public static final String GO_PREFIX = "go";
    public static final String GO_URI = "http://purl.org/obo/owl/GO#";
    
    public static final String UBERON_PREFIX = "uberon";
    public static final String UBERON_URI = "http://purl.org/obo/owl/UBERON#";
    
    /**
     * BIO and BRO are upper case and map keys are case-sensitive, so a lookup of "bro" finds
     * nothing.
     */
    public static final String BIO_PREFIX = "BIO";
    public static final String BIO_URI = "http://bioontology.org/ontologies/biositemap.owl#";
    
    public static final String BRO_PREFIX = "BRO";
    public static final String BRO_URI = "http://bioontology.org/ontologies/BiomedicalResourceOntology.owl#";

    /**
     * Double-brace initialisation makes an anonymous HashMap subclass, hence its own
     * serialVersionUID; it holds fifteen prefix-to-URI entries with no fixed iteration order.
     */
    public static final Map<String, String> nameSpaceMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // The map must stay declared after the constants it reads: static fields initialise in
            // text order, and the URIs taken from vocabulary calls would still be null if the map
            // came first.
            put(ETLOntologyConstants.EAGLE_I_PREFIX, ETLOntologyConstants.EAGLE_I_URI);
            put(ETLOntologyConstants.EAGLE_I_DT_PREFIX, ETLOntologyConstants.EAGLE_I_DT_URI);
            put(ETLOntologyConstants.EAGLE_I_APP_PREFIX, ETLOntologyConstants.EAGLE_I_APP_URI);
            put(ETLOntologyConstants.RDFS_PREFIX, ETLOntologyConstants.RDFS_URI);
            put(ETLOntologyConstants.RDF_PREFIX, ETLOntologyConstants.RDF_URI);
            put(ETLOntologyConstants.DC_PREFIX, ETLOntologyConstants.DC_URI);
            put(IAO_PREFIX, IAO_URI);
            put(RO_PREFIX, RO_URI);
            put(FOAF_PREFIX, FOAF_URI);
            put(SWO_PREFIX, SWO_URI);
            put(SO_PREFIX, SO_URI);
            put(GO_PREFIX, GO_URI);
            put(UBERON_PREFIX, UBERON_URI);
            put(BIO_PREFIX, BIO_URI);
            put(BRO_PREFIX, BRO_URI);
        }
    };

}
