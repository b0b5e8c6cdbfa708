package com.app.actions;

/**
 * A user operation that can be started from a screen.
 */
public interface Action {

	public void doAction();

}
