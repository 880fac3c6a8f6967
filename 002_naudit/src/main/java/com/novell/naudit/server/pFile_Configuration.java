/*
 * Lets an administrator view and set the file log driver's directory, file name, maximum age and
 * size, language, flush interval and output format. `show` reads single-valued attributes and
 * parses the multi-valued `NAuditConfiguration` entries ("Raw"/"Translate" or "Format=…",
 * "FileName=…", "FlushInterval=…") into page keys in `m_JSPDataObject`. `cache` writes the request
 * values back with `attributeWriter` and rebuilds `NAuditConfiguration` with `mvAttributeWriter`
 * in the same entry forms. The `IsDisabled` field is filled by `show` and written back unchanged
 * by `cache`. `xml_create` and `xml_parseConfiguration` convert between `NAuditFile…Param` request
 * names and a log driver XML document.
 */
package com.novell.naudit.server;

import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.admin.ns.ValueComponent;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *  PropertyBook page to let admin set
 *  the file log driver configuration
 */

public class pFile_Configuration extends DirPropertyBookPage
{
   private static final String PLUGIN_TEMPLATE = "naudit.pFile_Configuration";
   /**
    * Page parameter names are wrapped in this prefix and suffix; the XML methods strip them or add
    * them back, e.g. "NAuditFileLogDirParam" ↔ "LogDir".
    */
   private static final String NAUDIT_PREFIX    = "NAuditFile";
   private static final String NAUDIT_SUFFIX    = "Param";

   private static final String NAUDIT_TYPE_PARAM = "NAuditDriverType";
   
   private static final String NAUDIT_DISABLE_ATTR = "NAuditDisabled";
	private static final String NAUDIT_NAME_ATTR    = "NAuditDriverName";
	private static final String NAUDIT_CONFIG_ATTR  = "NAuditConfiguration";
   
   /**
    * `LGD_NAME` is stored in `NAuditDriverName` by `cache`; `LGD_TYPE` is the driver type used for
    * the XML and the page's type key.
    */
   private static final String LGD_NAME = "lgdfile";
   private static final String LGD_TYPE = "nauditfile"; 
   private static final String MAX_DATA_DEFAULT = "3072";
      
    
   ResourceBundle       m_res = null;
   /**
    * Set by `show` only when `NAuditDisabled` exists; nothing resets it, so a value read by an
    * earlier `show` on this instance is kept and saved again by `cache`.
    */
   String IsDisabled = null;

   public void show ( PropertyPageContext ppContext )
    throws PageException
   {
      if ( m_res == null ) {
         m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources",
                                           ppContext.getLocale ( ) );
       }

       // A new Properties each display, so keys of attributes no longer present do not linger.
       m_JSPDataObject = new Properties ( );

        // Read the attributes

