package com.ralranor.ui.widgets.instances;

import com.ralranor.ui.CustomWidget;

/**
 * The InstanceQuickStartWidget class is a UI widget used in the game.
 * It extends the CustomWidget class, which is a generic class representing a custom UI widget.
 * The visual content of this widget is defined by the `addInstanceQuickPanel()` method.
 */
public class InstanceQuickStartWidget extends CustomWidget {
	/**
	 * Unique identifier for this widget.
	 */
	public static final int ID = 145050;

	/**
	 * Constructor for the InstanceQuickStartWidget class.
	 *
	 * Passes the unique identifier for this widget to the parent CustomWidget class during instantiation.
	 */
	public InstanceQuickStartWidget() {
		// The public ID constant lets other code name this widget without building an instance.
		super(ID);
	}

	/**
	 * Initializes the widget.
	 * Adds the instance quick start panel to the widget at position (0, 0).
	 */
	@Override
	public void init() {
		// The quick panel is placed at the origin with no window frame, so its own size and layout
		// decide where it appears on screen.
		add(addInstanceQuickPanel(), 0, 0);
	}

	/**
	 * Returns the name of this widget.
	 *
	 * @return The string "Instance Quick Start", representing the name of this widget.
	 */
	@Override
	public String getName() {
		return "Instance Quick Start";
	}
}
