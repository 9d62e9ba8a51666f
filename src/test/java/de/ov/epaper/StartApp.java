package de.ov.epaper;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import de.ov.epaper.activities.MainActivity;

import org.junit.Test;

/**
 * The start (README): the host's part and no more. The API server replacement on 127.0.0.1, the
 * billing stand-in bound, MainActivity launched; once the issue list has answered, it prints what
 * the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity activity = launch();
        RecyclerView issues = activity.findViewById(R.id.recycler_view_ex);
        waitFor("the issue list", () -> issues.getAdapter().getItemCount() > 0 && issues.getChildCount() > 0);
        System.out.println("API server replacement: " + Application.API_URL);
        System.out.println("== screen: " + String.join(" | ", visibleTexts(activity.getWindow().getDecorView())));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            entries.append(i == 0 ? "" : " | ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("== drawer: " + entries);
        System.out.println("== tabs: " + ((android.support.v4.app.FragmentTabHost) activity.findViewById(R.id.content_frame)).getTabWidget().getTabCount());
        System.out.println("== issue rows: " + issues.getAdapter().getItemCount());
        for (int i = 0; i < issues.getAdapter().getItemCount(); i++) {
            int position = i;
            issues.scrollToPosition(position);
            waitFor("row " + position, () -> issues.findViewHolderForAdapterPosition(position) != null);
            System.out.println("   " + String.join(" | ", visibleTexts(issues.findViewHolderForAdapterPosition(position).itemView)));
        }
    }
}
