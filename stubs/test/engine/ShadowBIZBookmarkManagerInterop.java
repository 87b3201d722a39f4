/*
 * Stand-in for the native engine's bookmark store (the engine is not rebuilt here): a Robolectric
 * shadow returning the bookmarks held in memory (none until a test adds some, as content would).
 */
package engine;

import java.util.ArrayList;
import java.util.List;
import jp.co.galmemex.bizsd.interop.BIZBookmarkItemInterop;
import jp.co.galmemex.bizsd.interop.BIZBookmarkManagerInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BIZBookmarkManagerInterop.class)
public class ShadowBIZBookmarkManagerInterop {
    public static final List<BIZBookmarkItemInterop> bookmarks = new ArrayList<>();

    @Implementation
    protected List<BIZBookmarkItemInterop> load() {
        return new ArrayList<>(bookmarks);
    }

    @Resetter
    public static void reset() {
        bookmarks.clear();
    }
}
