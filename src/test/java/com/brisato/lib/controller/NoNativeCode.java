package com.brisato.lib.controller;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow: NativeActivity.onCreate loads the game's native library (libmain), which a host
 * JVM does not have. Here it only runs Activity.onCreate; the rest of NativeActivity is kept.
 */
@Implements(NativeActivity.class)
public class NoNativeCode extends ShadowActivity {
	@RealObject
	private NativeActivity real;

	@Implementation
	protected void onCreate(Bundle b) {
		reflector(ActivityOnCreate.class, real).onCreate(b);
	}

	@ForType(Activity.class)
	interface ActivityOnCreate {
		@Direct
		void onCreate(Bundle b);
	}
}
