package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The start: MainActivity's bridge answers a page call to each of the five plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class StartTest {
    final Start start = new Start();
    final Map<String, JSONObject> answers = new ConcurrentHashMap<>();

    /** Starts the program as the start does; media come from no folder unless set. */
    Activity launch() {
        Start.Page.answers = answer -> answers.put(answer.optString("callbackId"), answer);
        return start.start();
    }

    /** Posts a call and runs the host until its answer is there. */
    JSONObject call(Activity activity, String plugin, String method, JSONObject options) throws Exception {
        String id = start.call(activity, plugin, method, options);
        for (long end = System.currentTimeMillis() + 20000; !answers.containsKey(id)
                && System.currentTimeMillis() < end; ) {
            start.host(activity);
        }
        assertTrue(plugin + "." + method + " answered", answers.containsKey(id));
        return answers.get(id);
    }

    @Test
    public void startAnswersEveryPlugin() throws Exception {
        Activity activity = launch();
        JSONObject info = call(activity, "PelneniaDevice", "getInfo", new JSONObject());
        assertEquals("robolectric", info.getJSONObject("data").getString("model"));
        assertTrue(call(activity, "PelneniaLibrary", "status", new JSONObject()).getBoolean("success"));
        assertTrue(call(activity, "PelneniaMedia", "stop", new JSONObject()).getBoolean("success"));
        assertTrue(call(activity, "PelneniaVlc", "setAspect", new JSONObject()).getBoolean("success"));
        assertEquals("url is required",
                call(activity, "PelneniaNetwork", "browse", new JSONObject()).getJSONObject("error").getString("message"));
    }
}
