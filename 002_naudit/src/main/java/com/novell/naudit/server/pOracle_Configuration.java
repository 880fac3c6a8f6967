/*
 * Backs a directory property page that edits database connection settings stored as attributes on
 * the current directory object. On show, each attribute that is present is read as its first value
 * and copied into m_JSPDataObject under the matching "Param" key. The stored password is decoded
 * with the user name as its key. A request whose dbAction is "test" also tries a JDBC connection
 * built from the submitted form fields. On cache, the submitted fields are read back, the password
 * is encoded under the same key rule, and attributeWriter adds, replaces or deletes each attribute
 * before the base class caches the page.
 */
package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.ValueComponent;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.admin.ns.nds.NDSSyntax;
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
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class pOracle_Configuration extends DirPropertyBookPage 
{

   /**
    * Loaded on the first show for that request's locale; later shows reuse it even if the locale
    * differs.
    */
   ResourceBundle m_res = null;

   /** show page */
   public void show(PropertyPageContext context) throws PageException 
   {
      HttpServletRequest req = context.getHttpServletRequest();
      if(m_res == null)
      {
         m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
      }
      // A fresh Properties on each show, so values from an earlier request are not carried into
      // this render. An attribute missing from the object leaves its key absent.
      m_JSPDataObject = new java.util.Properties();
      NSObject nsObj = getDirPropertyBook().getNSObject();
      
      // Holds the stored user name so the password below can be decoded with it. It stays null
      // when the user attribute is absent.
      String username = null;
      try
      {
         com.novell.admin.ns.ObjectAttribute objAttr = nsObj.getAttribute("NAuditSQLHost");
         if(objAttr != null)
         {
            // Only the first value component is shown; any further values of a multi-valued
            // attribute are ignored.
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSQLHostParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSQLUser");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            username = value;
            m_JSPDataObject.put("NAuditSQLUserParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSQLPassword");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            // Uses the same key choice as cache: a missing or empty user falls back to
            // PasswordEncoding.UNKNOWN_KEY, so a password saved without a user still decodes.
            if (username == null || username.length() <= 0)
               username = PasswordEncoding.UNKNOWN_KEY;
            value = PasswordEncoding.decode(username, value);
            m_JSPDataObject.put("NAuditSQLPasswordParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSQLDatabase");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSQLDatabaseParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSQLTable"); 
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSQLTableParam", value);
         }

         // The test runs after the stored values are loaded and uses the submitted request fields,
         // not the stored attributes, so unsaved edits can be tried. It only adds a DbTestError
         // key when it fails.
         String dbAction = req.getParameter("dbAction");
         if(dbAction != null && dbAction.equalsIgnoreCase("test"))
            testConnectivity(req);
      }
      catch(Exception spie)
      {
         // Any exception while reading attributes sets an error on the context and returns before
         // super.show. testConnectivity catches its own errors, so a failed test does not reach
         // this block.
         eMFrameUtils.setErrorMessage(spie, context);
         return;         
      }
      super.show(context);
   }
   
   private void testConnectivity(HttpServletRequest req)
   {
      Driver d = null;
      try
      {
         // The class is loaded through this class's loader without initializing it. asSubclass
         // checks that it is a Driver before an instance is made, so a non-Driver class fails here
         // and is reported like any other error.
         d = Class.forName(req.getParameter("jdbcClass"), false, getClass().getClassLoader()).asSubclass(Driver.class).newInstance();
         // Registering the instance explicitly lets DriverManager.getConnection use it for the URL
         // built below.
         DriverManager.registerDriver(d);		
         String jdbcURL = new StringBuffer().append("jdbc:oracle:thin:@").append(req.getParameter("NAuditSQLHostParam")).append(":1521:").append(req.getParameter("NAuditSQLDatabaseParam")).toString();
         Connection conn = DriverManager.getConnection(jdbcURL, req.getParameter("NAuditSQLUserParam"), req.getParameter("NAuditSQLPasswordParam"));
         // The connection only proves the host, database and credentials work; it is closed at
         // once and nothing is queried.
         conn.close();
         System.out.println("Successfully connected to database.");
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // The exception message is handed to the page under DbTestError. A successful test adds
         // no key.
         m_JSPDataObject.put("DbTestError", e.getMessage());
      }
      finally
      {
         // Deregistering in finally stops repeated tests from piling up registrations of the same
         // driver; failures here are ignored.
         try { DriverManager.deregisterDriver(d); } catch (SQLException e) { }
      }
   }   
   
   /** cache page */
   public void cache(PropertyPageContext context) throws PageException 
   {
      NSObject nsObj = getDirPropertyBook().getNSObject();
      
      HttpServletRequest req = context.getHttpServletRequest();

      String NAuditSQLHost = req.getParameter("NAuditSQLHostParam");
      String NAuditSQLUser = req.getParameter("NAuditSQLUserParam");
      String NAuditSQLPassword = req.getParameter("NAuditSQLPasswordParam");
      String NAuditSQLDatabase = req.getParameter("NAuditSQLDatabaseParam");
      String NAuditSQLTable = req.getParameter("NAuditSQLTableParam");
      
      // Mirrors the key rule in show. The submitted user, or UNKNOWN_KEY when it is empty, is the
      // key, so the saved user and password stay consistent with each other.
      String username = NAuditSQLUser;
      if (username == null || username.length() <= 0)
         username = PasswordEncoding.UNKNOWN_KEY;
      // An empty password stays empty, which makes attributeWriter delete the stored password
      // rather than save an encoded value.
      if (NAuditSQLPassword != null && NAuditSQLPassword.length() > 0)
         NAuditSQLPassword = PasswordEncoding.encode(username, NAuditSQLPassword);

      // attrs and attrVals are parallel arrays: index i names the attribute that receives
      // attrVals[i], so the two must change together.
      String[] attrs = 
      {
         "NAuditSQLHost", 
         "NAuditSQLUser", 
         "NAuditSQLPassword", 
         "NAuditSQLDatabase", 
         "NAuditSQLTable",
         "NAuditDriverName"
      };
      
      String[] attrVals = new String[attrs.length];
      attrVals[0] = NAuditSQLHost;
      attrVals[1] = NAuditSQLUser;
      attrVals[2] = NAuditSQLPassword;
      attrVals[3] = NAuditSQLDatabase;
      attrVals[4] = NAuditSQLTable;
      // A fixed, non-empty driver name is written on every save, so NAuditDriverName is created or
      // replaced here and never deleted.
      attrVals[5] = "lgdora";
           
      try
      {
         attributeWriter(nsObj, attrs, attrVals);
      }
      catch(Exception e)
      {
         D.out(e);
         // A write failure is rethrown as PageException, so super.cache is not reached.
         throw new PageException(e);
      }
      super.cache(context);
   }
   
   /**
    * For each name/value pair, a missing attribute with a non-empty value is created from the
    * namespace's definition and syntax. A present attribute with a non-empty value has its first
    * value replaced, and a present attribute with an empty value is deleted. A missing attribute
    * with an empty value is left alone. Nothing is written when the arrays differ in length.
    */
   private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal) 
                                                                  throws NamespaceException, 
                                                                         SPIException, 
                                                                         SnapinVetoException, 
                                                                         ComponentCreationException
                                                                  
   {
      if(attr.length==attrVal.length)
      {
         ObjectEntry oe = nsObj.getObjectEntry();
         // New attributes take their definition from this namespace, so the object's type is
         // expected to belong to an NDSNamespace.
         NDSNamespace  namespace = (NDSNamespace) oe.getObjectType().getNamespace();
         int numAttrs = attr.length;   
         for(int i = 0; i < numAttrs; i++)
         {
             
             ObjectAttribute objAttr= nsObj.getAttribute(attr[i]);
             if((objAttr == null) && (!attrVal[i].equals("")))
             {
                 //Add a new attribute
                 AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]); 
                 NDSSyntax syntax = (NDSSyntax) attrDef.getSyntax(); 
                 // The attribute's own syntax turns the string into a value component; a string
                 // that does not fit that syntax may raise ComponentCreationException.
                 ValueComponent val = syntax.createValueComponent(attrVal[i]); 
                 objAttr = new ObjectAttribute(attrDef);
                 objAttr.addComponent(val);
                 nsObj.addAttribute(objAttr);
             }
             else if((objAttr != null) && (!attrVal[i].equals("")))
             {
                 //Modify a attribute
                 NDSSyntax syntax = (NDSSyntax) objAttr.getAttributeDefinition().getSyntax();
                 ValueComponent val = syntax.createValueComponent(attrVal[i]);
                 // Only the first existing value is swapped; any other values of a multi-valued
                 // attribute remain.
                 ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
                 objAttr.replaceComponent(oldValue, val);         
             }
             else if((objAttr != null) && (attrVal[i].equals("")))
             {
                 //delete a attribute
                    nsObj.deleteAttribute(attr[i]);
             }        
         }
      }
   }
}
