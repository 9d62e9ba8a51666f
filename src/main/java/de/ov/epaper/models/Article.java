/*
 * Article is a Sugar ORM record holding one article's text, metadata and image references, plus a
 * read flag. Setters fill its values, including a date parsed from a day.month.year hour:minute
 * string, and getters read them back. Persistence comes from the inherited SugarRecord methods.
 */
package de.ov.epaper.models;

import android.util.Log;

import com.orm.SugarRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Diese Klasse repräsentiert einen Beitrag / einen Meinungsartikel in einer Ausgabe
 */
public class Article extends SugarRecord {

	public Date date;

	int webId;

	String title;

	String subtitle;

	String teaser;

	String article;

	String place;

	String imageBase;

	String author;

	String imageThumb;

	String imageDescription;

	/**
	 * Starts false, so every newly built article counts as unread until setRead(true) is called.
	 */
	boolean read = false;

	/**
	 * The no-argument constructor leaves every field at its default; Sugar ORM needs such a
	 * constructor to rebuild records when loading them.
	 */
	public Article()
	{

	}

	public Article(String title)
	{
		this.title = title;
	}

	// Getter und Setter

	public String getArticle() {
		return article;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public String getImageBase() {
		return imageBase;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public String getImageThumb() {
		return imageThumb;
	}

	public String getPlace() {
		return place;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTeaser() {
		return teaser;
	}

	public String getTitle() {
		return title;
	}

	public int getWebId()
	{
		return webId;
	}

	public boolean isRead() {
		return read;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Parses text in the pattern dd.MM.yyyy HH:mm using the device's default locale and time zone.
	 * Input that fails to parse, including null, leaves the current date unchanged and only writes
	 * a debug log line.
	 */
	public void setDateFromString(String dateString) {
		DateFormat parseFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		try {
			date = parseFormat.parse(dateString);
		} catch (Exception e){
			Log.d("Aritcle Model", "Error in conversion"+e.getLocalizedMessage());
		}
	}

	public void setImageBase(String imageBase) {
		this.imageBase = imageBase;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	public void setImageThumb(String imageThumb) {
		this.imageThumb = imageThumb;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWebId(int webId)
	{
		this.webId = webId;
	}
}
