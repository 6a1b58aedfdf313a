package pb.entities;

/**
 * Request as the client builds it: the request sent to the server plus the
 * data adapter that receives its results on the client.
 */
public class ClientRequestEntity extends RequestEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; DataAdapterEntity.isValid tells whether it names an adapter at all.
	 */
	private DataAdapterEntity dataAdapter;

	public DataAdapterEntity getDataAdapter() {
		return dataAdapter;
	}

	public void setDataAdapter(DataAdapterEntity dataAdapter) {
		this.dataAdapter = dataAdapter;
	}
}
