/*
 * Backs a directory property page that edits trap notification settings stored as attributes on
 * the current directory object. On show, each of the four setting attributes that is present is
 * read as its first value and copied into m_JSPDataObject under its "Param" key for the page to
 * display. On cache, the matching request fields, plus a fixed driver name, are passed to
 * attributeWriter, which adds, replaces or deletes each attribute before the base class caches the
 * page. No field here is encoded, so values are stored exactly as submitted.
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

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class pSNMP_Configuration extends DirPropertyBookPage 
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
        // Rebuilt on each show so values from an earlier request do not appear. An absent
        // attribute leaves its key out of the data.
        m_JSPDataObject = new java.util.Properties();
        NSObject nsObj = getDirPropertyBook().getNSObject();
        
        try
        {
            com.novell.admin.ns.ObjectAttribute objAttr = nsObj.getAttribute("NAuditSNMPTarget");
            if(objAttr != null)
            {
                // Only the first value component is shown; further values of a multi-valued
                // attribute are ignored.
                String value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSNMPTargetParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSNMPCommunity");
            if(objAttr != null)
            {
                String value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSNMPCommunityParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSNMPTrapOID");
            if(objAttr != null)
            {
                String value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSNMPTrapOIDParam", value);
            }
            objAttr = nsObj.getAttribute("NAuditSNMPMessage"); 
            if(objAttr != null)
            {
                String value = objAttr.getValueComponents().nextElement().toString();
                m_JSPDataObject.put("NAuditSNMPMessageParam", value);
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
        
        // The community string is read and saved as plain text, unlike the encoded passwords on
        // the other configuration pages.
        String NAuditSNMPTarget = req.getParameter("NAuditSNMPTargetParam");
        String NAuditSNMPCommunity = req.getParameter("NAuditSNMPCommunityParam");
        String NAuditSNMPTrapOID = req.getParameter("NAuditSNMPTrapOIDParam");
        String NAuditSNMPMessage = req.getParameter("NAuditSNMPMessageParam");
        
        // attrs and attrVals are parallel arrays: attrVals[i] is written to attrs[i], so the two
        // must change together.
        String[] attrs = 
        {
            "NAuditSNMPTarget", 
            "NAuditSNMPCommunity", 
            "NAuditSNMPTrapOID", 
            "NAuditSNMPMessage",
            "NAuditDriverName"
        };
        
        String[] attrVals = new String[attrs.length];
        attrVals[0] = NAuditSNMPTarget;
        attrVals[1] = NAuditSNMPCommunity;
        attrVals[2] = NAuditSNMPTrapOID;
        attrVals[3] = NAuditSNMPMessage;
        // A fixed, non-empty driver name is written on every save, so NAuditDriverName is always
        // created or replaced and never deleted here.
        attrVals[4] = "lgdsnmp";
        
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
     * For each pair, a missing attribute with a non-empty value is created from the namespace's
     * definition and syntax. A present attribute with a non-empty value has its first value
     * replaced, and a present one with an empty value is deleted. A missing attribute with an
     * empty value is skipped. Nothing is written when the arrays differ in length.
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
