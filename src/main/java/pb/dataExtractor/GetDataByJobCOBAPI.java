/*
 * Exports the rows of one valuation job on one valid date from a cache region to a CSV file.
 * extractData builds the template path, and generateRequestEntity reads the cache definition XML
 * through getCacheDefinitionProps. That fills the field lists and the request criteria. The
 * request goes to RVPersistenceHelper's service, and write2File writes the response, with headers
 * from getDisplayNames and cells cleaned by escapeField. requestEntity, objFields and fieldTypeAll
 * belong to the instance and only grow, so a second extractData call on the same object appends
 * the fields again. The static outDate is set in extractData before escapeField uses it.
 */
package pb.dataExtractor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import pb.cacheDefinition.CacheDefinition;
import pb.cacheDefinition.PBFieldType;
import pb.client.exception.RVClientException;
import pb.db.types.DisplayName;
import pb.db.util.RVPersistenceHelper;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class GetDataByJobCOBAPI
{
	// sentinel values rendered as empty fields in the output
	private static final String MaxDouble = String.valueOf(Double.MAX_VALUE);
	/**
	 * The casts to double make these render as "2.147483647E9" and "9.223372036854775807E18",
	 * while MinLong stays an integer string. escapeField compares cell text against these forms.
	 */
	private static final String MaxInteger = String.valueOf((double) Integer.MAX_VALUE);
	private static final String MaxLong = String.valueOf((double) Long.MAX_VALUE);
	private static final String MinLong = String.valueOf(Long.MIN_VALUE);
	/**
	 * Static and shared by all instances; null until some extractData call sets it.
	 */
	private static SimpleDateFormat outDate = null;

	private String busName;
	private String cacheRegion;
	private String validDt;
	private String jobName;
	private String propsPath;
	private String outputPath;
	private Properties mapProps;

	private RequestEntity requestEntity = new RequestEntity();
	/**
	 * Parallel lists: position i of fieldTypeAll holds the type of the field named at position i
	 * of objFields.
	 */
	private ArrayList<String> objFields = new ArrayList<String>();
	private ArrayList<String> fieldTypeAll = new ArrayList<String>();

	public GetDataByJobCOBAPI(String busName, String cacheRegion, String validDt, String jobName, String propsPath,
			String outputPath)
	{
		this.busName = busName;
		this.cacheRegion = cacheRegion;
		this.validDt = validDt;
		this.jobName = jobName;
		this.propsPath = propsPath;
		this.outputPath = outputPath;

	}

	public GetDataByJobCOBAPI()
	{}

	public void extractData()
	{
		long startTime = System.currentTimeMillis();
		String tradeDefFile = getTradeDefFilePath(busName);
		printLog(busName + " " + cacheRegion + " " + validDt + " " + jobName + " " + tradeDefFile);
		Map<String, List<String>> criteria = new HashMap<String, List<String>>();
		// Criterion keys are matched against the text after the colon in each configured field
		// name, so the definition must contain fields ending in these names.
		criteria.put("ValuationJobName", new ArrayList<String>(Arrays.asList(jobName)));
		criteria.put("ValidD", new ArrayList<String>(Arrays.asList(validDt)));
		outDate = new SimpleDateFormat("yyyyMMdd", new Locale("en", "US"));

		
			// Any failure is printed and swallowed, so the caller can't tell that no file was
			// written.
			try
			{
				generateRequestEntity(criteria, tradeDefFile);
				printLog("Making DB Call.......");
				long dbStartTime = System.currentTimeMillis();
				ResponseEntity responseEntity = RVPersistenceHelper.getRVService().getRegionData(requestEntity,
						validDt, busName, objFields,
						fieldTypeAll);
				printLog("Time taken to get Response from DB - " + (System.currentTimeMillis() - dbStartTime));
				long writeStartTime = System.currentTimeMillis();
				write2File(responseEntity);
				printLog("Time taken to write to file - " + (System.currentTimeMillis() - writeStartTime));
				printLog("Total Time taken - " + (System.currentTimeMillis() - startTime));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		

	}

	/**
	 * With propsPath "/p", "PC_EQ" gives "/p/PC_EQ/PC_EQ.TradeAggCacheDef.xml" and any other name
	 * gives "/p/Common/TradeAggCacheDef.xml".
	 */
	private String getTradeDefFilePath(String busName)
	{
		String tradeDefFile = null;
		StringBuffer templateName = new StringBuffer();
		templateName.append(propsPath);
		if(busName.startsWith("PC_"))
		{
			templateName.append("/").append(busName).append("/").append(busName).append(".TradeAggCacheDef.xml");
		}
		else
			templateName.append("/Common/TradeAggCacheDef.xml");
		tradeDefFile = templateName.toString();

		return tradeDefFile;
	}

	private void generateRequestEntity(Map<String, List<String>> criteria, String clientCacheDef)
	{
		String username = null;

		// username is always null at this point, so request id and portfolio name are always
		// user@host.
		if (null == username)
		{
			username = System.getProperty("user.name");
			try
			{
				username = username + "@" + InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException ukh)
			{
				throw new RVClientException("SERVER_OPERATION_ERROR", "Unknown Host using " + username, ukh);
			}
		}
		printLog(System.getProperty("user.name"));
		this.requestEntity.setRequestId(username);

		this.requestEntity.setPortfolioName(username);
		this.requestEntity.setRequestType("REPLINE");
		this.requestEntity.setPortfolioGroupRegion(this.cacheRegion);

		QueryEntity query = new QueryEntity();

		query.setQueryType(0);

		// getCacheDefinitionProps returns null on any failure, so an unreadable definition
		// surfaces as a NullPointerException on the next line.
		Properties props = getCacheDefinitionProps(clientCacheDef);

		// The list ends in a comma, but split drops trailing empty strings, so no empty field name
		// appears.
		String[] splits = (props.getProperty("objFields")).split(",");

		ArrayList<String> objFieldList = new ArrayList<String>(Arrays.asList(splits));

		HashSet<String> requestFieldIdSet = new HashSet<String>();
		HashMap<String, String> displayNameMap = new HashMap<String, String>();

		for (String objField : objFieldList)
		{
			String objFieldSplitArray[] = objField.split(":");
			requestFieldIdSet.add(objField);
			this.objFields.add(objField);

			this.fieldTypeAll.add(props.getProperty(objField));

			// Each field name needs a colon, or index 1 is out of bounds. If two fields share the
			// part after the first colon, the later one wins.
			displayNameMap.put(objFieldSplitArray[1], objField);

		}

		query.setFieldIdSet(requestFieldIdSet);

		CriteriaGroupEntity criteriaGroupEntities = new CriteriaGroupEntity();
		criteriaGroupEntities.setCriteriaSetType(0);

		HashSet<CriteriaEntity> criteriaEntities = new HashSet<CriteriaEntity>();

		// Each criterion must match a configured field or the request fails with
		// CLIENT_CONFIGURATION_ERROR. Duplicate values collapse in the HashSet.
		for (String fieldName : criteria.keySet())
		{
			CriteriaEntity criteriaEntity = new CriteriaEntity();
			String key = displayNameMap.get(fieldName);
			if (key != null && key.indexOf(":") != -1)
			{
				String[] entityAndField = key.split("\\:");
				criteriaEntity.setEntityName(entityAndField[0]);
				criteriaEntity.setFieldName(entityAndField[1]);
				criteriaEntity.setOperator(0);

				HashSet<String> criteriaValues = new HashSet<String>();

				for (String value : criteria.get(fieldName))
				{
					criteriaValues.add(value);
				}

				criteriaEntity.setFieldValueSet(criteriaValues);
				criteriaEntities.add(criteriaEntity);
				criteriaGroupEntities.setCriteriaSet(criteriaEntities);
			}
			else
			{
				printLog(key);
				throw new RVClientException("CLIENT_CONFIGURATION_ERROR", "Incorrect Criteria: " + fieldName);
			}
		}
		query.setCriteriaGroup(criteriaGroupEntities);
		this.requestEntity.setQuery(query);
	}

	/**
	 * Maps each field name to its type and adds "objFields", the names joined with a trailing
	 * comma. Fields "A:x" and "B:y" give "A:x,B:y,". External entities and DTDs are switched off
	 * on the reader. Returns null if anything fails.
	 */
	private static Properties getCacheDefinitionProps(String filePath)
	{
		CacheDefinition cacheDef = null;
		try
		{
			JAXBContext jaxbcontext = JAXBContext.newInstance("pb.cacheDefinition");

			Unmarshaller jaxbUnmarshaller = jaxbcontext.createUnmarshaller();

			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader src = xmlInputFactory.createXMLStreamReader(new FileInputStream(filePath));
			JAXBElement rootElement = jaxbUnmarshaller.unmarshal(src, CacheDefinition.class);
			cacheDef = ((CacheDefinition) rootElement.getValue());

			Properties props = new Properties();
			StringBuffer sbObjFields = new StringBuffer();
			List<PBFieldType> fields = cacheDef.getCacheFields().getPBField();
			for (PBFieldType field : fields)
			{
				sbObjFields.append(field.getName()).append(",");
				props.setProperty(field.getName(), field.getType());
			}
			props.setProperty("objFields", sbObjFields.toString());

			return props;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private void write2File(ResponseEntity responseEntity)
	{
		try
		{
			HashSet<ArrayList> rows = responseEntity.getResults();

			if (rows == null || rows.size() == 0)
			{
				printLog("******** No records exist in DB *************");
				return;
			}

			Map<String, String> displayNameMap = getDisplayNames();

			// A name made of the job name and the current epoch milliseconds, so repeated runs
			// don't overwrite each other.
			String outputFileName = this.outputPath + "/" + this.jobName + System.currentTimeMillis() + ".csv";

			File fileOut = new File(outputFileName);
			FileWriter fw = new FileWriter(fileOut);

			BufferedWriter bw = new BufferedWriter(fw);

			String delim = ",";

			StringBuilder sb = new StringBuilder();
			ArrayList<String> keySet = responseEntity.getResultsKey();

			// Header cells are "dimensionGroup:displayName"; a key with no display name is written
			// as "null".
			for (String key : keySet)
			{
				sb.append(displayNameMap.get(key) + delim);
			}
			// Turns the last delimiter into a newline. An empty key list leaves nothing to
			// overwrite, and the resulting exception is caught below.
			sb.setCharAt(sb.length() - 1, '\n');
			bw.write(sb.toString());

			sb.setLength(0);

			int countRows = 0;
			if (rows.size() > 0)
			{
				for (ArrayList row : rows)
				{
					for (String key : keySet)
					{
						// indexOf returns the first match, so the index is always found; with
						// duplicate keys, both columns show the first one's value.
						int index = keySet.indexOf(key);
						if (index == -1)
						{
							sb.append(delim);
						}
						else
						{
							sb.append(escapeField(row.get(index), key) + delim);
						}

					}

					sb.setCharAt(sb.length() - 1, '\n');
					bw.write(sb.toString());

					countRows++;
					sb.setLength(0);
				}
			}

			bw.close();

			printLog("Wrote " + countRows + " rows to " + outputFileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sentinel values become empty. Newlines and commas become spaces so a cell can't break the
	 * CSV layout. In a column whose key ends with "date", any case, a value other than empty or
	 * "UNKNOWN" is read as epoch milliseconds and written as yyyyMMdd. A non-numeric value is kept
	 * as it was and logged.
	 */
	private String escapeField(Object field, String originalCol)
	{
		String returnStr = "";
		boolean bDate = false;

		if (originalCol.trim().toLowerCase().endsWith("date"))
		{
			bDate = true;
		}

		if (null != field)
		{
			returnStr = field.toString().trim();
			if ((returnStr.equalsIgnoreCase(MaxLong)) || (returnStr.equalsIgnoreCase(MinLong))
					|| (returnStr.equalsIgnoreCase(MaxDouble)) || returnStr.equalsIgnoreCase(MaxInteger))
			{
				returnStr = "";
			}

			if (returnStr.contains("\n"))
			{
				returnStr = returnStr.replaceAll("\n", " ");
			}

			if (returnStr.contains(","))
			{
				returnStr = returnStr.replaceAll(",", " ");
			}

			if ((bDate) && (!"".equals(returnStr)) && (!"UNKNOWN".equals(returnStr)))
			{
				try
				{
					returnStr = outDate.format(new Date(Long.parseLong(returnStr)));
				}
				catch (NumberFormatException ne)
				{
					printLog("Error converting to date,field:" + originalCol + " value:" + field);
				}
			}
		}
		else
		{
			returnStr = "";
		}
		return returnStr;
	}

	/**
	 * Keys are "entity:field", matching the result keys; values are "dimensionGroup:displayName".
	 * An empty or null service answer gives an empty map.
	 */
	private Map<String, String> getDisplayNames()
	{
		printLog("Getting Display Names...");
		Map<String, String> displayNameMap = new HashMap<String, String>();
		List<DisplayName> displayNames = RVPersistenceHelper.getRVService().getDisplayNames();
		if ((displayNames == null) || (displayNames.isEmpty()))
		{
		}
		else
		{
			for (DisplayName dn : displayNames)
			{
				displayNameMap.put(dn.getEntityName() + ":" + dn.getFieldName(),
						dn.getDimensionGrp() + ":" + dn.getDisplayName());
			}
		}
		printLog("Got Display Names..." + displayNameMap.size());
		return displayNameMap;
	}

	/**
	 * Prints every result row field by field to standard output, with a separator line between
	 * rows.
	 */
	private void printResults(ResponseEntity responseEntity)
	{
		HashSet<ArrayList> results = responseEntity.getResults();
		if (results.size() > 0)
		{
			ArrayList<String> keySet = responseEntity.getResultsKey();
			for (ArrayList resultList : results)
			{
				for (String key : keySet)
				{
					int index = keySet.indexOf(key);
					System.out.println("Field Name [" + key + "] : Val [" + resultList.get(index) + "]");
				}
				System.out.println("----------------------------------------------------");
			}
		}
		printLog("Data returned from db. size=" + results.size());
	}

	public void printLog(String msg)
	{
		System.out.println(msg);
	}
}
