/*
 * Exposes fixed, known values through public fields, constructors and methods. Numeric statics are
 * ten times their instance counterparts (si 40, i 4), and getters like msi and mi return those
 * same values. The rest sum arguments, always throw, or forward arguments to an
 * IJAccrTestListener1 or IJAccrTestListener2 and return its answer.
 */
package dalrira.test;

import android.graphics.Rect;

public final class JAccrTest {

	/**
	 * Static and instance fields of one type never share a value, e.g. true vs false and "def" vs
	 * "abc".
	 */
	public static boolean sz = true;

	public static byte sb = 10;

	public static char sc = 20;

	public static short ss = 30;

	public static int si = 40;

	public static long sj = 50;

	public static float sf = 60;

	public static double sd = 70;

	public static String sstr = "def";

	public static Rect sr = new Rect(10, 20, 30, 40);

	/**
	 * Compile-time constant, so Java inlines 400 at its uses; sfr is final only as a reference.
	 */
	public static final int sfi = 400;

	public static final Rect sfr = new Rect(100, 200, 300, 400);

	/**
	 * Each array holds the instance value then the static one, e.g. asi = {i, si} = {4, 40}; the
	 * instance arrays repeat these contents.
	 */
	public static boolean[] asz = new boolean[] { false, true };

	public static byte[] asb = new byte[] { 1, 10 };

	public static char[] asc = new char[] { 2, 20 };

	public static short[] ass = new short[] { 3, 30 };

	public static int[] asi = new int[] { 4, 40 };

	public static long[] asj = new long[] { 5, 50 };

	public static float[] asf = new float[] { 6, 60 };

	public static double[] asd = new double[] { 7, 70 };

	public static String[] asstr = new String[] { "abc", "def" };

	public static Rect[] asr = new Rect[] { new Rect(1, 2, 3, 4), new Rect(10, 20, 30, 40) };

	public boolean z = false;

	public byte b = 1;

	public char c = 2;

	public short s = 3;

	public int i = 4;

	public long j = 5;

	public float f = 6;

	public double d = 7;

	public String str = "abc";

	public String str_null = null;

	public Rect r = new Rect(1, 2, 3, 4);

	public Rect r_null = null;

	public boolean[] az = new boolean[] { false, true };

	public byte[] ab = new byte[] { 1, 10 };

	public char[] ac = new char[] { 2, 20 };

	public short[] as = new short[] { 3, 30 };

	public int[] ai = new int[] { 4, 40 };

	public long[] aj = new long[] { 5, 50 };

	public float[] af = new float[] { 6, 60 };

	public double[] ad = new double[] { 7, 70 };

	public String[] astr = new String[] { "abc", "def" };

	public Rect[] ar = new Rect[] { new Rect(1, 2, 3, 4), new Rect(10, 20, 30, 40) };

	public JAccrTest() {

	}

	// Always throws, whatever the argument
	public JAccrTest(boolean throwE) {
		throw new RuntimeException("jaccr test");
	}

	public static void msv() {

	}

	public static boolean msz() {
		return true;
	}

	public static byte msb() {
		return 10;
	}

	public static char msc() {
		return 20;
	}

	public static short mss() {
		return 30;
	}

	public static int msi() {
		return 40;
	}

	public static long msj() {
		return 50;
	}

	public static float msf() {
		return 60;
	}

	public static double msd() {
		return 70;
	}

	/**
	 * Adds in int and widens to long only afterwards, so overflow wraps; a null or non-numeric str
	 * throws NumberFormatException. Example: 1, 2, 3, "4" gives 10.
	 */
	public static long msparam(byte b, short s, int i, String str) {
		return b + s + i + Integer.parseInt(str);
	}

	/**
	 * Ignores every argument and returns 0.
	 */
	public static long msparam2(byte b, short s, int i, String str, Rect r) {
		return 0;
	}

	public static String msstr() {
		return "def";
	}

	public static Rect msr() {
		return new Rect(10, 20, 30, 40);
	}

	public void mv() {

	}

	public boolean mz() {
		return false;
	}

	public byte mb() {
		return 1;
	}

	public char mc() {
		return 2;
	}

	public short ms() {
		return 3;
	}

	public int mi() {
		return 4;
	}

	public long mj() {
		return 5;
	}

	public float mf() {
		return 6;
	}

	public double md() {
		return 7;
	}

	/**
	 * Same sum and parse rules as msparam.
	 */
	public long mparam(byte b, short s, int i, String str) {
		return b + s + i + Integer.parseInt(str);
	}

	public String mstr() {
		return "abc";
	}

	public Rect mr() {
		return new Rect(1, 2, 3, 4);
	}

	/**
	 * Like mei and meo, never returns normally, whatever its declared type.
	 */
	public static void mev() {
		throw new RuntimeException("jaccr test");
	}

	public static int mei() {
		throw new RuntimeException("jaccr test");
	}

	public static Object meo() {
		throw new RuntimeException("jaccr test");
	}

	/**
	 * No null check, so a null l throws NullPointerException.
	 */
	public static void mc1s(IJAccrTestListener1 l) {
		l.onSimpleCallback();
	}

	/**
	 * Returns the listener's result unchanged; mc2s and mc2r do the same for strings and Rects.
	 */
	public static int mc2p(IJAccrTestListener2 l, int i0, int i1, int[] ai) {
		return l.onPrimitiveCallback(i0, i1, ai);
	}

	public static String mc2s(IJAccrTestListener2 l, String str0, String str1, String[] astr) {
		return l.onStringCallback(str0, str1, astr);
	}

	public static Rect mc2r(IJAccrTestListener2 l, Rect r0, Rect r1, Rect[] ar) {
		return l.onRectCallback(r0, r1, ar);
	}

}
