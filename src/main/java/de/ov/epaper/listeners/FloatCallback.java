/*
 * Callback that receives a single float value through onValue.
 */
package de.ov.epaper.listeners;

public interface FloatCallback {
    public void onValue(float value);
}
