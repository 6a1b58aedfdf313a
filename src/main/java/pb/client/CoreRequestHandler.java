/*
 * Turns portfolio query requests, either unmarshalled from request XML or built from criteria
 * maps, into request entities, checks them against field and key definitions held in the cache,
 * and sends them as command tasks to a cache server. parseEndpoints has to run first, because it
 * sets the host, port and region that every execution and validation call builds its region name
 * and endpoint from. generateRequestEntity(Request, String) installs the instance's data adapter
 * and loads per-mapping-key field mappings into static maps, which createRequestEntity and field
 * translation then read. Command clients and the fetched field and key lists are cached in static
 * maps keyed by mapping key, so all instances share them across calls. processExtractData hands
 * results to the installed adapter.
 */
package pb.client;

import com.citi.rds.model.EntityRegisterHelper;
import com.gemstone.gemfire.addon.command.CommandClient;
import com.gemstone.gemfire.addon.command.CommandException;
import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.addon.command.CommandResultsListener;
import com.gemstone.gemfire.addon.command.RVCommandClient;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import pb.client.adapter.AdapterFactory;
import pb.client.adapter.IDataAdapter;
import pb.client.exception.RVClientException;
import pb.entities.ClientRequestEntity;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.DataAdapterEntity;
import pb.entities.PortfolioEntity;
import pb.entities.PortfolioGroupEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;
import pb.messages.ContextEntity;
import pb.messages.QueryEntity;
import pb.messages.Request;
import pb.tasks.RVCmdExecutorTask;
import pb.tasks.RVSerialCmdExecutorTask;
import pb.utils.PropertiesUtil;

/**
 * <p>
 * Provide core functionality for handling portfolio queries
 * </p>
 * 
 * 
 */
public class CoreRequestHandler  {

	static Logger log = Logger.getLogger(CoreRequestHandler.class.getName());

	/**
	 * Installed by generateRequestEntity(Request, String) only after the adapter passes
	 * validation; processExtractData reads it back through getReportAdapter.
	 */
	private IDataAdapter adapter = null;

 
	 /**
	  * Per mapping key, the loaded mapping file with keys and values swapped; lookups use
	  * getProperty(name, name), so a name with no entry passes through unchanged.
	  */
	 protected static Map<String, Properties> reverseClientMappingPropsMap = new HashMap<String, Properties>();
	 /**
	  * Per mapping key, the mapping file as loaded; within this class it is read only to tell
	  * whether that key was already loaded.
	  */
	 protected static Map<String, Properties> clientMappingPropsMap = new HashMap<String, Properties>();
		
	/**
	 * Shared by all instances; createRequestEntity builds it once as user name "@" host name and
	 * reuses it afterwards.
	 */
	static String portFolioName = null;
	final static int MAXTRADECOUNT = 10000;
	/**
	 * Both command class names are also in the static registration list, so they are loaded and
	 * instantiated before any command runs.
	 */
	final static String COMMAND_CLASS = "pb.tasks.RVCmdExecutorTask";
	final static String SERIAL_COMMAND_CLASS = "pb.tasks.RVSerialCmdExecutorTask";
	
	/**
	 * Volatile because the results listener sets it on another thread while executeAsyncPortfolio
	 * polls it.
	 */
	volatile boolean msgReceived = false;
	/**
	 * Last response; written by both execute methods and by the async listener, and returned by
	 * them.
	 */
	ResponseEntity responseEntity = null;
	/**
	 * Instance request filled by createRequestEntity and read by processExtractData for its field
	 * ids; generateRequestEntity(Request, String) builds a separate local entity and leaves this
	 * one alone.
	 */
	ClientRequestEntity requestEntity = new ClientRequestEntity();
	// Cache server endpoint, filled in by parseEndpoints
	String hostName;
	/**
	 * Kept as text because it is only concatenated into endpoint strings.
	 */
	String portNo;
	/**
	 * Region path with its leading slash, e.g. "/PB", to which "/command" and "/DEFINITION" are
	 * appended.
	 */
	String cacheRegion;
	
