/*
 * Builds and maintains a per-session DOM index of the logging schema (LSC) lines stored on
 * application objects in the admin namespace. createLoggingSchema walks the containers named by a
 * server object's NAuditAppContainers attribute and parses each application's
 * NAuditAppSchema<language> values into a LoggingSchema element holding Group and Event children,
 * all under one LoggingSchemaList. getLoggingSchemaCache serves that list from the session cache,
 * building it when absent, and the two options-array methods render it as bracketed string lists.
 * editEvent, newEvent and removeEvents change the stored lines in the namespace, then rebuild the
 * list and store it with setLoggingSchemaCache so later reads see the change. Line parsing depends
 * on the static foundProductDesc and isV102Format flags, which createLoggingSchema resets for each
 * application.
 */
package com.novell.naudit.reports;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ClassDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.admin.ns.ValueComponent;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.AuthBrokerException;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.nps.sessionManager.PortalSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static; the class holds no instance state, and its only mutable state is the two
 * static parse flags below.
 */
public class NAuditLscHandler
{
	/**
	 * Key under which the built LoggingSchemaList element is kept in the Hashtable returned by
	 * TaskContext.getSessionCache.
	 */
	private static final String LOGGING_SCHEMA_NODE = "loggingSchemaNode";
	/**
	 * Written as the version attribute of each LoggingSchema whose isV102Format flag is still true
	 * after its last line, and compared by editEvent and newEvent to choose the layout of the line
	 * they write.
	 */
	private static final String LSC_VER_1_0_2 = "v1.0.2";
	
	/**
	 * Maximum Events per product.
	 */
	private static final int MAX_EVENTS = 65536;
    
	/**
	 * This is the number of items defined in a v1.0.2 LSC definition.
	 */
	private static final int NUM_ITEMS_DEF = 19;
	
	/**
	 * Item count of the older 1.0 layout: twelve comma-ended fields plus the trailing schema text,
	 * indexed by the _1_0 constants below.
	 */
	private static final int NUM_1_0_ITEMS_DEF = 13;
	
	private static final int NUM_ITEM_PRODUCT_DESC =  3;
	
	/**
	 * Variables to track the index number of the item for easy access.
	 */
	private static final int EVENT_ID = 0;
	private static final int DESCRIPTION = EVENT_ID + 1;
	/**
	 * Index 2 in the 19-item layout; on a three-field product description line the same slot holds
	 * the description text.
	 */
	private static final int ORIGINATOR = EVENT_ID + 2;
	private static final int TARGET = ORIGINATOR + 1;
	private static final int SUB_TARGET = TARGET + 1;
	private static final int TEXT1 = SUB_TARGET + 1;
	private static final int TEXT2 = TEXT1 + 1;
	private static final int TEXT3 = TEXT2 + 1;
	private static final int VALUE1 = TEXT3 + 1;
	private static final int VALUE1_SYNTAX = VALUE1 + 1;
	private static final int VALUE2 = VALUE1_SYNTAX + 1;
	private static final int VALUE2_SYNTAX = VALUE2 + 1;
	private static final int VALUE3 = VALUE2_SYNTAX + 1;
	private static final int VALUE3_SYNTAX = VALUE3 + 1;
	private static final int GROUP = VALUE3_SYNTAX + 1;
	private static final int GROUP_SYNTAX = GROUP + 1;
	private static final int DATA = GROUP_SYNTAX + 1;
	private static final int DATA_SYNTAX = DATA + 1;
	/**
	 * SCHEMA is 18, the last item: parseDefinition gives it everything after the 18th comma, so
	 * the schema text may itself contain commas.
	 */
	private static final int SCHEMA = DATA_SYNTAX + 1;
	
	/**
	 * The 1.0 layout has no originator, target, subtarget, text3, value3 or value3 syntax; its
	 * thirteen indexes run 0 to 12, and parse10Definition writes empty strings for the missing
	 * attributes.
	 */
	private static final int EVENT_ID_1_0 = 0;
	private static final int DESCRIPTION_1_0 = EVENT_ID_1_0 + 1;
	private static final int TEXT1_1_0 = DESCRIPTION_1_0 + 1;
	private static final int TEXT2_1_0 = TEXT1_1_0 + 1;
	private static final int VALUE1_1_0 = TEXT2_1_0 + 1;
	private static final int VALUE1_SYNTAX_1_0 = VALUE1_1_0 + 1;
	private static final int VALUE2_1_0 = VALUE1_SYNTAX_1_0 + 1;
	private static final int VALUE2_SYNTAX_1_0 = VALUE2_1_0 + 1;
	private static final int GROUP_1_0 = VALUE2_SYNTAX_1_0 + 1;
	private static final int GROUP_SYNTAX_1_0 = GROUP_1_0 + 1;
	private static final int DATA_1_0 = GROUP_SYNTAX_1_0 + 1;
	private static final int DATA_SYNTAX_1_0 = DATA_1_0 + 1;
	private static final int SCHEMA_1_0 = DATA_SYNTAX_1_0 + 1;
	
	/**
	 * Shared by every call in the process, not per session or per application, so
	 * createLoggingSchema is synchronized: one build at a time. It resets it before each
	 * application, and the parsers read and set it, so how a line is read depends on the lines
	 * of that application parsed before it.
	 */
	private static boolean foundProductDesc = false;
	/**
	 * Starts true for each application and is set false by parse10Definition once it stores an
	 * event; after that the remaining lines of that application skip parseDefinition, and the
	 * LoggingSchema gets no version attribute.
	 */
	private static boolean isV102Format = true;
	
    /**
     * Returns the cached LoggingSchemaList, or builds one when the cache has none. A built list is
     * not stored here; only setLoggingSchemaCache puts it in the cache, so until that is called
     * each call rebuilds from the namespace. schemaInfo holds the server DN at [0] and the schema
     * language at [1]; with doSearch, the first NAuditServer found in the tree is used when no DN
     * is configured, and without it a missing or empty DN gives null.
     */
    public static Element getLoggingSchemaCache(PortalSession pSession, TaskContext context, boolean doSearch)
    {
    	Hashtable cache = context.getSessionCache();
    	
    	// The cached value is whatever setLoggingSchemaCache last stored under LOGGING_SCHEMA_NODE
    	// for this session.
    	Element schemaNode = (Element) cache.get(LOGGING_SCHEMA_NODE);
    	
    	if (schemaNode == null)
    	{
    		String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(pSession, context);
    		
    		if ((schemaInfo == null || schemaInfo[0].equals("")) && doSearch)
	    	{
    			// find the first NAuditServer object we find that is in the tree
    			schemaInfo = findLoggingServer(context);
    			
    			if (schemaInfo == null)
    			{
    				return null;
    			}
	    	}
    		else if (schemaInfo == null || schemaInfo[0].equals(""))
    		{
    			return null;
    		}
    		
    		// Still null when the language is empty, the server has no NAuditAppContainers, or one
    		// of the caught namespace errors occurs.
    		schemaNode = createLoggingSchema(pSession, context, schemaInfo[0], schemaInfo[1]);    		
    	}
    	
    	return schemaNode;    	
    }
	
