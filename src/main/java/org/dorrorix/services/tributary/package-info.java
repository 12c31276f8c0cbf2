/** Tributary conversations; their EIURIs are written to XML as plain URI strings. */
@XmlJavaTypeAdapter(value = EIURIXmlAdapter.class, type = EIURI.class)
package org.dorrorix.services.tributary;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.dorrorix.model.EIURI;
