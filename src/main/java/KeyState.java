public final class KeyState {
	boolean wasDown;
	boolean down;
	int pressCount;
	int lastPressCount;

	/**
	 * The getters read this snapshot; pressCount restarts so each frame reports only its own
	 * presses.
	 */
	public final void endFrame() {
		this.wasDown = this.down;
		this.lastPressCount = this.pressCount;
		this.pressCount = 0;
	}

	public final boolean getWasDown() {
		return this.wasDown;
	}

	public final int getLastPressCount() {
		return this.lastPressCount;
	}

	public final void setDown(boolean down) {
		this.down = down;
		if (down) {
			this.pressCount++;
		}
	}
}
