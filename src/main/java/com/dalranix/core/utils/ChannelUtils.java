package com.dalranix.core.utils;

public class ChannelUtils {
	/** Intent action of the "more software" recommendation screen, handled by a market app. */
	public static final String RECOMMEND_SOFT = "com.dalranix.core.action.RECOMMEND_SOFT";
}
