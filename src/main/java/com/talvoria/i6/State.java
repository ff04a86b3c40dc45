package com.talvoria.i6;

/**
 * The app's foreground state: 1 while netcall is resumed, -1 while it is paused.
 */
public class State {
	private static final State instance = new State();
	int flag = 0;

	public static State getInstance() {
		return instance;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
