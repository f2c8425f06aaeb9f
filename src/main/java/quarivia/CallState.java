/*
 * Holds one call leg's identifiers and parties in public fields that callers set directly and read
 * through getters. A second CallState can be linked through remoteParty, and tests read the remote
 * session id from it.
 */
package quarivia;

/**
 * The state of one call leg: its SIP call id, the local and remote party, and the other leg of a
 * bridged or conference call (remoteParty, null when there is none).
 */
public class CallState {

    public PhoneEngine engine = null;
    public String callId = "";
    public CallState remoteParty = null;
    public String localAor = "";
    public String remoteAor = "";
    public String localDisplayName = "";
    public String remoteDisplayName = "";

    public CallState(PhoneEngine engine, String callId) {
        this.engine = engine;
        this.callId = callId;
    }

    public String getLocalAor() {
        return localAor;
    }

    public String getRemoteAor() {
        return remoteAor;
    }

    public String getLocalDisplayName() {
        return localDisplayName;
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }
}
