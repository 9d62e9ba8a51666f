package com.artifex.mupdflib;

/**
 * Stand-in (stubs/) for MuPDF's render cookie (it lets a native render be aborted); nothing to hold here.
 */
public class Cookie {
}
