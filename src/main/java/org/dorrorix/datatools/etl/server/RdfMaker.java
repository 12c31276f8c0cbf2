package org.dorrorix.datatools.etl.server;

/**
 * Named by RDFtoRepo only as the category of its logger; it has no members.
 */
public class RdfMaker {
}
