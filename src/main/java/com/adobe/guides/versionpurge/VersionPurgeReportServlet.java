/*
 * Answers GET requests at /bin/guides/version/purge/report by redirecting the client to the newest
 * saved CSV report, whose path the reporting service reads from the repository. If that lookup
 * throws a RepositoryException, such as when no report path has been stored yet, the servlet
 * answers 404 with a JSON error body instead.
 */
package com.adobe.guides.versionpurge;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(paths = "/bin/guides/version/purge/report", methods = "GET", metatype = false)
public class VersionPurgeReportServlet extends SlingAllMethodsServlet {
    @Reference
    private VersionPurgeReportingService versionPurgeReportingService;

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);

        try {
            String redirectionURI = versionPurgeReportingService.getReportPath(session);
            // The redirect target is a repository path, so the client then fetches the report node
            // itself.
            response.sendRedirect(redirectionURI);
        } catch (RepositoryException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage());
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindVersionPurgeReportingService(VersionPurgeReportingService versionPurgeReportingService) {
        this.versionPurgeReportingService = versionPurgeReportingService;
    }

    /**
     * The field is cleared only if the departing service is the one held, so a replacement bound
     * before the old one is unbound stays in place.
     */
    protected void unbindVersionPurgeReportingService(VersionPurgeReportingService versionPurgeReportingService) {
        if (this.versionPurgeReportingService == versionPurgeReportingService) {
            this.versionPurgeReportingService = null;
        }
    }
}
