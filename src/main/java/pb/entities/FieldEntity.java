/*
 * Holds an entity name, field name and display name with getters only, so values come only from
 * the three-argument constructor, and the no-argument one leaves all three null.
 */
package pb.entities;

/** A field of the catalogue, "Entity:Field", with its display name. */
public class FieldEntity {

	private String entityName;
	private String fieldName;
	private String displayName;

	public FieldEntity() {
	}

	public FieldEntity(String entityName, String fieldName, String displayName) {
		this.entityName = entityName;
		this.fieldName = fieldName;
		this.displayName = displayName;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
