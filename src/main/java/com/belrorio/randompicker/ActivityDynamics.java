package com.belrorio.randompicker;

/**
 * Implementers close their DAOs here and call this from onDestroy.
 */
public interface ActivityDynamics {

	/**
	 * Releases resources held by the activity, such as SQLite connections, in order
	 * to avoid memory leaks.
	 */
	void releaseResources();
}
