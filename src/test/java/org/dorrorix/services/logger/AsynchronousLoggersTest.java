/*
 * Tests three loggers of this package and reads each written row back with
 * AsynchronousLoggerSearchTest.row, which waits for the logger's thread. The search logger here
 * takes no user argument: the test logs a session in first and expects the row's user to come from
 * that session. The other tests check that a second count logger on an existing table keeps the
 * table's rows, and that the instance logger stores an absent class and label as empty text.
 */
package org.dorrorix.services.logger;

import static org.dorrorix.search.logging.AsynchronousLoggerSearchTest.row;
import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.authentication.NoAuthenticationProvider;
import org.junit.Test;

/**
 * Needs the local MariaDB of .ci/mariadb.sh, reached through asynclogger.properties.
 */
public class AsynchronousLoggersTest {

    @Test
    public void searchLogsUserFromSessionAndProviderParts() throws Exception {
        // The ontology argument is null, and the test expects ontology_id to hold "Unknown" for
        // it.
        AsynchronousLoggerSearch logger = new AsynchronousLoggerSearch("test_search_log", "b1", null);
        String session = UUID.randomUUID().toString();
        // Logging in with NoAuthenticationProvider binds the session to "noLoginUser", which the
        // logger then records as user_id.
        AuthenticationManager.getInstance().logIn(new NoAuthenticationProvider(0), null, session, "u", "p", false);
        SearchRequest request = new SearchRequest("q=cell&start=20");
        request.setProviderInstitutionList(Arrays.asList(EIURI.create("http://a.example.org/"), EIURI.create("http://b.example.org/")));
        request.setProviderType(EIURI.create("http://ont.example.org/Core"), "Core Laboratory");
        // Start 1000 and end 1250 give a duration of 250, and the date column takes the end time.
        logger.log(session, 1000, 1250, request, 7);
        // no login, no provider type, no institutions
        String anonymous = UUID.randomUUID().toString();
        // This request is built from a term URI alone, with no query text, provider type or
        // institution list.
        logger.log(anonymous, 2000, 2001, new SearchRequest(new SearchRequest.Term(EIURI.create("http://ont.example.org/cell"))), 0);

        Map<String, String> r = row("test_search_log", session);
        assertEquals("noLoginUser", r.get("user_id"));
        assertEquals("null", r.get("user_institution"));
        // Both sides are cut to 19 characters, "yyyy-mm-dd hh:mm:ss", so fractional seconds don't
        // affect the comparison.
        assertEquals(new Timestamp(1250).toString().substring(0, 19), r.get("date").substring(0, 19));
        assertEquals("250", r.get("duration"));
        assertEquals("q=cell&start=20", r.get("search_request"));
        assertEquals("7", r.get("num_results"));
        assertEquals("cell", r.get("term_query"));
        assertEquals("null", r.get("term_uri"));
        // The two provider institutions are joined with "&".
        assertEquals("http://a.example.org/&http://b.example.org/", r.get("request_institution"));
        // The provider type's label lands in res_prov_institution and its URI in res_prov_type.
        assertEquals("Core Laboratory", r.get("res_prov_institution"));
        assertEquals("http://ont.example.org/Core", r.get("res_prov_type"));
        assertEquals("null", r.get("res_prov_uri"));
        assertEquals("b1", r.get("build_id"));
        assertEquals("Unknown", r.get("ontology_id"));

        r = row("test_search_log", anonymous);
        assertEquals("null", r.get("user_id"));
        assertEquals("null", r.get("term_query"));
        assertEquals("http://ont.example.org/cell", r.get("term_uri"));
        assertEquals("null", r.get("request_institution"));
        // Without a provider type, the test expects "Not available" in this column.
        assertEquals("Not available", r.get("res_prov_institution"));
        assertEquals("null", r.get("res_prov_type"));
    }

    @Test
    public void countTableIsCreatedOnceAndKeepsItsRows() throws Exception {
        String first = UUID.randomUUID().toString();
        // The duration is 9 - 5 = 4.
        new AsynchronousLoggerCount("test_count_log", "b1", "o1").log(first, null, 5, 9, new SearchRequest("q=mouse"));
        // Waiting here makes sure the first row exists before the second logger opens the same
        // table, so a dropped table would show.
        row("test_count_log", first);
        String second = UUID.randomUUID().toString();
        new AsynchronousLoggerCount("test_count_log", "b2", "o2").log(second, "http://node.example.org/i/u1", 5, 9,
                new SearchRequest("q=mouse"));

        // The first row is still there after the second logger was built, so the table was not
        // recreated.
        Map<String, String> r = row("test_count_log", first);
        assertEquals("null", r.get("user_id"));
        assertEquals("null", r.get("user_institution"));
        assertEquals("4", r.get("duration"));
        assertEquals("q=mouse", r.get("search_request"));
        assertEquals("o1", r.get("ontology_id"));
        r = row("test_count_log", second);
        assertEquals("http://node.example.org/i/u1", r.get("user_id"));
        assertEquals("http://node.example.org/", r.get("user_institution"));
        assertEquals("b2", r.get("build_id"));
    }

    @Test
    public void instanceLogsEmptyTextForAbsentClassAndLabel() throws Exception {
        AsynchronousLoggerInstance logger = new AsynchronousLoggerInstance("test_instance_log", "b1", "o1");
        EIURI uri = EIURI.create("http://node.example.org/i/r1");
        // The typed entity, Antibody with its label, is passed as the instance's type, and the
        // instance's own entity has a null label.
        EIInstance instance = EIInstance.create(EIEntity.create("http://ont.example.org/Antibody", "Antibody"),
                EIEntity.create(uri, null));
        String session = UUID.randomUUID().toString();
        logger.log(session, "http://node.example.org/i/u1", 10, 30, uri, instance);

        Map<String, String> r = row("test_instance_log", session);
        assertEquals("http://node.example.org/i/u1", r.get("user_id"));
        // The duration is 30 - 10 = 20.
        assertEquals("20", r.get("duration"));
        assertEquals("http://node.example.org/i/r1", r.get("instance_id"));
        // The class column is expected empty, and the null label is stored as "" rather than as
        // "null".
        assertEquals("", r.get("instance_class"));
        assertEquals("", r.get("instance_label"));
        assertEquals("http://ont.example.org/Antibody", r.get("instance_type"));
        assertEquals("o1", r.get("ontology_id"));
    }
}
