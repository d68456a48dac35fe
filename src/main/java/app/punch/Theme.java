/*
 * Colour constants stored as ARGB ints. Every one is fully opaque except scrim, whose alpha of
 * 0x99 is about 60 percent.
 */
package app.punch;

/** The kiosk's colours (ARGB). */
public final class Theme {
    /**
     * Private, so the class is never instantiated.
     */
    private Theme() {
    }

    /**
     * Compile-time constants are copied into the classes that use them, so a changed value reaches
     * those classes only when they are recompiled.
     */
    public static final int background = 0xFFF3F4F6;
    public static final int surface = 0xFFFFFFFF;
    public static final int surfaceAlt = 0xFFF9FAFB;
    public static final int border = 0xFFD1D5DB;
    /**
     * buttonBorder and textDisabled share one value.
     */
    public static final int buttonBorder = 0xFF9CA3AF;
    public static final int disabledSurface = 0xFFE5E7EB;
    public static final int textPrimary = 0xFF111827;
    public static final int textMuted = 0xFF4B5563;
    public static final int textSecondary = 0xFF6B7280;
    public static final int textDisabled = 0xFF9CA3AF;
    public static final int accent = 0xFFEA580C;
    public static final int onAccent = 0xFFFFFFFF;
    public static final int success = 0xFF15803D;
    public static final int successBackground = 0xFFDCFCE7;
    public static final int warning = 0xFFB45309;
    public static final int warningBackground = 0xFFFEF3C7;
    public static final int danger = 0xFFDC2626;
    public static final int dangerDeep = 0xFF991B1B;
    public static final int dangerBackground = 0xFFFEE2E2;
    public static final int infoBackground = 0xFFE0F2FE;
    public static final int clearKey = 0xFFFDE68A;
    public static final int pinText = 0xFF1E3A8A;
    public static final int scrim = 0x99000000;
    public static final int blue = 0xFF1D4ED8;
    public static final int indigo = 0xFF4338CA;
    public static final int teal = 0xFF0F766E;
}
