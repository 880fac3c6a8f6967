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
import com.novell.nps.gadgetManager.GadgetManager;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles data collection for the Server Configuration Filters JSP file.
 */
public class ServerConfigFilters extends DirPropertyBookPage
{
	/**
	 * The bundle is loaded in show. cache and createContainerRow read it without loading it, so
	 * they depend on show having run first on this instance.
	 */
	ResourceBundle m_res = null;

	/**
	 * Used to prepare data object for use in JSP.  Sets default channel
	 * and filter containers table in the data object.
	 */
	public void show (PropertyPageContext context)
	throws PageException
	{
		HttpServletRequest req = context.getHttpServletRequest();
		// The bundle is loaded once per page instance, using the locale of the first request.
		// Later requests reuse it whatever their locale.
		if (m_res == null) {
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
		}
		// A new data object is built on every show, so nothing from an earlier request carries
		// over.
		m_JSPDataObject = new Properties();

        // Check if user wanted to go directly to edit a filter
		String filterAction = req.getParameter("filterAction");
		// cache sets this request attribute after a filter is created, so the page opens the new
		// filter for editing.
		String filterDN = (String)req.getAttribute("editFilterDn");
		if (filterDN != null) {
		    m_JSPDataObject.put("EditFilterDn",filterDN);
		    req.removeAttribute("editFilterDn");
		}

        try {
    		// See if user wanted to edit a filter
		    if (filterAction != null) {
			    if (filterAction.equalsIgnoreCase("editFilter")) {
				    GadgetManager.launchGadget(getDirPropertyBook(),
						    context.getBaseGadgetInstance().getSession(),
						    req, "naudit%2eServerConfigBook", 5);
			    }
		    }

		    NSObject nsObj = getDirPropertyBook().getNSObject();
		    AdminNamespace namespace = nsObj.getObjectEntry().getAdminNamespace();

		    // Get default channel
		    String channelDefault = "";
		    ObjectAttribute channelDefaultAttr = nsObj.getAttribute("NAuditChannel");
		    if (channelDefaultAttr != null) {
			    // Only the first value of the channel attribute is used as the default.
			    channelDefault = channelDefaultAttr.getValueComponents().nextElement().toString();
			    m_JSPDataObject.put("DefaultChannel", channelDefault);
		    }

			// Iterate through containers
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditFilterContainers");
			if (objAttr != null) {
    			// The counter starts at 1 and gives each container its own ids: the div is "1",
    			// "2", … and the expand image is "1Img", "2Img", …. toggleNav in the row link
    			// relies on that pairing.
    			int count = 1;
    		    Enumeration containers = objAttr.getValueComponents();
    		    String containerTable = "";
    		    while (containers.hasMoreElements()) {
    		    	containerTable += createContainerRow(namespace, containers.nextElement().toString(), count);
    				count++;
    		    }
    			m_JSPDataObject.put("NAuditFilterContainers", containerTable);
		    }
        }
        catch(Exception spie){
            // On any error, the message is handed to the frame and super.show is skipped.
            eMFrameUtils.setErrorMessage(spie,context);
            return;
        }

		super.show(context);
	}

