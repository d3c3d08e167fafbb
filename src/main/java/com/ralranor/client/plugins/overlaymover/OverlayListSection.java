/*
 * Builds a vertical Swing panel with a short intro and one row per overlay counted by
 * OverlayLayout, each row holding the overlay's name, a state line, a Hide/Show button and an
 * on/off switch. The button and switch write the player's choice through OverlayLayout, then call
 * refresh. refresh reads the saved folded and disabled flags back and brings every row's text,
 * button label and switch into line with them. A Swing timer repeats refresh every 500 ms until
 * dispose stops it, so changes made elsewhere also show up here.
 */
package com.ralranor.client.plugins.overlaymover;

import com.ralranor.client.OverlayLayout;
import com.ralranor.client.api.ui.Components;
import com.ralranor.client.api.ui.CustomSettingsSection;
import com.ralranor.client.api.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The overlays section of the plugins panel: one row per overlay with a Hide button and
 * an on/off switch.
 */
final class OverlayListSection implements CustomSettingsSection.Section {

	private final JPanel root = new JPanel() {

		@Override
		public Dimension getMaximumSize() {
			// Caps the height at the preferred height so the vertical BoxLayout of the enclosing
			// panel cannot stretch this panel taller, while it can still grow sideways.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	};

	private final Components.TextBlock[] states;
	private final Components.FlatButton[] hides;
	private final Components.ToggleSwitch[] switches;

	/**
	 * javax.swing.Timer fires on the event dispatch thread, so refresh touches the components on
	 * the thread Swing expects; it is started at the end of the constructor.
	 */
	private final javax.swing.Timer timer = new javax.swing.Timer(500, e -> refresh());

	OverlayListSection(int width) {
		root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
		root.setOpaque(false);
		root.setAlignmentX(Component.LEFT_ALIGNMENT);

		int rows = OverlayLayout.count();

		states = new Components.TextBlock[rows];
		hides = new Components.FlatButton[rows];
		switches = new Components.ToggleSwitch[rows];

		Components.TextBlock intro = new Components.TextBlock("Switch an overlay off to remove it completely. Hide folds it into"
				+ " a small tab you can click to bring it back. The slayer counters must also be on in"
				+ " the game's Settings window.", Theme.SMALL_FONT, Theme.TEXT_FAINT, width);
		intro.setAlignmentX(Component.LEFT_ALIGNMENT);
		root.add(intro);
		root.add(Box.createVerticalStrut(8));

		for (int index = 0; index < rows; index++) {
			root.add(row(index, width));
			root.add(Box.createVerticalStrut(6));
		}

		// Runs after every row has been built, because refresh indexes all three arrays that row
		// fills; it shows the saved state before the first timer tick.
		refresh();
		timer.start();
	}

	private JComponent row(int index, int width) {
		JPanel row = new JPanel(new BorderLayout(8, 0)) {

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};

		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

		JPanel text = new JPanel();

		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setOpaque(false);

		int textWidth = width - 100;

		Components.TextBlock name = new Components.TextBlock(OverlayLayout.nameOf(index), Theme.NAME_FONT, Theme.TEXT, textWidth);

		name.setAlignmentX(Component.LEFT_ALIGNMENT);
		states[index] = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_FAINT, textWidth);
		states[index].setAlignmentX(Component.LEFT_ALIGNMENT);
		text.add(name);
		text.add(states[index]);
		row.add(text, BorderLayout.CENTER);

		JPanel controls = new JPanel();

		controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
		controls.setOpaque(false);

		hides[index] = new Components.FlatButton(null, "Hide", "Fold this overlay into a small tab");
		hides[index].addActionListener(e -> {
			// Flips the saved folded flag rather than reading the button label: a saved folded
			// value of true calls setFolded(index, false), and refresh then relabels the button
			// "Hide".
			OverlayLayout.setFolded(index, !OverlayLayout.isFoldedSaved(index));
			refresh();
		});

		switches[index] = new Components.ToggleSwitch(true);
		switches[index].addActionListener(e -> {
			// A selected switch means the overlay is on, so the disabled flag is its inverse.
			OverlayLayout.setDisabled(index, !switches[index].isSelected());
			refresh();
		});

		controls.add(hides[index]);
		controls.add(Box.createHorizontalStrut(6));
		controls.add(switches[index]);

		JPanel holder = new JPanel(new BorderLayout());

		holder.setOpaque(false);
		holder.add(controls, BorderLayout.NORTH); // kept at the top beside the text, not stretched tall
		row.add(holder, BorderLayout.EAST);

		return row;
	}

	@Override
	public JComponent getComponent() {
		return root;
	}

	@Override
	public void refresh() {
		for (int index = 0; index < states.length; index++) {
			boolean off = OverlayLayout.isDisabledSaved(index);
			boolean folded = OverlayLayout.isFoldedSaved(index);

			// Touches the switch only when it disagrees with the saved state: off true with the
			// switch selected gives setSelected(false).
			if (switches[index].isSelected() == off) {
				switches[index].setSelected(!off);
			}

			String text = off ? "Off" : (folded ? "Hidden behind a tab" : "On");
			String hide = folded ? "Show" : "Hide";

			// The tooltip holds the last text set, so each 500 ms tick skips setText when nothing
			// has changed.
			if (!text.equals(states[index].getToolTipText())) {
				states[index].setToolTipText(text);
				states[index].setText(text);
			}

			if (!hide.equals(hides[index].getText())) {
				hides[index].setText(hide);
			}

			// The Hide button stays disabled while the overlay is switched off.
			hides[index].setEnabled(!off);
		}
	}

	@Override
	public void dispose() {
		// Without this the timer keeps calling refresh after the section is gone.
		timer.stop();
	}
}
