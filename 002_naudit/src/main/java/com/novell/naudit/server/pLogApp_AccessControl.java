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
import com.novell.naudit.util.PluginUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 *****************************************************************************************
 * Page class for LogApp Access Control tab
 *
 */
public class pLogApp_AccessControl extends DirPropertyBookPage
{
	
    ResourceBundle	m_res				= null;

    /**
     * Constructor for pLogApp_AccessControl
     */
    public pLogApp_AccessControl()
    {
    }

    /**
     * Show method used for pLogApp_AccessControl page
     *
     * @param context			Provides access to the request and to eMFrame
     *
     */
	public void show( PropertyPageContext context ) throws PageException
	{
        // Create a ResourceBundle
        if ( m_res == null ) {
            m_res = ResourceBundle.getBundle(
            "com.novell.naudit.server.NAuditResources", context.getLocale());
        }
        
        // Create a new Properties object to be read in by the jsp
        m_JSPDataObject = new Properties();
        
        // Get the NSObject that corresponds to this snapin object
        NSObject nsObj = ( getDirPropertyBook() ).getNSObject();
        
		// Execute specific job: Initialize the attributes
        try
        {
            ObjectAttribute objAttr;
            Enumeration values;
            String value;
            objAttr = nsObj.getAttribute("NAuditMonitorRead");
            if (objAttr != null)
            {
                values = objAttr.getValueComponents();
                int count = 0;
                while (values.hasMoreElements())
                {
                	values.nextElement();
                	count++;
                }
                String[] valueArray = new String[count];
                values = objAttr.getValueComponents();
                count = 0;
                while (values.hasMoreElements())
                {
                	valueArray[count] = values.nextElement().toString();
                	count++;
                }
                value = PluginUtil.pack(valueArray, context);
                m_JSPDataObject.put("NAuditMonitorReadParam", value);
            }
        }
        catch ( Exception spie)
		{
			eMFrameUtils.setErrorMessage( spie, context);
			return;
		}

		// show the jsp
		super.show(context);
	} // Done with Show

/*****************************************************************************************
 *
 */
	
    public void cache( PropertyPageContext context ) throws PageException
    {
		// Execute the specific job: pull values from the form fields into the attributes
        NSObject nsObj = ( getDirPropertyBook() ).getNSObject();
        HttpServletRequest req = context.getHttpServletRequest();

        // get variable
        String NAuditMonitorRead = req.getParameter("NAuditMonitorReadParam");
        
        // write values back into attributes
        try
        {
            String[] attrVals = null;
            int index = NAuditMonitorRead.indexOf("<value>");
            if (index == -1) {
            	attrVals = null;
            } else {
            	// Strip off beginning and ending <value> and </value>
            	NAuditMonitorRead = NAuditMonitorRead.substring(index+7, NAuditMonitorRead.length()-(index +9));
            	attrVals = NAuditMonitorRead.split("</value><value>");
            }
            mvAttributeWriter(nsObj, "NAuditMonitorRead", attrVals);
        }
        catch (Exception e)
        {
            D.out(e);
            throw new PageException(e);
        }

        // call the super's cache method to notify "super" that we are
        // caching the data to the NSObject
        super.cache(context);
    }
    

/*****************************************************************************************
 *
 */

    /** Write the multi-values to a given attribute
     * This method writes the given attrVal array of values to its attr
     * If the attr doesn't exist, it will be created.  If the attr exists and
     * the attrVal array is empty, the attr will be removed
     * @param nsObj
     *             - the NAuditLogApp object to alter
     * @param attr
     *             - the attribute in which to alter
     * @param attrVal
     *             - array of values which can be either be an empty array,
     *         single-valued, or multi-valued
     */
    private static void mvAttributeWriter(NSObject nsObj, String attr, String[] attrVal)
                 throws NamespaceException, SPIException, SnapinVetoException,
                 ComponentCreationException
    {
        // get the existing attribute
        ObjectAttribute objAttr = nsObj.getAttribute(attr);
        
        Syntax syntax = null;
        int numAttrs = 0;
        if ((objAttr == null) && (attrVal != null) && (attrVal.length > 0))
        {
            // we'll have to create a brand new attribute with the given attrVal
            ObjectEntry oe = nsObj.getObjectEntry();
            AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
            AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr);
            syntax = attrDef.getSyntax();
            objAttr = new ObjectAttribute(attrDef);
            
            objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
            
            nsObj.addAttribute(objAttr);
        }
        else if ((objAttr != null) && ((attrVal == null) || (attrVal.length == 0)))
        {
            // remove the attribute completely because the given attrVal is empty
            nsObj.deleteAttribute(attr);
        }
        else if ((objAttr != null) && ((attrVal != null) && (attrVal.length > 0)))
        {
            // we'll have to alter the existing attribute with the given attrVal
            syntax = objAttr.getAttributeDefinition().getSyntax();
            
            // clean out existing attribute values
            for (Enumeration values = objAttr.getValueComponents(); values.hasMoreElements(); values = objAttr.getValueComponents())
            {
                ValueComponent value = (ValueComponent)values.nextElement();
                objAttr.removeComponent(value);
            }
            
           objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
                      
        }
        
        if (attrVal != null)
		{
			numAttrs = attrVal.length;
			if (numAttrs > 1)
			{
				for (int i=1; i < numAttrs; ++i)
				{
					objAttr.addComponent(syntax.createValueComponent(attrVal[i]));
				}
			}
		}

    }

	
} // End of class