	static {
		// Runs once when the class loads; any failure, such as a missing class or one without a
		// public no-arg constructor, is turned into RVClientException, which surfaces as an
		// initialization error of this class.
		try {
			//register entity Classes
			EntityRegisterHelper registerHelper = new EntityRegisterHelper();
			// Class ids are registered before the listed classes are loaded and instantiated.
			registerHelper.registerClassIds();
			String[] entityClasses = {
 					"pb.entities.ContextEntity",
					"pb.entities.CriteriaEntity",
					"pb.entities.CriteriaGroupEntity",
					"pb.entities.DataAdapterEntity",
					"pb.entities.EntitlementEntity",
					"pb.entities.ExceptionEntity",
					"pb.entities.FieldEntity",
					"pb.entities.PortfolioEntity",
					"pb.entities.PortfolioGroupEntity",
					"pb.entities.QueryEntity",
					"pb.entities.ClientRequestEntity",
					"pb.entities.RequestEntity",
					"pb.entities.ResponseEntity",
					"pb.entities.AggregatedEntity",
					"pb.entities.RunDetailEntity",
					"com.gemstone.gemfire.addon.command.RegionDestroyTask",
					"com.gemstone.gemfire.addon.command.RegionCreateTask",
					"pb.tasks.MatchQueryTask",
					COMMAND_CLASS,SERIAL_COMMAND_CLASS,
					"pb.tasks.PBRegionIndexLoaderTask",
					 "com.gemstone.gemfire.addon.command.CommandResults"
				};
			
					for (int i = 0 ; i < entityClasses.length ;i++) {
						String clazz = entityClasses[i];
						// Loading and instantiating each class runs its static initializer and
						// no-arg constructor once; the instance is discarded.
						Class.forName(clazz).newInstance();
 					}
					  
		}catch (Exception e){
			throw new RVClientException("SERVER_OPERATION_ERROR", "Unable to register class");
		}
	}	
	protected void setReportAdapter(IDataAdapter adapter){
		this.adapter = adapter;
	}
	protected IDataAdapter getReportAdapter(){
		return this.adapter;
	}
	/**
	 * This handler asynchronously executes the query request AND block until
	 * response is received
	 * 
	 * @param clientRequestEntity
	 * @return
	 */
    protected synchronized ResponseEntity executeAsyncPortfolio(ClientRequestEntity clientRequestEntity){
    	// Both values are reset so that a flag or response left by an earlier call cannot end this
    	// call's wait early; synchronized allows one such call per instance at a time.
    	msgReceived =false;
    	responseEntity = null;
 
		// E.g. cacheRegion "/PB" with host "h1" and port "40404" gives region "/PB/command" and
		// endpoint "h1:40404".
		String regionName = cacheRegion+"/command";
		String endPoint   = hostName+":"+portNo;
		RequestEntity requestEntity = generateRequestEntity(clientRequestEntity);
		// A fresh UUID gives each async call its own command region name.
		String commandRegionName = UUID.randomUUID().toString();
		log.info("Region Name ["+regionName+"] EndPoint ["+endPoint+"] CommandRegion ["+commandRegionName+"]");
 		
		try {
			RVCommandClient commandClient = new RVCommandClient(regionName,commandRegionName,endPoint);
			// The inbox and listener are set up before execute, so results delivered later reach
			// the callback.
			commandClient.setInboxEnabled(true);
			commandClient.addCommandResultsListener(new CommandResultsListener(){
				@Override
				public void commandResultsReceived(CommandResults cr) {
					log.debug("AsyncQueryTask(CommandResultsListener.commandResultsReceived()");
					log.debug("---------------------------------------------------------------");
					log.debug(cr.getDataObject());
					// This later result is what the method returns, not the immediate result of
					// execute.
					responseEntity = cr.getDataObject();
					msgReceived = true;
				}
			});
			RVCmdExecutorTask task = new RVCmdExecutorTask();
			task.setRequestEntity(requestEntity);
			CommandResults cr = commandClient.execute(task);
					
			// The immediate result of execute is only logged here.
			ResponseEntity response = (ResponseEntity)(cr.getDataObject());
			log.info("Executed Request..");
			log.debug("Response Message will be of type: " + response);	
			log.info("Waiting for the Response..");
			// Blocking until response is received via asynch listener
			while (!msgReceived){
				// Polls every 500 ms; the loop ends only once the listener has set the flag.
				Thread.sleep(500);
			}
			log.info("Response Received..");
			msgReceived = true;
			// The async client is closed after each call, unlike the sync path, which keeps its
			// client in commandClientMap.
			commandClient.close();
			log.debug("Closing the cache and disconnecting..");

		}
		catch (Exception ex){
			// Every exception from setup, execution or the wait is wrapped as UNEXPECTED_ERROR.
			throw new RVClientException("UNEXPECTED_ERROR","an error has occured in executePortfolio", ex);
		}
		return responseEntity;
	}
   
