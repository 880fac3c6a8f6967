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
import com.novell.naudit.util.PasswordEncoding;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 *****************************************************************************************
 * Page class for MySQL Configuration
 *
 */
public class pMySQL_Configuration extends DirPropertyBookPage
{
    private static final String JDBC_URL_PREFIX = "jdbc:mysql://";

	
    ResourceBundle	m_res				= null;

    /**
     * Constructor for pMySQL_Configuration
     */
    public pMySQL_Configuration()
    {
    }

    /**
     * Show method used for pMySQL_Configuration page
     *
     * @param context			Provides access to the request and to eMFrame
     *
     */
	public void show( PropertyPageContext context ) throws PageException
	{
        HttpServletRequest req = context.getHttpServletRequest();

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
            String username = null;
            objAttr = nsObj.getAttribute("NAuditSQLHost");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSQLHostParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLUser");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                username = value;
                m_JSPDataObject.put("NAuditSQLUserParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLPassword");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                if ((username != null) && (username.length() > 0))
                {
                    value = PasswordEncoding.decode(username, value);
                } else {
                    value = PasswordEncoding.decode(PasswordEncoding.UNKNOWN_KEY, value);
                }
                m_JSPDataObject.put("NAuditSQLPasswordParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLDatabase");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSQLDatabaseParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLTable");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSQLTableParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLCreateSQL");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSQLCreateSQLParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSQLExpireSQL");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSQLExpireSQLParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditExpireConfig");
            if (objAttr != null)
            {
                value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditExpireConfigParam", value);
            }
            String dbAction = req.getParameter("dbAction");
            if (dbAction != null && dbAction.equalsIgnoreCase("test"))
            {
                testConnectivity(req);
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
	
    /**
     * Opens and closes a database connection with the submitted settings;
     * a failure message is stored as DbTestError for the jsp
     * @param req	request holding the driver class and connection parameters
     */
    private void testConnectivity(HttpServletRequest req)
    {
        Driver d = null;
        try
        {
            d = Class.forName( req.getParameter("jdbcClass"), false, getClass().getClassLoader() ).asSubclass(Driver.class).newInstance();
            DriverManager.registerDriver(d);
            StringBuffer jdbcURL = new StringBuffer().append(JDBC_URL_PREFIX);
            jdbcURL.append(req.getParameter("NAuditSQLHostParam"));
            jdbcURL.append("/").append(req.getParameter("NAuditSQLDatabaseParam"));
            Connection conn = 
                DriverManager.getConnection(jdbcURL.toString(),
                                            req.getParameter("NAuditSQLUserParam"), 
                                            req.getParameter("NAuditSQLPasswordParam"));
            conn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_JSPDataObject.put("DbTestError", e.getMessage());
        }
        finally
        {
            try { DriverManager.deregisterDriver(d); } catch (SQLException e) { }
        }
        
    }

    public void cache( PropertyPageContext context ) throws PageException
    {
		// Execute the specific job: pull values from the form fields into the attributes
        NSObject nsObj = ( getDirPropertyBook() ).getNSObject();
        HttpServletRequest req = context.getHttpServletRequest();

        // store the values from the text items in local variables
        String NAuditSQLHost = req.getParameter("NAuditSQLHostParam");
        String NAuditSQLUser = req.getParameter("NAuditSQLUserParam");
        String NAuditSQLPassword = req.getParameter("NAuditSQLPasswordParam");
        String NAuditSQLDatabase = req.getParameter("NAuditSQLDatabaseParam");
        String NAuditSQLTable = req.getParameter("NAuditSQLTableParam");
        String NAuditSQLCreateSQL = req.getParameter("NAuditSQLCreateSQLParam");
        String NAuditSQLExpireSQL = req.getParameter("NAuditSQLExpireSQLParam");
        String NAuditExpireConfig = req.getParameter("NAuditExpireConfigParam");

        // do password encoding
        String username = NAuditSQLUser;
        if ((username == null) || (username.length() <= 0))
        {
            username = PasswordEncoding.UNKNOWN_KEY;
        }

        if (NAuditSQLPassword != null && NAuditSQLPassword.length() > 0)
        {
            NAuditSQLPassword = PasswordEncoding.encode(username, NAuditSQLPassword);
        }
        
        // Create arrays to send to the attribute writer wrapped in a try-catch
        String[] attrs = {"NAuditSQLHost", "NAuditSQLUser", "NAuditSQLPassword", "NAuditSQLDatabase",
                          "NAuditSQLTable", "NAuditSQLCreateSQL", "NAuditSQLExpireSQL", "NAuditExpireConfig",
                          "NAuditDriverName"};
        String[] attrVals = new String[attrs.length];
        
        attrVals[0] = NAuditSQLHost;
        attrVals[1] = NAuditSQLUser;
        attrVals[2] = NAuditSQLPassword;
        attrVals[3] = NAuditSQLDatabase;
        attrVals[4] = NAuditSQLTable;
        attrVals[5] = NAuditSQLCreateSQL;
        attrVals[6] = NAuditSQLExpireSQL;
        attrVals[7] = NAuditExpireConfig;
        attrVals[8] = "lgdmsql";
        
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
     *          the object to alter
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
                    ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
                    objAttr.replaceComponent(oldValue, val);
                }
                else if ((objAttr != null) && (attrVal[i].equals("")))
                {
                    // the given value is set to an empty string so that tells us to remove the attr
                    //  from the object
                    nsObj.deleteAttribute(attr[i]);
                }
            }
        }
    }

	
} // End of class