	/**
	 * Creates the html for a container row and the table of filters
	 * within that container on the Server Config Filters JSP.
	 */
	public String createContainerRow(AdminNamespace namespace, String containerDn, int count)
	{
        // rows in table
		String filterTables = "";
		String containerTable = "";
		try {
			// Get container object
			ObjectEntry containerOe = namespace.getObjectEntry(containerDn);
			String containerType = containerOe.getObjectType().getName();
			String containerName = escapeHtml(containerOe.getName());
			String containerDnHtml = escapeHtml(containerDn);
			containerTable = "<table width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\">\n" +
							 "	<tr  style=\"background: #ffffff\">\n" +
							 "		<td valign=\"middle\" width=\"18\"><A href=\"javascript:toggleNav('" + count + "','" + count + "Img'); \"><IMG alt=\"" + m_res.getString("NA_MINUS_ALT_TEXT") + "\" border=\"0\" align=\"absMiddle\" width=\"12\" src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"" + count + "Img\"></A></td>\n" +
							 "		<td valign=\"middle\"  width=\"18\"><img alt=\"" + containerName + " " + m_res.getString("NA_CONTAINER_ALT_TEXT") + "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + escapeHtml(containerType) + ".gif\"></td>\n" +
			                 "		<td align=\"left\" class=\"smalltext\"><input onclick=\"selectContainer(this)\" value=\"" + containerDnHtml + "\" name=\"container\" type=\"checkbox\">&nbsp;" + containerName + "</td>\n" +
							 "	</tr>\n" +
							 "	<tr>\n" +
							 "		<td class=\"tableline\" height=\"1\" colspan=\"3\"></td>\n" +
							 "	</tr>\n" +
							 "</table>\n";

			// This div id must equal the count passed to toggleNav in the container row, or the
			// expand/collapse link will not find its filter list.
			filterTables = "<div style=\"display:block; overflow: auto;\" id=\"" + count + "\">\n" +
                       	   "<table cellpadding=\"3\" cellspacing=\"0\" width=\"100%\">\n";

			ObjectEntryEnumeration children = namespace.getChildren(containerOe);

			while (children.hasMoreElements()) {
				ObjectEntry filter = children.next();
				String filterDn =  filter.getFullName();
				String filterTypeName = filter.getObjectType().getName();
				String filterName = escapeHtml(filter.getName());
				String filterDnHtml = escapeHtml(filterDn);
				// The DN is JavaScript-escaped first, then HTML-escaped, because the browser
				// HTML-decodes the onclick attribute before running it as script. The JavaScript
				// escape leaves no quotes, angle brackets or ampersands behind, so the HTML pass
				// changes nothing here. The pair still keeps both layers covered.
				String filterDnScript = escapeHtml(escapeJs(filterDn));
				String disabled = "0";

				// Get filter object to see if it is enabled or not
				ObjectAttribute disabledAttr = namespace.getAttribute(filter, "NAuditDisabled");
				if (disabledAttr != null) {
				    // Only the first value is read. "0" means enabled and any other value is shown
				    // as disabled; a missing attribute also counts as enabled.
				    disabled = disabledAttr.getValueComponents().nextElement().toString();
				}

				// add image, checkbox and filter name to row
				filterTables += "	<tr>\n" +
						        "		<td width=\"52\" valign=\"middle\" align=\"right\" style=\"padding-right: 0\"><img alt=\"" + filterName + "\" border=\"0\" src=\"/nps/portal/modules/dev/images/dir/" + escapeHtml(filterTypeName) + ".gif\"></td>\n" +
                                "		<td class=\"smalltext\" align=\"left\" ><input type=\"checkbox\" name=\"filter\" onclick=\"selectRow(this)\" value=\"" + filterDnHtml + "\">&nbsp;<a href=\"#\" onclick=\"doServer('" + filterDnScript + "')\">" + filterName + "</a></td>\n";

				// add enable/disable link to row
				if (disabled.equals("0")) {
					filterTables += "		<td align=\"left\" width=\"50%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('disable','" + filterDnScript + "');return false\"><img border=\"0\" src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\"" + m_res.getString("NAuditStatus.Enabled") + "\"/></a></td>\n";
				}
				else {
					filterTables += "		<td align=\"left\" width=\"50%\">&nbsp;&nbsp;<a href=\"#\" onclick=\"status('enable','" + filterDnScript + "');return false\"><img border=\"0\" src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\"" + m_res.getString("NAuditStatus.Disabled") + "\"/></a></td>\n";
				}

				// add line at end of row
                filterTables += 	      "	</tr>\n" +
							              "	<tr>\n" +
							              "		<td class=\"tableline\" height=\"1\" colspan=\"3\"></td>\n" +
							              "	</tr>\n";
			}
			filterTables += "</table></div>\n";
		}
	    catch (SPIException spi) {
	    	spi.printStackTrace();
	    	// A lookup failure drops only this container's row from the page; the other containers
	    	// are still listed.
	    	return "";
	    }

		// return filters tables
		return (containerTable + filterTables);

	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads the hex digits to exactly four. Every escaped character here is below
				// 0x100, so at least two zeros are always added.
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Cache method to handle function requested by the user on the Filter page.
	 * Might add or remove a container, or create,delete,enable,disable a filter.
	 * Calls super.cache when completed.
	 */
	public void cache (PropertyPageContext context)
	throws PageException
	{
	    NSObject nsObj = getDirPropertyBook().getNSObject();
		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

    	// Add or remove filter container
		HttpServletRequest req = context.getHttpServletRequest();
	    String filterAction = req.getParameter("filterAction");
	    String containerDN = req.getParameter("containerDN");

		try {
			if (filterAction != null) {
		        // User wants to add filter container
				if (filterAction.equalsIgnoreCase("addContainer")) {
		        	if (containerDN == null) {
		    			throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"),m_res.getString("NAUDIT_ERRORMSG_INVALID_CONTAINER_SPECIFIED"));
		        	}

		        	ObjectAttribute attrib = nsObj.getAttribute("NAuditFilterContainers");

		        	// see if attribute is already present, if not create the attribute, if so add new value to existing attribute
		        	if (attrib == null) {
		            	AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, "NAuditFilterContainers");
		            	Syntax syntax = attrDef.getSyntax();
		            	ValueComponent val = syntax.createValueComponent(containerDN);
		            	attrib = new ObjectAttribute(attrDef);
		            	attrib.addComponent(val);
		            	nsObj.addAttribute(attrib);
		        	}
		        	else {
		        	    // See if container dn is already in list
		            	Syntax syntax = attrib.getAttributeDefinition().getSyntax();
		            	ValueComponent val = syntax.createValueComponent(containerDN);
		            	// Duplicate DNs are rejected by comparing value components built with the
		            	// attribute's own syntax.
		            	if (attrib.contains(val)) {
			    			throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_ADDING_CONTAINER"),m_res.getString("NAUDIT_ERRORMSG_CONTAINER_ALREADY_EXISTS"));
		            	}
		        		attrib.addComponent(val);
		        	}
		        }
		        // User wants to remove filter container
		        else if (filterAction.equalsIgnoreCase("removeContainer")) {
		        	String[] containers = req.getParameterValues("container");
		        	if (containers == null) {
		    			throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_REMOVING_CONTAINER"),m_res.getString("NAUDIT_ERRORMSG_VALID_CONTAINER_NOT_SPECIFIED"));
		        	}

		        	ObjectAttribute attrib = nsObj.getAttribute("NAuditFilterContainers");
		        	if (attrib != null) {
		        	    // Remove specified containers from attribute value
		        	    int size = attrib.getComponentCount();
		        	    // When the number of selected containers equals the number of stored
		        	    // values, the whole attribute is deleted rather than emptied one value at
		        	    // a time. Otherwise each selected DN is removed individually.
		        	    if (size != containers.length) {
    		            	Syntax syntax = attrib.getAttributeDefinition().getSyntax();
    		        		for (int i = 0; i < containers.length; i++) {
    		        			attrib.removeComponent(syntax.createValueComponent(containers[i]));
    		        		}
		        	    }
		        	    // Removing all values, so delete attribute
		        	    else {
		        	        nsObj.deleteAttribute("NAuditFilterContainers");
		        	    }
		        	}
		        }
		        // User wants to delete the selected filter
		        else if (filterAction.equalsIgnoreCase("deleteFilter")) {
		        	// Walk through filter dn array
		        	String[] filters = req.getParameterValues("filter");
		        	if (filters == null) {
		    			throw new PageException(m_res.getString("NAUDIT_ERRORMSG_ERROR_DELETING_FILTER"),m_res.getString("NAUDIT_ERRORMSG_VALID_FILTER_NOT_SPECIFIED"));
		        	}

		        	for (int i = 0; i < filters.length; i++) {
		        		ObjectEntry filterOe = namespace.getObjectEntry(filters[i]);

		        		// Delete filter object
		        		namespace.delete(filterOe);
		        	}
		        }
		        // User wants to create the filter
		        else if (filterAction.equalsIgnoreCase("createFilter")) {
		            String filter = req.getParameter("filterName");
		            String filterType = req.getParameter("filterType");

		        	// Get container
		        	ObjectEntry container = namespace.getObjectEntry(containerDN);
		        	// Create filter object entry
		        	ObjectEntry filterOe = namespace.createObjectEntry(container,filter, filterType);

		        	// Create the matching NSObject with its initial attributes
		        	Vector attrs = new Vector();

                    // Create NAuditDisabled attribute and set to enabled
	            	AttributeDefinition attrDef = namespace.getAttributeDefinition(container,"NAuditDisabled");
	            	Syntax syntax = attrDef.getSyntax();
	            	// New filters start enabled ("0"), matching how show reads this attribute.
	            	ValueComponent val = syntax.createValueComponent("0");
	            	ObjectAttribute disabledAttr = new ObjectAttribute(attrDef);
	            	disabledAttr.addComponent(val);

                    // Create CN attribute and set to name of filter
	            	attrDef = namespace.getAttributeDefinition(container,"CN");
	            	syntax = attrDef.getSyntax();
	            	val = syntax.createValueComponent(filter);
	            	ObjectAttribute cnAttr = new ObjectAttribute(attrDef);
	            	cnAttr.addComponent(val);

	            	// Add attributes to vector
	            	attrs.addElement(cnAttr);
	            	attrs.addElement(disabledAttr);

	            	// Create NSObject associated with OE admin
	            	NSObject nsObject = namespace.createNSObject(filterOe, attrs);
	            	namespace.create(nsObject);

		        	// Get unrooted name of the new filter
		        	String filterDN = namespace.getUnrootedName(filterOe);

		        	// Pass the new filter dn to show() through a request attribute
		        	req.setAttribute("editFilterDn",filterDN);
		        }
			}


			// Enable or disable the selected filter
			String filterDN = req.getParameter("filterDN");
			// This check sits outside the action chain above, so enable and disable run
			// independently of the container and filter actions.
			if (filterAction != null && (filterAction.equalsIgnoreCase("disable") || filterAction.equalsIgnoreCase("enable"))) {
			    // Any failure while toggling becomes a PageException, so super.cache does not run.
			    try {
					// Get filter object
					ObjectEntry filterOe = namespace.getObjectEntry(filterDN);
					NSObject nauditNSObject = namespace.getDetails(filterOe);

				    // Set the disabled attribute as selected
					ObjectAttribute objAttr = nauditNSObject.getAttribute("NAuditDisabled");

					// If attribute doesn't exist yet, create it
					if (objAttr == null) {
		            	AttributeDefinition attrDef = namespace.getAttributeDefinition(filterOe,"NAuditDisabled");
		            	Syntax syntax = attrDef.getSyntax();
		            	// "1" marks disabled and "0" marks enabled, which is the convention
		            	// createContainerRow reads.
		            	ValueComponent val = syntax.createValueComponent(filterAction.equalsIgnoreCase("disable") ? "1" : "0");
		            	objAttr = new ObjectAttribute(attrDef);
		            	objAttr.addComponent(val);
		            	nauditNSObject.addAttribute(objAttr);
		        	}
					// Attribute already exists, update accordingly
		        	else {
		        	    // Create value components for old and new values and
		        	    // pass them to ObjectAttribute.replaceComponent()
		        	    // to update the ObjectAttribute values.
		            	Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
		            	ValueComponent val = syntax.createValueComponent(filterAction.equalsIgnoreCase("disable") ? "1" : "0");
		            	// Only the first stored value is replaced. Any further values stay
		            	// unchanged.
		            	ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
		        		objAttr.replaceComponent(oldValue,val);
		        	}
					namespace.update(nauditNSObject);
				} catch (Exception e) {
					e.printStackTrace();
					throw new PageException(e);
				}
			}
		} catch (ComponentCreationException cce) {
			cce.printStackTrace();
			throw new PageException(cce);
		} catch (NamespaceException ne) {
			ne.printStackTrace();
			throw new PageException(ne);
		} catch (SPIException spie) {
			spie.printStackTrace();
			throw new PageException(spie);
		} catch (SnapinVetoException sve) {
			sve.printStackTrace();
			throw new PageException(sve);
		}

       	// This is reached only when none of the four caught exceptions occurred. Those are
       	// rethrown as PageException and skip saving through the superclass.
       	super.cache(context);
	}


