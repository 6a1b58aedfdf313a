/*
 * Checks JMX login credentials against a properties file named by the JMX_PASSWORD_FILE system
 * property, read again on each call. The file maps upper-cased user names to passwords. A match
 * returns a read-only Subject holding one JMXPrincipal.
 */
package pb.dataExtractor;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import pb.utils.PropertiesUtil;

public class JMXDTIAuthenticator implements JMXAuthenticator
{
	@SuppressWarnings(
	{
			"rawtypes", "unchecked"
	})
	public Subject authenticate(Object credentials)
	{
		if (!(credentials instanceof String[]))
		{
			throw new SecurityException("Authenticate Failed...");
		}
		String[] creds = (String[]) credentials;
		// An array shorter than two elements throws ArrayIndexOutOfBoundsException here, outside
		// the try.
		String user = creds[0].toUpperCase();
		String pass = creds[1];

		// Every exception here, including the failed-match SecurityException, is caught and
		// printed, and then the final line throws a fresh SecurityException.
		try
		{
			// users (upper case) and their passwords in the file that JMX_PASSWORD_FILE names
			if (!pass.equals(PropertiesUtil.loadProperties(System.getProperty("JMX_PASSWORD_FILE")).getProperty(user)))
			{
				throw new SecurityException("Authenticate failed.");
			}
			Set<Principal> principals = new HashSet<Principal>();
			principals.add(new JMXPrincipal(user));
			return new Subject(true, principals, new HashSet(), new HashSet());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		throw new SecurityException("Authenticate failed.");
	}
}