	/**
	 * Replaces the cached list for this session; editEvent, newEvent and removeEvents call it with
	 * a freshly built list so getLoggingSchemaCache stops returning the old one. loggingSchema
	 * must not be null, since Hashtable rejects null values with a NullPointerException.
	 */
	public static void setLoggingSchemaCache(PortalSession pSession, TaskContext context, Element loggingSchema)
	{
    	Hashtable cache = context.getSessionCache();
    	
    	cache.put(LOGGING_SCHEMA_NODE, loggingSchema);    	
	}
	 
	/**
	 * Finds the LoggingSchema child whose id matches appid through
	 * NAuditXmlHandler.getChildNodeByAttribute and returns its version attribute. A schema that
	 * switched to the 1.0 layout has no such attribute, and DOM getAttribute then returns the
	 * empty string, so callers see "" for 1.0 and "v1.0.2" for the newer layout; null means no
	 * list or no matching application.
	 */
	public static String getLSCVersion (PortalSession session, TaskContext context, long appid)
	{
		// Passing true lets the lookup search the tree for a logging server when none is
		// configured.
		Element schemaList = getLoggingSchemaCache(session, context, true);
		
		// No schema list, or no application of that ID in it: the version is unknown (null).
		if (schemaList == null)
		{
			return null;
		}
		
		Element application = NAuditXmlHandler.getChildNodeByAttribute(schemaList, "id", appid, 16);
		
		if (application == null)
		{
			return null;
		}
		
		return application.getAttribute("version");
	}

