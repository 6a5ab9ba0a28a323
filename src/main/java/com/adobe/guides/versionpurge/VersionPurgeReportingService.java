/*
 * Builds a CSV report of a version purge and stores it as a file node under
 * /var/dxml/versionpurge. generateAndSaveReport reads the purge paths and the overall status from
 * VersionPurgeStatusRepository, then fetches each path's VersionPurgeInfo list from
 * VersionPurgeDataManager. It renders the rows with getCsvString, writes the file and records the
 * file's path in the reportPath property. getReportPath reads that property back, which is how
 * VersionPurgeReportServlet finds the newest report. The OSGi component runtime injects both
 * collaborators through the bind and unbind methods.
 */
package com.adobe.guides.versionpurge;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.guides.versionpurge.state.VersionPurgeStatus;
import com.adobe.guides.versionpurge.state.VersionPurgeStatusRepository;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(VersionPurgeReportingService.class)
@Properties({
        @Property(name = "service.description", value = "Version Purge Reporting Service"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class VersionPurgeReportingService {
    private static final String PATH_HEADER = "Path";
    private static final String VERSION_HEADER = "Version";
    private static final String STATUS_HEADER = "Status";
    private static final String MESSAGE_HEADER = "Message";
    private static final String NULL_STRING = "N/A";
    private static final String NO_VERSIONS = "No Versions";
    private static final String NO_VERSIONS_MESSAGE = "No Versions Found";
    private static final String REPORT_GENERATED_ON_HEADER = "Report generated on";
    protected static final String SELECTED_PATH_HEADER = "Selected path";
    protected static final String MIN_VERSIONS_HEADER = "Number of versions to retain from the latest version";
    protected static final String MAX_AGE_HEADER = "Retain versions created within timespan (in days)";



    @Reference
    private VersionPurgeStatusRepository versionPurgeStatusRepository;

    // This property on /var/dxml/versionpurge holds the repository path of the most recent report.
    private static final String REPORT_PATH_PROPERTY = "reportPath";
    private final Logger log = LoggerFactory.getLogger(VersionPurgeReportingService.class);
    @Reference
    private VersionPurgeDataManager versionPurgeDataManager;

    public void generateAndSaveReport(Session session) throws RepositoryException, ApplicationException {
        // A HashMap keeps no order, so the path rows in the CSV do not follow the order returned
        // by getPurgePaths.
        Map<String, List<VersionPurgeInfo>> reportMap = new HashMap<>();
        List<String> paths = versionPurgeStatusRepository.getPurgePaths(session);

        VersionPurgeStatus versionPurgeStatus = versionPurgeStatusRepository.getVersionPurgeStatus(session);

        for (String path : paths) {
            // An exception while fetching any path's info stops the whole report before anything
            // is written.
            reportMap.put(path, versionPurgeDataManager.getVersionPurgeInfo(path, session));
        }

        String reportStr = getCsvString(reportMap, versionPurgeStatus);
        InputStream inputStream = new ByteArrayInputStream(reportStr.getBytes(StandardCharsets.UTF_8));

        Node versionPurgeNode = session.getNode("/var/dxml/versionpurge");

        String reportNodeName = generateReportNodeName();
        // putFile creates or updates an nt:file child with a text/csv resource, and the
        // timestamped name gives each run its own file.
        Node reportNode = JcrUtils.putFile(versionPurgeNode, reportNodeName, "text/csv", inputStream);

        // The pointer and the new file are committed together by the single save below.
        versionPurgeNode.setProperty(REPORT_PATH_PROPERTY, reportNode.getPath());
        session.save();
    }

    public String getReportPath(Session session) throws RepositoryException {
        Node versionPurgeNode = session.getNode("/var/dxml/versionpurge");
        // Throws PathNotFoundException, a RepositoryException, when the reportPath property is
        // absent, for example before the first report is generated.
        return versionPurgeNode.getProperty(REPORT_PATH_PROPERTY).getString();
    }

    @VisibleForTesting
    String getCsvString(Map<String, List<VersionPurgeInfo>> reportMap, VersionPurgeStatus versionPurgeStatus) {
        StringBuilder stringBuilder = new StringBuilder();
        // The EXCEL format uses comma separators and CRLF record endings, and withNullString makes
        // any null cell, such as a missing message, print as N/A.
        try (CSVPrinter printer = new CSVPrinter(stringBuilder, CSVFormat.EXCEL.withNullString(NULL_STRING).withIgnoreSurroundingSpaces(true))) {
            addCreationDetails(printer, versionPurgeStatus);

            // At this point four detail rows and two blank lines have been written; after this
            // header, each path adds one row per purge record.
            printer.printRecord(PATH_HEADER, VERSION_HEADER, STATUS_HEADER, MESSAGE_HEADER);
            for (Map.Entry<String, List<VersionPurgeInfo>> entry: reportMap.entrySet()) {
                String path = entry.getKey();

                // A path with an empty list still gets one row, marked RETAINED with the message
                // "No Versions Found", so every path appears in the report; the loop below then
                // prints nothing for it.
                if (entry.getValue().size() == 0) {
                    printer.printRecord(path, NO_VERSIONS, VersionPurgeInfo.Status.RETAINED.toString(), NO_VERSIONS_MESSAGE);
                }

                for (VersionPurgeInfo purgeInfo: entry.getValue()) {
                    printer.printRecord(path, purgeInfo.getVersionName(), purgeInfo.getStatus().toString(), purgeInfo.getMessage());
                }
            }
        } catch (IOException e) {
            // The exception is only logged, and the method returns whatever text was written
            // before it.
            log.error("Error while generating report", e);
        }
        return stringBuilder.toString();
    }

    private void addCreationDetails(CSVPrinter printer, VersionPurgeStatus versionPurgeStatus) throws IOException {
        // These rows record the request that started the purge: the selected path, the number of
        // versions to keep and the maximum age in days.
        printer.printRecord(SELECTED_PATH_HEADER, versionPurgeStatus.getRequest().getPath());
        printer.printRecord(MIN_VERSIONS_HEADER, versionPurgeStatus.getRequest().getMinVersions());
        printer.printRecord(MAX_AGE_HEADER, versionPurgeStatus.getRequest().getMaxAge());

        // A new SimpleDateFormat is built on each call because the class is not thread-safe; the
        // pattern gives an abbreviated month, day, year and 12-hour time with an AM/PM marker, in
        // the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
        printer.printRecord(REPORT_GENERATED_ON_HEADER, sdf.format(new Date()));
        printer.println();
        printer.println();
    }

    private String generateReportNodeName() {
        // Converting to a String first stops MessageFormat from adding locale grouping: millis
        // 1234567 yields "VersionPurgeReport_1234567.csv", whereas a long argument would print
        // "1,234,567" in an English locale.
        String timeStamp = Long.toString(System.currentTimeMillis());

        return MessageFormat.format("VersionPurgeReport_{0}.csv", timeStamp);
    }

    protected void bindVersionPurgeStatusRepository(VersionPurgeStatusRepository versionPurgeStatusRepository) {
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    protected void unbindVersionPurgeStatusRepository(VersionPurgeStatusRepository versionPurgeStatusRepository) {
        // Only the instance currently held is cleared, so a newer binding is not lost.
        if (this.versionPurgeStatusRepository == versionPurgeStatusRepository) {
            this.versionPurgeStatusRepository = null;
        }
    }

    protected void bindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    protected void unbindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        if (this.versionPurgeDataManager == versionPurgeDataManager) {
            this.versionPurgeDataManager = null;
        }
    }
}
