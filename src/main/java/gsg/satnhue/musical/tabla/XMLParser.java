/*
 * Fetches a feed as text, parses it into a DOM and reads element text from it, and each step
 * prints its error and returns null on failure. The text from getXmlFromUrl is the input that
 * getDomElement expects.
 */
package gsg.satnhue.musical.tabla;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser
{
	public String getXmlFromUrl (String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			// The \A delimiter matches only the start of input, so next returns the whole stream;
			// an empty stream makes next throw, which gives null.
			String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return xml;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Document getDomElement (String xml)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getValue (Element item, String str)
	{
		// Searches all descendants, not only direct children, and takes the first match.
		NodeList n = item.getElementsByTagName(str);
		if (n.getLength() == 0)
		{
			return "";
		}
		return n.item(0).getTextContent();
	}
}
