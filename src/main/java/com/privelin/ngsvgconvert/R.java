package com.privelin.ngsvgconvert;

public final class R {
	private R() {
	}
}
