package kis.app;

import app.receipt.Company;

import io.realm.B_2;

public abstract class CategoryQuery {
  public static Company findCategoryById(String catId) {
    // The result is cast to Company, so any other result type throws ClassCastException.
    return (Company) B_2.F0().N0(Company.class).h("catId", catId).k();
  }
}
