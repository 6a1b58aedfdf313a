/*
 * The JMX-managed bean that holds the extraction parameters, starting from fixed defaults set by
 * load. Clients can change them through the setters and then invoke extractData. That call builds
 * a new GetDataByJobCOBAPI from the current values and runs it on the calling thread.
 */
package pb.dataExtractor;

public class PropertyConfig
		implements PropertyConfigMBean
{
	private String business;
	private String cacheRegion;
	private String cobDate;
	private String jobName;
	private String outputPath;
	private String propsPath;

	public PropertyConfig()
	{
		load();
	}

	private void load()
	{

		business = "FLOW";
		cacheRegion = "/RV/TradeAggFlow";
		// Epoch milliseconds as text, sent as the ValidD criterion value.
		cobDate = "1266364740000";
		jobName = "MarsNyFlowCds";
		propsPath = "/opt/rvServices/current/props";
		outputPath = "/tmp";
	}

	/**
	 * Returns "Extract Completed" even when the extraction failed, because GetDataByJobCOBAPI
	 * prints and swallows its errors.
	 */
	public String extractData()
	{
		GetDataByJobCOBAPI api = new GetDataByJobCOBAPI(business, cacheRegion, cobDate, jobName,propsPath, outputPath);
		api.extractData();
		return "Extract Completed";
	}

	public String getBusiness()
	{
		return business;
	}

	public void setBusiness(String business)
	{
		this.business = business;
	}

	public String getCacheRegion()
	{
		return cacheRegion;
	}

	public void setCacheRegion(String cacheRegion)
	{
		this.cacheRegion = cacheRegion;
	}

	public String getCobDate()
	{
		return cobDate;
	}

	public void setCobDate(String cobDate)
	{
		this.cobDate = cobDate;
	}

	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}

	public String getPropsPath()
	{
		return propsPath;
	}

	public void setPropsPath(String propsPath)
	{
		this.propsPath = propsPath;
	}

}