	/**
	 * Returns null on an empty serverDN or language, on a server without NAuditAppContainers, and
	 * on any of the three caught exceptions; other runtime exceptions, such as a missing resource
	 * key, propagate to the caller.
	 */
	public static synchronized Element createLoggingSchema(PortalSession pSession, TaskContext context, String serverDN, String language)
	{
    	if (serverDN == null || serverDN.length() <= 0 ||
    			language == null || language.length() <= 0)
    	{
    		return null;
    	}
		
		try
		{
			// Get the resources.
			ResourceBundle res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources", context.getLocale());
	    	
			Hashtable lscVarFormat = new Hashtable(11);
			// Maps the key character that transVariables reads two places after each '$' to its
			// localized name, for example '1' to the NAR_LSC_VALUE_VALUE_1 text.
			Hashtable lscVarValue = new Hashtable(20);
	    	
	    	// Add all translations to the hashtables.
	    	lscVarFormat.put(new Character('T'), res.getString("NAR_LSC_FORMAT_TIME"));
	    	lscVarFormat.put(new Character('D'), res.getString("NAR_LSC_FORMAT_DATE"));
	    	lscVarFormat.put(new Character('N'), res.getString("NAR_LSC_FORMAT_UNUMBER"));
	    	lscVarFormat.put(new Character('n'), res.getString("NAR_LSC_FORMAT_NUMBER"));
	    	lscVarFormat.put(new Character('S'), res.getString("NAR_LSC_FORMAT_STRING"));
	    	lscVarFormat.put(new Character('X'), res.getString("NAR_LSC_FORMAT_HEX_NUM"));
	    	lscVarFormat.put(new Character('R'), res.getString("NAR_LSC_FORMAT_RFC_DATE"));
	    	lscVarFormat.put(new Character('r'), res.getString("NAR_LSC_FORMAT_RFC_DATE_LOCAL"));
	    	lscVarFormat.put(new Character('I'), res.getString("NAR_LSC_FORMAT_IP_NO"));
	    	lscVarFormat.put(new Character('i'), res.getString("NAR_LSC_FORMAT_IP_HO"));
	    	lscVarFormat.put(new Character('B'), res.getString("NAR_LSC_FORMAT_IP_BOOLEAN_YN"));
	    	lscVarFormat.put(new Character('b'), res.getString("NAR_LSC_FORMAT_IP_BOOLEAN_TF"));
	    	
	    	lscVarValue.put(new Character('R'), res.getString("NAR_LSC_VALUE_SOURCE_IP"));
	    	lscVarValue.put(new Character('C'), res.getString("NAR_LSC_VALUE_PA_DATE"));
	    	lscVarValue.put(new Character('A'), res.getString("NAR_LSC_VALUE_SLS_DATE"));
	    	lscVarValue.put(new Character('B'), res.getString("NAR_LSC_VALUE_ORIGINATOR"));
	    	lscVarValue.put(new Character('H'), res.getString("NAR_LSC_VALUE_ORIGINATOR_TYPE"));
	    	lscVarValue.put(new Character('U'), res.getString("NAR_LSC_VALUE_TARGET"));
	    	lscVarValue.put(new Character('V'), res.getString("NAR_LSC_VALUE_TARGET_TYPE"));
	    	lscVarValue.put(new Character('Y'), res.getString("NAR_LSC_VALUE_SUBTARGET"));
	    	lscVarValue.put(new Character('1'), res.getString("NAR_LSC_VALUE_VALUE_1"));
	    	lscVarValue.put(new Character('2'), res.getString("NAR_LSC_VALUE_VALUE_2"));
	    	lscVarValue.put(new Character('3'), res.getString("NAR_LSC_VALUE_VALUE_3"));
	    	lscVarValue.put(new Character('S'), res.getString("NAR_LSC_VALUE_TEXT_1"));
	    	lscVarValue.put(new Character('T'), res.getString("NAR_LSC_VALUE_TEXT_2"));
	    	lscVarValue.put(new Character('F'), res.getString("NAR_LSC_VALUE_TEXT_3"));
	    	lscVarValue.put(new Character('O'), res.getString("NAR_LSC_VALUE_COMPONENT"));
	    	lscVarValue.put(new Character('I'), res.getString("NAR_LSC_VALUE_EVENT_ID"));
	    	lscVarValue.put(new Character('L'), res.getString("NAR_LSC_VALUE_LOG_LEVEL"));
	    	lscVarValue.put(new Character('M'), res.getString("NAR_LSC_VALUE_MIME_HINT"));
	    	lscVarValue.put(new Character('X'), res.getString("NAR_LSC_VALUE_DATA_SIZE"));
	    	lscVarValue.put(new Character('D'), res.getString("NAR_LSC_VALUE_DATA"));
			
			DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
			
			// Create a new document here so we can create the elements
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			
			// Gets one LoggingSchema child for every application that has a schema attribute in
			// the requested language; the list element is not attached to the document, only
			// returned.
			Element schemaListNode = document.createElement("LoggingSchemaList");
			
			// get the namespace
			AuthenticationBroker broker = context.getAuthenticationBroker();
            // The admin namespace is reached through the broker's AdminNamespace protocol object;
            // each method that touches the tree repeats this lookup.
            ObjectEntry treeOE = (ObjectEntry)broker.getProtocolObject("AdminNamespace");
            AdminNamespace namespace = treeOE.getAdminNamespace();
			
            // Get the schema from the server
            ObjectEntry server = namespace.getObjectEntry(serverDN);
			
            // The values of this attribute name the containers whose child objects are the
            // applications.
            ObjectAttribute appContainerAttribute = namespace.getAttribute(server, "NAuditAppContainers");
            
            if (appContainerAttribute == null)
            {
            	// there are currently no containers
            	return null;
            }
            
            Enumeration appContainers = appContainerAttribute.getValueComponents();
            
            while (appContainers.hasMoreElements())
            {
            	// Each value's text is used as the DN of a container.
            	String container = appContainers.nextElement().toString();
            	
            	ObjectEntry appContainerOE = namespace.getObjectEntry(container);
            	ObjectEntryEnumeration children = namespace.getChildren(appContainerOE);
            	
            	while (children.hasMoreElements())
            	{
            		ObjectEntry application = children.next();
            		
            		// Get the schema attribute
            		ObjectAttribute schemaAttribute = namespace.getAttribute(application, "NAuditAppSchema" + language);
            		
            		if (schemaAttribute == null)
            		{
            			continue;
            		}
            		
        			Element schemaNode = document.createElement("LoggingSchema");
        			
            		// Reset per application so the first data line of each application is tried as
            		// its product description (see parseDefinition).
            		foundProductDesc = false;
            		
            		Enumeration lscFile = schemaAttribute.getValueComponents();
                            				
        			// loop over each definition in the lsc
        			/*
        			 * Group definitions ("#^GROUP") are handled first,
        			 * other comment lines are skipped
        			 */
            		isV102Format = true;
        			// Values are read in their stored order; because both flags carry from one
        			// line to the next, reordering the values changes how they parse.
        			while (lscFile.hasMoreElements())
        			{
    					String line = lscFile.nextElement().toString();
    					
        				// Empty values are skipped before charAt(0) below, which would throw on
        				// them.
        				if (line.length() <= 0)
        				{
        					continue;
        				}

        				// check for definitions
        				if (line.length() >= 7 && line.substring(0, 7).equals("#^GROUP"))
        				{
        					// Parse the line correctly
        					int nextHat = line.indexOf("^", 8);
        					// The name starts one character after "#^GROUP" and runs to the next
        					// '^'; the rest is the range. For "#^GROUP^Logins^0001-0005", nextHat
        					// is 14, giving name "Logins" and range "0001-0005". A group line must
        					// contain a '^' after index 8, or substring throws.
        					String grpName = line.substring(8, nextHat);
        					String rangeVals = line.substring(nextHat + 1);
        					
        					Element groupNode = document.createElement("Group");
        					groupNode.setAttribute("name", grpName);
        					
        					Element rangeNode = document.createElement("Range");
        					rangeNode.setAttribute("values", rangeVals);
        					groupNode.appendChild(rangeNode);
        					
        					schemaNode.appendChild(groupNode);
        					
        					continue;
        				}
        				else if (line.charAt(0) == '#')
        				{
        					continue;
        				}
        				
        				// parse out the data
        				if (isV102Format)
        				{
							// parseDefinition may itself hand the line on to parse10Definition
							// when it has too few fields for the 19-item layout.
							parseDefinition(document, schemaNode, line, lscVarFormat, lscVarValue);
        				}
    					else
    					{
    						parse10Definition(document, schemaNode, line, lscVarFormat, lscVarValue);
    					}

        			}
        			
        			// Checked after the loop, so the flag reflects every line of this application.
        			if (isV102Format)
        			{
        				schemaNode.setAttribute("version", LSC_VER_1_0_2);
        			}
        			
        			schemaListNode.appendChild(schemaNode);
            	}
            }

			return schemaListNode;
		}
		catch (SPIException spie)
		{
			spie.printStackTrace();
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
		}
		catch (AuthBrokerException abe)
		{
			abe.printStackTrace();
		}
		
		return null;
	}
		    
