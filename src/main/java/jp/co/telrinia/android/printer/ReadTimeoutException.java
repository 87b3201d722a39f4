package jp.co.telrinia.android.printer;

/**
 * 受信タイムアウト.
 * 
 */
public class ReadTimeoutException extends Exception {

  /**
   * シリアルID
   */
  private static final long serialVersionUID = 7208731337961367182L;

  /**
   * デフォルトコンストラクタ.
   */
  public ReadTimeoutException() {
    super(); // 親クラスのデフォルトコンストラクタを呼び出す
  }

  /**
   * コンストラクタ.
   * 
   * @param str 例外情報を表す文字列
   */
  public ReadTimeoutException(String str) {
    super(str);
  }

  /**
   * コンストラクタ
   * 
   * @param cause 例外（Throwableのサブクラス）
   */
  public ReadTimeoutException(Throwable cause) {
    // The detail message becomes cause.toString(), or null when cause is null, as with Throwable.
    super(cause);
  }

  /**
   * コンストラクタ
   * 
   * @param str 例外情報を表す文字列
   * @param cause 例外（Throwableのサブクラス）
   */
  public ReadTimeoutException(String str, Throwable cause) {
    super(str, cause);
  }
}
