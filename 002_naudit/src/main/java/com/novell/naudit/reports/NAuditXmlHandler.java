/*
 * Keeps a stored XML configuration of databases, queries, verification queries, logging schemas
 * and options, and renders it or query results through XSLT stylesheets loaded from the classpath.
 * The editing methods share one cycle: readConfig parses the stored string, the DOM is changed
 * under the root element, and writeConfig serializes and stores it again. At each call, storage is
 * chosen by whether the UserConfig class loads; otherwise the code falls back to directory records
 * keyed by the hash of the root element name. The run methods build a separate query document from
 * the stored one, pass it to ReportEngine and leave the result in the session cache, where
 * getQueryDoc and processQueryResultXSLT read it.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.config.UserConfig;
import com.novell.naudit.server.ReportEngine;
import com.novell.naudit.util.PluginUtil;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.configManager.ObjectConfig;
import com.novell.nps.configManager.ObjectConfigRecord;
import com.novell.nps.sessionManager.PortalSession;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static and no parsed document is kept between calls, so each call rereads the
 * configuration; the only state shared across calls is the session cache entry written by the run
 * methods.
 */
public class NAuditXmlHandler 
{
	/**
	 * Name of the root element of the stored configuration; its String.hashCode is also the scheme
	 * ID that marks the configuration record in the directory store, so changing it changes both
	 * the root tag and which stored records are found.
	 */
	private static final String NPS_XML_CONFIG_NAME = "NAuditUserConfiguration";
	/**
	 * Session-cache key under which the run methods store the ReportEngine result and getQueryDoc
	 * reads it back.
	 */
	private static final String NAUDIT_QUERY_RESULTS = "NAuditReportOutput";
	/**
	 * Record type passed to getRecords when reading and to setType when writing the directory
	 * record.
	 */
	private static final int REC_TYPE_NSURE_AUDIT = 10;
	/**
	 * Stamped as the version attribute of new and migrated configurations; a stored root with no
	 * version attribute triggers updateDatabase on read.
	 */
	private static final String NAUDIT_PLUGIN_VERSION = "1.0.2";
	/**
	 * Version attribute written on every NAuditLogDriver root built by createLogDriverXml.
	 */
	private static final String NAUDIT_LGD_XML_VERSION = "1.5";
	
	private static String new_line = System.getProperty("line.separator");

