package com.app.actions;

/**
 * Tells the caller how an action ended.
 */
public interface ActionListener {

	public void onSuccess();

	public void onError();

}
