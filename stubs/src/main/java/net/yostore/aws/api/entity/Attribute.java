package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's entry attribute: times in seconds, as text. */
public class Attribute {
    private String creationtime;
    private String lastaccesstime;
    private String lastwritetime;

    static Attribute read(Element entry) {
        Attribute a = new Attribute();
        a.creationtime = ApiResponse.text(entry, "creationtime", null);
        a.lastaccesstime = ApiResponse.text(entry, "lastaccesstime", null);
        a.lastwritetime = ApiResponse.text(entry, "lastwritetime", null);
        return a;
    }

    public String getCreationtime() {
        return creationtime;
    }

    public String getLastaccesstime() {
        return lastaccesstime;
    }

    public String getLastwritetime() {
        return lastwritetime;
    }

    /** The three times as the elements of an attribute block. */
    public String toXml() {
        return "<creationtime>" + creationtime + "</creationtime><lastaccesstime>" + lastaccesstime
                + "</lastaccesstime><lastwritetime>" + lastwritetime + "</lastwritetime>";
    }
}
