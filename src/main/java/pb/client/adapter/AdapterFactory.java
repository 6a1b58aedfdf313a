/*
 * Instantiates a class by name through its public constructor with exactly the given parameter
 * types.
 */
package pb.client.adapter;

/** Creates a data adapter from its class name. */
public class AdapterFactory {

	public static Object getAdapter(String className, Object[] args, Class[] argTypes) throws ClassNotFoundException {
		try {
			return Class.forName(className).getConstructor(argTypes).newInstance(args);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// Any other reflective failure becomes an IllegalArgumentException.
			throw new IllegalArgumentException("Cannot create adapter " + className, e);
		}
	}
}
