/*
 * Logs one line and prints the recording metadata that a local-role SiprecSession builds for a
 * filled call. It then closes the engine so that every queued line is written before exit.
 */
package quarivia;

/**
 * Shows both jobs: logging through the engine's LogWriter, and the SIPREC metadata of a recorded
 * call. Run as: java -cp target/classes quarivia.Example [logFile [localAor localName remoteAor remoteName]]
 */
public class Example {

    public static void main(String[] args) {
        PhoneEngine engine = new PhoneEngine(args.length > 0 ? args[0] : null);
        // The party arguments are used only when all five arguments are given; with two to four,
        // only the log file is taken and the default parties fill every field.
        boolean parties = args.length > 4;
        CallState call = new CallState(engine, "call-1");
        call.localAor = parties ? args[1] : "sip:alice@example.com";
        call.localDisplayName = parties ? args[2] : "Alice";
        call.remoteAor = parties ? args[3] : "sip:bob@example.com";
        call.remoteDisplayName = parties ? args[4] : "Bob";
        call.remoteParty = new CallState(engine, "call-2");
        engine.log(3, "Recording call " + call.callId + " between " + call.localAor + " and " + call.remoteAor);
        SiprecSession session = new SiprecSession(SiprecSession.ROLE_LOCAL, new CallState(engine, "recorder-1"));
        session.peerCall = call;
        System.out.println(session.buildXml());
        engine.close();
    }
}
