/*
 * Backs a directory property page that edits mail notification settings stored as attributes on
 * the current directory object. On show, each attribute that is present is read as its first value
 * and copied into m_JSPDataObject under its "Param" key, with the stored password decoded using
 * the user name as key. On cache, the submitted form fields are read back, the password is encoded
 * under the same key rule, and attributeWriter adds, replaces or deletes each attribute before the
 * base class caches the page. Show and cache must choose the encoding key the same way, or a saved
 * password will not decode.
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

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class pSMTP_Configuration extends DirPropertyBookPage 
{

   /**
    * Loaded on the first show for that request's locale; later shows reuse it even if the locale
    * differs.
    */
   ResourceBundle m_res = null;

   /** show page */
   public void show(PropertyPageContext context) throws PageException 
   {
      if(m_res == null)
      {
         m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
      }
      // Rebuilt on each show so stale values from an earlier request do not appear. An attribute
      // missing from the object simply leaves its key absent.
      m_JSPDataObject = new java.util.Properties();
      NSObject nsObj = getDirPropertyBook().getNSObject();

      // Carries the stored user name forward as the password's decoding key. It stays null when no
      // user attribute exists.
      String username = null;
      try
      {
         com.novell.admin.ns.ObjectAttribute objAttr = nsObj.getAttribute("NAuditSMTPHost");
         if(objAttr != null)
         {
            // Only the first value component is shown; further values of a multi-valued attribute
            // are ignored.
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSMTPHostParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPUser");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            username = value;
            m_JSPDataObject.put("NAuditSMTPUserParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPPassword");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            // An empty or missing user falls back to PasswordEncoding.UNKNOWN_KEY, the same rule
            // cache uses when encoding, so both sides agree on the key.
            if (username == null || username.length() <= 0)
               username = PasswordEncoding.UNKNOWN_KEY;
            value = PasswordEncoding.decode(username, value);
            m_JSPDataObject.put("NAuditSMTPPasswordParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPSender");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSMTPSenderParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPRecipient");
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSMTPRecipientParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPSubject"); 
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSMTPSubjectParam", value);
         }
         objAttr = nsObj.getAttribute("NAuditSMTPMessage"); 
         if(objAttr != null)
         {
            String value = objAttr.getValueComponents().nextElement().toString();
            m_JSPDataObject.put("NAuditSMTPMessageParam", value);
         }
      }
      catch(Exception spie)
      {
         // Any exception while reading attributes records an error on the context and returns
         // before super.show.
         eMFrameUtils.setErrorMessage(spie, context);
         return;         
      }
      super.show(context);
   }

   /** cache page */
   public void cache(PropertyPageContext context) throws PageException 
   {
      NSObject nsObj = getDirPropertyBook().getNSObject();
      HttpServletRequest req = context.getHttpServletRequest();

      String NAuditSMTPHost = req.getParameter("NAuditSMTPHostParam");
      String NAuditSMTPUser = req.getParameter("NAuditSMTPUserParam");
      String NAuditSMTPPassword = req.getParameter("NAuditSMTPPasswordParam");
      String NAuditSMTPSender = req.getParameter("NAuditSMTPSenderParam");
      String NAuditSMTPRecipient = req.getParameter("NAuditSMTPRecipientParam");
      String NAuditSMTPSubject = req.getParameter("NAuditSMTPSubjectParam");
      String NAuditSMTPMessage = req.getParameter("NAuditSMTPMessageParam");

      // The submitted user, or UNKNOWN_KEY when empty, becomes the key, matching the decode step
      // in show.
      String username = NAuditSMTPUser;
      if (username == null || username.length() <= 0)
         username = PasswordEncoding.UNKNOWN_KEY;
      // An empty password is left empty so attributeWriter deletes the stored one instead of
      // saving an encoded value.
      if (NAuditSMTPPassword != null && NAuditSMTPPassword.length() > 0)
         NAuditSMTPPassword = PasswordEncoding.encode(username, NAuditSMTPPassword);

      // attrs and attrVals are parallel arrays: attrVals[i] is written to the attribute named
      // attrs[i], so adding a field means extending both in the same position.
      String[] attrs = 
      {
         "NAuditSMTPHost", 
         "NAuditSMTPUser", 
         "NAuditSMTPPassword", 
         "NAuditSMTPSender", 
         "NAuditSMTPRecipient",
         "NAuditSMTPSubject",
         "NAuditSMTPMessage",
         "NAuditDriverName"
      };
      
      String[] attrVals = new String[attrs.length];
      attrVals[0] = NAuditSMTPHost;
      attrVals[1] = NAuditSMTPUser;
      attrVals[2] = NAuditSMTPPassword;
      attrVals[3] = NAuditSMTPSender;
      attrVals[4] = NAuditSMTPRecipient;
      attrVals[5] = NAuditSMTPSubject;
      attrVals[6] = NAuditSMTPMessage;
      // A fixed, non-empty driver name is written on every save, so NAuditDriverName is always
      // created or replaced and never deleted here.
      attrVals[7] = "lgdsmtp";
           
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
    * Walks the name/value pairs in order. A missing attribute with a non-empty value is created, a
    * present one with a non-empty value has its first value replaced, and a present one with an
    * empty value is deleted. A missing attribute with an empty value is skipped. Nothing happens
    * when the arrays differ in length.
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
         // New attributes get their definition from this namespace, so the object's type is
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
                 // The attribute's syntax converts the string; a value that does not fit it may
                 // raise ComponentCreationException.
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
                 // Only the first existing value is replaced; any other values of a multi-valued
                 // attribute are kept.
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
