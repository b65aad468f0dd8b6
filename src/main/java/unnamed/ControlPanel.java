package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Grid of cells holding a fixed number of controls. Cell start offsets are computed once in the
 * constructor, and controls are placed relative to them.
 */
public final class ControlPanel {

	/**
	 * Incremented by create before use, so the first panel gets ID 0. Being a byte, it wraps from
	 * 127 to -128.
	 */
	public static byte instanceCount = -1;
	public UiElement[] controls;             // control array
	public int originX = 0, originY = 0;     // scrolling origin
	public MenuListener listener;            // listener
	public byte instanceId;                  // instance ID
	/**
	 * A byte, so it wraps past 127; a panel cannot index more than 128 controls.
	 */
	private byte lastControlIndex = -1;      // shifts on each created control
	private int[] columnWidths,              // x offsets of the cells
			columnOffsets;           // y offsets of the cells

	public int selectedControl = -1;         // selected control

	private byte navigationMode;             // navigation mode: 0: vertical, otherwise horizontal
	private TextRenderer textRenderer;
	private int width, height;               // control panel dimensions

	public int repeatDuration = 200,
			holdDuration = 300;
	private int repeatTimer = 0,             // stores time of key repeat intervals
			holdTimer = 0;                // stores time of key holding intervals


	/**
	 * Both size arrays must be non-empty, since the last-cell adjustment indexes length - 1.
	 */
	private ControlPanel(byte id, int controlsCounter, int[] columns, int[] rows, int w, int h, byte offsetCalculationType, byte currentNavigationMode) {
		this.height = h;
		this.width = w;

		textRenderer = TextRenderer.getInstance();

		instanceId = id;

		// init controls array
		controls = new UiElement[controlsCounter];

		columnOffsets = new int[columns.length];
		columnWidths = new int[rows.length];

		navigationMode = currentNavigationMode;

		// calculate rows heights and columns ofsets

		// zero heights -> not defined heights (considered as the same heights for all not defined rows)
		int totalWeight = 0;
		int freeRowsCount = 0, freeRowHeight = 0;

		for (int row = 0; row < columns.length; row++) {

			// Only percent sizes are bounded; absolute sizes are taken as given.
			if (offsetCalculationType == 0 && columns[row] > 100) {
				throw new RuntimeException("Bad percent: " + columns[row]);
			}

			// calculate predefined rows heights
			if (columns[row] > 0) {

				// Percent of h, truncated: h = 320 and 25 gives 80. Any size of zero or below
				// counts as free.
				columnOffsets[row] = offsetCalculationType == 0 ? h * columns[row] / 100 : columns[row];
				totalWeight += columnOffsets[row];
			} else {

				freeRowsCount++;
			}
		}

		// calulate free heights for rows
		if (freeRowsCount > 0) {

			// Integer division, negative if predefined sizes exceed h. The leftover is added to
			// the last start offset below: h = 100 with three free rows gives starts 0, 33, 66,
			// sum 99, so the last start becomes 67.
			freeRowHeight = (h - totalWeight) / freeRowsCount;
		}

		// calculate offsets from heights
		int offset = 0, tempOffset = 0;
		// Turns sizes into start offsets in place: sizes {80, 0, 0} with h = 320 give starts 0,
		// 80, 200.
		for (int row = 0; row < columns.length; row++) {

			if (columns[row] > 0) {

				tempOffset = columnOffsets[row];
				columnOffsets[row] = offset;
			} else {

				tempOffset = freeRowHeight;
				columnOffsets[row] = offset;
			}

			offset += tempOffset;
		}

		// add remaining space to the last cell
		columnOffsets[columnOffsets.length - 1] += h - offset;


		// zero widths -> not defined widths (considered as the same widths for all not defined columns)
		totalWeight = freeRowsCount = 0;
		int freeColumnWidth = 0;

		// Same scheme as the height pass, using w and filling columnWidths.
		for (int column = 0; column < rows.length; column++) {

			if (offsetCalculationType == 0 && rows[column] > 100) {
				throw new RuntimeException("Bad percent: " + rows[column]);
			}

			// calculate predefined column widths
			if (rows[column] > 0) {

				columnWidths[column] = offsetCalculationType == 0 ? w * rows[column] / 100 : rows[column];
				totalWeight += columnWidths[column];
			} else {

				freeRowsCount++;
			}
		}

		// calculate free widths for columns
		if (freeRowsCount > 0) {

			freeColumnWidth = (w - totalWeight) / freeRowsCount;
		}

		// calculate offsets from widths
		offset = 0;
		tempOffset = 0;

		for (int column = 0; column < rows.length; column++) {

			if (rows[column] > 0) {

				tempOffset = columnWidths[column];
				columnWidths[column] = offset;
			} else {

				tempOffset = freeColumnWidth;
				columnWidths[column] = offset;
			}
			offset += tempOffset;
		}

		// add remaining space to the last cell
		columnWidths[columnWidths.length - 1] += w - offset;
	}

