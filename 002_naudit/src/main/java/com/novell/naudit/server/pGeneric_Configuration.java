/*
 * Backs the property page of a generic logging channel object. show reads the stored disabled
 * flag, driver name and configuration values from the directory object, fills the stored values
 * into that driver's configuration document and turns it into page markup with
 * GenericLogDriver.xsl. cache writes the submitted driver name and rebuilds the configuration
 * attribute from the request. Configuration is stored as a multi-valued attribute of "name=value"
 * strings, one per input field of the driver document. writeConfigValues and addConfigValues walk
 * the same "field"/"input" elements, and password fields are encoded on write and decoded on read
 * with the object's name as key.
 */
package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.admin.ns.ValueComponent;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.driver.LogDriverHandler;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.naudit.util.PasswordEncoding;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generic Channel Configuration Properties snapin handler
 *
 */
public class pGeneric_Configuration extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show with that request's locale; later calls reuse this bundle even if
	 * the locale changes.
	 */
	ResourceBundle m_res = null;
	private final String GENERIC_TEMPLATE = "naudit.pGeneric_Configuration";
	private final String GENERIC_TYPE = "nauditgeneric";

	/**
	 * Gets the attributes from eDirectory to be displayed on the Generic Channel Configuration Properties page
	 *
	 * @param context		The context of the currently executing JSP
	 * @throws PageException
	 */
	public void show( PropertyPageContext context )
		throws PageException
	{
		if (m_res == null)
		{
			 m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );
		}

		String Disabled;
		// A new Properties on each call, so a value from an earlier show does not stay on the page
		// after its attribute is removed.
		m_JSPDataObject = new Properties();

		NSObject nsObj = getDirPropertyBook().getNSObject();

		try
		{
			String DriverName = null;
			java.util.Enumeration Configuration = null;
			String CommonName = null;

			ObjectAttribute objAttr = nsObj.getAttribute( "NAuditDisabled" );
			if (objAttr != null)
			{
				// Only the first value is read; the flag is treated as single-valued.
				Disabled = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put("NAuditDisabledParam", Disabled);
			}

			objAttr = nsObj.getAttribute("NAuditDriverName");
			if (objAttr != null)
			{
				DriverName = objAttr.getValueComponents().nextElement().toString();
			}

			objAttr = nsObj.getAttribute("NAuditConfiguration");
			if (objAttr != null)
			{
				// This enumeration is read only once, by addConfigValues.
				Configuration = objAttr.getValueComponents();
			}

			Document configDocument = LogDriverHandler.getConfiguration(DriverName);
			if (configDocument != null)
			{
				// add stored values to config document
				if (Configuration != null)
				{
					// addConfigValues changes configDocument in place before the XSL step reads
					// it.
					addConfigValues(configDocument, Configuration, nsObj.getObjectEntry());
				}
				// The request's language goes to the stylesheet as the "language" parameter.
				m_JSPDataObject.put("genericPage", NAuditXmlHandler.processXSLT(configDocument, "GenericLogDriver.xsl", "language", context.getLocale().getLanguage()));
			}
			else
			{
				// With no configuration document for the driver, the page shows a localized error
				// text in place of the form.
				m_JSPDataObject.put("genericPage", m_res.getString("NAUDIT_CHANNEL_GENERIC_NO_CONFIGURATION_ERROR") );
			}
		}
		catch ( Exception spie )
		{
			// On any failure the error is recorded and super.show is skipped.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}
		super.show(context);
	}

	/**
	 * Caches changes that were made to the Generic Channel Configuration page, but did not get applied
	 *
	 * @param context	The context of the currently executing JSP
	 * @throws PageException
	 */
	public void cache(PropertyPageContext context)
	throws PageException
	{
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();

		String NAuditDriverName = req.getParameter( "NAuditDriverName" );

		String[] attrs = {"NAuditDriverName"};
		String[] attrVals = new String[attrs.length];
		attrVals[0] = NAuditDriverName;

		try
		{
			// A failure in either write is wrapped in a PageException, and super.cache is then
			// skipped.
			attributeWriter( nsObj, attrs, attrVals );
			writeConfigValues( nsObj, req, NAuditDriverName, context.getLocale().getLanguage());
		} catch ( Exception e )
		{
			D.out(e);
			throw new PageException(e);
		}
		super.cache(context);
	}

	private static void attributeWriter( NSObject nsObj, String[] attr, String[] attrVal)
	throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
		// Arrays of different lengths make the call change nothing.
		if ( attr.length!= attrVal.length )
			return;

		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

		int numAttrs = attr.length;
		for ( int i=0; i<numAttrs; i++ )
		{
			ObjectAttribute objAttr = nsObj.getAttribute( attr[i] );
			// Of the four cases, an absent attribute with an empty new value needs no branch,
			// because there is nothing to add or delete.
			if ( (objAttr == null) && !attrVal[i].equals("") )
			{
				// does not exist, but new value is not empty - add attr and assign value
				AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
				Syntax syntax = attrDef.getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);

				objAttr = new ObjectAttribute(attrDef);
				objAttr.addComponent(val);
				nsObj.addAttribute(objAttr);
			}
			else if ( (objAttr != null) && !attrVal[i].equals("") )
			{
				// exists and new value is not empty - replace old value
				Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);
				// Only the first stored value is replaced; any further values stay.
				ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();

				objAttr.replaceComponent(oldValue,val);
			}
			else if ( (objAttr != null) && attrVal[i].equals("") )
			{
				// exists and new value is empty - delete attribute
				nsObj.deleteAttribute(attr[i]);
			}
		}
	}

	// Stores the submitted driver configuration fields as name=value pairs, encoding passwords
	private void writeConfigValues(NSObject nsObj, HttpServletRequest request, String driverName, String language)
	throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
		// With no document for the driver, nothing is written and the stored configuration stays
		// as it was.
		Document document = LogDriverHandler.getConfiguration( driverName );
		boolean newAttr = false;

		if (document != null)
		{
			Vector labels = new Vector();

			// The ObjectAttribute attribute may be NULL at this point if
			// none of the values get set,
			// so use the attributeTypeDefinition instead for getting a syntax
			// to create a new valueComponent
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
			String entryName = oe.getName();

			ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
			AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, "NAuditConfiguration");
			if (objAttr != null)
			{
				// Old values are cleared so the attribute holds only the fields of the current
				// driver document; newAttr records that addAttribute is still needed.
				objAttr.removeAllComponents();
			}
			else
			{
				objAttr = new ObjectAttribute(attrDef);
				newAttr = true;
			}
			NodeList nList = document.getElementsByTagName("field");
			for (int i = 0; i < nList.getLength(); i++)
			{
				Element node = (Element)nList.item(i);
				Element inputNode = NAuditXmlHandler.getChildNode(node, "input");
				if (inputNode != null)
				{
					String inputNameValue = inputNode.getAttribute("name");
					String inputValue = request.getParameter(inputNameValue);
					String type = inputNode.getAttribute("type");
					// A field missing from the request is still stored, as "name=" with no value,
					// so every input field gets an entry.
					if (inputValue == null)
					{
						inputNameValue = inputNameValue + "=";
					}
					else
					{
						// Both password and confirmpassword fields are encoded, keyed by the
						// object name or, when that is empty, by PasswordEncoding.UNKNOWN_KEY;
						// addConfigValues uses the same key to decode.
						if ((type.equalsIgnoreCase("confirmpassword")) || (type.equalsIgnoreCase("password")))
						{
							if ((entryName == null) || (entryName.length() <= 0))
							{
								entryName = PasswordEncoding.UNKNOWN_KEY;
							}
							inputValue = PasswordEncoding.encode(entryName, inputValue);
						}
						// For example, field "port" with value "514" is stored as "port=514"; a
						// value that itself contains '=' survives, because reading splits at the
						// first '='.
						inputNameValue = inputNameValue + "=" + inputValue;
					}
					Syntax syntax = attrDef.getSyntax();
					ValueComponent val = syntax.createValueComponent(inputNameValue);
					objAttr.addComponent(val);
				}
			}
			// The new attribute is added only after all its values are set; it is added even when
			// the document has no input fields and so no values were added.
			if (newAttr)
			{
				nsObj.addAttribute(objAttr);
			}
		}
	}

	// Fills the configuration document's input fields with the stored values, decoding passwords
	private void addConfigValues(Document document, java.util.Enumeration values, ObjectEntry entry)
	{
		try
		{
			Hashtable valuePairs = new Hashtable();
			while (values.hasMoreElements())
			{
				String paramValue = values.nextElement().toString();
				// Splitting at the first '=' keeps the rest as the value; a stored string without
				// '=' is skipped.
				int index = paramValue.indexOf("=");
				if (index == -1)
				{
					continue;
				}

				String paramName = paramValue.substring(0, index);
				// Names are lowercased so matching to input names ignores case; a later duplicate
				// name overwrites an earlier one.
				valuePairs.put(paramName.toLowerCase(), paramValue.substring(index + 1));
			}

			NodeList nList = document.getElementsByTagName("field");
			// pick up object name
			String entryName = entry.getName();
			for (int i = 0; i < nList.getLength(); i++)
			{
				Element node = (Element)nList.item(i);
				Element inputNode = NAuditXmlHandler.getChildNode(node, "input");
				if (inputNode != null)
				{
					Element defaultValueNode = NAuditXmlHandler.getChildNode(inputNode, "value");
					if (defaultValueNode != null)
					{
						// The document's default value is removed first, so a field without a
						// stored value ends up with no value child.
						inputNode.removeChild(defaultValueNode);
					}

					String inputName = inputNode.getAttribute("name");
					String value = (String)valuePairs.get(inputName.toLowerCase());

					String type = inputNode.getAttribute("type");
					if (value != null)
					{
						if ((type.equalsIgnoreCase("confirmpassword")) || (type.equalsIgnoreCase("password")))
						{
							if ((entryName == null) || (entryName.length() <= 0))
							{
								entryName = PasswordEncoding.UNKNOWN_KEY;
							}
							// Decoded with the same key choice as writeConfigValues uses when
							// encoding.
							value = PasswordEncoding.decode(entryName, value);
						}
						Element valueNode = document.createElement("value");
						// CDATA keeps the value text as it is, even with characters that are
						// special in XML.
						CDATASection allCdataNode = document.createCDATASection(value);
						valueNode.appendChild(allCdataNode);
						inputNode.appendChild(valueNode);
					}
				}
			}
		}
		catch ( Exception e )
		{
			// Errors are only printed, so show goes on with a document that may be only partly
			// filled.
			e.printStackTrace();
		}
	}
}
