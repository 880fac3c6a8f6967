/*
 * Renders and edits a directory object's logging-channel setup as an admin property page. show
 * reads the object's NAuditChannelContainers values and its NAuditChannel default.
 * createContainerRow turns each container and its child channels into HTML, escaped through
 * htmlEncode and jsEncode, and show passes that HTML to the JSP through m_JSPDataObject. cache
 * reads channelAction from the posted form and then does one of these: adds or removes container
 * values on the page's object, deletes or creates channel objects, or flips a channel's
 * NAuditDisabled flag. After createChannel, cache leaves the new channel's name in the
 * editChannelDn request attribute, and the next show moves it into the JSP data.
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
import com.novell.naudit.reports.NAuditXmlHandler;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Property book page for managing channel containers and the logging channels they hold.
 */
public class ServerConfigChannels extends DirPropertyBookPage
{
	/**
	 * Resource bundle for labels and error texts, loaded on the first show call. cache reads it
	 * without loading it, so its error paths depend on show having already run on this instance.
	 */
	ResourceBundle m_res = null;
	
	public ServerConfigChannels() 
	{
	}

	/**
	 * Display the contents of the page.
	 *
	 * @param context	PropertyPageContext object
	 */
	public void show(PropertyPageContext context) throws PageException
	{
		HttpServletRequest req = context.getHttpServletRequest();

		// initialize resource bundle
		if (m_res == null)
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());

		// A new Properties object is made on every call, so keys from an earlier render do not
		// carry over to this one.
		m_JSPDataObject = new Properties();
		req.getParameter("channelAction");
		// cache sets this attribute after createChannel. It is removed once copied, so a later
		// show on the same request does not pick it up again.
		String channelDn = (String)req.getAttribute("editChannelDn");
		if (channelDn !=null)
		{
			m_JSPDataObject.put("EditChannelDn", channelDn);
			req.removeAttribute("editChannelDn");
		}
		
		try
		{
			NSObject nsObj = getDirPropertyBook().getNSObject();
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getAdminNamespace();
			
			// get default channel
			String channelDefault = "";
	        // Only the first value of NAuditChannel is used. When the attribute is absent the
	        // default stays empty, and createContainerRow then marks no channel as the default.
	        ObjectAttribute channelDefaultAttr = nsObj.getAttribute("NAuditChannel");
	        if (channelDefaultAttr != null)
	        {
	        	channelDefault = channelDefaultAttr.getValueComponents().nextElement().toString();
	        }

			// build list of existing containers
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditChannelContainers");
			if (objAttr != null)
			{
				// count starts at 1 and becomes each container's div id and image id (count plus
				// "Img"), so every toggleNav link controls its own section.
				int count = 1;
				Enumeration containers = objAttr.getValueComponents();
				String containerTable = "";
				while (containers.hasMoreElements())
				{
					// A container that fails to load returns an empty string from
					// createContainerRow, so it is left out instead of failing the whole page.
					containerTable += createContainerRow(namespace, containers.nextElement().toString(), count, channelDefault);
					count++;
				}
				// The key is left unset when the object has no containers attribute.
				m_JSPDataObject.put("NAuditChannelContainers", containerTable);
			}
		}
		catch(Exception spie)
		{
			// Any failure shows the error and returns before super.show, so super.show is not
			// called for this request.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}
		
		super.show(context);
	}
	
