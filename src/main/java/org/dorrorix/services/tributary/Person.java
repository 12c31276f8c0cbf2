/*
 * Describes one conversation participant by name and email, plus optional details about the
 * requester: title, lab name, institution name and institution type. Every field is bound to XML
 * directly, and equality and hashing use all six, so two people with the same email but a
 * different title are not equal. The object has no setters, so values come only from a constructor
 * or from XML.
 */
package org.dorrorix.services.tributary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A participant of a conversation: name and email, and what a requester may tell about
 * themselves (title, lab, institution and its type).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Person implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field access binds all six fields; any of them may be null.
     */
    private String name;
    private String email;
    private String title;
    private String labName;
    private String institutionName;
    private String institutionType;

    /**
     * Leaves every field null; needed for XML unmarshalling.
     */
    public Person() {
    }

    /**
     * Enough for a provider contact; the four requester details stay null.
     */
    public Person(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public Person(String name, String email, String title, String labName,
            String institutionName, String institutionType) {
        // Delegates to the two-argument constructor for name and email, then sets the four
        // requester details.
        this(name, email);
        this.title = title;
        this.labName = labName;
        this.institutionName = institutionName;
        this.institutionType = institutionType;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getTitle() {
        return title;
    }

    public String getLabName() {
        return labName;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getInstitutionType() {
        return institutionType;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, nulls included, keeping the two
        // consistent.
        return java.util.Objects.hash(name, email, title, labName, institutionName,
                institutionType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Person o = (Person) obj;
        // Compares each of the six fields null-tolerantly; the exact-class check above means a
        // subclass instance never equals a plain Person.
        return java.util.Objects.equals(name, o.name) && java.util.Objects.equals(email, o.email)
                && java.util.Objects.equals(title, o.title)
                && java.util.Objects.equals(labName, o.labName)
                && java.util.Objects.equals(institutionName, o.institutionName)
                && java.util.Objects.equals(institutionType, o.institutionType);
    }

    @Override
    public String toString() {
        // Prints every field, email included, so a logged Person shows its contact details.
        return "Person [name=" + name + ", email=" + email + ", title=" + title + ", labName="
                + labName + ", institutionName=" + institutionName + ", institutionType="
                + institutionType + "]";
    }
}
