/*
 * Wraps one public string value; it has no other members or behavior.
 */
package de.ov.epaper.models;

public class TextValue {

    public String value;
}
