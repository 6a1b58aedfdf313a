/*
 * Stand-in for the GFI configuration service client gfinet.config.GFIConfiguration (the service
 * can't be had here): the documents of a workspace are the files of a folder that
 * gfi-configuration.xml names, <gfi-configuration><workspace name="..." dir="..."/></gfi-configuration>,
 * the folder relative to the xml file.
 */
package gfinet.config;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GFIConfiguration {

	private final Map<String, File> workspaces = new HashMap<String, File>();

	private GFIConfiguration() {
	}

	public static GFIConfiguration getInstance(URL configuration) throws Exception {
		File xml = new File(configuration.toURI());
		GFIConfiguration gfi = new GFIConfiguration();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("workspace");
		for (int i = 0; i < list.getLength(); i++) {
			Element ws = (Element) list.item(i);
			gfi.workspaces.put(ws.getAttribute("name"), new File(xml.getParentFile(), ws.getAttribute("dir")));
		}
		return gfi;
	}

	/** The document's URL; a document that is not there gives a URL that cannot be opened. */
	public URL[] getDocumentURL_WS(String workspace, String document) throws Exception {
		File dir = workspaces.get(workspace);
		if (dir == null) {
			throw new IllegalArgumentException("No workspace " + workspace);
		}
		return new URL[] { new File(dir, document).toURI().toURL() };
	}
}
