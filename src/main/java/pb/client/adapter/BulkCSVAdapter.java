/*
 * Writes a delimited export file from result rows pulled in batches through a
 * ResponseEntityIterator, then optionally sends it to an FTP server. generateData reads every
 * setting from adapterProps, which setAdapterProps must fill first. It loads the client mapping
 * that turns requested keys into header and result-key names, optionally splices placeholder
 * columns into the key list, and writes a header plus one line per row via escapeField. The
 * mapping and output date format are static fields that each generateData call reassigns and
 * escapeField reads. uploadFile runs only after the file is closed, and the local copy is deleted
 * only when the upload succeeds.
 */
package pb.client.adapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import pb.client.ResponseEntityIterator;
import pb.entities.ResponseEntity;
import pb.utils.FTPClientUtil;
import pb.utils.PropertiesUtil;

/***
 * Data Adapter that writes results fetched through a ResponseEntityIterator into a delimited file,
 * optionally uploading it to an FTP server.
 */
public class BulkCSVAdapter implements IDataAdapter {
    private static final Logger log = Logger.getLogger(BulkCSVAdapter.class.getName());
    /**
     * Static, so each generateData call replaces it for all instances; maps a requested key to the
     * name used both as the header cell and to find the value in each batch's result keys.
     */
    private static Properties clientMappingProps;


    private HashMap<String, String> adapterProps;

    /**
     * These five keys are exactly the ones validateAdapter requires to be non-empty.
     */
    private static final String DELIMITER = "deLimiter";
    private static final String LOCAL_FILE_LOCATION = "localFileLocation";
    private static final String FILE_EXTENSION = "fileExtension";
    private static final String FILE_NAME = "fileName";
    private static final String FILE_SUFFIX_DATE_MASK = "fileSuffixDateMask";

    private static final String FTP_FILE_LOCATION = "ftpFileLocation";
    private static final String FTP_USER_NAME = "ftpUserName";
    private static final String FTP_PASSWORD = "ftpPassword";
    private static final String FTP_SERVER_NAME = "ftpServerName";
    private static final String DATE_FORMAT_MASK = "outputDateFormatMask";

    private static String dateMask;

    private static SimpleDateFormat outDate = null;


    /**
     * String forms of numeric extremes that escapeField treats as no value, blanking for example
     * "2147483647".
     */
    private static final String MaxDouble = Double.toString(Double.MAX_VALUE);
    private static final String MaxInteger = String.valueOf(Integer.MAX_VALUE);
    private static final String MaxLong = String.valueOf(Long.MAX_VALUE);
    private static final String MinLong = String.valueOf(Long.MIN_VALUE);

