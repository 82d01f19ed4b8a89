// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): the SDK's own
// invisible screen that starts the other app with the note and takes its answer.
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class XhsShareActivity extends Activity {
    static final String EXTRA_SESSION = "com.xingin.xhssharesdk.SESSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult((Intent) getIntent().getParcelableExtra(Intent.EXTRA_INTENT), 1);
        }
    }

    /** RESULT_OK: the note was published; anything else: the user left without publishing. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        XhsShareSdk.answer(this, getIntent().getStringExtra(EXTRA_SESSION), resultCode == RESULT_OK);
        finish();
    }
}