	/**
	 * Builds the HTML for a container header followed by a table of its channels.
	 */
	public String createContainerRow(AdminNamespace namespace, String containerDn, int count, String channelDefault)
	{
		// Returns two HTML fragments joined together. The first is a header table with a collapse
		// link and a container checkbox. The second is a div with id count that holds two table
		// rows per child of the container: the channel row and a separator line.
		String channelTables = "";
		String containerTable = "";
		try
		{
			ObjectEntry containerOe = namespace.getObjectEntry(containerDn);
			// The object type name picks the icon file, so the container's image follows its
			// directory class.
			String containerType = containerOe.getObjectType().getName();
			containerTable =
				"<table width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\n"
				+ "	<tr  style=\"background: #ffffff\">\n"
				+ "		<td valign=\"middle\" width=\"18\"><A href=\"javascript:toggleNav('" + count + "','" + count + "Img'); \"><IMG alt=\"" + m_res.getString("NA_MINUS_ALT_TEXT") + "\" border=\"0\" align=\"absMiddle\" width=\"12\" src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"" + count + "Img\"></A></td>\n"
				+ "		<td valign=\"middle\"  width=\"18\"><img alt=\"" + htmlEncode(containerOe.getName()) + " " + m_res.getString("NA_CONTAINER_ALT_TEXT") + "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + htmlEncode(containerType) + ".gif\"></td>\n"
				+ "		<td align=\"left\" class=\"smalltext\"><input onclick=\"selectContainer(this)\" value=\"" + htmlEncode(containerDn) + "\" name=\"container\" type=\"checkbox\">&nbsp;" + htmlEncode(containerOe.getName()) + "</td>\n"
				+ "	</tr>\n"
				+ "	<tr>\n"
				+ "		<td class=\"tableline\" height=\"1\" colspan=\"3\"></td>\n"
				+ "	</tr>\n"
				+ "</table>\n";

			channelTables = "<div style=\"display:block; overflow: auto;\" id=\"" + count + "\">\n"
				+ "<table cellpadding=\"3\" cellspacing=\"0\" width=\"100%\" border=\"0\">\n";
			ObjectEntryEnumeration children = namespace.getChildren(containerOe);
			while(children.hasMoreElements())
			{
				ObjectEntry channel = children.next();
				String channelDn = channel.getFullName();
				String channelName = channel.getName();
				String channelTypeName = channel.getObjectType().getName();
				String disabled = "0";
				// A missing NAuditDisabled attribute counts as "0", meaning enabled. Only its
				// first value is read.
				ObjectAttribute disabledAttr = namespace.getAttribute(channel, "NAuditDisabled");
				if (disabledAttr != null)
				{
					disabled = disabledAttr.getValueComponents().nextElement().toString();
				}
				
				channelTables += "	<tr>\n"
					+ "		<td width=\"5%\" valign=\"middle\" align=\"right\" style=\"padding-right: 0\"><img alt=\"" + htmlEncode(channel.getName()) + "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + htmlEncode(channelTypeName) + ".gif\"></td>\n"
					+ "		<td width=\"25%\" class=\"smalltext\" align=\"left\" ><input type=\"checkbox\" name=\"channel\" onclick=\"selectRow(this)\" value=\"" + htmlEncode(channelDn) + "\">&nbsp;<a href=\"#\" onclick=\"doServer('" + jsEncode(channelDn) + "')\">" + htmlEncode(channelName) + "</a></td>\n";

					// Any value other than "0" counts as disabled. The link sends the opposite
					// action, so an enabled channel offers status('disable') and a disabled one
					// offers status('enable'), and cache handles both.
					if (disabled.equals("0"))
					{
						channelTables += "		<td align=\"left\" width=\"10%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('disable','" + jsEncode(channelDn) + "');return false\"><img border=\"0\" src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\"" + m_res.getString("NAuditStatus.Enabled") + "\"/></a></td>\n";
					}
					else
					{
						channelTables += "		<td align=\"left\" width=\"10%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('enable','" + jsEncode(channelDn) + "');return false\"><img border=\"0\" src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\"" + m_res.getString("NAuditStatus.Disabled") + "\"/></a></td>\n";
					}
					// This is a prefix test, not an equality test: with a stored default of
					// "cn=Log", a channel "cn=Log2" also gets the marker. Each marked row's script
					// assigns defaultChannelDN and defaultName, so the last marked row's values
					// remain.
					if (channelDefault.length() > 0 && channelDn.startsWith(channelDefault))
					{
						channelTables += "	<td class=\"smalltext\">" + m_res.getString("NAUDIT_SUMMARY_LOGGING_CHANNEL") + "<script>defaultChannelDN=\"" + jsEncode(channelDn) + "\";defaultName=\"" + jsEncode(channelName) + "\";</script></td>\n"
							+ "	</tr>\n"
							+ "	<tr>\n"
							+ "	<td colspan=\"5\" height=\"1\" class=\"tableline\"></td>\n"
							+ "	</tr>\n";
					}
					else
					{
						channelTables += "	<td></td>\n"
							+ "	</tr>\n"
							+ "	<tr>\n"
							+ "	<td colspan=\"5\" height=\"1\" class=\"tableline\"></td>\n"
							+ "	</tr>\n";	
					}
			}
			// Closes the table and div opened before the loop, even when the container has no
			// children.
			channelTables += "</table></div>\n";
		}
		catch(SPIException spi)
		{
			spi.printStackTrace();
			// A lookup failure drops the whole container, header included, by returning an empty
			// string instead of a partial fragment.
			return "";
		}
		return containerTable + channelTables;
	}

