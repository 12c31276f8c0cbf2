/*
 * Writes sample rows through four loggers from two packages, using times relative to the current
 * time. session-1 is logged in first, so this package's search logger, which reads the user from
 * the session, records that login; session-2 has no login. The logger from
 * org.dorrorix.search.logging instead takes the user URI as an argument. The main thread sleeps at
 * the end so the loggers' threads can finish their inserts before main returns.
 */
package org.dorrorix.services.logger;

import java.util.Arrays;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.authentication.NoAuthenticationProvider;

/**
 * README example: logs searches, a count and a resource view into the tables search_log,
 * user_search_log, count_log and instance_log of the database asynclogger.properties names.
 */
public class LoggersExample {

    public static void main(String[] args) throws Exception {
        long now = System.currentTimeMillis();
        AuthenticationManager.getInstance().logIn(new NoAuthenticationProvider(0), null, "session-1", "user", "pw", false);
        // full fills every request part the loggers record: the term, the institution parameter,
        // the provider institutions, the provider type with its label, the provider URI and the
        // location.
        SearchRequest full = new SearchRequest("q=antibody&inst=http://node.example.org/i/inst1&start=10");
        full.setProviderInstitutionList(Arrays.asList(EIURI.create("http://node.example.org/i/inst1")));
        full.setProviderType(EIURI.create("http://ont.example.org/CoreLaboratory"), "Core Laboratory");
        full.setProviderURI(EIURI.create("http://node.example.org/i/core1"));
        full.setLocation(new SearchRequest.ResourceProvider(EIURI.create("http://node.example.org/i/inst1"),
                EIURI.create("http://ont.example.org/CoreLaboratory"), EIURI.create("http://node.example.org/i/core1")));
        // no user, no type binding and no provider
        SearchRequest bare = new SearchRequest("q=mouse");

        AsynchronousLoggerSearch search = new AsynchronousLoggerSearch("search_log", "example-build", "example-ontology");
        // A start of now - 120 gives a duration of 120 ms.
        search.log("session-1", now - 120, now, full, 42);
        search.log("session-2", now - 80, now, bare, 0);
        // The name is fully qualified because both packages declare an AsynchronousLoggerSearch.
        org.dorrorix.search.logging.AsynchronousLoggerSearch userSearch =
                new org.dorrorix.search.logging.AsynchronousLoggerSearch("user_search_log", "example-build", "example-ontology");
        userSearch.log("session-1", "http://node.example.org/i/user1", now - 120, now, full, 42);
        userSearch.log("session-2", null, now - 80, now, bare, 0);
        new AsynchronousLoggerCount("count_log", "example-build", "example-ontology").log("session-1",
                "http://node.example.org/i/user1", now - 30, now, bare);
        EIURI resource = EIURI.create("http://node.example.org/i/res1");
        // The resource's entity carries the label "Anti-GFP", and the instance's type is Antibody.
        new AsynchronousLoggerInstance("instance_log", "example-build", "example-ontology").log("session-2", null,
                now - 50, now, resource, EIInstance.create(EIEntity.create("http://ont.example.org/Antibody", "Antibody"),
                        EIEntity.create(resource, "Anti-GFP")));
        // the loggers write on daemon threads, which stop with the JVM
        Thread.sleep(3000);
    }
}
