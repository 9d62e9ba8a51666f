/*
 * Plain data holder for one product: a title and a description to show, the numeric webId and a
 * free flag. The fields start as null, zero and false until they are set.
 */
package de.ov.epaper.models;

/**
 * A subscription product offered in the registration form.
 */
public class Product {

	String title;

	String description;

	int webId;

	boolean free;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getWebId() {
		return webId;
	}

	public boolean isFree() {
		return free;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setWebId(int webId) {
		this.webId = webId;
	}

	public void setFree(boolean free) {
		this.free = free;
	}
}