	/**
	 * Escapes the five characters that can end HTML text or a quoted attribute; null gives an
	 * empty string. For example, a&"b becomes a&amp;&quot;b.
	 */
	private static String htmlEncode(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String jsEncode(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '=' || c == '-' || c == '_')
			{
				sb.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// A char is 16 bits, so toHexString gives at most four digits, and the loop pads
				// shorter results with leading zeros.
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}
		
	/**
	 * Save the changes.
	 *
	 * @param context	PropertyPageContext object
	 */
	public void cache(PropertyPageContext context) throws PageException
	{
		// Runs at most one branch of the action chain below, then checks separately for enable and
		// disable. super.cache runs only when nothing has thrown.
		NSObject nsObj = getDirPropertyBook().getNSObject();
		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
		HttpServletRequest req = context.getHttpServletRequest();
		String channelAction = req.getParameter("channelAction");
		String containerDN = req.getParameter("containerDN");
		try
		{
			if (channelAction != null)
			{
				if (channelAction.equalsIgnoreCase("addContainer"))
				{
					// addContainer needs containerDN. A missing parameter is reported as an error
					// instead of storing a null value.
					if (containerDN == null)
					{
					throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"), 
						m_res.getString("NAUDIT_ERRORMSG_INVALID_CONTAINER_SPECIFIED"));
					}
					
					ObjectAttribute attrib = nsObj.getAttribute("NAuditChannelContainers");
					// For the first container, the attribute is built from its definition with one
					// value and attached to the page's object.
					if(attrib == null)
					{
						AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, "NAuditChannelContainers");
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
						// A duplicate DN is rejected with its own message, and the attribute is
						// left unchanged.
						if (attrib.contains(val))
						{
							throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"),
								m_res.getString("NAUDIT_ERRORMSG_CONTAINER_ALREADY_EXISTS"));
						}

						// Container changes are made on nsObj in memory. This method calls no
						// namespace.update for them, unlike the enable and disable path.
						attrib.addComponent(val);
					}
				}
				else if (channelAction.equalsIgnoreCase("removeContainer"))
	        	{
					// The values come from the container checkboxes built in createContainerRow.
					// If none are selected, it is an error.
					String[] containers = req.getParameterValues("container");
					if (containers == null)
					{
						throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_REMOVING_CONTAINER"),
							m_res.getString("NAUDIT_ERRORMSG_VALID_CONTAINER_NOT_SPECIFIED"));
					}
					
					ObjectAttribute attrib = nsObj.getAttribute("NAuditChannelContainers");
					if (attrib != null)
					{
						int size = attrib.getComponentCount();
						// When the number selected equals the number stored, the whole attribute
						// is deleted instead of being emptied value by value. For example, 3
						// stored and 3 selected deletes the attribute, while 3 stored and 1
						// selected removes only that value.
						if (size != containers.length)
						{
							Syntax syntax = attrib.getAttributeDefinition().getSyntax();
							for(int i=0; i<containers.length; i++)
							{
								attrib.removeComponent(syntax.createValueComponent(containers[i]));
							}
						}
						else
						{
							nsObj.deleteAttribute("NAuditChannelContainers");
						}
					}
				}
				else if (channelAction.equalsIgnoreCase("deleteChannel"))
				{
					// The values come from the channel checkboxes. Each selected DN is looked up
					// and then deleted directly through the namespace.
					String[] channels = req.getParameterValues("channel");
					if (channels == null)
					{
						throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_DELETING_CHANNEL"),
							m_res.getString("NAUDIT_ERRORMSG_VALID_CHANNEL_NOT_SPECIFIED"));
					}
					for(int i=0; i<channels.length; i++)
					{
						ObjectEntry channelOe = namespace.getObjectEntry(channels[i]);
						namespace.delete(channelOe);
					}
				}
				else if (channelAction.equalsIgnoreCase("createChannel"))
				{
					String channel = req.getParameter("channelName");
					String channelType = req.getParameter("channelType");
					ObjectEntry container = namespace.getObjectEntry(containerDN);
					ObjectEntry channelOe = null;
					int index = -1;
					Vector attrs = new Vector();
					// The custom_java_ test must come before the custom_ test, because any type
					// containing custom_java_ also contains custom_. The suffix starts 12
					// characters past the match, the length of custom_java_, so custom_java_Foo
					// gives Foo for the log driver XML.
					if ((index = channelType.toLowerCase().indexOf("custom_java_")) != -1)
					{
						channelOe = namespace.createObjectEntry(container, channel, "NAuditJava");

						// create NAuditConfiguration
						String javaXmlConfig = NAuditXmlHandler.createLogDriverXml(channelType.substring(index + 12));
				        AttributeDefinition javaLogDriverDef = namespace.getAttributeDefinition(container, "NAuditConfiguration");
						Syntax javaLogDriverSyntax = javaLogDriverDef.getSyntax();
						ValueComponent javaLogDriverVal = javaLogDriverSyntax.createValueComponent(javaXmlConfig);
				        ObjectAttribute javaLogDriverAttr = new ObjectAttribute(javaLogDriverDef);
				        javaLogDriverAttr.addComponent(javaLogDriverVal);
				        
						// create NAuditDriverName
				        AttributeDefinition driverNameDef = namespace.getAttributeDefinition(container, "NAuditDriverName");
						Syntax driverNameSyntax = driverNameDef.getSyntax();
						// Java channels always get the driver name lgdjava; the type's suffix goes
						// into the XML configuration instead.
						ValueComponent driverNameVal = driverNameSyntax.createValueComponent("lgdjava");
				        ObjectAttribute driverNameAttr = new ObjectAttribute(driverNameDef);
				        driverNameAttr.addComponent(driverNameVal);
				        
				        attrs.addElement(driverNameAttr);
						attrs.addElement(javaLogDriverAttr);
					}
					else if ((index = channelType.toLowerCase().indexOf("custom_")) != -1)
					{
						channelOe = namespace.createObjectEntry(container, channel, "NAuditChannel");
						// Seven is the length of custom_, so custom_lgdmon gives the driver name
						// lgdmon.
						String driverName = channelType.substring(index + 7);

						// create NAuditDriverName
				        AttributeDefinition driverNameDef = namespace.getAttributeDefinition(container, "NAuditDriverName");
						Syntax driverNameSyntax = driverNameDef.getSyntax();
						ValueComponent driverNameVal = driverNameSyntax.createValueComponent(driverName);
				        ObjectAttribute driverNameAttr = new ObjectAttribute(driverNameDef);
				        driverNameAttr.addComponent(driverNameVal);
				        
				        attrs.addElement(driverNameAttr);

				    	// Only monitor drivers get an ACL attribute. It has two entries that grant
				    	// the page's object rights on NAuditDriverStatus and
				    	// NAuditDriverArguments.
				    	if(driverName.equalsIgnoreCase("lgdmon") || driverName.equalsIgnoreCase("lgdmonitor"))
				    	{
				    		//ACL attributes for Monitor characteristics
				            Vector statusAcl = new Vector();
				            statusAcl.addElement("NAuditDriverStatus");  // attribute name
				            statusAcl.addElement(oe.getFullName());  // DN to assign rights to
				            statusAcl.addElement(new Long(7));  // assign default rights
				            
				            Vector argumentsAcl = new Vector();
				            argumentsAcl.addElement("NAuditDriverArguments");  // attribute name
				            argumentsAcl.addElement(oe.getFullName());  // DN to assign rights to
				            argumentsAcl.addElement(new Long(7));  // assign default rights
				        		
				            // Unlike the other definitions, which are looked up against the
				            // container, ACL is looked up against the new channel entry.
				            AttributeDefinition def = namespace.getAttributeDefinition(channelOe, "ACL");
				        	ObjectAttribute attribute = new ObjectAttribute(def);
				        	Syntax defSyn = def.getSyntax();
				        	ValueComponent statusAclVal = defSyn.createValueComponent(statusAcl);
				        	ValueComponent argumentsAclVal = defSyn.createValueComponent(argumentsAcl);
				        	attribute.addComponent(statusAclVal);
				        	attribute.addComponent(argumentsAclVal);
				            
				            attrs.addElement(attribute);
				    	}
					}
					else
					{
						// Any other type is used directly as the object class name.
						channelOe = namespace.createObjectEntry(container, channel, channelType);
					}

					// create NAuditDisabled
					// disabled default is "0"
			        AttributeDefinition disabledDef = namespace.getAttributeDefinition(container, "NAuditDisabled");
					Syntax disabledSyntax = disabledDef.getSyntax();
					ValueComponent disabledVal = disabledSyntax.createValueComponent("0");
			        ObjectAttribute disabledAttr = new ObjectAttribute(disabledDef);
			        disabledAttr.addComponent(disabledVal);
					
					// create CN
			        AttributeDefinition cnDef = namespace.getAttributeDefinition(container, "CN");
					Syntax cnSyntax = cnDef.getSyntax();
					ValueComponent cnVal = cnSyntax.createValueComponent(channel);
			        ObjectAttribute cnAttr = new ObjectAttribute(cnDef);
			        cnAttr.addComponent(cnVal);
			        
					// Every new channel gets CN and NAuditDisabled, added after any
					// driver-specific attributes.
					attrs.addElement(cnAttr);
					attrs.addElement(disabledAttr);
					
					// All collected attributes go into one NSObject, which a single create call
					// writes.
					NSObject nsObject = namespace.createNSObject(channelOe, attrs);
					namespace.create(nsObject);
					// The unrooted name reaches show through the request attribute, and show
					// passes it on to the JSP as EditChannelDn.
					String channelDN = namespace.getUnrootedName(channelOe);
					req.setAttribute("editChannelDn", channelDN);
				}
			}

			// channelDN comes from the status link rendered by createContainerRow.
			String channelDN = req.getParameter("channelDN");
			// Enable and disable are checked outside the chain above. A failure here reaches the
			// page as a PageException and skips super.cache.
			if (channelAction != null && (channelAction.equalsIgnoreCase("disable") || channelAction.equalsIgnoreCase("enable")))
			{
				try
				{
					ObjectEntry channelOE = namespace.getObjectEntry(channelDN);
					// The channel's full details are loaded, so the flag is changed on that object
					// and then written back with update.
					NSObject nauditNSObject = namespace.getDetails(channelOE);
					ObjectAttribute objAttr = nauditNSObject.getAttribute("NAuditDisabled");
					if (objAttr == null)
					{
						AttributeDefinition attrDef = namespace.getAttributeDefinition(channelOE, "NAuditDisabled");
						Syntax syntax = attrDef.getSyntax();
						// disable stores "1" and enable stores "0", which matches the "0" test in
						// createContainerRow.
						ValueComponent val = syntax.createValueComponent(channelAction.equalsIgnoreCase("disable") ? "1" : "0");
						objAttr = new ObjectAttribute(attrDef);
						objAttr.addComponent(val);
						nauditNSObject.addAttribute(objAttr);
					}
					else
					{
						Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
						ValueComponent val = syntax.createValueComponent(channelAction.equalsIgnoreCase("disable") ? "1" : "0");
						// Only the first existing value is replaced; any further values stay as
						// they are.
						ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
						objAttr.replaceComponent(oldValue, val);
					}

					namespace.update(nauditNSObject);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Any failure while toggling, including an unknown channelDN, is rethrown as a
					// PageException.
					throw new PageException(e);
				}
			}
		}
		catch(ComponentCreationException cce)
		{
			// Each namespace-layer failure is printed and rethrown as a PageException, so
			// super.cache is skipped.
			cce.printStackTrace();
			throw new PageException(cce);
		}
		catch(NamespaceException ne)
		{
			ne.printStackTrace();
			throw new PageException(ne);
		}
		catch(SPIException spie)
		{
			spie.printStackTrace();
			throw new PageException(spie);
		}
		catch(SnapinVetoException sve)
		{
			sve.printStackTrace();
			throw new PageException(sve);
		}
		
		super.cache(context);
	}

	
	/**
	 * Sub-method used to add or modify a list of attributes on an object.
	 * Nothing is written when the two arrays differ in length.
	 *
	 * @param nsObj			<code>NSObject</code> to modify
	 * @param attr			array that contains the attribute names
	 * @param attrVal		array that contains the attribute values that correspond to the attribute names
	 * @throws SPIException
	 */  
	private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal)
	throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
		// For each index: a non-empty value adds the attribute or replaces its first value, an
		// empty value deletes an existing attribute, and an empty value with no attribute does
		// nothing. Changes are made on nsObj only.
		if(attr.length == attrVal.length)
		{
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
			int numAttrs = attr.length;
			for(int i=0; i<numAttrs; i++)
			{
				ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);
				if(objAttr == null && !attrVal[i].equals(""))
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
					ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
					objAttr.replaceComponent(oldValue, val);
				}
				else if (objAttr != null && attrVal[i].equals(""))
				{
					nsObj.deleteAttribute(attr[i]);
				}
			}
		}
	}
}
