package org.dorrorix.search.logging;

/**
 * Base type for queued entries; fillInInsertCmd checks for the concrete subclass.
 */
public abstract class LogInfo {

  /**
   * The columns a logger bound for this entry, one element each, in the order they were added.
   */
  private final StringBuilder xml = new StringBuilder();

  /**
   * Every column is NOT NULL, so an absent value is stored as the text "null".
   */
  protected String checkForNull(String value) {
    return value == null ? "null" : value;
  }

  public void addXmlColumn(String name, String value) {
    String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
  }

  public void addXmlColumn(String name, long value) {
    addXmlColumn(name, Long.toString(value));
  }

  public String getXml() {
    return xml.toString();
  }
}
