// Stand-in for Flashback's main class: whether a replay plays, and its logger.
package com.moulberry.flashback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Flashback {

    public static final Logger LOGGER = LoggerFactory.getLogger("flashback");
    public static boolean inReplay;

    public static boolean isInReplay() {
        return inReplay;
    }
}
