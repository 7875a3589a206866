/**
 * Reads application descriptor properties through the MIDlet's getAppProperty and fills the static
 * settings that the rest of the game reads. Demo and upsell settings are read only when the wap
 * type is "2". Soft-key codes, the notify switch and the idle threshold are passed on to
 * GameCanvas as they are read. load() depends on AngelsAndDemonsMIDlet.instance, which is set in
 * startApp, so it must be called after that.
 */
public final class GameSettings {

    // Set to true to enable support for demo mode
    public static boolean demoEnabled = false;

    // Is upsell enabled?
    public static boolean upsellEnabled = false;

    // ms-demoDuration
    public static int demoDuration;

    // Glu-Softkey-Reverse - swap the left and right softkeys
    public static boolean softkeyReversed = false;

    // Glu-Cheats-Enable
    public static boolean cheatsEnabled = false;

    public static String demoUrl = "";

    public static String upsellUrl = "";

    public static String wapMenu = "";

    // Number of levels available in the demo, at most 3
    public static int demoLevels = 3;

    public static int leftKeyCode = 0;

    public static int rightKeyCode = 0;

    public static int idleThreshold = 0;

    public static boolean idleEnabled = false;

    public static void load() {
        // Get Glu-Wap-Type from jad file
        String wapType = getProperty("Glu-Wap-Type");

        // When the type is anything but "2", this whole block is skipped, so demoEnabled and
        // upsellEnabled stay false and demoLevels keeps its initial 3.
        if (wapType.equals("2")) {
            // Get the Demo Url
            demoUrl = getProperty("Glu-Demo-URL");

            // Get the upsell Url
            upsellUrl = getProperty("Glu-Upsell-URL");

            // Get Wap Menu
            wapMenu = getProperty("Glu-Wap-Menu").trim();

            if (demoUrl.length() > 0
                && getProperty("Glu-Demo-Enabled").equals("true")) {
                // Enable only when both demoUrl and Glu-Demo-Enabled are valid
                demoEnabled = true;

                String demo = getProperty("ms-demoDuration");

                // An empty duration defaults to 60, and so does zero or a negative value: "-5"
                // gives 60, while "90" stays 90. A non-numeric value makes parseInt throw, and
                // load() does not catch it.
                if (demo.length() > 0) {
                    demoDuration = Integer.parseInt(demo);

                    if (demoDuration <= 0) {
                        // Default to 60
                        demoDuration = 60;
                    }
                } else if (demo == "") {
                    // Default to 60
                    demoDuration = 60;
                }
            }

            if (upsellUrl.length() > 0
                && getProperty("Glu-Upsell-Enabled").equals("true")) {
                // Enable upsell
                upsellEnabled = true;
            }

            // The level count is clamped to 1..3: "5" gives 3 and "0" gives 1. Whenever demo mode
            // is off, the count is forced back to 3.
            if (getProperty("ms-demoLevels") != "" && demoEnabled) {
                demoLevels = Integer.parseInt(getProperty("ms-demoLevels"));

                if (demoLevels > 3) {
                    // 3 is maximum
                    demoLevels = 3;
                } else if (demoLevels <= 0) {
                    // Default to 1
                    demoLevels = 1;
                }
            } else {
                demoLevels = 3;
            }
        }

        if (getProperty("Glu-Softkey-Reverse").equals("true")) {
            softkeyReversed = true;
        }

        if (getProperty("Glu-Left-Key-Code").length() > 0) {
            leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code"));

            // 27 and 29 are the same codes that HudPanel.isActionPressed polls through isHeld,
            // choosing between them by whether the soft keys are swapped.
            GameCanvas.setKeyMapping(27, leftKeyCode);
        }

        if (getProperty("Glu-Right-Key-Code").length() > 0) {
            rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code"));

            GameCanvas.setKeyMapping(29, rightKeyCode);
        }

        if (getProperty("Glu-Back-Key-Code").length() > 0) {
            Integer.parseInt(getProperty("Glu-Back-Key-Code"));
        }

        if (getProperty("Glu-Ignore-Notify").length() > 0
            && getProperty("Glu-Ignore-Notify").equals("true")) {
            GameCanvas.suppressLifecycle = true;
        }

        if (getProperty("Glu-Idle-Threshold").length() > 0) {
            idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold"));

            // The threshold is passed to setFrameGap even when it is zero or negative; in that
            // case idleEnabled stays false.
            if (idleThreshold > 0) {
                idleEnabled = true;
            }

            GameCanvas.setFrameGap(idleThreshold, idleEnabled);
        }

        if (getProperty("Glu-Cheats-Enable").equals("true")) {
            cheatsEnabled = true;
        }
    }

    /** Gets a property from Jad */
    private static String getProperty(String key) {
        String value = AngelsAndDemonsMIDlet.instance.getAppProperty(key);

        // A missing key comes back as "", so the equals and length checks in load() never see
        // null.
        return value == null ? "" : value.trim();
    }

}
