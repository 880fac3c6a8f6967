/*
 * Backs a property-book page for three event cache settings on the directory object: the minimum,
 * normal and maximum values. show copies the first value of each attribute that is present into
 * m_JSPDataObject, under the attribute name with a Param suffix. cache reads the submitted
 * parameters with those names and writes them through attributeWriter before calling the
 * superclass. Values are passed as text, and each attribute's syntax turns them into stored
 * components.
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
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class pServer_Memory extends DirPropertyBookPage{
    /**
     * Loaded on the first show using that context's locale, then reused by this instance.
     */
    ResourceBundle m_res = null;

    public void show( PropertyPageContext context ) throws PageException
    {
        if( m_res == null )
            m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );

        // page data object
        m_JSPDataObject     = new Properties();

        // Every read here and every write in cache goes through this directory object.
        NSObject nsObj = getDirPropertyBook().getNSObject();

        // A failed read sets an error message on the context and returns early, so the page is not
        // rendered.
        try
        {
            ObjectAttribute objAttr = nsObj.getAttribute("NAuditEventCacheMin");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditEventCacheMinParam", value );
            }


            objAttr = nsObj.getAttribute("NAuditEventCacheNormal");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditEventCacheNormalParam", value );
            }

            objAttr = nsObj.getAttribute("NAuditEventCacheMax");
            if ( objAttr != null )
            {
                   String value = objAttr.getValueComponents().nextElement().toString();
                   m_JSPDataObject.put("NAuditEventCacheMaxParam", value );
            }

        }
        catch( Exception spie )
        {
               eMFrameUtils.setErrorMessage( spie, context );
               return;
        }
        super.show( context );
    }


    public void cache( PropertyPageContext context ) throws PageException
    {
      NSObject nsObj = getDirPropertyBook().getNSObject();
      HttpServletRequest req = context.getHttpServletRequest();

      // read the submitted form values
      String NAuditEventCacheMin = req.getParameter("NAuditEventCacheMinParam");
      String NAuditEventCacheNormal = req.getParameter("NAuditEventCacheNormalParam");
      String NAuditEventCacheMax = req.getParameter("NAuditEventCacheMaxParam");

      // attrs and attrVals are parallel arrays: attributeWriter returns without writing if their
      // lengths differ, so both must grow together.
      String[] attrs = {"NAuditEventCacheMin", "NAuditEventCacheNormal","NAuditEventCacheMax"};
      String[] attrVals = new String[attrs.length];
      attrVals[0] = NAuditEventCacheMin;
      attrVals[1] = NAuditEventCacheNormal;
      attrVals[2] = NAuditEventCacheMax;
      try
      {
          attributeWriter(nsObj,attrs,attrVals);
      }
      catch(Exception e)
      {
          // The failure is logged and rethrown as a PageException, so super.cache does not run.
          D.out(e);
          throw new PageException(e);
      }

      super.cache(context);
    }

    // Write out single value attributes
    private static void attributeWriter(NSObject nsObj, String attr[], String attrVal[]) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
    {
        // Chooses one of three cases per name from whether the attribute exists and whether its
        // text is empty. Text on a missing attribute creates it; text on an existing one replaces
        // its first value; empty text on an existing one deletes it. For example, clearing the max
        // field of a page where NAuditEventCacheMax is set deletes that attribute.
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
               // The definition's syntax converts the text into a typed component; a conversion
               // failure goes to cache and becomes a PageException.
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


}
