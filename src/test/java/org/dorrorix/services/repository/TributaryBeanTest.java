/*
 * Tests how TributaryBean and BasicContactBean fill a message template's %Name% placeholders into
 * a text body and an HTML body. Each test sets templates, or none, and compares the bodies with
 * exact expected strings. The user's text carries "$", "\", "&" and "<" so the assertions show
 * that values are inserted literally and that only the HTML body escapes them.
 */
package org.dorrorix.services.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.tributary.Person;
import org.junit.Test;

public class TributaryBeanTest {

    /**
     * Resource URI of every request; the expected central-search link ends with it.
     */
    private static final EIURI RESOURCE = EIURI.create("http://node.example.org/i/ab-1");

    /**
     * Builds a fully configured bean whose only varying input is the description; the "&" in the
     * lab name checks HTML escaping.
     */
    private static TributaryBean bean(String description) {
        Person ann = new Person("Ann Lee", "ann@example.org", null, "Lee & Co Lab", "Example U", null);
        TributaryBean bean = new TributaryBean(ann, new TributaryRequestDetailInfo(RESOURCE,
                "Anti-GFP", description, "budget C:\\lab\\42", true, false), "Request");
        bean.setCentralSearchUrl("http://central.example.org/central/search");
        bean.setTributaryHostUrl("http://trib.example.org");
        bean.setConversationId("42");
        bean.setContentSiteUrl("http://site.example.org");
        bean.setMoreInfoPage("about.html");
        return bean;
    }

    /** Both bodies are built from the templates, also with "$" and "\" in the user's text. */
    @Test
    public void buildsTextAndHtmlMessageFromTemplates() {
        // "$500" and "<ok>" check literal insertion and HTML escaping of the user's own text.
        TributaryBean bean = bean("cost $500 <ok>");
        bean.setTextTemplate("To %ResourceLabel% from %RequestorName%: %RequestedResourceLink% "
                + "%ResponseLinkYes%\n%OptionalRequestorInfo%");
        bean.setHtmlTemplate("<img src=\"%imageHost%x.png\">%LabName% %RequestedResourceLink% "
                + "%ResponseLinkNo% %OptionalRequestorInfo%");

        // In the text body the yes link is just its label, and the optional info gives one "Label:
        // value" line each for lab, institution, description and additional information.
        assertEquals("To Anti-GFP from Ann Lee: Anti-GFP Yes\nLab Name: Lee & Co Lab\n"
                + "Institution: Example U\nBrief Description of Intended Use: cost $500 <ok>\n"
                + "Additional Information: budget C:\\lab\\42\n", bean.getTextMessage());

        String html = bean.getHtmlMessage(false);
        assertTrue(html, html.startsWith("<img src=\"https://central.example.org/tributary/images/x.png\">"
                + "Lee &amp; Co Lab <a href=\"http://central.example.org/central/search#inst/uri="
                + RESOURCE + "\">Anti-GFP</a> <a href=\"http://trib.example.org/app/conversations"
                + "?conversationId=42&answer=no\">No</a> "));
        assertTrue(html, html.contains("<strong> Brief Description of Intended Use:</strong> "
                + "cost $500 &lt;ok&gt;<br> <strong> Additional Information:</strong> budget C:\\lab\\42<br>"));
        // disabled links leave the bare labels
        assertTrue(bean.getHtmlMessage(true).contains("Lee &amp; Co Lab Anti-GFP No "));
    }

    @Test
    public void labNameWithDollarAndBackslashIsInsertedLiterally() {
        // The person has no institution, and the detail info takes only URI, label and
        // description.
        TributaryBean bean = new TributaryBean(new Person("Ann Lee", "ann@example.org", null, "Lab $1 \\ 2", null, null),
                new TributaryRequestDetailInfo(RESOURCE, "Anti-GFP", "d"), "Request");
        bean.setTextTemplate("%LabName%.");
        bean.setHtmlTemplate("<b>%LabName%</b>");
        assertEquals("Lab $1 \\ 2.", bean.getTextMessage());
        assertEquals("<b>Lab $1 \\ 2</b>", bean.getHtmlMessage(false));
    }

    @Test
    public void withoutTemplatesTheBodyIsTheDescriptionEscapedForHtml() {
        // No templates are set, so both bodies come from the description alone.
        TributaryBean bean = bean("a < b & $1");
        assertEquals("a < b & $1", bean.getTextMessage());
        assertEquals("a &lt; b &amp; $1", bean.getHtmlMessage(false));
    }

    @Test
    public void commonPlaceholdersAreFilledLiterallyAndMissingValuesGiveEmptyText() {
        // Email and resource label are null; the expected text shows each as an empty field
        // between the bars.
        BasicContactBean bean = new BasicContactBean(new Person("J$ \\Doe", null),
                new ContactRequestDetailInfo(RESOURCE, null, "d"), "Re: $1", null);
        bean.setTextTemplate("%RequestorName%|%RequestorEmail%|%ResourceLabel%|%ResourceURI%|%Subject%");
        assertEquals("J$ \\Doe||" + "|" + RESOURCE + "|Re: $1", bean.getTextMessage());
        // Nothing in this text needs HTML escaping, so the test expects the two bodies to match.
        assertEquals(bean.getTextMessage(), bean.getHtmlMessage(false));
    }
}
