/*
 * Stand-in for the native engine's accessor set-up (the engine is not rebuilt here): a Robolectric
 * shadow of dalrira.JAccr.prepare, which has nothing to prepare without the engine.
 */
package engine;

import dalrira.JAccr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JAccr.class)
public class ShadowJAccr {
    @Implementation
    protected static void prepare() {
    }
}
