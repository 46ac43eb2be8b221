/*
 * Holds one process-wide boolean switch that stays false until other code sets it.
 */
package kr.co.welbenia.andagent.inapp;

public abstract class AppFlags {

	public static boolean enabled = false;
	
}
