package net.yostore.aws.api.entity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the AsusWebStorage SDK's answer (outside code that no registry serves): every
 * answer has a status, 0 on success; subclasses read their own fields from the XML root.
 */
public class ApiResponse {
    protected int status;

    public int getStatus() {
        return status;
    }

    public void read(Element root) {
        status = Integer.parseInt(text(root, "status", "-1").trim());
    }

    /** The text of the first element named tag below root, or def when there is none. */
    static String text(Element root, String tag, String def) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? def : nodes.item(0).getTextContent();
    }
}
