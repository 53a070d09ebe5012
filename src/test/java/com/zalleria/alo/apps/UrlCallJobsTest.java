package com.zalleria.alo.apps;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UrlCallClickEvent;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28, own code: the code screen from the dial pad card, last four digits, reset, copy and share. */
@RunWith(RobolectricTestRunner.class)
public class UrlCallJobsTest {

    @BeforeClass
    public static void server() {
        CallJobsTest.server();
    }

    static String pref() {
        return AloApplicationPrefs.getPrefs().getString("user_info_url_call_number", "");
    }

    @Test
    public void ownCodeSetResetCopyShare() throws Exception {
        AloActivity alo = CallJobsTest.openApp();
        JSONObject me = CallJobsTest.appUser();
        // an empty input recalls the last code dialled
        AloApplicationPrefs.getPrefs().putString("url_latest_code", "5550001111");
        alo.findViewById(R.id.urlcall_shortcut_button).performClick();
        TestApp.await("dial pad", () -> alo.findViewById(R.id.dialpad_call) != null);
        alo.findViewById(R.id.dialpad_call).performClick();
        assertEquals("5550001111", ((TextView) alo.findViewById(R.id.directcallkey)).getText().toString());

        TestApp.await("own code read from the code host", () -> !pref().isEmpty());
        String code = CallJobsTest.codeOf(me);
        assertEquals(code, pref());

        // the card without a code opens the code screen (as its click does)
        RxEventFactory.get().post(new UrlCallClickEvent());
        TestApp.await("code screen", () -> alo.getSupportFragmentManager()
                .findFragmentById(R.id.settings_content_container) instanceof SettingProfileUrlCallFragment);
        alo.findViewById(R.id.url_call_code_edit).performClick();
        ((EditText) alo.findViewById(R.id.url_call_code_edit_text)).setText("4321");
        alo.findViewById(R.id.url_call_code_confirm).performClick();
        String changed = code.substring(0, 6) + "4321";
        TestApp.await("code changed", () -> pref().equals(changed));
        assertEquals(changed, CallJobsTest.codeOf(me));

        alo.findViewById(R.id.url_call_code_reset).performClick();
        TestApp.await("code reset", () -> !pref().equals(changed));
        assertEquals(CallJobsTest.codeOf(me), pref());

        alo.findViewById(R.id.url_call_link_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) alo.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.callcode.example/" + pref(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        alo.findViewById(R.id.url_call_share).performClick();
        Intent chooser = shadowOf(alo).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(pref()));
    }
}
