/*
 * Robolectric test that feeds a broken response body to the plain HTTP request and to the file
 * download request, and checks that neither reports a finished transfer or leaves a file.
 */
package com.gardatec.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** An answer of 1000 bytes whose connection drops after the first 100. */
    private static HttpResponse dropped() {
        InputStream body = new InputStream() {
            private int left = 100;

            @Override
            public int read() throws SocketException {
                // Because left is decremented first, reads 1 to 100 return x and the 101st throws,
                // so 100 of the 1000 declared bytes arrive.
                if (--left < 0) {
                    throw new SocketException("Connection reset");
                }
                return 'x';
            }
        };
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The entity declares 1000 bytes, more than the stream yields before it fails.
        response.setEntity(new InputStreamEntity(body, 1000));
        return response;
    }

    @Test
    public void aDroppedConnectionIsNoCompleteTransfer() {
        Bundle data = new Bundle();
        data.putInt("op_code", 2);
        new HttpPostRequest().readBody(data, dropped());
        // Seeding op_code with 2 lets the test see that the failed read leaves it unchanged
        // instead of writing a result code.
        assertEquals(2, data.getInt("op_code"));
        assertNull(data.getByteArray("data"));

        String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/";
        FileDownloadRequest download = new FileDownloadRequest();
        download.setTarget(dir, "logo.png");
        data = new Bundle();
        data.putInt("op_code", 2);
        download.readBody(data, dropped());
        assertEquals(2, data.getInt("op_code"));
        assertNull(data.getString("tfname"));
        // The download must not leave a partial logo.png behind in the cache directory.
        assertFalse(new File(dir, "logo.png").exists());
    }
}
