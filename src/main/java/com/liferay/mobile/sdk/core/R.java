package com.liferay.mobile.sdk.core;

public final class R {

	private R() {
	}

}