    @Override
    public void generateData(final ArrayList<String> resultsKey, final HashSet<Object> results,
                             ArrayList<String> sourceKeys, final String cookie) throws Exception {
        // Built from sourceKeys before placeholder columns are merged in, and yields
        // ResponseEntity batches rather than the raw results.
        ResponseEntityIterator iterator = new ResponseEntityIterator(results, new HashSet<String>(sourceKeys),
                adapterProps.get(MAPPING_PROPS_FILE), 10000, cookie);

        loadMappingProps(adapterProps.get(MAPPING_PROPS_FILE));

        final String delimiter = adapterProps.get(DELIMITER);
        final String localFileLocation = adapterProps.get(LOCAL_FILE_LOCATION);
        final String fileExtension = adapterProps.get(FILE_EXTENSION);
        final String fileName = adapterProps.get(FILE_NAME);
        final String fileSuffixDateMask = adapterProps.get(FILE_SUFFIX_DATE_MASK);

        // With prefix "export_", mask "yyyyMMdd" and extension "csv", the name is export_, then
        // eight digits of the current default-zone date, then ".csv".
        final String fileNameWithDate = fileName + new  SimpleDateFormat(fileSuffixDateMask).format(new Date()) + "." + fileExtension;
        dateMask = adapterProps.get(DATE_FORMAT_MASK);
        // Set here because escapeField formats date columns with it during the row loop below.
        outDate = new SimpleDateFormat(dateMask);
        outDate.setTimeZone(TimeZone.getTimeZone("GMT"));


        //Add dummy columns to the CSV if required
        String dummyColumnsString = adapterProps.get("dummyColumns");
        HashMap<Integer, String> dummyColumns = new HashMap<Integer, String>(0);
        if (dummyColumnsString != null) {
            String[] columnPos = dummyColumnsString.split("\\,");
            if (columnPos.length > 0) {
                for (int m = 0; m < columnPos.length; m++) {
                    String[] elements = columnPos[m].split("\\:");
                    // Blank entries, such as one after a trailing comma, are skipped; an
                    // unparsable position is logged and only that entry is dropped.
                    if (!elements[0].trim().equals("")) {
                        try {
                            dummyColumns.put(Integer.valueOf(elements[0]), elements[1]);
                        } catch (NumberFormatException er) {
                            log.error("dummyColumns value should be in the format columnPosition:columnName");
                        }
                    }
                }
                // re-create sourcekeys with dummy columns
                int totalColumns = dummyColumns.size() + sourceKeys.size();
                // Walks positions 0 to totalColumns-1, inserting the placeholder for that index
                // and then appending the source key at that index: keys [a,b,c] with {1:X} give
                // [a,X,b,c].
                ArrayList<String> tempSourceKeys = new ArrayList<String>(totalColumns);
                for (int index = 0; index < totalColumns; index++) {
                    if (dummyColumns.containsKey(index)) {
                        tempSourceKeys.add(index, dummyColumns.get(index));
                    }

                    if (index < sourceKeys.size()) {
                        tempSourceKeys.add(sourceKeys.get(index));
                    }
                }
                // Placeholder names normally match no result key, so their cells come out empty.
                sourceKeys = tempSourceKeys;
            }
        }
        //Loop through the results and prepare a CSV
        final String outputFilePath = localFileLocation + File.separatorChar + fileNameWithDate;

        log.info("Output to CSV file: " + outputFilePath);
        final File outputFile = new File(outputFilePath);
        FileWriter fstream = new FileWriter(outputFile);
        BufferedWriter out = new BufferedWriter(fstream);
        StringBuilder line = new StringBuilder();
        for (String sourceKey : sourceKeys) {
            line.append(clientMappingProps.getProperty(sourceKey, sourceKey)).append(delimiter);
        }
        // Overwrites the trailing delimiter with a newline so the line has no empty last field.
        line.setCharAt(line.length() - 1, '\n');
        out.write(line.toString());
        line.setLength(0);
        int rowCount = 0;
        while (iterator.hasNext()) {
            ResponseEntity  responseEntity = iterator.next();
            final HashSet resultsSet = responseEntity.getResults();
            // Each batch carries its own key list, so column positions are looked up per batch
            // rather than once.
            final ArrayList currentResultsKeys = responseEntity.getResultsKey();
            if (resultsSet.size() > 0) {
                for (final ArrayList<Object> result : (HashSet<ArrayList<Object>>) resultsSet) {
                    for (String sourceKey : sourceKeys) {
                        // Looks up the mapped name: with mapping a=colA and batch keys [id,colA],
                        // key a reads index 1 of each row.
                        int column = currentResultsKeys.indexOf(clientMappingProps.getProperty(sourceKey, sourceKey));
                        // A key missing from this batch writes an empty cell so the columns stay
                        // aligned with the header.
                        if (column == -1) {
                            line.append(delimiter);
                            continue;
                        }

                        line.append(escapeField(result.get(column), clientMappingProps.getProperty(sourceKey, sourceKey), delimiter)).append(delimiter);
                    }
                    //remove the last delimiter, replace with a newline
                    line.setCharAt(line.length() - 1, '\n');
                    out.write(line.toString());
                    rowCount++;
                    line.setLength(0);
                }
            }

        }
        out.close();
        log.info("Wrote " + rowCount + " rows to " + outputFilePath);
        // useFtp matches "true" in any case; the upload comes after close so the whole file is on
        // disk.
        if (adapterProps.get("useFtp") != null && "true".equalsIgnoreCase(adapterProps.get("useFtp"))) {
            // upload to ftp
            log.info("Uploading to FTP server..");
            if (uploadFile(fileNameWithDate, outputFilePath)) {
                outputFile.delete();
            }
        }

    }

