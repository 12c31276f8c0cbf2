package org.dorrorix.datatools.etl.server;

/**
 * The service RDFtoRepo would push its RDF to the repository with. RDFtoRepo only declares a field
 * of this type and never uses it, so the class has no members yet.
 */
public class RDFtoRepoService {
}
