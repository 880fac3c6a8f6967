/*
 * Renders a page that lists the systems, applications and events reported by a monitor channel,
 * and applies edits posted from that page to the channel's directory attributes. show finds the
 * enabled monitor channel under the server's channel containers and joins its status XML with any
 * NAMonitor block from its arguments. It runs the result through a stylesheet and replaces the
 * marker tokens the stylesheet leaves, such as IP[...], APP[...] and EVENT[...], with readable
 * text. cache handles a posted action by rebuilding the NAMonitor XML in the channel's arguments
 * attribute, writing it back and then pausing briefly. Both paths get the channel from
 * getMonitorOE, which caches its DN in the context.
 */
package com.novell.naudit.server.monitor;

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
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PluginContext;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.naudit.util.Constants;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SystemStats extends DirPropertyBookPage {

  /**
   * Loaded on the first show and then reused, so messages stay in the locale of the first request
   * this instance served.
   */
  ResourceBundle m_res = null;
  /**
   * SEVERITY_TEXT and SEVERITY_ICONS are parallel arrays of eight entries each; transSeverity
   * indexes both with the severity value minus one.
   */
  private static String[] SEVERITY_TEXT = new String[] {"Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Info", "Debug"};
  private static String[] SEVERITY_ICONS = new String[] {"severity_emergency.gif", "severity_alert.gif", "severity_critical.gif", "severity_error.gif", "severity_warning.gif", "severity_notice.gif", "severity_info.gif", "severity_debug.gif"};

  /**
   * Fills the NAuditSystemStats entry of the page data. It holds the formatted table when the
   * monitor channel has a status attribute, and a centred nothing-to-display message when the
   * channel or that attribute is absent. Any exception becomes the page's error message, and the
   * method then returns without calling super.show.
   */
  public void show(PropertyPageContext context) throws PageException {
    if (m_res == null) {
      m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
    }

    // A new Properties object is made on every call, so no entry from an earlier request is
    // carried over.
    m_JSPDataObject = new Properties();
    NSObject nsObj = this.getDirPropertyBook().getNSObject();
    AdminNamespace base = nsObj.getObjectEntry().getAdminNamespace();
    context.getHttpServletRequest();

    try {
      // get the details of the server object
      ObjectEntry oe = base.getObjectEntry(nsObj.getObjectEntry().getFullName());
      nsObj = base.getDetails(oe);
      // Null when no enabled monitor channel is found; that case falls through to the outer else
      // branch.
      ObjectEntry logChannelOE = getMonitorOE(context, nsObj, base);

      if (logChannelOE != null) {
        ObjectAttribute objAttr = base.getAttribute(logChannelOE, "NAuditDriverStatus");
        if (objAttr != null) {
          // see if the attr is flat or not
          String monitorXml = getMonitorXML(objAttr.getValueComponents());

          // merge the contents of any NAMonitor in the Arguments into the status xml
          objAttr = base.getAttribute(logChannelOE, "NAuditDriverArguments");
          if (objAttr != null) {
            // Only the first value of the arguments attribute is read.
            String args = objAttr.getValueComponents().nextElement().toString();
            int index = args.indexOf("<NAMonitor");
            if (index != -1) {
              StringBuffer newXML = new StringBuffer(monitorXml);
              // The start index moves past the 11 characters of a bare <NAMonitor> tag, so the
              // copied text is what lies between the opening and closing tags. For args
              // "<NAMonitor><update/></NAMonitor>" that text is "<update/>", and it goes in just
              // before the status XML's closing tag. If either closing tag is missing, an index of
              // -1 makes substring or insert throw, and show reports the error.
              index += "<NAMonitor>".length();
              int endIndex = args.indexOf("</NAMonitor");
              int insertIndex = newXML.indexOf("</NAMonitor");

              newXML.insert(insertIndex, args.substring(index, endIndex));

              monitorXml = newXML.toString();
            }
          }

          String systemStats = getStatTable(nsObj, context, monitorXml);

          m_JSPDataObject.put("NAuditSystemStats", systemStats);
        } else {
          // Reached when the channel exists but has no status attribute.
          m_JSPDataObject.put("NAuditSystemStats", 
            "<table width=\"100%\"><tr><td align=\"center\">" + 
            m_res.getString("NAUDIT_MONITOR_SYSTME_NO_SYSTEM_TO_DISPLAY_TXT") +
            "</center></table>");
        }
      } else {
        m_JSPDataObject.put("NAuditSystemStats", 
          "<table width=\"100%\"><tr><td align=\"center\">" + 
          m_res.getString("NAUDIT_MONITOR_SYSTME_NO_SYSTEM_TO_DISPLAY_TXT") +
          "</center></table>");
      }
    } // try
    catch (Exception spie) {
      eMFrameUtils.setErrorMessage(spie, context);
      return;
    }

    super.show(context);
  }

  /**
   * Rebuilds the monitor XML from the attribute's values. If the first value starts with "<?xml",
   * it is a complete document and is returned at once, ignoring any other values. Otherwise each
   * value is a chunk: its first four characters give its position in hex, the character at index 4
   * is skipped, and the text starts at index 5. For "0001:<b/>", the text "<b/>" goes to slot 1.
   * An empty enumeration gives an empty string.
   */
  public static String getMonitorXML(Enumeration valueComponents) throws Exception {
    boolean monitorIsMultivalued = false;
    Vector xmlParts = new Vector();
    String part = null;

    while (valueComponents.hasMoreElements()) {
      part = valueComponents.nextElement().toString();

      if (!monitorIsMultivalued) {
        // see if this part starts with "<?xml"
        if (part.startsWith("<?xml")) {
          // this is flat, return part
          return part;
        } else {
          // this is multivalued, insert this part at its correct position...
          monitorIsMultivalued = true;
          // insertElementAt needs the position to be no greater than the number of chunks already
          // held. With distinct positions, this holds only when chunks arrive in ascending order
          // starting at 0. A chunk for slot 2 arriving while one chunk is held throws, and show
          // reports the error.
          String index = part.substring(0, 4);
          int i = Integer.parseInt(index, 16);
          xmlParts.insertElementAt(part.substring(5), i);            
        }
      } else {
        // this is multivalued, insert this part at its correct position...
        String index = part.substring(0, 4);
        int i = Integer.parseInt(index, 16);
        xmlParts.insertElementAt(part.substring(5), i);            
      }
    }
    
    // at this point we've gotten all parts and assume they're multivalued...build the buffer
    StringBuffer buff = new StringBuffer();
    // Chunks are joined in slot order with no separator.
    for (int i=0;i<xmlParts.size();i++) {
      part = (String)xmlParts.get(i);
      buff.append(part);
    }
    return buff.toString();
  }

  /*
   * returns the oe for the monitor channel (if one exists)
   */
  public static ObjectEntry getMonitorOE(PluginContext context, NSObject nsObj, 
    AdminNamespace base) throws Exception {
    // With no cached DN, every container DN in the server's NAuditChannelContainers is walked
    // child by child. The first child that is not disabled and whose driver name is lgdmon or
    // lgdmonitor is returned. Its DN is cached only on a match, so when none is found the walk
    // repeats on every call and null is returned. Once cached, the DN is looked up directly,
    // whatever nsObj is passed.
    ObjectEntry logChannelOE = null;

    // see if we've already used this page and looked up the monitor channel
    // if so, use the DN cached in the context
    String monitorDN = (String)context.getAttribute("naudit.monitorDN");

    // if this is the first time using this page for the accessed app
    // look for the monitor channel and cache its DN as an attribute
    // in the context
    if (monitorDN == null) {
      ObjectAttribute objAttr = nsObj.getAttribute("NAuditChannelContainers");
      if (objAttr != null) {
        ObjectEntry parentOE;
        ObjectEntry oeChild;
        ObjectEntryEnumeration children;
        Enumeration DNs = objAttr.getValueComponents(); 

        while (DNs.hasMoreElements()) {
          String DN = DNs.nextElement().toString();
          parentOE = base.getObjectEntry(DN);
          children = base.getChildren(parentOE);
          while (children.hasMoreElements()) {
            oeChild = children.next();

            // make sure this is an enabled driver channel (if disabled, continue)
            objAttr = base.getAttribute(oeChild, "NAuditDisabled");
            if (objAttr != null) {
              String disabled = objAttr.getValueComponents().nextElement().toString();
              // Only the exact value "1" disables a channel; any other value, or no attribute,
              // lets the child be checked further.
              if (disabled.equals("1")) {
                continue;
              }
            }

            // make sure this is a monitor driver channel
            objAttr = base.getAttribute(oeChild, "NAuditDriverName");
            if (objAttr != null) {
              String driverName = objAttr.getValueComponents().nextElement().toString();
              if (driverName.equals("lgdmon") || driverName.equals("lgdmonitor")) {
                logChannelOE = oeChild;
                monitorDN = oeChild.getFullName();
                context.setAttribute("naudit.monitorDN", monitorDN);
                return logChannelOE;
              }
            }
          }
        }
      }
    } else {
      logChannelOE = base.getObjectEntry(monitorDN);
    }

    return logChannelOE;
  }

  /**
   * Runs the monitor XML through SystemMonitor.xsl, then resolves the marker tokens in its output
   * with one pass per kind. Each pass finds a marker, takes the text up to the next "]", replaces
   * the whole marker with the converted text, and resumes after that text so it is never
   * rescanned. A marker without its closing bracket makes substring throw, which show reports as
   * the page error.
   */
  private String getStatTable(NSObject nsObj, PropertyPageContext context, String xml) {
    HttpServletRequest req = context.getHttpServletRequest();
    // Request values are escaped before going to the stylesheet. escapeHtml passes null through,
    // so the null checks below still apply.
    String eventID = escapeHtml(req.getParameter("eventID"));
    String appID = escapeHtml(req.getParameter("appID"));
    String client = escapeHtml(req.getParameter("client"));

    // build the stylesheet parameters
    Hashtable stylesheetParams = new Hashtable();
    // pendingReset is added whenever any one of eventID, appID or client is present and non-empty;
    // the three blocks put the same value.
    if ((eventID != null) && (eventID.length() > 0)) {
      stylesheetParams.put("eventID", eventID);
      stylesheetParams.put("pendingReset", m_res.getString("NAUDIT_MONITOR_SYSTEM_PENDING_RESET"));
    }
    if ((appID != null) && (appID.length() > 0)) {
      stylesheetParams.put("appID", appID);
      stylesheetParams.put("pendingReset", m_res.getString("NAUDIT_MONITOR_SYSTEM_PENDING_RESET"));
    }
    if ((client != null) && (client.length() > 0)) {
      stylesheetParams.put("client", client);
      stylesheetParams.put("pendingReset", m_res.getString("NAUDIT_MONITOR_SYSTEM_PENDING_RESET"));
    }

    String statTable = NAuditXmlHandler.processXSLT(xml, "SystemMonitor.xsl", stylesheetParams);
    StringBuffer sb = new StringBuffer(statTable);

    // swap the IP addresses with readable values
    int i = sb.indexOf("IP[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String IP = sb.substring(i+3, i2);
      // For IP[3232235777] the replacement text is 192.168.1.1.
      IP = transIPAddressLE(IP);
      sb.replace(i, i2+1, IP);

      i = sb.indexOf("IP[", i + IP.length());
    }

    // swap the application ids with names
    Hashtable[] instrNames = getInstrNames(nsObj);
    // Only the first map, from id to object name, is used here.
    Hashtable appnames = instrNames[0];  // 0 gets key value pairs of Instrumentation OE's

    i = sb.indexOf("APP[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String appID2 = sb.substring(i+4, i2);
      appID2 = transAppId(appnames, appID2);
      sb.replace(i, i2+1, appID2);

      i = sb.indexOf("APP[", i + appID2.length());
    }

    // swap the event id's with names
    Hashtable lsc = getSchemaMap(context);

    i = sb.indexOf("EVENT[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String eventID2 = sb.substring(i+6, i2);
      eventID2 = transEventId(lsc, eventID2);
      sb.replace(i, i2+1, eventID2);

      i = sb.indexOf("EVENT[", i + eventID2.length());
    }
    
    // swap the severity numbers with strings
    i = sb.indexOf("SEVERITY[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String severity = sb.substring(i+9, i2);
      String severityText = transSeverity(severity);
      sb.replace(i, i2+1, severityText);

      i = sb.indexOf("SEVERITY[", i + severityText.length());
    }

    // change the timestamp values to user readable dates
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, context.getLocale());
    i = sb.indexOf("TS[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String date = sb.substring(i+3, i2);
      date = transTimestamp(date, df);
      sb.replace(i, i2+1, date);

      i = sb.indexOf("TS[", i + date.length());
    }

    // format decimal values as hex
    i = sb.indexOf("DecToHex[");
    while (i != -1) {
      int i2 = sb.indexOf("]", i);
      String hex = sb.substring(i+9, i2);
      hex = transDecToHex(hex, 4);
      sb.replace(i, i2+1, hex);

      i = sb.indexOf("DecToHex[", i + hex.length());
    }

    // format the event counts into localized numbers
    NumberFormat nf = NumberFormat.getInstance(context.getLocale()); 
    i = sb.indexOf("NUM_FORM[");
    while (i != -1) {
      // Numbers are closed by "]NUM_FORM" rather than a bare "]", so the nine-character closing
      // marker is removed as well. "NUM_FORM[1234567]NUM_FORM" becomes "1,234,567" for a viewer
      // with an English locale.
      int i2 = sb.indexOf("]NUM_FORM", i);
      String num = sb.substring(i+9, i2);
      num = formatNumber(nf, num);
      sb.replace(i, i2+9, num);

      i = sb.indexOf("NUM_FORM[", i + num.length());
    }

    // send back the formatted html
    return sb.toString();
  }

  /**
   * Replaces the five characters that are special in HTML with entities and copies every other
   * character; null gives null. For a<b"c the result is a&lt;b&quot;c.
   */
  private static String escapeHtml(String in) {
    if (in == null) {
      return null;
    }
    StringBuffer out = new StringBuffer(in.length());
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Parses a decimal long and returns it as upper-case hex, left-padded with zeros to at least
   * length digits and prefixed with 0x. transDecToHex("10", 4) gives 0x000A. Input that does not
   * parse is returned unchanged.
   */
  private String transDecToHex(String in, int length) {
    String out = in;
    try {
      long temp = Long.parseLong(in);
      out = Long.toHexString(temp).toUpperCase();

      // pad with leading zeros
      for (int i=out.length();i<length;i++) {
        out = "0" + out;
      }

      out = "0x" + out;
    } catch (Exception e) {
      out = in;
    }
    return out;
  }

  /**
   * Builds two maps keyed by application id parsed from hexadecimal, reading the children of every
   * container DN in the server's NAuditAppContainers. Slot 0 maps to the child object's name. Slot
   * 1 maps to its NAuditAppName value when present, else to the object's name. A child whose id is
   * not valid hex is skipped by the inner catch. A failure anywhere else stops the walk, leaving
   * whatever was added so far.
   */
  private Hashtable[] getInstrNames(NSObject nsObj) {
    // map the instrumentation ids to their names
    AdminNamespace base = nsObj.getObjectEntry().getAdminNamespace();
    Hashtable[] retval = new Hashtable[2];

    Hashtable appnames = new Hashtable();
    Hashtable instnames = new Hashtable();

    try {
      ObjectEntry oe = base.getObjectEntry(nsObj.getObjectEntry().getFullName());
      base.getDetails(oe);

      ObjectAttribute objAttr = nsObj.getAttribute("NAuditAppContainers");
      if (objAttr != null) {
        ObjectEntry parentOE;
        ObjectEntry oeChild;
        ObjectEntryEnumeration children;
        Enumeration DNs = objAttr.getValueComponents(); 

        while (DNs.hasMoreElements()) {
          String DN = DNs.nextElement().toString();
          parentOE = base.getObjectEntry(DN);
          children = base.getChildren(parentOE);
          while (children.hasMoreElements()) {
            oeChild = children.next();

            // only applications with an id are mapped
            objAttr = base.getAttribute(oeChild, "NAuditAppID");
            if (objAttr != null) {
              String appID = objAttr.getValueComponents().nextElement().toString();
              try {
                objAttr = base.getAttribute(oeChild, "NAuditAppName");
                if (objAttr == null) {
                  // keys are the hex ids parsed into longs
                  instnames.put(Long.valueOf(appID, 16), oeChild.getName());
                } else {
                  instnames.put(Long.valueOf(appID, 16), objAttr.getValueComponents().nextElement().toString());
                }
                // For an NAuditAppID of "000A", both maps get key 10, which is the key transAppId
                // looks up for an APP[10] marker.
                appnames.put(Long.valueOf(appID, 16), oeChild.getName());
              } catch (Exception e) {}
            }
          }
        }
      }
    }
    catch (Exception spie) {
    }

    retval[0] = appnames;
    retval[1] = instnames;
    return retval;
  }

  /**
   * Splits a decimal long into four bytes, most significant first, and joins them with dots:
   * 3232235777 becomes 192.168.1.1. Only the low 32 bits appear, and text that does not parse is
   * returned as given.
   */
  private String transIPAddressLE(String IP) {
    try {
      long val = Long.parseLong(IP);

      IP = (new StringBuffer().append(Long.toString((val >>> 24) & 0xFF)).append(".").append(Long.toString((val >>> 16) & 0xFF))
          .append(".").append(Long.toString((val >>> 8) & 0xFF)).append(".").append(Long.toString(val >>> 0 & 0xFF)))
        .toString();
    }
    catch (Exception e) {}

    return IP;
  }

  /**
   * Looks the decimal id up in the id map. A match gives the application name; otherwise the id is
   * shown as four-digit hex, so an unknown 26 becomes 0x001A. A non-numeric id is returned
   * unchanged because the Long constructor throws first.
   */
  private String transAppId(Hashtable appnames, String appID) {
    String app = appID;
    try {
      String temp;
      if ((temp = (String)appnames.get(new Long(appID))) != null) {
        app = temp;
      } else {
        // translate to hex
        app = transDecToHex(appID, 4);
      }
    } catch (Exception e) {}

    return app;
  }

  /**
   * Works like transAppId against the schema map, but an empty description also falls back to hex,
   * padded to eight digits. For example, 655361 with no text in the schema becomes 0x000A0001.
   */
  private String transEventId(Hashtable lsc, String eventID) {
    String event = eventID;
    try {
      String temp;

      if ((temp = (String)lsc.get(new Long(eventID))) != null && temp.length() > 0) {
        event = temp;
      } else {
        // translate to hex
        event = transDecToHex(eventID, 8);
      }
    } catch (Exception e) {}

    return event;
  }

  /**
   * A numeric severity v inside the Constants range becomes an indented image tag whose file, alt
   * and title come from entry v-1 of the two arrays. Text that does not parse, a value outside the
   * range, or an index beyond the arrays keeps the raw text.
   */
  private String transSeverity(String sev) {
    String severity = sev;
    try {
      int severityInt = Integer.parseInt(sev);

      if ((severityInt >= Constants.LE_EMERGENCY) && (severityInt <= Constants.LE_DEBUG)) {
        severity = "&nbsp;&nbsp;&nbsp;&nbsp;<img src=\"/nps/portal/modules/naudit/images/" + SEVERITY_ICONS[severityInt-1] + "\" width=\"16\" height=\"16\" border=\"0\" alt=\"" + SEVERITY_TEXT[severityInt-1] + "\" title=\"" + SEVERITY_TEXT[severityInt-1] + "\" />";
      }
    } catch (Exception e) {}

    return severity;
  }

  private String transTimestamp(String ts, DateFormat df) {
    String date = ts;
    try {
      long temp = Long.parseLong(ts);
      // The value is seconds since the epoch; multiplying by 1000 gives the milliseconds Date
      // expects. It is formatted with the viewer's locale and the default time zone.
      Date d = new Date(temp*1000);
      date = df.format(d);
    } catch (Exception e) {}

    return date;
  }

  /**
   * Groups a decimal long with the locale's separators; non-numeric text is returned unchanged.
   */
  private String formatNumber(NumberFormat nf, String num) {
    String number = num;
    try {
      long temp = Long.parseLong(num);
      number = nf.format(temp);
    } catch (Exception e) {}

    return number;
  }

  /**
   * Builds a map from event id, parsed from hexadecimal, to its description. The logging schema
   * element comes from the session cache. When it is absent and schema info is available, it is
   * created from the first two schema info entries and stored in the cache for later calls. Every
   * Event element two levels below the schema list is added. Any exception is printed, and the map
   * built so far is returned.
   */
  private Hashtable getSchemaMap(PropertyPageContext context) {
    Hashtable schemaMap = new Hashtable();

    try
    {
      String[] schemaInfo = NAuditXmlHandler.getSchemaInfo(this.getDirPropertyBook().getSession(), context);
      Element schemaListElement = NAuditLscHandler.getLoggingSchemaCache(this.getDirPropertyBook().getSession(), context, true);

      if (schemaListElement == null && schemaInfo != null){
        schemaListElement = NAuditLscHandler.createLoggingSchema(this.getDirPropertyBook().getSession(), context, schemaInfo[0], schemaInfo[1]);
        if (schemaListElement != null){
          NAuditLscHandler.setLoggingSchemaCache(this.getDirPropertyBook().getSession(), context, schemaListElement);
        }
      }

      if (schemaListElement != null){
        schemaListElement.getAttribute("locale");
        NodeList schemaList = schemaListElement.getChildNodes();
        int listSize = schemaList.getLength();
        for(int lli = 0; lli < listSize; lli++){
          Node aSchema = schemaList.item(lli);
          if (aSchema instanceof Element){
            NodeList events = aSchema.getChildNodes();
            int schemaSize = events.getLength();
            for(int lli2 = 0; lli2 < schemaSize; lli2++){
              Node anEvent = events.item(lli2);
              if (anEvent instanceof Element && anEvent.getNodeName().equals("Event")){
                // keys are the hex event ids parsed into longs
                schemaMap.put(Long.valueOf(((Element)anEvent).getAttribute("eventID"), 16), ((Element)anEvent).getAttribute("description"));
              }
            }
          }
        }
      }
      return schemaMap;
    }
    catch(Exception e){
      e.printStackTrace();
    };
    return schemaMap;
  }

  /**
   * Handles a form post chosen by the monitorAction parameter, matched ignoring case: removeApp,
   * resetEvent, removeEvent, editDescription or removeSys. Each recognised action rewrites the
   * channel's NAuditDriverArguments and then waits briefly; an unknown or empty action does
   * nothing. Errors become the page error message instead of being thrown.
   */
  public void cache(PropertyPageContext context) throws PageException {
    // this method will handle any client post events
    try {
      NSObject nsObj = this.getDirPropertyBook().getNSObject();
      AdminNamespace base = nsObj.getObjectEntry().getAdminNamespace();
      ObjectEntry oe = base.getObjectEntry(nsObj.getObjectEntry().getFullName());
      nsObj = base.getDetails(oe);
      HttpServletRequest req = context.getHttpServletRequest();
      boolean wait = false;

      String action = req.getParameter("monitorAction");

      // find out what action we need to take
      ObjectEntry monitorOE = getMonitorOE(context, nsObj, base);
      if ((action != null) && !action.equals("")) {
        if (action.equalsIgnoreCase("removeApp")) {

          String[] apps = req.getParameterValues("app");
          String[] events = req.getParameterValues("event");
          req.getParameter("clientTrans");
          String clientIP = req.getParameter("client");
          String appID = req.getParameter("appID");

          // Without a monitor channel, or with no app values posted, the post is ignored and no
          // wait happens.
          if ((monitorOE == null) || (apps == null)) {
            return;
          }

          // update the monitor ldap attrib with xml
          this.createUpdateXML(nsObj, monitorOE, base, clientIP, appID, apps, events, null);
          wait = true;
        } else if (action.equalsIgnoreCase("resetEvent") || action.equalsIgnoreCase("removeEvent")) {
          // reset is the default directive, and only removeEvent changes it. Each posted event id
          // is written with this directive as its action attribute. If no event ids are posted,
          // createUpdateXML receives neither events nor apps and marks the client for removal.
          String directive = "reset";

          String[] events = req.getParameterValues("event");
          String clientIP = req.getParameter("client");
          String appID = req.getParameter("appID");

          if (monitorOE == null) {
            return;
          }

          if (action.equalsIgnoreCase("removeEvent")) {
            directive = "remove";
          }

          // update the monitor ldap attrib with xml
          this.createUpdateXML(nsObj, monitorOE, base, clientIP, appID, null, events, directive);
          wait = true;
        } else if (action.equalsIgnoreCase("editDescription")) {
          // This action reads client_ip and _description instead of client. The address is used as
          // given, without the dotted-to-long conversion that createUpdateXML applies.
          String clientIP = req.getParameter("client_ip");
          String clientDescription = req.getParameter("_description");

          this.editDescription(nsObj, monitorOE, base, clientIP, clientDescription);
          wait = true;
        } else if (action.equalsIgnoreCase("removeSys")) {
          // clientIDs may hold several addresses separated by semicolons. With neither apps nor
          // events, createUpdateXML marks each of those clients for removal.
          String clientIP = req.getParameter("clientIDs");

          if ((monitorOE == null) || (clientIP == null)) {
            return;
          }

          // update the monitor ldap attrib with xml
          this.createUpdateXML(nsObj, monitorOE, base, clientIP, null, null, null, null);
          wait = true;
        }
      }

      // wait briefly to give the ldap write some time to take effect;
      // the wait can be set through monitorWriteInterval in the channel configuration
      if (wait) {
        try {
          ObjectAttribute objAttr = base.getAttribute(monitorOE, "NAuditConfiguration");
          if (objAttr != null) {
            String config = objAttr.getValueComponents().nextElement().toString();
            // The number is read from everything after the key, so parsing succeeds only when
            // the key and its digits end the configuration value; anything else throws and the
            // wait is skipped.
            int index = config.indexOf("monitorWriteInterval=");
            if (index != -1) {
              // For a configuration of "a=1;monitorWriteInterval=20", the text read is "20", so
              // the pause is 20 ms.
              String interval = config.substring(index + "monitorWriteInterval=".length());
              int time = Integer.parseInt(interval);
              // Values above 30 are ignored, so this pause never exceeds 30 ms.
              if (time <= 30) {
                Thread.sleep(time);
              }
            }
          } else {
            // With no configuration attribute the pause is 15 ms; a configuration without the key
            // gives no pause.
            Thread.sleep(15);
          }
        } catch (Exception e) {}
      }

    } catch (Exception spie) {
      eMFrameUtils.setErrorMessage(spie,context);
    }
  }

  private String transIPStrToLong(String IP) {
    StringTokenizer tok = new StringTokenizer(IP, ".");
    int count = 0;
    long value = 0;
    while (tok.hasMoreTokens()) {
      switch (count) {
        case 0:
          value += (Long.parseLong(tok.nextToken())) << 24;
          count++;
          break;
        case 1:
          value += (Long.parseLong(tok.nextToken())) << 16;
          count++;
          break;
        case 2:
          value += (Long.parseLong(tok.nextToken())) << 8;
          count++;
          break;
        case 3:
          value += (Long.parseLong(tok.nextToken()));
          break;
      } // endswitch
    } // endwhile

    return (new Long(value)).toString();
  }

  /**
   * Sets the description of one client inside the NAMonitor XML in the channel's
   * NAuditDriverArguments, then writes the whole document back. An existing value is parsed with
   * external entities turned off. The client is matched by its ip attribute and appended under the
   * update element when missing. With no attribute, a new NAMonitor, update and client tree is
   * built. Exceptions are printed and rethrown to cache.
   */
  private void editDescription(NSObject nsObject, ObjectEntry oe, AdminNamespace base,
     String clientIP, String description) throws Exception {
    Document doc = null;
    Element docEle = null;
    Element update = null;
    Element client = null;
    Element description_node = null;

    try {
      // check to see if this xml already exists
      ObjectAttribute objAttr = base.getAttribute(oe, "NAuditDriverArguments");

      if (objAttr != null) {
        String naMonitor = objAttr.getValueComponents().nextElement().toString();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        doc = docBuilder.parse(new InputSource(new StringReader(naMonitor)));

        // Get the root element
        docEle = doc.getDocumentElement();
        // As in createUpdateXML, the root's first child is taken to be the update element.
        update = (Element)docEle.getFirstChild();

        // find or add the client element
        client = NAuditXmlHandler.getChildNodeByAttribute(update, "ip", clientIP);
        if (client == null) {
          client = doc.createElement("client");
          client.setAttribute("ip", clientIP);
          update.appendChild(client);
        }

        description_node = NAuditXmlHandler.getChildNode(client, "description");
      } else {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        doc = docBuilder.newDocument();

        docEle = doc.createElement("NAMonitor");
        update = doc.createElement("update");
        client = doc.createElement("client");
        client.setAttribute("ip", clientIP);
        doc.appendChild(docEle);
        docEle.appendChild(update);
        update.appendChild(client);
      }

      // replace the description element
      if (description_node != null) {
        // The old description is removed first, so the client keeps a single description element,
        // appended after its other children.
        client.removeChild(description_node);
      }

      description_node = doc.createElement("description");
      client.appendChild(description_node);

      // Wrapping the text in CDATA keeps characters such as < from being parsed as markup when the
      // XML is read back.
      CDATASection data = doc.createCDATASection(description);
      description_node.appendChild(data);

    //transform doc to string
      TransformerFactory tFactory = TransformerFactory.newInstance();
      // Created without a stylesheet, the transformer copies the DOM to text as it stands.
      Transformer transformer = tFactory.newTransformer();
      DOMSource source = new DOMSource(doc);
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      transformer.transform(source, result);

      String xmldocStr = sw.toString();
      sw.close();

      // now write the attribute back to eDirectory
      String[] attribName = {"NAuditDriverArguments"};
      String[] attribValues = {xmldocStr};
      // Fresh details of the channel are fetched, the new value is set on them, and base.update
      // commits the change.
      NSObject updateOE = base.getDetails(oe);
      attributeWriter(updateOE, attribName, attribValues);
      base.update(updateOE);
    } catch (Exception e) {
e.printStackTrace();
      throw e;
    }
  }

  /**
   * Adds one change to the NAMonitor XML in NAuditDriverArguments for each client in clientIPs, a
   * semicolon-separated list. For each client, the attribute is read, parsed or created, edited,
   * serialized and written back, so every entry costs one read and one write. The kind of change
   * depends on which arguments are non-null. Events with an appID add event elements carrying
   * action. Apps add instrumentation elements marked remove. Neither marks the client itself for
   * removal. Exceptions are printed and rethrown.
   */
  private void createUpdateXML(NSObject nsObject, ObjectEntry oe, AdminNamespace base,
     String clientIPs, String appID, String[] apps, String[] events, String action) throws Exception {
    Document doc = null;
    Element docEle = null;
    Element update = null;
    Element event = null;
    Element app = null;
    Element client = null;
    try {
      StringTokenizer tok = new StringTokenizer(clientIPs, ";");

      while (tok.hasMoreTokens()) {
        // clientIP might have the dotted form of 1.2.3.4 or the long value; dotted forms are converted to longs
        String clientIP = tok.nextToken();
        if (clientIP.indexOf(".") > 0) {
          clientIP = transIPStrToLong(clientIP);
        }

        // check to see if this xml already exists
        ObjectAttribute objAttr = base.getAttribute(oe, "NAuditDriverArguments");

        if (objAttr != null) {
          String naMonitor = objAttr.getValueComponents().nextElement().toString();

          DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
          doc = docBuilder.parse(new InputSource(new StringReader(naMonitor)));

          // Get the root element
          docEle = doc.getDocumentElement();
          // The root's first child is taken as the update element. A whitespace text node in front
          // of it makes the cast fail, which is reported as the page's error and leaves the
          // attribute unwritten.
          update = (Element)docEle.getFirstChild();

          // find or create the client element
          client = NAuditXmlHandler.getChildNodeByAttribute(update, "ip", clientIP);
          // A new client element is attached further down, by update.appendChild after the change
          // is built.
          if (client == null) {
            client = doc.createElement("client");
            client.setAttribute("ip", clientIP);
          }
        } else {
          DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
          DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
          doc = docBuilder.newDocument();

          docEle = doc.createElement("NAMonitor");
          update = doc.createElement("update");
          client = doc.createElement("client");
          client.setAttribute("ip", clientIP);
          doc.appendChild(docEle);
          docEle.appendChild(update);
        }

        // build the event element, etc.
        if ((events != null) && (appID != null)) {
          // Events go under the client's instrumentation element for appID, which is created when
          // absent. One event element is added per posted id, without checking whether that id is
          // already there.
          app = NAuditXmlHandler.getChildNodeByAttribute(client, "id", appID);

          if (app == null) {
            app = doc.createElement("instrumentation");
            app.setAttribute("id", appID);
            client.appendChild(app);
          }
          for (int i=0;i<events.length;i++) {
            event = doc.createElement("event");
            event.setAttribute("action", action);
            event.setAttribute("id", events[i]);
            app.appendChild(event);
          }
        } else if (apps != null) {
          // Each app id gets its own instrumentation element marked remove, added without
          // searching for an existing element with that id.
          for (int i=0;i<apps.length;i++) {
            app = doc.createElement("instrumentation");
            app.setAttribute("action", "remove");
            app.setAttribute("id", apps[i]);
            client.appendChild(app);
          }
        } else if ((events == null) && (apps == null)) {
          // this means that this is a client delete
          client.setAttribute("action", "remove");
        }

        // Appending an element already under update moves it to the end, so an existing client is
        // reordered last; a new client is attached here for the first time. If events are posted
        // without an appID and apps is null, none of the branches above runs, and only this append
        // happens.
        update.appendChild(client);

      //transform doc to string
      TransformerFactory tFactory = TransformerFactory.newInstance();
      Transformer transformer = tFactory.newTransformer();
      DOMSource source = new DOMSource(doc);
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      transformer.transform(source, result);

      String xmldocStr = sw.toString();
      sw.close();

      // now write the attribute back to eDirectory
      String[] attribName = {"NAuditDriverArguments"};
      String[] attribValues = {xmldocStr};
      // Fresh details of the channel are fetched for every write, the value is set on them, and
      // base.update commits it before the next client is processed.
      NSObject updateOE = base.getDetails(oe);
      attributeWriter(updateOE, attribName, attribValues);
      base.update(updateOE);
      }
    } catch (Exception e) {
e.printStackTrace();
      throw e;
    }

  }

  /**
   * Applies parallel arrays of attribute names and single string values to obj. A missing
   * attribute with a non-empty value is created using the syntax of its schema definition. An
   * existing attribute has its first value replaced. An existing attribute given an empty value is
   * deleted. A missing attribute with an empty value is left alone, and arrays of different
   * lengths change nothing. Both callers commit the object afterwards with base.update.
   */
  private static void attributeWriter(NSObject obj, String[] names, String[] values)
      throws NamespaceException,SPIException, SnapinVetoException,
      ComponentCreationException {
    ObjectAttribute attr;

    if (names.length == values.length) {
      ObjectEntry oe = obj.getObjectEntry();
      AdminNamespace base = oe.getObjectType().getAdminNamespace();
      AttributeDefinition attrDef;
      ValueComponent value;
      Syntax syntax;
      int size = names.length;
      for (int i=0;i<size;i++) {
        attr = obj.getAttribute(names[i]);

        if (attr == null && !values[i].equals("")) {
          attrDef = base.getAttributeDefinition(oe,names[i]);
          syntax = attrDef.getSyntax();
          value = syntax.createValueComponent(values[i]);
          attr = new ObjectAttribute(attrDef);
          attr.addComponent(value);
          obj.addAttribute(attr);
        } else if (attr != null && !values[i].equals("")) {
          syntax = attr.getAttributeDefinition().getSyntax();
          value = syntax.createValueComponent(values[i]);
          ValueComponent currentValue = (ValueComponent) attr.getValueComponents().nextElement();
          attr.replaceComponent(currentValue, value);
        } else if ((attr != null) && values[i].equals("")) {
          obj.deleteAttribute(names[i]);
        }
      }
    }
  }
}
