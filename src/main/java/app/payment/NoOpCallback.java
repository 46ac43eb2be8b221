package app.payment;

/**
 * Dialog callback whose confirm and cancel both do nothing.
 */
class NoOpCallback implements DialogHelper.DialogCallback {

  final PaymentService paymentService;

  NoOpCallback(PaymentService service) {
    this.paymentService = service;
  }

  @Override
  public void onConfirm() {}

  @Override
  public void onCancel() {}
}
