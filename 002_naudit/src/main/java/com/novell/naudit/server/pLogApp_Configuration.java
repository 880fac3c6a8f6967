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

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 *****************************************************************************************
 * Page class for LogApp Configuration sheet
 *
 */
public class pLogApp_Configuration extends DirPropertyBookPage
{
	
    ResourceBundle	m_res				= null;

    /**
     * Constructor for pLogApp_Configuration
     */
    public pLogApp_Configuration()
    {
    }

    /**
     * Show method used for pLogApp_Configuration page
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
            String value;
            objAttr = nsObj.getAttribute("NAuditAppName");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditAppNameParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditAppID");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditAppIDParam", value);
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

        // store the values from the text items in local variables
        String NAuditAppName = req.getParameter("NAuditAppNameParam");
        String NAuditAppID = req.getParameter("NAuditAppIDParam");

        // Create arrays to send to the attribute writer wrapped in a try-catch
        String[] attrs = {"NAuditAppName", "NAuditAppID"};
        String[] attrVals = new String[attrs.length];
        
        attrVals[0] = NAuditAppName;
        attrVals[1] = NAuditAppID;

        try
        {
            attributeWriter(nsObj, attrs, attrVals);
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

    /** Writes multiple attributes to the given object
     * This attributeWriter iterates through the attribute names and creates an 
     * attribute in the object.  If the attribute already exists, it will
     * replace its first value with the corresponding index of attrVal.
     * An empty value removes the attribute.
     * @param nsObj
     *          the NAuditLogApp object
     * @param attr
     *          String[] array of attribute names to alter
     * @param attrVal
     *          String[] array of values to correspond with the attr
     */
    private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal)
                 throws NamespaceException, SPIException, SnapinVetoException,
                 ComponentCreationException
    {
        
        if (attr.length == attrVal.length)  // sanity check
        {
            // get the object entry and namespace
            ObjectEntry oe = nsObj.getObjectEntry();
            AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

            int numAttrs = attr.length;
            for (int i = 0; i < numAttrs; ++i)
            {
                ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);
                
                if ((objAttr == null) && (!attrVal[i].equals("")))
                {
                    // we'll have to create a new attribute with the corresponding attrVal
                    //  if and only if the attrVal is not set to an empty string
                    AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
                    Syntax syntax = attrDef.getSyntax();
                    ValueComponent val = syntax.createValueComponent(attrVal[i]);
                    objAttr = new ObjectAttribute(attrDef);
                    
                    objAttr.addComponent(val);
                    
                    nsObj.addAttribute(objAttr);
                }
                else if ((objAttr != null) && (!attrVal[i].equals("")))
                {
                    // we'll have to alter the existing attribute with the corresponding attrVal
                    Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
                    ValueComponent val = syntax.createValueComponent(attrVal[i]);
                    ValueComponent oldValue = (ValueComponent) objAttr.getValueComponents().nextElement();
                    objAttr.replaceComponent(oldValue, val);
                }
                else if ((objAttr != null) && (attrVal[i].equals("")))
                {
                	// remove the attribute
                    nsObj.deleteAttribute(attr[i]);
                }
            }
        }
    }

	
} // End of class
