/*
 * Base type for module-specific instrumentation configuration handlers; InstrConfigTask loads a
 * subclass by name, calls processTask with the decoded stored XML, and then renders the page named
 * by getTemplate.
 */
package com.novell.naudit.server.logapps;

import com.novell.admin.ns.NSObject;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.TaskContext;

import java.io.Serializable;
import java.util.Properties;
import java.util.ResourceBundle;

public abstract class AbstractInstrConfig implements Serializable {
	
	/**
	 * Public and mutable so a subclass can point at its own JSP before getTemplate is read.
	 */
	public String template = "naudit/logapps/defaultInstrConfigTask.jsp"; // Default

	public String getTemplate(){
		return template;
	}

	public abstract String show(NSObject nsObj, PropertyPageContext context,
			ResourceBundle m_res, Properties m_JSPDataObject) throws Exception;

	public abstract String getConfigXML(PropertyPageContext context,
			ResourceBundle m_res, String xml) throws Exception;

	public abstract String processTask(TaskContext context,
			Properties m_JSPDataObject, ResourceBundle m_res, String xml) throws Exception;

}
