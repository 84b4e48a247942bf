package online.jalvafen.satellite;

/** Build-time resource identifiers used by Java code. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int satellite_icon = 2130771968;
  }
}
