package com.novell.naudit.server.monitor;

import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

/** Stats Property Page (monitors tab) to view the NAudit Server stats */
public class Stats extends DirPropertyBookPage {

    /** The resource bundle */
    ResourceBundle m_res = null;
    
    public void show(PropertyPageContext ppc) throws PageException {
        if (m_res == null) {
            m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", ppc.getLocale());
        }
        
        m_JSPDataObject = new Properties();
        
        NSObject nsObj = getDirPropertyBook().getNSObject();
        AdminNamespace adminNS = nsObj.getObjectEntry().getAdminNamespace();
        
        try {
            // get the objectEntry for the monitor object
            ObjectEntry monitorOE = SystemStats.getMonitorOE(ppc, nsObj, adminNS);
            if (monitorOE != null) {
                ObjectAttribute o = adminNS.getAttribute(monitorOE, "NAuditDriverStatus"); // i18n_chk_ignore
                if (o != null) {
                    // set up the translated strings for display
                    Hashtable translationTable = new Hashtable();
                    translationTable.put("events", m_res.getString("NAUDIT_STATS_EVENTS_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("received", m_res.getString("NAUDIT_STATS_RECEIEVED_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("persec", m_res.getString("NAUDIT_STATS_PERSEC_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("queued", m_res.getString("NAUDIT_STATS_QUEUED_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("stored", m_res.getString("NAUDIT_STATS_STORED_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("notified", m_res.getString("NAUDIT_STATS_NOTIFIED_DISPLAY")); // i18n_chk_ignore
                    
                    translationTable.put("monitors", m_res.getString("NAUDIT_STATS_MONITORS_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("counters", m_res.getString("NAUDIT_STATS_COUNTERS_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("connections", m_res.getString("NAUDIT_STATS_CONNECTIONS_DISPLAY")); // i18n_chk_ignore          
                    translationTable.put("drivers", m_res.getString("NAUDIT_STATS_DRIVERS_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("channels", m_res.getString("NAUDIT_STATS_CHANNELS_DISPLAY")); // i18n_chk_ignore
                    
                    translationTable.put("memory", m_res.getString("NAUDIT_STATS_MEMORY_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("allocated", m_res.getString("NAUDIT_STATS_ALLOCATED_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("blocks", m_res.getString("NAUDIT_STATS_BLOCKS_DISPLAY")); // i18n_chk_ignore
                    translationTable.put("allowed", m_res.getString("NAUDIT_STATS_ALLOWED_DISPLAY")); // i18n_chk_ignore
                    
                    translationTable.put("uptime", m_res.getString("NAUDIT_STATS_UPTIME_DISPLAY")); // i18n_chk_ignore
                    
                    
                    // get the monitor xml as a string
                    String xml = SystemStats.getMonitorXML(o.getValueComponents());

                    // translate the xml
                    String monitorStatsHTML = NAuditXmlHandler.processXSLT(xml, "MonitorStats.xsl", translationTable); // i18n_chk_ignore
            
                    // further process the xml
                    StringBuffer tempBuffer = new StringBuffer(monitorStatsHTML);
                    int tsStart = tempBuffer.indexOf("TS["); // i18n_chk_ignore
                    // for every TS tag (TS[]TS) in the translated xml, 
                    // convert the embedded seconds to a time string in the form "#d ##h ##m ##s"
                    while (tsStart != -1) {
                        // find end of current tag and extract the embedded secs to translate
                        int tsEnd = tempBuffer.indexOf("]TS", tsStart); // i18n_chk_ignore
                        String secsString = tempBuffer.substring(tsStart+3, tsEnd);
                        // translate the secs string and replace the tag with that time string
                        String timeString = transTimestamp(secsString);
                        tsEnd += 3;
                        tempBuffer.replace(tsStart, tsEnd, timeString);
                        // find any remaining TS tag
                        tsStart = tempBuffer.indexOf("TS[", tsEnd); // i18n_chk_ignore
                    }
                    
                    
                    // for every NUM_FORM tag (NUM_FORM[]NUM_FORM) in the translated xml, 
                    // convert the embedded number into the formatted string according to the viewer's locale
                    // A comma is typically used in the US ( <digit><digit><digit><comma><digit><digit><digit>...)
                    // A period is typically used in Germany ( <digit><digit><digit><period><digit><digit><digit>...)
                    // etc.                    
                    NumberFormat numFormat = NumberFormat.getInstance(ppc.getLocale());
                    tsStart = tempBuffer.indexOf("NUM_FORM["); // i18n_chk_ignore
                    while (tsStart != -1) {
                        // find end of current tag and extract the embedded number to format
                        int tsEnd = tempBuffer.indexOf("]NUM_FORM", tsStart); // i18n_chk_ignore
                        String numberToFormat = tempBuffer.substring(tsStart+9, tsEnd);
                        // format the number string and replace the tag with that formatted string
                        String formattedNumberString = formatNumber(numFormat, numberToFormat);
                        tempBuffer.replace(tsStart, tsEnd+9, formattedNumberString);
                        // find any remaining NUM_FORM tag after the inserted text
                        tsStart = tempBuffer.indexOf("NUM_FORM[", tsStart + formattedNumberString.length()); // i18n_chk_ignore
                    }

                    // put the results in the translation object
                    m_JSPDataObject.put("NAuditServerStats", tempBuffer.toString()); // i18n_chk_ignore
                }
                else {
                    m_JSPDataObject.put("NAuditServerStats", "<table width=\"100%\"><tr><td align=\"center\"> " + m_res.getString("NAUDIT_STATS_NO_STATS_AVAILABLE_MSG") + " </center></table>"); // i18n_chk_ignore
                }
            }
            else {
                m_JSPDataObject.put("NAuditServerStats", "<table width=\"100%\"><tr><td align=\"center\"> " + m_res.getString("NAUDIT_STATS_NO_STATS_AVAILABLE_MSG") + " </center></table>"); // i18n_chk_ignore
            }
        }
        catch (Exception e) {
            eMFrameUtils.setErrorMessage(e, ppc);
            return;
        }
        
        //This must be called at the end of the show() method
        super.show(ppc);
    }

    
     /**
     * Formats a number string to the proper representation based on locale.
     * @param numFormat a NumberFormat object for the current locale
     * @param numberToFormat the number string to format
     * @return the formatted number, or the input unchanged if it is not a number
     */
    private String formatNumber(NumberFormat numFormat,
                                String numberToFormat) {
        String formatedNumber = numberToFormat;
        try {
            long lvalue = Long.parseLong(numberToFormat);
            formatedNumber = numFormat.format(lvalue);
        } catch (Exception e) {

        }
        return formatedNumber;
    }  
    
    

    private String transTimestamp(String secs) {
        String dateStr = secs;
        try {
            long lvalue = Long.parseLong(secs);
            
            long days = lvalue/(24*60*60);
            lvalue -= days*24*60*60;
            long hours = lvalue/(60*60);
            lvalue -= hours*60*60;
            long min = lvalue/(60);
            lvalue -= min*60;
            
            String shours = String.valueOf(hours);
            if (hours < 10) {
                shours = "0" + shours; // i18n_chk_ignore
            }
            String smin = String.valueOf(min);
            if (min < 10) {
                smin = "0" + smin; // i18n_chk_ignore
            }
            String ssec = String.valueOf(lvalue);
            if (lvalue < 10) {
                ssec = "0" + ssec; // i18n_chk_ignore
            }
                         
            dateStr = new StringBuffer().append(days).append("d ") // i18n_chk_ignore
                    .append(shours).append("h ") // i18n_chk_ignore
                    .append(smin).append("m ") // i18n_chk_ignore
                    .append(ssec).append("s").toString(); // i18n_chk_ignore
        } catch (Exception e) {
        }
        return dateStr;
    }

}
