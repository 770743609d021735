/*
 * Stand-in for the cloud server's voice endpoint (part of CloudServer): set_voice_action.php takes
 * what the lock screen heard for a station (sid, uid, bcid, voice_text), keeps it in the
 * "voice_actions" table as a request for that station, and answers the sentence the phone speaks.
 */
package standin;

public final class SpeechApi {
    private SpeechApi() {
    }

    static void register(final CloudServer s) {
        s.on("set_voice_action", f -> {
            String text = CloudServer.nz(f.get("voice_text")).trim();
            if (text.isEmpty()) {
                return CloudServer.err("1", "no voice text");
            }
            s.insert("voice_actions", CloudServer.rec("sid", CloudServer.nz(f.get("sid")), "uid",
                    CloudServer.nz(f.get("uid")), "bcid", CloudServer.nz(f.get("bcid")), "voice_text", text));
            s.save();
            return CloudServer.json(CloudServer.obj("rcode", "0",
                    "data", CloudServer.obj("sentence", "'" + text + "' 요청을 전달했습니다.")));
        });
    }
}
