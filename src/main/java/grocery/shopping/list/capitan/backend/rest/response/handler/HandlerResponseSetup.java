/*
 * Handles the full setup reply. It merges the returned user, gives category-less default products
 * the fixed other category, writes categories and default products in one transaction, and saves a
 * login event with the merged user's apikey. It returns true only when all of these succeed. An
 * error reply or a failed merge leaves it false, and an exception is also kept through
 * setException. Unlike the default-database handler, it begins its own transaction without
 * checking for an outer one.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;

import grocery.shopping.list.capitan.backend.UserMerger;
import grocery.shopping.list.capitan.backend.database.TableInsertOrReplacer;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.entity.Login;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.entity.Setup;

public class HandlerResponseSetup extends HandlerResponse<Setup> {
    private static final String TAG = HandlerResponseSetup.class.getSimpleName();

    @Override
    public boolean handle(Context context, Response<Setup> response) throws InterruptedException {
        boolean success = false;

        if (response != null && !response.isError()) {
            long start = System.currentTimeMillis();

            UserMerger userMerger = new UserMerger(
                    context,
                    null,
                    response.result.user
            );

            if (userMerger.isMergeSuccess()) {
                // products without a category fall back to a fixed default category
                for (ProductDefault productDefault : response.result.products) {
                    // Done before the updaters are built, so the written rows already carry the
                    // fallback category.
                    if (productDefault.categoryId == null) {
                        productDefault.categoryId = Category.OTHER_CATEGORY_ID;
                    }
                }

                try {
                    // This outer try covers failures while building the updaters, which happen
                    // before any transaction is opened.
                    TableInsertOrReplacer categoriesUpdater = new TableInsertOrReplacer(
                            Category.class,
                            response.result.categories
                    );

                    TableInsertOrReplacer productsUpdater = new TableInsertOrReplacer(
                            ProductDefault.class,
                            response.result.products
                    );

                    try {
                        Log.d(TAG, "Thread (TRANSACTION begin): " + Thread.currentThread().getName() + " UserInitializer");
                        ActiveAndroid.beginTransaction();

                        categoriesUpdater.execute();
                        productsUpdater.execute();

                        // The transaction is marked successful before the login event is saved. If
                        // that later step throws, the table writes still commit at endTransaction
                        // while success stays false.
                        ActiveAndroid.setTransactionSuccessful();

                        User user = userMerger.getMergedUser();

                        new LoginEventBuilder(new Login(null, user.apikey), false)
                                .build()
                                .save();

                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Caught inside, so endTransaction in the finally block still runs before
                        // the outer catch could see anything.
                        setException(e);
                    } finally {
                        // Runs on every exit from the inner try, committing when
                        // setTransactionSuccessful was reached and rolling back otherwise.
                        ActiveAndroid.endTransaction();
                        Log.i(TAG, "Thread (TRANSACTION end): " + Thread.currentThread().getName() + " UserInitializer");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setException(e);
                }
            } else {
                Log.e(TAG, "User merge at login failed");
            }

            // Logged for every non-error reply, including a failed merge, with the time measured
            // from before the merge.
            Log.i(TAG, "Write data in DB from setup in " + (System.currentTimeMillis() - start) + "ms");
        } else {
            Log.e(TAG, "User isn't synced at onBoarding");
        }

        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        //TODO: implement me
    }
}
