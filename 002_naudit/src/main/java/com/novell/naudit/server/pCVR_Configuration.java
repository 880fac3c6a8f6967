/*
 * Lets an administrator view and set the CVR log driver's object name, credentials and reset list
 * on the directory object. `show` copies the attributes into `m_JSPDataObject` for the page, and
 * `cache` writes the submitted request parameters back through `attributeWriter`. Credentials are
 * decoded on display and encoded on save with `PasswordEncoding`. The key is the first
 * dot-separated part of the object name, or `PasswordEncoding.UNKNOWN_KEY` when no name is set, so
 * both directions must derive the key the same way. The multi-valued reset list travels as one
 * newline-joined string and is split back into components on write.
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
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.util.PasswordEncoding;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 *  PropertyBook page to let admin set
 *  the CVR log driver configuration
 */

public class pCVR_Configuration extends DirPropertyBookPage
{
   /**
    * Loaded only on the first `show`, for that request's locale; later calls keep this bundle even
    * if the locale differs.
    */
   ResourceBundle			m_res = null ;

   public void show ( PropertyPageContext context )
	 throws PageException
   {
      if ( m_res == null )
      {
			  m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
      }

      // A new Properties on every display, so values from an earlier display never carry over; an
      // attribute missing on the object simply leaves its key unset.
      m_JSPDataObject = new Properties ( );

   // Read the attributes

      NSObject nsObj = getDirPropertyBook ( ).getNSObject ( );
      // Stays null when `NAuditCVRObject` is absent, which makes the credentials below decode with
      // `UNKNOWN_KEY`; the object name is read first for this reason.
      String username = null;
      try
      {
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditCVRObject");
         if (objAttr != null)
         {
			   // Only the first value component of the attribute is shown.
			   String value = objAttr.getValueComponents().nextElement().toString();
            username = value;
            m_JSPDataObject.put("NAuditCVRObjectParam",value);
         }

			objAttr = nsObj.getAttribute("NAuditCVRCredentials");
         if (objAttr != null)
         {
			   String value = objAttr.getValueComponents().nextElement().toString();
            // Example: an object name of ".admin.org" gives the key "admin".
            if (username != null && username.length() > 0)
               username = getCN(username);       // Required for encryption
            else
               username = PasswordEncoding.UNKNOWN_KEY;
           
            value = PasswordEncoding.decode(username,value);
                        
            m_JSPDataObject.put("NAuditCVRCredentialsParam",value);
         }

			objAttr = nsObj.getAttribute("NAuditCVRResetList");
         if (objAttr != null)
         {
			   // Components are joined with "\n", e.g. A, B, C become "A\nB\nC"; `attributeWriter`
			   // splits this form again on save.
			   Enumeration values = objAttr.getValueComponents();
            String value = values.nextElement().toString();
            while (values.hasMoreElements())
               value = value + "\n" + values.nextElement().toString();

            m_JSPDataObject.put("NAuditCVRResetListParam",value);
         }
      }
      catch (Exception e)
      {
         // On any failure the error is placed on the context and `super.show` is skipped.
         eMFrameUtils.setErrorMessage(e, context);
         return;
      }

      // Required to render the page
      super.show ( context );
   }

