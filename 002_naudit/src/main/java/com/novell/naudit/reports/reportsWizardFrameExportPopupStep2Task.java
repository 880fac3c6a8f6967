/*
 * Turns the session's query results into a downloadable export file in the webapp's temp
 * directory. processRequest reads the format and sort options from the request and picks one of
 * six stylesheets, chosen by format (html, csv or tab) and by sorted or unsorted. It runs that
 * stylesheet through NAuditXmlHandler.processQueryResultXSLT and writes the output to a file named
 * with a timestamp. The file's path is added to the session's downloadable-files list, and its
 * name goes into the JSP data object as fileName.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 *  Exports the query results to a file in the webapp's temp directory using
 *  the Tab-Delimited, Comma-Separated, or HTML format. depending on the sort
 *  option, the query results document is generated either sorted or unsorted.
 */
public class reportsWizardFrameExportPopupStep2Task extends NAuditAbstractTask
{
	/**
	 * Returns at once when exportFormat is missing or empty, so the page receives no fileName in
	 * that case.
	 */
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
		HttpServletRequest request = context.getHttpServletRequest();
		String extension = request.getParameter("exportFormat");
		
		if(extension == null || extension.equals(""))
			return;
		// The checks ignore case, and the extension keeps the case the client sent: "CSV" stays
		// "CSV", while "xml" or "txt" becomes "tab".
		if(!extension.equalsIgnoreCase("html") && !extension.equalsIgnoreCase("csv"))	// ANY OTHER FORMAT IS WRITTEN AS TAB
			extension = "tab";

		String sortFormat = request.getParameter("sortFormat");
		String sortCol = request.getParameter("sortCol");
		String sortOrder = request.getParameter("sortOrder");
		String title = request.getParameter("title");
		// When these are missing, sorting defaults to column 1, ascending.
		if(sortCol == null || sortCol.equals(""))	
			sortCol = "1";
		if(sortOrder == null || sortOrder.equals(""))	
			sortOrder = "ascending";
		if(title == null || title.equals(""))	
			title = "temp";
 
		// Only the sorted stylesheets below receive these two values as transform parameters.
		Hashtable exportParameters = new Hashtable(2);
		exportParameters.put("sortCol", sortCol);
		exportParameters.put("sortOrder", sortOrder);
		
		String results = null;

		// The name has the form export-<milliseconds>.<extension>, for example export-<ms>.csv.
		String file_name = "export-" + System.currentTimeMillis() +"."+extension;
		
		// A null sortFormat counts as unsorted; any other value except "unsorted" (in any case)
		// selects a sorted stylesheet.
		if(sortFormat == null || sortFormat.equalsIgnoreCase("unsorted"))
		{
			if(extension.equalsIgnoreCase("html"))	// UNSORTED AND HTML
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsUnsortedHtml.xsl");
			else if(extension.equalsIgnoreCase("csv"))	// UNSORTED AND CSV
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsUnsortedCsv.xsl");
			else	// UNSORTED AND TAB (DEFAULT)
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsUnsortedTab.xsl");
		}
		else
		{
			if(extension.equalsIgnoreCase("html"))	// SORTED AND HTML
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsSortedHtml.xsl", exportParameters);
			else if(extension.equalsIgnoreCase("csv"))	// SORTED AND CSV
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsSortedCsv.xsl", exportParameters);
			else	// SORTED AND TAB (DEFAULT)
				results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsExportQueryResultsSortedTab.xsl", exportParameters);
		}

	    try
		{
			File tempPathFile = new File(context.getWebappHome().getAbsolutePath() + "/temp/");
			if(!tempPathFile.exists())
				tempPathFile.mkdir();
			File download = new File(tempPathFile, file_name);
			// The download's canonical parent must equal the canonical temp directory; otherwise
			// the method returns without writing the file or registering it.
			File downloadParent = download.getCanonicalFile().getParentFile();
			if(downloadParent == null || !downloadParent.equals(tempPathFile.getCanonicalFile()))
				return;
			// The file is removed when the JVM exits.
			download.deleteOnExit();
			FileWriter fw = new FileWriter(download);
			try
			{
				// When the transform returned null, the localized error text is written instead,
				// so the user still downloads a file.
				if(results != null)
					fw.write(results.trim());
				else
					fw.write(res.getString("NAR_ERROR_DOWNLOADING_FILE"));
			}
			finally
			{
				// Closing in finally releases the file handle even when write throws.
				fw.close();
			}
			// The path is stored relative to the webapp home. The cast assumes the session cache
			// already holds a Vector under "dev.DownloadableFiles".
			Vector downloadableFiles = (Vector) context.getSessionCache().get("dev.DownloadableFiles");
			downloadableFiles.add("temp/" + file_name);
			jspDataObject.put("fileName", file_name);
		}
		catch(IOException ioe)
		{
			// An I/O failure is only printed; fileName is not set, so the page gets no file to
			// link.
			ioe.printStackTrace();
		}
	}
}
