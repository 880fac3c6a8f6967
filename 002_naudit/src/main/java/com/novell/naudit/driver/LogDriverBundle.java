package com.novell.naudit.driver;

import java.util.Properties;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

public class LogDriverBundle
{  
  	Properties bundle = null;
  
  	/**
  	 * The driver and language attributes are XPath expressions, each evaluated against the current
  	 * context node and used as strings. If the driver attribute is absent or an exception occurs,
  	 * the previous bundle stays in place.
  	 */
  	public void init(XSLProcessorContext context,ElemExtensionCall extElem)
  	{
		try
		{
			String logdriver = null;
			String language = null;

		    String logdriverExpr = extElem.getAttribute("driver", context.getContextNode(), context.getTransformer());
		    String languageExpr = extElem.getAttribute("language", context.getContextNode(), context.getTransformer());

			if (null != logdriverExpr)
			{
			    XPathContext xctxt = context.getTransformer().getXPathContext();

			    XPath myxpath = new XPath(logdriverExpr, extElem, xctxt.getNamespaceContext(), XPath.SELECT);
			    XObject xobj = myxpath.execute(xctxt, context.getContextNode(), extElem);
			    logdriver = xobj.str();
			    	
			    myxpath = new XPath(languageExpr, extElem, xctxt.getNamespaceContext(), XPath.SELECT);
			    xobj = myxpath.execute(xctxt, context.getContextNode(), extElem);
			    language = xobj.str();

				// An empty driver string clears the bundle, so getString returns markers.
				if (logdriver != null && logdriver.length() != 0)
					bundle = LogDriverHandler.getDriverProperties(logdriver,language);
				else
				{
					System.err.println("LogDriverBundle: Can not get property file");
					bundle = null;
				}
			}
			else
			{
				System.err.println("LogDriverBundle: Can not get property file");
			}
		}
		catch(Exception e)
		{
			System.err.println("LogDriverBundle: Can not get property file");
			e.printStackTrace();
		}

  	}

  	/**
  	 * return keyed value from properties file.  
  	 * All exceptions are caught (and printed in a stack trace) and
  	 * an "??" + key + "??" string is returned.
  	 * 
  	 * @param  key the key to search for in the properties file
  	 * @return the value for the key, or "??"+key+"??" if no properties are loaded
  	 * @see    java.util.ResourceBundle#getString
  	 */
  	public String getString(String key)
  	{
  		// The "??key??" marker appears only when no bundle is loaded or a lookup throws. A key
  		// missing from a loaded bundle yields getProperty's null.
  		try
  		{
  			if (bundle != null)
  				return bundle.getProperty(key);
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		return "??" + key + "??";
  	}
}
