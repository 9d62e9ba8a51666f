/*
 * IssueSupplement is a Sugar ORM record for a supplement that belongs to an Issue. It carries
 * largely the same availability, download, purchase and size state as an Issue, but no product id.
 * It links back through parentEntity and parses its date from a year-month-day string. Its save
 * override skips the database whenever the in-memory tempEntity flag is set.
 */
package de.ov.epaper.models;

import android.util.Log;

import com.orm.dsl.Ignore;
import com.orm.SugarRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model für eine Beilage (Relation zu Issue)
 */
public class IssueSupplement extends SugarRecord {

    String issue;

    /**
     * Holds the Issue this supplement belongs to; it stays null unless setParentEntity is called.
     */
    Issue parentEntity;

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

    public Issue getParentEntity() { return parentEntity; }

    public Date getPurchasedOn() {
        return purchasedOn;
    }

    public int getSort() {
        return sort;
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
        return downloaded;
    }

    /**
     * Returns 0 without writing when the object is temporary; otherwise delegates to
     * SugarRecord.save.
     */
    @Override
    public long save() {
        if (!tempEntity) {
            return super.save();
        }
        return 0;
    }

    public IssueSupplement()
    {

    }

    /**
     * Unlike the no-argument constructor, this one also stamps downloadedOn with the current time,
     * even though downloaded itself stays false.
     */
    public IssueSupplement(String issue)
    {
        this.issue = issue;
        this.downloadedOn = new Date();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Same yyyy-MM-dd parsing as Issue: the time part is midnight in the default time zone. On
     * failure the old date is kept and only a debug message is logged, under the Issue Model tag.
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

    public void setParentEntity(Issue parentEntity) {
        this.parentEntity = parentEntity;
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
