package pb.db.core;

import java.util.List;

import pb.db.types.DisplayName;

/** The definitions the database keeps: regions, their column layout, and display names. */
public interface RVDefinitionDAO {

	/**
	 * getMetaData and getRegions return raw lists; callers cast the elements.
	 */
	List getMetaData(String regionName);

	List getRegions();

	List<String> getKeyFieldList(String regionName);

	List<String> getObjFieldList(String regionName);

	List<DisplayName> getDisplayNames();
}
