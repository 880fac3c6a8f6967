// Stand-in for the portal host's API: a gadget instance; parses the uploads of a form post.
package com.novell.nps.gadgetManager;

import com.novell.nps.sessionManager.PortalSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BaseGadgetInstance
{
	private final PortalSession session;

	public BaseGadgetInstance(PortalSession session)
	{
		this.session = session;
	}

	public PortalSession getSession()
	{
		return session;
	}

	/**
	 * An uploaded file comes as the field value "@path"; it is copied to a temporary file, deleted when
	 * the runner ends, whose path becomes the parameter "field.tempFile".
	 */
	public void parseMultipartFormData(HttpServletRequest request, Object options)
	{
		Map<String, String[]> parameters = request.getParameterMap();
		try
		{
			for (String name : new ArrayList<>(parameters.keySet()))
			{
				String value = parameters.get(name)[0];
				if (!value.startsWith("@"))
					continue;
				Path temp = Files.createTempFile("upload", null);
				temp.toFile().deleteOnExit();
				Files.copy(Path.of(value.substring(1)), temp, StandardCopyOption.REPLACE_EXISTING);
				parameters.put(name + ".tempFile", new String[] { temp.toString() });
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
