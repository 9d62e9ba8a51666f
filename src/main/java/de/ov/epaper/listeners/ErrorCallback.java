package de.ov.epaper.listeners;

import com.android.volley.Response;

/**
 * Adds no methods and only gives Response.ErrorListener a local name.
 */
public interface ErrorCallback extends Response.ErrorListener {
}