    /**
	 * This handler syncrhonously executes the query request AND returns the
	 * response
	 * 
	 * @param clientRequestEntity
	 * @return
	 */
    protected synchronized ResponseEntity executeSyncPortfolio(ClientRequestEntity clientRequestEntity,String mappingKey){
    	// Unlike the async path, the response is taken directly from the result of execute and no
    	// listener is used.
    	responseEntity = null;
		String regionName = cacheRegion+"/command";
		String endPoint   = hostName+":"+portNo;
		RequestEntity requestEntity = this.generateRequestEntity(clientRequestEntity);
		// UUID text followed by the current nanoTime value.
		String commandRegionName = String.valueOf(UUID.randomUUID())+System.nanoTime();
		log.info("Region Name ["+regionName+"] EndPoint ["+endPoint+"] CommandRegion ["+commandRegionName+"]");
 		
		try {
			// One client per mapping key, created on first use and stored in the shared static
			// map; later calls for that key reuse it, so their new region name and endpoint are
			// not applied.
			if (commandClientMap.get(mappingKey) == null) {
				RVCommandClient commandClient = new RVCommandClient(regionName,commandRegionName,endPoint); 
				commandClientMap.put(mappingKey, commandClient);
			}
			RVSerialCmdExecutorTask task = new RVSerialCmdExecutorTask();
			task.setRequestEntity(requestEntity);
			CommandResults cr = commandClientMap.get(mappingKey).execute(task);
					
			responseEntity = cr.getDataObject();
			log.debug("Closing the cache and disconnecting..");

		}
		catch (Exception ex){
			throw new RVClientException("UNEXPECTED_ERROR","an error has occured in executePortfolio", ex);
		}
		return responseEntity;
	}
 
    /**
     * Logs the portfolio group stored under key "7" in region "/PB/PortfolioGroup" with all its
     * portfolios and criteria; it needs a cache that already exists in this process, since
     * getAnyInstance does not create one.
     */
    private void getAllPortfolioCriteria(String endPoint){
    	Cache cache  = CacheFactory.getAnyInstance();
		log.info("Cache Created");
		Region groupRegion = cache.getRegion("/PB/PortfolioGroup");
		log.info("Region captured from Cache");
		PortfolioGroupEntity portfolioGroupEntity =
		    (PortfolioGroupEntity)groupRegion.get("7");
		log.info("Group Name  : [" + portfolioGroupEntity.getGroupName() + "]");
		log.info("Group Type  : [" + portfolioGroupEntity.getGroupType() + "]");
		log.info("Group Owner : [" + portfolioGroupEntity.getOwner() + "]");
		for (PortfolioEntity portfolioEntity:portfolioGroupEntity.getPortfolioSet()){
			log.info("Portfolio Name   : [" + portfolioEntity.getPortfolioName() + "]");
			log.info("Portfolio ID     : [" + portfolioEntity.getPortfolioId() + "]");
			log.info("Portfolio Region : [" + portfolioEntity.getPortfolioRegion() + "]");
			CriteriaGroupEntity cge = portfolioEntity.getCriteriaGroup();
			log.info("CriteriaSet Type : [" + cge.getCriteriaSet() + "]");
			// The criteria set is cast to HashSet before iterating.
			for (CriteriaEntity ce:(HashSet<CriteriaEntity>)cge.getCriteriaSet()){
				log.info("Criteria Field  Name : [" + ce.getFieldName()+ "]");
				log.info("Criteria Entity Name : [" + ce.getEntityName() + "]");
				log.info("Criteria Operator    : [" + ce.getOperator() + "]");
				HashSet<String> fieldValueSet = ce.getFieldValueSet();
				StringBuffer fieldValueBuf = new StringBuffer();
				for (String fieldValue:fieldValueSet){
					// Each value is followed by a comma, so values a and b log as "a,b,".
					fieldValueBuf.append(fieldValue).append(",");
				}
				log.info("Criteria Field Value : [" + fieldValueBuf.toString() + "]");
			}
		}
 	}

	/**
	 * Reads the whole file and joins its lines with no separator, so a two-line file "<a>" and
	 * "</a>" becomes "<a></a>"; missing and unreadable files become CLIENT_OPERATION_ERROR.
	 */
	protected String getXMLRequestXML(String fileName) {
		BufferedReader br = null;
		StringBuffer xml = new StringBuffer();
		try {
			br = new BufferedReader(new FileReader(fileName));
			String line = "";
			while ((line = br.readLine()) != null) {
				xml.append(line);
			}
			br.close();
			return xml.toString();
		} catch (FileNotFoundException e) {
			throw new RVClientException("CLIENT_OPERATION_ERROR", "File not found - " + fileName, e);
		} catch (IOException e) {
			throw new RVClientException("CLIENT_OPERATION_ERROR", "Unable to read file - " + fileName, e);
		}
	}

