// Stand-in for the portal host's directory store: objects by dotted name, loaded from and saved to an XML file.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Objects are named like "LoggingServer.Services": the parent of "a.b" is "b", names without a dot
 * are children of the tree root (""). Each object has one class and string attributes with values
 * in the order written.
 */
public class Directory
{
	public static class Entry
	{
		public final String className;
		public final LinkedHashMap<String, List<String>> attributes = new LinkedHashMap<>();

		public Entry(String className)
		{
			this.className = className;
		}
	}

	public final LinkedHashMap<String, Entry> objects = new LinkedHashMap<>();

	public static String parentName(String name)
	{
		int dot = name.indexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static Directory load(File file) throws Exception
	{
		Directory directory = new Directory();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList objects = root.getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++)
		{
			Element object = (Element) objects.item(i);
			Entry entry = new Entry(object.getAttribute("class"));
			directory.objects.put(object.getAttribute("name"), entry);
			NodeList attributes = object.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++)
			{
				Element attribute = (Element) attributes.item(j);
				List<String> values = new ArrayList<>();
				entry.attributes.put(attribute.getAttribute("name"), values);
				NodeList valueNodes = attribute.getElementsByTagName("value");
				for (int k = 0; k < valueNodes.getLength(); k++)
					values.add(valueNodes.item(k).getTextContent());
			}
		}
		return directory;
	}

	public void save(File file) throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("directory");
		document.appendChild(root);
		for (String name : objects.keySet())
		{
			Entry entry = objects.get(name);
			Element object = document.createElement("object");
			object.setAttribute("name", name);
			object.setAttribute("class", entry.className);
			root.appendChild(object);
			for (String attributeName : entry.attributes.keySet())
			{
				Element attribute = document.createElement("attribute");
				attribute.setAttribute("name", attributeName);
				object.appendChild(attribute);
				for (String value : entry.attributes.get(attributeName))
				{
					Element valueElement = document.createElement("value");
					valueElement.setTextContent(value);
					attribute.appendChild(valueElement);
				}
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "1");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}
}
