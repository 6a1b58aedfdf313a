/*
 * The management interface of PropertyConfig, matched by standard MBean naming. Getter and setter
 * pairs expose six read-write attributes, and extractData is exposed as an operation.
 */
package pb.dataExtractor;

public interface PropertyConfigMBean {
	public String getBusiness();
	public void setBusiness(String business);
	public String getCacheRegion();
	public void setCacheRegion(String cacheRegion);
	public String getCobDate();
	public void setCobDate(String cobDate);
	public String getJobName();
	public void setJobName(String jobName);
	public String getOutputPath();
	public void setOutputPath(String outputPath);
	public String extractData();
	public String getPropsPath();
	public void setPropsPath(String propsPath);
	
}
