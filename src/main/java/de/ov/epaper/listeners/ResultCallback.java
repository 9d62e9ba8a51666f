package de.ov.epaper.listeners;

import com.f.a.y;

/**
 * Single-method callback; onResult receives the response value.
 */
public interface ResultCallback {
    public void onResult(y response);
}
