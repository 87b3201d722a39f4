/*
 * Three callbacks, each taking two values and an array of one type and returning that type.
 */
package dalrira.test;

import android.graphics.Rect;

public interface IJAccrTestListener2 {

	public int onPrimitiveCallback(int i0, int i1, int[] ai);

	public String onStringCallback(String str0, String str1, String[] astr);

	public Rect onRectCallback(Rect r0, Rect r1, Rect[] ar);

}
