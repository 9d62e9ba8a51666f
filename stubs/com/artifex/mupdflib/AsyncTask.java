package com.artifex.mupdflib;

/**
 * Stand-in (stubs/) for MuPDF's copy of Android's AsyncTask: Android's own.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
