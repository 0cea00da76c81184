/*
 * Single-method callback that hands over a result of type T together with an Exception.
 */
package com.nortedor.api;

public interface Callback<T> {
	
	public void onFinished(T result, Exception error);

}
