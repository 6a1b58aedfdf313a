/*
 * Creates a query index on a region from a command, on a background thread so that the command
 * returns at once. The indexed expression passed in is replaced by one built from the position of
 * indexKey among the region's key fields, read from its DEFINITION subregion: NATFIELDS for Trade
 * regions, KEYFIELDS otherwise. The six string settings travel through toData and fromData in a
 * fixed order.
 */
package pb.tasks;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;
import com.gemstone.gemfire.addon.command.AbstractCommandTask;
import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.IndexType;
import com.gemstone.gemfire.cache.query.QueryService;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PBRegionIndexLoaderTask extends AbstractCommandTask
{
	static Logger log = Logger.getLogger(PBRegionIndexLoaderTask.class.getName());

	private static final long serialVersionUID = 1L;

	private static final String FUNCTIONAL = "FUNCTIONAL";
	private String indexName;
	private String indexType;
	private String indexRegion;
	private String indexKey;
	private String indexedExp;
	private String fromClause;

	static
	{
		// Registers id 10117 when the class loads, so the serializer can build an empty task
		// before fromData fills it.
		Instantiator.register(new Instantiator(PBRegionIndexLoaderTask.class, 10117)
		{
			public DataSerializable newInstance()
			{
				return new PBRegionIndexLoaderTask();
			}
		});

	}

	public PBRegionIndexLoaderTask()
	{

	}

	public PBRegionIndexLoaderTask(String indexName, String indexType, String indexedExp, String fromClause,String indexRegion,String indexKey)
	{
		this.indexName = indexName;
		this.indexType = indexType;
		this.indexedExp = indexedExp;
		this.fromClause = fromClause;
		this.indexRegion = indexRegion;
		this.indexKey = indexKey;
	}

	/**
	 * Matching ignores case and the spaces around the stored names: with key fields [Id, Book ]
	 * and keyName book, the loop stops at count 1 and the result is k.get(1).
	 */
	private String getIndexExp(String regionName, String keyName)
	{
		StringBuffer expressionBuff = new StringBuffer();
		expressionBuff.append("k.get(");
		boolean isTrade = regionName.contains("Trade");
		log.info("Region["+regionName+"] KeyName["+keyName+"] isTrade["+isTrade+"]");
		
		// A missing DEFINITION subregion leaves regionDef null, so get throws; runTask's thread
		// catches and prints this, and no index is created.
		Region regionDef = CacheFactory.getAnyInstance().getRegion(regionName+ "/DEFINITION");
		log.info("RegionDefination ["+regionDef+"]");
		ArrayList<String> keyFields = (ArrayList<String>)regionDef.get(isTrade?"NATFIELDS":"KEYFIELDS");
		log.info("keyFields["+keyFields+"]");
	
		// position of the key within the key fields
		int count = 0;
		for (String key: keyFields)
		{
			log.info("Key Name ["+key+"]");
			if (key.trim().equalsIgnoreCase(keyName))
			{
			break;
			}
			count +=1;
		}
		
		expressionBuff.append(count).append(")");
		
		
		log.info("IndexedExpression ["+expressionBuff+"]");
		return expressionBuff.toString();
	}
	
	@Override
	public CommandResults runTask(Object arg)
	{
		Thread indexCreatorThread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{

				try
				{
					// Overwrites any indexedExp given to the constructor or read by fromData.
					indexedExp = getIndexExp(indexRegion, indexKey);
					
					log.info("[CREATE INDEX][" + indexName + "][" + indexType + "][" + indexedExp + "]["+fromClause+"][" + indexRegion + "][" + indexKey + "]");
					long startTime = System.currentTimeMillis();
					
					QueryService queryService = CacheFactory.getAnyInstance().getQueryService();
					// Only the exact value FUNCTIONAL selects a functional index; any other
					// indexType, including null, creates a primary key index.
					queryService.createIndex(indexName, FUNCTIONAL.equals(indexType) ? IndexType.FUNCTIONAL
							: IndexType.PRIMARY_KEY, indexedExp, fromClause);
					
					// Elapsed time is logged in whole seconds, truncated by integer division.
					log.info("[DONE INDEX][" + indexName + "][" + indexType + "][" + indexedExp + "]["+fromClause+"][" + ((System.currentTimeMillis() - startTime)/1000) + "]");

				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		});

		indexCreatorThread.start();
		
		// The reply is sent before the index exists; creation errors appear only on standard
		// output.
		return new CommandResults("Schedules ");
	}

	@Override
	public void fromData(DataInput input) throws IOException, ClassNotFoundException
	{
		super.fromData(input);
		// Fields are read in the order toData writes them; changing one side without the other
		// misaligns every later string.
		this.indexName = DataSerializer.readString(input);
		this.indexType = DataSerializer.readString(input);
		this.indexedExp = DataSerializer.readString(input);
		this.fromClause = DataSerializer.readString(input);
		this.indexRegion = DataSerializer.readString(input);
		this.indexKey = DataSerializer.readString(input);

	}

	@Override
	public void toData(DataOutput output) throws IOException
	{
		super.toData(output);

		DataSerializer.writeString(this.indexName, output);
		DataSerializer.writeString(this.indexType, output);
		DataSerializer.writeString(this.indexedExp, output);
		DataSerializer.writeString(this.fromClause, output);
		DataSerializer.writeString(this.indexRegion, output);
		DataSerializer.writeString(this.indexKey, output);

	}

	public String getIndexName()
	{
		return indexName;
	}

	public void setIndexName(String indexName)
	{
		this.indexName = indexName;
	}

	public String getIndexType()
	{
		return indexType;
	}

	public void setIndexType(String indexType)
	{
		this.indexType = indexType;
	}

	public String getIndexedExp()
	{
		return indexedExp;
	}

	public void setIndexedExp(String indexedExp)
	{
		this.indexedExp = indexedExp;
	}

	public String getFromClause()
	{
		return fromClause;
	}

	public void setFromClause(String fromClause)
	{
		this.fromClause = fromClause;
	}

	public String getIndexRegion()
	{
		return indexRegion;
	}

	public void setIndexRegion(String indexRegion)
	{
		this.indexRegion = indexRegion;
	}

	public String getIndexKey()
	{
		return indexKey;
	}

	public void setIndexKey(String indexKey)
	{
		this.indexKey = indexKey;
	}

}
