package br.com.telsavia.louvorcifrado;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.telsavia.louvorcifrado";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 467;
  public static final String VERSION_NAME = "0.4.2";
}
