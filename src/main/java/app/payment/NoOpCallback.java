/*
 * Dialog callback that ignores both confirm and cancel, holding the card reader service it was
 * built with.
 */
package app.payment;

class NoOpCallback implements DialogHelper.DialogCallback {

  final CardReaderManager paymentService;

  NoOpCallback(CardReaderManager service) {
    this.paymentService = service;
  }

  @Override
  public void onConfirm() {}

  @Override
  public void onCancel() {}
}
