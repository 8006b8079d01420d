package com.obmenia.http;

public final class BuildConfig {
  // Server environment of the http module: "DEV", "PR<n>" (preview) or "" for production.
  public static final String EVN = "";
}
