/*
 * Builds the Entity Highlighter settings page, which shows a searchable list of marks and swaps to
 * an editor for one mark through a CardLayout on the root panel. Every change is sent to the
 * MarkRepository with marks.edited(mark, flag). Name typing passes false and then passes true 600
 * ms after the last keystroke, while the other controls pass true at once. The fields editing,
 * editor and editPage are set together by openEditor and cleared together by showList. refresh()
 * first opens any mark the plugin has asked to edit. Clear-all and remove both need a second click
 * within 3 seconds.
 */
package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.client.api.ui.ColorPickerDialog;
import com.ralranor.client.api.ui.Components;
import com.ralranor.client.api.ui.CustomSettingsSection;
import com.ralranor.client.api.ui.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * The Entity Highlighter settings page: a list of marks plus an editor for the selected one.
 *
 * <p>Every edit goes through {@link MarkRepository}.
 */
final class MarkSettingsSection implements CustomSettingsSection.Section
{
	/**
	 * Card names for the CardLayout. root.add and cards.show must use the same strings.
	 */
	private static final String LIST = "list";
	private static final String EDIT = "edit";

	/** Longest custom name a mark may have. */
	private static final int MAX_NAME = 32;

	private final EntityHighlighter plugin;
	private final MarkRepository marks;
	/**
	 * Pixel width of the page, handed to TextBlocks as their wrap width. Nested text subtracts its
	 * padding from it, for example width - 20 in rows and width - 80 in list rows.
	 */
	private final int width;

