package com.calvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The jobs the host starts: launch, shares, shortcut, serving, links, chooser, fullscreen, back. */
public class ActivityTest extends AppHarness {

    @Test
    public void launchLoadsThePageAndRegistersTheBridge() {
        assertEquals("https://app.example/index.html", shadowOf(activity.web).getLastLoadedUrl());
        assertSame(android, shadowOf(activity.web).getJavascriptInterface("Android"));
    }
}
