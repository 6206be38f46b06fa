package com.zenlavik.network;

/**
 * A task that can be executed.
 */
public abstract class Task {
	/**
	 * Runs the task.
	 */
	public abstract void execute();
}
