package com.cyredor.sdk.android;

public final class R {

	private R() {
	}
}
