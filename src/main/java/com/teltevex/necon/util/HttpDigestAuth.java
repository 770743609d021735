/*
 * Answers an HTTP 401 Digest challenge for an HttpURLConnection. tryAuth reads the response code
 * and, on 401, passes the connection to tryDigestAuthentication. That method parses the
 * WWW-Authenticate header into key/value pairs and builds an MD5 response from the user, realm,
 * password, method, path and challenge fields. It returns a new, unsent connection to the same URL
 * with an Authorization header, and the caller must make the request on that returned connection.
 * Any failure inside tryAuth is printed, and the connection passed in is returned.
 */
package com.teltevex.necon.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * HTTPURLConnection 사용시 DigestAuthentication 이 이루어 지지 않있을 경우 이쪽에서 처리한다.
 * <p/>
 * 1. 반드시 WWW-Authenticate 의 qop 에 auth 가 들어 가야 한다. 2. digest algorithm 은 MD5 이다. 3.
 * 기본 MD5 해쉬를 구한다.
 */
public class HttpDigestAuth {

    /**
     * Hex digits indexed by nibble value 0 to 15.
     */
    private static final String HEX_LOOKUP = "0123456789abcdef";
    /**
     * IOException subtype with a fixed message, used when a digest retry cannot be built.
     */
    public static class AuthenticationException extends IOException {
        private static final long serialVersionUID = 1L;

        public AuthenticationException() {
            super("Problems authenticating");
        }
    }

    /**
     * 401 에러가 나왔을 경우 digest 인증 을 시도해보고 연결이 안된 경우 null 로 리턴한다.
     */
    public HttpURLConnection tryAuth(HttpURLConnection c, String userName, String password)
            throws IOException {
        HttpURLConnection connection = c;
        try {
            // getResponseCode sends the request if it has not been sent yet.
            int rsp = c.getResponseCode();
            MLog.i("tryAuth response code : " + rsp);
            if (rsp == HttpURLConnection.HTTP_UNAUTHORIZED) {
                connection = tryDigestAuthentication(c, userName, password);
                if (connection == null) {
                    // This throw is caught just below, so callers get the original connection back
                    // instead of an exception.
                    throw new AuthenticationException();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * 401 에러가 났을때 디지스트 인증을 시도한다. 성공하면 HttpURLConnectionn 객체를 리턴 실패하면 null
     */
    public static HttpURLConnection tryDigestAuthentication(HttpURLConnection c, String userName,
                                                            String password) {
        String authLine = c.getHeaderField("WWW-Authenticate");
        // Only the Digest scheme is handled; a missing header or any other scheme gives null.
        if ((authLine == null) || (!authLine.startsWith("Digest "))) {
            return null;
        }
        String authChallenge = authLine.substring("Digest ".length());
        HashMap<String, String> kvps = splitAuthFields(authChallenge);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            return null;
        }

        // Missing fields become empty strings so they can still be joined into the hash input and
        // the header.
        String realm = kvps.get("realm");
        if (realm == null) {
            realm = "";
        }
        String nonce = kvps.get("nonce");
        if (nonce == null) {
            nonce = "";
        }
        // nc and cnonce are taken from the server's challenge, not generated here; when absent
        // they stay empty in both the hash and the header.
        String count = kvps.get("nc");
        if (count == null) {
            count = "";
        }
        String cnonce = kvps.get("cnonce");
        if (cnonce == null) {
            cnonce = "";
        }
        String qop = kvps.get("qop");
        if (qop == null) {
            qop = "";
        }

        // Hash for first section
        String h1 = null;
        try {
            md.reset();
            // First hash: MD5 of user:realm:password.
            String str = userName + ":" + realm + ":" + password;
            md.update(str.getBytes("ISO-8859-1"));
            h1 = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException usee) {
            return null;
        }

        // Now get hash for second section
        String h2 = null;
        try {
            md.reset();
            // Second hash: MD5 of method:path. getPath() leaves out any query string.
            String str = c.getRequestMethod() + ":" + c.getURL().getPath();
            md.update(str.getBytes("ISO-8859-1"));
            h2 = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException usee) {
            return null;
        }

        // Now get hash for final section
        String response = null;
        try {
            md.reset();
            // Final response: MD5 of h1:nonce:nc:cnonce:qop:h2. Empty fields still keep their
            // colons.
            String str = h1 + ":" + nonce + ":" + count + ":" + cnonce + ":" + qop + ":" + h2;
            md.update(str.getBytes("ISO-8859-1"));
            response = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException usee) {
            return null;
        }

        // Build auth header
        StringBuilder b = new StringBuilder(128);
        b.append("Digest ");
        b.append("username").append("=\"").append(userName).append("\", ");
        b.append("realm").append("=\"").append(realm).append("\", ");
        b.append("nonce").append("=\"").append(nonce).append("\", ");
        b.append("uri").append("=\"").append(c.getURL().getPath()).append("\", ");
        // qop and nc are written without quotes; all other values are quoted.
        b.append("qop").append('=').append(qop).append(", ");
        b.append("nc").append('=').append(count).append(", ");
        b.append("cnonce").append("=\"").append(cnonce).append("\", ");
        b.append("response").append("=\"").append(response).append("\"");

        // Retry with digest information.
        try {
            // Request headers cannot be added to a connection that has already been used, so a
            // fresh connection to the same URL carries the Authorization header.
            c = (HttpURLConnection) c.getURL().openConnection();
            c.addRequestProperty("Authorization", b.toString());
        } catch (IOException ioe) {
            return null;
        }
        return c;
    }

    /**
     * 스플릿 필드
     */
    private static HashMap<String, String> splitAuthFields(String s) {
        HashMap<String, String> fields = new HashMap<String, String>();
        // Splits on every comma; each piece is expected to be one name=value pair.
        for (String t : s.split(",")) {
            if (t == null) {
                continue;
            }
            // Only pieces with exactly one '=' are kept. For example, qop="auth" becomes qop
            // mapped to auth.
            String[] tt = t.split("=");
            if (tt.length == 2) {
                String name = tt[0].trim();
                // Quotes and tabs are stripped from the value, and spaces are trimmed from both
                // ends.
                String value = tt[1].replace("\"", "").replace("\t", "").trim();
                fields.put(name, value);
            }
        }
        return fields;
    }

    /**
     * 바이트 to hex
     */
    private static String bytesToHexString(byte[] bytes) {
        int x = bytes.length;
        StringBuilder buf = new StringBuilder(x * 2);
        for (int i = 0; i < x; ++i) {
            // Masking before the shift keeps negative bytes in range: byte 0xA7 gives 0xA0 >> 4 =
            // 10, which is 'a', and then 7, so the output is "a7".
            buf.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
            buf.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
        }
        return buf.toString();
    }
}