        NSObject nsObj = getDirPropertyBook ( ).getNSObject ( );
        try {
			ObjectAttribute objAttr = null;
			objAttr = nsObj.getAttribute("NAuditConfiguration");
	         if (objAttr != null)
	         {
			   Enumeration e = objAttr.getValueComponents();
			   while (e.hasMoreElements())
			   {
				   String value = e.nextElement().toString();
				   // Both radio keys are set so that exactly one is "checked"; the bare and the
				   // "Format=" forms are accepted case-insensitively.
				   if (value.equalsIgnoreCase("raw") || value.equalsIgnoreCase("Format=Raw"))
				   {
					   m_JSPDataObject.put("NAuditFileFormatTranslateParam","");
					   m_JSPDataObject.put("NAuditFileFormatRawParam","checked");
				   }
				   else if (value.equalsIgnoreCase("translate") || value.equalsIgnoreCase("Format=Translate"))
				   {
					   m_JSPDataObject.put("NAuditFileFormatTranslateParam","checked");
					   m_JSPDataObject.put("NAuditFileFormatRawParam","");
				   }
				   else if (value.startsWith("FileName="))
				   {
					   // 9 is the length of "FileName=", so "FileName=audit.log" shows
					   // "audit.log".
					   m_JSPDataObject.put("NAuditFileLogFNameParam",value.substring(9));
				   }
				   else if (value.startsWith("FlushInterval="))
				   {
					   // 14 is the length of "FlushInterval=", so "FlushInterval=30" shows "30".
					   m_JSPDataObject.put("NAuditFileFlushIntervalParam",value.substring(14));
				   }
				   else		// a bare number is taken as the flush interval
				   {
					  try
					  {
						  // Used only as a check: "45" becomes the flush interval, while "abc"
						  // throws and is skipped; a later matching entry overwrites an earlier
						  // one.
						  Integer.valueOf(value);
						  m_JSPDataObject.put("NAuditFileFlushIntervalParam",value);
					  }catch (NumberFormatException nfe)
					  {
						  //not a known property, skip it
						  continue;
					  }
				   }
			   }
					
            }
			 objAttr = nsObj.getAttribute("NAuditFileLogDir");
	         if (objAttr != null)
	         {
			   // Only the first value component is shown for each of these single-valued
			   // attributes.
			   String value = objAttr.getValueComponents().nextElement().toString();
	            m_JSPDataObject.put("NAuditFileLogDirParam",value);
	         }
			 objAttr = nsObj.getAttribute("NAuditFileMaxAge");
	         if (objAttr != null)
	         {
			   String value = objAttr.getValueComponents().nextElement().toString();
	            m_JSPDataObject.put("NAuditFileMaxAgeParam",value);
	         }
			 objAttr = nsObj.getAttribute("NAuditFileMaxSize");
	         if (objAttr != null)
	         {
			   String value = objAttr.getValueComponents().nextElement().toString();
	            m_JSPDataObject.put("NAuditFileMaxSizeParam",value);
	         }
			 objAttr = nsObj.getAttribute("NAuditLanguage");
		         if (objAttr != null)
		         {
				   String value = objAttr.getValueComponents().nextElement().toString();
		            m_JSPDataObject.put("NAuditFileLanguageParam",value);
		         }

			objAttr = nsObj.getAttribute("NAuditDisabled");
	         if (objAttr != null)
	         {
			   IsDisabled = objAttr.getValueComponents().nextElement().toString();
	         }
			   
        }