    /**
     * Parses one line in the 19-item layout and appends an Event to schemaNode or, while
     * foundProductDesc is false, stores the line's first three fields as the schemaNode's id, name
     * and description instead. Fields are cut at commas and trimmed; a line whose commas run out
     * at the third field is kept as a possible product description, and one whose commas run out
     * elsewhere is handed to parse10Definition. Any exception, such as a non-hex ID, is printed
     * and the line dropped.
     */
    private static void parseDefinition(Document document, 
					    		Element schemaNode, 
					    		String definition,
					    		Hashtable lscVarFormat, Hashtable lscVarValue)
    {
		try 
		{
			boolean possibleProdDesc = false;
			
			// Unfilled slots stay null; a full event line fills all 19.
			String[] defElements = new String[NUM_ITEMS_DEF];
			
			int start = 0;
			int end = -1;
			int i = 0;
			// Reads items 0 to 17, each of which must end in a comma; a line with at least 18
			// commas fills them all and leaves the rest for SCHEMA.
			while (i < (NUM_ITEMS_DEF - 1))
			{
				// parse until we find a comma
				end = definition.indexOf(",", start);
				
				if (end != -1)
				{
					// Each field is trimmed, so "0003 , Name" gives "0003" and "Name".
					defElements[i] = definition.substring(start, end).trim();
				}
				else if (i == 2)
				{
					// only 3 elements in the definition
					// could be a product desc
					defElements[i] = definition.substring(start).trim();
					possibleProdDesc = true;
					break;
				}
				else
				{
					// did not find comma but we are not in a position to
					// have a product description so, go try the 1.0 verrsion
					parse10Definition(document, schemaNode, definition, lscVarFormat, lscVarValue);
					return;
				}
				
				start = end + 1;
				i++;
			}
				
			// The first data line of an application becomes the product description whatever its
			// field count. Example: "0003,Name,Text" stops at i = 2 and sets id "0003", name
			// "Name" and description "Text" from the third field. An ID of MAX_EVENTS or more is
			// reported and dropped, and the next line is tried again.
			if (!foundProductDesc)
	    	{
	    		// Parsed as hex: "FFFF" is 65535 and passes, while "10000" is 65536 and fails.
	    		int eId = Integer.parseInt(defElements[EVENT_ID], 16);
	    		if (eId < MAX_EVENTS)
	    		{
	    			schemaNode.setAttribute("id", defElements[EVENT_ID]);
	    			schemaNode.setAttribute("name", defElements[DESCRIPTION]);
	    			schemaNode.setAttribute("description", defElements[TEXT1_1_0]);
	    			
	    			foundProductDesc = true;
	    			return;
	    		}
	    		else
	    		{
	    			System.err.println("Malformed lsc file: non-production description event doesn't have schema definition");
	    			return;
	    		}
	    	}
			
			// start is just past the 18th comma here, so SCHEMA keeps its commas and is not
			// trimmed.
			defElements[SCHEMA] = definition.substring(start);
			
			Element eventNode = document.createElement("Event");
			// Upper-cased in this layout only; parse10Definition keeps the ID as written.
			eventNode.setAttribute("eventID", defElements[EVENT_ID].toUpperCase());
			eventNode.setAttribute("description", defElements[DESCRIPTION]);
			eventNode.setAttribute("text1FieldDescriptor", defElements[TEXT1]);
			eventNode.setAttribute("text2FieldDescriptor", defElements[TEXT2]);
			eventNode.setAttribute("value1FieldDescriptor", defElements[VALUE1]);
			eventNode.setAttribute("value1Syntax", defElements[VALUE1_SYNTAX]);
			eventNode.setAttribute("value2FieldDescriptor", defElements[VALUE2]);
			eventNode.setAttribute("value2Syntax", defElements[VALUE2_SYNTAX]);
			eventNode.setAttribute("groupFieldDescriptor", defElements[GROUP]);
			eventNode.setAttribute("groupSyntax", defElements[GROUP_SYNTAX]);
			eventNode.setAttribute("dataFieldDescriptor", defElements[DATA]);
			eventNode.setAttribute("dataSyntax", defElements[DATA_SYNTAX]);
			eventNode.setAttribute("originatorFieldDescriptor", defElements[ORIGINATOR]);
			eventNode.setAttribute("targetFieldDescriptor", defElements[TARGET]);
			eventNode.setAttribute("subTargetFieldDescriptor", defElements[SUB_TARGET]);
			eventNode.setAttribute("text3FieldDescriptor", defElements[TEXT3]);
			eventNode.setAttribute("value3FieldDescriptor", defElements[VALUE3]);
			eventNode.setAttribute("value3Syntax", defElements[VALUE3_SYNTAX]);
			
			// Each Event holds the schema twice, both after escape has backslashed quotes and
			// backslashes: Translation keeps it as is, and TransVar has each known $ variable
			// replaced by its name in &lt; &gt;.
			Element transVarNode = document.createElement("TransVar");
			Element translationNode = document.createElement("Translation");
			
			// Escape all characters here.
			defElements[SCHEMA] = escape(defElements[SCHEMA]);
			
			CDATASection transVardataNode = document.createCDATASection(transVariables(defElements[SCHEMA], lscVarFormat, lscVarValue));
			CDATASection cdataNode = document.createCDATASection(defElements[SCHEMA]);
			
			translationNode.appendChild(cdataNode);
			transVarNode.appendChild(transVardataNode);
			
			eventNode.appendChild(translationNode);
			eventNode.appendChild(transVarNode);
			
			schemaNode.appendChild(eventNode);
		}
		catch (Exception e)
		{
			// Catches every exception, including a NumberFormatException from a non-hex ID, so a
			// bad line is skipped and createLoggingSchema goes on with the next line.
			e.printStackTrace();
			System.err.println("Malformed LSC file");
		}
    }
    
    /**
     * Will take a schema and turn any value in the schema variables to
     * what their actual value will be.
     * @param schema The schema to process
     * @return The schema with the variables translated, or "" for an empty schema
     */
    private static String transVariables(String schema, Hashtable lscVarFormat, Hashtable lscVarValue)
    {
    	if (schema == null || schema.length() == 0)
    	{
    		return "";
    	}
    	
    	// Assume that all the values are good
    	StringBuffer buffer = new StringBuffer(schema);
    	String sValue;
    	Character value;
    	int index;
    	
    	// Variables are three characters: '$', one character not examined here, and the key looked
    	// up in lscVarValue.
    	index = buffer.indexOf("$");
    	
    	// Get the character and get its value out of the hashtable; a '$' in the last two
    	// characters starts no variable
    	while (index != -1 && index + 2 < buffer.length())
    	{
    		// get the value
    		value = new Character(buffer.charAt(index + 2));
    		sValue = (String)lscVarValue.get(value);
    		
    		if (sValue != null)
    		{
    			// The three characters starting at '$' are replaced. For example, "$SB" becomes
    			// "&lt;" plus the NAR_LSC_VALUE_ORIGINATOR text plus "&gt;". An unknown key leaves
    			// the text unchanged.
    			buffer.replace(index, index + 3, "&lt;" + sValue + "&gt;");
    		}
    		
        	// Resuming at index + 3 steps past an unknown variable; after a replacement it lands
        	// inside the inserted "&lt;", so the inserted name is searched too.
        	index = buffer.indexOf("$", index + 3);
    	}
    	
    	return buffer.toString();
    }
    
