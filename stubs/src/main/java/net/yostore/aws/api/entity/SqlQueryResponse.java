package net.yostore.aws.api.entity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the SDK's search answer: one page of entries and the total found. */
public class SqlQueryResponse extends ApiResponse {
    private int total;
    private final List<EntryInfo> entryList = new ArrayList<EntryInfo>();

    @Override
    public void read(Element root) {
        super.read(root);
        total = Integer.parseInt(text(root, "total", "0"));
        NodeList entries = root.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            entryList.add(new EntryInfo((Element) entries.item(i)));
        }
    }

    public int getTotal() {
        return total;
    }

    public List<EntryInfo> getEntryList() {
        return entryList;
    }
}
