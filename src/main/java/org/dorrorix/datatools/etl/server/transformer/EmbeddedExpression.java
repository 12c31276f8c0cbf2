/*
 * Expands an embedded-class expression from a mapping into concrete statements. interpret asks
 * ETLUtils for the expression's sub-model from the whole mapping model, splits it with
 * SemiColonExpresson, and runs a secondary MapInterpreter on each part. Each accepted part gets a
 * new repository resource as its subject and is linked back to the parent through the subject and
 * predicate of the map statement that held the expression. The constructor only stores its
 * arguments, so all work happens in interpret.
 */
package org.dorrorix.datatools.etl.server.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dorrorix.datatools.etl.server.ETLEntryPoint;
import org.dorrorix.datatools.etl.server.RepoService;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.model.AnnotationFormModel;

public class EmbeddedExpression extends Expression<Statement[]> {
    private static Logger logger = Logger.getLogger(EmbeddedExpression.class);
    /**
     * Prefix that MapInterpreter.prepareExpressionStack tests object strings against to route a
     * map statement here; it is checked after the Ex:e+$ resource prefix, the object-literal
     * prefix and the ontology prefix.
     */
    public static final String EMBEDDED_CLASS_EXPRESSION_MATCHER = "Ex:emb";
    private String embeddedExpression;
    private Map<String, String> columnMap;
    /**
     * Map statement whose object is this expression; its subject and predicate become the link
     * from the parent instance to each new embedded instance.
     */
    private Statement mapStatement;
    private Model mapModel;
    private AnnotationFormModel anntModel;
    private RepoService repoService;

    public EmbeddedExpression(String embeddedExpression, Map<String, String> columnMap,
                              Statement mapStatement, Model mapModel,
                              AnnotationFormModel anntModel, RepoService repoService) {
        this.embeddedExpression = embeddedExpression;
        this.columnMap = columnMap;
        this.mapStatement = mapStatement;
        this.mapModel = mapModel;
        this.anntModel = anntModel;
        this.repoService = repoService;
    }

    @Override
    public Statement[] interpret() {

        try {
            // The MapInterpreter constructor used below declares IOException, which is why this
            // block catches it and rethrows it unchecked after logging.
            Model subNodeModel = ETLUtils.getsubModelByExpression(embeddedExpression, mapModel);
            SemiColonExpresson semiColonExpression = new SemiColonExpresson(subNodeModel, columnMap);
            Model[] modelAfterSemiColonInterpretation = semiColonExpression.interpret();
            ArrayList<Statement> statementList = new ArrayList<Statement>();

            for (Model model : modelAfterSemiColonInterpretation) {
                MapInterpreter subNodeMapEvaluator = new MapInterpreter(mapModel, model, columnMap, embeddedExpression, mapStatement, anntModel, repoService);
                Statement[] statementAry = subNodeMapEvaluator.interpret();
                // Parts that yield no statements, only one statement, or no label as judged by
                // ETLUtils.isLabelPresentInMap are dropped and produce no instance and no link.
                if (statementAry != null
                        && statementAry.length > 1
                        && ETLUtils.isLabelPresentInMap(statementAry)) {
                    // The fresh subject comes from the repository service held by ETLEntryPoint
                    // rather than from the repoService field; ETLUtils.replaceExpressionWithURI
                    // then puts that subject in place of the expression in the part's statements.
                    Resource subject = ETLEntryPoint.getInstance().getRepoService().getNewResourceFromRepository(subNodeModel);
                    List<Statement> returnedstatementList = ETLUtils.replaceExpressionWithURI(statementAry,
                            subject, embeddedExpression);
                    // Link statement: for a map statement (P, pred, Ex:emb...) and a new subject S
                    // it yields (P, pred, S).
                    Statement statementOfMainInstance = subNodeModel.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), subject);
                    returnedstatementList.add(statementOfMainInstance);
                    statementList.addAll(returnedstatementList);
                }
            }

            return statementList.toArray(new Statement[statementList.size()]);
        } catch (IOException ioe) {
            logger.error("IO Exception Occured in interpret method of EmbeddedClassExpression class");
            throw new RuntimeException(ioe);
        }


    }

    @Override
    public String getExpressionString() {
        return embeddedExpression;
    }

    @Override
    public Statement getExpressionStatement() {
        return mapStatement;
    }
}
