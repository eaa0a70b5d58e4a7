/*
 * An empty support-library Fragment that adds nothing to the base class.
 */
package it.mivivia.app.fragment;

import android.support.v4.app.Fragment;

public class UltimiAcquistiFragment extends Fragment {
}
