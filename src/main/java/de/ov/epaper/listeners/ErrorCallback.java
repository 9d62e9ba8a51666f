package de.ov.epaper.listeners;

import com.a.b.j;

/**
 * Adds no methods and only gives j.a_2 a local name.
 */
public interface ErrorCallback extends j.a_2 {
}
