// Stand-in host (not Atlassian code): reads the plug-in's atlassian-plugin.xml as Jira's plug-in system does.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginDescriptor {
    private final Element root;

    public PluginDescriptor(ClassLoader classLoader) throws Exception {
        try (InputStream in = classLoader.getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("no atlassian-plugin.xml on the class path");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    public String getKey() {
        return root.getAttribute("key");
    }

    public String getVersion() {
        return text(first(root, "plugin-info"), "version");
    }

    /** The top-level modules with this element name. */
    public List<Element> modules(String name) {
        return children(root, name);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    public static Element first(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String text(Element parent, String name) {
        Element child = parent == null ? null : first(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }
}
