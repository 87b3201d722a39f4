/*
 * Callback with no arguments or result, invoked by JAccrTest.mc1s.
 */
package dalrira.test;

public interface IJAccrTestListener1 {

	public void onSimpleCallback();

}
