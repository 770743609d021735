/*
 * Stand-in for the HTTP digest stack for Volley (com.gm.android.volley.HttpDigestStack): a HurlStack
 * that answers a 401 "WWW-Authenticate: Digest ..." challenge (RFC 2617: MD5 or MD5-sess, qop=auth or
 * no qop) with credentials from its DigestAuthenticator and sends the request once more with the
 * Authorization header. Any other response, or no credentials, is returned as it is.
 */
package com.gm.android.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDigestStack extends HurlStack {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final DigestAuthenticator mAuthenticator;
    private final UrlRewriter mUrlRewriter;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Supplies the user name and password for a digest challenge (prompt = the realm); null means
     * none, and the 401 is returned to Volley.
     */
    public static abstract class DigestAuthenticator {
        protected abstract PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr,
                int port, String protocol, String prompt, String scheme, URL url, Authenticator.RequestorType reqType);
    }

    public HttpDigestStack(DigestAuthenticator authenticator, UrlRewriter urlRewriter) {
        super(urlRewriter);
        mAuthenticator = authenticator;
        mUrlRewriter = urlRewriter;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpResponse response = super.executeRequest(request, additionalHeaders);
        if (response.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return response;
        }
        String challenge = null;
        for (Header h : response.getHeaders()) {
            if ("WWW-Authenticate".equalsIgnoreCase(h.getName()) && h.getValue().regionMatches(true, 0, "Digest ", 0, 7)) {
                challenge = h.getValue().substring(7);
            }
        }
        if (challenge == null) {
            return response;
        }
        URL url = new URL(mUrlRewriter == null ? request.getUrl() : mUrlRewriter.rewriteUrl(request.getUrl()));
        Map<String, String> c = new HashMap<String, String>();
        Matcher m = PARAM.matcher(challenge);
        while (m.find()) {
            c.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        String qop = c.get("qop");
        if (qop != null) {
            if (!Arrays.asList(qop.toLowerCase().split("\\s*,\\s*")).contains("auth")) {
                return response;    // only auth-int offered
            }
            qop = "auth";
        }
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        PasswordAuthentication pa = mAuthenticator.requestPasswordAuthentication(url.getHost(), address(url.getHost()),
                port, url.getProtocol(), c.get("realm"), "Digest", url, Authenticator.RequestorType.SERVER);
        if (pa == null) {
            return response;
        }
        InputStream body = response.getContent();
        if (body != null) {
            body.close();
        }

        String realm = c.containsKey("realm") ? c.get("realm") : "";
        String nonce = c.containsKey("nonce") ? c.get("nonce") : "";
        String algorithm = c.get("algorithm");
        String uri = url.getFile().isEmpty() ? "/" : url.getFile();
        String cnonce = Long.toHexString(mRandom.nextLong());
        String nc = "00000001";
        int method = request.getMethod();
        String methodName = method == Request.Method.DEPRECATED_GET_OR_POST
                ? (request.getPostBody() != null ? "POST" : "GET") : METHODS[method];

        String ha1 = md5(pa.getUserName() + ":" + realm + ":" + new String(pa.getPassword()));
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(methodName + ":" + uri);
        String digest = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

        StringBuilder auth = new StringBuilder("Digest username=\"").append(pa.getUserName())
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri)
                .append("\", response=\"").append(digest).append('"');
        if (algorithm != null) {
            auth.append(", algorithm=").append(algorithm);
        }
        if (c.get("opaque") != null) {
            auth.append(", opaque=\"").append(c.get("opaque")).append('"');
        }
        if (qop != null) {
            auth.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }

        Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
        headers.put("Authorization", auth.toString());
        return super.executeRequest(request, headers);
    }

    private static InetAddress address(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (IOException e) {
            return null;
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
