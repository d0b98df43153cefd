/*
 * Empty fragment base class adding nothing to the platform Fragment.
 */
package com.pelsavan.wideovox.core;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
