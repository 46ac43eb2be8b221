package kr.co.welbenia.andagent.app.activity;

/**
 * 멤버가 없는 추상 클래스
 */
public abstract class PlaceholderAdapterBase {
}
