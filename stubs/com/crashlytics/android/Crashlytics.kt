// Stand-in for the Crashlytics kit class Crashlytics (can't be reached here).
package com.crashlytics.android

/**
 * Empty, while the library's Crashlytics has static methods such as logException.
 */
class Crashlytics
