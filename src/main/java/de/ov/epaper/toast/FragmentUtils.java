/*
 * Replaces the fragment in the tab content area of source's activity with target, with animation,
 * and pushes it on the back stack under target's class name. source must be attached to an
 * activity.
 */
package de.ov.epaper.toast;

import de.ov.epaper.R;

public class FragmentUtils {
    public static void replaceFragment(android.support.v4.app.Fragment source, android.support.v4.app.Fragment target) {
        android.support.v4.app.FragmentTransaction ft = source.getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(android.R.id.tabcontent, target);
        ft.addToBackStack(target.getClass().getSimpleName());
        ft.commit();
    }

}
