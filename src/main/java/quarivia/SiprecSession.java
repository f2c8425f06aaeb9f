/*
 * Holds the identifiers, addresses and names for one recording session and turns them into a
 * recording metadata XML document. A session is built for a role and a CallState; peerCall, when
 * set, supplies addresses and IDs for roles other than ROLE_MIXED. buildXml, which only ROLE_LOCAL
 * may use, first runs initDefaults to fill every empty field from the call, the peer call, fresh
 * random UUIDs or the current UTC time. It then writes a fixed template of placeholder tokens and
 * substitutes each one with the XML-escaped field value.
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class SiprecSession {

    /**
     * ROLE_MIXED takes call details from call itself; every other role takes them from peerCall,
     * and only ROLE_LOCAL also copies the peer's remote call ID and can produce XML.
     */
    public final static int ROLE_NONE = 0;
    public final static int ROLE_LOCAL = 1;
    public final static int ROLE_REMOTE = 2;
    public final static int ROLE_MIXED = 3;

    PhoneEngine engine = null;
    CallState call = null;
    int role = ROLE_NONE;
    /**
     * Source of call details for non-mixed roles; when null, those fields stay empty, except
     * sipSessionId, which falls back to a random UUID.
     */
    CallState peerCall = null;
    /**
     * An empty string marks a field as unset; initDefaults fills only empty fields, so values
     * assigned beforehand are kept.
     */
    String sessionId = "";
    String sipSessionId  = "";
    String remoteSipSessionId  = "";
    String participantId = "";
    String remoteParticipantId = "";
    String aor = "";
    String remoteAor = "";
    String displayName = "";
    String remoteDisplayName = "";
    String streamId = "";
    String remoteStreamId = "";
    String dateTime = "";


    /**
     * The engine is read from call, so call must be non-null for logging to work.
     */
    public SiprecSession(int role,CallState call) {
        try {
            this.role = role;
            this.call = call;
            this.engine=this.call.engine;
        } catch (Throwable t) {
            engine.logException("siprec ctor",t);
        }
    }

    void initDefaults() {
        try {
            // Generated IDs are random UUID strings passed through StringUtil.normalizeId.
            if (sessionId.length() < 1) {
                sessionId = StringUtil.normalizeId(UUID.randomUUID().toString());
            }
            if (sipSessionId.length() < 1 && role == ROLE_MIXED) {
                sipSessionId = call.callId;
            }
            if (sipSessionId.length() < 1 && role != ROLE_MIXED) {
                if (peerCall != null) {
                    sipSessionId = peerCall.callId;
                }
            }
            // Fallback when neither call nor peer supplied an ID; unlike the other generated IDs,
            // this raw UUID string is not normalized.
            if (sipSessionId.length() < 1) {
                sipSessionId = UUID.randomUUID().toString();
            }
            // Stays empty for ROLE_REMOTE, ROLE_NONE and a ROLE_LOCAL session without a peer;
            // buildXml then writes "remote=" with nothing after it.
            if (remoteSipSessionId.length() < 1 && role == ROLE_MIXED) {
                remoteSipSessionId = call.remoteParty.callId;
            }
            if (remoteSipSessionId.length() < 1 && role == ROLE_LOCAL) {
                if (peerCall != null) {
                    remoteSipSessionId = peerCall.remoteParty.callId;
                }
            }
            if (aor.length() < 1 && role == ROLE_MIXED) {
                aor = call.getLocalAor();
            }
            if (aor.length() < 1 && role != ROLE_MIXED) {
                if (peerCall != null) {
                    aor = peerCall.getLocalAor();
                }
            }
            if (remoteAor.length() < 1 && role == ROLE_MIXED) {
                remoteAor = call.getRemoteAor();
            }
            if (remoteAor.length() < 1 && role != ROLE_MIXED) {
                if (peerCall != null) {
                    remoteAor = peerCall.getRemoteAor();
                }
            }
            if (displayName.length() < 1 && role == ROLE_MIXED) {
                displayName = call.getLocalDisplayName();
            }
            if (displayName.length() < 1 && role != ROLE_MIXED) {
                if (peerCall != null) {
                    displayName = peerCall.getLocalDisplayName();
                }
            }
            if (remoteDisplayName.length() < 1 && role == ROLE_MIXED) {
                remoteDisplayName = call.getRemoteDisplayName();
            }
            if (remoteDisplayName.length() < 1 && role != ROLE_MIXED) {
                if (peerCall != null) {
                    remoteDisplayName = peerCall.getRemoteDisplayName();
                }
            }
            if (participantId.length() < 1) {
                participantId = StringUtil.normalizeId(UUID.randomUUID().toString());
            }
            if (remoteParticipantId.length() < 1) {
                remoteParticipantId = StringUtil.normalizeId(UUID.randomUUID().toString());
            }
            if (streamId.length() < 1) {
                streamId = StringUtil.normalizeId(UUID.randomUUID().toString());
            }
            if (remoteStreamId.length() < 1) {
                remoteStreamId = StringUtil.normalizeId(UUID.randomUUID().toString());
            }
            if (dateTime.length() < 1) {
                dateTime = SiprecSession.currentTimestamp();
            }
        } catch (Throwable t1) {
            // A null from any getter makes the next length() check throw; the error is logged and
            // every field after that point keeps its previous value.
            engine.logException("siprec Init",t1);
        }
    }

    /**
     * Replaces the five XML-special characters with entity references, so "A<B & C" becomes
     * "A&lt;B &amp; C"; null is returned unchanged.
     */
    private static String xmlEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String currentTimestamp() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // This produces UTC time with a 'Z' suffix, for example "2024-03-05T14:25:30Z". The
        // formatter takes the calendar's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns the metadata document, or an empty string for any role but ROLE_LOCAL or on any
     * error.
     */
    String buildXml() {
        String xml="";
        try {
            if (this.role != ROLE_LOCAL) {
                engine.log(3,"ERROR, get xml not for src");
                return xml;
            }
            // Fields are filled before the template is built, so repeated calls reuse the same IDs
            // and timestamp once they are set.
            initDefaults();
            // start doc
            xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

            // siprec
            xml += "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>";

            // datamode
            xml += "<datamode>complete</datamode>";

            // local session info
            xml += "<session session_id=\"PARAM_SESSIONID\">";
            // Both elements carry the same value; for example, sipSessionId "abc" with remote
            // "xyz" gives "abc;remote=xyz".
            xml += "<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>";
            xml += "<sipCallID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipCallID>";
            xml += "</session>";

            // local user info
            xml += "<participant participant_id=\"PARAM_PARTICIPANTID\">";
            xml += "<nameID aor=\"PARAM_AOR\">";
            xml += "<name>PARAM_DISPLAYNAME</name>";
            xml += "</nameID>";
            xml += "</participant>";

            // remote user info
            xml += "<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">";
            xml += "<nameID aor=\"PARAM_REMOTE_AOR\">";
            xml += "<name>PARAM_REMOTE_DISPLAYNAME</name>";
            xml += "</nameID>";
            xml += "</participant>";

            //stream 1
            xml += "<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">";
            xml += "<label>1</label>";
            xml += "</stream>";

            //stream 2
            xml += "<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">";
            xml += "<label>2</label>";
            xml += "</stream>";

            // session association
            xml += "<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">";
            xml += "<associate-time>PARAM_DATETIME</associate-time>";
            xml += "</sessionrecordingassoc>";

            // local participant association
            xml += "<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">";
            xml += "<associate-time>PARAM_DATETIME</associate-time>";
            xml += "</participantsessionassoc>";

            // remote participant association
            xml += "<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">";
            xml += "<associate-time>PARAM_DATETIME</associate-time>";
            xml += "</participantsessionassoc>";

            // local participant stream association
            xml += "<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">";
            xml += "<send>PARAM_STREAMID</send>";
            xml += "<recv>PARAM_REMOTE_STREAMID</recv>";
            xml += "</participantstreamassoc>";

            // remote participant stream association
            xml += "<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">";
            xml += "<send>PARAM_REMOTE_STREAMID</send>";
            xml += "<recv>PARAM_STREAMID</recv>";
            xml += "</participantstreamassoc>";

            xml += "</recording>";
            // Every value is escaped before insertion, so characters such as & or < in display
            // names do not break the markup. No token name contains another, which keeps each
            // substitution from touching a different token; new tokens must keep that rule.
            xml = engine.replace(xml, "PARAM_DATETIME", xmlEscape(dateTime));
            xml = engine.replace(xml, "PARAM_REMOTE_STREAMID", xmlEscape(remoteStreamId));
            xml = engine.replace(xml, "PARAM_STREAMID", xmlEscape(streamId));
            xml = engine.replace(xml, "PARAM_REMOTE_DISPLAYNAME", xmlEscape(remoteDisplayName));
            xml = engine.replace(xml, "PARAM_DISPLAYNAME", xmlEscape(displayName));
            xml = engine.replace(xml, "PARAM_REMOTE_PARTICIPANTID", xmlEscape(remoteParticipantId));
            xml = engine.replace(xml, "PARAM_PARTICIPANTID", xmlEscape(participantId));
            xml = engine.replace(xml, "PARAM_REMOTE_SIPSESSIONID", xmlEscape(remoteSipSessionId));
            xml = engine.replace(xml, "PARAM_SIPSESSIONID", xmlEscape(sipSessionId));
            xml = engine.replace(xml, "PARAM_SESSIONID", xmlEscape(sessionId));
            xml = engine.replace(xml, "PARAM_REMOTE_AOR", xmlEscape(remoteAor));
            xml = engine.replace(xml, "PARAM_AOR", xmlEscape(aor));
        } catch (Throwable t) {
            // A failure yields an empty string rather than a partial document.
            engine.logException("siprec GetXML",t);
            return "";
        }
        return xml;
    }

}
