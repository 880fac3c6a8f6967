/*
 * Backs a directory property page that manages the NAuditAppContainers attribute of the edited
 * object and the application objects inside each listed container. show reads that attribute and
 * calls createContainerRow once per container, joining the HTML into m_JSPDataObject for the page
 * to render. cache acts on the posted appAction, changing the container list or creating,
 * deleting, enabling or disabling applications, then passes on to super.cache. When an upload is
 * flagged, createApp calls importLSC, which uses isFileUnicode to pick a charset and turns the
 * file into attributes for the new object. m_res is loaded only in show, and both
 * createContainerRow and cache's error messages read it.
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
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class ServerConfigApps extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show and then kept for the life of this page instance.
	 */
	ResourceBundle m_res = null;

	public void show(PropertyPageContext context) throws PageException
	{
		HttpServletRequest req = context.getHttpServletRequest();

		// The bundle is built only once, using the locale of the first request, so later requests
		// with a different locale still get the first bundle.
		if ( m_res == null )
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
		}

		// A new Properties object for each show, so an earlier table is never shown again; when
		// the attribute is missing, the NAuditLogAppContainers key is simply not set.
		m_JSPDataObject = new Properties();
		String appAction = req.getParameter("appAction");

		try
		{
			NSObject nsObj = getDirPropertyBook().getNSObject();
			AdminNamespace namespace = nsObj.getObjectEntry().getAdminNamespace();
			
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditAppContainers");

			if ( objAttr != null )
			{
				// Numbers the containers from 1 and is passed to createContainerRow, where it
				// becomes the collapsible div id ("1") and its toggle image id ("1Img"), which
				// keeps ids unique within the page.
				int count = 1;

				Enumeration containers = objAttr.getValueComponents();
				String containerTable = "";

				while (containers.hasMoreElements())
				{
					// The string form of each value component is used as the container's DN.
					containerTable += createContainerRow(namespace, containers.nextElement().toString(), count);
					count++;
				}
				
				m_JSPDataObject.put("NAuditLogAppContainers", containerTable);
			}
		}
		catch(Exception spie)
		{
			// Any failure is shown as the page error, and the return skips super.show.
			eMFrameUtils.setErrorMessage(spie, context);

			return;
		}

		super.show(context);
	}
	
	/**
	 * Returns a one-row header table with a toggle image, a type icon and a container checkbox,
	 * followed by a div that lists each child object with its checkbox, link and enabled or
	 * disabled icon. On an SPIException it returns "", so that container drops out of the list.
	 * For example, count 2 gives a div id "2" and an image id "2Img", which the toggleNav call in
	 * the header refers to.
	 */
	public String createContainerRow(AdminNamespace namespace, String containerDn, int count)
	{
		String appTables = "";
		String containerTable = "";
		
		try
		{
			ObjectEntry containerOe = namespace.getObjectEntry(containerDn);
			// The object type name picks the icon file, "<type>.gif".
			String containerType = containerOe.getObjectType().getName();
			containerTable += "<table width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\">" + "\n" + 
							  "\t" + "<tr  style=\"background: #ffffff\">" + "\n" + 
							  "\t\t" + "<td valign=\"middle\" width=\"18\">" +
							  "<A href=\"javascript:toggleNav('" + count + "','" + count + "Img'); \">" +
							  "<IMG alt=\"" + m_res.getString("NA_MINUS_ALT_TEXT") + "\" border=\"0\" align=\"absMiddle\" width=\"12\" " +
							  "src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"" +count + "Img\">" +
							  "</A></td>" + "\n" +
							  "\t\t" + "<td valign=\"middle\"  width=\"18\"><img alt=\"" + ServerConfigSummary.escapeHtml(containerOe.getName()) + " " + 
							  m_res.getString("NA_CONTAINER_ALT_TEXT") + "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + 
							  containerType + ".gif\">" + "</td>" + "\n" +
							  "\t\t" + "<td align=\"left\" class=\"smalltext\"><input onclick=\"selectContainer(this)\" value=\""+ServerConfigSummary.escapeHtml(containerDn)+
							  "\" name=\"container\" type=\"checkbox\">&nbsp;" + ServerConfigSummary.escapeHtml(containerOe.getName()) + "</td>" + "\n" + 
							  "\t" + "</tr>" + "\n" + "\t" + "<tr>" + "\n" + "\t\t" + "<td class=\"tableline\" height=\"1\" colspan=\"3\"></td>" + "\n" + 
							  "\t" + "</tr>" + "\n" + "</table>" + "\n";

			// The div id matches the count used by toggleNav above, so the header link can show or
			// hide this list.
			appTables = "<div style=\"display:block; overflow: auto;\" id=\"" + count + "\">" + "\n";
			appTables += "<table cellpadding=\"3\" cellspacing=\"0\" width=\"100%\">" + "\n";
			
			ObjectEntryEnumeration children = namespace.getChildren(containerOe);

			while (children.hasMoreElements())
			{
				ObjectEntry app = children.next();
				
				String appDn = app.getFullName();
				String appTypeName = app.getObjectType().getName();
				// An application with no NAuditDisabled attribute counts as enabled.
				String disabled = "0";
				
				ObjectAttribute disabledAttr = namespace.getAttribute(app, "NAuditDisabled");
				
				if ( disabledAttr != null )
				{
					// Only the first value of the attribute is read.
					disabled = disabledAttr.getValueComponents().nextElement().toString();
				}
				
				appTables += "\t" + "<tr>" + "\n" + 
							 "\t\t" + "<td width=\"52\" valign=\"middle\" align=\"right\" style=\"padding-right: 0\"><img alt=\"" + ServerConfigSummary.escapeHtml(app.getName()) + 
							 "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + appTypeName + ".gif\"></td>" + "\n" + 
							 "\t\t" + "<td class=\"smalltext\" align=\"left\" >" + 
							 "<input type=\"checkbox\" name=\"app\" onclick=\"selectRow(this)\" value=\"" + ServerConfigSummary.escapeHtml(appDn) + "\">" +
							 "&nbsp;<a href=\"#\" onclick=\"doServer('" + ServerConfigSummary.escapeJs(appDn) + "')\">" + ServerConfigSummary.escapeHtml(app.getName()) + "</a>" +  
							 "</td>" + "\n";
				
				// Only "0" counts as enabled and gets a link that posts 'disable'; every other
				// value, such as "1", shows the disabled icon with a link that posts 'enable'.
				if ( disabled.equals("0") )
				{
					appTables += "\t\t" + "<td align=\"left\" width=\"50%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('disable','" + ServerConfigSummary.escapeJs(appDn) + "');return false\">" + 
								 "<img border=\"0\" src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\"" + 
								 m_res.getString("NAuditStatus.Enabled") +  
								 "\"/></a></td>" + "\n";
				}
				else
				{
					appTables += "\t\t" + "<td align=\"left\" width=\"50%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('enable','" + ServerConfigSummary.escapeJs(appDn) + "');return false\">" + 
							 "<img border=\"0\" src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\"" + 
							 m_res.getString("NAuditStatus.Disabled") +  
							 "\"/></a></td>" + "\n";
				}

				appTables += "\t" + "</tr>" + "\n" + 
 							 "\t" + "<tr>" + "\n" + 
 							 "\t\t" + "<td class=\"tableline\" height=\"1\" colspan=\"3\"></td>" + "\n" + 
 							 "\t" + "</tr>" + "\n";
			}
			// A container with no children still closes an empty table and div.
			appTables += "</table></div>" + "\n";
		}
		catch (SPIException spi)
		{
			spi.printStackTrace();
			return "";
		}
		
		return(containerTable + appTables);
	}

	/**
	 * Applies the posted appAction, matched without regard to case, to the directory before
	 * calling super.cache; with no appAction, nothing is changed. Namespace, SPI, veto and
	 * component errors are wrapped in PageException, so super.cache runs only when every step
	 * succeeds.
	 */
	public void cache(PropertyPageContext context) throws PageException
	{
		NSObject nsObj = getDirPropertyBook().getNSObject();
		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

		HttpServletRequest req = context.getHttpServletRequest();
		String appAction = req.getParameter("appAction");
		String containerDN = req.getParameter("containerDN");

		try
		{
			if (appAction != null)
			{
				if ( appAction.equalsIgnoreCase("addContainer") )
				{
					// Only null is rejected here; an empty containerDN still goes on to build a
					// value.
					if ( containerDN == null )
					{
						throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"), 
								 				m_res.getString("NAUDIT_ERRORMSG_INVALID_CONTAINER_SPECIFIED"));
					}

					ObjectAttribute attrib = nsObj.getAttribute("NAuditAppContainers");
					
					// The first container creates the attribute from its schema definition; after
					// that each new value is checked against the existing ones.
					if ( attrib == null )
					{
						AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, "NAuditAppContainers");
						Syntax syntax = attrDef.getSyntax();
						ValueComponent val = syntax.createValueComponent(containerDN);
						attrib = new ObjectAttribute(attrDef);
						attrib.addComponent(val);
						nsObj.addAttribute(attrib);
					}
					else
					{
						Syntax syntax = attrib.getAttributeDefinition().getSyntax();
						ValueComponent val = syntax.createValueComponent(containerDN);

						// Adding a container that is already listed is refused rather than stored
						// twice.
						if ( attrib.contains(val) )
						{
							throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"), 
													m_res.getString("NAUDIT_ERRORMSG_CONTAINER_ALREADY_EXISTS"));
						}

						attrib.addComponent(val);
					}
				}
				else if ( appAction.equalsIgnoreCase("removeContainer") )
				{
					// These are the DN values of the container checkboxes written by
					// createContainerRow.
					String containers[] = req.getParameterValues("container");

					if (containers == null)
					{
						throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_REMOVING_CONTAINER"), 
												m_res.getString("NAUDIT_ERRORMSG_VALID_CONTAINER_NOT_SPECIFIED"));
					}

					ObjectAttribute attrib = nsObj.getAttribute("NAuditAppContainers");

					if ( attrib != null )
					{
						int size = attrib.getComponentCount();

						// If the number of selected containers equals the number of stored values,
						// the whole attribute is deleted; otherwise each selected value is
						// removed. For example, with 3 stored and 2 selected, two values are
						// removed, and with 3 selected the attribute is dropped.
						if ( size != containers.length )
						{
							Syntax syntax = attrib.getAttributeDefinition().getSyntax();

							for (int i = 0; i < containers.length; i++)
							{
								attrib.removeComponent(syntax.createValueComponent(containers[i]));
							}
						}
						else
						{
							nsObj.deleteAttribute("NAuditAppContainers");
						}
					}
				}
				else if ( appAction.equalsIgnoreCase("deleteApp") )
				{
					// The DN values of the checked app checkboxes.
					String apps[] = req.getParameterValues("app");

					if (apps == null)
					{
						throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_DELETING_APP"),
												m_res.getString("NAUDIT_ERRORMSG_VALID_APP_NOT_SPECIFIED"));
					}

					// Apps are deleted one at a time, so a failure partway leaves the earlier ones
					// already deleted.
					for (int i=0;i<apps.length;i++)
					{
						ObjectEntry appOe = namespace.getObjectEntry(apps[i]);
						namespace.delete(appOe);
					}
				}
				else if ( appAction.equalsIgnoreCase("createApp") )
				{
					// The new entry goes under containerDN with the posted name and object type,
					// and attribute definitions are looked up against that container.
					String app = req.getParameter("appName");
					String appType = req.getParameter("appType");
					ObjectEntry container = namespace.getObjectEntry(containerDN);
					ObjectEntry appOe = namespace.createObjectEntry(container, app, appType); 
					Vector attrs = new Vector();
					AttributeDefinition disabledDef = 
						namespace.getAttributeDefinition(container, "NAuditDisabled");
					Syntax disabledSyntax = disabledDef.getSyntax();
					// A new application starts enabled, with NAuditDisabled set to "0".
					ValueComponent disabledVal = disabledSyntax.createValueComponent("0");
					ObjectAttribute disabledAttr = new ObjectAttribute(disabledDef);
					disabledAttr.addComponent(disabledVal);
					AttributeDefinition cnDef = namespace.getAttributeDefinition(container, "CN");
					Syntax cnSyntax = cnDef.getSyntax();
					ValueComponent cnVal = cnSyntax.createValueComponent(app);
					ObjectAttribute cnAttr = new ObjectAttribute(cnDef);
					cnAttr.addComponent(cnVal);
	
					// CN and NAuditDisabled go first, and importLSC may append ID, name and schema
					// attributes to the same vector.
					attrs.addElement(cnAttr);
					attrs.addElement(disabledAttr);
					
					// The mere presence of the _lsc parameter makes the request be read as a
					// multipart upload.
					if ( req.getParameter("_lsc") != null )
					{
						importLSC(req, container, namespace, attrs);
					}
					
					// The object is built and created in one step, with all the gathered
					// attributes.
					NSObject nsObject = namespace.createNSObject(appOe, attrs);
					namespace.create(nsObject);
					
					// create/update the logging schema
					String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(getDirPropertyBook().getSession(), context);
					
					if ( schemaInfo != null )
					{
						Element loggingSchema =
							NAuditLscHandler.createLoggingSchema(getDirPropertyBook().getSession(), context, schemaInfo[0], schemaInfo[1]);
						
						if ( loggingSchema != null )
						{
							NAuditLscHandler.setLoggingSchemaCache(getDirPropertyBook().getSession(), context, loggingSchema);
						}
					}
				}
			}
			
			// Enable and disable are handled apart from the chain above and take their target from
			// appDN.
			String appDN = req.getParameter("appDN");
			
			if ( appAction != null && ( appAction.equalsIgnoreCase("disable") || appAction.equalsIgnoreCase("enable") ) )
			{
				try
				{
					ObjectEntry appOe = namespace.getObjectEntry(appDN);
					// getDetails loads the full object, which is changed in memory and then
					// written back by update.
					NSObject nauditNSObject = namespace.getDetails(appOe);
					ObjectAttribute objAttr = nauditNSObject.getAttribute("NAuditDisabled");
					
					if ( objAttr == null )
					{
						AttributeDefinition attrDef = namespace.getAttributeDefinition(appOe, "NAuditDisabled");
						Syntax syntax = attrDef.getSyntax();
						// 'disable' stores "1" and 'enable' stores "0".
						ValueComponent val = syntax.createValueComponent((appAction.equalsIgnoreCase("disable") ?  "1" : "0") );
						objAttr = new ObjectAttribute(attrDef);
						objAttr.addComponent(val);
						nauditNSObject.addAttribute(objAttr);
					}
					else
					{
						Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
						ValueComponent val = syntax.createValueComponent((appAction.equalsIgnoreCase("disable") ?  "1" : "0") );

						// Only the first existing value is replaced.
						ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
						objAttr.replaceComponent(oldValue, val);
					}
					
					namespace.update(nauditNSObject);
				}
				catch (Exception e)
				{
                    e.printStackTrace();
                    // Any failure while toggling is wrapped, so the outer handlers do not see it.
                    throw new PageException(e);
				}
			}
		}
		catch (ComponentCreationException cce)
		{
			cce.printStackTrace();
			throw new PageException(cce);
		}
		catch (NamespaceException ne)
		{
			ne.printStackTrace();
			throw new PageException(ne);
		}
		catch (SPIException spie)
		{
			spie.printStackTrace();
			throw new PageException(spie);
		}
		catch (SnapinVetoException sve)
		{
			sve.printStackTrace();
			throw new PageException(sve);
		}

		super.cache(context);
	}
	
	/**
	 * Reads the uploaded temp file line by line, and each line becomes one value of a per-language
	 * schema attribute. The first line that starts with "#^" also supplies NAuditAppID,
	 * NAuditAppName and the language. The results are appended to attrs for createApp to store,
	 * and any failure becomes a PageException.
	 */
	private void importLSC(HttpServletRequest req, ObjectEntry container, AdminNamespace namespace, Vector attrs) throws PageException
	{
		boolean foundAppIdentifier = false;
		
		try
		{
		    // Must run first, because the multipart parse is what makes _lsc.tempFile readable as
		    // a parameter.
		    getDirPropertyBook().parseMultipartFormData(req, null);
		    
		    String filepath = req.getParameter("_lsc.tempFile");

		    // no file was uploaded: the application is created without a schema
		    if ( filepath == null )
		    {
		    	return;
		    }
		    String language = null;
		    AttributeDefinition schemaDef = null;
		    Syntax schemaSyntax = null;
		    ObjectAttribute schemaAttr = null;
		    BufferedReader br = null;
		    
		    // A file judged Unicode is read as UTF-16, and any other file uses the platform
		    // default charset.
		    if ( isFileUnicode(filepath) )
		    {
		    	br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "UTF-16"));
		    }
		    else
		    {
		    	br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath)));
		    }

		    // skip unprintable unicode text symbols
		    while ( br.ready() )
		    {
		    	StringBuffer line = new StringBuffer(br.readLine());
		    	
		    	// Leading characters that Java treats as identifier-ignorable, such as a
		    	// byte-order mark, are cut off before the line is used.
		    	if ( line.length() > 0 && Character.isIdentifierIgnorable(line.charAt(0)) )
		    	{
		    		int index;
		    		
		    		for (index=0;index<line.length();index++)
		    		{
		    			if ( !Character.isIdentifierIgnorable(line.charAt(index)) )
		    			{
		    				break;
		    			}
		    		}
		    		
		    		line = new StringBuffer(line.substring(index));
		    	}

		    	String schema = line.toString();
		    	
		    	// Only the first header line is parsed, and it is also stored as a schema value
		    	// below, like any other line.
		    	if ( foundAppIdentifier == false && schema.startsWith("#^") )
		    	{
		    		// Tokens are split on '^' with empty ones skipped, and the first two are
		    		// dropped. For example, "#^t^7^Mail^EN" gives appId "7", appName "Mail" and
		    		// language "EN".
		    		StringTokenizer st = new StringTokenizer(schema,"^");

		    		String appId = null;
		    		String appName = null;

		    		if ( st.hasMoreTokens() )
		    		{
		    			st.nextToken();
		    		}
		    		
		    		if ( st.hasMoreTokens() )
		    		{
		    			st.nextToken();
		    		}

		    		if ( st.hasMoreTokens() )
		    		{
		    			appId = st.nextToken();
		    		}

		    		if ( st.hasMoreTokens() )
		    		{
		    			appName = st.nextToken();
		    		}
		    		
		    		if ( st.hasMoreTokens() )
		    		{
		    			 language = st.nextToken();
		    		}
		    		
		    		if ( appId != null )
		    		{
		    			AttributeDefinition appIdDef = namespace.getAttributeDefinition(container, "NAuditAppID");
		    			Syntax appIdSyntax = appIdDef.getSyntax();
		    			ObjectAttribute appIdAttr = new ObjectAttribute(appIdDef);
		    			ValueComponent appIdVal = appIdSyntax.createValueComponent(appId);
		    			appIdAttr.addComponent(appIdVal);
		    			attrs.addElement(appIdAttr);
		    		}

		    		if ( appName != null )
		    		{
		    			AttributeDefinition appNameDef = namespace.getAttributeDefinition(container, "NAuditAppName");
		    			Syntax appNameSyntax = appNameDef.getSyntax();
		    			ObjectAttribute appNameAttr = new ObjectAttribute(appNameDef);
		    			ValueComponent appNameVal = appNameSyntax.createValueComponent(appName);
		    			appNameAttr.addComponent(appNameVal);
		    			attrs.addElement(appNameAttr);
		    		}

		    		// For values longer than two characters, every occurrence of the second
		    		// character is lowercased; for example "ZHS" becomes "ZhS", while "EN" stays
		    		// as it is.
		    		if ( language != null && language.length() > 2 )
		    		{
			    		language = language.replace( language.charAt(1), Character.toLowerCase(language.charAt(1)));
		    		}
		    		
		    		foundAppIdentifier = true;
		    	}
		    	
		    	// The schema attribute is chosen on the first line read, so a language from a
		    	// header that is not on the first line does not affect which attribute is used.
		    	if ( schemaDef == null )
		    	{
		    		if ( language == null )
		    		{
		    			// Without a language, the English schema attribute is used.
		    			schemaDef = namespace.getAttributeDefinition(container, "NAuditAppSchemaEn");
		    		}
		    		else
		    		{
		    			schemaDef = namespace.getAttributeDefinition(container, "NAuditAppSchema" + language);
		    		}
		    		
		    		schemaSyntax = schemaDef.getSyntax();
		    		schemaAttr = new ObjectAttribute(schemaDef);
		    	}
		    	
		    	ValueComponent schemaVal = schemaSyntax.createValueComponent(schema);
		    	
		    	schemaAttr.addComponent(schemaVal);
		    }
		    
		    // an empty file gives no schema attribute
		    if ( schemaAttr != null )
		    {
		    	// The schema attribute holds every line read, the header included.
		    	attrs.addElement(schemaAttr);
		    }
		    
		    br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PageException(e);
		}
	}

	/**
	 * Reads the first line as ISO-8859-1 and reports Unicode when its first character can begin a
	 * Unicode identifier. Any exception, including the one an empty file causes when readLine
	 * returns null, gives false, and the file is then read with the default charset.
	 */
	private boolean isFileUnicode(String filepath)
	{
		boolean rv = false;
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "ISO-8859-1"));
			
	    	StringBuffer line = new StringBuffer(br.readLine());
	    	
	    	if ( line.length() > 0 && Character.isUnicodeIdentifierStart(line.charAt(0)) )
	    	{
	    		rv = true;
	    	}
	    	
	    	br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rv = false;
		}
		
		return(rv);
	}
	
    /**
     * For each name and value pair, it adds the attribute when it is missing and the value is
     * non-empty, replaces the first value when both are present, and deletes the attribute when
     * the value is empty. A missing attribute with an empty value is left alone. Arrays of
     * different lengths make it return without any change. It edits only the in-memory NSObject
     * and does not write to the namespace itself.
     */
    private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal) throws NamespaceException,
                                                                                                 SPIException,
                                                                                                 SnapinVetoException,
                                                                                                 ComponentCreationException
    {
		if ( attr.length != attrVal.length )
		{
			return;
		}

		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

		int numAttrs = attr.length;

		for (int i = 0; i < numAttrs; i++)
		{
			ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);

			if ( objAttr == null && !attrVal[i].equals("") )
			{
				AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
				Syntax syntax = attrDef.getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);
				objAttr = new ObjectAttribute(attrDef);
				objAttr.addComponent(val);
				nsObj.addAttribute(objAttr);
			}
			else if ( objAttr != null && !attrVal[i].equals("") )
			{
				Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);

				ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
				objAttr.replaceComponent(oldValue, val);
			}
			else if ( objAttr != null && attrVal[i].equals("") )
			{
				nsObj.deleteAttribute(attr[i]);
			}
		}
    }
}
