package pb.client.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Common interface for all Data Adapters
 */
public interface IDataAdapter {

    /**
     * Adapter property key whose value names the client mapping properties file. Both adapters
     * load that file through PropertiesUtil and translate each source key with it, using the key
     * itself when no mapping exists. BulkCSVAdapter also hands it to ResponseEntityIterator.
     */
    String MAPPING_PROPS_FILE = "mappingPropsFile";

    /**
     * The implementation can transform the requested fields into any footprint.
     * Idea is looping through the resultsSet pick up the value available at resultsKey Indexes and prepare output using data available from sourceKeys
     * The mapping Properties for every individual client would be available for reference to prepare the output.
     * @param resultsKey list of fields answered by front end
     * @param resultsSet final resultSet received from back end servers
     * @param sourceKeys fields requested by client
     * @param cookie - data cookie coming back from multiple servers. This cookie could be used to go through the list of data in multiples
     * @throws Exception - in case of any error, message needs to be prepared as error msg.
     */
    void generateData(final ArrayList<String> resultsKey, final HashSet<Object> resultsSet,
                      final ArrayList<String> sourceKeys, final String cookie) throws Exception;

    /**
     * Method to validate that this adapter has all required properties.
     * @return - boolean indicating validity
     */
    boolean validateAdapter();

    /**
     * interface to be implemented for adapter to access properties
     * @param inProperties -  properties which would referred to by their implementation while processing the requests.
     */
    void setAdapterProps(final HashMap<String, String> inProperties);

    /**
     * property getter
     * @return - getter for adapter properties
     */
        Map<String, String> getAdapterProps();

}
