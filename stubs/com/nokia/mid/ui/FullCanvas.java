// Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone supplies and no registry serves.
// A canvas that takes the whole screen: the game draws its own soft-key labels, and the soft keys
// reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
