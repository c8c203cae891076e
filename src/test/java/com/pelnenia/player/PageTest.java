package com.pelnenia.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Starts the program as the start does and plays the page: posts calls and reads the answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Pictures.class})
public abstract class PageTest {
    final Start start = new Start();
    final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    Activity activity;

    Activity launch() {
        Start.Page.answers = answers::add;
        return activity = start.start();
    }

    @After
    public void close() {
        Start.Page.answers = answer -> { };
        if (start.main != null && !start.main.get().isDestroyed()) start.main.pause().stop().destroy();
        System.clearProperty("pelnenia.media");
        System.clearProperty("pelnenia.servers");
    }

    /** Runs the host until an answer matches, and returns it. */
    JSONObject await(Predicate<JSONObject> wanted) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; start.host(activity)) {
            for (JSONObject answer : answers) if (wanted.test(answer)) return answer;
        }
        throw new AssertionError("no answer came");
    }

    /** Posts a call as the page does and returns its answer. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = start.call(activity, plugin, method, new JSONObject(options));
        return await(answer -> id.equals(answer.optString("callbackId")) && !answer.optBoolean("save"));
    }

    JSONObject resolved(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    String rejected(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Subscribes to a plugin's events, as the page's addListener does. */
    void listen(String plugin, String event) throws Exception {
        start.call(activity, plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** The first event whose data matches. */
    JSONObject event(Predicate<JSONObject> wanted) {
        return await(answer -> answer.optBoolean("save") && wanted.test(answer.optJSONObject("data"))).optJSONObject("data");
    }

    /** Keeps the host running for a while. */
    void idle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) start.host(activity);
    }
}