	/**
	 * Process the results with the configured data adapter
	 * 
	 * @param dataAdapterEntity
	 * @param responseEntity
	 * @throws RVClientException
	 * @throws Exception
	 */
	protected void processExtractData(DataAdapterEntity dataAdapterEntity,
			ResponseEntity responseEntity) throws RVClientException,
			Exception {
		ArrayList resultsKey = null;
		HashSet results = null;
		// Result keys and results are passed to the adapter as the response holds them.
		resultsKey = responseEntity.getResultsKey();
		results = responseEntity.getResults();
		ArrayList fieldIdSet = new ArrayList();
		
		// Field ids come from the instance requestEntity, so createRequestEntity must have set its
		// query first.
		fieldIdSet.addAll(requestEntity.getQuery().getFieldIdSet());
		// The adapter must already be installed; the last argument is host:port followed by the
		// region, e.g. "h1:40404/PB".
		getReportAdapter().generateData(resultsKey, results,fieldIdSet,(hostName+":"+portNo+this.cacheRegion));
	}
	/**
	 * Writes each part of an unmarshalled request message to standard output for inspection.
	 */
	private void print(Request request) {
		System.out.println("portfolioName: "+request.getRequest().getPortfolioName());
		System.out.println("requestId: "+request.getRequest().getRequestId());
		System.out.println("requestType: "+request.getRequest().getRequestType());
		System.out.println("portfolioGroupRegion: "+request.getRequest().getPortfolioGroupRegion());
		QueryEntity query = request.getRequest().getQuery();
		System.out.println("queryType: "+query.getQueryType());
		Iterator<String> f = query.getFieldIdSet().iterator();
		for(;f.hasNext();){
			System.out.println("fieldIdSet : "+f.next());	
		}
		pb.messages.CriteriaGroupEntity criteriaGroup = query.getCriteriaGroup();
		System.out.println("criteriaSetType: "+criteriaGroup.getCriteriaSetType());
		
		Iterator<pb.messages.CriteriaEntity> ce = criteriaGroup.getCriteriaSet().iterator();
		for(;ce.hasNext();){
			pb.messages.CriteriaEntity critEntity = ce.next();
			System.out.println("fieldName: "+ critEntity.getFieldName());
			System.out.println("entityName: "+ critEntity.getEntityName());
			System.out.println("operator: "+ critEntity.getOperator());
			Iterator<String> fValues =critEntity.getFieldValueSet().iterator();
				for(;fValues.hasNext();){
					System.out.println("fieldValueSet: "+ fValues.next());
				}
		}
		ContextEntity  context = request.getRequest().getRequestContext();
		System.out.println("contextType: "+ context.getContextType());
		System.out.println("contextName: "+ context.getContextName());
		System.out.println("context: "+ context.getContext().toString());
		
	}
	/**
	 * Generate request entity from the request message and set up its data adapter
	 * @param request
	 * @param mappingKey
	 * @return
	 * @throws Exception 
	 */
	protected ClientRequestEntity generateRequestEntity(Request request,String mappingKey) throws RVClientException, Exception {
	 	
		// A local entity that shadows the instance field; the field is not touched here.
		ClientRequestEntity requestEntity = new ClientRequestEntity();
		requestEntity.setPortfolioName(request.getRequest().getPortfolioName());
		requestEntity.setRequestId(request.getRequest().getRequestId());
		requestEntity.setRequestType(request.getRequest().getRequestType());
		requestEntity.setPortfolioGroupRegion(request.getRequest().getPortfolioGroupRegion());
		requestEntity.setPortfolioDetailRegion(request.getRequest().getPortfolioDetailRegion());
		pb.entities.QueryEntity queryEntity =new pb.entities.QueryEntity(); 
		QueryEntity query = request.getRequest().getQuery();
		queryEntity.setQueryType(query.getQueryType());
		// LinkedHashSet keeps the order of field ids from the message and drops duplicates.
		LinkedHashSet fldIdSet = new LinkedHashSet();
		Iterator<String> f = query.getFieldIdSet().iterator();
		for(;f.hasNext();){
			Object fld = f.next().toString();
			fldIdSet.add(fld);	
		}
		queryEntity.setFieldIdSet(fldIdSet);
		pb.messages.CriteriaGroupEntity criteriaGroup = query.getCriteriaGroup();
		// The criteria group is optional; without it the query has no criteria group, and
		// validateCacheDataRequest treats that as no criteria.
		if(null != criteriaGroup){
			CriteriaGroupEntity cGroup =new CriteriaGroupEntity();
			cGroup.setCriteriaSetType(criteriaGroup.getCriteriaSetType());
	
			HashSet critSet = new HashSet();
			Iterator<pb.messages.CriteriaEntity> ce = criteriaGroup.getCriteriaSet().iterator();
			for(;ce.hasNext();){
				// Each message criterion is copied into an entity criterion; its values go into a
				// HashSet, so duplicates collapse and order is lost.
				CriteriaEntity criteria =new CriteriaEntity();
				pb.messages.CriteriaEntity critEntity = ce.next();
				criteria.setEntityName(critEntity.getEntityName());
				criteria.setFieldName(critEntity.getFieldName());
				criteria.setOperator(critEntity.getOperator());
				HashSet valueSet = new HashSet();
				Iterator<String> fValues =critEntity.getFieldValueSet().iterator();
				for(;fValues.hasNext();){
					valueSet.add(fValues.next());
				}
				criteria.setFieldValueSet(valueSet);
				critSet.add(criteria);
			}
			cGroup.setCriteriaSet(critSet);
			queryEntity.setCriteriaGroup(cGroup);
			
		} 
		
		requestEntity.setQuery(queryEntity);
	
		
		ContextEntity  context = request.getRequest().getRequestContext();
		pb.entities.ContextEntity  contextEntity = new pb.entities.ContextEntity();
		contextEntity.setContextName(context.getContextName());
		contextEntity.setContextType(context.getContextType());
		HashMap<String,String> contextVars  =  new HashMap<String,String>();
		
		// Context entry keys and values are DOM elements whose text content becomes the map entry;
		// with a repeated key the later entry wins.
		Iterator<ContextEntity.Context.Entry> e = context.getContext().getEntry().iterator();
		for(;e.hasNext();){
			ContextEntity.Context.Entry cont = e.next();
			contextVars.put(((Element)cont.getKey()).getTextContent(),
					((Element)cont.getValue()).getTextContent());
		}
		contextEntity.setContext(contextVars);
		
		requestEntity.setRequestContext(contextEntity);

		DataAdapterEntity dataAdapterEntity = new DataAdapterEntity();
		
		pb.messages.DataAdapterEntity dataAdapter = request.getRequest().getDataAdapter();
		dataAdapterEntity.setName(dataAdapter.getName());
		
		// No constructor arguments are passed to the adapter factory.
		Object[] adapterArgs = {};
		Class[]  adapterArgTypes = {};

		IDataAdapter adapter = null;
		try{
			// A class-not-found failure is reported as a client error naming the adapter.
			adapter = (IDataAdapter) AdapterFactory.getAdapter(dataAdapter.getName(), adapterArgs , adapterArgTypes);
		} catch (ClassNotFoundException c) {
			throw new RVClientException("CLIENT_OPERATION_ERROR", "Cannot find DataAdapter " + 
					dataAdapter.getName() + " in classpath",c);
		} 
		
		// Now set the Adapter Props to as defined in Request XML
		if(dataAdapter.getProps() != null && dataAdapter.getProps().getAny() != null){
			// Only element children are kept, each as node name to text content, e.g. <a>b</a>
			// becomes a=b; without props the adapter's own props are left as they are.
			Iterator<Object> props = dataAdapter.getProps().getAny().iterator();
			HashMap adapterProps = new HashMap();
			for(;props.hasNext();){
				Object props1 = props.next();
				if(props1 != null && props1 instanceof Element){
					Element elm = (Element)props1;
					adapterProps.put(elm.getNodeName(), elm.getTextContent());
				}
			}
			adapter.setAdapterProps(adapterProps);
		}
		// Validate our Adapter properties

		if(adapter.validateAdapter()) {
		} else {
			// A failed validateAdapter stops request building before the adapter is installed.
			throw new RVClientException("VALIDATION_ERROR", "DataAdapter " + 
						dataAdapter.getName() + " failed validation!");
		}
			

		// Installed only after validation, so processExtractData never sees an adapter that failed
		// validateAdapter.
		this.setReportAdapter(adapter);
		// The data adapter entity carries only the adapter name.
		requestEntity.setDataAdapter(dataAdapterEntity);
 		// Load mappings and reverse mappings, if they exists
		if(adapter.getAdapterProps() != null &&
				adapter.getAdapterProps().get(IDataAdapter.MAPPING_PROPS_FILE)  != null && 
				!"".equals(adapter.getAdapterProps().get(IDataAdapter.MAPPING_PROPS_FILE))){
			// When mappings exist for this key, each field id is rewritten through the reverse
			// map, e.g. a file line ACCT:ID=AccountId turns requested field AccountId into
			// ACCT:ID; unmapped ids stay as given.
			if(loadClientMappingProps(adapter.getAdapterProps().get(IDataAdapter.MAPPING_PROPS_FILE),mappingKey)){
				LinkedHashSet mappedFieldIdSet = new LinkedHashSet();
				Iterator<Object> itr = queryEntity.getFieldIdSet().iterator();
			 	while (itr.hasNext()){
					Object fldObj = itr.next();
					mappedFieldIdSet.add(reverseClientMappingPropsMap.get(mappingKey).getProperty(fldObj.toString(),fldObj.toString()));
				}
				queryEntity.setFieldIdSet(mappedFieldIdSet);
			}
		} else {
			// Without a mapping file the field ids stay as the message gave them.
			log.warn("No Client Mapping props specified using mappingPropsFile setting in DataAdapter");
		}
		return requestEntity;
	}
	
	 
	
