package org.dorrorix.services.tributary;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.dorrorix.model.EIURI;

/**
 * Writes an EIURI as its URI string in conversation XML (EIURI itself has no JAXB mapping).
 */
public class EIURIXmlAdapter extends XmlAdapter<String, EIURI> {

    @Override
    public EIURI unmarshal(String uri) {
        // Null passes through in both directions without calling EIURI.create.
        return uri == null ? null : EIURI.create(uri);
    }

    @Override
    public String marshal(EIURI uri) {
        return uri == null ? null : uri.toString();
    }
}
