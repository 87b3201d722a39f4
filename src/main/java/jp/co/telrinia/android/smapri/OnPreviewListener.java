package jp.co.telrinia.android.smapri;

/**
 * Preview End Listener
 */
public interface OnPreviewListener {
  /**
   * Event when preview is acquired
   * @param previewImage Preview data
   */
  void onPreview(byte[] previewImage);

  /**
   * If an exception occurs during preview acquisition
   * @param exception Generated exception
   */
  void onException(Exception exception);
}
