/*
 * Collects predicates, annotation properties and classes whose identifiers carry several prefixes,
 * all under one namespace, as OntEntity constants. Each EIEntity is built once from namespace plus
 * identifier. isNoAssertInverseProperty tells callers which relationship predicates should not
 * have their inverse asserted.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://purl.obolibrary.org/obo/
 */
public enum ERO implements OntEntity {

    // Predicates
    hasPubmedId("ERO_0000569"),
    hasEntrezGeneID("ERO_0000236"),
    hasUniprotId("ERO_0000547"),
    hasClinvarId("ERO_0002189"),
    hasEmail("ERO_0000041"),
    hasMember("ERO_0001768"),
    memberOf("ERO_0000024"),
    authorOf("ERO_0001598"),
    contactFor("ERO_0001047"),
    developerOf("ERO_0001720"),
    providesService("ERO_0000037"),
    piOf("ERO_0001905"),
    coPiOf("ERO_0001904"),
    directorOf("ERO_0001906"),
    includedResource("ERO_0002192"),
    familyMember("ERO_0002093"),

    // Annotation Properties
    definition("IAO_0000115"),
    preferredTerm("IAO_0000111"),
    alternateTerm("IAO_0000118"),
    /**
     * curatorNote and hasUrl are labelled; the other constants here get an empty label from the
     * one-argument constructor.
     */
    curatorNote("IAO_0000232", "Curator Note"),
    hasUrl("ERO_0000480", "Website(s)"),

    // Classes
    geneticAlteration("SO_0001059"),
    protocol("OBI_0000272"),
    document("IAO_0000310"),
    publication("IAO_0000013"),

    mouse("NCBITaxon_10088"),
    rat("NCBITaxon_10114"),
    zebrafish("NCBITaxon_7955"),

    instrument("ERO_0000004"),
    software("ERO_0000071"),

    cellLine("CLO_0000031", "Cell line"),
    humanSubject("ERO_0001964", "Human Subject"),
    organism("ERO_0000985"),
    organismOrVirus("OBI_0100026"),
    reagent("ERO_0000006"),
    construct("ERO_0000285");

    /**
     * Shared by every identifier whatever its prefix, so hasPubmedId's URI is this string plus
     * "ERO_0000569". The value is the same string as ARG's namespace.
     */
    private final static String namespace = "http://purl.obolibrary.org/obo/";
    private final String identifier;
    private final EIEntity entity;

    ERO(String identifier) {
        this(identifier, "");
    }

    ERO(String identifier, String label) {
        this.identifier = identifier;
        this.entity = EIEntity.create(EIURI.create(namespace + identifier), label);
    }

    public static String getNamespace() {
        return namespace;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getURI() {
        return namespace + identifier;
    }

    @Override
    public EIEntity getEntity() {
        return entity; 
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }

    /**
     * Returns true for exactly ten predicates, memberOf through familyMember, compared by string
     * equality. hasMember and the ID and email predicates return false, as do null and any URI
     * outside the list.
     */
    public static final boolean isNoAssertInverseProperty(String property) {
    	return memberOf.getURI().equals(property) || authorOf.getURI().equals(property) || contactFor.getURI().equals(property) ||
    		developerOf.getURI().equals(property) || providesService.getURI().equals(property) || piOf.getURI().equals(property) ||
    		coPiOf.getURI().equals(property) || directorOf.getURI().equals(property) || includedResource.getURI().equals(property) ||
    		familyMember.getURI().equals(property);
    }
}
