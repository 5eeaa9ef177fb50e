package pl.soldanix.aplikacja;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Main screen of a logged-in agent: one tab for each of the task list, the reserved and done
 * tasks, the stats and the settings.
 */
public class TabStart extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "tasks", R.string.tab_tasks, TasksActivity.class);
		addTab(tabHost, "tasks_book", R.string.tab_tasks_book, TasksBookActivity.class);
		addTab(tabHost, "stats", R.string.tab_stats, StatsActivity.class);
		addTab(tabHost, "config", R.string.tab_config, ConfigActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, activity)));
	}
}