    /**
     * Same as parseDefinition for the 13-item 1.0 layout, except that a line with too few fields
     * is reported and dropped rather than passed on, the event ID keeps its case, the six fields
     * this layout lacks are written as empty attributes, and each stored event sets isV102Format
     * false.
     */
    private static void parse10Definition(Document document, 
    		Element schemaNode, 
    		String definition,
    		Hashtable lscVarFormat, Hashtable lscVarValue)
	{
		try 
		{
			boolean possibleProdDesc = false;
			
			String[] defElements = new String[NUM_1_0_ITEMS_DEF];
			
			int start = 0;
			int end = -1;
			int i = 0;
			// Reads items 0 to 11; the schema text after the 12th comma may contain commas.
			while (i < (NUM_1_0_ITEMS_DEF - 1))
			{
				// parse until we find a comma
				end = definition.indexOf(",", start);
				
				if (end != -1)
				{
					defElements[i] = definition.substring(start, end).trim();
				}
				else if (i == 2)
				{
					// only 3 elements in the definition
					// could be a product desc
					defElements[i] = definition.substring(start).trim();
					possibleProdDesc = true;
					break;
				}
				else
				{
					// Reached when a comma is missing at the first, second, or fourth to twelfth
					// item; the line is dropped.
					System.err.println("Malformed lsc file: Not enough variables");
					return;
				}
				
				start = end + 1;
				i++;
			}
			
			// Same product-description rule as parseDefinition; a product line returns before the
			// end, so it never changes isV102Format.
			if (!foundProductDesc)
			{
				int eId = Integer.parseInt(defElements[EVENT_ID_1_0], 16);
				if (eId < MAX_EVENTS)
				{
					schemaNode.setAttribute("id", defElements[EVENT_ID_1_0]);
					schemaNode.setAttribute("name", defElements[DESCRIPTION_1_0]);
					schemaNode.setAttribute("description", defElements[TEXT1_1_0]);
					
					foundProductDesc = true;
					return;
				}
				else
				{
					System.err.println("Malformed lsc file: non-production description event doesn't have schema definition");
					return;
				}
			}

			defElements[SCHEMA_1_0] = definition.substring(start);
			
			Element eventNode = document.createElement("Event");
			// Kept as written, unlike parseDefinition, which upper-cases the ID.
			eventNode.setAttribute("eventID", defElements[EVENT_ID_1_0]);
			eventNode.setAttribute("description", defElements[DESCRIPTION_1_0]);
			eventNode.setAttribute("text1FieldDescriptor", defElements[TEXT1_1_0]);
			eventNode.setAttribute("text2FieldDescriptor", defElements[TEXT2_1_0]);
			eventNode.setAttribute("value1FieldDescriptor", defElements[VALUE1_1_0]);
			eventNode.setAttribute("value1Syntax", defElements[VALUE1_SYNTAX_1_0]);
			eventNode.setAttribute("value2FieldDescriptor", defElements[VALUE2_1_0]);
			eventNode.setAttribute("value2Syntax", defElements[VALUE2_SYNTAX_1_0]);
			eventNode.setAttribute("groupFieldDescriptor", defElements[GROUP_1_0]);
			eventNode.setAttribute("groupSyntax", defElements[GROUP_SYNTAX_1_0]);
			eventNode.setAttribute("dataFieldDescriptor", defElements[DATA_1_0]);
			eventNode.setAttribute("dataSyntax", defElements[DATA_SYNTAX_1_0]);
			eventNode.setAttribute("originatorFieldDescriptor", "");
			eventNode.setAttribute("targetFieldDescriptor", "");
			eventNode.setAttribute("subTargetFieldDescriptor", "");
			eventNode.setAttribute("text3FieldDescriptor", "");
			eventNode.setAttribute("value3FieldDescriptor", "");
			eventNode.setAttribute("value3Syntax", "");
			
			Element transVarNode = document.createElement("TransVar");
			Element translationNode = document.createElement("Translation");
			
			// Escape all characters here.
			defElements[SCHEMA_1_0] = escape(defElements[SCHEMA_1_0]);
			
			CDATASection transVardataNode = document.createCDATASection(transVariables(defElements[SCHEMA_1_0], lscVarFormat, lscVarValue));		
			CDATASection cdataNode = document.createCDATASection(defElements[SCHEMA_1_0]);
			
			translationNode.appendChild(cdataNode);
			transVarNode.appendChild(transVardataNode);
			
			eventNode.appendChild(translationNode);
			eventNode.appendChild(transVarNode);
			
			schemaNode.appendChild(eventNode);
			
			// Set only after an Event is appended; from here on createLoggingSchema sends the
			// remaining lines of this application straight to this method.
			isV102Format = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println("Malformed LSC file");
		}
    }
    
    /**
     * Adds a backslash in front of any ', " or \ character.
     * @param schema The schema to process
     * @return The schema with the extra characters added
     */
    private static String escape(String schema)
    {    	
    	StringBuffer buffer = new StringBuffer();
    	StringBuffer schemaBuffer = new StringBuffer(schema);
    	char test;
    	
    	// Example: the text it's "x" becomes it\'s \"x\", and a lone backslash becomes two.
    	for (int i=0; i<schemaBuffer.length(); i++)
    	{
    		test = schemaBuffer.charAt(i);
    		
    		if (test == '\'' || test == '\"' || test =='\\')
    		{
    			buffer.append("\\");
    		}
    		
    		buffer.append(test);
    	}
    			
    	return buffer.toString();
    }
    
    
    /**
     * 
     * @param context
     * @return String[] where [0] is the DN of the server, and [1] is the language that was found
     * 		   null otherwise.
     */
    private static String[] findLoggingServer(TaskContext context)
    {
		// Searches only two levels: top-level children of the tree whose first class definition is
		// NAuditServices, then their direct children whose first class is NAuditServer. The first
		// match in enumeration order wins, with the language fixed to "En"; no match or a caught
		// exception gives null.
		String[] serverInfo = null;
		
    	try
    	{
			AuthenticationBroker broker = context.getAuthenticationBroker();
	        ObjectEntry treeOE = (ObjectEntry)broker.getProtocolObject("AdminNamespace");
	        AdminNamespace namespace = treeOE.getAdminNamespace();
	        
	        // get the top level containers in the tree
	        ObjectEntryEnumeration children = namespace.getChildren(treeOE);
	        
	        while (children.hasMoreElements())
	        {
	        	ObjectEntry child = children.next();
	        	
	        	// getDetails loads the object so its class definitions can be read; only the first
	        	// class listed is compared.
	        	NSObject childObject = namespace.getDetails(child);
				
				ClassDefinition[] classes = childObject.getClassDefinitions();
					        	
				if (classes[0].getName().equals("NAuditServices"))
				{					
					// search for a server in this container
					ObjectEntryEnumeration child_enum = namespace.getChildren(child);
					
					while (child_enum.hasMoreElements())
					{
			        	ObjectEntry logging_child = child_enum.next();
			        	
			        	NSObject logging_child_object = namespace.getDetails(logging_child);
						
						ClassDefinition[] logging_classes = logging_child_object.getClassDefinitions();
						
						if (logging_classes[0].getName().equals("NAuditServer"))
						{
							serverInfo = new String[2];
							// The unrooted name is what callers later pass to
							// namespace.getObjectEntry.
							serverInfo[0] = namespace.getUnrootedName(logging_child);
							serverInfo[1] = "En";
							
							return serverInfo;
						}
					}
				}
	        }
    	}
        catch (SPIException spie)
        {
            spie.printStackTrace();
        }
        catch (AuthBrokerException abe)
        {
        	abe.printStackTrace();
        }
    	
    	// if we end up here, it means we failed because we did not find a NAuditServer
        
    	return null;
    }
    
