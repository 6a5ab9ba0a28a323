/*
 * Builds the whole version purge program over a fresh in-memory Oak repository and drives it as a
 * client would: each call logs a user in through the host, serves one request and closes the
 * resolver. Jobs run on whatever Executor the test passes, so a test picks background threads,
 * inline runs or a queue it drains by hand. The admin session is apart from the request resolvers,
 * so callers refresh it before reading what a request or job saved.
 */
package com.adobe.guides.versionpurge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.VersionPurgeHost;

import java.util.concurrent.Executor;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.version.VersionManager;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;

/**
 * The joined program as the host builds it, over an in-memory Oak repository, with an admin
 * session for setting up and checking content.
 */
public class HostFixture {
    public final VersionPurgeHost host;
    public final Session session;

    public HostFixture(Executor jobRunner) throws Exception {
        // A new repository per fixture, so no content or purge state leaks between tests.
        Repository repository = new Jcr(new Oak()).createRepository();
        host = new VersionPurgeHost(repository, jobRunner);
        session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    public MockSlingHttpServletResponse call(String user, String method, String path, String parameters) throws Exception {
        // The resolver is closed before the response is used; the mock response already holds
        // status, headers and body.
        try (ResourceResolver resolver = host.login(user, user)) {
            return host.serve(resolver, method, path, parameters);
        }
    }

    public MockSlingHttpServletResponse post(String parameters) throws Exception {
        return call("admin", "POST", VersionPurgeHost.PURGE_PATH, parameters);
    }

    public JsonObject status() throws Exception {
        return JsonParser.parseString(call("admin", "GET", VersionPurgeHost.PURGE_PATH, "").getOutputAsString()).getAsJsonObject();
    }

    /** Polls the status until the jobs have brought it to the state. */
    public JsonObject awaitState(String state) throws Exception {
        // Gives up after 30 seconds, failing with the last status seen rather than hanging.
        long end = System.currentTimeMillis() + 30000;
        JsonObject status = status();
        while (!status.get("state").getAsString().equals(state)) {
            assertTrue(System.currentTimeMillis() < end, "state stayed " + status);
            Thread.sleep(20);
            status = status();
        }
        return status;
    }

    /** A versionable file checked in once per version, which are named 1.0, 1.1, ... */
    public Node file(String path, int versions) throws RepositoryException {
        // Creates missing parents as nt:folder and the leaf as nt:file, without saving yet.
        Node file = JcrUtils.getOrCreateByPath(path, "nt:folder", "nt:file", session, false);
        file.addMixin("mix:versionable");
        // An nt:file must have its jcr:content child before it can be saved.
        file.addNode("jcr:content", "nt:unstructured");
        // Checking in fails on a node with unsaved changes, so the save comes first.
        session.save();
        VersionManager versionManager = session.getWorkspace().getVersionManager();
        for (int i = 0; i < versions; i++) {
            versionManager.checkpoint(path);
        }
        return file;
    }
}
