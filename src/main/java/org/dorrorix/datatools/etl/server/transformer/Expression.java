/*
 * Common contract: interpret to T, plus the source statement and expression string used for
 * tracking.
 */
package org.dorrorix.datatools.etl.server.transformer;

import com.hp.hpl.jena.rdf.model.Statement;

abstract class Expression<T> {
    public abstract T interpret();

    public abstract Statement getExpressionStatement();

    public abstract String getExpressionString();
}