	/**
	 * Renders every LoggingSchema as a ["name","id"] pair inside one bracketed list, for example
	 * [["Name","0003"],["Other","0004"]]; with no schema list the result is "[]".
	 */
	public static String getProductOptionsArray(PortalSession session, TaskContext context)
	{
		String array = "[";

		Element schemaList = NAuditLscHandler.getLoggingSchemaCache(session, context, true);
		
		if (schemaList == null)
		{
			return array + "]";
		}
		
		// normalize merges adjacent text nodes; the loop below keeps only Element children.
		schemaList.normalize();
				
		NodeList schema = schemaList.getChildNodes();
		
		int size = schema.getLength();
		
		for (int i = 0; i < size; i++)
		{
			Node rule = schema.item(i);
			
			if (rule instanceof Element)
			{
				array += "[\"" + ((Element)rule).getAttribute("name") + "\"" ;
				array += ",\"" + ((Element)rule).getAttribute("id") + "\"],";				
			}
		}
		
		// Drops the trailing comma after the last pair; with no elements the string is just "[",
		// and with length 1 it is left alone.
		if (array.length() > 1)
		{
			array = array.substring(0, array.length() - 1);
		}
			
		return array + "]";
	}
	
	/**
	 * Like getProductOptionsArray, but each product's pair is followed by a description and
	 * eventID pair for every Event child, flattened into one list, for example ["Name","0003",
	 * "Login", "00030001"]; Group children are left out.
	 */
	public static String getProductEventsOptionsArray(PortalSession session, TaskContext context)
	{
		String array = "[";

		Element schemaList = NAuditLscHandler.getLoggingSchemaCache(session, context, true);
		
		if (schemaList == null)
		{
			return array + "]";
		}
		
		schemaList.normalize();
				
		NodeList schema = schemaList.getChildNodes();
		
		int size = schema.getLength();
		
		for (int i = 0; i < size; i++)
		{
			Node rule = schema.item(i);
			
			if (rule instanceof Element)
			{
				array += "[\"" + ((Element)rule).getAttribute("name") + "\"";
				array += ",\"" + ((Element)rule).getAttribute("id") + "\"";
				
				NodeList events = rule.getChildNodes();
				
				for (int j = 0; j < events.getLength(); j++)
				{
					Node event = events.item(j);
					
					// Only Event children are listed, so the Group elements mixed in among them
					// are skipped.
					if (event instanceof Element && event.getNodeName().equals("Event"))
					{
						array += ", \"" + ((Element)event).getAttribute("description") +
								"\", \"" + ((Element)event).getAttribute("eventID") + "\"";
					}
				}
				
				array += "],";				
			}
		}
		
		if (array.length() > 1)
		{
			array = array.substring(0, array.length() - 1);
		}
			
		return array + "]";
	}
	
	/**
	 * Replaces the stored line whose first field matches origEventID with a line built from
	 * newEvent, which holds the 19 values in the v1.0.2 order. Returns null on success, or a
	 * localized message from res on failure.
	 */
	public static String editEvent(ResourceBundle res, PortalSession session, TaskContext context, String origEventID, String[] newEvent)
	{
		String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(session, context);
		
    	// As in getLoggingSchemaCache, an empty server DN counts as unconfigured.
    	if (schemaInfo == null || schemaInfo[0].equals(""))
    	{
    		schemaInfo = NAuditLscHandler.findLoggingServer(context);
    		
    		if (schemaInfo == null)
    		{
    			return res.getString("NAR_EDIT_EVENT_ERROR_MESSAGE");
    		}
    	}
    	
    	try
    	{
    		long appIdValue = Long.parseLong(origEventID, 16);
    		
    		// Event IDs carry the application ID above the low 16 bits: "00030001" parses to
    		// 0x30001, and shifting by 16 gives 3.
    		appIdValue >>= 16;
    		
    		String version = NAuditLscHandler.getLSCVersion(session, context, appIdValue);
    		
    		String schemaEvent = "";
    		
    		// The line layout follows the version recorded in the cached schema; null or "" means
    		// the 1.0 layout is written.
    		if (version != null && version.equals(LSC_VER_1_0_2))
    		{
    			schemaEvent = newEvent[0] + "," + newEvent[1] + "," + newEvent[2] + "," + newEvent[3] + "," + newEvent[4] + ","
    			+ newEvent[5] + "," + newEvent[6] + "," + newEvent[7] + "," + newEvent[8] + "," + newEvent[9] + "," + newEvent[10] + "," 
    			+ newEvent[11] + "," + newEvent[12] + "," + newEvent[13] + "," + newEvent[14] + "," + newEvent[15] + "," + newEvent[16] + "," 
    			+ newEvent[17] + "," + newEvent[18];
    		}
    		else
    		{
    			// The 1.0 line takes indexes 0, 1, 5, 6, 8 to 11 and 14 to 18 of newEvent,
    			// dropping originator, target, subtarget, text3, value3 and its syntax, which that
    			// layout lacks.
    			schemaEvent = newEvent[0] + "," + newEvent[1] + "," + newEvent[5] + "," + newEvent[6] + ","
    					+ newEvent[8] + "," + newEvent[9] + "," + newEvent[10] + "," + newEvent[11] + "," 
    					+ newEvent[14] + "," + newEvent[15] + "," + newEvent[16] + "," + newEvent[17] + "," + newEvent[18];
    		}
    		
    		AuthenticationBroker broker = context.getAuthenticationBroker();
            ObjectEntry treeOE = (ObjectEntry)broker.getProtocolObject("AdminNamespace");
            AdminNamespace namespace = treeOE.getAdminNamespace();
			
            // Get the schema from the server
            ObjectEntry server = namespace.getObjectEntry(schemaInfo[0]);
    			
            ObjectAttribute appContainerAttribute = namespace.getAttribute(server, "NAuditAppContainers");
            
            if (appContainerAttribute == null)
            {
            	return res.getString("NAR_NO_APP_CONT_MESSAGE");
            }
            
            Enumeration appContainers = appContainerAttribute.getValueComponents();
            
            // loop over each app container
            while (appContainers.hasMoreElements())
            {
            	String container = appContainers.nextElement().toString();
            	
            	ObjectEntry appContainerOE = namespace.getObjectEntry(container);
            	ObjectEntryEnumeration children = namespace.getChildren(appContainerOE);
            	
            	// loop over application objects in the app container
            	while (children.hasMoreElements())
            	{
            		ObjectEntry application = children.next();
            		
            		// Get the object details
            		NSObject obj = namespace.getDetails(application);
            		
            		// Read through getDetails so the changed attribute can be written back with
            		// namespace.update(obj).
            		ObjectAttribute schemaAttribute = obj.getAttribute("NAuditAppSchema" + schemaInfo[1]);                		
            		
            		// Applications without an ID are not skipped, and their lines are searched as
            		// well.
            		ObjectAttribute appIdAttribute = obj.getAttribute("NAuditAppID");
            		
            		if (appIdAttribute != null)
            		{	            			            			
	            		// Only the first value of NAuditAppID is used, parsed as hex.
	            		String temp = appIdAttribute.getValueComponents().nextElement().toString();
	            		
	            		long appId = Long.parseLong(temp, 16);
	            		
	            		if (appId != appIdValue)
	            		{
	            			continue;
	            		}
            		}

            		if (schemaAttribute == null)
            		{
            			continue;
            		}
                            				
        			Enumeration lscFile = schemaAttribute.getValueComponents();
        			
        			// loop over each definition in the lsc
        			
        			ValueComponent line;
        			
        			while (lscFile.hasMoreElements())
        			{
        				line = (ValueComponent) lscFile.nextElement();
        				
        				// The trimmed first field is compared in any letter case, as the event list
        				// shows v1.0.2 IDs upper-cased. Only the first matching line is replaced.
        				if (line.toString().split(",")[0].trim().equalsIgnoreCase(origEventID))
        				{
        					// The new value is made with the syntax of the existing attribute's
        					// definition.
        					Syntax syntax = schemaAttribute.getAttributeDefinition().getSyntax();
        					
        	            	// create the new attribute to be added to the admin object
        					ValueComponent newEntry = syntax.createValueComponent(schemaEvent);
        					
        					// replace the old component with the new component    
        					schemaAttribute.replaceComponent(line, newEntry);
        					
        					// update the object in the tree
        					namespace.update(obj);
        					
        					// Now that the event has been stored in the namespace, I can go ahead and put
        					// the new schema in the cache
        					Element schemaNode = NAuditLscHandler.createLoggingSchema(session, context, schemaInfo[0], schemaInfo[1]);
        					// Rebuilt from the namespace after the update, since
        					// getLoggingSchemaCache would otherwise keep returning the cached list
        					// with the old line.
        					setLoggingSchemaCache(session, context, schemaNode);

        					return null;
        				}
        			}
            	}
            }            
    	}
		catch (SPIException spie)
		{
			spie.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_ERROR_MESSAGE");
		}
		catch (ComponentCreationException cce)
		{
			cce.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_ERROR_MESSAGE");
		}
		catch (NamespaceException ne)
		{
			ne.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_ERROR_MESSAGE");
		}
		catch (SnapinVetoException sve)
		{
			// A SnapinVetoException is reported with the insufficient-rights message rather than
			// the generic one.
			sve.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_INSUF_RIGHTS_MESSAGE");
		}
		catch (AuthBrokerException abe)
		{
			abe.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_ERROR_MESSAGE");
		}
		
		// Also reached when no line matched origEventID, so null is returned then too.
		return null;
	}
	
