package com.teltario.service.cloudstorage.homecloud.request;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One area that the user may attach to, from a ListAttableArea answer: the device's GUID, its
 * owner, the device manager that serves it, and the access code once it is attached.
 */
public class AttachableArea {
    private String mAttachableAreaId;
    private String mOwnerUserId;
    private String mDeviceManagerHost;
    private String mAccessCode;
    private String mAreaGuid;

    AttachableArea(Element area) {
        mAttachableAreaId = text(area, "id");
        mOwnerUserId = text(area, "owneruserid");
        mDeviceManagerHost = text(area, "devicemanagerhost");
        mAccessCode = text(area, "accesscode");
        mAreaGuid = text(area, "areaguid");
    }

    private static String text(Element area, String tag) {
        NodeList nodes = area.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public String getAttachableAreaId() {
        return mAttachableAreaId;
    }

    public String getOwnerUserId() {
        return mOwnerUserId;
    }

    public String getDeviceManagerHost() {
        return mDeviceManagerHost;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public String getAreaGuid() {
        return mAreaGuid;
    }
}
