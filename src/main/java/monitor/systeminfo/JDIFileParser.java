package monitor.systeminfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JDIFileParser {

	/**
	 * Determines the JTAG instance id of the JDI node whose hierarchy path contains every element of a module path.
	 * @param jdiNodeList list of JDI XML file nodes to search in
	 * @param modulePath dot-separated hierarchy path of the module to search for
	 * @return instance id of the first matching node, <tt>-1</tt> is returned if no node was found
	 */
	public static int GetModuleJTAGInstanceID(NodeList jdiNodeList, String modulePath) {
		// Without a list or a non-empty path, the search is skipped and -1 is returned.
		if(jdiNodeList != null && modulePath != null && modulePath.length() > 0) {
			String[] modulePathArray = modulePath.split("\\.");
			for(int i = 0; i < jdiNodeList.getLength(); ++i) {
				Element nodeElement = (Element) jdiNodeList.item(i);
				final String hpath = nodeElement.getAttribute("hpath");
				final String instance_id = nodeElement.getAttribute("instance_id");
				
				boolean foundNode = true;
				for(int j = 0; j < modulePathArray.length; ++j) {
					// Delimiting with ':' and '|' stops a path element from matching as a prefix
					// of a longer name; the order of elements in hpath is not checked.
					if(!hpath.contains(":" + modulePathArray[j] + "|")) {
						// look for ":name|"
						foundNode = false;
						break;
					}
				}
				
				// A non-numeric instance_id throws NumberFormatException.
				if(foundNode) return Integer.parseInt(instance_id);
			}
		}
		
		return -1;
	}
}