	/**
	 * Copies each request property except the data adapter into the entity sent to the server.
	 */
	protected RequestEntity generateRequestEntity(ClientRequestEntity clientRequestEntity){
		RequestEntity requestEntity = new RequestEntity();
		requestEntity.setPortfolioGroupRegion(clientRequestEntity.getPortfolioGroupRegion());
		requestEntity.setPortfolioDetailRegion(clientRequestEntity.getPortfolioDetailRegion());
		requestEntity.setPortfolioName(clientRequestEntity.getPortfolioName());
		requestEntity.setQuery(clientRequestEntity.getQuery());
		requestEntity.setRequestContext(clientRequestEntity.getRequestContext());
		requestEntity.setRequestId(clientRequestEntity.getRequestId());
		requestEntity.setRequestType(clientRequestEntity.getRequestType());

		return requestEntity;
	}
	/**
	 * Loads the mapping file at most once per mapping key and stores it with its reverse; returns
	 * true when the reverse map for the key has entries, including ones stored by an earlier call.
	 */
	protected boolean loadClientMappingProps(String clientMappingFile,String mappingKey) {
		boolean isLoaded = false;
		
		if (clientMappingPropsMap.get(mappingKey) == null) {	
			try {
				Properties props = PropertiesUtil.
					loadProperties(clientMappingFile);
				clientMappingPropsMap.put(mappingKey, props);
			
				Properties revProps = new Properties();
				reverseClientMappingPropsMap.put(mappingKey, revProps);
		
				if (props != null) {
					Iterator<?> nI = props.keySet().iterator();
					while(nI.hasNext()) {
						Object key = nI.next();
						Object value = props.get(key);
						// With two keys sharing a value, whichever the Properties iteration
						// reaches last owns that reverse entry.
						revProps.put(value, key);
					}
			
					if (!revProps.isEmpty()) { 
						isLoaded = true;
					}
			}
			} catch (IOException io) {
				// An unreadable mapping file becomes CLIENT_OPERATION_ERROR; when the loader
				// returns null, an empty reverse map is stored and the method returns false.
				throw new RVClientException("CLIENT_OPERATION_ERROR", 
						"Could not load Client mappings File: " + clientMappingFile, io);
			}
	}
		return isLoaded || !reverseClientMappingPropsMap.get(mappingKey).isEmpty();
	}
	/**
	 * On the first call for a mapping key, fetches the object field and key field lists from the
	 * definition region and caches them statically; every call then checks the request against the
	 * cached lists.
	 */
	protected boolean validateCacheDataRequest(RequestEntity request, String mappingkey) throws RVClientException {
		log.info("Validating input request..");
		long startTime = System.currentTimeMillis();
		boolean isValid = true;
		SelectResults results = null;
		if (objFieldsMap.get(mappingkey) == null) { // Get it only one time
			// This client's endpoint string is "end=" plus host:port, while the execute paths pass
			// plain host:port.
			String locatorEndMsg = "end=" + hostName + ":" + portNo;
 
			// A client created here goes into the same map executeSyncPortfolio reads, so a later
			// sync call for this key reuses it.
			if (commandClientMap.get(mappingkey) == null) {
				String commandRegionName = String.valueOf(UUID.randomUUID())+System.nanoTime();
                RVCommandClient commandClient = new RVCommandClient((cacheRegion+"/command"),commandRegionName,locatorEndMsg);	 
                commandClientMap.put(mappingkey, commandClient);
         }

 			
			ArrayList tempList = null;
			if(objFieldsMap.get(mappingkey) == null){
				tempList = new ArrayList<String>();
				objFieldsMap.put(mappingkey, tempList);
			}
			try {
				// Selects the value stored under key OBJFIELDS in cacheRegion + "/DEFINITION";
				// each row is cast to ArrayList and all its elements are added, so the stored
				// value has to be a list.
				results = commandClientMap.get(mappingkey).query("select entry.value from "+cacheRegion+"/DEFINITION"+".entries entry where entry.key='"+"OBJFIELDS"+"'");
			} catch (com.gemstone.gemfire.addon.command.CommandException  ce) {
				throw new RVClientException("SERVER_OPERATION_ERROR", "Error validating Fields", ce);
			}
			if (results != null && results instanceof SelectResults) {
				Iterator resultIter = results.asList().iterator();	
				while(resultIter.hasNext()) {
					ArrayList resultList = (ArrayList)resultIter.next();
					objFieldsMap.get(mappingkey).addAll(resultList);
				}
			}
			if (keyFieldsMap.get(mappingkey) == null) {
				tempList = new ArrayList<String>();
				keyFieldsMap.put(mappingkey, tempList);
			}
				try {
 				// Same lookup for the entry under KEYFIELDS, which fills the key field list.
 				results = commandClientMap.get(mappingkey).query("select entry.value from "+cacheRegion+"/DEFINITION"+".entries entry where entry.key='"+"KEYFIELDS"+"'");
			}  catch (com.gemstone.gemfire.addon.command.CommandException  ce) {
 				throw new RVClientException("SERVER_OPERATION_ERROR", "Error Validating Keys", ce);
			}
			if (results != null && results instanceof SelectResults) {
				Iterator resultIter = results.asList().iterator();	
				while(resultIter.hasNext()) {
					ArrayList resultList = (ArrayList)resultIter.next();
					keyFieldsMap.get(mappingkey).addAll(resultList);
				}
			}
		}
   
		// Now we have valid fields for the cache objects and keys for the cache.
		// Lets ensure all fields and keys we have been given are valid ones.
		ArrayList inValidField = new ArrayList();
		// Every requested field id must appear in the object field list.
		Iterator<String> f = request.getQuery().getFieldIdSet().iterator();
		for(;f.hasNext();){
			 String key  = f.next();
			 if(!objFieldsMap.get(mappingkey).contains(key)){
				 inValidField.add(key);
				 isValid = false;
			 }
		}
		ArrayList inValidKeyField = new ArrayList();
		// A missing criteria group counts as no criteria.
		Iterator<CriteriaEntity> ce = request.getQuery().getCriteriaGroup() == null ? new ArrayList<CriteriaEntity>().iterator()
				: request.getQuery().getCriteriaGroup().getCriteriaSet().iterator();
		for(;ce.hasNext();){
			CriteriaEntity entity  = ce.next();
			// Criteria are checked as "entity:field", e.g. entity ACCT and field ID give
			// "ACCT:ID", which must be in the key field list.
			String key = entity.getEntityName()+":"+entity.getFieldName();
			if(!keyFieldsMap.get(mappingkey).contains(key)){
				inValidKeyField.add(key);
				isValid = false;
			}
		}
		if (!isValid) {
			// Invalid input throws instead of returning false, so a returned value is always true;
			// with bad key A:B and bad field x the message is "Error in keys [A:B] Error in fields
			// [x]".
			throw new RVClientException("VALIDATION_ERROR", (inValidKeyField.size()>0?"Error in keys "+inValidKeyField.toString():" ")
					+(inValidField.size()>0?" Error in fields "+inValidField.toString():""));
		 
		}
		log.info("Done Validating input request in "+(System.currentTimeMillis()-startTime));
		return isValid;
	}
	  
