/*
 * Renders and saves the event selection page for one logging application's directory object.
 * show() reads the object's configuration XML and application ID and looks the application up in
 * the session's logging schema. It then builds an AppSchema document that sorts the application's
 * events into their schema groups plus a catch-all group, and passes it through an XSLT into the
 * JSP data. cache() sends the submitted event IDs and enabled flag to NAuditXmlHandler and writes
 * the resulting XML back to the NAuditConfiguration attribute. Both methods read the same two
 * attributes from the object held by the property book.
 */
package com.novell.naudit.server.logapps;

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
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.naudit.util.Range;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class pEvent_Configuration extends DirPropertyBookPage
{
	/**
	 * Localized strings for the catch-all group name and for placeholder event descriptions.
	 */
	ResourceBundle m_res = null;

	public void show(PropertyPageContext context) throws PageException
	{
		// Loaded once per page instance, using the locale of the first request that reaches
		// show(); later requests reuse it.
		if (m_res == null)
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
		
		// A fresh map on each call, so keys set by an earlier rendering (serverDN, language,
		// xmldata) do not carry over.
		m_JSPDataObject = new Properties();
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();

		try
		{
			String	configXML	= null;
			String	appID		= "";
			Element	logApps		= null;

			ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
			if ( objAttr != null)
			{
				// Each pass overwrites configXML, so when the attribute holds several values only
				// the last one is used.
				Enumeration e = objAttr.getValueComponents();

				while ( e.hasMoreElements() )
				{
					configXML = e.nextElement().toString();
				}
			}
			
			objAttr = nsObj.getAttribute("NAuditAppID");
			if ( objAttr != null)
				appID = objAttr.getValueComponents().nextElement().toString();
				
			// Index 0 is used as the server DN and index 1 as the language; both become empty
			// strings when no schema info is returned.
			String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(getDirPropertyBook().getSession(), context);
			if (schemaInfo != null)
			{
				m_JSPDataObject.put("serverDN", schemaInfo[0]);
				m_JSPDataObject.put("language", schemaInfo[1]);
			}
			else
			{
				m_JSPDataObject.put("serverDN", "");
				m_JSPDataObject.put("language", "");
			}				
								
			// The schema is taken from the session cache first; on a miss it is built from the
			// schema info and cached. It stays null if the schema info is missing.
			Element loggingSchema = NAuditLscHandler.getLoggingSchemaCache(getDirPropertyBook().getSession(), context, true);
			
			if (loggingSchema == null && schemaInfo != null)
			{
				loggingSchema = NAuditLscHandler.createLoggingSchema(getDirPropertyBook().getSession(), context, schemaInfo[0], schemaInfo[1]);

				if (loggingSchema != null)
					NAuditLscHandler.setLoggingSchemaCache(getDirPropertyBook().getSession(), context, loggingSchema);
			}
				
  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document appDoc = builder.newDocument();
				
			Element appSchema = NAuditXmlHandler.getChildNodeByAttribute(loggingSchema, "id", appID);
			// If we can't find the app ID, try again with it normalized as hex
			if (null == appSchema)
			{
				// Example: a stored ID of "000A" parses to 10 and becomes "a", which drops leading
				// zeros and lowercases letters. An ID that is not hex throws here, and the outer
				// catch reports it.
				long	eId	= Long.parseLong(appID, 16);

				appID = Long.toString(eId, 16);
				appSchema = NAuditXmlHandler.getChildNodeByAttribute(loggingSchema, "id", appID);
			}

			// Need to import the application XML information to the appDoc object
			
			Element eSchema = appDoc.createElement("AppSchema");
			// The import is shallow, so only the application element and its attributes are
			// copied; the groups and events are added below.
			eSchema.appendChild(appDoc.importNode(appSchema, false));
			
			
			// External entities are turned off for this parse. A parse failure is only printed,
			// and the page still renders from the schema alone.
			if (configXML != null && configXML.length() > 0)
			{
				try
				{
  				factory = DocumentBuilderFactory.newInstance();
  				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
  				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  				builder = factory.newDocumentBuilder();
  					
  				Document document = builder.parse(new InputSource( new StringReader(configXML)));
  	
  				// Merges adjacent text nodes so that lookups see one text node per run.
  				document.getDocumentElement().normalize();
  				// get the sections
  				Element naConfig = NAuditXmlHandler.getChildNode(document, "NAuditLogAppConfiguration");
  				if (naConfig != null)
  				{
         		logApps = NAuditXmlHandler.getChildNode(naConfig, "EventConfiguration");
      			
  					if (logApps != null)
  					{
  						// A node from another document can't be appended directly, so it is first
  						// imported into the logging schema's own document. It goes to a copy, so the
  						// session's cached schema stays as built.
  						loggingSchema = (Element)loggingSchema.cloneNode(true);
  						Element importNode = (Element)loggingSchema.getOwnerDocument().importNode(logApps, true);
  						loggingSchema.appendChild(importNode);
  						eSchema.appendChild( appDoc.importNode(logApps, true));
  					}
  				}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// groupedEvents holds every ID placed in some group. checkEvents records whether
			// leftover ungrouped events still need the catch-all group.
			boolean			checkEvents		= true;
			Vector			groupedEvents	= new Vector();
			// getElementsByTagName searches all descendants, not just direct children.
			NodeList		groups			= appSchema.getElementsByTagName("Group");
			NodeList		events			= appSchema.getElementsByTagName("Event");
			Element			defaultGroup	= appDoc.createElement("Group");
				
			defaultGroup.setAttribute("name", m_res.getString("NAUDIT_EC_NOGROUP_NAME"));
			
			if (null != groups    &&
				  groups.getLength() > 0)
			{
				for (int i = 0; i < groups.getLength(); i++)
				{
					// The shallow import keeps the group's attributes but not its children, so the
					// group holds only the events its range lists.
					Node nGroup = appDoc.importNode(groups.item(i), false);
					
					// The group's first child carries the event ID range, e.g. values="46"
					String range = groups.item(i).getFirstChild().getAttributes().getNamedItem("values").getNodeValue();
					// The range string is expanded into a list of event ID strings, each of which
					// is looked up below.
					Vector	eventIDs = new Range(range).getValues();
					
					for (int j = 0; j < eventIDs.size(); j++)
					{
						String eventID		= (String)eventIDs.get(j);
						// An ID listed in a range but missing from the schema gets a placeholder
						// event with a localized description.
						Element eventNode	= NAuditXmlHandler.getChildNodeByAttribute(appSchema, "eventID", eventID);
						
						// If we couldn't find the event, create a placeholder one.
						if (null == eventNode)
						{
							eventNode = appDoc.createElement("Event");
							eventNode.setAttribute("description", m_res.getString("NAUDIT_EC_BADEVENT"));
							eventNode.setAttribute("eventID", eventID);
						}
						nGroup.appendChild(appDoc.importNode(eventNode, true));
						
						// Keep track of which events we've added to a group
						if (!groupedEvents.contains(eventID))
							groupedEvents.add(eventID);
					}
					eSchema.appendChild(nGroup);
				}
			}
			else
			{
				// With no groups, every event goes into the catch-all group. Nothing can be left
				// over, so the later check is skipped.
				for (int i = 0; i < events.getLength(); i++)
					defaultGroup.appendChild(appDoc.importNode(events.item(i), true));
				
				checkEvents = false;
				eSchema.appendChild(defaultGroup);
			}
			
			if (checkEvents)
			{
				boolean addedEvents = false;
				
				// Example: events 1, 2 and 3, with one group covering 1 and 2, leave 3 for the
				// catch-all group. If every event is grouped, the catch-all group is never
				// appended.
				for (int i = 0; i < events.getLength(); i++)
				{
					String eventID = events.item(i).getAttributes().getNamedItem("eventID").getNodeValue();
					
					if (!groupedEvents.contains(eventID))
					{
						defaultGroup.appendChild(appDoc.importNode(events.item(i), true));
						addedEvents = true;
					}
				}

				if (addedEvents)
					eSchema.appendChild(defaultGroup);
			}

			// eSchema becomes the root that the stylesheet receives.
			appDoc.appendChild(eSchema);
			
			Hashtable params = new Hashtable();
  		// sortBy is passed to the stylesheet only when the request carries it.
  		String	sortBy = req.getParameter("sortBy");

  		if (sortBy != null)
  			params.put("sortBy", sortBy);

  		// The transformed output is stored under xmldata for the JSP to display.
  		String	xmldata = NAuditXmlHandler.processXSLT(getDirPropertyBook().getSession(), context, "logapps/EventConfigTable.xsl", appDoc.getDocumentElement(), params);
  	  
  	  m_JSPDataObject.put("xmldata",  xmldata);
		}
		catch (Exception spie)
		{
			// Any failure reports an error and returns without calling super.show.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}

		super.show(context);
	}
	
	/**
	 * Rebuilds the configuration XML from the form submission and stages it on the directory
	 * object, then lets the base class cache the page.
	 */
	public void cache(PropertyPageContext context) throws PageException
	{
		NSObject						nsObj	= getDirPropertyBook().getNSObject();
		HttpServletRequest	req		= context.getHttpServletRequest();

		String[]		events		= req.getParameterValues("event");
		// An unchecked checkbox is not submitted, so a missing value means "false".
		String			enabled		= req.getParameter("enabled");
		String			naConfigXml	= null;
		String			appID		= "";

		if (enabled == null)
			enabled = "false";
		
		// No selected events becomes an empty array rather than null before the XML is built.
		if (events == null)
			events = new String[0];
		
		
		ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
		if ( objAttr != null)
		{
			Enumeration e = objAttr.getValueComponents();

			while ( e.hasMoreElements() )
			{
				// As in show(), only the last value of the attribute is kept.
				naConfigXml = e.nextElement().toString();
			}
		}
		
		objAttr = nsObj.getAttribute("NAuditAppID");
		if ( objAttr != null)
			appID = objAttr.getValueComponents().nextElement().toString();
		

  	// Combines the existing configuration, the application ID, the selected event IDs and the
  	// enabled flag into the new configuration string.
  	String eventsXML = NAuditXmlHandler.createLogAppEventsXml(naConfigXml, appID, events, enabled);
		String[] attrs		= {"NAuditConfiguration"};
		String[] attrVals	= {eventsXML};

		try
		{
			// A failed write is wrapped in a PageException, and super.cache is then skipped.
			attributeWriter(nsObj, attrs, attrVals);
		}
		catch (Exception e)
		{
			D.out(e);
			throw new PageException(e);
		}
		
		super.cache(context);
	}

	/**
	 * Writes single-valued attributes, pairing attr[i] with attrVal[i]. It creates a missing
	 * attribute from the namespace definition, replaces the first value of an existing one, and
	 * deletes one whose new value is empty. An empty value for a missing attribute does nothing.
	 */
	private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
	
		// Arrays of different lengths write nothing and raise no error.
		if ( attr.length == attrVal.length )
		{
			
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

			int numAttrs = attr.length;
			for (int i = 0; i < numAttrs; i++)
			{
				ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);

				if (objAttr == null && !attrVal[i].equals(""))
				{
					AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
					Syntax syntax = attrDef.getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);
					objAttr = new ObjectAttribute(attrDef);
					objAttr.addComponent(val);
					nsObj.addAttribute(objAttr);
				}
				else if (objAttr != null && !attrVal[i].equals(""))
				{
					Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);
					// Only the first value component is swapped; any further values stay.
					ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();

					objAttr.replaceComponent(oldValue, val);
				}
				else if (objAttr != null && attrVal[i].equals(""))
					nsObj.deleteAttribute(attr[i]);
			}
		}
	}

	/**
	 * Multi-valued writer: it places attrVal[0] by creating the attribute or by clearing all of
	 * its values, then appends the rest. Null or empty input deletes an existing attribute.
	 */
	private static void mvAttributeWriter(NSObject nsObj, String attr, String[] attrVal) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
		ObjectAttribute objAttr = nsObj.getAttribute(attr);
		Syntax	syntax = null;

		if (objAttr == null && attrVal != null && attrVal.length > 0)
		{
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
			AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr);
			syntax = attrDef.getSyntax();
			ValueComponent val = syntax.createValueComponent(attrVal[0]);
			objAttr = new ObjectAttribute(attrDef);
			objAttr.addComponent(val);
			nsObj.addAttribute(objAttr);

		}
		else if (objAttr != null && (attrVal == null || attrVal.length == 0))
			nsObj.deleteAttribute(attr);
		else
		{
			if (objAttr != null && attrVal != null && attrVal.length > 0)
			{
				syntax = objAttr.getAttributeDefinition().getSyntax();
				Enumeration values = objAttr.getValueComponents();

				// The enumeration is fetched again after each removal so iteration never runs over
				// a changed collection; the loop ends once no values remain.
				for (; values.hasMoreElements(); values = objAttr.getValueComponents())
				{
					ValueComponent value = (ValueComponent)values.nextElement();

					objAttr.removeComponent(value);
				}
				
				objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
			}
		}
		
		// Values from index 1 on are appended using the syntax set in whichever branch above ran.
		if (attrVal != null)
		{
			int	numAttrs	= attrVal.length;

			for (int i = 1; i < numAttrs; i++)
				objAttr.addComponent(syntax.createValueComponent(attrVal[i]));
		}
		
		return;
	}
}
