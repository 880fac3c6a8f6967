/*
 * Backs a directory property-book page that edits an audit server object's settings. show reads
 * the object's attributes into m_JSPDataObject as named page parameters. The multi-valued
 * NAuditConfiguration attribute is split by prefix into port, signing, debug-logging and secure
 * flags. Single-valued attributes are copied from their first value. Container attributes are
 * expanded through the namespace into quoted, comma-separated lists of child objects by
 * getChannels, getMonitorChannels and getNotificationChannels. cache works the other way: it reads
 * the submitted request parameters, writes the single-valued attributes with attributeWriter,
 * rebuilds NAuditConfiguration with mvAttributeWriter, and then hands over to the superclass.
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
import com.novell.emframe.fw.util.D;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class pServer_Configuration extends DirPropertyBookPage{
    /**
     * Loaded on the first show using that context's locale, then reused by later calls on this
     * instance.
     */
    ResourceBundle m_res = null;

    public void show( PropertyPageContext context ) throws PageException
    {
        if( m_res == null )
            m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );

        // page data object
        m_JSPDataObject     = new Properties();

        // The directory object the property book is open on; every read in show and every write in
        // cache goes through it.
        NSObject nsObj = getDirPropertyBook().getNSObject();

        // Any exception raised below, including those escaping the channel helpers, sets an error
        // message on the context and returns early, so super.show never runs and the page gets no
        // data.
        try
        {
            ObjectEntry oe = nsObj.getObjectEntry();
            // The namespace comes from the object's type so the helpers can resolve container DNs
            // and list their children.
            AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
            
            ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
            if ( objAttr != null )
            {
                    // Each value component is one "key:value" string, and each substring offset
                    // equals its prefix length. "ServerPort:" is 11 characters, so
                    // "ServerPort:289" yields "289"; "LogDebugEvents:" is 15. A value with no
                    // known prefix is ignored, and a repeated prefix overwrites the earlier put.
                    for (Enumeration e1 = objAttr.getValueComponents(); e1.hasMoreElements();)
                    {
                        String value = e1.nextElement().toString();
                        if ( value.startsWith("ServerPort:") )
                        {
                        	m_JSPDataObject.put("NAuditPortParam", value.substring(11) );
                        }
                        else if ( value.startsWith("SignEvents:") )
                        {
                        	m_JSPDataObject.put("NAuditSignEventsParam", value.substring(11) );
                        }
                        else if ( value.startsWith("LogDebugEvents:") )
                        {
                        	m_JSPDataObject.put("NAuditDebugEventsParam", value.substring(15) );
                        }
                        else if ( value.equals("Secure") )
                        {
                        	// Secure carries no value: its presence sets the parameter to "1", and
                        	// its absence leaves the parameter unset rather than "0".
                        	m_JSPDataObject.put("NAuditSecureParam", "1" );
                        }
                    }
            }
            else
            {
            	// With no configuration attribute at all, only the port gets a default value; the
            	// three flags stay unset.
            	m_JSPDataObject.put("NAuditPortParam", "289");
            }

            objAttr = nsObj.getAttribute("NAuditHost");
            if ( objAttr != null )
            {
                   // Single-valued attributes are shown from their first value component only; the
                   // same pattern repeats for the driver directory, channel, certificate and
                   // private key.
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditHostParam", value );
            }

            objAttr = nsObj.getAttribute("NAuditDriverDirectory");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditDriverDirectoryParam", value );
            }
            
            objAttr = nsObj.getAttribute("NAuditChannel");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditChannelParam", value );
            }
            
            objAttr = nsObj.getAttribute("NAuditCertificate");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditCertificateParam", value );
            }
            
            objAttr = nsObj.getAttribute("NAuditPrivateKey");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditPrivateKeyParam", value );
            }

            // loop through the entire set of values, to build display string
            // for the multi-valued attribute
            String channelList;
            objAttr = nsObj.getAttribute("NAuditChannelContainers");
            if ( objAttr != null)
            {
            	   // getChannels and getMonitorChannels walk the same NAuditChannelContainers
            	   // values. The first lists every child with its disabled flag; the second lists
            	   // only children whose driver name marks them as monitors.
            	   channelList = getChannels(namespace,objAttr);
            	   m_JSPDataObject.put("NAuditChannels", channelList );

            	   // go through all containers and select NAuditChannels
            	   // with a driver name of lgdmon or lgdmonitor and retrieve
            	   // their full name
            	   channelList = getMonitorChannels(namespace,objAttr);
            	   m_JSPDataObject.put("NAuditMonitorChannels", channelList );
            }
             
            objAttr = nsObj.getAttribute("NAuditFilterContainers");
            if ( objAttr != null)
            {
            	   // Notification channels come from the filter containers, not from the channel
            	   // containers.
            	   channelList = getNotificationChannels(namespace,objAttr);
            	   m_JSPDataObject.put("NAuditNotifyChannels", channelList );
            }
            
        }
        catch( Exception spie )
        {
            eMFrameUtils.setErrorMessage( spie, context );
            return;
        }
        // Reached only when every read above succeeded; the superclass then renders the page from
        // m_JSPDataObject.
        super.show( context );
    }

    /**
     * Collects the NAuditChannel values of every child of every container DN held in objAttr. Each
     * value is appended as ,"value" and the leading comma is cut at the end, so children with
     * values a and b give "a","b". A child without NAuditChannel adds nothing. An SPIException
     * from any lookup throws away the partial list and returns "".
     */
    public String getNotificationChannels(AdminNamespace namespace, ObjectAttribute objAttr)
    {
    	String fullList = "";

    	try
    	{

    	//go through all containers that were defined with filter objects
    	int count = 0;
        for(Enumeration containers = objAttr.getValueComponents(); containers.hasMoreElements();)
        {
        	String dn = containers.nextElement().toString();
	       	ObjectEntry container = namespace.getObjectEntry(dn);
	      	String objectType = container.getObjectType().getName();

	        // got a container, now go through its kids if any
	        ObjectEntryEnumeration children = namespace.getChildren(container);
	        if ( !children.hasMoreElements() ) continue;

	        while (children.hasMoreElements()) // Go through all children
	        {
	        	ObjectEntry channel = children.next();
	        	String disabledFlag = "0";
	           	ObjectAttribute channelAttr = namespace.getAttribute(channel,"NAuditChannel");
	           	if (channelAttr != null)
	           	{
	           		Enumeration e2 = channelAttr.getValueComponents();
	           		while ( e2.hasMoreElements())
	           		{
	           			String eventChannel = e2.nextElement().toString();
	           		
	           			fullList = fullList + ",\"" + eventChannel + "\"";
	           		}
	           	}
	        }
        }
    	}
    	catch( com.novell.admin.common.exceptions.SPIException spi )
    	{
    		spi.printStackTrace();
    		return("");
    	}

    	// Only an empty list is this short: each entry adds at least three characters, so this
    	// just stops substring from running on "".
    	if ( fullList.length() <= 1 ) return("");

    	return fullList.substring(1); // get rid of first comma
    }
    
    /**
     * Lists every child of each container in objAttr as a flat pair of its full name and its
     * NAuditDisabled value, with "0" when the child has no such attribute. An enabled child X
     * followed by a child Y flagged "1" gives "X", "0","Y", "1", so entries alternate name and
     * flag. An SPIException returns "".
     */
    public String getChannels(AdminNamespace namespace, ObjectAttribute objAttr)
    {
    	String fullList = "";

    	try
    	{
    		//go through all containers that were defined with channel objects
	    	int count = 0;
	        for(Enumeration containers = objAttr.getValueComponents(); containers.hasMoreElements();)
	        {
	        	count++;

	        	String dn = containers.nextElement().toString();
		       	ObjectEntry container = namespace.getObjectEntry(dn);
		      	String objectType = container.getObjectType().getName();

		        // got a container, now go through its kids if any
		        ObjectEntryEnumeration children = namespace.getChildren(container);
		        if ( !children.hasMoreElements() ) continue;

		        while (children.hasMoreElements()) // Go through all children
		        {
		        	ObjectEntry channel = children.next();
		           	String disabledFlag = "0";
		           	ObjectAttribute disabledChannelAttr = namespace.getAttribute(channel,"NAuditDisabled");
		          	if (disabledChannelAttr != null)
		          	{
		          		// Only the first NAuditDisabled value is used, in its text form.
		          		disabledFlag = disabledChannelAttr.getValueComponents().nextElement().toString();
		          	}
		          	fullList = fullList + ",\"" + channel.getFullName() + "\", \"" + disabledFlag  + "\"";
		        }
	        }
    	}
    	catch( com.novell.admin.common.exceptions.SPIException spi )
    	{
    		spi.printStackTrace();
    		return("");
    	}
    	
    	if ( fullList.length() <= 1 ) return("");

    	return fullList.substring(1); // get rid of first comma
    }
    
    /**
     * Uses the same container walk as getChannels, but keeps only children whose first
     * NAuditDriverName value is exactly "lgdmon" or "lgdmonitor" (case-sensitive). It lists their
     * full names quoted and comma-separated. Children without a driver name are skipped.
     */
    public String getMonitorChannels(AdminNamespace namespace, ObjectAttribute objAttr)
    {
    	String fullList = "";

    	try
    	{
    	//go through all containers that were defined with channel objects
      	int count = 0;
        for(Enumeration containers = objAttr.getValueComponents(); containers.hasMoreElements();)
        {
        	count++;
        	
        	String dn = containers.nextElement().toString();
	       	ObjectEntry container = namespace.getObjectEntry(dn);
	      	String objectType = container.getObjectType().getName();

	        // got a container, now go through its kids if any
	        ObjectEntryEnumeration children = namespace.getChildren(container);
	        if ( !children.hasMoreElements() ) continue;

	        while (children.hasMoreElements()) // Go through all children
	        {
	        	ObjectEntry channel = children.next();
	        	ObjectAttribute driverNameAttr = namespace.getAttribute(channel,"NAuditDriverName");
	        	if ( driverNameAttr != null)
	        	{
	        		String value = driverNameAttr.getValueComponents().nextElement().toString();
	        		if (value.equals("lgdmon") || value.equals("lgdmonitor")) 
	        		{
	        			fullList = fullList + ",\"" + channel.getFullName() + "\"";
	        		}
	        	}
	        }
        }
        // An empty list is returned as "" unchanged; otherwise the first character, always the
        // comma of the first entry, is dropped.
        if(fullList.length() >= 1)
        {
        	fullList = fullList.substring(1); // get rid of first comma
        }
        return(fullList);

    	}
    	catch( com.novell.admin.common.exceptions.SPIException spi )
    	{
    		spi.printStackTrace();
    		return("");
    	}

    }

    /**
     * Turns the submitted form into attribute writes. Each flag parameter is mapped by presence
     * alone: any non-null value becomes 1 and absence becomes 0. For example, a request with
     * NAuditSignEventsParam=on and no debug parameter produces SignEvents:1 and LogDebugEvents:0.
     */
    public void cache( PropertyPageContext context ) throws PageException
    {
      NSObject nsObj = getDirPropertyBook().getNSObject();
      HttpServletRequest req = context.getHttpServletRequest();

      // values of the multi-valued configuration attribute
      String NAuditPort = "ServerPort:" + req.getParameter("NAuditPortParam");
      
      String NAuditSignEvents = "SignEvents:0";
      if( null != req.getParameter("NAuditSignEventsParam") )
      {
          NAuditSignEvents = "SignEvents:1";
      }
      String NAuditLogEvents = "LogDebugEvents:0";
      if( null != req.getParameter("NAuditDebugEventsParam") )
      {
    	  NAuditLogEvents = "LogDebugEvents:1";
      }
      // Secure has no "0" form. When it is unchecked the slot stays null, and mvAttributeWriter
      // skips null entries after index 0, so the rebuilt attribute then holds three values.
      String NAuditSecureComm = null;
      if( null != req.getParameter("NAuditSecureParam") )
      {
          NAuditSecureComm = "Secure";
      }
      // Order matters here. mvAttributeWriter uses index 0 to create the attribute or as the first
      // value after clearing, so the port must stay first and the nullable Secure entry must not
      // move there.
      String[] configAttrVals = new String[4];
      configAttrVals[0] = NAuditPort;
      configAttrVals[1] = NAuditSignEvents;
      configAttrVals[2] = NAuditLogEvents;
      configAttrVals[3] = NAuditSecureComm;

      
      // single-valued attributes
      String NAuditHost = req.getParameter("NAuditHostParam");
      String NAuditDriverDirectory = req.getParameter("NAuditDriverDirectoryParam");
      String NAuditChannel = req.getParameter("NAuditChannelParam");
      String NAuditCertificate = req.getParameter("NAuditCertificateParam");
      String NAuditPrivateKey = req.getParameter("NAuditPrivateKeyParam");
      
      // attrs and attrVals are parallel arrays. attributeWriter writes nothing if their lengths
      // differ, so a new attribute needs an entry in both at the same index.
      String[] attrs = {"NAuditHost", "NAuditDriverDirectory", "NAuditChannel",  "NAuditCertificate", "NAuditPrivateKey"};
      String[] attrVals = new String[attrs.length];
      attrVals[0] = NAuditHost;
      attrVals[1] = NAuditDriverDirectory;
      attrVals[2] = NAuditChannel;
      attrVals[3] = NAuditCertificate;
      attrVals[4] = NAuditPrivateKey;
      try
      {
          // The single-valued attributes are written first and the configuration attribute second.
          // Both writes change only the NSObject, and super.cache runs only if neither throws.
          attributeWriter(nsObj,attrs,attrVals);
          mvAttributeWriter(nsObj,"NAuditConfiguration", configAttrVals);
          // A history entry is added only when the host or channel value is longer than one
          // character.
          if( NAuditHost.length() > 1)
              context.addToHistory("NCP Server", NAuditHost);
          if( NAuditChannel.length() > 1)
              context.addToHistory("NAuditChannel", NAuditChannel);
      }
      catch(Exception e)
      {
          // The failure is logged and rethrown as a PageException, so super.cache is skipped.
          D.out(e);
          throw new PageException(e);
      }

      super.cache(context);
    }
    
    // Write out single value attributes
    private static void attributeWriter(NSObject nsObj, String attr[], String attrVal[]) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
    {
        // Mismatched array lengths make the whole call do nothing. Otherwise each name falls into
        // one of three cases, based on whether the attribute exists and whether the submitted text
        // is empty: create it with one value, replace its first value, or delete it. A missing
        // attribute with empty text matches no case and stays absent.
        if ( !(attr.length == attrVal.length) ) return;
        
        ObjectEntry oe = nsObj.getObjectEntry();
        AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
          
        int numAttrs = attr.length;
        for(int i = 0; i < numAttrs; i++)
        {
            ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);
            AttributeDefinition attrDef;
            Syntax syntax;
            ValueComponent val;
            if (( objAttr == null ) && ( !attrVal[i].equals("") ))
            {
               // attribute does not exist yet and user has typed info, add to eDir
               attrDef = namespace.getAttributeDefinition(oe,attr[i]);
               syntax = attrDef.getSyntax();
               // The attribute definition's syntax turns the submitted text into a typed value
               // component; exceptions raised here go to the caller.
               val = syntax.createValueComponent(attrVal[i]);

               objAttr = new ObjectAttribute(attrDef);
               objAttr.addComponent(val);
               nsObj.addAttribute(objAttr);
            }
            else if (( objAttr != null ) && ( !attrVal[i].equals("") ))
            {
               // attribute exists, user changed value
               syntax = objAttr.getAttributeDefinition().getSyntax();
               val = syntax.createValueComponent(attrVal[i]);
               // Only the first existing component is replaced; any further values of the
               // attribute are kept.
               ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
               objAttr.replaceComponent(oldValue , val);
            }
            else if (( objAttr != null ) && ( attrVal[i].equals("") ))
            {
               // attribute exists, user removed text, so delete the attribute
               nsObj.deleteAttribute(attr[i]);
            }
        }
      }


    // Write out a multi-valued attribute; null values after the first are skipped
    private static void mvAttributeWriter(NSObject nsObj, String attr, String attrVal[]) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
    {
        // Works in two phases. First it makes the attribute start with attrVal[0], either by
        // creating the attribute or by clearing all its components and adding that value. Then it
        // appends attrVal[1] onward. For the configuration array {port, sign, log, null} this
        // leaves three components. A null or empty array deletes an existing attribute.
        ObjectAttribute objAttr = nsObj.getAttribute(attr);
        // Assigned only by the create and replace branches; the append loop below depends on it.
        Syntax syntax = null;
        
        // adds this attribute for the first time, use first component
        if ( (objAttr == null) && ((attrVal != null) && (attrVal.length > 0)) )
        {
            ObjectEntry oe = nsObj.getObjectEntry();
            AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
            AttributeDefinition attrDef = namespace.getAttributeDefinition(oe,attr);
            syntax = attrDef.getSyntax();
            objAttr = new ObjectAttribute(attrDef);
            // add the first instance
            objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
            nsObj.addAttribute(objAttr);
        }
        // Fields with no values entered
        else if ( (objAttr != null) && ((attrVal == null) || (attrVal.length == 0)) )
        {
            // attribute exists, user removed text, so delete the attribute
            nsObj.deleteAttribute(attr);
        }
        // attribute already exists, grab already existing components
        else if( (objAttr != null) && ( (attrVal != null) && (attrVal.length > 0) ) )
        {
            // Update value(s)
            // remove existing components, re-reading the enumeration after each removal
            syntax = objAttr.getAttributeDefinition().getSyntax();
            // After each removal the enumeration is fetched again instead of advanced, so the loop
            // runs until no components remain, without walking a collection that is being changed.
            for (Enumeration c = objAttr.getValueComponents(); c.hasMoreElements();)
            {
                ValueComponent v = (ValueComponent)c.nextElement();
                objAttr.removeComponent(v);
                c = objAttr.getValueComponents();
            }
            objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
        }

        // add the rest
        if ( attrVal != null )
        {
            int numAttrs = attrVal.length;
            // Starts at 1 because index 0 was already written above.
            for(int i = 1; i < numAttrs; i++)
            {
                if( null != attrVal[i] )
                {
                    objAttr.addComponent(syntax.createValueComponent(attrVal[i]));
                }
            }
          }

    }

}
