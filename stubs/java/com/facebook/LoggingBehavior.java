// Stand-in for the Facebook SDK's debug log categories.
package com.facebook;

public enum LoggingBehavior { APP_EVENTS }
