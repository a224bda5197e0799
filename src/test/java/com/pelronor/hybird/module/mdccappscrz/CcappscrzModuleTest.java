/*
 * Checks CcappscrzModule's face flow. Setup calls findBase64 under callback "face" and requires it
 * to open VideoActivity for result. Each test then hands a result back to the page's activity, as
 * the phone would, and reads the module's answer.
 */
package com.pelronor.hybird.module.mdccappscrz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.pelronor.hybird.Page;

import hand.certification.yiwei.com.ewaymoudle.VideoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CcappscrzModuleTest {

    private Page page;
    private Intent opened;

    @Before
    public void findBase64OpensTheFaceScreen() {
        page = new Page();
        new CcappscrzModule(page.activity, page.webview).findBase64("", "face");
        opened = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aFaceAnswersItsBase64() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // Result code 111 with the bytes under "imagebyte" is the captured-face case.
        shadowOf(page.activity).receiveResult(opened, 111, new Intent().putExtra("imagebyte", image));
        JSONObject answer = new JSONObject(page.data("face"));
        assertEquals(200, answer.getInt("code"));
        // Decoding the answer's base64 must give back exactly the bytes the screen returned.
        assertArrayEquals(image, Base64.decode(answer.getString("base64"), Base64.DEFAULT));
    }

    @Test
    public void aCancelledScreenAnswers201() throws Exception {
        // A cancelled screen with no intent must still answer, with code 201.
        shadowOf(page.activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":201}", page.data("face"));
    }
}
