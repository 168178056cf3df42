package gsg.satnhue.musical.tabla;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
