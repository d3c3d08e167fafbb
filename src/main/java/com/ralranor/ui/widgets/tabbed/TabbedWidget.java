package com.ralranor.ui.widgets.tabbed;

import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.ui.WidgetGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a generic tabbed widget.
 *
 * This class can be used to define tab-based UI widgets with multiple tabs
 * and display them in different positions, such as top, left, or dropdown
 * configurations.
 *
 * This is a standalone utility class and does not extend {@link com.ralranor.ui.CustomWidget}.
 * Tab contents are built as {@link com.ralranor.ui.WidgetGroup} instances and
 * passed into an instance of this class.
 *
 * Rendering and input handling of this widget is expected to be performed
 * externally.
 */
public class TabbedWidget {

	/**
	 * Represents the position of the tab selector relative to its content area.
	 */
	public enum TabPosition {
		/**
		 * Tabs are displayed horizontally along the top of the widget.
		 */
		TOP,

		/**
		 * Tabs are displayed vertically along the left side of the widget.
		 */
		LEFT,

		/**
		 * Tabs are selected via a dropdown/cycler control.
		 */
		DROPDOWN_CYCLER
	}

	/**
	 * Represents a single tab containing a name and its associated content.
	 */
	public static class Tab {
		private final String name;
		private final WidgetGroup content;

		/**
		 * Creates a new {@code Tab} instance with the specified name and content.
		 *
		 * @param name    the display name of the tab
		 * @param content the widget group defining the tab's contents
		 */
		public Tab(String name, WidgetGroup content) {
			this.name = name;
			this.content = content;
		}

		/**
		 * Returns the name of this tab.
		 *
		 * @return the tab name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the content of this tab.
		 *
		 * @return the tab content
		 */
		public WidgetGroup getContent() {
			return content;
		}
	}

	private final List<Tab> tabs = new ArrayList<>();
	private int selectedIndex = 0;
	private TabPosition tabPosition = TabPosition.TOP;
	private int tabWidth = 150;
	private int tabHeight = 34;
	private boolean themed;

	/**
	 * Adds a new tab to this widget.
	 * This does not verify body or header size restrictions.
	 *
	 * @param name    the tab name
	 * @param content the tab content
	 */
	public void addTab(String name, WidgetGroup content) {
		// Duplicate names are allowed, and null content is stored as given.
		tabs.add(new Tab(name, content));
	}

	/**
	 * Sets the selected tab index.
	 * Invalid indices are ignored (no state is changed).
	 *
	 * @param index the index of the tab to select
	 */
	public void setSelectedIndex(int index) {
		// Out-of-range values are dropped, so the selected index always points at an existing tab
		// once any tab has been added.
		if (index >= 0 && index < tabs.size()) {
			selectedIndex = index;
		}
	}

	/**
	 * Returns the currently selected tab.
	 *
	 * @return the selected {@link Tab}, or {@code null} if no tabs exist
	 */
	public Tab getSelectedTab() {
		// If tabs were added only through addTab, the index here is always in range.
		return tabs.isEmpty() ? null : tabs.get(selectedIndex);
	}

	/**
	 * Returns all tabs in this widget.
	 *
	 * @return the list of tabs
	 */
	public List<Tab> getTabs() {
		// This returns the live list, so code that removes tabs through it can leave selectedIndex
		// past the end.
		return tabs;
	}

	/**
	 * Returns the index of the currently selected tab.
	 *
	 * @return the selected index
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Sets the position of the tab selector.
	 *
	 * @param pos the {@link TabPosition} to use
	 */
	public void setTabPosition(TabPosition pos) {
		this.tabPosition = pos;
	}

	/**
	 * Returns the current tab position mode.
	 *
	 * @return the {@link TabPosition} currently configured
	 */
	public TabPosition getTabPosition() {
		return tabPosition;
	}

	/**
	 * Returns the width of tabs.
	 *
	 * @return the tab width in pixels
	 */
	public int getTabWidth() {
		return tabWidth;
	}

	/**
	 * Returns the height of tabs.
	 *
	 * @return the tab height in pixels
	 */
	public int getTabHeight() {
		return tabHeight;
	}

	/**
	 * Sets the base width of tabs.
	 *
	 * @param tabWidth the desired tab width
	 */
	public void setTabWidth(int tabWidth) {
		this.tabWidth = tabWidth;
	}

	/**
	 * Sets the base height of tabs.
	 *
	 * @param tabHeight the desired tab height
	 */
	public void setTabHeight(int tabHeight) {
		this.tabHeight = tabHeight;
	}

	/**
	 * Sets whether themed sprite based tabs should be used.
	 * This does not check if settings sprite exists or not.
	 *
	 * @param themed {@code true} to use themed tab rendering, {@code false} to use basic tab rendering
	 */
	public void setThemed(boolean themed) {
		this.themed = themed;
	}

	/**
	 * Determines whether tabs should actually render using the themed sprite path.
	 * <p>
	 * If settings sprite isn't available, this returns false even if {@link #setThemed(boolean)} enabled.
	 *
	 * @return {@code true} if themed rendering should be used, {@code false} otherwise
	 */
	public boolean isThemed() {
		// Both the flag and the settings sprites are needed; the flag alone never turns on themed
		// rendering.
		if (themed && SettingsAssets.available()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the effective width of left tabs (being offset by 9 when using basic tab rendering).
	 *
	 * @return width to use when rendering left tabs
	 */
	public int leftTabWidth() {
		// In basic mode the width gains 9 px, so a width of 150 becomes 159.
		return isThemed() ? tabWidth : tabWidth + 9;
	}

	/**
	 * Returns the effective height of left tabs (being offset by 1 when using basic tab rendering).
	 *
	 * @return height to use when rendering left tabs
	 */
	public int leftTabHeight() {
		// In basic mode the height loses 1 px, so a height of 34 becomes 33.
		return isThemed() ? tabHeight : tabHeight - 1;
	}

	/**
	 * Returns the vertical spacing between left tabs based on themed mode.
	 *
	 * @return the vertical step size for left tabs
	 */
	public int leftTabStep() {
		// With the defaults, basic mode gives 33 + 4 = 37 px between tabs and themed mode gives 34
		// + 3 = 37 px.
		return leftTabHeight() + (isThemed() ? 3 : 4);
	}
}
