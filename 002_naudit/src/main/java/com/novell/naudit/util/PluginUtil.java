package com.novell.naudit.util;

import com.novell.emframe.dev.PluginContext;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.Version;
import com.novell.emframe.dev.config.UserConfig;
import com.novell.emframe.dev.eMFrameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helper routines for plugins that need to work with either iManager 2.5 or iManager 2.6.
 * 
 */
public class PluginUtil {

    /**
     * This function determines whether or not the version of iManager we're running on is version 2.5.   
     * @param ctx the iManager context
     * @return true if the version of iManager is 2.5
     */
    public static boolean isIManager25(TaskContext ctx) {
        Version v = eMFrameUtils.getVersion(ctx);
        if (v.getMajor() == 2 && v.getMinor() == 5)
            return true;
        
        return false;
    }

    /**
     * This function determines whether or not the version of iManager we're running on is version 2.6.   
     * @param ctx the iManager context
     * @return true if the version of iManager is 2.6
     */
    public static boolean isIManager26(TaskContext ctx) {
        Version v = eMFrameUtils.getVersion(ctx);
        if (v.getMajor() == 2 && v.getMinor() == 6)
            return true;
        
        return false;
    }
    
    /**
     * Get the UserConfig for a given user/object.   
     * This routine can be used by both 2.5 and 2.6 plugins and takes care of
     * version differences.
     * 
     * @param userID the ID of the user to get the UserConfig for
     * @param objDN the DN of the object to get the UserConfig for
     * @param ctx the iManager context
     * @return the UserConfig
     */
    public static UserConfig getUserConfig(String userID, String objDN, TaskContext ctx) {
        if (isIManager26(ctx)) return UserConfig.getUserConfig(userID, objDN, ctx);
        else return UserConfig.getUserConfig(userID, objDN, (PluginContext)ctx);
    }
    
    /**
     * Pack an array of String objects into a single String value.   
     * This routine can be used by both 2.5 and 2.6 plugins and takes care of
     * version differences.
     * 
     * @param str the array of String objects to pack
     * @param ctx the iManager context
     * @return the packed String
     */
    public static String pack(String[] str, TaskContext ctx) {
        if (isIManager26(ctx)) return eMFrameUtils.pack(str, ctx);
        else return eMFrameUtils.pack(str, (PluginContext)ctx);
    }
    
    /**
    * Unpacks an array of String objects in a single String value.   
    * This routine can be used by both 2.5 and 2.6 plugins and takes care of
     * version differences.
     * 
    * @param s the String containing the array of String objects to unpack
     * @param ctx the iManager context
    * @return the individual String elements
   */
    public static String[] unpack(String s, TaskContext ctx) {
        if (isIManager26(ctx)) return eMFrameUtils.unpack(s, ctx);
        else return eMFrameUtils.unpack(s, (PluginContext)ctx);
    }
    
    
    /**
     * Replaces every carriage return in the serialized XML document with a line feed
     * and parses the result again.
     * @param doc the XML Document to be converted
     * @return the XML Document produced by the conversion, or null on failure
     */
    public static Document convert13InDoc(Document doc) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            DOMSource source = new DOMSource(doc);
            ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(targetStream);
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            transformer.transform(source, result);

            byte[] ba = targetStream.toByteArray();
            byte[] copy = new byte[ba.length];
            int i, l=ba.length;
            for(i=0; i<l; i++) {
                if(ba[i] == 13) copy[i] = 10;
                else copy[i] = ba[i]; 
            }
            doc = docBuilder.parse(new ByteArrayInputStream(copy));
            
        } catch (Throwable t2) {
            t2.printStackTrace();
            doc = null;
        }
        
        return doc;
    }
}
