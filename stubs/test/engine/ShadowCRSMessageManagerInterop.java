/*
 * Stand-in for the native engine's message table (the engine is not rebuilt here): a Robolectric
 * shadow giving a readable text for the keys the app asks for, and "prefix:key" for any other.
 */
package engine;

import java.util.HashMap;
import java.util.Map;
import jp.co.galmemex.bizsd.interop.CRSMessageManagerInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CRSMessageManagerInterop.class)
public class ShadowCRSMessageManagerInterop {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("general:general_msg4", "Confirm");
        TEXTS.put("general:general_msg5", "Remove");
        TEXTS.put("general:general_msg6", "Cancel");
        TEXTS.put("general:general_msg17", "Core dump written.");
        TEXTS.put("general:general_msg18", "Preferences");
        TEXTS.put("general:general_msg19", "Remove this licence");
        TEXTS.put("general:general_msg21", "Import a licence");
        TEXTS.put("general:general_msg22", "Choose a licence file.");
        TEXTS.put("general:general_msg23", "The licence was imported.");
        TEXTS.put("general:general_msg24", "The licence could not be imported.");
        TEXTS.put("general:general_msg25", "Remove the licence?");
    }

    @Implementation
    protected String format(String prefix, String key) {
        String text = TEXTS.get(prefix + ":" + key);
        return text != null ? text : prefix + ":" + key;
    }
}
