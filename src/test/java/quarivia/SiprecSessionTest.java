/*
 * Tests the SIPREC metadata that SiprecSession builds. A local-role session must render its peer
 * call as parseable XML with ids, parties, random ids and one shared association time. Other roles
 * must give empty text and log an error, the mixed role takes its defaults from its own call, and
 * the timestamp must be UTC.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiprecSessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The local display name holds XML special characters, so parsing the output checks escaping;
     * remoteParty supplies the remote session id.
     */
    static CallState call(PhoneEngine engine) {
        CallState call = new CallState(engine, "call-1@host");
        call.localAor = "sip:alice@example.com";
        call.localDisplayName = "Alice & <Co>";
        call.remoteAor = "sip:bob@example.com";
        call.remoteDisplayName = "Bob";
        call.remoteParty = new CallState(engine, "conf-2@host");
        return call;
    }

    /**
     * Returns the text of the i-th element with this tag anywhere in the document; it throws if
     * there are fewer.
     */
    static String text(Document doc, String tag, int i) {
        return doc.getElementsByTagName(tag).item(i).getTextContent();
    }

    static String attr(Document doc, String tag, int i, String name) {
        return ((Element) doc.getElementsByTagName(tag).item(i)).getAttribute(name);
    }

    @Test
    public void localSessionRendersThePeerCall() throws Exception {
        PhoneEngine engine = new PhoneEngine(null);
        SiprecSession session = new SiprecSession(SiprecSession.ROLE_LOCAL, new CallState(engine, "rec"));
        session.peerCall = call(engine);
        String xml = session.buildXml();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // Both ids are expected as the call id, then ;remote= and then the remoteParty's call id.
        assertEquals("call-1@host;remote=conf-2@host", text(doc, "sipSessionID", 0));
        assertEquals("call-1@host;remote=conf-2@host", text(doc, "sipCallID", 0));
        assertEquals("sip:alice@example.com", attr(doc, "nameID", 0, "aor"));
        assertEquals("Alice & <Co>", text(doc, "name", 0));
        assertEquals("sip:bob@example.com", attr(doc, "nameID", 1, "aor"));
        assertEquals("Bob", text(doc, "name", 1));
        // Generated ids are expected as 32 lowercase hex characters, the form of a random UUID
        // without its hyphens.
        assertTrue(attr(doc, "session", 0, "session_id").matches("[0-9a-f]{32}"));
        assertTrue(attr(doc, "participant", 1, "participant_id").matches("[0-9a-f]{32}"));
        assertTrue(attr(doc, "stream", 1, "stream_id").matches("[0-9a-f]{32}"));
        NodeList times = doc.getElementsByTagName("associate-time");
        assertEquals(3, times.getLength());
        // All three association times must match, so a single time is expected for each document.
        assertEquals(text(doc, "associate-time", 0), text(doc, "associate-time", 1));
        assertEquals(text(doc, "associate-time", 0), text(doc, "associate-time", 2));
        // A second build must give identical text, so the random ids and the time must be kept
        // after the first build rather than drawn again.
        assertEquals(xml, session.buildXml());
        engine.close();
    }

    @Test
    public void otherRolesGetNoXmlAndAnError() throws Exception {
        File f = tmp.newFile();
        PhoneEngine engine = new PhoneEngine(f.getPath());
        SiprecSession session = new SiprecSession(SiprecSession.ROLE_REMOTE, call(engine));
        // The error reaches the file only after close drains the logger queue.
        assertEquals("", session.buildXml());
        engine.close();
        assertTrue(LogWriterTest.read(f).contains("ERROR, get xml not for src"));
    }

    @Test
    public void mixedReadsItsOwnCallAndSipSessionIdIsNeverEmpty() {
        PhoneEngine engine = new PhoneEngine(null);
        SiprecSession mixed = new SiprecSession(SiprecSession.ROLE_MIXED, call(engine));
        // For the mixed role, the ids come from the session's own call: its call id and its
        // remoteParty's call id.
        mixed.initDefaults();
        assertEquals("call-1@host", mixed.sipSessionId);
        assertEquals("conf-2@host", mixed.remoteSipSessionId);
        assertEquals("sip:bob@example.com", mixed.remoteAor);
        assertEquals("Alice & <Co>", mixed.displayName);
        SiprecSession alone = new SiprecSession(SiprecSession.ROLE_LOCAL, call(engine));
        alone.initDefaults();
        // A session id is expected even for a local role whose peerCall is unset.
        assertTrue(alone.sipSessionId.length() > 0);
        engine.close();
    }

    @Test
    public void timestampIsUtcWhateverTheDefaultZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone far ahead of UTC makes a local-time stamp differ from UTC by hours, far
            // beyond the one-minute tolerance below.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            String stamp = SiprecSession.currentTimestamp();
            assertTrue(stamp, stamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertTrue(stamp, Math.abs(utc.parse(stamp).getTime() - System.currentTimeMillis()) < 60000);
        } finally {
            // The default zone is global to the JVM, so it is restored for other tests.
            TimeZone.setDefault(zone);
        }
    }
}