	/**
	 * Appends a line built from newEvent to the schema attribute of the application whose
	 * NAuditAppID equals appId, both read as hex. Unlike editEvent, appId is already the
	 * application ID and is not shifted, and applications without NAuditAppID are skipped. Returns
	 * null on success and a localized message otherwise, including when no application matches.
	 */
	public static String newEvent(ResourceBundle res, PortalSession session, TaskContext context, String appId, String[] newEvent)
	{
		String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(session, context);
		
    	// As in getLoggingSchemaCache, an empty server DN counts as unconfigured.
    	if (schemaInfo == null || schemaInfo[0].equals(""))
    	{
    		schemaInfo = NAuditLscHandler.findLoggingServer(context);
    		
    		if (schemaInfo == null)
    		{
    			return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
    		}
    	}
    	
    	try
    	{	
    		long appIdValue = Long.parseLong(appId, 16);
    		
    		String version = NAuditLscHandler.getLSCVersion(session, context, appIdValue);
    		
    		String schemaEvent = "";
    		
    		if (version != null && version.equals(LSC_VER_1_0_2))
    		{
    			schemaEvent = newEvent[0] + "," + newEvent[1] + "," + newEvent[2] + "," + newEvent[3] + "," + newEvent[4] + ","
    			+ newEvent[5] + "," + newEvent[6] + "," + newEvent[7] + "," + newEvent[8] + "," + newEvent[9] + "," + newEvent[10] + "," 
    			+ newEvent[11] + "," + newEvent[12] + "," + newEvent[13] + "," + newEvent[14] + "," + newEvent[15] + "," + newEvent[16] + "," 
    			+ newEvent[17] + "," + newEvent[18];
    		}
    		else
    		{
    			// Same 13-value selection as in editEvent for the 1.0 layout.
    			schemaEvent = newEvent[0] + "," + newEvent[1] + "," + newEvent[5] + "," + newEvent[6] + ","
					+ newEvent[8] + "," + newEvent[9] + "," + newEvent[10] + "," + newEvent[11] + "," 
					+ newEvent[14] + "," + newEvent[15] + "," + newEvent[16] + "," + newEvent[17] + "," + newEvent[18];
    		}
    		
    		AuthenticationBroker broker = context.getAuthenticationBroker();
            ObjectEntry treeOE = (ObjectEntry)broker.getProtocolObject("AdminNamespace");
            AdminNamespace namespace = treeOE.getAdminNamespace();
			
            // Get the schema from the server
            ObjectEntry server = namespace.getObjectEntry(schemaInfo[0]);
    			
            ObjectAttribute appContainerAttribute = namespace.getAttribute(server, "NAuditAppContainers");
            
            if (appContainerAttribute == null)
            {
            	return res.getString("NAR_NO_APP_CONT_MESSAGE");
            }
            
            Enumeration appContainers = appContainerAttribute.getValueComponents();
            
            while (appContainers.hasMoreElements())
            {
            	String container = appContainers.nextElement().toString();
            	
            	ObjectEntry appContainerOE = namespace.getObjectEntry(container);
            	ObjectEntryEnumeration children = namespace.getChildren(appContainerOE);
            	
            	while (children.hasMoreElements())
            	{
            		ObjectEntry application = children.next();
            		
            		// Get the object details
            		NSObject obj = namespace.getDetails(application);
            		
            		ObjectAttribute schemaAttribute = obj.getAttribute("NAuditAppSchema" + schemaInfo[1]);                		
            		
            		ObjectAttribute appIdAttribute = obj.getAttribute("NAuditAppID");
            		
            		if (appIdAttribute != null)
            		{	            			            			
	            		String temp = appIdAttribute.getValueComponents().nextElement().toString();
	            		
	            		long tempAppId = Long.parseLong(temp, 16);
	            		
	            		if (appIdValue != tempAppId)
	            		{
	            			continue;
	            		}
            		}
            		else
            		{
            			continue;
            		}
            		
            		if (schemaAttribute == null)
            		{
            			// When the application has no values in this language yet, the attribute
            			// is created from its definition on the application entry and added to the
            			// object before the line is appended.
            			AttributeDefinition attrDef = namespace.getAttributeDefinition(application, "NAuditAppSchema" + schemaInfo[1]);
            			schemaAttribute = attrDef.createAttribute();
            			
            			// add the attribute
            			obj.addAttribute(schemaAttribute);
            		}
            		
        			// The new value is made with the syntax of the attribute's definition.
        			Syntax syntax = schemaAttribute.getAttributeDefinition().getSyntax();
        			
                	// create the new attribute to be added to the admin object
        			ValueComponent newEntry = syntax.createValueComponent(schemaEvent);
        			
        			// add the new component    
        			schemaAttribute.addComponent(newEntry);
        			
        			// update the object in the tree
        			namespace.update(obj);
        			
        			// Now that the event has been stored in the namespace, I can go ahead and put
					// the new schema in the cache
					Element schemaNode = NAuditLscHandler.createLoggingSchema(session, context, schemaInfo[0], schemaInfo[1]);
					setLoggingSchemaCache(session, context, schemaNode);
        			
        			// Returns after the first matching application, so only one copy of the line
        			// is added.
        			return null;
            	}
            }            
    	}
		catch (SPIException spie)
		{
			spie.printStackTrace();
			return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
		}
		catch (ComponentCreationException cce)
		{
			cce.printStackTrace();
			return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
		}
		catch (NamespaceException ne)
		{
			ne.printStackTrace();
			return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
		}
		catch (SnapinVetoException sve)
		{
			sve.printStackTrace();
			return res.getString("NAR_EDIT_EVENT_INSUF_RIGHTS_MESSAGE");
		}
		catch (AuthBrokerException abe)
		{
			abe.printStackTrace();
			return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
		}
		
		// Reached when no application matched appId.
		return res.getString("NAR_NEW_EVENT_ERROR_MESSAGE");
	}
	
