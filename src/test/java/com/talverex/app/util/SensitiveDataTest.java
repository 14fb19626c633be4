package com.talverex.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensitiveDataTest {
    @Test
    public void masksTokensAndCookieHeaders() {
        assertEquals("Authorization: <redacted>\nok",
                SensitiveData.redact("Authorization: Bearer abcdef123456\nok"));
        assertEquals("url?access_token=<redacted>&page=2",
                SensitiveData.redact("url?access_token=s3cr3tvalue&page=2"));
        assertEquals("key <redacted> used", SensitiveData.redact("key ghp_abcdefghijklmnopqrstuvwx used"));
        assertEquals("Cookie: <redacted>", SensitiveData.redact("Cookie: dsh_auth=abc123; theme=dark"));
        assertEquals("https://<redacted>@host/x", SensitiveData.redact("https://user:pw@host/x"));
        assertEquals("", SensitiveData.redact(null));
        assertEquals("tokens=5 cwd=/root", SensitiveData.redact("tokens=5 cwd=/root"));
    }

    @Test
    public void rangesMaskASecretCutByTheirEdge() {
        String text = "log\npassword=hunter22\nend";
        int cut = text.indexOf("hunter") + 3;
        assertArrayEquals(new String[]{"log\npassword=<redacted>", "<redacted>\nend"},
                SensitiveData.redactRanges(text, new int[]{0, cut, cut, text.length()}));
    }
}