    /**
     * Returns true only when the upload call returned true; a refused login returns false without
     * an error log, and any exception is logged and returns false.
     */
    private boolean uploadFile(final String fileName, final String outputFilePath) {
        final String ftpUploadDirectory = adapterProps.get(FTP_FILE_LOCATION);

        final String user = adapterProps.get(FTP_USER_NAME);
        final String pwd = adapterProps.get(FTP_PASSWORD);

        final String ftpHost = adapterProps.get(FTP_SERVER_NAME);

        FTPClientUtil ftpClientUtil = new FTPClientUtil();
        boolean completed = false;
        String remoteFileName = ftpUploadDirectory + "/" + fileName;


        try {
            if (ftpClientUtil.connectAndLogin(ftpHost, pwd, user)) {
                log.info("Connected to " + ftpHost);
                ftpClientUtil.setPassiveMode(true);
                log.info("Uploading file...");
                ftpClientUtil.ascii();
                // upload file
                if (!ftpClientUtil.uploadFile(outputFilePath, remoteFileName)) {
                    log.error("Failed to upload " + fileName + " to: " + ftpHost);
                } else {
                    completed = true;
                }

                if (!completed) {
                    log.error("Failed to upload: " + remoteFileName);
                } else {
                    log.info("Completed uploading: " + remoteFileName);
                }

            }
        } catch (Exception e) {
            log.error("Failed to upload " + fileName + " to: " + ftpHost, e);
        } finally {
            // Runs after success, failure or exception; logout or disconnect errors are logged and
            // don't change the result.
            if (ftpClientUtil != null && ftpClientUtil.isConnected()) {
                try {
                    ftpClientUtil.logout();
                    ftpClientUtil.disconnect();
                } catch (IOException e) {
                    log.error("Unable to close FTP connection to" + ftpHost, e);
                }
            }
        }
        return completed;
    }


    /**
     * Starting from an empty Properties means that if loading throws, every lookup falls back to
     * the raw key.
     */
    private void loadMappingProps(String loc) {
        clientMappingProps = new Properties();
        try {
            clientMappingProps = PropertiesUtil.loadProperties(loc);
        } catch (IOException e) {
            log.error("Client Mapping Properties file " + loc + " cannot be found in classpath!");
        }

    }


    public void setAdapterProps(final HashMap<String, String> inProperties) {
        this.adapterProps = inProperties;
    }

    public Map<String, String> getAdapterProps() {
        return adapterProps;
    }

    /**
     * The mapping file, output date mask and FTP keys are not checked here.
     */
    public boolean validateAdapter() {
        if (isEmpty(adapterProps.get(DELIMITER))) {
            return false;
        }
        if (isEmpty(adapterProps.get(FILE_NAME))) {
            return false;
        }
        if (isEmpty(adapterProps.get(FILE_EXTENSION))) {
            return false;
        }
        if (isEmpty(adapterProps.get(FILE_SUFFIX_DATE_MASK))) {
            return false;
        }
        return !isEmpty(adapterProps.get(LOCAL_FILE_LOCATION));
    }

    private static boolean isEmpty(String name) {
        return null == name || 0 == name.length();
    }

    /**
     * Null becomes empty; otherwise the trimmed text loses marker values, has newlines and
     * delimiters turned into spaces, and in date columns is reformatted.
     */
    private String escapeField(final Object body, String fieldName, String delimiter) {
        boolean date = false;
        // A column counts as a date when its mapped name ends in "date" in any letter case, for
        // example "StartDate".
        if (fieldName.trim().toLowerCase().endsWith("date")) {
            date = true;
        }
        String b = "";

        if (null != body) {
            b = body.toString().trim();
            if (b.equalsIgnoreCase(MaxLong) || b.equalsIgnoreCase(MinLong) || b.equalsIgnoreCase(MaxDouble) || b.equalsIgnoreCase(MaxInteger)){
                b = "";
            }
            if (b.contains("\n")) {
                b = b.replaceAll("\n", " ");
            }
            // Replaced rather than quoted, so "a,b" with delimiter "," becomes "a b" and never
            // splits into two cells.
            if (b.contains(delimiter)) {
                b = b.replace(delimiter, " ");
            }
            // Parsed as epoch milliseconds and printed in GMT with outDate; empty and "UNKNOWN"
            // pass through unchanged.
            if (date && !"".equals(b) && !"UNKNOWN".equals(b)) {
                try{
                    b = outDate.format(new Date(Long.parseLong(b)));
                }catch (NumberFormatException er){
                    // Non-numeric text is logged and written as the cleaned string, so one bad
                    // value doesn't stop the export.
                    log.error("Error converting to date,field:"+fieldName+" value:"+body);
                }
            }
        }
        return b;
    }

}
