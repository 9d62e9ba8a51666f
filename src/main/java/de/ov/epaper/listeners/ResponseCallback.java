/*
 * Generic Volley Response.Listener under a local name, adding no methods.
 */
package de.ov.epaper.listeners;

import com.android.volley.Response;

public interface ResponseCallback<T> extends Response.Listener<T> {
}
