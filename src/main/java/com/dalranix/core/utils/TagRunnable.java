package com.dalranix.core.utils;

/**
 * A Runnable carrying a value for its run, set before the run starts.
 */
public abstract class TagRunnable<T> implements Runnable {
	private T tag;

	public T getTag() {
		return tag;
	}

	public void setTag(T tag) {
		this.tag = tag;
	}
}