	/**
	 * Deletes every stored line whose event ID is in eventList from every application with a
	 * schema attribute in the language, and reports failures through eMFrameUtils.setErrorMessage
	 * on the context instead of a return value.
	 */
	public static void removeEvents(ResourceBundle res, PortalSession session, TaskContext context, Vector eventList)
	{
		String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(session, context);
		
    	// As in getLoggingSchemaCache, an empty server DN counts as unconfigured.
    	if (schemaInfo == null || schemaInfo[0].equals(""))
    	{
    		schemaInfo = NAuditLscHandler.findLoggingServer(context);
    	}
    	
    	try
    	{	    		
    		AuthenticationBroker broker = context.getAuthenticationBroker();
            ObjectEntry treeOE = (ObjectEntry)broker.getProtocolObject("AdminNamespace");
            AdminNamespace namespace = treeOE.getAdminNamespace();
			
            // Get the schema from the server
            ObjectEntry server = namespace.getObjectEntry(schemaInfo[0]);
    			
            ObjectAttribute appContainerAttribute = namespace.getAttribute(server, "NAuditAppContainers");
            
            if (appContainerAttribute == null)
            {
            	return;
            }
            
            Enumeration appContainers = appContainerAttribute.getValueComponents();
            
            while (appContainers.hasMoreElements())
            {
            	String container = appContainers.nextElement().toString();
            	
            	ObjectEntry appContainerOE = namespace.getObjectEntry(container);
            	ObjectEntryEnumeration children = namespace.getChildren(appContainerOE);
            	
            	while (children.hasMoreElements())
            	{
            		ObjectEntry application = children.next();
            		
            		// Get the object details
            		NSObject obj = namespace.getDetails(application);
            		
            		// No NAuditAppID filter applies here; lines are matched only by their event
            		// ID.
            		ObjectAttribute schemaAttribute = obj.getAttribute("NAuditAppSchema" + schemaInfo[1]);                		
            		
            		if (schemaAttribute == null)
            		{
            			continue;
            		}
                            				
        			Enumeration lscFile = schemaAttribute.getValueComponents();
        			
        			// loop over each definition in the lsc
        			
        			ValueComponent line;
        			String lineString;
        			String eventId;
        			int index;
        			// Lines are collected first and removed after the enumeration ends, so
        			// removeComponent is not called while lscFile is still walking the same
        			// values.
        			Vector deleteComponents = new Vector();
        			
        			while (lscFile.hasMoreElements())
        			{
        				line = (ValueComponent) lscFile.nextElement();
        				
        				lineString = line.toString();
        				
        				index = lineString.indexOf(",");
        				
        				// A value without a comma has no event ID field and is never removed.
        				if (index == -1)
        				{
        					continue;
        				}
        				
        				// The event ID is the trimmed first field, compared by Vector.contains
        				// with equals, as written or upper-cased as the event list shows v1.0.2
        				// IDs. Leading zeros must match the entries in eventList exactly.
        				eventId = lineString.substring(0, index).trim();
        						
        				if (eventList.contains(eventId) || eventList.contains(eventId.toUpperCase()))
        				{
        					deleteComponents.add(line);
        				}
        			}
        			
        			// now loop over all the deleteComponents and delete them
        			for (int i = 0; i < deleteComponents.size(); i++)
        			{
        				// The object is updated for each application with a schema attribute, even
        				// when no line was removed.
        				schemaAttribute.removeComponent((ValueComponent)deleteComponents.get(i));
        			}
        			
        			// save the changes
        			namespace.update(obj);
            	}
            	
            	// Now that the event(s) has been stored in the namespace, I can go ahead and put
				// the new schema in the cache
				Element schemaNode = NAuditLscHandler.createLoggingSchema(session, context, schemaInfo[0], schemaInfo[1]);
				// The list is rebuilt and cached once per container, after all of that container's
				// applications have been updated.
				setLoggingSchemaCache(session, context, schemaNode);
            }            
    	}
		catch (SPIException spie)
		{
			spie.printStackTrace();
			// Errors are recorded on the context for display; the caller gets no other signal.
			eMFrameUtils.setErrorMessage(spie, context);
		}
		catch (SnapinVetoException sve)
		{
			sve.printStackTrace();
			eMFrameUtils.setErrorMessage(sve, context);
		}
		catch (AuthBrokerException abe)
		{
			abe.printStackTrace();
			eMFrameUtils.setErrorMessage(abe, context);
		}
	}

}
