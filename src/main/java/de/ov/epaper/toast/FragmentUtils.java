package de.ov.epaper.toast;

import de.ov.epaper.R;

public class FragmentUtils {
    public static void replaceFragment(android.support.v4.app.g source, android.support.v4.app.g target) {
        android.support.v4.app.n ft = source.b().f().a();
        ft.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.a(android.R.id.tabcontent, target);
        ft.a(target.getClass().getSimpleName());
        ft.a();
    }

}
