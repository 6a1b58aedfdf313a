package pb.dataExtractor;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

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
		String user = creds[0].toUpperCase();
		String pass = creds[1];

		try
		{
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
