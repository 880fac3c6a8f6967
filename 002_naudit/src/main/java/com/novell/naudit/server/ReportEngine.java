package com.novell.naudit.server;

import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.naudit.util.ResultData;
import com.novell.naudit.util.Verify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReportEngine
{
	ResourceBundle m_res = null;
	String localeStr = null;

/**
* The Query method parses the query XML, queries the database and returns the results
* as an XML String. */
	public String Query (String query, String timeZone)
		throws Exception
	{
		String xml = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse( new InputSource(new StringReader(query)) );
			Document outDoc = Query(document, timeZone);
				// generate the xml stream
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource xmlsource = new DOMSource(outDoc);
			StringWriter sw = new StringWriter();
			transformer.transform(xmlsource, new StreamResult(sw));
			xml = sw.toString();
			sw.close();
			
			return xml;
		}
		catch (Exception e)
		{
			throw new Exception(e.toString());
		}
	}


/**
 * The Document Query method is similar to the String Query method only it returns a DOM Document which should be used when 
 * the caller does not use the string version.*/
	public Document Query (Document document, String timeZone)
		throws Exception
	{
		return Query(document, timeZone, null);
	}


/**
 * The Document Query method is similar to the String Query method only it returns a DOM Document which should be used when 
 * the caller does not use the string version.
 * This version of Query must be used if verification is needed. */
	public Document Query (Document document, String timeZone, String pemCert)
		throws Exception
	{
		String query = null;
		String jdbcClass = null;
		String host = null;
		String table = null;
		String user = null;
		String password = null;
		Document outDoc = null;
		Map schemaMap = new TreeMap();
		boolean translate = false;
		String _localeStr = null;
		String dateTimeFormat = null;
		String endQuery = "";
		int index = 0;
		Element node;

		if (m_res == null)
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", Locale.getDefault());
		}

		document.getDocumentElement().normalize();
		Node naudit = document.getFirstChild();

		// see if there is an option added for limiting the results
		// default is to limit the results to the first 150
		int resultLimit = 150;
		node = getChildNode( naudit, "Options");
		if (node != null)
		{
			//get the resultLimit
			try
			{
				resultLimit = Integer.parseInt(node.getAttribute("resultLimit"));
			}
			catch (Exception e)
			{
				resultLimit = 150;
			}
			//get the dateTimeFormat
			dateTimeFormat = node.getAttribute("dateTimeFormat");
		}
		
		node = getChildNode(naudit, "QueryList");
		if (node != null)
		{
			node = getChildNode(node, "Query");
			if (node != null)
			{
				String translateStr = node.getAttribute("translate");
				if (translateStr != null && translateStr.equals("true"))
					translate = true;
				
				node = getChildNode(node, "SQLStatement");
				if (node != null)
					query = node.getFirstChild().getNodeValue();
			}
		}
		node = getChildNode(naudit, "DatabaseList");
		if (node != null)
		{
			node = getChildNode(node, "Database");
			if (node != null)
			{
				jdbcClass = node.getAttribute("JDBCClass");
				host = node.getAttribute("host");
				table = node.getAttribute("table");
				user = node.getAttribute("user");
				password = node.getAttribute("password");
			}
		}
		
		if (query == null || jdbcClass == null || host == null || user == null || password == null)
			throw new Exception("Missing query or database parameters.");

		if (query.indexOf(';') != -1)
			endQuery = ";";
		
			// Replace all semi-colons with spaces
		query = query.replace(';', ' ');

		if (table != null)
		{
				// Line breaks and tabs count as spaces around the keywords
			String lowerQuery = query.toLowerCase().replaceAll("\\s", " ");
			if (lowerQuery.indexOf(" from ") == -1)
			{
				if (lowerQuery.indexOf("select ") != -1)
				{
						// If no "FROM" keyword find the position of the WHERE keyword
					int offset = lowerQuery.indexOf(" where ");
						// If no WHERE keyword find the position of the GROUP BY keyword
					if (offset == -1)
						offset = lowerQuery.indexOf(" group by ");
						// If no GROUP BY keyword find the position of the ORDER BY keyword
					if (offset == -1)
						offset = lowerQuery.indexOf(" order by ");
					if (offset == -1)
						query = query + " from "+table;
					else
						query = query.substring(0, offset)+" from "+table+query.substring(offset, query.length());
				}
			}
		}

		Calendar now1 = Calendar.getInstance();
		Calendar now2 = Calendar.getInstance();
		query = query.replaceAll("\\]=\\[", "\\] = \\[");
		query = query.replaceAll("\\] =\\[", "\\] = \\[");
		query = query.replaceAll("\\]= \\[", "\\] = \\[");
