package de.ov.epaper.listeners;

import com.a.b.j;

public interface ResponseCallback<T> extends j.b<T> {
}
