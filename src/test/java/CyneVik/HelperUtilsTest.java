/*
 * Unit tests of the Utility helpers the adapter uses to read and write its files. They cover tag
 * lookup, lists of blocks, booleans with defaults, template placeholders and blocks, the file
 * write and read round trip, and the screen error log.
 */
package CyneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import AccuServerBase.Utility;

import java.io.File;

import org.junit.Test;

public class HelperUtilsTest {

    @Test
    public void getElementReadsPlainAndAttributeTags() {
        assertEquals("Shop", Utility.getElement("name", "<site><name>Shop</name></site>"));
        // Attributes on the opening tag are skipped. A missing tag reads as the empty string, and
        // a missing int tag reads as 0.
        assertEquals("Start", Utility.getElement("ITERATOR", "<ITERATOR id=\"1\">Start</ITERATOR>"));
        assertEquals("", Utility.getElement("path", "<site><name>Shop</name></site>"));
        assertEquals(12, Utility.getIntElement("High", "<High>12</High>"));
        assertEquals(0, Utility.getIntElement("Wide", "<High>12</High>"));
    }

    @Test
    public void getElementListReadsEveryBlock() {
        // Every block with the tag is returned, with or without attributes. An absent tag gives an
        // empty list rather than null.
        assertEquals("[a, b]", Utility.getElementList("Field", "<Field>a</Field><Other/><Field x=\"1\">b</Field>").toString());
        assertTrue(Utility.getElementList("Field", "<Other>a</Other>").isEmpty());
    }

    @Test
    public void getBooleanElementTakesOnAndDefault() {
        // Both on and TRUE count as true. The default applies only when the tag is missing, so off
        // still reads as false with a default of true.
        assertTrue(Utility.getBooleanElement("box", "<box>on</box>"));
        assertTrue(Utility.getBooleanElement("box", "<box>TRUE</box>"));
        assertFalse(Utility.getBooleanElement("box", "<box>off</box>", true));
        assertTrue(Utility.getBooleanElement("box", "<other/>", true));
        assertFalse(Utility.getBooleanElement("box", "<other/>"));
    }

    @Test
    public void templateTagsAndBlocks() {
        // Every placeholder is replaced, and only braces around the exact name match.
        assertEquals("x and x", Utility.replaceDataTag("{a} and {a}", "a", "x"));
        assertEquals("{b}", Utility.replaceDataTag("{b}", "a", "x"));
        assertEquals("inner", Utility.getBlock("Row", "{Row id=1}inner{/Row}"));
        assertTrue(Utility.getTemplatePath("ApQbConfigScreen").endsWith("/screens/ApQbConfigScreen.tmpl"));
    }

    @Test
    public void writeXmlThenGetXml() throws Exception {
        File file = new File("HelperUtilsTest.xml");
        // Non-ASCII text must read back unchanged, so writing and reading use the same encoding.
        Utility.writeXml(file.getPath(), "<a>é</a>");
        assertEquals("<a>é</a>", Utility.getXml(file.getPath()));
        file.delete();
        // A file that does not exist reads as the empty string rather than throwing.
        assertEquals("", Utility.getXml(file.getPath()));
    }

    @Test
    public void logScreenExceptionAppendsToScreenLog() {
        Utility.logScreenException(new Exception("template missing"));
        // The log entry holds the message followed by the stack trace, whose first frame is in
        // this test class.
        assertTrue(Utility.getXml("ApQbConfigScreen.log").contains("template missing\r\nCyneVik.HelperUtilsTest."));
    }
}
