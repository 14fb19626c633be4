package com.talverex.app.vscreen;

import org.json.JSONObject;

/** Durable record of the running core, so an orphaned core can still be closed. */
interface VirtualScreenJournal {
    /** The saved session, or null when none is saved. */
    JSONObject load() throws Exception;

    /** Saves value under revision newer; false when an equal or newer revision was saved since. */
    boolean save(long newer, JSONObject value) throws Exception;
}
