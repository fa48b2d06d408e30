public final class Controls {
	public KeyState right;
	public KeyState fire;
	public KeyState down;
	public KeyState key1;
	public KeyState left;
	public KeyState keyPound;
	public KeyState up = new KeyState();

	public Controls() {
		this.right = new KeyState();
		this.down = new KeyState();
		this.left = new KeyState();
		this.fire = new KeyState();
		this.key1 = new KeyState();
		this.keyPound = new KeyState();
	}

	/**
	 * Run once per frame so every key snapshots and resets its press count at the same point.
	 */
	public final void endFrame() {
		this.up.endFrame();
		this.right.endFrame();
		this.down.endFrame();
		this.left.endFrame();
		this.fire.endFrame();
		this.key1.endFrame();
		this.keyPound.endFrame();
	}

	/**
	 * A matched game action returns early, so the key code is checked only when the action is
	 * unrecognised, and one event sets at most one key.
	 */
	public final void onKey(int keyCode, int gameAction, boolean pressed) {
		switch (gameAction) {
		case 5:
			this.right.setDown(pressed);
			return;
		case 6:
			this.down.setDown(pressed);
			return;
		case 8:
			this.fire.setDown(pressed);
			return;
		case 1:
			this.up.setDown(pressed);
			return;
		case 2:
			this.left.setDown(pressed);
			return;
		}

		switch (keyCode) {
		case 52:
			this.left.setDown(pressed);
			break;
		case 35:
			this.keyPound.setDown(pressed);
			break;
		case 53:
			this.fire.setDown(pressed);
			break;
		case 49:
			this.key1.setDown(pressed);
			break;
		case 50:
			this.up.setDown(pressed);
			break;
		case 54:
			this.right.setDown(pressed);
			break;
		case 56:
			this.down.setDown(pressed);
		}

	}
}
