package com.talraro.talraro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The real TabHost.TabSpec, to go with RealTabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
