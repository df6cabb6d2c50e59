package com.talraro.talraro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run under Robolectric: its own shadow fakes the tabs and looks the tab bar up
 * through the activity, which fails before the view is attached (InSalaFragment builds its tabs then).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
