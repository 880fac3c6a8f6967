/*
 * Handles the reporting global-options page. The optionsAction request parameter picks one of
 * three actions: save the edited options, export the whole configuration as a downloadable temp
 * file, or import an uploaded configuration. Each action works through NAuditXmlHandler against
 * the session's configuration, and its results reach the page as jspDataObject entries. Except
 * after a successful export, which switches the stylesheet and returns early, the method then
 * reads the current options back and hands them to the page.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class reportingGlobalOptionsTask extends NAuditAbstractTask
{
    public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
    {

        String optionsAction = null;
        HttpServletRequest req = context.getHttpServletRequest();

        // An absent parameter is null and matches no branch, so the page only shows the current
        // options; matching ignores case.
        optionsAction = req.getParameter("optionsAction");

        //check for previous save request. If there is one process the request here.
        if (optionsAction != null && optionsAction.equalsIgnoreCase("edit"))
        {
            try {
                // The new Document only serves to create the Options element, and savedGlobal is
                // set only when addOptions returns true.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.newDocument();
                Element optionNode = document.createElement("Options");
                optionNode.setAttribute("resultLimit", req.getParameter("resultslimit"));
                optionNode.setAttribute("dateTimeFormat", req.getParameter("dateFormat"));
                if (NAuditXmlHandler.addOptions(task.getSession(), context, optionNode))
                    jspDataObject.put("savedGlobal", "success");
            }catch(ParserConfigurationException pce) {
                // A parser setup failure is only printed; savedGlobal stays unset and the options
                // are still loaded below.
                pce.printStackTrace();
            }
        }
        else if (optionsAction != null && optionsAction.equalsIgnoreCase("export"))
        {
            try {
                // A null configuration is not treated as a failure: a localized error text is
                // written into the file instead.
                String config = NAuditXmlHandler.getConfig(task.getSession(), context);

                // write the config to a file in the temp directory
                String file_name = "config-" + System.currentTimeMillis() + ".xml";
                
                // The temp folder under the web application home is created on demand; mkdir
                // creates only this last path level.
                File tempPathFile = new File(context.getWebappHome().getAbsolutePath() + "/temp/");
                if (!tempPathFile.exists())
                {
                	tempPathFile.mkdir();
                }

                // The millisecond timestamp in the name keeps successive exports apart unless two
                // fall in the same millisecond.
                File download = new File(tempPathFile, file_name);

                // The file is removed when the JVM exits, not after it has been downloaded.
                download.deleteOnExit();

                FileWriter fw = new FileWriter(download);
                try {
                    if (config != null) {
                    	fw.write(config.trim());
                    }
                    else {
                        fw.write(res.getString("NAR_ERROR_DOWNLOADING_FILE"));
                    }
                }
                finally {
                    // Closing in finally releases the writer even when write throws; that
                    // exception then reaches the outer catch.
                    fw.close();
                }

                // A Vector must already be cached under dev.DownloadableFiles; the registered
                // relative path matches the folder used above.
                Vector downloadableFiles = (Vector)context.getSessionCache().get("dev.DownloadableFiles");
                downloadableFiles.add("temp/" + file_name);

                jspDataObject.put("fileName", file_name);

                task.setModuleStylesheet("naudit/reportingConfigurationExport.jsp");
                
                return;
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
                // After the error is handed to the framework, execution falls through to loading
                // the options.
                eMFrameUtils.setErrorMessage(ioe, context);
            }
        }
        else if (optionsAction != null && optionsAction.equalsIgnoreCase("import"))
        {
            try
            {
                // The multipart body is parsed first; the code then reads the uploaded file's
                // temporary path from _config_file.tempFile.
                context.getBaseGadgetInstance().parseMultipartFormData(req, null);
                
                String filepath = req.getParameter("_config_file.tempFile");

                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath)));

                StringBuffer buffer = new StringBuffer();

                String line;
                // Each line is re-appended with '\n', so "a\r\nb" becomes "a\nb\n": line endings
                // are normalised and a final newline is added.
                while ((line = br.readLine()) != null)
                {
                    buffer.append(line).append('\n');
                }
                br.close();

                // The whole uploaded text goes to setConfig, and success is reported only if that
                // call does not throw.
                NAuditXmlHandler.setConfig(task.getSession(), context, buffer.toString());
                jspDataObject.put("savedGlobal", "success");
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
                eMFrameUtils.setErrorMessage(ioe, context);
            }
        }

        //start to build the default values for the global options pick boxes.
        String resultLimit = "150";
        // The defaults 150 and R apply when the transform returns null, has no semicolon, or
        // yields a blank field.
        String dateFormat = "R";

        //this command returns global option data from config.xml to the page
        String options = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportingGlobalOptions.xsl");
        if (options != null) {
            // The output is split at the first semicolon: " 200 ; M " gives 200 and M, ";" falls
            // back to both defaults, and any later semicolons stay in dateFormat.
            int index = options.indexOf(";");
            if (index != -1) {
                resultLimit = options.substring(0, index).trim();
                if (resultLimit.length() <= 0) {
                    resultLimit = "150";
                }

                index = index + 1;

                dateFormat = options.substring(index).trim();
                if (dateFormat.length() <= 0) {
                    dateFormat = "R";
                }
            }
        }

        //send setting values back to the browser.
        jspDataObject.put("resultLimit", resultLimit);
        jspDataObject.put("dateFormat", dateFormat);
    }
}
