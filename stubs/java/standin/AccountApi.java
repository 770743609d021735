/*
 * Stand-in for the cloud server's account endpoints (part of CloudServer): it keeps the accounts
 * in the "accounts" table and answers as the app's login, join and find screens read the answers.
 * The phone network and the mail server it would use are its "sms" and "mail" tables (to, text).
 * get_country_code.php answers the country of the caller: system property necon.server.country
 * (default 82), as a server that places every caller of this machine in one country.
 * Also a stand-in for the identity-check (sign-in) service at <danalURL><host>/login_page.php:
 * GET gives a form (user_name, birth YYYYMMDD, phone); its POST gives a page whose script calls
 * TeleditApp.Result(s), s = AES256Cipher.AES_Encode("{user_code,user_name,birth}", key) with the
 * key the app encrypts with: the newest key that get_key.php handed out, else necon.encrypt.key.
 * user_code stands for the person: the same name and birth always give the same code.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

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
                // Korean accounts without a birth date re-authenticate (the age check of the privacy rules).
                String pcode = CloudServer.nz(a.get("pcode"));
                String rcode = "".equals(CloudServer.nz(a.get("birth"))) && (pcode.isEmpty() || pcode.equals("82")) ? "4" : "0";
                return CloudServer.json(CloudServer.obj("rcode", rcode, "data", CloudServer.obj(
                        "uid", a.get("id"), "name", a.get("name"), "pnum", a.get("pnum"),
                        "domain", CloudServer.nz(a.get("domain")), "is_hcn", CloudServer.nz(a.get("is_hcn")))));
            }
        });
        s.on("get_country_code", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                String pcode = System.getProperty("necon.server.country", "82");
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("pcode", pcode)));
            }
        });
        s.on("signup", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                String email = CloudServer.nz(f.get("email"));
                if (email.isEmpty() || CloudServer.nz(f.get("pass")).isEmpty()) {
                    return CloudServer.err("2", "email and pass are needed");
                }
                if (s.find("accounts", "email", email) != null) {
                    return CloudServer.err("1", "email exists");
                }
                String code = CloudServer.nz(f.get("user_code"));
                s.insert("accounts", CloudServer.rec("email", email, "pass", f.get("pass"),
                        "name", CloudServer.nz(f.get("name")), "pcode", CloudServer.nz(f.get("pcode")),
                        "pnum", digits(f.get("pnum")), "birth", CloudServer.nz(f.get("birth")), "domain", "",
                        "is_hcn", CloudServer.nz(f.get("is_hcn")).isEmpty() ? "2" : f.get("is_hcn"),
                        "user_code", "null".equals(code) ? "" : code, "device_id", CloudServer.nz(f.get("device_id")),
                        "reg_id", CloudServer.nz(f.get("reg_id"))));
                return CloudServer.ok();
            }
        });
        s.on("get_verify_num", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                String pnum = digits(f.get("pnum"));
                if (pnum.isEmpty()) {
                    return CloudServer.err("1", "no pnum");
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                s.insert("sms", CloudServer.rec("to", pnum, "text", "[NSOK] 인증번호 [" + code + "]"));
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("verify_num", code)));
            }
        });
        s.on("set_user_birth", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> a = s.find("accounts", "email", CloudServer.nz(f.get("email")));
                if (a == null || !CloudServer.nz(f.get("birth")).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return CloudServer.err("1", "no such account or bad birth");
                }
                a.put("birth", f.get("birth"));
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("get_user_id", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                String pnum = digits(f.get("pnum"));
                for (Map<String, String> a : s.findAll("accounts", "name", CloudServer.nz(f.get("name")))) {
                    if (pnum.isEmpty() || !pnum.equals(a.get("pnum"))) {
                        continue;
                    }
                    String code = CloudServer.nz(a.get("user_code"));
                    if (code.isEmpty()) {
                        return answerId(a.get("email"), "0");
                    }
                    // An account made with the identity check shows in full only to that person.
                    String email = code.equals(f.get("user_code")) ? a.get("email") : mask(a.get("email"));
                    return answerId(email, "1");
                }
                return CloudServer.err("1", "not found");
            }
        });
        s.on("get_danal_auth_user", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> a = s.find("accounts", "email", CloudServer.nz(f.get("email")));
                if (a == null) {
                    return CloudServer.err("1", "no such email");
                }
                return CloudServer.nz(a.get("user_code")).isEmpty() ? CloudServer.err("2", "no identity code") : CloudServer.ok();
            }
        });
        s.on("get_user_pass", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> a = s.find("accounts", "email", CloudServer.nz(f.get("email")));
                if (a == null) {
                    return CloudServer.err("1", "no such email");
                }
                // A new temporary password, mailed to the account's address.
                String pass = "t" + String.format("%07d", RANDOM.nextInt(10000000));
                a.put("pass", pass);
                s.save();
                s.insert("mail", CloudServer.rec("to", a.get("email"), "text", "Your temporary password: " + pass));
                return CloudServer.ok();
            }
        });
        s.on("change_user_pass_new", new CloudServer.Handler() {
            public String handle(Map<String, String> f) throws Exception {
                Map<String, String> a = s.find("accounts", "email", CloudServer.nz(f.get("email")));
                String code = a == null ? "" : CloudServer.nz(a.get("user_code"));
                if (code.isEmpty() || !code.equals(f.get("user_code")) || CloudServer.nz(f.get("cpass")).isEmpty()) {
                    return CloudServer.err("1", "not the account's person");
                }
                a.put("pass", URLDecoder.decode(f.get("cpass"), "UTF-8"));
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("login_page", new CloudServer.Handler() {
            public String handle(Map<String, String> f) throws Exception {
                String name = CloudServer.nz(f.get("user_name"));
                String birth = CloudServer.nz(f.get("birth"));
                if (name.isEmpty() || !birth.matches("\\d{8}")) {
                    return "<html><body><form method=\"post\" action=\"login_page.php\">"
                            + "<input name=\"user_name\"><input name=\"birth\" placeholder=\"YYYYMMDD\">"
                            + "<input name=\"phone\" type=\"tel\"><button type=\"submit\">OK</button></form></body></html>";
                }
                String person = CloudServer.json(CloudServer.obj("user_code", personCode(name, birth),
                        "user_name", name, "birth", birth));
                String result = CloudServer.encrypt(person, appKey(s));
                return "<html><body><script>TeleditApp.Result('" + result + "');</script></body></html>";
            }
        });
    }

    /** An account as signup.php keeps it. */
    public static Map<String, String> addAccount(CloudServer s, String email, String pass, String name,
                                                 String pnum, String birth) {
        s.remove("accounts", "email", email);
        return s.insert("accounts", CloudServer.rec("email", email, "pass", pass, "name", name,
                "pnum", pnum, "birth", birth, "domain", "", "is_hcn", "2"));
    }

    private static String answerId(String email, String isUserCode) {
        return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("email", email, "is_user_code", isUserCode)));
    }

    /** "kim@example.com" gives "ki****@example.com". */
    static String mask(String email) {
        int at = Math.max(email.indexOf('@'), 0);
        return email.substring(0, Math.min(2, at)) + "****" + email.substring(at);
    }

    static String digits(String s) {
        return CloudServer.nz(s).replaceAll("\\D", "");
    }

    /** The code the identity check gives this person. */
    public static String personCode(String name, String birth) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest((name + "|" + birth).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02X", h[i]));
        return sb.toString();
    }

    private static String appKey(CloudServer s) {
        List<Map<String, String>> keys = s.table("keys");
        synchronized (s) {
            if (!keys.isEmpty()) return keys.get(keys.size() - 1).get("key");
        }
        return System.getProperty("necon.encrypt.key", CloudServer.DEFAULT_KEY);
    }
}
