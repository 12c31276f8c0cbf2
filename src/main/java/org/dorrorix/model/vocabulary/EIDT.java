/*
 * Defines data-tool terms as OntEntity constants whose URI is namespace plus identifier. The
 * constructor builds each EIEntity once and uses an empty label for constants declared with one
 * argument, such as sourceFile and termNotFound.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://eagle-i.org/ont/datatools/1.0/
 */
public enum EIDT implements OntEntity {

    userComments("user_comments", "Comments"),
    hasTermRequest("has_term_request", "Term Request"),
    isStub("is_stub", "Is Stub"),
    source("source", "ETL data source"),
    sourceFile("source_file"),
    termNotFound("temp_term_not_found"),
    foreignKey("foreign_key", "Foreign Key");
    
    /**
     * A literal constant, which is what lets the constructors above read this static field; a
     * non-constant initializer would stop the enum compiling.
     */
    private final static String namespace = "http://eagle-i.org/ont/datatools/1.0/";
    private final String identifier;
    private final EIEntity entity;

    EIDT(String identifier) {
        this(identifier, "");
    }

    EIDT(String identifier, String label) {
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

}