      catch (Exception e)
        {
            // On any failure the error is placed on the context and the page is not rendered by
            // `super.show`.
            eMFrameUtils.setErrorMessage(e, ppContext);
            return;
        }
       // Required to render the page
       super.show ( ppContext );
   }

   public void cache ( PropertyPageContext ppContext )
    throws PageException
   {
      
      NSObject nsObj = getDirPropertyBook().getNSObject();
      HttpServletRequest httpReq=ppContext.getHttpServletRequest();
      
	  // "0" is written when `show` found no `NAuditDisabled` value.
	  if (IsDisabled == null)
		  IsDisabled = "0";
		  
      String NAuditFileLogDir = httpReq.getParameter("NAuditFileLogDirParam");
      String NAuditFileLogFName = httpReq.getParameter("NAuditFileLogFNameParam");
      String NAuditFileMaxAge = httpReq.getParameter("NAuditFileMaxAgeParam");
      String NAuditFileMaxSize = httpReq.getParameter("NAuditFileMaxSizeParam");
      String NAuditLanguage = httpReq.getParameter("NAuditFileLanguageParam");
      String NAuditFlushInt = httpReq.getParameter("NAuditFileFlushIntervalParam");
	  String NAuditFormat = httpReq.getParameter("NAuditFileFormatParam");

	  // These prefixes rebuild the entry forms that `show` parses, e.g. an interval of 30 becomes
	  // "FlushInterval=30" and a format of Raw becomes "Format=Raw".
	  NAuditFlushInt = "FlushInterval=" + NAuditFlushInt;
      if (NAuditFormat != null)		// no format button chosen: no Format entry is written
         NAuditFormat = "Format=" + NAuditFormat;
      NAuditFileLogFName = "FileName=" + NAuditFileLogFName;   
      
 
      String attrs[] = { 
         "NAuditFileLogDir", 
         "NAuditFileMaxAge", 
         "NAuditFileMaxSize", 
         "NAuditLanguage",
         "NAuditDriverName",
		 "NAuditDisabled"};

      String attrVals[] = new String[attrs.length];
      attrVals[0] = NAuditFileLogDir;
      attrVals[1] = NAuditFileMaxAge;
      attrVals[2] = NAuditFileMaxSize;
      attrVals[3] = NAuditLanguage;
      attrVals[4] = LGD_NAME;
	  attrVals[5] = IsDisabled;
	  
	 // The order here is the order of components in `NAuditConfiguration`, because
	 // `mvAttributeWriter` writes element 0 first and then the rest in turn.
	 String[] mvVals = {
		 NAuditFormat,
		 NAuditFlushInt,
		 NAuditFileLogFName
	 };
	 // With no format chosen, the Format entry is left out instead of storing a null.
	 if (NAuditFormat == null)
		 mvVals = new String[] { NAuditFlushInt, NAuditFileLogFName };
      
	  try {
		 attributeWriter(nsObj,attrs,attrVals);
		 // Errors from either writer are logged and rethrown as `PageException`, so `super.cache`
		 // is reached only after both succeed.
		 mvAttributeWriter(nsObj,"NAuditConfiguration", mvVals);

      }catch(Exception e) {
         D.out(e);
         throw new PageException (e);
      }
             
      super.cache(ppContext);
    
   }

   /**
    * Writes each `attrVal[i]` as a single component of `attr[i]`. A missing attribute is created,
    * an existing one has its first component replaced, and an empty value deletes an existing
    * attribute. Null arrays or arrays of unequal length write nothing.
    */
   private void attributeWriter(NSObject nsObj, String [] attr, String [] attrVal) throws Exception {

      ObjectAttribute objAttr;

     if(attr != null && attrVal != null)
      {
         //we can write the data if the arrays are the same legth

         if( attr.length == attrVal.length )
         {
            ObjectEntry objEntry = nsObj.getObjectEntry();
            AdminNamespace nsAdmin = objEntry.getObjectType().getAdminNamespace();

            int numAttrs = attr.length;          
            for(int i=0;i<numAttrs;i++)
            {
               objAttr=nsObj.getAttribute(attr[i]);
               if(objAttr==null && !attrVal[i].equals(""))
               {  
		            AttributeDefinition attrDef=nsAdmin.getAttributeDefinition(objEntry,attr[i]);
		            final Syntax syntax=attrDef.getSyntax();
		            final ValueComponent valComp=syntax.createValueComponent(attrVal[i]);
		            objAttr=new ObjectAttribute(attrDef);
		            objAttr.addComponent(valComp);
		            nsObj.addAttribute(objAttr);
               }
               else if(objAttr!=null && !attrVal[i].equals("")) 
               {
		            Syntax syntax=objAttr.getAttributeDefinition().getSyntax();
                  final ValueComponent valComp=syntax.createValueComponent(attrVal[i]);
                  // Only the first component is replaced; any further components of the attribute
                  // stay as they are.
                  final ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
		            objAttr.replaceComponent(oldValue,valComp);		        
               }
               else if(objAttr!=null && attrVal[i].equals(""))
               {
                  nsObj.deleteAttribute(attr[i]);     
               }
            }
         }
      }
   }
   
	/**
	 * Makes `attr` hold exactly the strings of `attrVal`, in order. It creates the attribute with
	 * element 0, or clears an existing one and adds element 0, and then the final loop appends
	 * elements 1 onward. An empty array deletes an existing attribute and does nothing for an
	 * absent one.
	 */
	private void mvAttributeWriter(NSObject nsObj, String attr, String[] attrVal) throws Exception 
	{		
	   if(attr != null && attrVal != null)
	   {
	    ObjectAttribute objAttr = nsObj.getAttribute(attr);
	    Syntax syntax = null;
      
	    if (objAttr == null && attrVal != null && attrVal.length > 0)
	    {
		    	ObjectEntry objEntry = nsObj.getObjectEntry();
		        AdminNamespace nsAdmin = objEntry.getObjectType().getAdminNamespace();
		       
		        AttributeDefinition attrDef=nsAdmin.getAttributeDefinition(objEntry,attr);
		        syntax=attrDef.getSyntax();
		        objAttr=new ObjectAttribute(attrDef);
		        objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
		        nsObj.addAttribute(objAttr);
	    }
	    else if (objAttr != null && (attrVal == null || attrVal.length == 0))
	    {
      	     nsObj.deleteAttribute(attr);
	    }
	    else if (objAttr != null && attrVal != null && attrVal.length > 0)
	    {
	    	
	    	Enumeration values = objAttr.getValueComponents();
	    	syntax=objAttr.getAttributeDefinition().getSyntax();
	    	
	    	while (values.hasMoreElements())
	    	{
	    		ValueComponent value = (ValueComponent)values.nextElement();
	    		objAttr.removeComponent(value);
	    		// Re-reading the components after each removal ends the loop only once the
	    		// attribute is empty.
	    		values = objAttr.getValueComponents(); // forcing refresh
	    	}
	    	
    		objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
	    }
	       
	    // `syntax` was set by whichever branch added element 0; with an empty array this loop runs
	    // zero times, so the null `syntax` is never used.
	    if(attrVal != null)
	    {
		       int numAttrs = attrVal.length;          
		       for(int i=1;i<numAttrs;i++)
		       {
		            objAttr.addComponent(syntax.createValueComponent(attrVal[i]));
		       }
	    }
	   }
	}

	/**
	 * Collects every request parameter named `NAuditFile…Param` and keeps its non-empty values in
	 * a Vector keyed by the middle of the name. Example: `NAuditFileMaxAgeParam`="7" gives
	 * "MaxAge" → ["7"]. Parameters with no non-empty value are left out. The table and `LGD_TYPE`
	 * are passed to `NAuditXmlHandler.createLogDriverXml`.
	 */
	private String xml_create(HttpServletRequest httpReq)
	{
		   Hashtable params = new Hashtable() ;
		   Enumeration attrs = httpReq.getParameterNames() ;
		   String attr, values[] ;
		   while (attrs.hasMoreElements())
		   {
			   attr = (String)attrs.nextElement() ;
			   if (attr != null)
			   {
				   if (attr.startsWith(NAUDIT_PREFIX) && attr.endsWith(NAUDIT_SUFFIX))
				   {
					   values = httpReq.getParameterValues(attr) ;
					   if (values != null && values.length > 0)
					   {
						   Vector vec = new Vector() ;
						   for (int v = 0; v < values.length; v++)
						   {
							   if (values[v] != null && values[v].length() > 0)
								   vec.add(values[v]) ;
						   }
						   if (vec.size() > 0)
						   {
							   params.put(attr.substring(NAUDIT_PREFIX.length(), attr.length() - NAUDIT_SUFFIX.length()), vec) ;	
						   }
					   }
				   }
			   }
		   }
		   
		   return NAuditXmlHandler.createLogDriverXml(LGD_TYPE, params) ;
	}

	private void xml_parseConfiguration(TaskContext taskContext, String xmlString) throws Exception
	{
        String version = null;
        String type = null;
        Document xmlConfig = null;
        Element   rootNode = null;
        
		// The driver type key is set before parsing, so it is present even when the XML is null or
		// of another version.
		m_JSPDataObject.put(NAUDIT_TYPE_PARAM, LGD_TYPE) ;
        
	   	   if(xmlString != null)
	       {   	   
		   		// External entity loading and entity expansion are turned off before the builder
		   		// is created, so the settings apply to this parse.
		   		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   		// do not resolve external entities
		   		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   		factory.setExpandEntityReferences(false);
		   		DocumentBuilder       builder = factory.newDocumentBuilder();
		   		xmlConfig = builder.parse( new InputSource( new StringReader ( xmlString ) ) );

	          //Get the document
	          rootNode = (Element) xmlConfig.getFirstChild();
	          type = rootNode.getAttribute("type");
			  version = rootNode.getAttribute("version");

		      // Only version "1.5" is read into page keys; any other version leaves just the type
		      // key.
		      if(version.equalsIgnoreCase("1.5"))
		      {
				xml_parse15Configuration(taskContext, rootNode);
			  }
	       }
	}



	/**
	 * Each child element of the root is a parameter tag whose nested `value` elements carry CDATA.
	 * Each value is stored under `NAuditFile` + tag + `Param`, and a later value overwrites an
	 * earlier one. Format tags instead get the value appended to the name with "checked", e.g.
	 * `Format` with Raw gives `NAuditFileFormatRawParam`=checked, matching the radio keys `show`
	 * sets.
	 */
	private void xml_parse15Configuration(TaskContext taskContext, Element rootNode) throws Exception
	{
     // Process each parameter tag of the configuration
	   NodeList nList = rootNode.getChildNodes();
	   for(int f=0;f<nList.getLength();f++)
      {
	   	Element tag = (Element)nList.item(f);
         if(tag != null)
         {
            String tagName = tag.getTagName();
            NodeList valList = tag.getElementsByTagName("value");
            for (int v = 0; v < valList.getLength(); v++)
            {
            	Element valElement = (Element)valList.item(v);
         	 
	         	 if (valElement != null)
	         	 {
		 		 	CDATASection value = NAuditXmlHandler.getCDataNode( valElement );
		            if (value != null)
		            {
		               String valData = value.getData();
		               if (tagName.startsWith("Format"))
		               {
		            	  tagName = tagName + valData;
		            	  valData = "checked";
		               }
		               m_JSPDataObject.put(NAUDIT_PREFIX + tagName + NAUDIT_SUFFIX, valData) ;
		            }
            	 }
            }
         }
      }
   }
}  // class
