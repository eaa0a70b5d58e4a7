/*
 * Fragment with no overrides; its nested listener declares no methods.
 */
package it.mivivia.app.fragment;

import android.support.v4.app.Fragment;

public class AggiungiRubricaFragment extends Fragment {

    public interface OnFragmentInteractionListener {
    }
}