	/**
	 * Filled once per mapping key and shared by all instances; this class never refreshes them.
	 */
	static Map<String, ArrayList<String>> objFieldsMap = new HashMap<String, ArrayList<String>>();
	static Map<String, ArrayList<String>> keyFieldsMap = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Command clients per mapping key, shared by executeSyncPortfolio and
	 * validateCacheDataRequest.
	 */
	static Map<String,CommandClient> commandClientMap = new HashMap<String, CommandClient>();
 
  	/**
  	 * Fills the instance requestEntity from client field names and criteria values; the reverse
  	 * mapping for mappingKey must already be loaded, since every field and criteria key is looked
  	 * up in it.
  	 */
  	protected void createRequestEntity(Map<String,List<String>> criteriaMap,List<String> fields,String mappingKey) throws RVClientException {
		if (portFolioName == null) {
			// identify the requester by user name and host name
			portFolioName = System.getProperty("user.name");
			try {
				portFolioName += "@"	+ InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ue) {
				// An unresolvable local host name is reported as SERVER_OPERATION_ERROR, and
				// portFolioName keeps only the user name.
				throw new RVClientException("SERVER_OPERATION_ERROR", "Unknown Host using " + portFolioName, ue);
			}
		}
		// E.g. "<nanoTime>_user@hostname", so two requests from the same requester get different
		// ids.
		requestEntity.setRequestId(System.nanoTime() + "_" + portFolioName);
		requestEntity.setPortfolioName(portFolioName);
		requestEntity.setRequestType("REPLINE");
		requestEntity.setPortfolioGroupRegion(cacheRegion);

		pb.entities.QueryEntity queryEntity = new pb.entities.QueryEntity();
		queryEntity.setQueryType(0);
		HashSet fieldIds = new HashSet();
		Iterator<String> fieldIter = fields.iterator();
		while (fieldIter.hasNext()){
			String field = fieldIter.next();
			// Fields are translated through the reverse mapping into a HashSet, so unlike the XML
			// path their order is not kept.
			fieldIds.add(reverseClientMappingPropsMap.get(mappingKey).getProperty(field, field));
		}
		queryEntity.setFieldIdSet(fieldIds);

		CriteriaGroupEntity criteriaGroup = new CriteriaGroupEntity();
		criteriaGroup.setCriteriaSetType(0);
		HashSet criteria = new HashSet();
		CriteriaEntity criteriaEntity = null;
		Iterator keyIter = criteriaMap.keySet().iterator();
		while (keyIter.hasNext()) {
			criteriaEntity = new CriteriaEntity();
			String key = (String) keyIter.next();
			// The mapped key must contain a colon; e.g. "ACCT:ID" gives entity ACCT and field ID,
			// and "A:B:C" gives entity A and field B, with the rest ignored.
			String mappedKey = reverseClientMappingPropsMap.get(mappingKey).getProperty(key, key);
			String[] keyList = new String[2];
			if (mappedKey != null && mappedKey.indexOf(":") != -1) {
				keyList = mappedKey.split("\\:");
			} else {
				throw new RVClientException("CLIENT_CONFIGURATION_ERROR",
						"Incorrectly Defined Mapping found for field: " + key);
			}
			criteriaEntity.setEntityName(keyList[0]);

			criteriaEntity.setFieldName(keyList[1]);
			criteriaEntity.setOperator(0);

			// Every key in criteriaMap must have a non-null value list; its values go into a
			// HashSet.
			List<String> values = criteriaMap.get(key);
			Iterator<String> valueIter = values.iterator();
			HashSet valueSet = new HashSet();
			while (valueIter.hasNext()) {
				valueSet.add(valueIter.next());
			}
			criteriaEntity.setFieldValueSet(valueSet);
			criteria.add(criteriaEntity);
			// The same set is set again on each pass; with an empty criteriaMap the group never
			// has a criteria set assigned.
			criteriaGroup.setCriteriaSet(criteria);
		}
		queryEntity.setCriteriaGroup(criteriaGroup);
		requestEntity.setQuery(queryEntity);

	}
	/**
	 * Unmarshals request XML into message classes and converts the root Request into a
	 * ClientRequestEntity; a different root type yields null.
	 */
	protected ClientRequestEntity parseRequestXML(String xml,String mappingKey) throws Exception{
		
		ClientRequestEntity requestEntity = null;
		ByteArrayInputStream bais = null;
		Object objFile = null;
		try {
			JAXBContext jaxbContext = JAXBContext
					.newInstance("pb.messages");
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			  // The string is turned into bytes with the platform default charset before parsing.
			  bais = new ByteArrayInputStream(xml.getBytes() );
				StreamSource ss = new StreamSource(bais);
				// parse without DTDs or external entities
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				objFile = unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(ss.getInputStream()));
				if (objFile instanceof Request) {
					Request requestObject = (Request) objFile;
					// Installs the adapter and loads mappings as a side effect; an
					// RVClientException thrown there is caught below and wrapped again as
					// UNEXPECTED_ERROR.
					requestEntity = this.generateRequestEntity(requestObject,mappingKey);
				} 
				else {
					System.out.println("This is NOT a RequestEntity object");
					objFile = null;			
				}
			}
		catch (JAXBException jax) {
			objFile = null;
			// JAXB failures become CLIENT_OPERATION_ERROR; any other Throwable, including errors,
			// becomes UNEXPECTED_ERROR.
			throw new RVClientException("CLIENT_OPERATION_ERROR", "Unable to unmarshal object from request xml", jax);
		}
		catch (Throwable th) {
			objFile = null;
			throw new RVClientException("UNEXPECTED_ERROR", "an error has occured in parseRequestXML", th);
		}
		return requestEntity;
	}
 	/**
 	 * Splits host:port/region, e.g. "h1:40404/PB" into host "h1", port "40404" and region "/PB";
 	 * without a colon or slash the substring calls throw, and that is reported as a configuration
 	 * error.
 	 */
 	protected void parseEndpoints(String endPoint) {
		
		try {
			hostName = endPoint.substring(0,endPoint.indexOf(":"));
			portNo = endPoint.substring(endPoint.indexOf(":")+1,endPoint.indexOf("/"));
			cacheRegion = endPoint.substring(endPoint.indexOf("/"),endPoint.length());
			// The port is not checked to be numeric; a region of just "/" is rejected by the
			// length test.
			if ("".equals(hostName) ||
				"".equals(portNo) ||
				"".equals(cacheRegion) || 
				(cacheRegion.length() <= 1)) {
				// The message names only the first empty part, in the order host, port, region.
				throw new Exception("Missing URL values for " + 
						("".equals(hostName) ? "hostName" : 
						"" + ("".equals(portNo) ? "portNo" : 
						"" + (("".equals(cacheRegion) || (cacheRegion.length() <= 1) ? "cacheRegion" : 
						""))))); 
			}
		} catch (Exception e) {
			throw new RVClientException("CLIENT_CONFIGURATION_ERROR", "Failed to parse Cache Server URL, expected format host:port/regionName", e);
		}
	}
 	/**
 	 * Includes the leading slash, and stays null until parseEndpoints has run.
 	 */
 	public String getCacheRegion() {
 		return cacheRegion;
 	}
}
