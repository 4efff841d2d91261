package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Stand-in for support-v13's FragmentTabHost, which no registry serves: a TabHost whose tabs
 * are framework fragments, shown one at a time in the container given to setup.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private final ArrayList<Tab> tabs = new ArrayList<Tab>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private Tab current;

	private static final class Tab {
		String tag;
		Class<?> fragmentClass;
		Bundle args;
		Fragment fragment;
	}

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		Tab tab = new Tab();
		tab.tag = tabSpec.getTag();
		tab.fragmentClass = fragmentClass;
		tab.args = args;
		tabs.add(tab);
		addTab(tabSpec);
	}

	/** Shows the current tab's fragment once the host is on screen. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onTabChanged(getCurrentTabTag());
	}

	@Override
	public void onTabChanged(String tag) {
		Tab next = null;
		for (Tab tab : tabs) {
			if (tab.tag.equals(tag)) {
				next = tab;
			}
		}
		if (next == null || next == current) {
			return;
		}
		FragmentTransaction transaction = manager.beginTransaction();
		if (current != null) {
			transaction.detach(current.fragment);
		}
		if (next.fragment == null) {
			next.fragment = Fragment.instantiate(context, next.fragmentClass.getName(), next.args);
			transaction.add(containerId, next.fragment, next.tag);
		} else {
			transaction.attach(next.fragment);
		}
		current = next;
		transaction.commit();
	}
}
