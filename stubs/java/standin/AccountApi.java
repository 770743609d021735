/*
 * Stand-in for the cloud server's account endpoints (part of CloudServer): it keeps the accounts
 * in the "accounts" table and answers as the app's login, join and find screens read the answers.
 */
package standin;

import java.util.Map;

public final class AccountApi {
    private AccountApi() {
    }

    static void register(final CloudServer s) {
        s.on("login", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> a = s.find("accounts", "email", f.get("email"));
                if (a == null) {
                    return CloudServer.err("2", "no such account");
                }
                if (!a.get("pass").equals(f.get("pass"))) {
                    return CloudServer.err("1", "wrong password");
                }
                a.put("device_id", CloudServer.nz(f.get("device_id")));
                a.put("reg_id", CloudServer.nz(f.get("reg_id")));
                a.put("push_type", CloudServer.nz(f.get("push_type")));
                s.save();
                String rcode = "".equals(CloudServer.nz(a.get("birth"))) ? "4" : "0";
                return CloudServer.json(CloudServer.obj("rcode", rcode, "data", CloudServer.obj(
                        "uid", a.get("id"), "name", a.get("name"), "pnum", a.get("pnum"),
                        "domain", CloudServer.nz(a.get("domain")), "is_hcn", CloudServer.nz(a.get("is_hcn")))));
            }
        });
    }

    /** An account as signup.php keeps it. */
    public static Map<String, String> addAccount(CloudServer s, String email, String pass, String name,
                                                 String pnum, String birth) {
        return s.insert("accounts", CloudServer.rec("email", email, "pass", pass, "name", name,
                "pnum", pnum, "birth", birth, "domain", "", "is_hcn", "2"));
    }
}
