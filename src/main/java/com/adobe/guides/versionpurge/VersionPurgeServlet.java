/*
 * Handles admin-only requests at /bin/guides/version/purge that drive the version purge workflow.
 * POST maps the operation parameter to a VersionPurgeOperation, asks VersionPurgeContext for the
 * current state object and calls the matching action on it. It then returns the context's status
 * as JSON. GET returns the same status without changing anything. Both handlers first check
 * isAdmin and answer 403 when it fails, and bad input gets a 400 with a JSON DxmlApiError.
 */
package com.adobe.guides.versionpurge;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.guides.versionpurge.state.VersionPurgeContext;
import com.adobe.guides.versionpurge.state.VersionPurgeRequestDto;
import com.adobe.guides.versionpurge.state.VersionPurgeStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/version/purge",
        methods = "POST,GET",
        metatype = false)
public class VersionPurgeServlet extends SlingAllMethodsServlet {
    private static final String OPERATION_PARAM = "operation";
    private static final String PATH_PARAM = "path";
    private static final String MAX_AGE_PARAM = "maxAge";
    private static final String MIN_VERSIONS_PARAM = "minVersions";

    private final Logger log = LoggerFactory.getLogger(VersionPurgeServlet.class);

    @Reference
    private VersionPurgeContext versionPurgeContext;

    /**
     * One Gson instance serves all requests, since Gson is thread-safe.
     */
    private final Gson gson;

    public VersionPurgeServlet() {
        this.gson = new Gson();
    }

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        if (!isAdmin(request)) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Only Admins can access");
            // Non-admins get the 403 before the operation parameter is even read.
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_FORBIDDEN, error.toString(), "application/json;charset=utf-8");
            return;
        }

        VersionPurgeStatus finalStatus;
        Session session = request.getResourceResolver().adaptTo(Session.class);
        // The raw parameter text is kept so the error message can echo it.
        String operation = request.getParameter(OPERATION_PARAM);

        // The match ignores case, so "start" and "Start" both select START; a null or unknown
        // operation matches nothing and yields null.
        VersionPurgeOperation versionPurgeOperation = Arrays.stream(VersionPurgeOperation.values())
                .filter(op -> op.toString().equalsIgnoreCase(operation))
                .findAny()
                .orElse(null);

        // For example, a request with no operation parameter gets a 400 with "Invalid operation:
        // null".
        if (versionPurgeOperation == null) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid operation: " + operation);
            ResponseUtils.updateStatusOfResponse(response,
                    HttpServletResponse.SC_BAD_REQUEST,
                    error.toString(),
                    "application/json;charset=utf-8");
            return;
        }

        try {
            String user = request.getRemoteUser();
            switch (versionPurgeOperation) {
                case START:
                    log.info("Version purging preview started by {}", user);

                    String path = request.getParameter(PATH_PARAM);
                    String minVersionsStr = request.getParameter(MIN_VERSIONS_PARAM);
                    String maxAgeStr = request.getParameter(MAX_AGE_PARAM);

                    // START needs all three parameters; if any is missing, this exception is
                    // raised and the catch below turns it into a 400.
                    if (path == null || minVersionsStr == null || maxAgeStr == null) {
                        throw new UnsupportedOperationException("Invalid Parameters");
                    }

                    // The values must parse as longs: "abc" throws NumberFormatException, which
                    // also gets a 400 with the parse message.
                    long minVersions = Long.parseLong(minVersionsStr);
                    long maxAge = Long.parseLong(maxAgeStr);

                    // The action goes to whatever state object the context holds for this session,
                    // and the status is read again afterwards so the response shows the state
                    // after the change.
                    versionPurgeContext.getState(session).startCompute(session, new VersionPurgeRequestDto(path, minVersions, maxAge));
                    finalStatus = versionPurgeContext.getStatus(session);
                    break;
                case ACCEPT:
                    log.info("Version purging started by {}", user);
                    versionPurgeContext.getState(session).acceptTask(session);
                    finalStatus = versionPurgeContext.getStatus(session);
                    break;
                case ABORT:
                    log.info("Version purging aborted by {}", user);
                    versionPurgeContext.getState(session).abortTask(session);
                    finalStatus = versionPurgeContext.getStatus(session);
                    break;
                case RESET:
                    versionPurgeContext.getState(session).reset(session);
                    finalStatus = versionPurgeContext.getStatus(session);
                    break;
                default:
                    DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid operation: " + operation);
                    ResponseUtils.updateStatusOfResponse(response,
                            HttpServletResponse.SC_BAD_REQUEST,
                            error.toString(),
                            "application/json;charset=utf-8");
                    return;
            }

            // This is reached only when a case completed, and the body is the status object
            // serialized by Gson.
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(gson.toJson(finalStatus));
        } catch (UnsupportedOperationException | NumberFormatException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
            ResponseUtils.updateStatusOfResponse(response,
                    HttpServletResponse.SC_BAD_REQUEST,
                    error.toString(),
                    "application/json;charset=utf-8");
        }
    }

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        if (!isAdmin(request)) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Only Admins can access");
            ResponseUtils.updateStatusOfResponse(response,
                    HttpServletResponse.SC_FORBIDDEN,
                    error.toString(),
                    "application/json;charset=utf-8");
            return;
        }

        Session session = request.getResourceResolver().adaptTo(Session.class);
        // The status is only read and returned; the purge state is left unchanged.
        VersionPurgeStatus status = versionPurgeContext.getStatus(session);

        response.setContentType("application/json;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write(gson.toJson(status));
    }

    @VisibleForTesting
    boolean isAdmin(SlingHttpServletRequest request) {
        try {
            String user = request.getRemoteUser();
            log.debug("Checking admin permissions for user: " + user);
            UserManager userManager = request.getResourceResolver().adaptTo(UserManager.class);

            return ACLUtils.isAdmin(userManager.getAuthorizable(user), userManager);
        } catch (RepositoryException e) {

            log.debug("Error while checking admin permissions", e);
            log.error("Error while checking admin permissions: {}", e.getMessage());

            return false;
        }
    }

    protected void bindVersionPurgeContext(VersionPurgeContext versionPurgeContext) {
        this.versionPurgeContext = versionPurgeContext;
    }

    protected void unbindVersionPurgeContext(VersionPurgeContext versionPurgeContext) {
        // Only the instance being unbound is cleared, which keeps a replacement that was bound
        // first.
        if (this.versionPurgeContext == versionPurgeContext) {
            this.versionPurgeContext = null;
        }
    }
}
