// Stand-in for the content server that hosts the module; not the real host. It opens a Jackrabbit
// Oak repository, creates and binds the module's components the way the component runtime does,
// runs their jobs through a plain job manager, and serves their two servlets over HTTP on
// localhost. Run: VersionPurgeHost <port> <repository folder>.
package host;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportServlet;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;
import com.adobe.guides.versionpurge.VersionPurgeServlet;
import com.adobe.guides.versionpurge.job.BaselineVersionUsageInfoService;
import com.adobe.guides.versionpurge.job.ReviewVersionUsageInfoService;
import com.adobe.guides.versionpurge.job.TranslationVersionUsageInfoService;
import com.adobe.guides.versionpurge.job.VersionPurgeComputeJob;
import com.adobe.guides.versionpurge.job.VersionPurgeJob;
import com.adobe.guides.versionpurge.state.VersionPurgeContext;
import com.adobe.guides.versionpurge.state.VersionPurgeStateFactory;
import com.adobe.guides.versionpurge.state.VersionPurgeStatusRepository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.GuestCredentials;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.Privilege;
import javax.security.auth.Subject;
import javax.servlet.Servlet;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.segment.SegmentNodeStoreBuilders;
import org.apache.jackrabbit.oak.segment.file.FileStore;
import org.apache.jackrabbit.oak.segment.file.FileStoreBuilder;
import org.apache.jackrabbit.oak.spi.security.authentication.SystemSubject;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionPurgeHost {
    public static final String PURGE_PATH = "/bin/guides/version/purge";
    public static final String REPORT_PATH = "/bin/guides/version/purge/report";

    private static final Logger log = LoggerFactory.getLogger(VersionPurgeHost.class);

    private final Repository repository;
    private final Executor jobRunner;
    private final Map<String, JobExecutor> jobExecutors = new HashMap<>();
    private final Set<String> stoppedJobs = ConcurrentHashMap.newKeySet();
    private final AtomicLong jobCount = new AtomicLong();
    private final Map<String, Servlet> servlets = new HashMap<>();
    private final ResourceResolverFactory resourceResolverFactory;

    /**
     * Builds the host over any repository; jobRunner runs each added job.
     */
    public VersionPurgeHost(Repository repository, Executor jobRunner) throws RepositoryException {
        this.repository = repository;
        this.jobRunner = jobRunner;
        resourceResolverFactory = standIn(ResourceResolverFactory.class, Map.of(
                "getResourceResolver", args -> login((Map<?, ?>) args[0]),
                "getServiceResourceResolver", args -> resolver(systemLogin())));
        JobManager jobManager = standIn(JobManager.class, Map.of(
                "addJob", args -> addJob((String) args[0], (Map<?, ?>) args[1]),
                "stopJobById", args -> stoppedJobs.add((String) args[0])));

        VersionPurgeComputeJob computeJob = new VersionPurgeComputeJob();
        VersionPurgeJob purgeJob = new VersionPurgeJob();
        jobExecutors.put("guides/versionpurge/compute", computeJob);
        jobExecutors.put("guides/versionpurge/purge", purgeJob);
        VersionPurgeServlet purgeServlet = new VersionPurgeServlet();
        VersionPurgeReportServlet reportServlet = new VersionPurgeReportServlet();
        servlets.put(PURGE_PATH, purgeServlet);
        servlets.put(REPORT_PATH, reportServlet);

        List<Object> components = List.of(resourceResolverFactory, jobManager, new TranslationUtils(),
                new ClosableResourceFactory(), new VersionPurgeDataManager(), new VersionPurgeStatusRepository(),
                new VersionPurgeReportingService(), new VersionPurgeStateFactory(), new VersionPurgeContext(),
                new BaselineVersionUsageInfoService(), new TranslationVersionUsageInfoService(),
                new ReviewVersionUsageInfoService(), computeJob, purgeJob, purgeServlet, reportServlet);
        for (Object component : components) {
            bindReferences(component, components);
        }

        Session session = systemLogin();
        try {
            JcrUtils.getOrCreateByPath("/var/dxml/versionpurge/purgeinfo", "nt:unstructured", session);
            // As on the content server, the administrators group has all rights.
            UserManager userManager = ((JackrabbitSession) session).getUserManager();
            Authorizable administrators = userManager.getAuthorizable("administrators");
            if (administrators == null) {
                administrators = userManager.createGroup("administrators");
            }
            AccessControlUtils.addAccessControlEntry(session, "/", administrators.getPrincipal(), new String[]{Privilege.JCR_ALL}, true);
            session.save();
        } finally {
            session.logout();
        }
    }

    public static void main(String[] args) throws Exception {
        FileStore fileStore = FileStoreBuilder.fileStoreBuilder(new File(args[1])).build();
        Repository repository = new Jcr(new Oak(SegmentNodeStoreBuilders.builder(fileStore).build())).createRepository();
        VersionPurgeHost host = new VersionPurgeHost(repository, Executors.newCachedThreadPool());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", host::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            ((JackrabbitRepository) repository).shutdown();
            fileStore.close();
        }));
        server.start();
        log.info("Serving http://localhost:{}{} over the repository in {}", args[0], PURGE_PATH, args[1]);
    }

    /**
     * A resource resolver for the user, or for the anonymous user when user is null.
     */
    public ResourceResolver login(String user, String password) throws LoginException {
        Map<String, Object> authInfo = new HashMap<>();
        if (user != null) {
            authInfo.put(ResourceResolverFactory.USER, user);
            authInfo.put(ResourceResolverFactory.PASSWORD, password.toCharArray());
        }
        return resourceResolverFactory.getResourceResolver(authInfo);
    }

    /**
     * Hands the request to the servlet registered for the path, as the host's servlet engine does.
     * Null when no servlet is registered there.
     */
    public MockSlingHttpServletResponse serve(ResourceResolver resolver, String method, String path, String parameters) throws Exception {
        Servlet servlet = servlets.get(path);
        if (servlet == null) {
            return null;
        }
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
        request.setMethod(method);
        request.setPathInfo(path);
        request.setQueryString(parameters);
        request.setRemoteUser(resolver.getUserID());
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            ResourceResolver resolver;
            try {
                resolver = login(exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (LoginException e) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            try (resolver) {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String parameters = String.join("&", query == null ? "" : query, body);
                MockSlingHttpServletResponse response;
                try {
                    response = serve(resolver, exchange.getRequestMethod(), path, parameters);
                } catch (Exception e) {
                    log.error("Request to {} failed", path, e);
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                if (response == null) {
                    sendFile(exchange, resolver.adaptTo(Session.class), path);
                    return;
                }
                for (String name : response.getHeaderNames()) {
                    exchange.getResponseHeaders().put(name, List.copyOf(response.getHeaders(name)));
                }
                if (response.getContentType() != null) {
                    exchange.getResponseHeaders().set("Content-Type", response.getContentType());
                }
                byte[] output = response.getOutput();
                exchange.sendResponseHeaders(response.getStatus(), output.length == 0 ? -1 : output.length);
                exchange.getResponseBody().write(output);
            }
        } finally {
            exchange.close();
        }
    }

    private ResourceResolver login(String authorization) throws LoginException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return login(null, null);
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return login(credentials.substring(0, Math.max(colon, 0)), credentials.substring(colon + 1));
    }

    // Streams the nt:file stored at the path, else answers 404.
    private void sendFile(HttpExchange exchange, Session session, String path) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") || !session.nodeExists(path) || !session.getNode(path).isNodeType("nt:file")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Node content = session.getNode(path).getNode("jcr:content");
            exchange.getResponseHeaders().set("Content-Type", content.getProperty("jcr:mimeType").getString());
            exchange.sendResponseHeaders(200, 0);
            try (InputStream in = content.getProperty("jcr:data").getBinary().getStream(); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        } catch (RepositoryException e) {
            log.error("Unable to read {}", path, e);
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private ResourceResolver login(Map<?, ?> authInfo) throws LoginException {
        try {
            Object user = authInfo.get(ResourceResolverFactory.USER);
            return resolver(user == null ? repository.login(new GuestCredentials())
                    : repository.login(new SimpleCredentials((String) user, (char[]) authInfo.get(ResourceResolverFactory.PASSWORD))));
        } catch (RepositoryException e) {
            throw new LoginException(e);
        }
    }

    private Session systemLogin() throws RepositoryException {
        try {
            return Subject.doAs(SystemSubject.INSTANCE, (PrivilegedExceptionAction<Session>) () -> repository.login(null, null));
        } catch (java.security.PrivilegedActionException e) {
            throw (RepositoryException) e.getException();
        }
    }

    // A resource resolver over the session: it adapts to the Session and to its UserManager.
    private ResourceResolver resolver(Session session) {
        return standIn(ResourceResolver.class, Map.of(
                "adaptTo", args -> args[0] == Session.class ? session
                        : args[0] == UserManager.class ? ((JackrabbitSession) session).getUserManager() : null,
                "getUserID", args -> session.getUserID(),
                "isLive", args -> session.isLive(),
                "close", args -> {
                    session.logout();
                    return null;
                }));
    }

    // Runs the executor registered for the topic on the job runner; the job's id is returned at once.
    private Job addJob(String topic, Map<?, ?> properties) {
        String id = topic + "/" + jobCount.incrementAndGet();
        Job job = standIn(Job.class, Map.of(
                "getId", args -> id,
                "getTopic", args -> topic,
                "getProperty", args -> args.length == 1 ? properties.get(args[0]) : ((Class<?>) args[1]).cast(properties.get(args[0]))));
        JobExecutionContext.ResultBuilder resultBuilder = standIn(JobExecutionContext.ResultBuilder.class, Map.of(
                "succeeded", args -> result("succeeded"),
                "failed", args -> result("failed"),
                "cancelled", args -> result("cancelled")));
        JobExecutionContext context = standIn(JobExecutionContext.class, Map.of(
                "isStopped", args -> stoppedJobs.contains(id),
                "result", args -> resultBuilder));
        jobRunner.execute(() -> {
            JobExecutionResult result = jobExecutors.get(topic).process(job, context);
            log.info("Job {} {}", id, result.getMessage());
        });
        return job;
    }

    // A result whose message is its outcome: succeeded, failed or cancelled.
    private static JobExecutionResult result(String outcome) {
        return standIn(JobExecutionResult.class, Map.of(
                "succeeded", args -> outcome.equals("succeeded"),
                "failed", args -> outcome.equals("failed"),
                "cancelled", args -> outcome.equals("cancelled"),
                "getMessage", args -> outcome));
    }

    // Calls each bindXxx method of the component with the component or service of its type, as
    // the component runtime binds references.
    private static void bindReferences(Object component, List<Object> services) {
        for (Method method : component.getClass().getDeclaredMethods()) {
            if (method.getName().startsWith("bind") && method.getParameterCount() == 1) {
                Object service = services.stream().filter(method.getParameterTypes()[0]::isInstance).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No service for " + method));
                try {
                    method.setAccessible(true);
                    method.invoke(component, service);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private interface Member {
        Object call(Object[] args) throws Exception;
    }

    // An instance of the interface that answers the named members and throws
    // UnsupportedOperationException for every other one.
    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type, Map<String, Member> members) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                Member member = members.get(method.getName());
                if (member == null) {
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
                }
                return member.call(args == null ? new Object[0] : args);
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