	/** Switches the page between the list and the editor. */
	private final CardLayout cards = new CardLayout();
	/** Reports the visible card's height so a marks page never carries the editor's height. */
	private final JPanel root = new JPanel(cards)
	{
		// Caps the height at the preferred height so a BoxLayout parent does not stretch the page
		// vertically.
		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// CardLayout hides every card except the shown one, so the first visible child is the
			// current card. If no child is visible, the default size is used.
			for (Component c : getComponents())
			{
				if (c.isVisible())
				{
					return c.getPreferredSize();
				}
			}
			return super.getPreferredSize();
		}
	};

	// ----- the list view -----

	private final Components.TextBlock summary;
	/**
	 * Each insert or removal in this field rebuilds the list through SimpleDocumentListener.
	 */
	private final Components.Field search = new Components.Field("", true);
	/**
	 * Holds the MarkRow and Line children. rebuildList clears and refills it on every call.
	 */
	private final JPanel listCard = new Card();
	/**
	 * Shown when no row passes the search. Its text depends on whether there are no marks at all
	 * or only no matches.
	 */
	private final JPanel emptyState;
	private final Components.TextBlock emptyTitle;
	private final Components.TextBlock emptyHint;
	private final Components.FlatButton clearAll = new Components.FlatButton(
		Components.Glyph.CLEAR, "Clear all marks", "Delete every mark");
	/**
	 * One-shot 3 second timer that returns an armed clear-all button to its normal state.
	 */
	private final Timer clearDisarm;
	/**
	 * True between the first click on clear-all and either the confirming click or the timeout.
	 */
	private boolean clearArmed;

	// ----- the editor view -----

	private JPanel editPage;
	/** The mark being edited. Null while the list is showing. */
	private EntityMark editing;
	/**
	 * Non-null only while the editor card is showing. It is rebuilt for each mark that is opened.
	 */
	private Editor editor;

	MarkSettingsSection(EntityHighlighter plugin, MarkRepository marks, int width)
	{
		this.plugin = plugin;
		this.marks = marks;
		this.width = width;
		root.setOpaque(false);
		root.setAlignmentX(Component.LEFT_ALIGNMENT);

		// ----- list view -----
		JPanel list = column(4, 0, 4, 0);

		summary = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_DIM, width);
		list.add(summary);
		list.add(Box.createVerticalStrut(8));

		search.setPlaceholder("Search marks");
		search.setAlignmentX(Component.LEFT_ALIGNMENT);
		search.getDocument().addDocumentListener(new SimpleDocumentListener(this::rebuildList));
		list.add(search);
		list.add(Box.createVerticalStrut(8));

		list.add(listCard);

		emptyState = column(14, 4, 14, 4);
		emptyTitle = new Components.TextBlock("", Theme.BODY_FONT, Theme.TEXT_DIM, width - 8);
		emptyHint = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_FAINT, width - 8);
		emptyState.add(emptyTitle);
		emptyState.add(Box.createVerticalStrut(4));
		emptyState.add(emptyHint);
		list.add(emptyState);
		list.add(Box.createVerticalStrut(6));

		JPanel clearRow = Components.panel(new BorderLayout(), 0, 0, 0, 0);
		clearRow.add(clearAll, BorderLayout.WEST);
		clearAll.addActionListener(e -> onClearAll());
		list.add(clearRow);

		// Non-repeating, so an armed button disarms once, 3 seconds after the last arming.
		clearDisarm = new Timer(3000, e -> disarmClear());
		clearDisarm.setRepeats(false);

		root.add(list, LIST);

		// ----- go -----
		cards.show(root, LIST);
		// The list is filled before a requested mark is opened, so the list card is current when
		// the user goes back.
		rebuildList();

		openRequestedMark();
	}

	@Override
	public JComponent getComponent()
	{
		return root;
	}

	/** Redraws the page from the current marks. */
	@Override
	public void refresh()
	{
		// A pending request wins and the method returns without rebuilding the list. showList
		// rebuilds it when the user returns.
		if (openRequestedMark())
		{
			return;
		}
		// The open mark may have been removed elsewhere. Keep the editor on something real.
		if (editing != null)
		{
			// The edited mark may have been removed elsewhere. Without this check the editor would
			// keep writing to a mark the repository no longer holds.
			if (!marks.contains(editing))
			{
				showList();
			}
			else
			{
				// Resyncs the controls to the mark. A name field that has focus is left alone.
				editor.refresh();
			}
		}
		// Rebuilt even while the editor is showing, so the list is current when the user goes
		// back.
		rebuildList();
	}

	@Override
	public void dispose()
	{
		// Stops the timer so it cannot fire on a discarded page. editor.dispose saves any name
		// that is still waiting for its delayed save.
		clearDisarm.stop();
		if (editor != null)
		{
			editor.dispose();
		}
	}

	/** Opens the mark the plugin asked to have edited, if there is one and it still exists. */
	private boolean openRequestedMark()
	{
		// A requested mark that is no longer in the repository is ignored, and the page stays as
		// it is.
		EntityMark requested = plugin.takeMarkToEdit();
		if (requested != null && marks.contains(requested))
		{
			openEditor(requested);
			return true;
		}
		return false;
	}

	// ----------------------------------------------------------------------------- the list

	private void rebuildList()
	{
		List<EntityMark> all = marks.list();
		// Lower-casing with Locale.ROOT keeps matching independent of the default locale. An empty
		// query lets every mark through.
		String query = search.getText().trim().toLowerCase(Locale.ROOT);
		HighlightRenderer.DisplayMode mode = plugin.displayMode();

		// Counts enabled marks across all marks, not only the ones that match the search.
		int on = 0;
		for (EntityMark m : all)
		{
			if (m.isEnabled())
			{
				on++;
			}
		}
		// Example: 3 marks with 2 enabled give "3 marks, 2 on. Highlight display: <label>." With
		// no marks, only the display mode is shown.
		String count = all.size() == 1 ? "1 mark" : all.size() + " marks";
		summary.setText(all.isEmpty()
			? "Highlight display: " + mode.label
			: count + ", " + on + " on. Highlight display: " + mode.label + ".");

		listCard.removeAll();
		int shown = 0;
		for (EntityMark m : all)
		{
			// A mark passes if either its display name or its entity name contains the query. For
			// example, "gob" matches an entity named Goblin even when the mark has a custom label.
			if (!query.isEmpty()
				&& !m.displayName().toLowerCase(Locale.ROOT).contains(query)
				&& !m.getEntityName().toLowerCase(Locale.ROOT).contains(query))
			{
				continue;
			}
			// Dividers go only between rows, never before the first one.
			if (shown > 0)
			{
				listCard.add(new Line());
			}
			listCard.add(new MarkRow(m, mode));
			shown++;
		}
		// Hiding an empty card avoids drawing a bare rounded background.
		listCard.setVisible(shown > 0);

		// Search and clear-all are pointless with no marks, so they are hidden. The empty state
		// then explains how to add a mark.
		search.setVisible(!all.isEmpty());
		clearAll.setVisible(!all.isEmpty());
		if (all.isEmpty())
		{
			emptyTitle.setText("No marks yet");
			emptyHint.setText("In the game, right-click an NPC or object and choose Mark entity.");
		}
		else
		{
			emptyTitle.setText("No marks match \"" + search.getText().trim() + "\"");
			emptyHint.setText("Search looks at mark names and NPC / object names.");
		}
		// A count of zero covers both cases: no marks at all, or no matches for the query.
		emptyState.setVisible(shown == 0);

		// The number of rows changes the page's preferred height, so layout must run again.
		root.revalidate();
		root.repaint();
	}

	/** Two-step clear-all: the first click arms it, the second within 3 seconds carries it out. */
	private void onClearAll()
	{
		// First click: arm the button, show the count of marks as of this click, and start the 3
		// second disarm timer.
		if (!clearArmed)
		{
			clearArmed = true;
			int n = marks.size();
			clearAll.setLabel("Click again to delete " + (n == 1 ? "1 mark" : n + " marks"));
			clearAll.setColors(Theme.ERROR, Theme.ERROR);
			clearDisarm.restart();
			return;
		}
		disarmClear();
		// Disarming first puts the button back in its normal state before the marks are cleared.
		marks.clear();
	}

	private void disarmClear()
	{
		// Called both by the timer and by the confirming click. Stopping a timer that has already
		// fired does nothing.
		clearDisarm.stop();
		clearArmed = false;
		clearAll.setLabel("Clear all marks");
		clearAll.setColors(Theme.TEXT_DIM, Theme.TEXT);
	}

	// ----------------------------------------------------------------------------- the editor

	private void showList()
	{
		// Disposing the editor first saves any name still waiting on its delay before the
		// reference is dropped.
		if (editor != null)
		{
			editor.dispose();
			editor = null;
		}
		if (editPage != null)
		{
			// The page is removed, not just hidden, because each opening builds a fresh Editor and
			// page.
			root.remove(editPage);
			editPage = null;
		}
		editing = null;
		cards.show(root, LIST);
		rebuildList();
	}

	private void openEditor(EntityMark mark)
	{
		// Disposing the previous editor saves the previous mark's pending name before a new mark
		// is shown.
		if (editor != null)
		{
			editor.dispose();
		}
		if (editPage != null)
		{
			// Keeps at most one EDIT card in root, because CardLayout looks cards up by name.
			root.remove(editPage);
		}
		editing = mark;
		editor = new Editor(mark);
		editPage = editor.page;
		root.add(editPage, EDIT);
		cards.show(root, EDIT);
		root.revalidate();
		root.repaint();
		// Deferred so the scroll runs after the layout started by revalidate. It brings the top of
		// the page, up to 300 px, into view.
		SwingUtilities.invokeLater(() ->
			root.scrollRectToVisible(new Rectangle(0, 0, root.getWidth(),
				Math.min(root.getHeight(), 300))));
	}

	/** One mark: a name, a colour, how it is drawn, and where it applies. */
	private final class Editor
	{
		final JPanel page;

		private final EntityMark mark;
		private final Components.TextBlock title;
		private final Components.TextBlock subtitle;
		private final Components.TextBlock notice;
		private final Components.ToggleSwitch enabled;
		private final Components.Field name = new Components.Field("", false);
		private final Components.Swatch swatch = new Components.Swatch(Color.WHITE);
		private final JLabel hex = Components.label("", Theme.SMALL_FONT, Theme.TEXT_FAINT);
		private final JComboBox<EntityMark.Style> style = Components.dropdown(EntityMark.Style.values());
		private final Components.ToggleSwitch showName = new Components.ToggleSwitch(false);
		private final Components.ToggleSwitch showTile = new Components.ToggleSwitch(false);
		private final JComboBox<String> scope;
		private final Components.TextBlock scopeNote;
		private final Components.FlatButton remove = new Components.FlatButton(
			Components.Glyph.CLEAR, "Remove mark", "Delete this mark");
		/**
		 * Delays saving a typed name. Each keystroke restarts it, so the save runs 600 ms after
		 * the last change.
		 */
		private final Timer saveName;
		private final Timer removeDisarm;

		private boolean removeArmed;
		/** A write in progress through {@link #refresh()} that must not bounce back as an edit. */
		private boolean updating;
		/** The name has changed but not been saved yet. */
		private boolean nameUnsaved;

		Editor(EntityMark mark)
		{
			this.mark = mark;

			// One-shot timers: saveName calls flushName, and removeDisarm reverts an armed remove
			// button after 3 seconds.
			saveName = new Timer(600, e -> flushName());
			saveName.setRepeats(false);
			removeDisarm = new Timer(3000, e -> disarmRemove());
			removeDisarm.setRepeats(false);

			page = column(2, 0, 4, 0);

			// Top: a way back, then which entity this edits.
			Components.FlatButton back = new Components.FlatButton(Components.Glyph.BACK, "All marks",
				"Back to the list of marks");
			back.addActionListener(e -> showList());
			JPanel backRow = Components.panel(new BorderLayout(), 0, 0, 6, 0);
			backRow.add(back, BorderLayout.WEST);
			page.add(backRow);

			title = new Components.TextBlock("", Theme.NAME_FONT, Theme.TEXT, width);
			subtitle = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_DIM, width);
			notice = new Components.TextBlock("", Theme.SMALL_FONT, Theme.PAUSED, width);
			page.add(title);
			page.add(Box.createVerticalStrut(2));
			page.add(subtitle);
			page.add(Box.createVerticalStrut(4));
			page.add(notice);
			page.add(Box.createVerticalStrut(8));

			// Switching the mark off hides it without losing anything.
			JPanel card = new Card();
			enabled = new Components.ToggleSwitch(mark.isEnabled());
			enabled.addActionListener(e ->
			{
				mark.setEnabled(enabled.isSelected());
				marks.edited(mark, true);
			});
			card.add(row("Enabled", "Hide the mark without deleting it.", enabled, null));
			card.add(new Line());

			// Name. Shown by the "Show name" switch; blank uses the entity's own.
			((AbstractDocument) name.getDocument()).setDocumentFilter(new MaxLength(MAX_NAME));
			name.setPlaceholder(mark.getEntityName());
			name.getDocument().addDocumentListener(new SimpleDocumentListener(() ->
			{
				// refresh() calls name.setText. Without this guard, that programmatic write would
				// mark the name unsaved and save it again.
				if (updating)
				{
					return;
				}
				// The label is set at once; saving waits for a pause in typing.
				mark.setLabel(name.getText());
				nameUnsaved = true;
				saveName.restart();
				marks.edited(mark, false);
			}));
			card.add(row("Name", "Shown by Show name. Empty uses the " + (mark
				.getKind() == EntityMark.Kind.NPC ? "NPC" : "object") + "'s name.", null, name));
			card.add(new Line());

			JPanel colorRight = Components.panel(new BorderLayout(6, 0), 0, 0, 0, 0);
			colorRight.add(hex, BorderLayout.CENTER);
			colorRight.add(swatch, BorderLayout.EAST);
			// A fixed width of 40 px plus the width of "#DDDDDD" in the small font. row()
			// subtracts this preferred width from the label's wrap width.
			colorRight.setPreferredSize(new Dimension(
				40 + hex.getFontMetrics(Theme.SMALL_FONT).stringWidth("#DDDDDD"), 22));
			swatch.addActionListener(e -> pickColor());
			card.add(row("Color", null, colorRight, null));
			card.add(new Line());

			// How this entity is drawn.
			style.addActionListener(e ->
			{
				if (!updating)
				{
					mark.setStyle((EntityMark.Style) style.getSelectedItem());
					marks.edited(mark, true);
				}
			});
			card.add(row("Highlight", "Outline follows the model's shape. Off leaves only the tile and name.",
				null, style));
			card.add(new Line());

			showName.addActionListener(e ->
			{
				mark.setShowName(showName.isSelected());
				marks.edited(mark, true);
			});
			card.add(row("Show name", null, showName, null));
			card.add(new Line());

			showTile.addActionListener(e ->
			{
				mark.setShowTile(showTile.isSelected());
				marks.edited(mark, true);
			});
			card.add(row("Show tile", "Outline the tiles under it.", showTile, null));
			card.add(new Line());

			// Where it applies: every entity of this type, or just this one.
			String every = "Every " + mark.getEntityName();
			// The single-entity option names an NPC loosely, while an object is named by its x, y
			// position.
			String one = mark.getKind() == EntityMark.Kind.NPC
				? "Only this NPC, while in view"
				: "Only the one at " + mark.getX() + ", " + mark.getY();
			// Index 0 means TYPE and index 1 means INSTANCE. The listener below and refresh() both
			// rely on this order.
			scope = Components.dropdown(new String[]{every, one});
			scopeNote = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_FAINT, width - 20);
			scope.addActionListener(e ->
			{
				if (!updating)
				{
					changeScope(scope.getSelectedIndex() == 1 ? EntityMark.Scope.INSTANCE : EntityMark.Scope.TYPE);
				}
			});
			JPanel scopeRow = row("Applies to", null, null, scope);
			scopeRow.add(Box.createVerticalStrut(4));
			scopeRow.add(scopeNote);
			card.add(scopeRow);

			page.add(card);
			page.add(Box.createVerticalStrut(8));

			// Remove: two-step, and back to the list.
			JPanel removeRow = Components.panel(new BorderLayout(), 0, 0, 0, 0);
			removeRow.add(remove, BorderLayout.WEST);
			remove.addActionListener(e -> onRemove());
			page.add(removeRow);

			// Fills every control from the mark. The updating flag keeps this first fill from
			// counting as edits.
			refresh();
		}

		/** Read the mark out onto the controls, without triggering a write back. */
		void refresh()
		{
			updating = true;
			title.setText(mark.displayName());
			String kind = mark.getKind() == EntityMark.Kind.NPC ? "NPC" : "Object";
			subtitle.setText(kind + " " + mark.getEntityName() + " (id " + mark.getEntityId() + ")");

			HighlightRenderer.DisplayMode mode = plugin.displayMode();
			// NPC marks are hidden when the display mode leaves out NPCs, and object marks when it
			// leaves out objects.
			boolean hiddenByMode = mark.getKind() == EntityMark.Kind.NPC ? !mode.npcs : !mode.objects;
			// A disabled mark shows the switched-off notice even when the display mode would also
			// hide it.
			if (!mark.isEnabled())
			{
				notice.setText("Switched off: this mark is hidden but kept.");
			}
			else if (hiddenByMode)
			{
				notice.setText("Hidden by Highlight display (" + mode.label + "). The mark is kept.");
			}
			else
			{
				notice.setText("");
			}
			// An empty notice is hidden so it leaves no blank strip.
			notice.setVisible(!notice.getText().isEmpty());

			enabled.setSelected(mark.isEnabled());
			// Do not rewrite a name that is being typed.
			if (!name.hasFocus() && !name.getText().equals(mark.getLabel()))
			{
				name.setText(mark.getLabel());
			}
			swatch.setColor(new Color(mark.getRgb()));
			hex.setText(String.format("#%06X", mark.getRgb()));
			style.setSelectedItem(mark.getStyle());
			showName.setSelected(mark.isShowName());
			showTile.setSelected(mark.isShowTile());
			// Maps the scope onto the dropdown index order set in the constructor.
			scope.setSelectedIndex(mark.getScope() == EntityMark.Scope.INSTANCE ? 1 : 0);

			// Only NPC marks get a scope note. Object marks clear it, and it is then hidden.
			if (mark.getScope() == EntityMark.Scope.INSTANCE && mark.getKind() == EntityMark.Kind.NPC)
			{
				scopeNote.setText("Not saved: it ends when this NPC leaves view.");
			}
			else if (mark.getKind() == EntityMark.Kind.NPC)
			{
				scopeNote.setText("Following one NPC lasts only while it stays in view.");
			}
			else
			{
				scopeNote.setText("");
			}
			scopeNote.setVisible(!scopeNote.getText().isEmpty());
			updating = false;
			page.revalidate();
			page.repaint();
		}

		/**
		 * Opens the colour picker. The mark previews each colour live; only a confirmed colour
		 * is saved, and cancelling restores the original.
		 */
		private void pickColor()
		{
			// The starting colour is kept so a cancel can restore it.
			Color before = new Color(mark.getRgb());
			// The callback runs for each previewed colour. It sets the colour without calling
			// edited, so previews are not saved. The & 0xffffff mask drops the alpha byte, for
			// example 0xFFFF8000 becomes "#FF8000".
			Color chosen = ColorPickerDialog.pick(swatch, "Mark color", before, c ->
			{
				mark.setColor(c.getRGB());
				swatch.setColor(c);
				hex.setText(String.format("#%06X", c.getRGB() & 0xffffff));
			});
			if (chosen != null)
			{
				mark.setColor(chosen.getRGB());
				marks.edited(mark, true);
			}
			else
			{
				// Cancelled: restore the original colour and save nothing.
				mark.setColor(before.getRGB());
			}
			// Resyncs the swatch and hex label after a preview or a restore.
			refresh();
		}

		private void changeScope(EntityMark.Scope target)
		{
			// Choosing the scope the mark already has does nothing.
			if (target == mark.getScope())
			{
				return;
			}
			String problem = null;
			// Following one NPC needs the plugin to confirm that the NPC can be followed. The
			// repository then returns false when another mark already covers the target.
			if (target == EntityMark.Scope.INSTANCE && mark.getKind() == EntityMark.Kind.NPC
				&& !plugin.canFollowOneNpc(mark))
			{
				problem = "That NPC is not in view. Mark it again from the game to follow just one.";
			}
			else if (!marks.changeScope(mark, target, mark.getNpcIndex()))
			{
				problem = "Another mark already covers that.";
			}
			// refresh() puts the dropdown back to the mark's real scope, which is unchanged on
			// failure, and rewrites scopeNote. The error is then written over that note.
			refresh();
			if (problem != null)
			{
				scopeNote.setText(problem);
				scopeNote.setForeground(Theme.ERROR);
				scopeNote.setVisible(true);
			}
			else
			{
				// refresh() does not reset the colour, so this clears the red left by an earlier
				// failed change.
				scopeNote.setForeground(Theme.TEXT_FAINT);
			}
		}

		/** Two-step remove: the first click arms it, the second within 3 seconds carries it out. */
		private void onRemove()
		{
			if (!removeArmed)
			{
				removeArmed = true;
				remove.setLabel("Click again to remove");
				remove.setColors(Theme.ERROR, Theme.ERROR);
				removeDisarm.restart();
				return;
			}
			disarmRemove();
			// Cancels the pending name save, so the dispose reached through showList does not call
			// edited on a mark that was just removed.
			saveName.stop();
			nameUnsaved = false;
			marks.remove(mark);
			showList();
		}

		private void disarmRemove()
		{
			removeDisarm.stop();
			removeArmed = false;
			remove.setLabel("Remove mark");
			remove.setColors(Theme.TEXT_DIM, Theme.TEXT);
		}

		/**
		 * The timer is stopped first so it cannot run a second save after a direct call from
		 * dispose.
		 */
		private void flushName()
		{
			saveName.stop();
			if (nameUnsaved)
			{
				nameUnsaved = false;
				marks.edited(mark, true);
			}
		}

		void dispose()
		{
			flushName();
			removeDisarm.stop();
		}
	}

	// ----------------------------------------------------------------------------- building

	/** A full-width divided row: label (and optional note) on the left, content on the right. */
	private JPanel row(String label, String description, JComponent right, JComponent below)
	{
		// The label wraps to width - 20, less the right control's width and the 8 px gap. For
		// example, width 220 and a 40 px control give 152.
		JPanel row = column(9, 10, 10, 10);
		JPanel line = Components.panel(new BorderLayout(8, 0), 0, 0, 0, 0);
		line.add(new Components.TextBlock(label, Theme.BODY_FONT, Theme.TEXT,
			width - 20 - (right == null ? 0 : right.getPreferredSize().width + 8)), BorderLayout.CENTER);
		if (right != null)
		{
			// Placing the control NORTH in a holder keeps it at its natural height, top-aligned,
			// instead of stretched to the row height.
			JPanel holder = new JPanel(new BorderLayout());
			holder.setOpaque(false);
			holder.add(right, BorderLayout.NORTH);
			line.add(holder, BorderLayout.EAST);
		}
		row.add(line);
		if (description != null)
		{
			row.add(Box.createVerticalStrut(2));
			row.add(new Components.TextBlock(description, Theme.SMALL_FONT, Theme.TEXT_FAINT, width - 20));
		}
		if (below != null)
		{
			row.add(Box.createVerticalStrut(6));
			below.setAlignmentX(Component.LEFT_ALIGNMENT);
			row.add(below);
		}
		return row;
	}

	private static JPanel column(int top, int left, int bottom, int right)
	{
		// BoxLayout needs a reference to its panel, so the layout is set after the panel exists.
		JPanel panel = Components.panel(null, top, left, bottom, right);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	/** The rounded surface the rows sit on. Not opaque; paints its own rounded background. */
	private static final class Card extends JPanel
	{
		Card()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		@Override
		public Dimension getMaximumSize()
		{
			// Keeps BoxLayout from stretching the card taller than its rows.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Paints on a copy of the Graphics so the smoothing hints do not carry over to child
			// painting. The copy is disposed afterwards.
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			g2.setColor(Theme.CARD_BG);
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g2.dispose();
		}
	}

	/** A one-pixel rule between rows of a card. */
	private static final class Line extends JComponent
	{
		Line()
		{
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// The width of 10 is nominal. The unbounded maximum width lets BoxLayout stretch the
			// line across the card.
			return new Dimension(10, 1);
		}

		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, 1);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			g.setColor(Theme.FRAME_LINE);
			// Inset 10 px on each side, so the line lines up with the row padding.
			g.fillRect(10, 0, getWidth() - 20, 1);
		}
	}

	/**
	 * A mark row: a colour dot on the left, the name, one line about it, and its enabled
	 * switch on the right. Clicking the row (not the switch) opens the mark for editing.
	 */
	private final class MarkRow extends JPanel
	{
		private final EntityMark mark;
		private boolean hover;

		MarkRow(EntityMark mark, HighlightRenderer.DisplayMode mode)
		{
			super(new BorderLayout(10, 0));
			this.mark = mark;
			setOpaque(false);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			// Left padding leaves room for the colour dot.
			setBorder(BorderFactory.createEmptyBorder(9, 26, 9, 10));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText("Edit this mark");

			JPanel text = column(0, 0, 0, 0);
			text.add(new Components.TextBlock(mark.displayName(), Theme.NAME_FONT,
				mark.isEnabled() ? Theme.TEXT : Theme.TEXT_DIM, width - 80));
			text.add(Box.createVerticalStrut(2));

			boolean hiddenByMode = mark.getKind() == EntityMark.Kind.NPC ? !mode.npcs : !mode.objects;
			String kind = mark.getKind() == EntityMark.Kind.NPC ? "NPC" : "Object";
			// The second line shows kind and scope, such as "NPC · <scope>". " · hidden by
			// display" is added only for enabled marks the mode hides.
			text.add(new Components.TextBlock(kind + " \u00b7 " + mark.describeScope()
				+ (hiddenByMode && mark.isEnabled() ? " \u00b7 hidden by display" : ""),
				Theme.SMALL_FONT, Theme.TEXT_FAINT, width - 80));
			add(text, BorderLayout.CENTER);

			// The switch is a child component, so clicks on it go to the switch and not to the
			// row's mouse listener.
			Components.ToggleSwitch toggle = new Components.ToggleSwitch(mark.isEnabled());
			toggle.setToolTipText("Show or hide this mark (it is kept either way)");
			toggle.addActionListener(e ->
			{
				mark.setEnabled(toggle.isSelected());
				marks.edited(mark, true);
			});
			JPanel holder = new JPanel(new BorderLayout());
			holder.setOpaque(false);
			holder.add(toggle, BorderLayout.NORTH);
			add(holder, BorderLayout.EAST);

			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					hover = true;
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					// Moving the pointer onto the switch also fires mouseExited. Checking contains
					// keeps the hover while the pointer is still inside the row.
					hover = contains(e.getPoint());
					repaint();
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Any click on the row body, with any button, opens the editor.
					openEditor(mark);
				}
			});
		}

		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			if (hover)
			{
				g2.setColor(Theme.CARD_HOVER);
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			}

			// The colour dot, filled when the mark is drawn and outlined when switched off.
			Color color = new Color(mark.getRgb());
			// The dot sits at x 9 inside the 26 px left padding, from y 12 to 22.
			int dotSize = 10;
			int cx = 9;
			int cy = 17;
			if (mark.isEnabled())
			{
				g2.setColor(color);
				g2.fillOval(cx, cy - dotSize / 2, dotSize, dotSize);
			}
			else
			{
				g2.setColor(Theme.withAlpha(color, 160));
				// drawOval covers one pixel more than the size it is given, so subtracting 1 keeps
				// the outline the same size as the filled dot.
				g2.drawOval(cx, cy - dotSize / 2, dotSize - 1, dotSize - 1);
			}
			g2.dispose();
		}
	}

	/** Caps a document at a maximum length, cutting off only the characters past the cap. */
	private static final class MaxLength extends DocumentFilter
	{
		private final int max;

		MaxLength(int max)
		{
			this.max = max;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
			throws BadLocationException
		{
			// An insert is a replace of zero characters, so both paths share one length check.
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException
		{
			// Room is the cap minus what stays after the replaced span. For example, with max 32,
			// 30 characters, and 2 replaced by "abcdef", room is 4, so "abcd" goes in. Negative
			// room inserts nothing.
			int room = max - (fb.getDocument().getLength() - length);
			if (text != null && text.length() > room)
			{
				text = text.substring(0, Math.max(0, room));
			}
			super.replace(fb, offset, length, text, attrs);
		}
	}

	/** Runs one callback whenever text is inserted or removed. */
	private static final class SimpleDocumentListener implements DocumentListener
	{
		private final Runnable onChange;

		SimpleDocumentListener(Runnable onChange)
		{
			this.onChange = onChange;
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			// Called for both inserts and removals, so every change to the text runs the callback
			// once.
			onChange.run();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			onChange.run();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			// Attribute changes are not text changes.
		}
	}
}
