/*
 * Issue is a Sugar ORM record for one newspaper issue, tracking its availability, free status,
 * download and purchase state, file size, sort position and product id. Setters fill it, with the
 * issue date parsed from a year-month-day string. Save writes it through SugarRecord unless the
 * object is flagged as temporary, so callers can build throwaway issues that never reach the
 * database.
 */
package de.ov.epaper.models;

import android.util.Log;

import com.orm.dsl.Ignore;
import com.orm.SugarRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Diese Klasse repräsentiert eine Ausgabe der Zeitung
 */
public class Issue extends SugarRecord {
	String issue;

	String title;

	Date date;

	boolean available;

	boolean free;

	String doublePages;

	Date downloadedOn;

	Date purchasedOn;

	boolean downloaded;

	boolean purchased;

	float filesize;

	int sort;

	String productId;

	boolean purchaseSynced;

	@Ignore
	boolean tempEntity;

	public Date getDate() {
		return date;
	}
	
	public String getDoublepages() {
		return doublePages;
	}

	public Date getDownloadedOn() {
		return downloadedOn;
	}

	public float getFilesize() {
		return filesize;
	}

	public String getIssue() {
		return issue;
	}

	public String getProductId()
	{
		return productId;
	}

	public Date getPurchasedOn() {
		return purchasedOn;
	}

	public int getSort() {
		return sort;
	}

	public boolean getTempEntity() {
		return tempEntity;
	}

	public String getTitle() {
		return title;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isPurchaseSynced() {
		return purchaseSynced;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * Temporary issues skip the database write entirely and return 0; all others return whatever
	 * SugarRecord.save returns.
	 */
	@Override
	public long save() {
		if (!tempEntity) {
			return super.save();
		}
		return 0;
	}

	public Issue()
	{

	}

	public Issue(String issue)
	{
		this.issue = issue;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Expects yyyy-MM-dd with no time part, so the parsed date falls at midnight in the default
	 * time zone; parse failures keep the previous date and are only logged.
	 */
	public void setDateFromString(String dateString) {
		DateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = parseFormat.parse(dateString);
		} catch (Exception e){
			Log.d("Issue Model", "Error in conversion"+e.getLocalizedMessage());
		}
	}

	public void setDoublePages(String doublePages) {
		this.doublePages = doublePages;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setDownloadedOn(Date downloadedOn) {
		this.downloadedOn = downloadedOn;
	}

	public void setFilesize(float filesize) {
		this.filesize = filesize;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPurchaseSynced(boolean purchaseSynced) {
		this.purchaseSynced = purchaseSynced;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public void setPurchasedOn(Date purchasedOn) {
		this.purchasedOn = purchasedOn;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setTempEntity(boolean tempEntity) {
		this.tempEntity = tempEntity;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
