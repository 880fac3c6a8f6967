/*
 * Serves the verification query popup, choosing its work by the qAction parameter. It either loads
 * an existing query's details and certificate for display, or builds a Query element from the form
 * and adds or replaces a stored query through NAuditXmlHandler. The Query element holds a name
 * attribute, the SQL text in a CDATA section, and a Certificate element whose text is the PEM that
 * retrievePEM reads from an uploaded file. Whatever the action, the product options array is put
 * into the JSP data object at the end.
 */
package com.novell.naudit.reports.verification;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.naudit.reports.NAuditAbstractTask;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 *  Shows, creates and edits verification queries, including the certificate
 *  uploaded with the query.
 */
public class EditQueryPopupTask extends NAuditAbstractTask
{
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
		HttpServletRequest request = context.getHttpServletRequest();
		
		String qAction = request.getParameter("qAction");
		// Without qAction, only productArray is filled.
		if(qAction != null)
		{
			if(qAction.equalsIgnoreCase("editQuery"))
			{
				String qName = request.getParameter("q");
				
				String qDetails = NAuditXmlHandler.processXSLT(task.getSession(), context, "VerificationQueryDetailsPopup.xsl", "qName", qName);
					
				String pem = NAuditXmlHandler.getVerificationCertificate(task.getSession(), context, qName);
				// pem is put only when a certificate exists, so the page must cope with the key
				// being absent.
				if(pem != null)
				{
					jspDataObject.put("pem", pem);
				}
				jspDataObject.put("qDetails", qDetails);
			}
			else if(qAction.equalsIgnoreCase("new"))
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.newDocument();

					Element newEntryNode = document.createElement("Query");
					newEntryNode.setAttribute("name", request.getParameter("_name"));
					
					Element newSQLNode = document.createElement("SQLStatement");
					// CDATA keeps characters such as < and & in the SQL from being read as markup.
					CDATASection newCDATANode = document.createCDATASection(request.getParameter("_query"));
					Element newCertNode = document.createElement("Certificate");

					// retrievePEM returns null when no file was uploaded or reading fails; the
					// Certificate element is then left empty.
					String pem = retrievePEM(request, task);
					if(pem != null)
					{
						Text pemNode = document.createTextNode(pem);
						newCertNode.appendChild(pemNode);
					}					
					
					newSQLNode.appendChild(newCDATANode);
					newEntryNode.appendChild(newSQLNode);
					newEntryNode.appendChild(newCertNode);
					
					NAuditXmlHandler.addVerificationQuery(task.getSession(), context, newEntryNode);
				}
				catch(ParserConfigurationException pce)
				{
					pce.printStackTrace();
				}
				// This is set outside the try, so the refresh page is shown even when the parser
				// cannot be configured.
				task.setModuleStylesheet("naudit/refresh.jsp");
			}
			else if(qAction.equalsIgnoreCase("edit"))
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.newDocument();
	
					Element editEntryNode = document.createElement("Query");
					editEntryNode.setAttribute("name", request.getParameter("_name"));
					
					Element editSQLNode = document.createElement("SQLStatement");
					CDATASection editCDATANode = document.createCDATASection(request.getParameter("_query"));
					Element editCertNode = document.createElement("Certificate");

					// AN UPLOADED CERTIFICATE TAKES PRECEDENCE OVER THE EXISTING ONE
					String pem = retrievePEM(request, task);
					if(pem != null)
					{
						Text pemText = document.createTextNode(pem);
						editCertNode.appendChild(pemText);
					}
					else
					{
						// Without an upload, the pemCert request field is used; when that is
						// absent too, the Certificate element stays empty.
						pem = request.getParameter("pemCert");
						if(pem != null)
						{
							Text pemText = document.createTextNode(pem);
							editCertNode.appendChild(pemText);
						}
					}
					
					editSQLNode.appendChild(editCDATANode);
					editEntryNode.appendChild(editSQLNode);
					editEntryNode.appendChild(editCertNode);

					// oldName is passed along with the new element, whose name attribute may
					// differ from it.
					NAuditXmlHandler.editVerificationQuery(task.getSession(), context, editEntryNode, request.getParameter("oldName"));
					// This is reached only when the element was built and the edit call returned
					// normally.
					task.setModuleStylesheet("naudit/refresh.jsp");
				}
				catch(ParserConfigurationException pce)
				{
					pce.printStackTrace();
				}
			}
		}
		
		// This runs for every qAction, including none.
		String productArray = NAuditLscHandler.getProductOptionsArray(task.getSession(), context);
		jspDataObject.put("productArray", productArray);
	}
	
	/**
	 * Parses the multipart form, takes the temp file path from "_certificate.tempFile", and picks
	 * UTF-16 or the platform default charset through isFileUnicode. It joins every line, with
	 * leading ignorable characters stripped, using CRLF. Any exception is printed and null is
	 * returned.
	 */
	private String retrievePEM(HttpServletRequest request, Task task)
	{
		boolean foundAppIdentifier = false;
		try
		{
			task.parseMultipartFormData(request, null);
			String filepath = request.getParameter("_certificate.tempFile");
			BufferedReader br = null;
			String language = null;
	
			if(filepath == null)
				return null;
			if(isFileUnicode(filepath))
			{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "UTF-16"));
			}
			else
			{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath)));
			}
			StringBuffer pem = new StringBuffer();
			while(br.ready())
			{
				StringBuffer currentLine = new StringBuffer(br.readLine());
				// STRIP LEADING IGNORABLE CHARACTERS SUCH AS A BYTE ORDER MARK
				if(currentLine.length() > 0 && Character.isIdentifierIgnorable(currentLine.charAt(0)))
				{
					int index = 0;
					while(index < currentLine.length() && Character.isIdentifierIgnorable(currentLine.charAt(index)))
					{
						index++;
					}
					currentLine = new StringBuffer(currentLine.substring(index));
				}
				// Every line, the last one included, ends with CRLF.
				pem.append(currentLine + "\r\n");
			}
			br.close();
					
			return pem.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;		
	}

	private boolean isFileUnicode(String filepath)
	{
		boolean rv = false;
		try
		{
			// READ ONE BYTE A CHARACTER: A UTF-16 FILE BEGINS WITH THE BYTE ORDER MARK FF FE OR FE FF
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "ISO-8859-1"));
			String currentLine = br.readLine();
			br.close();
			if(currentLine != null && (currentLine.startsWith("\u00FF\u00FE") || currentLine.startsWith("\u00FE\u00FF")))
				rv = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rv = false;
		}
		return rv;
	}
}