   public void cache ( PropertyPageContext context )
	 throws PageException
   {
     NSObject nsObj = getDirPropertyBook().getNSObject();
      HttpServletRequest req=context.getHttpServletRequest();

      String NAuditCVRObject = req.getParameter("NAuditCVRObjectParam");
      String NAuditCVRCredentials = req.getParameter("NAuditCVRCredentialsParam");
      String NAuditCVRResetList = req.getParameter("NAuditCVRResetListParam");      
      
      // The key is built exactly as in `show`, so a saved credential can be decoded later.
      String username = NAuditCVRObject;
      if (username != null && username.length() > 0)
      {
         username = getCN(username);           // only the CN part is used for encryption
      }
      else
         username = PasswordEncoding.UNKNOWN_KEY;
      // An empty credential is not encoded and stays empty, so `attributeWriter` deletes the
      // stored credentials.
      if (NAuditCVRCredentials != null && NAuditCVRCredentials.length() > 0)
         NAuditCVRCredentials = PasswordEncoding.encode(username,NAuditCVRCredentials);
       
      String attrs[] = { "NAuditCVRObject", "NAuditCVRCredentials", "NAuditCVRResetList", "NAuditDriverName"};
      String attrVals[] = new String[attrs.length];
      
      attrVals[0] = NAuditCVRObject;
      attrVals[1] = NAuditCVRCredentials;
      attrVals[2] = NAuditCVRResetList;
      // The driver name is always written as "lgdcvr", whatever the request holds.
      attrVals[3] = "lgdcvr";           
      
      try {
        attributeWriter(nsObj,attrs,attrVals);
      }catch(Exception e) { 
         // Errors are logged and rethrown as `PageException`, so `super.cache` runs only after
         // every attribute was written.
         D.out(e);
         throw new PageException (e);
      }
      
      super.cache(context);

   }
   
   /**
    * Writes attrVal[i] to attr[i], and arrays of unequal length write nothing. Each value is split
    * on CR and LF into separate components. An empty value, or one of line breaks alone, deletes an
    * existing attribute and does nothing for an absent one.
    */
   private static void attributeWriter(NSObject nsObj, String [] attr, String [] attrVal) 
      throws NamespaceException,SPIException,SnapinVetoException,ComponentCreationException 
   {
      ObjectAttribute objAttr;

      if( attr.length == attrVal.length )
      {
         // The namespace is needed only to look up the definition of an attribute that does not
         // exist yet.
         ObjectEntry oe = nsObj.getObjectEntry();
		   AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

         int numAttrs = attr.length;          
         for(int i=0;i<numAttrs;i++)
         {
            // Example: "\r\n" reduces to "", so the value counts as empty and an existing
            // attribute is deleted.
            if(attrVal[i].replaceAll("[\n\r]", "").equals(""))
               attrVal[i] = "";   // line breaks alone give no component: treated as an empty value
            objAttr=nsObj.getAttribute(attr[i]);
            if(objAttr==null && !attrVal[i].equals(""))
            {  
               AttributeDefinition attrDef=namespace.getAttributeDefinition(oe,attr[i]);
               final Syntax syntax=attrDef.getSyntax();
               // StringTokenizer skips empty tokens, so "a\r\n\r\nb" yields exactly two
               // components, "a" and "b".
               StringTokenizer st = new StringTokenizer(attrVal[i], "\n\r", false);
               objAttr=new ObjectAttribute(attrDef);
              
	            // The first component is added before `addAttribute` and the rest after it; a
	            // non-empty value here always has at least one token.
	            objAttr.addComponent(syntax.createValueComponent(st.nextToken()));
               nsObj.addAttribute(objAttr);
               while(st.hasMoreTokens())
                  objAttr.addComponent(syntax.createValueComponent(st.nextToken()));
            }
            else if(objAttr!=null && !attrVal[i].equals("")) 
            {
               Syntax syntax=objAttr.getAttributeDefinition().getSyntax();
               StringTokenizer st = new StringTokenizer(attrVal[i], "\n\r", false);
               //Now clear the attribute prior to replacement
               objAttr.removeAllComponents();
					//now put the data in them
               while(st.hasMoreTokens())
					objAttr.addComponent(syntax.createValueComponent(st.nextToken()));
            }
            else if(objAttr!=null && attrVal[i].equals(""))
            {
               nsObj.deleteAttribute(attr[i]);     
            }
         }
      }
   }

   /**
    * Drops one leading dot and returns the text up to the next dot, or to the end when there is
    * none: ".admin.org" gives "admin", and "admin" stays "admin". Callers pass only non-empty
    * strings, as `charAt(0)` needs one character.
    */
   private String getCN(String dn)
   {
    int start = 0;
    int end = -1;


    if(dn == null)

       return null;

    if (dn.charAt(0) == '.')

       start = start + 1;

    end = dn.indexOf('.', start);

    if (end == -1)

       return dn.substring(start);

    else

       return dn.substring(start, end);                        
   }
      
}  // class
