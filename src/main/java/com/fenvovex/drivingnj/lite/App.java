/*
 * Declares an Application subclass that adds no behavior of its own.
 */
package com.fenvovex.drivingnj.lite;

import android.app.Application;

/**
 * With an empty body, every lifecycle callback uses Application's inherited implementation.
 */
public class App extends Application {

}
