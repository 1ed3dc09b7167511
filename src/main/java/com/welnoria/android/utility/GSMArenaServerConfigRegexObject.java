package com.welnoria.android.utility;

import java.io.Serializable;

/**
 * One regex replacement from the server's config, applied to every loaded page.
 */
public class GSMArenaServerConfigRegexObject implements Serializable {
    /**
     * A fixed id lets the Base64 lists stored in preferences read back after compatible changes to
     * this class.
     */
    private static final long serialVersionUID = 1L;

    public String sRegex;
    public String sReplacement;
    public boolean bReplaceAll;
}
