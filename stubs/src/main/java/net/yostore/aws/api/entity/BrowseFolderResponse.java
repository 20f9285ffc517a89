package net.yostore.aws.api.entity;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the SDK's folder listing: one page of folders and files. */
public class BrowseFolderResponse extends ApiResponse {
    private long parent;
    private String rawfoldername;
    private int totalcount;
    private final List<B_FolderInfo> folderList = new ArrayList<B_FolderInfo>();
    private final List<B_FileInfo> fileList = new ArrayList<B_FileInfo>();

    @Override
    public void read(Element root) {
        super.read(root);
        parent = Long.parseLong(text(root, "parent", "0"));
        rawfoldername = text(root, "rawfoldername", null);
        totalcount = Integer.parseInt(text(root, "totalcount", "0"));
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if ("folder".equals(n.getNodeName())) {
                folderList.add(new B_FolderInfo((Element) n));
            } else if ("file".equals(n.getNodeName())) {
                fileList.add(new B_FileInfo((Element) n));
            }
        }
    }

    public long getParent() {
        return parent;
    }

    public String getRawfoldername() {
        return rawfoldername;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public List<B_FolderInfo> getFolderList() {
        return folderList;
    }

    public List<B_FileInfo> getFileList() {
        return fileList;
    }
}
