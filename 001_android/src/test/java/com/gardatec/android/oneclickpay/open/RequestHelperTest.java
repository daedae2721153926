/*
 * Checks how parseResponse turns a response bundle into JSON. A bundle with op_code 1 and a data
 * body is parsed, using the given trans seq for sealed text, while -1 reads the body as plain
 * JSON. Op code 4, a null bundle and an HTML login page instead yield error objects with their own
 * codes or messages.
 */
package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.gardatec.android.jni.Encrypt;
import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    /**
     * Builds a bundle in the shape parseResponse reads, with op_code 1 and the body as UTF-8 bytes
     * under data.
     */
    private static Bundle answer(String body) {
        Bundle data = new Bundle();
        data.putInt("op_code", 1);
        data.putByteArray("data", body.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test
    public void parsesEncryptedAnswersAndCatchesLoginPages() {
        String sealed = new Encrypt().a(7, "{\"retcode\":\"0\",\"retmsg\":\"ok\"}");
        // Text produced by a() with 7 and then parsed with trans seq 7 gives back the original
        // JSON.
        assertEquals("ok", RequestHelper.parseResponse(answer(sealed), 7).optString("retmsg"));
        // text sealed under another trans seq is not read: b() gives null, so no retry is made
        String sealedUnderZero = new Encrypt().a(0, "{\"retcode\":\"5\"}");
        assertNull(RequestHelper.parseResponse(answer(sealedUnderZero), 7));
        // With -1 the body is read as plain JSON, so retcode 5 comes through.
        assertEquals("5", RequestHelper.parseResponse(answer("{\"retcode\":\"5\"}"), -1).optString("retcode"));

        // A body that opens with an HTML tag maps to retcode -1 with the network message, not to a
        // parse failure.
        JSONObject login = RequestHelper.parseResponse(answer("<HTML><body>login</body></html>"), 7);
        assertEquals("-1", login.optString("retcode"));
        assertEquals("连接失败,请检查网络设置,可能是WiFi已连接但需要登录网页认证！", login.optString("retmsg"));

        Bundle interrupted = new Bundle();
        interrupted.putInt("op_code", 4);
        // op_code 4 with no data gives -2, and a null bundle gives the network error message.
        assertEquals("-2", RequestHelper.parseResponse(interrupted, 7).optString("retcode"));
        assertEquals("网络连接出错！", RequestHelper.parseResponse(null, 7).optString("retmsg"));
    }
}
