/*
 * Stand-in for the native engine's side of dalrira.NativeFunctor (the engine is not rebuilt here):
 * a Robolectric shadow that records each invoke(param) and dispose() with the functor's pointer and
 * answers an invoke with what a test set for that pointer (null when nothing was set).
 */
package engine;

import dalrira.NativeFunctor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(NativeFunctor.class)
public class ShadowNativeFunctor {
    /** One recorded call: the functor's pointer and the argument it was given. */
    public static final class Call {
        public final long pointer;
        public final Object param;

        Call(long pointer, Object param) {
            this.pointer = pointer;
            this.param = param;
        }
    }

    public static final List<Call> invoked = new ArrayList<>();
    public static final List<Long> disposed = new ArrayList<>();
    public static final Map<Long, Object> answers = new HashMap<>();

    @RealObject private NativeFunctor realFunctor;

    private long pointer() {
        return ReflectionHelpers.<Long>getField(realFunctor, "funcPtr");
    }

    @Implementation
    protected Object invoke(Object param) {
        synchronized (invoked) {
            invoked.add(new Call(pointer(), param));
            return answers.get(pointer());
        }
    }

    @Implementation
    protected void dispose() {
        synchronized (invoked) {
            disposed.add(pointer());
        }
        ReflectionHelpers.setField(realFunctor, "funcPtr", 0L);
    }

    /** The calls that the functor with this pointer received, in order. */
    public static List<Object> paramsOf(long pointer) {
        List<Object> result = new ArrayList<>();
        synchronized (invoked) {
            for (Call call : invoked) {
                if (call.pointer == pointer) {
                    result.add(call.param);
                }
            }
        }
        return result;
    }

    @Resetter
    public static void reset() {
        synchronized (invoked) {
            invoked.clear();
            disposed.clear();
            answers.clear();
        }
    }
}
