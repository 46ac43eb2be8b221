/*
 * Returns the first Company in the default Realm whose catId equals the argument, or null if none
 * matches.
 */
package kis.app;

import app.receipt.Company;

import io.realm.Realm;

public abstract class CategoryQuery {
  public static Company findCategoryById(String catId) {
    return (Company) Realm.getDefaultInstance().where(Company.class).equalTo("catId", catId).findFirst();
  }
}
