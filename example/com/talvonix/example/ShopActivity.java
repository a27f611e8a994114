/*
 * Initialises the SDK with an app key and an organic source, then records an open event and a
 * view_item event with sku and price parameters, sets an email and flushes, the way an app's first
 * screen would.
 */
package com.talvonix.example;

import android.app.Activity;
import android.os.Bundle;

import com.talvonix.android.TalvoNix;

import java.util.HashMap;
import java.util.Map;

/** An app's first screen, as an app would write it. */
public class ShopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalvoNix.init(this, "demo-key", "Organic");

        TalvoNix.onEvent("app_open");
        Map<String, String> item = new HashMap<>();
        item.put("sku", "B-1024");
        item.put("price", "349");
        TalvoNix.onEvent("view_item", item);
        TalvoNix.setEmail(this, "reader@example.test");
        TalvoNix.flush();
    }
}
