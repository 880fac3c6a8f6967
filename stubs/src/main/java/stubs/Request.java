// Stand-in for the portal host's servlet request: the parameters of a runner request line, and its attributes.
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Request implements InvocationHandler
{
	final Map<String, String[]> parameters = new LinkedHashMap<>();
	final Map<String, Object> attributes = new LinkedHashMap<>();
	/** every setAttribute call, in order, as "name = value", and every removal of a set one as "name removed" */
	final List<String> attributesSet = new ArrayList<>();

	/** query: URL-encoded "name=value&..."; a repeated name gives several values */
	Request(String query)
	{
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			String[] old = parameters.getOrDefault(name, new String[0]);
			String[] values = new String[old.length + 1];
			System.arraycopy(old, 0, values, 0, old.length);
			values[old.length] = value;
			parameters.put(name, values);
		}
	}

	HttpServletRequest proxy()
	{
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String[] values;
		switch (method.getName())
		{
			case "getParameter":
				values = parameters.get(args[0]);
				return values == null ? null : values[0];
			case "getParameterValues":
				return parameters.get(args[0]);
			case "getParameterMap":
				return parameters;
			case "getParameterNames":
				return Collections.enumeration(parameters.keySet());
			case "getAttribute":
				return attributes.get(args[0]);
			case "getAttributeNames":
				return Collections.enumeration(attributes.keySet());
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				attributesSet.add(args[0] + " = " + args[1]);
				return null;
			case "removeAttribute":
				if (attributes.remove(args[0]) != null)
					attributesSet.add(args[0] + " removed");
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "request " + parameters.keySet();
			default:
				throw new UnsupportedOperationException("HttpServletRequest." + method.getName() + " is not in the stand-in host");
		}
	}
}
