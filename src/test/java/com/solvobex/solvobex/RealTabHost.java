package com.solvobex.solvobex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Runs TabHost's own code: Robolectric's ShadowTabHost builds no tab views. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow for TabSpec, so its real methods run too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