//LAST_HOUR
		if (query.indexOf("[LAST_HOUR]") != -1)
		{
			now1.add(Calendar.HOUR_OF_DAY, -1);
			query = query.replaceAll("\\[TIME\\] = '\\[LAST_HOUR\\]'", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
			query = query.replaceAll("\\[TIME\\] = \\[LAST_HOUR\\]", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
		}
//TODAY
		if (query.indexOf("[TODAY]") != -1)
		{
			now1.set(Calendar.HOUR_OF_DAY, 0);
			now1.set(Calendar.MINUTE, 0);
			now1.set(Calendar.SECOND, 0);
			query = query.replaceAll("\\[TIME\\] = '\\[TODAY\\]'", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
			query = query.replaceAll("\\[TIME\\] = \\[TODAY\\]", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
		}
//YESTERDAY
		if (query.indexOf("[YESTERDAY]") != -1)
		{
			now1.add(Calendar.DATE, -1);
			now1.set(Calendar.HOUR_OF_DAY, 0);
			now1.set(Calendar.MINUTE, 0);
			now1.set(Calendar.SECOND, 0);
			now2.set(Calendar.HOUR_OF_DAY, 0);
			now2.set(Calendar.MINUTE, 0);
			now2.set(Calendar.SECOND, 0);
			query = query.replaceAll("\\[TIME\\] = '\\[YESTERDAY\\]'", "(ClientTimestamp > "+(now1.getTimeInMillis()/1000)+" and ClientTimestamp < "+(now2.getTimeInMillis()/1000)+")");
			query = query.replaceAll("\\[TIME\\] = \\[YESTERDAY\\]", "(ClientTimestamp > "+(now1.getTimeInMillis()/1000)+" and ClientTimestamp < "+(now2.getTimeInMillis()/1000)+")");
		}
//LAST_24_HOURS
		if (query.indexOf("[LAST_24_HOURS]") != -1)
		{
			now1.add(Calendar.HOUR_OF_DAY, -24);
			query = query.replaceAll("\\[TIME\\] = '\\[LAST_24_HOURS\\]'", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
			query = query.replaceAll("\\[TIME\\] = \\[LAST_24_HOURS\\]", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
		}
//LAST_7_DAYS
		if (query.indexOf("[LAST_7_DAYS]") != -1)
		{
			now1.add(Calendar.DATE, -7);
			query = query.replaceAll("\\[TIME\\] = '\\[LAST_7_DAYS\\]'", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
			query = query.replaceAll("\\[TIME\\] = \\[LAST_7_DAYS\\]", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
		}
//THIS_MONTH
		if (query.indexOf("[THIS_MONTH]") != -1)
		{
			now1.set(Calendar.DATE, 1);
			now1.set(Calendar.HOUR_OF_DAY, 0);
			now1.set(Calendar.MINUTE, 0);
			now1.set(Calendar.SECOND, 0);
			query = query.replaceAll("\\[TIME\\] = '\\[THIS_MONTH\\]'", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
			query = query.replaceAll("\\[TIME\\] = \\[THIS_MONTH\\]", "ClientTimestamp > "+(now1.getTimeInMillis()/1000));
		}
//[TABLE]
		if (query.indexOf("[TABLE]") != -1)
			query = query.replaceAll("\\[TABLE\\]", table);

//ip[***.***.***.***]
		index = query.toLowerCase().indexOf("ip[");
		while (index != -1)
		{
			int end = query.toLowerCase().indexOf("]", index);
			if (end == -1)
				throw new Exception("Malformed IP address macro");
			String ipaddress = query.substring(index+3, end).trim();
			query = query.substring(0, index) + ipv4GetLong(ipaddress) + query.substring(end+1, query.length());
			index = query.toLowerCase().indexOf("ip[");
		}

//HexToDec[0x********]
		index = query.toLowerCase().indexOf("hextodec[");
		while (index != -1)
		{
			int end = query.toLowerCase().indexOf("]", index);
			if (end == -1)
				throw new Exception("Malformed HexToDec macro.");
			String hex = query.substring(index+9, end).trim();
			int dec = 0;
			try
			{
				int offset = hex.toLowerCase().indexOf("0x");
				if (offset != -1)
					hex = hex.substring(offset+2);
				dec = (int)Long.parseLong(hex, 16);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("Invalid hex number format: "+hex+". Hex numbers must be in the form of \"0xab12\".");
			}					
			
			query = query.substring(0, index) + dec + query.substring(end+1, query.length());
			index = query.toLowerCase().indexOf("hextodec[");
		}

//product[0x****]
		index = query.toLowerCase().indexOf("product[");
		if (index != -1)
		{
			int end = query.toLowerCase().indexOf("]", index);
			if (end == -1)
				throw new Exception("Malformed PRODUCT macro.");
			String productID = query.substring(index+10, end).trim();
			try
			{
				int startID = (int)Long.parseLong(productID+"0000", 16);
				int endID = (int)Long.parseLong(productID+"FFFF", 16);
				String product = " (EventID between "+startID+" and "+endID+") ";
				query = query.substring(0, index) + product + query.substring(end+1, query.length());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("Invalid hex number format: "+productID+". Hex numbers must be in the form of \"0xab12\".");
			}					
		}
				
		if (pemCert != null)
		{
			query = "select Signature, SourceIP, ClientTimestamp, ClientMS, ServerTimestamp, SessionID, Component, EventID, Severity, Grouping, Originator, OriginatorType, Target, TargetType, SubTarget, Text1, Text2, Text3, Value1, Value2, Value3, MIMEType, DataSize, Data from " + table + " where " + query + " order by SessionID, ClientTimestamp, ClientMS";
		}
		
		try
		{
			Element schemaListElement = getChildNode(naudit, "LoggingSchemaList");
			if (schemaListElement != null)
			{
				_localeStr = schemaListElement.getAttribute("locale");
				NodeList schemaList = schemaListElement.getChildNodes();
				int listSize = schemaList.getLength();
				for (int i=0; i < listSize; i++)
				{
					Node schema = schemaList.item(i);
					if (schema instanceof Element)
					{
						NodeList eventList = schema.getChildNodes();
						int schemaSize = eventList.getLength();
						for (int j=0; j < schemaSize; j++)
						{
							Node event = eventList.item(j);
							if (event instanceof Element && event.getNodeName().equals("Event"))
							{
								schemaMap.put(new Integer((int)Long.valueOf( ( (Element) event).getAttribute("eventID"), 16).longValue()), (Element)event);

								Element translation = getChildNode(event, "Translation");
								if (translation != null)
								{
									String text = translation.getFirstChild().getNodeValue();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception(e.toString());
		}

		Connection conn = null;
		Driver d = null;
		try
		{
				// Only a JDBC driver class is made; each run registers its own instance and removes it
			d = Class.forName(jdbcClass, false, ReportEngine.class.getClassLoader()).asSubclass(Driver.class).newInstance();
			DriverManager.registerDriver(d);
			conn = DriverManager.getConnection(host, user, password);
			Statement statement = conn.createStatement();
			statement.execute(query+endQuery);
			ResultSet result = statement.getResultSet();
			if (pemCert != null)
			{
				outDoc = verificationDocumentResults(result, schemaMap, translate, _localeStr, dateTimeFormat, timeZone, resultLimit, pemCert);
				
			}
			else
			{
				outDoc = documentResults(result, schemaMap, translate, _localeStr, dateTimeFormat, timeZone, resultLimit);
			}
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() == 1045)
				throw new Exception(m_res.getString("NAR_BAD_PASSWORD_DISPLAY_ERROR_MSG"));

			throw new Exception(e.toString());
		}
		catch (ClassNotFoundException e)
		{
			throw new Exception("Could not find the Driver Class: "+jdbcClass);
		}
		catch (NullPointerException e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			throw new Exception(e.toString());
		}
		catch (InstantiationException e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			throw new Exception(e.toString());
		}
		catch (java.lang.IllegalAccessException e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			throw new Exception(e.toString());
		}
		finally
		{
			if (conn != null)
				conn.close();
			DriverManager.deregisterDriver(d);
		}
		return outDoc;
	}

    public static void main(String[] args) throws Exception
    {
		if (args.length != 1)
		{
			System.out.println("Usage: java ReportEngine <NAuditUserConfiguration XML file>");
		}
		else
		{
			ReportEngine re = new ReportEngine();
			String query = re.readQuery(args[0]);
			String xml = re.Query(query, null);
			System.out.println(xml);
		}
	}

	private static Element getChildNode(Node parent, String child)
	{
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		for (int i=0; i < size; i++)
		{
			Node rule = list.item(i);
			if (rule instanceof Element)
			{
				String name = ( (Element) rule).getNodeName();
				if (name.equalsIgnoreCase(child))
					return (Element)rule;
			}
		}
		return null;
	}

	private String readQuery(String fileName)
	{
		String query = "";

		try
		{
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String s;

			while ((s = in.readLine()) != null)
			{
				if (query.length() != 0)
					query += " ";
				query += s;
			}
		}
		catch (FileNotFoundException e)
		{
			if (fileName.toLowerCase().startsWith("select"))
				query = fileName;
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}

		return query;
	}

	private void printResults (ResultSet result)
	{
		try
		{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter( "ExecuteQuery.txt")));

			ResultSetMetaData metaData = result.getMetaData();

			int columnCount = metaData.getColumnCount();
			int i;
			for (i=1; i<= columnCount; i++)
			{
				out.print ('"');
				out.print ( metaData.getColumnName(i));
				out.print ('"');
				if (i != columnCount)
					out.print('\t');
				else
					out.println();
			}
			out.println( "----------------------------------");
			int j = 1;
			while (result.next())
			{
				System.out.println("result #"+j++);
				for (i=1; i<= columnCount; i++)
				{
					System.out.println("\t#"+i);
					if (i == 334)
						System.out.println("this is where the error ocurrs");
					out.print ('"');
					out.print ( result.getString( i));
					out.print ('"');
					if (i < columnCount)
						out.print ('\t');
					else
						out.println();
				}
			}

			out.flush();
			out.close();
		}
		catch( Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}

	private String stringResults (ResultSet result)
	{
		StringBuffer output = new StringBuffer( "<NAuditReportOutput>");

		try
		{
			result.first();
			
			ResultSetMetaData metaData = result.getMetaData();

			int columnCount = metaData.getColumnCount();
			int i;
			
			output.append("<ColumnList>");
			for (i=1; i<= columnCount; i++)
			{
				output.append("<Column name=\"");
				output.append(metaData.getColumnName(i));
				output.append("\"/>");
			}
			output.append("</ColumnList>");

			output.append("<DataList>");
			while (result.next())
			{
				output.append("<RowData>");
				for (i=1; i<= columnCount; i++)
				{
					output.append("<Data><![CDATA[");
					output.append(result.getString(i));
					output.append("]]></Data>");
				}
				output.append("</RowData>");
			}
			output.append("</DataList>");
		}
		catch( Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
		output.append("</NAuditReportOutput>");
		return output.toString();
	}

	static final byte TRANS_EVENTID = 1;
	static final byte TRANS_COMPONENT = 2;
	static final byte TRANS_SEVERITY = 3;
	static final byte TRANS_TIMESTAMP = 4;
	static final byte TRANS_IPADDRESS = 5;
	static final byte TRANS_TARGET = 6;
	static final byte TRANS_TARGETTYPE = 7;
	static final byte TRANS_SUBTARGET = 8;
	static final byte TRANS_ORIGINATOR = 9;
	static final byte TRANS_ORIGINATORTYPE = 10;
	static final byte TRANS_VALUE1 = 11;
	static final byte TRANS_VALUE2 = 12;
	static final byte TRANS_VALUE3 = 13;
	static final byte TRANS_TEXT1 = 14;
	static final byte TRANS_TEXT2 = 15;
	static final byte TRANS_TEXT3 = 16;
	static final byte TRANS_GROUP = 17;
	static final byte TRANS_DATA = 18;

	
	static final String COLUMN_TRANS_TITLE[] =
	{
		"value1FieldDescriptor","value1","value2FieldDescriptor","value2","value3FieldDescriptor","value3","targetFieldDescriptor","target","targettypeFieldDescriptor",
		"targettype","subTargetFieldDescriptor","subTarget","originatorFieldDescriptor","originator","orginatortypeFieldDescriptor","originatortype","text1FieldDescriptor",
		"text1","text2FieldDescriptor","text2","text3FieldDescriptor","text3","groupFieldDescriptor","grouping","dataFieldDescriptor","data"
	};
	
	
	
	private Document documentResults (ResultSet resultSet, Map schemaMap, boolean translate, String _localeStr, String dateTimeFormat, String timeZone, int resultLimit)
		throws Exception
	{
		byte [] columnTranslator = null;
		long eventID;
		long thisEventID;
		Element rowData;
		Element data;
		Element column;
		Element dataList;
		Element mapElement = null;
		String columnStr;
		int columnCount;
		String[] title = new String[1];
		String dataStr;
		int eventIDColumn = 0;
		Document outDoc = null;
		
		localeStr = _localeStr;
		if (localeStr == null)
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", Locale.getDefault());
		}
		else
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", new Locale(localeStr));
		}
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		if (dateTimeFormat == null || dateTimeFormat.equals("R"))
		{
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT00"));	
		}
		else
		{
			// just use the regular method
			if (timeZone == null)
			{
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT00"));
			}		
			else
			{
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			outDoc = builder.newDocument();

			Element naudit = outDoc.createElement("NAuditReportOutput");
			outDoc.appendChild(naudit);
			
			if (resultSet == null)
			{
				return outDoc;
			}

			ResultSetMetaData metaData = resultSet.getMetaData();

			columnCount = metaData.getColumnCount();
			Element columnList = outDoc.createElement("ColumnList");
			naudit.appendChild(columnList);
			int i;
			columnTranslator = new byte[columnCount+1];
			for (i=1; i <= columnCount; i++)
			{
				columnStr = metaData.getColumnName( i);
				column = outDoc.createElement("Column");
				columnList.appendChild(column);
				column.setAttribute("name", columnStr);
				if (columnStr.equalsIgnoreCase("eventid"))
				{
					columnTranslator[i] = TRANS_EVENTID;
					eventIDColumn = i;
				}
				else if (columnStr.equalsIgnoreCase("component"))
					columnTranslator[i] = TRANS_COMPONENT;
				else if (columnStr.equalsIgnoreCase("severity"))
					columnTranslator[i] = TRANS_SEVERITY;
				else if (columnStr.equalsIgnoreCase("clienttimestamp"))
					columnTranslator[i] = TRANS_TIMESTAMP;
				else if (columnStr.equalsIgnoreCase("servertimestamp"))
					columnTranslator[i] = TRANS_TIMESTAMP;
				else if (columnStr.equalsIgnoreCase("sourceip"))
					columnTranslator[i] = TRANS_IPADDRESS;
				else if (columnStr.equalsIgnoreCase("value1"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE1;
				}
				else if (columnStr.equalsIgnoreCase("clientms"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = 0;
				}
				else if (columnStr.equalsIgnoreCase("value2"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE2;
				}
				else if (columnStr.equalsIgnoreCase("value3"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE3;
				}
				else if (columnStr.equalsIgnoreCase("target"))
					columnTranslator[i] = TRANS_TARGET;
				else if (columnStr.equalsIgnoreCase("targettype"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_TARGETTYPE;
				}
				else if (columnStr.equalsIgnoreCase("subtarget"))
					columnTranslator[i] = TRANS_SUBTARGET;
				else if (columnStr.equalsIgnoreCase("originator"))
					columnTranslator[i] = TRANS_ORIGINATOR;
				else if (columnStr.equalsIgnoreCase("originatortype"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_ORIGINATORTYPE;
				}
				else if (columnStr.equalsIgnoreCase("text1"))
					columnTranslator[i] = TRANS_TEXT1;
				else if (columnStr.equalsIgnoreCase("text2"))
					columnTranslator[i] = TRANS_TEXT2;
				else if (columnStr.equalsIgnoreCase("text3"))
					columnTranslator[i] = TRANS_TEXT3;
				else if (columnStr.equalsIgnoreCase("grouping"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_GROUP;
				}
				else if (columnStr.equalsIgnoreCase("data"))
					columnTranslator[i] = TRANS_DATA;
				else if (columnStr.equalsIgnoreCase("count(*)") || (columnStr.length() >= 5 && columnStr.substring(0, 5).equalsIgnoreCase("Total")))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = 0;
				}
				else
					columnTranslator[i] = 0;
			}

			dataList = outDoc.createElement("DataList");
			eventID = 0;
			naudit.appendChild(dataList);
			
			ResultData result = new ResultData(metaData);
			
			int eventIdCount = 0;
			
			for(int count = 0;
					resultSet.next()
						&& (count < resultLimit);
					count++)
			{
				result.setResult(resultSet, metaData);
				rowData = outDoc.createElement("RowData");
				dataList.appendChild(rowData);
				
				if (eventIDColumn != 0)
				{
					thisEventID = result.getLong(eventIDColumn);
					if (thisEventID != eventID)
					{
						eventID = thisEventID;
						// lookup the event ID
						mapElement = (Element)schemaMap.get(new Integer((int)eventID));
						++eventIdCount;
					}
				}
				for (i=1; i <= columnCount; i++)
				{
					title[0] = null;
					data = outDoc.createElement("Data");
					rowData.appendChild(data);
					switch (columnTranslator[i])
					{
						case TRANS_EVENTID:
							dataStr = TransEventID(eventID, schemaMap);
							break;
						case TRANS_COMPONENT:
							dataStr = TransComponent(result.getString(i));
							break;
						case TRANS_SEVERITY:
							dataStr = TransSeverity(result.getInt(i));
							break;
						case TRANS_TIMESTAMP:
							dataStr = TransTimestamp(result.getLong(i), dateFormat);
							break;
						case TRANS_IPADDRESS:
                            dataStr = TransIPAddressBE(result.getLong(i));
						break;
						case TRANS_TARGET:
						{
							String target = result.getString(i);
							if (target != null)
								dataStr = TransSyntax(mapElement, target, null, title, "targetFieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_TARGETTYPE:
							dataStr = TransSyntax(mapElement, result.getString(i), "targettypeSyntax", title, "targettypeFieldDescriptor");
							break;
						case TRANS_SUBTARGET:
						{
							String subTarget = result.getString(i);
							if (subTarget != null)
								dataStr = TransSyntax(mapElement, subTarget, null, title, "subTargetFieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_ORIGINATOR:
						{
							String originator = result.getString(i);
							if (originator != null)
								dataStr = TransSyntax(mapElement, originator, null, title, "originatorFieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_ORIGINATORTYPE:
							dataStr = TransSyntax(mapElement, result.getString(i), "orginatortypeSyntax", title, "orginatortypeFieldDescriptor");
							break;
						case TRANS_VALUE1:
							dataStr = TransSyntax(mapElement, result.getString(i), "value1Syntax", title, "value1FieldDescriptor");
							break;
						case TRANS_VALUE2:
							dataStr = TransSyntax(mapElement, result.getString(i), "value2Syntax", title, "value2FieldDescriptor");
							break;
						case TRANS_VALUE3:
							dataStr = TransSyntax(mapElement, result.getString(i), "value3Syntax", title, "value3FieldDescriptor");
							break;
						case TRANS_TEXT1:
						{
							String text1 = result.getString(i);
							if (text1 != null)
								dataStr = TransSyntax(mapElement, text1, null, title, "text1FieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_TEXT2:
						{
							String text2 = result.getString(i);
							if (text2 != null)
								dataStr = TransSyntax(mapElement, text2, null, title, "text2FieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_TEXT3:
						{
							String text3 = result.getString(i);
							if (text3 != null)
								dataStr = TransSyntax(mapElement, text3, null, title, "text3FieldDescriptor");
							else
								dataStr = null;
						}
						break;
						case TRANS_GROUP:
							dataStr = TransSyntax(mapElement, result.getString(i), "groupSyntax", title, "groupFieldDescriptor");
							break;
						case TRANS_DATA:
							dataStr = transData(mapElement, result.getBytes(i), "dataSyntax", title, "dataFieldDescriptor");
							break;
						default:
							dataStr = result.getString( i);
					} // end switch ==================================

					if (dataStr == null || dataStr.equals(""))
					{
						dataStr = " ";
					}
					else
					{
						if (title[0] != null)
						{
							data.setAttribute("title", title[0]);
						}
					}
					data.appendChild(outDoc.createTextNode(dataStr));
				}
				
			}

			// did all rows belong to a single event ID?
			if (translate && eventIdCount == 1 && mapElement != null)
			{
				// yes: so we can replace the column names with the event's field descriptors
				mapElement = (Element) schemaMap.get(new Integer((int) eventID));
				for (i = 0; i < COLUMN_TRANS_TITLE.length; i++)
				{
					String columnTitle = mapElement.getAttribute(COLUMN_TRANS_TITLE[i++]);
					if (columnTitle != null && columnTitle.length() > 0)
					{
						column = NAuditXmlHandler.getChildNodeByAttribute(columnList, "name",
								COLUMN_TRANS_TITLE[i]);
						if (column != null)
						{
							column.setAttribute("name", columnTitle);
						}
					}
				}
			}
		}
		catch( Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			throw e;
		}
		return outDoc;
	}


	private Document verificationDocumentResults (ResultSet resultSet, Map schemaMap, boolean translate, String _localeStr, String dateTimeFormat, String timeZone, int resultLimit, String pemCert)
		throws Exception
	{
		byte [] columnTranslator = null;
		long eventID;
		long thisEventID;
		Element rowData;
		Element data;
		Element column;
		Element dataList;
		Element mapElement = null;
		String columnStr;
		int columnCount;
		String[] title = new String[1];
		String dataStr;
		int eventIDColumn = 0;
		Document outDoc = null;
		
		localeStr = _localeStr;
		if (localeStr == null)
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", Locale.getDefault());
		}
		else
		{
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", new Locale(localeStr));
		}
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		if (dateTimeFormat == null || dateTimeFormat.equals("R"))
		{
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT00"));	
		}
		else
		{
			// just use the regular method
			if (timeZone == null)
			{
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT00"));
			}		
			else
			{
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			outDoc = builder.newDocument();

			Element naudit = outDoc.createElement("NAuditReportOutput");
			outDoc.appendChild(naudit);
			
			if (resultSet == null)
			{
				return outDoc;
			}

			ResultSetMetaData metaData = resultSet.getMetaData();

			columnCount = metaData.getColumnCount();
			Element columnList = outDoc.createElement("ColumnList");
			naudit.appendChild(columnList);
			int i;
			columnTranslator = new byte[columnCount+1];
			for (i=1; i <= columnCount; i++)
			{
				columnStr = metaData.getColumnName( i);
				column = outDoc.createElement("Column");
				columnList.appendChild(column);
				column.setAttribute("name", columnStr);
				if (columnStr.equalsIgnoreCase("eventid"))
				{
					columnTranslator[i] = TRANS_EVENTID;
					eventIDColumn = i;
				}
				else if (columnStr.equalsIgnoreCase("component"))
					columnTranslator[i] = TRANS_COMPONENT;
				else if (columnStr.equalsIgnoreCase("severity"))
					columnTranslator[i] = TRANS_SEVERITY;
				else if (columnStr.equalsIgnoreCase("clienttimestamp"))
					columnTranslator[i] = TRANS_TIMESTAMP;
				else if (columnStr.equalsIgnoreCase("servertimestamp"))
					columnTranslator[i] = TRANS_TIMESTAMP;
				else if (columnStr.equalsIgnoreCase("sourceip"))
					columnTranslator[i] = TRANS_IPADDRESS;
				else if (columnStr.equalsIgnoreCase("value1"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE1;
				}
				else if (columnStr.equalsIgnoreCase("clientms"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = 0;
				}
				else if (columnStr.equalsIgnoreCase("value2"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE2;
				}
				else if (columnStr.equalsIgnoreCase("value3"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_VALUE3;
				}
				else if (columnStr.equalsIgnoreCase("target"))
					columnTranslator[i] = TRANS_TARGET;
				else if (columnStr.equalsIgnoreCase("targettype"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_TARGETTYPE;
				}
				else if (columnStr.equalsIgnoreCase("subtarget"))
					columnTranslator[i] = TRANS_SUBTARGET;
				else if (columnStr.equalsIgnoreCase("originator"))
					columnTranslator[i] = TRANS_ORIGINATOR;
				else if (columnStr.equalsIgnoreCase("originatortype"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_ORIGINATORTYPE;
				}
				else if (columnStr.equalsIgnoreCase("text1"))
					columnTranslator[i] = TRANS_TEXT1;
				else if (columnStr.equalsIgnoreCase("text2"))
					columnTranslator[i] = TRANS_TEXT2;
				else if (columnStr.equalsIgnoreCase("text3"))
					columnTranslator[i] = TRANS_TEXT3;
				else if (columnStr.equalsIgnoreCase("grouping"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = TRANS_GROUP;
				}
				else if (columnStr.equalsIgnoreCase("data"))
					columnTranslator[i] = TRANS_DATA;
				else if (columnStr.equalsIgnoreCase("count(*)") || columnStr.substring(0, 5).equalsIgnoreCase("Total"))
				{
					column.setAttribute("data-type", "number");
					columnTranslator[i] = 0;
				}
				else
					columnTranslator[i] = 0;
			}

			dataList = outDoc.createElement("DataList");
			eventID = 0;
			naudit.appendChild(dataList);
			ResultData result = Verify.verify(resultSet, pemCert, naudit);

			while (result.next())			
			{
				rowData = outDoc.createElement("RowData");
				dataList.appendChild(rowData);
				
				if (eventIDColumn != 0)
				{
					thisEventID = result.getLong(eventIDColumn);
					if (thisEventID != eventID)
					{
						eventID = thisEventID;
						// lookup the event ID
						mapElement = (Element)schemaMap.get(new Integer((int)eventID));
					}
				}

				for (i=1; i <= columnCount; i++)
				{
					title[0] = null;
					data = outDoc.createElement("Data");
					rowData.appendChild(data);
					switch (columnTranslator[i])
					{
						case TRANS_EVENTID:
							dataStr = TransEventID(eventID, schemaMap);
							break;
						case TRANS_COMPONENT:
							dataStr = TransComponent(result.getString(i));
							break;
						case TRANS_SEVERITY:
							dataStr = TransSeverity(result.getInt(i));
							break;
						case TRANS_TIMESTAMP:
							dataStr = TransTimestamp(result.getLong(i), dateFormat);
							break;
						case TRANS_IPADDRESS:
                            dataStr = TransIPAddressBE(result.getLong(i));
						break;
						case TRANS_TARGET:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "targetFieldDescriptor");
							break;
						case TRANS_TARGETTYPE:
							dataStr = TransSyntax(mapElement, result.getString(i), "targettypeSyntax", title, "targettypeFieldDescriptor");
							break;
						case TRANS_SUBTARGET:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "subTargetFieldDescriptor");
							break;
						case TRANS_ORIGINATOR:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "originatorFieldDescriptor");
							break;
						case TRANS_ORIGINATORTYPE:
							dataStr = TransSyntax(mapElement, result.getString(i), "orginatortypeSyntax", title, "orginatortypeFieldDescriptor");
							break;
						case TRANS_VALUE1:
							dataStr = TransSyntax(mapElement, result.getString(i), "value1Syntax", title, "value1FieldDescriptor");
							break;
						case TRANS_VALUE2:
							dataStr = TransSyntax(mapElement, result.getString(i), "value2Syntax", title, "value2FieldDescriptor");
							break;
						case TRANS_VALUE3:
							dataStr = TransSyntax(mapElement, result.getString(i), "value3Syntax", title, "value3FieldDescriptor");
							break;
						case TRANS_TEXT1:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "text1FieldDescriptor");
							break;
						case TRANS_TEXT2:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "text2FieldDescriptor");
							break;
						case TRANS_TEXT3:
							dataStr = TransSyntax(mapElement, result.getString(i), null, title, "text3FieldDescriptor");
							break;
						case TRANS_GROUP:
							dataStr = TransSyntax(mapElement, result.getString(i), "groupSyntax", title, "groupFieldDescriptor");
							break;
						case TRANS_DATA:
							dataStr = transData(mapElement, result.getBytes(i), "dataSyntax", title, "dataFieldDescriptor");
							break;
						default:
							dataStr = result.getString( i);
					} // end switch ==================================

					if (dataStr == null || dataStr.equals(""))
					{
						dataStr = " ";
					}
					else
					{
						if (title[0] != null)
						{
							data.setAttribute("title", title[0]);
						}
					}
					data.appendChild(outDoc.createTextNode(dataStr));
				}
				
			}
		}
		catch( Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			throw e;
		}
		return outDoc;
	}

	private String TransEventID(long value, Map map)
	{
		String text = null;
		Element el = (Element)map.get(new Integer((int)value));
		if (el != null)
			text = el.getAttribute("description");
		if (text == null)
			text = Integer.toHexString((int) value);
		return text;
	}

	private String TransIPAddressLE(long value)
	{
		return Long.toString( (value >>> 0) & 0xff) + "."
			+ Long.toString( (value >>> 8) & 0xff) + "."
			+ Long.toString( (value >>> 16) & 0xff) + "."
			+ Long.toString( (value >>> 24) & 0xff);
	}

	private String TransIPAddressBE(long value)
	{
		return Long.toString( (value >>> 24) & 0xff) + "."
			+ Long.toString( (value >>> 16) & 0xff) + "."
			+ Long.toString( (value >>> 8) & 0xff) + "."
			+ Long.toString( (value >>> 0) & 0xff);
	}

	private String TransTimestamp(long value, DateFormat dateFormat)
	{
		String dateStr;
		try
		{
			dateStr = dateFormat.format(new Date( value * 1000));
		}
		catch( Exception e)
		{
			dateStr = e.toString();
		}
		return dateStr;
	}

	private String TransNumberLong(long value)
	{
		return Long.toString( value);
	}

	private String TransSignedLong(long value)
	{
		return Long.toString( value);
	}

	private String TransHexLong(long value)
	{
		return Long.toHexString( value);
	}

	private String TransBoolYesNo(long value)
	{
		if (value != 0)
		{
			return m_res.getString("NAuditReportEngine.yes");
		}
		else
		{
			return m_res.getString("NAuditReportEngine.no");
		}
	}

	private String TransBoolTrueFalse(long value)
	{
		if (value != 0)
		{
			return m_res.getString("NAuditReportEngine.true");
		}
		else
		{
			return m_res.getString("NAuditReportEngine.false");
		}
	}

	private String TransComponent(String value)
	{
		return value;
	}

	private String TransSeverity(int rawEventSeverity)
	{
		final int LE_EMERGENCY = 1;
		final int LE_ALERT = 2;
		final int LE_CRITICAL = 3;
		final int LE_ERROR = 4;
		final int LE_WARNING = 5;
		final int LE_NOTICE = 6;
		final int LE_INFO = 7;
		final int LE_DEBUG = 8;

		String text;
		switch (rawEventSeverity)
		{
			case LE_EMERGENCY:
				text = m_res.getString("NAuditReportEngine.Emergency");
				break;
			case LE_ALERT:
				text = m_res.getString("NAuditReportEngine.Alert");
				break;
			case LE_CRITICAL:
				text = m_res.getString("NAuditReportEngine.Critical");
				break;
			case LE_ERROR:
				text = m_res.getString("NAuditReportEngine.Error");
				break;
			case LE_WARNING:
				text = m_res.getString("NAuditReportEngine.Warning");
				break;
			case LE_NOTICE:
				text = m_res.getString("NAuditReportEngine.Notice");
				break;
			case LE_INFO:
				text = m_res.getString("NAuditReportEngine.Info");
				break;
			case LE_DEBUG:
				text = m_res.getString("NAuditReportEngine.Debug");
				break;
			default:
				text = "";
		}
		return text;
	}

	private String transData(Element mapElement, byte [] value, String syntaxField, String [] a_title, String titleField)
	{
		try
		{
			int semiIndex = -1;
			int semiStart = 0;
			int semiCount = 0;
			int offset = 0;
			String title;

			if (mapElement == null && value == null
					|| mapElement != null && value == null)
			{
				return null;
			}
			
			if (mapElement == null && value != null)
			{
				for(offset = 0; offset < value.length && value[offset] != 0; offset++) {}
				return new String(value, 0, offset, "UTF-8");
			}

			String syntax = mapElement.getAttribute(syntaxField);
			a_title[0] = mapElement.getAttribute(titleField);
			title = a_title[0];
			while ( (semiIndex = title.indexOf(";", semiStart) ) != -1)
			{
				semiStart = semiIndex;
				++semiStart;
				++semiCount;
			}
			if (semiCount == 0)
			{
				for(offset = 0; offset < value.length && value[offset] != 0; offset++) {}
				return new String(value, 0, offset, "UTF-8");
			}
			
			// replace nulls with semicolons
			for(offset = 0; offset < value.length-1; offset++)
			{
				if (value[offset] == '\u0000')
				{
					value[offset] = ';';
				}
			}
			
			return new String(value, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			// should never happen
			uee.printStackTrace();
			return new String(value);
		}
	}

	private String TransSyntax(Element mapElement, String value, String syntaxField, String a_title [], String titleField)
	{
		String text;

		if (mapElement == null || syntaxField == null)
		{
			if (mapElement != null && titleField != null)
			{
				a_title[0] = mapElement.getAttribute(titleField);
				text = value;
			}
			else
			{
				text = value;
			}
		}
		else
		{
			String syntax = mapElement.getAttribute(syntaxField);
			a_title[0] = mapElement.getAttribute(titleField);
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT00"));
			
			if (syntax == null || syntax.length() != 1)
			{
				text = value;
			}
			else if (syntax.equals( "d"))
				text = TransTimestamp( Long.parseLong(value), dateFormat);
			else if (syntax.equals( "T"))
				text = TransTimestamp( Long.parseLong(value), dateFormat);
			else if (syntax.equals( "D"))
				text = TransTimestamp( Long.parseLong(value), dateFormat);
			else if (syntax.equals( "R"))
				text = TransTimestamp( Long.parseLong(value), dateFormat);
			else if (syntax.equals( "r"))
				text = TransTimestamp( Long.parseLong(value), dateFormat);
			else if (syntax.equals( "N"))
				text = TransNumberLong( Long.parseLong(value));
			else if (syntax.equals( "n"))
				text = TransSignedLong( Long.parseLong(value));
			else if (syntax.equals( "X"))
				text = TransHexLong( Long.parseLong(value));
			else if (syntax.equals( "i"))
				text = TransIPAddressLE( Long.parseLong(value));
			else if (syntax.equals( "I"))
				text = TransIPAddressBE( Long.parseLong(value));
			else if (syntax.equals( "B"))
				text = TransBoolYesNo( Long.parseLong(value));
			else if (syntax.equals( "b"))
				text = TransBoolTrueFalse( Long.parseLong(value));
			else
				text = value;
		}
		
		return text;
	}

	// converts a dotted IPv4 address in a query to its numeric value
	private String ipv4GetLong(String ipString)
	{
		String[] parameters = ipString.split("\\D");
		if (parameters.length != 4)
		{
			return ipString;
		}
		long value = 0;
		for (int i=0; i<4; i++)
		{
			value = value * 256 + Long.parseLong(parameters[i]);
		}

		// The value of the IP address converted to a long value for comparison has
		// a problem comparing large values.  Some of the IP address are larger than
		// an integer can handle.  So, need to convert to an integer and drop the
		// leading bit.
		return String.valueOf((int)value);
	}
}