	/**
	 * Takes an array of attribute keys and attribute values, creates a value component
	 * of the value with the appropriate syntax and assigns it to the appropriate attribute.
	 * It is used to update nDS attributes following the syntax specification of the attribute.
	 */
	private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal)
	throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException {
		// If the name and value arrays differ in length, nothing is written.
		if(attr.length==attrVal.length)	{
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

			int numAttrs = attr.length;
			for(int i=0;i<numAttrs;i++){
				ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);

				// If attribute doesn't exist yet, create it
				if (objAttr==null && !attrVal[i].equals("") ) {
	            	AttributeDefinition attrDef = namespace.getAttributeDefinition(oe,attr[i]);
	            	Syntax syntax = attrDef.getSyntax();
	            	ValueComponent val = syntax.createValueComponent(attrVal[i]);
	            	objAttr = new ObjectAttribute(attrDef);
	            	objAttr.addComponent(val);
	            	nsObj.addAttribute(objAttr);
	        	}
				// Attribute already exists, update accordingly
	        	else if (objAttr!=null && !attrVal[i].equals("")){
	        	    // Create value components for old and new values and
	        	    // pass them to ObjectAttribute.replaceComponent()
	        	    // to update the ObjectAttribute values.
	            	Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
	            	ValueComponent val = syntax.createValueComponent(attrVal[i]);
	            	// As in cache, only the first value of a multi-valued attribute is replaced.
	            	ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
	        		objAttr.replaceComponent(oldValue,val);
	        	}
	        	else if (objAttr!=null && attrVal[i].equals("")) {
	        	    nsObj.deleteAttribute(attr[i]);
	        	}
			}
		}
	}
}
