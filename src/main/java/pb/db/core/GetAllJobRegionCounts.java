/*
 * Looks up per-business, per-job, per-region counts for one valuation date through a stored
 * procedure, and mails them as an HTML report. The constructor declares a DATE input and a cursor
 * output, then compiles. exec parses an MM/dd/yyyy string and returns the list that the cursor
 * extractor builds, or null when execute returns null. main picks the date from the COBDATE system
 * property, then the first argument, then today. It groups the rows into sorted nested maps,
 * renders table rows only for regions whose name contains TRADE, and sends the mail. isError is a
 * standalone check over one job's region counts.
 */
package pb.db.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

import pb.db.types.JobRgnCountEntity;
import pb.db.util.RVPersistenceHelper;
import pb.utils.GlobalProperties;
import pb.utils.MailUtil;

public class GetAllJobRegionCounts extends StoredProcedure {
    static Logger log = Logger.getLogger(GetAllJobRegionCounts.class.getName());

    private static final String PROC_NAME = "GEMFIRE_RECON_PKG.getAllJobRegionCounts";
    private static final String VALUATION_DATE_PARAM = "p_valuation_date";
    private static final String COUNT_OUT_PARAM = "p_result";

    public GetAllJobRegionCounts(JdbcTemplate jdbcTemplate) {
        super();
        setSql(PROC_NAME);
        setJdbcTemplate(jdbcTemplate);

        // Spring binds declared parameters by position in declaration order, so this DATE input
        // must stay ahead of the cursor output to match the procedure's argument list.
        declareParameter(new SqlParameter(VALUATION_DATE_PARAM, Types.DATE));

        // The extractor drains the whole cursor into one list, and execute returns that list in
        // its output map under p_result. JDBC column labels are matched case-insensitively, so the
        // mixed-case names below still resolve.
        declareParameter(new SqlOutParameter(COUNT_OUT_PARAM, OracleTypes.CURSOR, new ResultSetExtractor() {
            @Override
            public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<JobRgnCountEntity> entities = new ArrayList<JobRgnCountEntity>();

                while (rs.next()) {
                    // getLong returns 0 for a SQL NULL count, so a missing count shows as 0 and
                    // not as null.
                    JobRgnCountEntity entity = new JobRgnCountEntity()
                            .setBusinessName(rs.getString("business_name"))
                            .setJobName(rs.getString("Job_Name"))
                            .setRegionName(rs.getString("Region_name"))
                            .setCount(rs.getLong("Count"));
                    entities.add(entity);
                }

                return entities;
            }
        }));

