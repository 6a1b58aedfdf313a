package pb.utils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.stream.XMLInputFactory;

import org.apache.log4j.Logger;

import pb.cacheDefinition.CacheDefinition;
import pb.cacheDefinition.PBFieldType;
import pb.entities.ReportTokenEntity;

/**
 * Shared helpers for cache loaders and report writers.
 */
public class PBHelper {

	static Logger log = Logger.getLogger(PBHelper.class.getName());

	/**
	 * Reads a cache definition file into the properties its users read: Region,
	 * cache-xml-file, objFields, keyFields, aggFields and naturalKeyFields (comma lists of
	 * "Entity:Field" in row order), and each field's type under its name. Null when the
	 * file can't be read. The child flag marks a definition read as the level below.
	 */
	public static Properties getCacheDefinitionProps(String defFile, boolean isChild) {
		try {
			if (defFile.endsWith(".properties")) { // a report's template holds these keys itself
				return PropertiesUtil.loadProperties(defFile);
			}
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// External entities and DTDs are off, so the definition can't pull in other files or
			// URLs.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			CacheDefinition def;
			try (FileInputStream in = new FileInputStream(defFile)) {
				def = JAXBContext.newInstance("pb.cacheDefinition").createUnmarshaller()
						.unmarshal(xmlInputFactory.createXMLStreamReader(in), CacheDefinition.class).getValue();
			}
			Properties props = new Properties();
			props.setProperty("Region", def.getRegion());
			props.setProperty("cache-xml-file", def.getCacheXmlFile());
			StringBuilder obj = new StringBuilder(), key = new StringBuilder(), agg = new StringBuilder(),
					nat = new StringBuilder();
			for (PBFieldType field : def.getCacheFields().getPBField()) {
				// Each field's type is stored under the field's own name, alongside the list keys.
				props.setProperty(field.getName(), field.getType());
				// Each list ends with a comma, e.g. "A:x,B:y,"; String.split(",") drops the empty
				// tail.
				obj.append(field.getName()).append(',');
				if (field.isKey()) key.append(field.getName()).append(',');
				if (field.isAggregate()) agg.append(field.getName()).append(',');
				if (field.isNaturalKey()) nat.append(field.getName()).append(',');
			}
			props.setProperty("objFields", obj.toString());
			props.setProperty("keyFields", key.toString());
			props.setProperty("aggFields", agg.toString());
			props.setProperty("naturalKeyFields", nat.toString());
			log.info((isChild ? "Child definition " : "Definition ") + defFile + " of " + def.getRegion());
			return props;
		} catch (Exception e) {
			log.error("Cannot read cache definition " + defFile, e);
			// Any failure, a missing file included, yields null, so callers must check for it.
			return null;
		}
	}

	/** Starts a loader on a cache definition: logs what it caches. */
	public static void init(Properties props) {
		log.info("Caching " + props.getProperty("Region") + " with fields " + props.getProperty("objFields"));
	}

	/** One FIELD token a field "Entity:Field". */
	public static ArrayList<ReportTokenEntity> getTokenList(String[] fields) {
		ArrayList<ReportTokenEntity> tokens = new ArrayList<ReportTokenEntity>(fields.length);
		for (String field : fields) {
			ReportTokenEntity token = new ReportTokenEntity();
			token.setType("FIELD");
			// Trimmed, so " Trade:Id" from a comma list still matches the data keys.
			token.setValue(field.trim());
			tokens.add(token);
		}
		return tokens;
	}

	/** A field value as a row holds it: numbers and text as they are, anything else as text. */
	public static Object getDataInFormat(Object value) {
		// A Date becomes its toString text, and null becomes "null".
		return (value instanceof Number || value instanceof String) ? value : String.valueOf(value);
	}

	/** A report line: the template's text with each FIELD token replaced by the row's value. */
	public static String getFormattedData(ArrayList tokenList, HashMap<String, Object> dataMap) {
		StringBuilder line = new StringBuilder();
		for (Object t : tokenList) {
			ReportTokenEntity token = (ReportTokenEntity) t;
			// dataMap keys are the full "Entity:Field" values; a missing key prints "null", and
			// literal tokens are copied as they are.
			line.append("FIELD".equals(token.getType()) ? String.valueOf(dataMap.get(token.getValue())) : token.getValue());
		}
		return line.toString();
	}
}
