package pb.entities;

/** Name of the client data adapter class a request's results are handed to. */
public class DataAdapterEntity {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isValid() {
		// Null and whitespace-only names, such as "  ", both count as absent.
		return name != null && name.trim().length() > 0;
	}
}