	/**
	 * Creates new (and empty) control panel.
	 *
	 * @param controlsCounter define number of controls in control panel
	 * @param columns         array of cell sizes along the height (zero means an equal share of the remaining space)
	 * @param rows            array of cell sizes along the width (zero means an equal share of the remaining space)
	 * @param w               control panel width
	 * @param h               control panel height
	 * @param offsetCalculationType 0: sizes are percents, otherwise absolute values
	 * @param currentNavigationMode 0: vertical navigation, otherwise horizontal
	 * @return new control panel object
	 */
	public static ControlPanel create(int controlsCounter, int[] columns, int[] rows, int w, int h, byte offsetCalculationType, byte currentNavigationMode) {
		instanceCount++;
		return new ControlPanel(instanceCount, controlsCounter, columns, rows, w, h, offsetCalculationType, currentNavigationMode);
	}

	/**
	 * Add new control into panel.
	 *
	 * @param elementTypeResourceId       element type
	 * @param dimX           dimension X: the width {w}
	 * @param dimY           dimension Y: the height {h}
	 * @param navigationOrder control navigation order (-1 means the control is not navigable)
	 * @param columnId       cell id along the height (defines element vertical location)
	 * @param rowId          cell id along the width (defines element horizontal location)
	 * @param alignFlags     layout of the control inside its cell<br>
	 *                       - x: 1 left, 2 center, 4 right (checked in this order)<br>
	 *                       - y: 8 top, 16 center, 32 bottom (checked in this order)<br>
	 * @param anchor         anchor flags of the control
	 * @param decoration        (optional) button decoration to show
	 * @param text           control text
	 * @param left           control margin
	 * @param top            distance from the cell edge used for alignment
	 * @return ID of the created control
	 */
	public final int addControl(int elementTypeResourceId, int dimX, int dimY, int navigationOrder, int columnId, int rowId, int alignFlags, int anchor, SpriteSheet decoration, StringBuffer text, int left, int top) {

		// Incremented before the check, so after the overflow exception the index stays past the
		// end and every later call throws too.
		lastControlIndex++;

		if (lastControlIndex >= controls.length) {

			throw new RuntimeException("More controls added the declared!!");
		}

		UiElement newControl = new UiElement();

		newControl.type = elementTypeResourceId;
		// frameB holds the navigation order, which findAdjacentControl reads.
		newControl.frameB = navigationOrder;
		newControl.anchor = anchor;
		newControl.decoration = decoration;
		newControl.text = text;
		newControl.visible = true;
		// frame: 0 normal, 1 selected, 2 activated, as set by this class.
		newControl.frame = 0;
		newControl.margin = left;
		newControl.width = dimX;
		newControl.height = dimY;
		// Caller flags are translated into Graphics anchor constants below: top to TOP (16),
		// center to VCENTER (2), bottom to BOTTOM (32), left to LEFT (4), center to HCENTER (1),
		// right to RIGHT (8). With no matching flag for an axis, that offset is not set here.
		newControl.alignFlags = 0;

		// calculate control offset in x & y axis

		// align Y
		if ((alignFlags & 8) != 0) {

			newControl.offsetY = columnOffsets[columnId] + top;
			newControl.alignFlags |= 16;
		} else if ((alignFlags & 16) != 0) {

			// Cell midpoint, where the last cell ends at the panel height: starts 80 and 200 give
			// 140.
			newControl.offsetY = columnId < columnOffsets.length - 1 ? columnOffsets[columnId] + ((columnOffsets[columnId + 1] - columnOffsets[columnId]) / 2) :
					columnOffsets[columnId] + ((height - columnOffsets[columnId]) / 2);
			newControl.alignFlags |= 2;
		} else if ((alignFlags & 32) != 0) {

			// Cell end minus top, so top is measured up from the bottom edge.
			newControl.offsetY = columnId < columnOffsets.length - 1 ? columnOffsets[columnId] + ((columnOffsets[columnId + 1] - columnOffsets[columnId])) - top :
					columnOffsets[columnId] + ((height - columnOffsets[columnId])) - top;
			newControl.alignFlags |= 32;
		}

		// align X
		if ((alignFlags & 1) != 0) {

			newControl.offsetX = columnWidths[rowId] + top;
			newControl.alignFlags |= 4;
		} else if ((alignFlags & 2) != 0) {

			newControl.offsetX = rowId < columnWidths.length - 1 ? columnWidths[rowId] + ((columnWidths[rowId + 1] - columnWidths[rowId]) >> 1) :
					columnWidths[rowId] + ((width - columnWidths[rowId]) >> 1);
			newControl.alignFlags |= 1;
		} else if ((alignFlags & 4) != 0) {

			// For the last cell the end is the panel width.
			newControl.offsetX = rowId < columnWidths.length - 1 ? columnWidths[rowId] + ((columnWidths[rowId + 1] - columnWidths[rowId])) - top :
					width - top;
			newControl.alignFlags |= 8;
		}

		// layout text location (text boxes and scroll boxes are laid out after wrapping)
		if (elementTypeResourceId != 6 && elementTypeResourceId != 1) {

			newControl.layout(originX, originY, textRenderer);
		}


		// add new control

		controls[lastControlIndex] = newControl;

		// set first control with navigation order '0' as default one
		if (navigationOrder == 0 && selectedControl < 0) {
			// Only the first control with order 0 becomes the default. Without one,
			// selectedControl stays -1 and findAdjacentControl never selects anything.
			selectedControl = lastControlIndex;
			controls[lastControlIndex].frame = 1;         // mark as selected
		}

		// load default fonts
		setControlText(lastControlIndex, "FONT_NORMAL", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED_2");

		// setControlText needs the control already stored, since it throws on an empty slot. It
		// also leaves the shared renderer on the normal font.
		return lastControlIndex;
	}

	/**
	 * Shortcut for fast control access.
	 *
	 * @param id control id
	 * @return reference to control with given id (or null on failure)
	 */
	public final UiElement getControl(int id) {

		// In-range IDs of controls not yet added still return null.
		if (id >= 0 && id < controls.length) {
			return controls[id];
		} else {
			return null;
		}
	}

	/**
	 * Updates repeat timer and hold timer.
	 *
	 * @param delta elapsed time
	 */
	public final void updateTimers(int delta) {

		// update repeat timer
		repeatTimer -= delta;
		// Both timers are clamped so they rest at zero while idle instead of drifting towards int
		// underflow.
		if (repeatTimer < 0) {
			repeatTimer = 0;
		}

		// update hold timer
		holdTimer -= delta;
		if (holdTimer < 0) {
			holdTimer = 0;
		}
	}

	/**
	 * Handles user inputs.
	 *
	 * @param keyMask input keys (GameCanvas key state masks)
	 */
	public final void handleInput(int keyMask) {

		// -1 means no move. FIRE takes precedence and blocks navigation in the same call, even
		// while the hold timer runs.
		int newSelectedControl = -1;

		// process buttons
		if ((keyMask & GameCanvas.FIRE_PRESSED) != 0) {

			// Holding FIRE re-activates only once per holdDuration of elapsed time.
			if (holdTimer <= 0) {

				// change frame to activated
				if (selectedControl >= 0) {
					controls[selectedControl].frame = 2;
				}

				// notify listener
				if (listener != null) {
					// The listener is notified even when nothing is selected, with -1.
					listener.selectItem(selectedControl);
				}

				// update hold timer
				holdTimer = holdDuration;
				return;
			}

		} else {

			// Vertical mode maps DOWN to next and UP to previous, with DOWN winning if both are
			// held. Horizontal mode maps RIGHT and LEFT the same way.
			if (navigationMode == 0) {

				if ((keyMask & GameCanvas.DOWN_PRESSED) != 0) {

					if (repeatTimer <= 0) {
						newSelectedControl = findAdjacentControl(selectedControl, true);
						repeatTimer = repeatDuration;         // update repeat timer
					}
				} else if ((keyMask & GameCanvas.UP_PRESSED) != 0) {

					if (repeatTimer <= 0) {
						newSelectedControl = findAdjacentControl(selectedControl, false);
						repeatTimer = repeatDuration;         // update repeat timer
					}
				}

			} else {

				if ((keyMask & GameCanvas.LEFT_PRESSED) != 0) {

					if (repeatTimer <= 0) {
						newSelectedControl = findAdjacentControl(selectedControl, false);
						repeatTimer = repeatDuration;         // update repeat timer
					}
				} else if ((keyMask & GameCanvas.RIGHT_PRESSED) != 0) {

					if (repeatTimer <= 0) {
						newSelectedControl = findAdjacentControl(selectedControl, true);
						repeatTimer = repeatDuration;         // update repeat timer
					}
				}
			}

			if (newSelectedControl >= 0) {

				// set selected frame for old selected control
				if (selectedControl >= 0) {
					controls[selectedControl].frame = 0;
				}

				// and set selected frame for new  selected control
				controls[newSelectedControl].frame = 1;
				selectedControl = newSelectedControl;
			}
		}
	}

	/**
	 * Reacts to this one key code only. Unlike FIRE, it neither checks nor starts the hold timer.
	 */
	public final void handleCommand(int keyCode) {

		if (keyCode == -6) {

			// change frame to activated
			if (selectedControl >= 0) {
				controls[selectedControl].frame = 2;
			}

			// notify listener
			if (listener != null) {
				listener.selectItem(selectedControl);
			}
		}
	}

	/**
	 * Finds the control whose navigation order is one above or below the current one, wrapping at
	 * either end. Every slot must be filled, since frameB is read for all. With duplicate orders,
	 * the first match in array order wins.
	 */
	private int findAdjacentControl(int currentControl, boolean next) {

		// Starting at 100 means orders of 100 or more never count as the minimum. With no positive
		// order, the maximum falls back to control 0.
		int minNavigationIndex = 100, minNavIndexControlId = 0;
		int maxNavigationIndex = 0, maxNavIndexControlId = 0;
		int currentNavigationIndex = currentControl >= 0 && currentControl < controls.length ? controls[currentControl].frameB : -1;

		// loop over all controls to find next control
		for (int i = 0; i < controls.length; i++) {

			// lookup control with greatest navigation index
			if (controls[i].frameB > maxNavigationIndex) {

				maxNavigationIndex = controls[i].frameB;
				maxNavIndexControlId = i;
			}

			// lookup control with smallest navigation index
			if (controls[i].frameB != -1 && controls[i].frameB < minNavigationIndex) {

				minNavigationIndex = controls[i].frameB;
				minNavIndexControlId = i;
			}

			// Returns on the first match, so min and max are only complete when no neighbour
			// exists.
			if (next) {

				// lookup control to next value
				if (controls[i].frameB == currentNavigationIndex + 1 && currentNavigationIndex >= 0) {

					return i;
				}
			} else {

				// lookup control to prev value
				if (currentNavigationIndex != 0 && controls[i].frameB == currentNavigationIndex - 1 && currentNavigationIndex >= 0) {

					return i;
				}
			}
		}

		// it looks we must change control index (by rule: if reached end of controls then return back to beggining)

		if (selectedControl < 0 && currentNavigationIndex < 0) {
			return -1;
		} else if (selectedControl >= 0 && currentNavigationIndex >= 0) {

			// check if current navigation index is equal to largest navigation index (move navigation index to smallest navigation index control)
			if (!next && currentNavigationIndex == 0) {

				// search control with largest navigation index
				return maxNavIndexControlId;
			} else if (next && currentNavigationIndex == maxNavigationIndex) {
				// search control with smallest navigation index
				return minNavIndexControlId;
			} else {
				// search control with smallest navigation index
				return minNavIndexControlId;
			}
		} else {
			// Reached when the current control is not navigable, or when the selectedControl field
			// and the argument disagree; jumps to the lowest order.
			return minNavIndexControlId;
		}
	}

	/**
	 * Adds TextBox to control panel.
	 *
	 * @param dimX           dimension X: the width {w}
	 * @param dimY           dimension Y: the height {h}
	 * @param navigationOrder    control navigation order (it defines order in navigation [when user is navigating by arrow keys]): &gt= 0
	 * @param columnId       cell id along the height (defines element vertical location)
	 * @param rowId          cell id along the width (defines element horizontal location)
	 * @param alignFlags     layout of the control inside its cell<br>
	 *                       - x: 1 left, 2 center, 4 right (checked in this order)<br>
	 *                       - y: 8 top, 16 center, 32 bottom (checked in this order)<br>
	 * @param anchor         anchor flags of the control (bit 2 is passed to line wrapping)
	 * @param textContent           text to display in text box
	 * @param wrapLineWidth distance from the cell edge used for alignment
	 * @return ID of the created text box
	 */
	public final int addTextBox(int dimX, int dimY, int navigationOrder, int columnId, int rowId, int alignFlags, int anchor, StringBuffer textContent, int wrapLineWidth) {

		// wrapLineWidth is passed as top, so it only offsets alignment. Layout waits until the
		// line count is known.
		int id = addControl(1, dimX, dimY, navigationOrder, columnId, rowId, alignFlags, anchor, null, textContent, 0, wrapLineWidth);

		int numberOfTextLines = 1;

		try {
			// A failed wrap is only logged, and the box keeps one line.
			numberOfTextLines = textRenderer.wrapLines(dimX, dimY, textContent, (anchor & 2) != 0);
		} catch (Exception e) {

			System.out.println("TextBox area is to small to render text!" + e.toString());
		}

		if (numberOfTextLines < 1) {
			numberOfTextLines = 1;
		}

		// columns holds the wrapped line count, at least 1.
		controls[id].columns = numberOfTextLines;
		controls[id].layout(originX, originY, textRenderer);

		return id;
	}

	/**
	 * Adds List Item to control panel.
	 *
	 * @param dimX                   dimension X: the width {w}
	 * @param dimY                   dimension Y: the height {h}
	 * @param columnId               cell id along the height (defines element vertical location)
	 * @param rowId                  cell id along the width (defines element horizontal location)
	 * @param alignFlags             layout of the control inside its cell<br>
	 *                               - x: 1 left, 2 center, 4 right (checked in this order)<br>
	 *                               - y: 8 top, 16 center, 32 bottom (checked in this order)<br>
	 * @param checkboxBackgroundImage (optional) check box image
	 * @return ID of the created list item
	 */
	public final int addListItem(int dimX, int dimY, int columnId, int rowId, int alignFlags, SpriteSheet checkboxBackgroundImage) {

		// anchor = 18
		// -1 means does not support navigation
		return addControl(5, dimX, dimY, -1, columnId, rowId, alignFlags, 18, checkboxBackgroundImage, null, 0, 0);
	}

	/**
	 * Adds scroll box.
	 *
	 * @param dimX           dimension X: the width {w}
	 * @param dimY           dimension Y: the height {h}
	 * @param navigationOrder    control navigation order (it defines order in navigation [when user is navigating by arrow keys]): &gt= 0
	 * @param columnId       cell id along the height (defines element vertical location)
	 * @param rowId          cell id along the width (defines element horizontal location)
	 * @param alignFlags     layout of the control inside its cell<br>
	 *                       - x: 1 left, 2 center, 4 right (checked in this order)<br>
	 *                       - y: 8 top, 16 center, 32 bottom (checked in this order)<br>
	 * @param anchor         anchor flags of the control (bit 2 is passed to line wrapping)
	 * @param textContent    text to display in scroll box
	 * @param wrapLineWidth  distance from the cell edge used for alignment
	 * @return ID of the created scroll box
	 */
	public final int addScrollBox(int dimX, int dimY, int navigationOrder, int columnId, int rowId, int alignFlags, int anchor, StringBuffer textContent, int wrapLineWidth) {

		int id = addControl(6, dimX, dimY, navigationOrder, columnId, rowId, alignFlags, anchor, null, textContent, 0, wrapLineWidth);

		int numberOfTextLines = 1;

		try {

			numberOfTextLines = textRenderer.wrapLines(dimX, dimY, textContent, (anchor & 2) != 0);
		} catch (Exception e) {

			System.out.println("ScrollBox area is to small to render text!" + e.toString());
		}

		if (numberOfTextLines < 1) {
			numberOfTextLines = 1;
		}

		controls[id].columns = numberOfTextLines;
		// Visible line count, truncated: dimY = 60 with lineHeight 12 gives 5. lineHeight must be
		// non-zero.
		controls[id].textSpan = dimY / textRenderer.lineHeight;
		// Start scrolled to the first line.
		controls[id].textOffset = 0;
		controls[id].layout(originX, originY, textRenderer);

		return id;
	}

	/**
	 * Paint all controls in control panel.
	 *
	 * @param g graphics context to paint on
	 */
	public final void paint(Graphics g) {

		// Every declared control must be added before the first paint, or this throws.
		for (int i = 0; i < controls.length; i++) {

			if (controls[i] == null) {

				throw new RuntimeException("More controls declared than added! Added: " + i + ", declared: " + controls.length);
			}
			controls[i].paint(g, textRenderer);
		}
	}

	/**
	 * Sets control fonts.
	 *
	 * @param id                control id
	 * @param normalFontName    main (default) font name
	 * @param activatedFontName activated control font name
	 * @param disabledFontName  disabled control font name
	 */
	private void setControlText(int id, String normalFontName, String activatedFontName, String disabledFontName) {

		if (id >= controls.length || id < 0 || controls[id] == null) {
			throw new RuntimeException("There is no control with ID " + id);
		}

		controls[id].normalImage = TextRenderer.loadFont(normalFontName);
		controls[id].selectedImage = TextRenderer.loadFont(activatedFontName);
		controls[id].pressedImage = TextRenderer.loadFont(disabledFontName);

		// Side effect: the shared renderer keeps this font for later drawing and layout.
		TextRenderer.getInstance().setFont(controls[id].normalImage);
		controls[id].layout(originX, originY, textRenderer);
	}
}