	/**
	 * Renders the stored configuration with a stylesheet from /com/novell/naudit/reports/. Returns
	 * null when nothing is stored, the transformed text on success, and an empty string when any
	 * step throws, because xml keeps its initial value.
	 */
	public static String processXSLT(PortalSession session, TaskContext context, String stylesheet)
	{
		String xml = "";

		try
		{
			// readConfig may also write: a stored root without a version attribute is migrated and
			// saved before the document comes back.
			Document document = readConfig(session, context);
			if (document == null)
				return null;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			// The name is appended to a fixed classpath prefix, so "list.xsl" loads
			// /com/novell/naudit/reports/list.xsl; here a name containing a slash is not
			// redirected, unlike the Element-and-table overload.
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Same as the three-argument form but passes one stylesheet parameter; any exception from
	 * setParameter or the transform ends in the catch block and yields an empty string.
	 */
	public static String processXSLT(PortalSession session, TaskContext context, String stylesheet, String paramName, String paramValue)
	{
		String xml = "";

		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return null;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			transformer.setParameter(paramName, paramValue);

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Passes every entry of params as a stylesheet parameter before transforming. Keys and values
	 * are cast to String, so a non-String entry throws ClassCastException, which is caught and
	 * gives an empty string.
	 */
	public static String processXSLT(PortalSession session, TaskContext context, String stylesheet, Hashtable params)
	{
		String xml = "";

		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return null;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			// Hashtable enumeration order is unspecified, which does not matter here because each
			// key is set independently of the others.
			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				transformer.setParameter(key, (String)params.get(key));
			}

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();

			return xml;
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Renders the configuration with a schema element added under the root. Unlike the overloads
	 * without schemaNode, a missing configuration is replaced by the default one, with its four
	 * built-in queries, and saved before rendering, so this call can persist data. A null
	 * schemaNode returns null before anything is read.
	 */
	public static String processXSLT(PortalSession session, TaskContext context, String stylesheet, Element schemaNode, String paramName, String paramValue)
	{
		String xml = "";

		try
		{
			if (schemaNode == null)
				return null;	

			Document document = readConfig(session, context);
			if (document == null)
			{
				// createConfigDoc(true) gives a root with the version attribute and the default
				// QueryList, and writeConfig stores it before schemaNode is added, so the schema
				// copy never reaches storage.
				document = createConfigDoc(context, true);
				writeConfig(session, context, document);
			}

			// normalize merges adjacent text nodes under the root so later child scans see whole
			// text nodes.
			document.getDocumentElement().normalize();

			// This relies on the root element being the first node of the document; a leading
			// comment or processing instruction would become the append target instead.
			Node naudit = document.getFirstChild();
			// importNode with deep set to true copies schemaNode and its whole subtree into this
			// document; the caller's element is neither moved nor changed.
			naudit.appendChild(document.importNode(schemaNode, true));

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));
			transformer.setParameter(paramName, paramValue);
			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Like the previous overload but with a table of parameters, and the stylesheet lookup depends
	 * on a slash in the name: "a.xsl" loads /com/novell/naudit/reports/a.xsl, while "x/a.xsl"
	 * loads /com/novell/naudit/x/a.xsl.
	 */
	public static String processXSLT(PortalSession session, TaskContext context, String stylesheet, Element schemaNode, Hashtable params)
	{
		String xml = "";
		String xslDirectory = "reports/";

		try
		{
			if (schemaNode == null)
				return null;	

			Document document = readConfig(session, context);
			if (document == null)
			{
				document = createConfigDoc(context, true);
				writeConfig(session, context, document);
			}

			if(stylesheet.indexOf("/") != -1)
			{
				xslDirectory = "";
			}
			
			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			naudit.appendChild(document.importNode(schemaNode, true));

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/"+xslDirectory+stylesheet)));

			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				transformer.setParameter(key, (String)params.get(key));
			}

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();

			return xml;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Appends a copy of node to DatabaseList, creating the list under the root when absent and the
	 * default configuration when nothing is stored. No duplicate check is made: adding a database
	 * whose name already exists leaves two entries, and lookups by name then find only the first.
	 * Returns false only when an exception occurs, including a storage failure from writeConfig.
	 */
	public static boolean addDatabase(PortalSession session, TaskContext context, Element node)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			// getChildNode compares tag names ignoring case, so an existing list spelled with
			// other capitals is reused rather than duplicated.
			Element dbNode = getChildNode(naudit, "DatabaseList");
			if (dbNode == null)
			{
				dbNode = document.createElement("DatabaseList");
				naudit.appendChild(dbNode);
			}
			dbNode.appendChild(document.importNode(node, true));
			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same append cycle as addDatabase, applied to VerificationQueryList; a newly created list
	 * element goes after the root's existing children.
	 */
	public static boolean addVerificationQuery(PortalSession session, TaskContext context, Element node)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element queryNode = getChildNode(naudit, "VerificationQueryList");
			if (queryNode == null)
			{
				queryNode = document.createElement("VerificationQueryList");
				naudit.appendChild(queryNode);
			}
			queryNode.appendChild(document.importNode(node, true));
			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same append cycle for QueryList. When nothing was stored yet, the default QueryList from
	 * createConfigDoc already holds four queries, so the new one becomes the fifth.
	 */
	public static boolean addQuery(PortalSession session, TaskContext context, Element node)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element queryNode = getChildNode(naudit, "QueryList");
			if (queryNode == null)
			{
				queryNode = document.createElement("QueryList");
				naudit.appendChild(queryNode);
			}
			queryNode.appendChild(document.importNode(node, true));
			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the whole LoggingSchemaList with copies of those children of the given document's
	 * first node whose id attribute matches an entry in productList, ignoring case. Ids with no
	 * match are skipped, so an array of three ids with one unknown yields a list of two schemas;
	 * an empty array stores an empty list.
	 */
	public static boolean addProductEvents(PortalSession session, TaskContext context, Document document, String [] productList)
	{
		try
		{
			Document configDoc = readConfig(session, context);
			if (configDoc == null)
				configDoc = createConfigDoc(context, true);

			configDoc.getDocumentElement().normalize();

			Node naudit = configDoc.getFirstChild();
			Element loggingNode = getChildNode(naudit, "LoggingSchemaList");
			// Removing and recreating the list, rather than appending to it, drops every
			// previously stored schema, including ones not named in productList.
			if (loggingNode != null)
			{
				naudit.removeChild(loggingNode);
				loggingNode = null;
			}

			loggingNode = configDoc.createElement("LoggingSchemaList");
			naudit.appendChild(loggingNode);

			document.getDocumentElement();
			// The first child of the supplied document is the element whose children are searched;
			// its own tag name is not checked.
			Node eventLogNode = document.getFirstChild();
			
			Element schemaNode;

			// Entries are copied in productList order, and an id listed twice copies the same
			// schema twice, because each lookup finds the same first match.
			for (int i = 0; i < productList.length; i++)
			{
				schemaNode = getChildNodeByAttribute(eventLogNode, "id", productList[i]);
				if (schemaNode != null)
				{			
					loggingNode.appendChild(configDoc.importNode(schemaNode, true));
				}
	
			}
			writeConfig(session, context, configDoc);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Appends one schema to LoggingSchemaList and keeps earlier entries, unlike addProductEvents,
	 * which rebuilds the list.
	 */
	public static boolean addLoggingSchema(PortalSession session, TaskContext context, Element node)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element loggingNode = getChildNode(naudit, "LoggingSchemaList");
			if (loggingNode == null)
			{
				loggingNode = document.createElement("LoggingSchemaList");
				naudit.appendChild(loggingNode);
			}
			loggingNode.appendChild(document.importNode(node, true));
			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Records serverDN and language as attributes of a single LoggingSchemaInfo element,
	 * overwriting earlier values; getSchemaInfo reads the same pair back.
	 */
	public static boolean updateSchemaInfo(PortalSession session, TaskContext context, String serverDN, String language)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element loggingNode = getChildNode(naudit, "LoggingSchemaInfo");
			if (loggingNode == null)
			{
				loggingNode = document.createElement("LoggingSchemaInfo");
				naudit.appendChild(loggingNode);
			}

			loggingNode.setAttribute("serverDN", serverDN);
			loggingNode.setAttribute("language", language);

			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns {serverDN, language} from LoggingSchemaInfo, or null when that element is absent or
	 * on any exception. An attribute that was never set comes back as an empty string, because DOM
	 * getAttribute returns an empty string for a missing attribute.
	 */
	public static String [] getSchemaInfo(PortalSession session, TaskContext context)
	{
		String[] serverInfo = new String[2];
		try
		{
			Document document = readConfig(session, context);
			// The default document built here is not written and never holds LoggingSchemaInfo, so
			// an empty store returns null through the check below.
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element loggingNode = getChildNode(naudit, "LoggingSchemaInfo");
			if (loggingNode == null)
				return null;

			serverInfo[0] = loggingNode.getAttribute("serverDN");
			serverInfo[1] = loggingNode.getAttribute("language");

			return serverInfo;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * Replaces the first Options element under the root with a copy of node. The node is appended
	 * under the root whatever its tag name, so later calls find and replace it only if it is named
	 * Options.
	 */
	public static boolean addOptions(PortalSession session, TaskContext context, Element node)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				document = createConfigDoc(context, true);

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();

			Element optionNode = getChildNode(naudit, "Options");
			// Only the first match is removed, since getChildNode stops at the first element named
			// Options, ignoring case.
			if (optionNode != null)
				naudit.removeChild(optionNode);

			naudit.appendChild(document.importNode(node, true));

			writeConfig(session, context, document);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the DatabaseList entry whose name attribute equals oldName, ignoring case, with a
	 * copy of node. Returns true without writing when the configuration, the list or the entry is
	 * missing, so true does not mean a change was made; false means an exception.
	 */
	public static boolean editDatabase(PortalSession session, TaskContext context, Element node, String oldName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "DatabaseList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", oldName);
			if (childNode == null)
				return true;

			// The copy is appended before the old entry is removed, so the edited database moves
			// to the end: editing B in [A, B, C] gives [A, C, B']. The new node's name need not
			// equal oldName.
			listNode.appendChild(document.importNode(node, true));
			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same replace-by-name cycle as editDatabase, applied to VerificationQueryList, with the
	 * edited entry also moving to the end.
	 */
	public static boolean editVerificationQuery(PortalSession session, TaskContext context, Element node, String oldName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "VerificationQueryList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", oldName);
			if (childNode == null)
				return true;

			listNode.appendChild(document.importNode(node, true));
			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same replace-by-name cycle for QueryList; the replaced query moves to the end of the list,
	 * which changes the order the stylesheets see.
	 */
	public static boolean editQuery(PortalSession session, TaskContext context, Element node, String oldName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "QueryList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", oldName);
			if (childNode == null)
				return true;

			listNode.appendChild(document.importNode(node, true));
			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Looks up the verification query named queryName and returns the first text child of its
	 * Certificate element. Returns null when nothing is stored or the list or query is missing,
	 * and also when the query has no Certificate child, in that case through the exception from
	 * getText(null) caught below.
	 */
	public static String getVerificationCertificate(PortalSession session, TaskContext context, String queryName)
	{
		String rv = null;
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return null;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "VerificationQueryList");
			if (listNode == null)
				return rv;

			Element childNode = getChildNodeByAttribute(listNode, "name", queryName);
			if (childNode == null)
				return rv;

			Element certNode = getChildNode(childNode, "Certificate");
			// getText also accepts a CDATA section, since CDATASection extends Text, so a
			// certificate stored as CDATA is returned as its data.
			return getText(certNode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return rv;
		}
	}

	/**
	 * Works like the other edit methods but matches the id attribute rather than name, the same
	 * key that addProductEvents and removeLoggingSchema use for schemas.
	 */
	public static boolean editLoggingSchema(PortalSession session, TaskContext context, Element node, String oldName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "LoggingSchemaList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "id", oldName);
			if (childNode == null)
				return true;

			listNode.appendChild(document.importNode(node, true));
			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the first DatabaseList entry whose name matches nodeName, ignoring case; if
	 * duplicates exist, later ones stay. Returns true without writing when there is nothing to
	 * remove.
	 */
	public static boolean removeDatabase(PortalSession session, TaskContext context, String nodeName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "DatabaseList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", nodeName);
			if (childNode == null)
				return true;

			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Removes one entry per name in nodeNames and writes once at the end. Unknown names are
	 * skipped; a name listed twice removes two entries with that name if two exist, because each
	 * lookup runs again on the shortened list. The write happens even when nothing matched.
	 */
	public static boolean removeDatabases(PortalSession session, TaskContext context, String [] nodeNames)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "DatabaseList");
			if (listNode == null)
				return true;

			Element childNode;	
	
			for (int i = 0; i < nodeNames.length; i++)
			{
				childNode = getChildNodeByAttribute(listNode, "name", nodeNames[i]);
				if (childNode != null)
				{

					listNode.removeChild(childNode);
				}
	
			}

			// Because the write comes once after the loop, a storage failure loses every removal
			// made in this call and returns false.
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}



	/**
	 * Single-entry removal from VerificationQueryList, returning true when there is nothing to
	 * remove, as removeDatabase does.
	 */
	public static boolean removeVerificationQuery(PortalSession session, TaskContext context, String nodeName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "VerificationQueryList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", nodeName);
			if (childNode == null)
				return true;

			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Single-entry removal from QueryList by name, matched ignoring case.
	 */
	public static boolean removeQuery(PortalSession session, TaskContext context, String nodeName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "QueryList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "name", nodeName);
			if (childNode == null)
				return true;

			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}	

	/**
	 * Batch removal from VerificationQueryList with one write after the loop, as in
	 * removeDatabases.
	 */
	public static boolean removeVerificationQueries(PortalSession session, TaskContext context, String [] nodeNames)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "VerificationQueryList");
			if (listNode == null)
				return true;

			Element childNode;	
	
			for (int i = 0; i < nodeNames.length; i++)
			{
				childNode = getChildNodeByAttribute(listNode, "name", nodeNames[i]);
				if (childNode != null)
				{
					listNode.removeChild(childNode);
				}
	
			}

			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}	


	/**
	 * Batch removal from QueryList with one write; the default queries from createConfigDoc are
	 * removed like any others.
	 */
	public static boolean removeQueries(PortalSession session, TaskContext context, String [] nodeNames)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "QueryList");
			if (listNode == null)
				return true;

			Element childNode;	
	
			for (int i = 0; i < nodeNames.length; i++)
			{
				childNode = getChildNodeByAttribute(listNode, "name", nodeNames[i]);
				if (childNode != null)
				{
					listNode.removeChild(childNode);
				}
	
			}

			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}	


	/**
	 * Removes one logging schema, matched on its id attribute rather than a name.
	 */
	public static boolean removeLoggingSchema(PortalSession session, TaskContext context, String nodeName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "LoggingSchemaList");
			if (listNode == null)
				return true;

			Element childNode = getChildNodeByAttribute(listNode, "id", nodeName);
			if (childNode == null)
				return true;

			listNode.removeChild(childNode);
			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Batch removal of logging schemas by id, with a single write after the loop.
	 */
	public static boolean removeLoggingSchemas(PortalSession session, TaskContext context, String [] nodeNames)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element listNode = getChildNode(naudit, "LoggingSchemaList");
			if (listNode == null)
				return true;

			Element childNode;	
	
			for (int i = 0; i < nodeNames.length; i++)
			{
				childNode = getChildNodeByAttribute(listNode, "id", nodeNames[i]);
				if (childNode != null)
				{
					listNode.removeChild(childNode);
				}
	
			}

			writeConfig(session, context, document);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Removes the first Options element under the root and saves; nodeName is not consulted.
	 * Without a stored Options element nothing is written, and the run methods then fall back to
	 * their built-in defaults.
	 */
	public static boolean removeOptions(PortalSession session, TaskContext context, String nodeName)
	{
		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				return true;

			document.getDocumentElement().normalize();

			Node naudit = document.getFirstChild();
			Element optionNode = getChildNode(naudit, "Options");
			if (optionNode != null)
			{
				naudit.removeChild(optionNode);
				writeConfig(session, context, document);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the stored configuration as raw text without parsing it. Unlike readConfig, an empty
	 * store yields an empty root element string rather than null, so the result of an empty store
	 * can still be parsed.
	 */
	public static String getConfig(PortalSession session, TaskContext context)
		throws Exception
	{
		try
		{
			// The backend is picked by whether this class can be loaded; only
			// ClassNotFoundException falls through to the directory path, and any other failure
			// from the first path reaches the caller.
			Class.forName("com.novell.emframe.dev.config.UserConfig");

			// iMan 2.5
			return getConfigiMan25(session, context);
		}
		catch (ClassNotFoundException cnfe)
		{
		}

		// iMan 2.0
		return getConfigiMan20(session, context);
 	}

	/**
	 * Reads the naudit_configuration setting from the user configuration obtained through
	 * PluginUtil; a missing setting becomes an empty root element.
	 */
	public static String getConfigiMan25(PortalSession session, TaskContext context)
		throws Exception
	{
		UserConfig userConfig = PluginUtil.getUserConfig("naudit.QueryConfig", "QueryConfig", context);

		String config = userConfig.getSetting("naudit_configuration");

		if (config == null)
		{
			return "<"+NPS_XML_CONFIG_NAME+"></"+NPS_XML_CONFIG_NAME+">";
		}

		return config;
	}

	/**
	 * Reads the directory configuration records of type REC_TYPE_NSURE_AUDIT and keeps the data of
	 * those whose scheme ID equals the hash of the root element name. The loop does not stop at a
	 * match, so with several matching records the last one iterated wins.
	 */
	public static String getConfigiMan20(PortalSession session, TaskContext context)
		throws Exception
	{
		String config = null;

		// String.hashCode is fixed by the language specification, so this ID is the same on every
		// run and matches the one written by writeConfigiMan20 and setConfigiMan20.
		int configHash = NPS_XML_CONFIG_NAME.hashCode();

		PortalConnection pc = AuthenticationManager.getConnection(session);
		ObjectConfig oc = new ObjectConfig(ConfigManager.getPCOID(), pc.getUsername(), "bhConfigRW");

		try
		{
			oc.read(pc);
			Vector v = oc.getRecords(REC_TYPE_NSURE_AUDIT);
			Iterator i = v.iterator();

			while(i.hasNext())
			{
				ObjectConfigRecord ocr = (ObjectConfigRecord)i.next();
				int ocrConfigHash = ocr.getSchemeID();

				if(configHash == ocrConfigHash)
				{
					byte[] data = ocr.getRecordData();
			        // Record bytes are decoded as UTF-8, the encoding the write methods use.
			        config = new String(data, "UTF-8");
				}
			}
		}
		catch (PortalDirectoryException e)
		{
			// A directory read failure is not taken for an empty configuration.
			e.printStackTrace();
			throw e;
		}

		if (config == null)
		{
			return "<"+NPS_XML_CONFIG_NAME+"></"+NPS_XML_CONFIG_NAME+">";
		}

		return config;
	}

	/**
	 * Parses the stored configuration into a DOM document, or returns null when nothing is stored.
	 * The backend is chosen as in getConfig. Reading can also write, through the version check in
	 * the two backend readers.
	 */
	public static Document readConfig(PortalSession session, TaskContext context)
		throws ParserConfigurationException, SAXException, IOException, Exception
	{
		try
		{
			Class.forName("com.novell.emframe.dev.config.UserConfig");

			// iMan 2.5
			return readConfigiMan25(session, context);
		}
		catch (ClassNotFoundException cnfe)
		{
		}

		// iMan 2.0
		return readConfigiMan20(session, context);
	}

	/**
	 * Parses the setting with external general and parameter entities turned off. A root with no
	 * version attribute gets the current version and is migrated by updateDatabase, which saves
	 * it; later reads find the version and skip the migration.
	 */
	public static Document readConfigiMan25(PortalSession session, TaskContext context)
		throws ParserConfigurationException, SAXException, IOException, Exception
	{
		Document document = null;

		UserConfig userConfig = PluginUtil.getUserConfig("naudit.QueryConfig", "QueryConfig", context);

		String config = userConfig.getSetting("naudit_configuration");

		if (config == null)
			return null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(new InputSource(new StringReader(config)));

		// The cast requires the stored text to begin with its root element.
		Element naudit = (Element)document.getFirstChild();
		String version = naudit.getAttribute("version");

		// Any non-empty version, older or not, skips migration; only an absent or empty attribute
		// triggers it.
		if(version == null || version.length() <= 0)
		{
			naudit.setAttribute("version", NAUDIT_PLUGIN_VERSION);
			updateDatabase(session, context, document);
		}

		return document;
	}

	/**
	 * Directory-record counterpart of readConfigiMan25, with the same record selection as
	 * getConfigiMan20, where the last matching record wins, and the same version migration.
	 */
	public static Document readConfigiMan20(PortalSession session, TaskContext context)
		throws ParserConfigurationException, SAXException, IOException, Exception
	{
		String config = null;

		int configHash = NPS_XML_CONFIG_NAME.hashCode();

		PortalConnection pc = AuthenticationManager.getConnection(session);
		ObjectConfig oc = new ObjectConfig(ConfigManager.getPCOID(), pc.getUsername(), "bhConfigRW");

		try
		{
			oc.read(pc);
			Vector v = oc.getRecords(REC_TYPE_NSURE_AUDIT);
			Iterator i = v.iterator();

			while(i.hasNext())
			{
				ObjectConfigRecord ocr = (ObjectConfigRecord)i.next();
				int ocrConfigHash = ocr.getSchemeID();

				if(configHash == ocrConfigHash)
				{
					byte[] data = ocr.getRecordData();
			        config = new String(data, "UTF-8");
				}
			}
		}
		catch (PortalDirectoryException e)
		{
			// Directory errors are printed and rethrown rather than treated as an empty store, so
			// the add methods fail with false instead of writing defaults over existing data.
			e.printStackTrace();
			throw e;
		}

		// Only a store with no matching record returns null; callers then decide whether to create
		// defaults, return, or throw.
		if (config == null)
			return null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new InputSource(new StringReader(config)));

		Element naudit = (Element)document.getFirstChild();
		String version = naudit.getAttribute("version");

		if(version == null || version.length() <= 0)
		{
			naudit.setAttribute("version", NAUDIT_PLUGIN_VERSION);
			updateDatabase(session, context, document);
		}

		return document;
	}

	/**
	 * Migrates every Database element under DatabaseList by folding port and database into host,
	 * then saves the whole document. Example: host "srv/", port "4000", database "logs" becomes
	 * host "srv:4000/logs"; with an empty port it becomes "srv/logs". The port and database
	 * attributes are left in place.
	 */
	private static void updateDatabase(PortalSession session, TaskContext context, Document document)
		throws Exception
	{
		ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());

		Element naudit = (Element)document.getFirstChild();
		// Without a DatabaseList nothing is rewritten or saved, so the version attribute set by
		// the caller stays only in memory and the same migration is attempted on the next read.
		Element listNode = getChildNode(naudit, "DatabaseList");
		if(listNode == null)
			return;

		Object[] databases = getChildNodes(listNode, "Database");

		if(databases == null)
			return;

		// Fold the port and database name into the host attribute
		for(int i = 0; i < databases.length; i++)
		{
			Element database = (Element)databases[i];
			String host = database.getAttribute("host");
			String dbName = database.getAttribute("database");
			String port = database.getAttribute("port");

			// Only one trailing slash is removed, so a host already ending in "/" does not get a
			// double slash before the database name.
			if(host.endsWith("/"))
				host = host.substring(0, host.length()-1);

			if(port != null && port.length() > 0)
				host = host + ":" + port;

			// A missing database attribute reads as an empty string, giving a host that ends in
			// "/".
			host = host + "/" +	dbName;

			database.setAttribute("host", host);
		}

		try
		{
			// A storage failure becomes an exception with a localized prefix, which makes
			// readConfig fail and the caller's catch block handle it.
			writeConfig(session, context, document);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception(res.getString("NAR_ERROR_UPDATING_DATABASE") + " " + e.getMessage());
		}
	}

	/**
	 * Serializes and stores the document through the backend chosen by the same class probe as
	 * readConfig, so a configuration is written back to where it was read from.
	 */
	private static void writeConfig(PortalSession session, TaskContext context, Document document)
		throws TransformerConfigurationException, IOException, TransformerException
	{
		try
		{
			Class.forName("com.novell.emframe.dev.config.UserConfig");

			// iMan 2.5
			writeConfigiMan25(session, context, document);
			return;
		}
		catch (ClassNotFoundException cnfe)
		{
		}

		// iMan 2.0
		writeConfigiMan20(session, context, document);
	}

	/**
	 * Serializes with an identity Transformer, which writes the DOM as XML text without changing
	 * it, then stores the text in the naudit_configuration setting, calling writeSettings on the
	 * same UserConfig object after setSetting.
	 */
	private static void writeConfigiMan25(PortalSession session, TaskContext context, Document document)
		throws TransformerConfigurationException, IOException, TransformerException
	{
		UserConfig userConfig = PluginUtil.getUserConfig("naudit.QueryConfig", "QueryConfig", context);

		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		DOMSource xmlsource = new DOMSource(document);
		StringWriter sw = new StringWriter();
		transformer.transform(xmlsource, new StreamResult(sw));
		String xml = sw.toString();
		sw.close();

		// Storage failures are printed and rethrown, so the add, edit and remove methods return
		// false when nothing was saved.
		try
		{
			userConfig.setSetting("naudit_configuration", xml);
			userConfig.writeSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes the serialized document as one UTF-8 record tagged with the scheme ID hash, the ID
	 * from ConfigManager.getPCOID, the user's object GUID and the record type, matching the filter
	 * used by getConfigiMan20 and readConfigiMan20.
	 */
	private static void writeConfigiMan20(PortalSession session, TaskContext context, Document document)
		throws TransformerConfigurationException, IOException, TransformerException
	{
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		DOMSource xmlsource = new DOMSource(document);
		StringWriter sw = new StringWriter();
		int configHash = NPS_XML_CONFIG_NAME.hashCode();

		transformer.transform(xmlsource, new StreamResult(sw));

		String xml = sw.toString();
		sw.close();

		byte[] data = xml.getBytes("UTF-8");

		PortalConnection pc = AuthenticationManager.getConnection(session);
		ObjectConfig oc = new ObjectConfig(ConfigManager.getPCOID(), pc.getUsername(), "bhConfigRW");

		// Directory write failures are printed and rethrown as an IOException, so callers can tell
		// the record was not written.
		try
		{
			ObjectConfigRecord ocr = new ObjectConfigRecord();
			ocr.setSchemeID(configHash);
			ocr.setPCO(ConfigManager.getPCOID());
			ocr.setObjectGUID(pc.getObjectGUID(pc.getUsername()));
			ocr.setRecordData(data);
			ocr.setType(REC_TYPE_NSURE_AUDIT);

			oc.writeRecord(pc, ocr);
		}
		catch (PortalDirectoryException e)
		{
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Stores a caller-supplied configuration string exactly as given, without parsing it; a
	 * malformed string is saved and only fails later, when readConfig parses it.
	 */
	public static void setConfig(PortalSession session, TaskContext context, String document)
		throws Exception
	{
		try
		{
			Class.forName("com.novell.emframe.dev.config.UserConfig");

			// iMan 2.5
			setConfigiMan25(session, context, document);
			return;
		}
		catch (ClassNotFoundException cnfe)
		{
		}

		// iMan 2.0
		setConfigiMan20(session, context, document);
	}

	/**
	 * Stores the raw string in the same setting that readConfigiMan25 parses.
	 */
	private static void setConfigiMan25(PortalSession session, TaskContext context, String document)
		throws Exception
	{
		UserConfig userConfig = PluginUtil.getUserConfig("naudit.QueryConfig", "QueryConfig", context);

		try
		{
			userConfig.setSetting("naudit_configuration", document);
			userConfig.writeSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds the same record as writeConfigiMan20 but from the raw string, and rethrows a
	 * directory error as it is instead of wrapping it in IOException.
	 */
	private static void setConfigiMan20(PortalSession session, TaskContext context, String document)
		throws Exception
	{
		int configHash = NPS_XML_CONFIG_NAME.hashCode();

		byte[] data = document.getBytes("UTF-8");

		PortalConnection pc = AuthenticationManager.getConnection(session);
		ObjectConfig oc = new ObjectConfig(ConfigManager.getPCOID(), pc.getUsername(), "bhConfigRW");

		try
		{
			ObjectConfigRecord ocr = new ObjectConfigRecord();
			ocr.setSchemeID(configHash);
			ocr.setPCO(ConfigManager.getPCOID());
			ocr.setObjectGUID(pc.getObjectGUID(pc.getUsername()));
			ocr.setRecordData(data);
			ocr.setType(REC_TYPE_NSURE_AUDIT);

			oc.writeRecord(pc, ocr);
		}
		catch (PortalDirectoryException e)
		{
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Builds a fresh configuration document whose root carries the current version. With
	 * includeQueries, it adds a QueryList of four default queries named from the resource bundle
	 * for the context locale, each marked translate="false" and holding its SQL in a CDATA
	 * section. The run methods pass false and use the bare root as the container for the query
	 * document.
	 */
	private static Document createConfigDoc(TaskContext context, boolean includeQueries)
		throws ParserConfigurationException
	{
		ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();

		Element naudit = document.createElement(NPS_XML_CONFIG_NAME);
		document.appendChild(naudit);

		naudit.setAttribute("version", NAUDIT_PLUGIN_VERSION);

		if(includeQueries)
		{
			Element queryList = document.createElement("QueryList");
			naudit.appendChild(queryList);

			Element allNode = document.createElement("Query");
			allNode.setAttribute("name", res.getString("NAR_QUERY_ALL_DISPLAY_NAME"));
			allNode.setAttribute("translate", "false");

			Element allSqlNode = document.createElement("SQLStatement");
			CDATASection allCdataNode = document.createCDATASection("select *");
			allSqlNode.appendChild(allCdataNode);
			allNode.appendChild(allSqlNode);

			Element countNode = document.createElement("Query");
			countNode.setAttribute("name", res.getString("NAR_QUERY_COUNT_DISPLAY_NAME"));
			countNode.setAttribute("translate", "false");

			Element countSqlNode = document.createElement("SQLStatement");
			CDATASection countCdataNode = document.createCDATASection("select count(*) \"Total Count\"");
			countSqlNode.appendChild(countCdataNode);
			countNode.appendChild(countSqlNode);

			Element distributionNode = document.createElement("Query");
			distributionNode.setAttribute("name", res.getString("NAR_QUERY_DISTRIBUTION_DISPLAY_NAME"));
			distributionNode.setAttribute("translate", "false");

			Element distributionSqlNode = document.createElement("SQLStatement");
			CDATASection distributionCdataNode = document.createCDATASection("select EventID, count(*) \"Total Count\" group by eventid");
			distributionSqlNode.appendChild(distributionCdataNode);
			distributionNode.appendChild(distributionSqlNode);

			Element allLastNode = document.createElement("Query");
			allLastNode.setAttribute("name", res.getString("NAR_QUERY_ALLLASTHOUR_DISPLAY_NAME"));
			allLastNode.setAttribute("translate", "false");

			Element allLastSqlNode = document.createElement("SQLStatement");
			CDATASection allLastCdataNode = document.createCDATASection("select * where [TIME] = '[LAST_HOUR]'");
			allLastSqlNode.appendChild(allLastCdataNode);
			allLastNode.appendChild(allLastSqlNode);

			// The four queries are appended in this order, which is the order they keep in the
			// list.
			queryList.appendChild(allNode);
			queryList.appendChild(countNode);
			queryList.appendChild(distributionNode);
			queryList.appendChild(allLastNode);
		}

		return document;
	}


	/**
	 * Returns the first direct child element whose tag name equals child, ignoring case, or null.
	 * Only direct children are searched, and text or comment nodes are skipped; the
	 * case-insensitive match lets the run methods' "DataBaseList" find the stored "DatabaseList".
	 */
	public static Element getChildNode(Node parent, String child)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule=list.item(i);
			if (rule instanceof Element)
			{
				String name = rule.getNodeName();
				if (name.equalsIgnoreCase(child)) 
				{
					return (Element) rule;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every direct child element whose attribute value equals child, ignoring case. An
	 * element lacking the attribute compares as an empty string, so searching for "" returns all
	 * children without it. The result is never null; no match gives an empty array.
	 */
	public static Object [] getChildNodesByAttribute(Node parent, String attribute, String child)
	{
		Vector children_list = new Vector();
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule=list.item(i);
			if (rule instanceof Element)
			{
				String name = ((Element)rule).getAttribute(attribute);
				if (name.equalsIgnoreCase(child)) 
				{
					children_list.addElement(rule);
				}
			}
		}

		return children_list.toArray();
	}

	/**
	 * Collects every direct child element with the given tag name, ignoring case, in document
	 * order; the array is empty, never null, when none match.
	 */
	public static Object [] getChildNodes(Node parent, String child)
	{
		Vector children_list = new Vector();
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule=list.item(i);
			if (rule instanceof Element)
			{
				String name = rule.getNodeName();
				if (name.equalsIgnoreCase(child)) 
				{
					children_list.addElement(rule);
				}
			}
		}

		return children_list.toArray();
	}

	/**
	 * Single-result form of getChildNodesByAttribute, returning the first matching child or null.
	 * The edit, remove and lookup methods all find entries through this, so names "Daily" and
	 * "daily" refer to the same entry.
	 */
	public static Element getChildNodeByAttribute(Node parent, String attribute, String child)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule = list.item(i);
			if (rule instanceof Element)
			{
				String name = ((Element)rule).getAttribute(attribute);
				if (name.equalsIgnoreCase(child)) 
				{
					return (Element) rule;
				}
			}
		}
		return null;
	}

	/**
	 * Parses child and each child's attribute in the given radix and returns the first element
	 * whose numbers are equal, so leading zeros and letter case do not matter: child "1F" with
	 * radix 16 matches an attribute "001f", both being 31. An unparsable child returns null; an
	 * unparsable or missing attribute is printed and that element skipped.
	 */
	public static Element getChildNodeByNumberAttribute(Node parent, String attribute, String child, int radix)
	{
		NodeList list = parent.getChildNodes();
		long childValue = 0;
		try
		{
			childValue = Long.parseLong(child, radix);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule = list.item(i);
			if (rule instanceof Element)
			{
				try
				{
					String name = ((Element)rule).getAttribute(attribute);
					long value = Long.parseLong(name, radix);

					if (value == childValue)
						return (Element) rule;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same numeric match with the target already given as a long, so only the attributes are
	 * parsed.
	 */
	public static Element getChildNodeByAttribute(Node parent, String attribute, long child, int radix)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node rule = list.item(i);
			if (rule instanceof Element)
			{
				try
				{
					String name = ((Element)rule).getAttribute(attribute);
					long value = Long.parseLong(name, radix);

					if (value == child)
						return (Element) rule;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Runs a stored query against a stored database. It builds a new document containing the
	 * cached logging schema, the Options (or defaults of resultLimit 150 and dateTimeFormat R), a
	 * QueryList holding only the named query, a DatabaseList holding only the named database and a
	 * copy of LoggingSchemaList. It then passes that document to ReportEngine.Query and caches the
	 * result for the session. A missing configuration, query list, query, database list or
	 * database each throws an Exception with a localized message.
	 */
	public static void runQuery(PortalSession session, TaskContext context, String dbName, String password, String queryName, String timeZone)
		throws Exception
	{
		ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());

		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				throw new Exception(res.getString("NAR_NO_CONFIGURATION_DATA_AVAILABLE"));

			document.getDocumentElement().normalize();
			Node nauditConfig =document.getFirstChild();

			Document queryDoc = createConfigDoc(context, false);
			queryDoc.getDocumentElement().normalize();
			Node naudit = queryDoc.getFirstChild();

			// The cached schema element is imported first when one is returned; a null result
			// leaves it out of the query document.
			Element schemaNode = NAuditLscHandler.getLoggingSchemaCache(session, context, true);
			if (schemaNode != null)
				naudit.appendChild(queryDoc.importNode(schemaNode, true));

			// Lookups run on the stored document while new elements are created in queryDoc, so
			// every element taken from the stored document is imported before being appended.
			Element globalNode = NAuditXmlHandler.getChildNode(nauditConfig, "Options");
			if (globalNode == null)
			{
				globalNode = queryDoc.createElement("Options");
				globalNode.setAttribute("resultLimit", "150");
				globalNode.setAttribute("dateTimeFormat", "R");
				naudit.appendChild(globalNode);
			}
			else
			{
				naudit.appendChild(queryDoc.importNode(globalNode, true));
			}

			Element queryListNode = NAuditXmlHandler.getChildNode(nauditConfig, "QueryList");
			if (queryListNode == null)
				throw new Exception(res.getString("NAR_NO_QUERIES_FOUND_IN_CONFIGURATION_DATA"));

			Element queryNode = NAuditXmlHandler.getChildNodeByAttribute(queryListNode, "name", queryName);
			if (queryNode == null)
				throw new Exception(res.getString("NAR_NO_QUERY_FOUND_WITH_NAME") + " " + queryName + ".");

			Element queryQueryList = queryDoc.createElement("QueryList");
			queryQueryList.appendChild(queryDoc.importNode(queryNode, true));
			naudit.appendChild(queryQueryList);

			// The case-insensitive getChildNode lets this spelling match the DatabaseList element
			// written by addDatabase.
			Element dbListNode = NAuditXmlHandler.getChildNode(nauditConfig, "DataBaseList");
			if (dbListNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASES_FOUND_IN_CONFIGURATION_DATA"));

			Element dbNode = NAuditXmlHandler.getChildNodeByAttribute(dbListNode, "name", dbName);
			if (dbNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASE_FOUND_WITH_NAME") + " " + dbName + ".");

			Element queryDb = (Element)queryDoc.importNode(dbNode, true);
			// The password argument is set only when storePassword is "false" in any letter case;
			// otherwise any stored password attribute is used and the argument is ignored. The
			// stored configuration is not changed, because queryDb is a copy.
			if (queryDb.getAttribute("storePassword").equalsIgnoreCase("false"))
			{
				queryDb.setAttribute("password", password);
			}
			Element queryDbList = queryDoc.createElement("DatabaseList");
			queryDbList.appendChild(queryDb);			
			naudit.appendChild(queryDbList);

			Element eventListNode = NAuditXmlHandler.getChildNode(nauditConfig, "LoggingSchemaList");
			if (eventListNode != null)
			{
				naudit.appendChild(queryDoc.importNode(eventListNode, true));
			}

			ReportEngine re = new ReportEngine();
			// ReportEngine receives the assembled document and the caller's timeZone; its returned
			// document replaces any earlier result in the session cache.
			Document resultDoc = re.Query(queryDoc, timeZone);

			Hashtable cache = context.getSessionCache();
			cache.put(NAUDIT_QUERY_RESULTS, resultDoc);
		}
		catch (ParserConfigurationException pce)
		{
			// Only ParserConfigurationException, from readConfig or createConfigDoc, is replaced
			// by a localized message; other exceptions, including ReportEngine failures, reach the
			// caller unchanged.
			pce.printStackTrace();
			throw new Exception(res.getString("NAR_ERROR_PARSING_CONFIGURATION_DATA"));
		}
	}

	/**
	 * Same assembly as runQuery, but the SQL comes from the query argument instead of the stored
	 * QueryList and is wrapped in a Query element named queryName. Because no stored query is
	 * looked up, a configuration without a QueryList still runs.
	 */
	public static void runManualQuery(PortalSession session, TaskContext context, String dbName, String password, String queryName, String query, String timeZone)
		throws Exception
	{
		ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());

		try
		{
			Document document = readConfig(session, context);
			if (document == null)
				throw new Exception(res.getString("NAR_NO_CONFIGURATION_DATA_AVAILABLE"));

			document.getDocumentElement().normalize();
			Node nauditConfig =document.getFirstChild();

			Document queryDoc = createConfigDoc(context, false);
			queryDoc.getDocumentElement().normalize();
			Node naudit = queryDoc.getFirstChild();

			Element schemaNode = NAuditLscHandler.getLoggingSchemaCache(session, context, true);
			if (schemaNode != null)
				naudit.appendChild(queryDoc.importNode(schemaNode, true));

			Element globalNode = NAuditXmlHandler.getChildNode(nauditConfig, "Options");
			if (globalNode == null)
			{
				globalNode = queryDoc.createElement("Options");
				globalNode.setAttribute("resultLimit", "150");
				globalNode.setAttribute("dateTimeFormat", "R");
				naudit.appendChild(globalNode);
			}
			else
			{
				naudit.appendChild(queryDoc.importNode(globalNode, true));
			}

			Element queryNode = queryDoc.createElement("Query");
			queryNode.setAttribute("name", queryName);
			queryNode.setAttribute("translate", "false");
			Element sqlNode = queryDoc.createElement("SQLStatement");
			// CDATA keeps characters such as < and & in the SQL from being read as markup in the
			// query document.
			CDATASection cdataNode = queryDoc.createCDATASection(query);

			Element queryQueryList = queryDoc.createElement("QueryList");

			sqlNode.appendChild(cdataNode);
			queryNode.appendChild(sqlNode);
			queryQueryList.appendChild(queryNode);
			naudit.appendChild(queryQueryList);

			Element dbListNode = NAuditXmlHandler.getChildNode(nauditConfig, "DataBaseList");
			if (dbListNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASES_FOUND_IN_CONFIGURATION_DATA"));

			Element dbNode = NAuditXmlHandler.getChildNodeByAttribute(dbListNode, "name", dbName);
			if (dbNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASE_FOUND_WITH_NAME") + " " + dbName + ".");

			Element queryDb = (Element)queryDoc.importNode(dbNode, true);
			if (queryDb.getAttribute("storePassword").equalsIgnoreCase("false"))
			{
				queryDb.setAttribute("password", password);
			}
			Element queryDbList = queryDoc.createElement("DatabaseList");
			queryDbList.appendChild(queryDb);			
			naudit.appendChild(queryDbList);

			Element eventListNode = NAuditXmlHandler.getChildNode(nauditConfig, "LoggingSchemaList");
			if (eventListNode != null)
			{
				naudit.appendChild(queryDoc.importNode(eventListNode, true));
			}

			ReportEngine re = new ReportEngine();
			Document resultDoc = re.Query(queryDoc, timeZone);

			Hashtable cache = context.getSessionCache();
			cache.put(NAUDIT_QUERY_RESULTS, resultDoc);
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
			throw new Exception(res.getString("NAR_ERROR_PARSING_CONFIGURATION_DATA"));
		}
	}

	/**
	 * Same assembly as runQuery, but the query comes from VerificationQueryList, and its
	 * certificate text is fetched first and passed to the three-argument ReportEngine.Query. The
	 * configuration is therefore read twice, and a query without a Certificate passes a null
	 * certificate.
	 */
	public static void runVerificationQuery(PortalSession session, TaskContext context, String dbName, String password, String queryName, String timeZone)
		throws Exception
	{
		ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());

		try
		{
			// getVerificationCertificate reads the configuration on its own and returns null
			// instead of throwing, so the existence checks below still decide whether the query
			// runs.
			String pem = NAuditXmlHandler.getVerificationCertificate(session, context, queryName);
			Document document = readConfig(session, context);
			if (document == null)
				throw new Exception(res.getString("NAR_NO_CONFIGURATION_DATA_AVAILABLE"));

			document.getDocumentElement().normalize();
			Node nauditConfig =document.getFirstChild();

			Document queryDoc = createConfigDoc(context, false);
			queryDoc.getDocumentElement().normalize();
			Node naudit = queryDoc.getFirstChild();

			Element schemaNode = NAuditLscHandler.getLoggingSchemaCache(session, context, true);
			if (schemaNode != null)
				naudit.appendChild(queryDoc.importNode(schemaNode, true));

			Element globalNode = NAuditXmlHandler.getChildNode(nauditConfig, "Options");
			if (globalNode == null)
			{
				globalNode = queryDoc.createElement("Options");
				globalNode.setAttribute("resultLimit", "150");
				globalNode.setAttribute("dateTimeFormat", "R");
				naudit.appendChild(globalNode);
			}
			else
			{
				naudit.appendChild(queryDoc.importNode(globalNode, true));
			}

			Element queryListNode = NAuditXmlHandler.getChildNode(nauditConfig, "VerificationQueryList");
			if (queryListNode == null)
				throw new Exception(res.getString("NAR_NO_QUERIES_FOUND_IN_CONFIGURATION_DATA"));

			Element queryNode = NAuditXmlHandler.getChildNodeByAttribute(queryListNode, "name", queryName);
			if (queryNode == null)
				throw new Exception(res.getString("NAR_NO_QUERY_FOUND_WITH_NAME") + " " + queryName + ".");

			Element queryQueryList = queryDoc.createElement("QueryList");
			queryQueryList.appendChild(queryDoc.importNode(queryNode, true));
			naudit.appendChild(queryQueryList);

			Element dbListNode = NAuditXmlHandler.getChildNode(nauditConfig, "DataBaseList");
			if (dbListNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASES_FOUND_IN_CONFIGURATION_DATA"));

			Element dbNode = NAuditXmlHandler.getChildNodeByAttribute(dbListNode, "name", dbName);
			if (dbNode == null)
				throw new Exception(res.getString("NAR_NO_DATABASE_FOUND_WITH_NAME") + " " + dbName + ".");

			Element queryDb = (Element)queryDoc.importNode(dbNode, true);
			if (queryDb.getAttribute("storePassword").equalsIgnoreCase("false"))
			{
				queryDb.setAttribute("password", password);
			}
			Element queryDbList = queryDoc.createElement("DatabaseList");
			queryDbList.appendChild(queryDb);			
			naudit.appendChild(queryDbList);

			Element eventListNode = NAuditXmlHandler.getChildNode(nauditConfig, "LoggingSchemaList");
			if (eventListNode != null)
			{
				naudit.appendChild(queryDoc.importNode(eventListNode, true));
			}

			ReportEngine re = new ReportEngine();
			Document resultDoc = re.Query(queryDoc, timeZone, pem);

			Hashtable cache = context.getSessionCache();
			cache.put(NAUDIT_QUERY_RESULTS, resultDoc);
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
			throw new Exception(res.getString("NAR_ERROR_PARSING_CONFIGURATION_DATA"));
		}
	}

	/**
	 * Returns the last result stored by a run method in this session's cache, or null if none has
	 * run yet.
	 */
	public static Document getQueryDoc(PortalSession session, TaskContext context)
	{
		Hashtable cache = context.getSessionCache();
		Document document = (Document)cache.get(NAUDIT_QUERY_RESULTS);

		return document;
	}

	/**
	 * Renders the cached query result with a stylesheet from /com/novell/naudit/reports/. Unlike
	 * processXSLT, both a failure and a missing result return null.
	 */
	public static String processQueryResultXSLT(PortalSession session, TaskContext context, String stylesheet)
	{
		String rv = null;

		try
		{
			Document document = getQueryDoc(session, context);
			if (document == null)
				return rv;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			rv = sw.toString();
			sw.close();

			return rv;
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Single-parameter form of processQueryResultXSLT, with the same null results.
	 */
	public static String processQueryResultXSLT(PortalSession session, TaskContext context, String stylesheet, String paramName, String paramValue)
	{
		String rv = null;
		try
		{
			Document document = getQueryDoc(session, context);
			if (document == null)
				return rv;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			transformer.setParameter(paramName, paramValue);

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			rv = sw.toString();
			sw.close();

			return rv;
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}	

	/**
	 * Table-of-parameters form; every key and value must be a String, or the cast fails and null
	 * is returned.
	 */
	public static String processQueryResultXSLT(PortalSession session, TaskContext context, String stylesheet, Hashtable params)
	{
		String rv = null;
		try
		{
			Document document = getQueryDoc(session, context);
			if (document == null)
				return rv;

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				transformer.setParameter(key, (String)params.get(key));
			}

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			rv = sw.toString();
			sw.close();

			return rv;
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Serializes a document to XML text with an identity transform; any failure is swallowed
	 * without printing and returns null.
	 */
	public static String documentToString(Document document)
	{
		String xml = null;

		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}
		catch (Exception e)
		{}

		return xml;
	}

	/**
	 * Writes the serialized document to the file /configdoc.xml, replacing its contents; the
	 * finally block closes the writer even when the write fails, and errors are only printed.
	 */
	public static void printDocument(Document document)
	{
		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			String xml = sw.toString();
			sw.close();

			FileWriter fw = new FileWriter("/configdoc.xml");
			try
			{
				fw.write(xml);
			}
			finally
			{
				fw.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Builds or updates an XML string whose NAuditLogAppConfiguration element holds one
	 * EventConfiguration. Any existing EventConfiguration is dropped and replaced: events {"a",
	 * "b"} with enabled "true" give EventConfiguration enabled="true" containing <event>a</event>
	 * and <event>b</event>. Returns an empty string when parsing or serialization fails.
	 */
	public static String createLogAppEventsXml(String configXml, String appId, String [] events, String enabled)
	{
		String NAUDIT_LOG_APP_CONFIG = "NAuditLogAppConfiguration";

		try
		{
			Document document;
			Element event;
			Element laConfig;
			Element eventConfiguration;
			Text text;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A null configXml starts a new document whose root gets appId; a parsed document
			// keeps its own id attribute, so appId is used only when the root element is created
			// here.
			if(configXml == null)
			{
				document = builder.newDocument();
				laConfig = document.createElement(NAUDIT_LOG_APP_CONFIG);
				laConfig.setAttribute("id", appId);
				document.appendChild(laConfig);
			}
			else
			{
				document = builder.parse(new InputSource(new StringReader(configXml)));
				document.getDocumentElement().normalize();
			
				// getChildNode runs on the Document itself, so it checks only the top-level node,
				// the root element.
				laConfig = getChildNode(document, NAUDIT_LOG_APP_CONFIG);
				if(laConfig == null)
				{
					laConfig = document.createElement(NAUDIT_LOG_APP_CONFIG);
					laConfig.setAttribute("id", appId);
					document.appendChild(laConfig);
				}
			}

			eventConfiguration = getChildNode(laConfig, "EventConfiguration");
			if(eventConfiguration != null)
			{
				laConfig.removeChild(eventConfiguration);
			}

			eventConfiguration = document.createElement("EventConfiguration");
			eventConfiguration.setAttribute("enabled", enabled);

			// Events are written in array order; an empty array yields an empty EventConfiguration
			// that still carries the enabled attribute.
			for(int i = 0; i < events.length; i++)
			{
				event = document.createElement("event");
				text = document.createTextNode(events[i]);

				eventConfiguration.appendChild(event);
				event.appendChild(text);
			}

			laConfig.appendChild(eventConfiguration);

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();

			transformer.transform(xmlsource, new StreamResult(sw));

			String xml = sw.toString();

			return xml;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds a bare NAuditLogDriver root with the given type and version and returns it as text,
	 * or an empty string on failure.
	 */
	public static String createLogDriverXml(String driverType)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element logdriver = document.createElement("NAuditLogDriver");
			logdriver.setAttribute("type", driverType);
			logdriver.setAttribute("version", NAUDIT_LGD_XML_VERSION);
			
			document.appendChild(logdriver);

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();

			transformer.transform(xmlsource, new StreamResult(sw));

			String xml = sw.toString();

			return xml;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds an NAuditLogDriver root with one child element per key of params, each holding one
	 * value element per entry of that key's Vector, in Vector order. Element names come straight
	 * from the keys, so a key that is not a valid XML name makes createElement throw and the
	 * method return an empty string. Key order follows Hashtable enumeration, which is
	 * unspecified.
	 */
	public static String createLogDriverXml(String driverType, Hashtable params)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element logdriver = document.createElement("NAuditLogDriver");
			logdriver.setAttribute("type", driverType);
			logdriver.setAttribute("version", NAUDIT_LGD_XML_VERSION);
			
			document.appendChild(logdriver);

			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String param = (String)e.nextElement();
				Vector values = (Vector)params.get(param);

				Element paramNode = document.createElement(param);

				for(int i = 0; i < values.size(); i++)
				{
					String value = (String)values.get(i);
					Element valueNode = document.createElement("value");
					CDATASection cdata;

					// Values wrapped as lgdpwd[...] are passwords
					int start = value.indexOf("lgdpwd[");

					// Text before the marker is dropped along with the marker, and the last
					// character is dropped as the closing bracket: "lgdpwd[abc]" and
					// "xlgdpwd[abc]" both give "abc". The password flag goes on the parameter
					// element, so one marked value flags the whole parameter.
					if(start != -1)
					{
						value = value.substring(start+7, value.length()-1);
						paramNode.setAttribute("password", "true");
					}

					if(value != null)
					{
						cdata = document.createCDATASection(value);
					}
					else
					{
						cdata = document.createCDATASection("");
					}

					valueNode.appendChild(cdata);

					paramNode.appendChild(valueNode);
				}

				logdriver.appendChild(paramNode);
			}

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();

			transformer.transform(xmlsource, new StreamResult(sw));

			String xml = sw.toString();

			return xml;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the data of the first CDATA child of parent, or null when there is none; plain text
	 * children are skipped.
	 */
	public static String getCData(Node parent)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node cdata = list.item(i);
			if (cdata instanceof CDATASection) 
			{
				return ((CDATASection)cdata).getData();
			}
		}

		return null;
	}

	/**
	 * Like getCData but returns the node itself, which lets a caller change its data in place.
	 */
	public static CDATASection getCDataNode(Node parent)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node cdata = list.item(i);
			if (cdata instanceof CDATASection) 
			{
				return (CDATASection)cdata;
			}
		}

		return null;
	}

	/**
	 * Returns the value of the first Text child, which may be a CDATA section because CDATASection
	 * extends Text; a whitespace text node before a CDATA section would be returned first.
	 */
	public static String getText(Node parent)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++)
		{
			Node cdata = list.item(i);
			if (cdata instanceof Text) 
			{
				return cdata.getNodeValue();
			}
		}

		return null;
	}

	/**
	 * Parses an XML string with external entities disabled and renders it with a stylesheet, using
	 * the same slash rule as the Element-and-table processXSLT: "a.xsl" is looked up under
	 * reports/, while "x/a.xsl" is looked up directly under /com/novell/naudit/. Returns an empty
	 * string on any failure.
	 */
	public static String processXSLT(String xmlstr, String stylesheet)
	{
		String xml = "";
		String xslDirectory = "reports/";
		
		if(stylesheet.indexOf("/") != -1)
		{
			xslDirectory = "";
		}
		

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xmlstr)));

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/"+xslDirectory+stylesheet)));

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Same as the previous method with stylesheet parameters applied before the transform; a
	 * non-String key or value makes the call return an empty string.
	 */
	public static String processXSLT(String xmlstr, String stylesheet, Hashtable params)
	{
		String xml = "";
		String xslDirectory = "reports/";

		if(stylesheet.indexOf("/") != -1)
		{
			xslDirectory = "";
		}
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xmlstr)));

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/"+xslDirectory+stylesheet)));

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();

			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				transformer.setParameter(key, (String)params.get(key));
			}

			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();

			return xml;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Renders an already built document; the stylesheet is always looked up under reports/,
	 * whatever slashes its name contains.
	 */
	public static String processXSLT(Document document, String stylesheet)
	{
		String xml = "";

		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Single-parameter form for an already built document, with the same fixed reports/ prefix.
	 */
	public static String processXSLT(Document document, String stylesheet, String paramName, String paramValue)
	{
		String xml = "";

		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(NAuditXmlHandler.class.getResourceAsStream("/com/novell/naudit/reports/"+stylesheet)));
			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.setParameter(paramName, paramValue);
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Parses a string into a normalized document with external entities disabled. A null or empty
	 * string gives a new empty document with no root element, so getDocumentElement on it returns
	 * null; a parse error is printed and returns null.
	 */
	public static Document toDocument(String xml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			if(xml != null && xml.length() > 0)
			{
				document = builder.parse(new InputSource(new StringReader(xml)));
				document.getDocumentElement().normalize();
			}
			else
			{
				document = builder.newDocument();	
			}

			return document;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same serialization as documentToString: an identity transform to text, with null returned on
	 * failure and nothing printed.
	 */
	public static String toXML(Document document)
	{

		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource xmlsource = new DOMSource(document);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			String xml = sw.toString();
			sw.close();

			return xml;
		}		
		catch (Exception e)
		{
		}	

		return null;
	}
}