        // compile fixes the call string from the parameters declared so far. Spring rejects any
        // declareParameter call made after this point.
        super.compile();
    }

    public List<JobRgnCountEntity> exec(String validD) {
        List<JobRgnCountEntity> res = null;
        Date runDate = null;

        // SimpleDateFormat is lenient by default, so an out-of-range value such as month 13 rolls
        // into the next year instead of failing. A new instance on each call means concurrent
        // callers never share this formatter.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            runDate = format.parse(validD);
        } catch (ParseException e) {
            e.printStackTrace();
            // Turns the checked ParseException into an unchecked exception that carries the bad
            // input. A null string fails inside parse before this catch is reached.
            throw new IllegalArgumentException("Valuation date not in MM/dd/yyyy: " + validD, e);
        }

        Map inParams = new HashMap();
        inParams.put(VALUATION_DATE_PARAM, runDate);

        // The output map is keyed by the declared output parameter names.
        Map<String, Object> out = execute(inParams);
        if (out != null) {
            // This unchecked cast holds because the extractor above always returns an ArrayList of
            // JobRgnCountEntity.
            res = (List<JobRgnCountEntity>) out.get(COUNT_OUT_PARAM);
        }

        return res;
    }


    public static void main(String[] args) {
        String[] EMAILHTML = {
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"><HTML><HEAD><TITLE>RV JOB STATUS REPORT for ",
                "</TITLE></HEAD>" +
                        "<BODY bgcolor='#FFFFFF'>" +
                        "\t<TABLE><TR><TD>" +
                        "\t<TABLE bordercolor = '#003399' cellspacing=0 cellpadding=0 border = 1 bgcolor = '#99CCFF' width = '100%' ALIGN=CENTER><TR><TD COLSPAN=3 ALIGN=CENTER>" +
                        "<font size=2 face='Arial, Helvetica, sans-serif'><B> RV JOB STATUS REPORT </font></TD></TR>" +
                        "<TR><TD ALIGN=CENTER COLSPAN = 3 BGCOLOR = '#FFFFCC'><font size=2 face='Arial, Helvetica,sans-serif'><B>Report Generated: ",
                "</B></FONT></TD> </TR> " +
                        "<TR> <TD COLSPAN = 3 ALIGN=LEFT BGCOLOR = '#FFFFCC' ><font size=2 face='Arial, Helvetica,sans-serif'><B>Trade Date: ",
                "</B></FONT></TD><TD></TR>" +

                        "<TR><TD ALIGN='CENTER' BGCOLOR='#99CCFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'><B>BUSINESS</B></FONT></TD><TD " +
                        "ALIGN='CENTER' BGCOLOR='#99CCFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'><B>JOBNAME</B></FONT></TD><TD ALIGN='CENTER' " +
                        "BGCOLOR='#99CCFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'><B>TRADE COUNT</B></FONT></TD></TR>"


        };

        String[] JOBHTML = {
                "<TR><TD ROWSPAN=",
                " ALIGN='CENTER' BGCOLOR='#FFFFFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'>",//business
                "</FONT></TD>",
                "<TD ALIGN='LEFT' BGCOLOR='#FFFFFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'>",//jobname
                "<TR>",
                "</TR>",
                "<TD ALIGN='RIGHT' BGCOLOR='#FFFFFF'><font size = 2 color='#000000' face='Arial, Helvetica, sans-serif'>" //count

        };

        String[] FOOTER = {
                "<TD COLSPAN = 3><CENTER><P><font size = 2  color='#000000' face='Arial, Helvetica, sans-serif'><B>End of Report</B></FONT></P></CENTER></TD></TR></TABLE></TD></TR><TR></BODY></HTML>"
        };


        // The procedure comes from the application context by bean name, so it arrives with its
        // JdbcTemplate already wired.
        GetAllJobRegionCounts proc = (GetAllJobRegionCounts) RVPersistenceHelper.getAppContext().getBean("getAllJobRegionCounts");
        System.out.println(args);
        String cobDate = null;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

        // Precedence is the COBDATE system property, then args[0], then today. Today is formatted
        // with the same MM/dd/yyyy pattern so that exec can parse it back.
        cobDate = System.getProperty("COBDATE");
        if (cobDate == null) {
            if (args.length == 0)
                cobDate = format.format(cal.getTime());
            else
                cobDate = args[0];
        }
        System.out.println("EXEC SP FOR " + cobDate);
        List<JobRgnCountEntity> list = proc.exec(cobDate);
        System.out.println("DONE EXEC SP FOR " + cobDate);
        // business -> job -> region -> count
        TreeMap<String, TreeMap<String, TreeMap<String, Long>>> bizJobRgnCountMap = new TreeMap<String, TreeMap<String, TreeMap<String, Long>>>();


        // Each row is placed at business, then job, then region. The TreeMaps keep each level in
        // ascending key order. A repeated business, job and region triple keeps only the last
        // count seen.
        for (JobRgnCountEntity jr : list) {
            TreeMap<String, TreeMap<String, Long>> jobCounts = bizJobRgnCountMap.get(jr.getBusinessName());
            if (jobCounts == null) {
                jobCounts = new TreeMap<String, TreeMap<String, Long>>();
            }
            TreeMap<String, Long> regionCounts = jobCounts.get(jr.getJobName());
            if (regionCounts == null) {
                regionCounts = new TreeMap<String, Long>();
            }

            regionCounts.put(jr.getRegionName(), jr.getCount());

            // The put calls are needed for maps created just above, which are not yet attached.
            // For maps that already exist they only re-store the same reference.
            jobCounts.put(jr.getJobName(), regionCounts);
            bizJobRgnCountMap.put(jr.getBusinessName(), jobCounts);
        }


        // The header strings are interleaved with the date string twice, once in the title and
        // once in the Trade Date cell. Between them goes the generation time from Date.toString.
        StringBuffer html = new StringBuffer();
        html.append(EMAILHTML[0]);
        html.append(cobDate);
        html.append(EMAILHTML[1]);
        html.append(cal.getTime().toString());
        html.append(EMAILHTML[2]);
        html.append(cobDate);
        html.append(EMAILHTML[3]);
        for (Map.Entry<String, TreeMap<String, TreeMap<String, Long>>> pairs : bizJobRgnCountMap.entrySet()) {
            // ROWSPAN is the number of jobs plus one for the business row. For example, three jobs
            // give ROWSPAN=4, whatever number of region rows actually follows.
            int rowSpan = pairs.getValue().size() + 1;
            html.append(JOBHTML[0]).
                    append(rowSpan).
                    append(JOBHTML[1]).
                    append(pairs.getKey()).
                    append(JOBHTML[2]).
                    append(JOBHTML[5]);
            TreeMap<String, TreeMap<String, Long>> currentBizMap = pairs.getValue();
            Set<Map.Entry<String, TreeMap<String, Long>>> entries = currentBizMap.entrySet();
            for (Map.Entry<String, TreeMap<String, Long>> jobEntry : entries) {
                String jobName = jobEntry.getKey();
                Set<Map.Entry<String, Long>> eachEntry = jobEntry.getValue().entrySet();

                for (Map.Entry<String, Long> region : eachEntry) {
                    // The match is case-sensitive. Only region names containing the substring
                    // TRADE emit a row holding the job name and that region's count. A job with no
                    // such region writes only the closing tag below.
                    if (region.getKey().contains("TRADE")) {
                        html.append(JOBHTML[4]).
                                append(JOBHTML[3]).
                                append(jobName).
                                append(JOBHTML[2]).
                                append(JOBHTML[6]).
                                append(region.getValue()).
                                append(JOBHTML[2]).
                                append(JOBHTML[5]);
                    }
                }
                html.append(JOBHTML[5]);
            }

            html.append(JOBHTML[5]);

        }
        html.append(FOOTER[0]);

        // With APP.ENV unset, the subject becomes "DEV RV JOB STATUS REPORT  - " followed by the
        // date. It has two spaces before the dash because the prefix already ends in one.
        String appEnv = GlobalProperties.getProperty("APP.ENV", "DEV");
        String filePrefix = appEnv + " RV JOB STATUS REPORT ";
        String subject = filePrefix + " - " + cobDate;
        MailUtil.getInstance().sendMailHtml(subject, html.toString());
        System.out.println("EMAIL SENT - DONE");
    }


    /**
     * Sums the region counts and reports true when the sum does not divide evenly by the number of
     * regions. For example, 4, 4 and 5 sum to 13, and 13 % 3 = 1 gives true, while 2 and 4 sum to
     * 6, and 6 % 2 = 0 gives false. An empty map throws ArithmeticException from the modulo by
     * zero, and a null count fails on unboxing.
     */
    public static boolean isError(TreeMap<String, Long> rgnCounts) {
        long totCount = 0;

        for (Map.Entry<String, Long> entry : rgnCounts.entrySet()) {
            totCount += entry.getValue();
        }

        return (totCount % rgnCounts.size() != 0);
    }
}
