/*
 * Declares an empty abstract activity base class with no members.
 */
package kr.co.welbenia.andagent.app.activity;

public abstract class AbstractBaseActivity {

}
