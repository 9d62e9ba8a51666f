/*
 * Callback that receives one String value through onString.
 */
package de.ov.epaper.listeners;

public interface StringCallback {
    public void onString(String string);
}
