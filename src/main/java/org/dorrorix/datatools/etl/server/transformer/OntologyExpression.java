/*
 * Resolves an ontology expression in a mapping to a class URI. interpret splits the expression's
 * sub-model with SemiColonExpresson and handles each part separately. For each part, ETLUtils
 * supplies a label and a root class URI, the label is normalised and looked up as a subclass of
 * the root through the annotation model, and the map statement's object is replaced by the match.
 * When nothing matches, the part yields the root class plus a marker statement holding the
 * unmatched label.
 */
package org.dorrorix.datatools.etl.server.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dorrorix.datatools.etl.server.RepoService;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.model.AnnotationFormModel;

public class OntologyExpression extends Expression<Statement[]> {
    /**
     * Prefix that prepareExpressionStack tests to route a map statement here.
     */
    public static final String ONTOLOGY_EXPRESSION_MATCHER = "Ex:ont+$";
    private String ontologyExpression;
    private Map<String, String> columnMap;
    private Statement mapStatement;
    private Model mapModel;
    private AnnotationFormModel anntModel;
    private RepoService repoService;
    private static Logger logger = Logger.getLogger(OntologyExpression.class);

    public OntologyExpression(String ontologyExpression, Statement mapStatement,
                              Model mapModel, AnnotationFormModel anntModel, Map<String, String> columnMap,
                              RepoService repoService) {
        this.ontologyExpression = ontologyExpression;
        this.mapStatement = mapStatement;
        this.mapModel = mapModel;
        this.repoService = repoService;
        this.anntModel = anntModel;
        this.columnMap = columnMap;
    }

    @Override
    public Statement[] interpret() {
        Model subNodeMapModel = ETLUtils.getsubModelByExpression(ontologyExpression, mapModel);
        SemiColonExpresson semiColonExpression = new SemiColonExpresson(subNodeMapModel, columnMap);
        Model[] modelAfterSemiColonInterpretation = semiColonExpression.interpret();
        ArrayList<Statement> statementList = new ArrayList<Statement>();

        for (Model model : modelAfterSemiColonInterpretation) {

            Statement[] statementAry = interpretOntologyExpressionAfterSemicolon(model);
            // Null results add nothing, and parts with an empty label contribute an empty array.
            if (statementAry != null)
                statementList.addAll(Arrays.asList(statementAry));
        }
        return statementList.toArray(new Statement[statementList.size()]);
    }

    private Statement[] interpretOntologyExpressionAfterSemicolon(Model subNodeMapModel) {
        try {
            String[] strAry = ETLUtils.getLabelAndRootURI(subNodeMapModel, columnMap);
            // strAry[0] is the label and strAry[1] the root class URI; an empty or null label
            // yields no statements for this part.
            String strLabel = strAry[0];
            if (strLabel != null && !strLabel.equals("")) {
                // Checks run in sequence on the current value and the result is lower-cased
                // afterwards: Protocol becomes technique, core facility becomes core laboratory,
                // and both research facility and laboratory become laboratory.
                if (strLabel.equalsIgnoreCase("Protocol")) {
                    strLabel = "Technique";
                }
                if (strLabel.equalsIgnoreCase("core facility")) {
                    strLabel = "Core Laboratory";
                }
                if (strLabel.equalsIgnoreCase("research facility")) {
                    strLabel = "Laboratory";
                }
                if (strLabel.equalsIgnoreCase("laboratory")) {
                    strLabel = "Laboratory";
                }
                String instanceURI = checkOntology(strLabel.toLowerCase(),
                        strAry[1]);
                if (instanceURI == null) // term does not exist in ontology so make changes to map
                {
                    // The original label from strAry[0], before remapping and lower-casing, goes
                    // into the marker statement.
                    return getStatementsWhenTermsNotFound(subNodeMapModel, strAry[1], strAry[0]);
                } else {
                    // Found: one statement with the map statement's subject and predicate and the
                    // matched class as its object.
                    RDFNode foundTermObject = subNodeMapModel
                            .createResource(instanceURI);
                    Statement statementToReturn = mapStatement
                            .changeObject(foundTermObject);
                    return new Statement[]{statementToReturn};
                }
            } else {
                return new Statement[0];
            }
        } catch (Exception e) {
            // Any failure, including one from the annotation model lookup, is rethrown unchecked;
            // interpret does not catch it.
            throw new RuntimeException(e);
        }
    }

    private Statement[] getStatementsWhenTermsNotFound(Model subNodeMapModel, String instanceURI, String termLabel) {
        // Example: with root class R and label L, returns (s, p, R) and (s, not-found property,
        // L), where s and p come from the map statement.
        RDFNode typeObject = subNodeMapModel.createResource(instanceURI);
        // The statement to return contains the same subject and predicate of
        // the latent/parent expression but contain the instance URI in the
        // object of the statement.
        Statement parentStatement = mapStatement.changeObject(typeObject);
        Property termNotFoundProperty = subNodeMapModel.createProperty("http://eagle-i.org/ont/datatools/1.0/temp_term_not_found");
        Statement unFoundTermStatement = subNodeMapModel.createStatement(mapStatement.getSubject(), termNotFoundProperty, termLabel);
        return new Statement[]{parentStatement, unFoundTermStatement};
    }

    // label should be in lower case
    private String checkOntology(String label, String URI) throws Exception {
        String result = null;
        // A null label skips the lookup and returns null, which the caller treats as not found.
        if (label != null) {
            // A doubled space is collapsed in one pass and the ends are trimmed: cell  line
            // becomes cell line, but three spaces leave two.
            result = anntModel.findSubclassByLabel(URI, label.replace("  ", " ").trim());
        }
        // null when no subclass matches: the caller then puts the instance into the root class
        return result;
    }

    @Override
    public String getExpressionString() {
        return ontologyExpression;
    }

    @Override
    public Statement getExpressionStatement() {
        return mapStatement;
    }


}
