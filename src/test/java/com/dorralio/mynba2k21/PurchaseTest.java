/*
 * Runs the purchase glue against a BillingClient whose catalogue and purchase outcomes the test
 * sets through the static helpers resetStore, addProduct and setNextPurchaseState. startGlue
 * resets the store, starts the game, initialises the glue, registers three SKUs and requests the
 * item list, running the looper after each asynchronous step. buy optionally fixes the next
 * purchase state and starts a transaction. The assertions read the engine deliveries in the order
 * received.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9-11: store catalogue, buying and inventory through the game's purchase glue. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private StaticLibLoader game;
  private CDGooglePurchaseGlue glue;

  @Before
  public void startGlue() {
    BillingClient.resetStore();
    game = Game.start();
    glue = game.mPurchaseGlue;
    glue.initGlue();
    Game.idle();
    BillingClient.addProduct("gems", "Gems", "A bag of gems", "$1.99", 1990000, "USD");
    BillingClient.addProduct("coins", "Coins", "A pile of coins", "$0.99", 990000, "USD");
    // "nope" has no product, so listsTheCatalogue expects descriptions only for gems and coins.
    for (String sku : new String[] {"gems", "coins", "nope"}) {
      glue.addKnownSKU(sku);
    }
    glue.requestItemList();
    Game.idle();
  }

  private void buy(String sku, String transactionID, Integer state) {
    // With null no state is set, and these tests then expect response code 1 with an empty
    // receipt.
    if (state != null) {
      BillingClient.setNextPurchaseState(sku, state);
    }
    glue.startTransaction(sku, transactionID, "player");
    Game.idle();
  }

  @Test
  public void listsTheCatalogue() {
    assertTrue(glue.canMakePurchase());
    glue.iterateItemList();
    assertEquals(Arrays.asList("deliverBoolean(9, true)",
        "deliverPurchaseItemDescription(A bag of gems, GOOGLE_PLAY, $1.99, gems, , Gems, 1990000, USD)",
        "deliverPurchaseItemDescription(A pile of coins, GOOGLE_PLAY, $0.99, coins, , Coins, 990000, USD)",
        "deliverBoolean(10, true)"), Game.received());
  }

  @Test
  public void buysUnpaidPaidAndPending() throws Exception {
    buy("gems", "t1", null);
    buy("gems", "t2", Purchase.PurchaseState.PURCHASED);
    buy("coins", "t3", Purchase.PurchaseState.PENDING);

    String paid = Game.received("deliverObject(34").get(0);
    String receipt = Game.received("deliverPurchaseResponse(0, t2, gems, {").get(0);
    // The receipt is the text from the first '{' up to, but not including, the closing ')'.
    JSONObject json = new JSONObject(receipt.substring(receipt.indexOf('{'), receipt.length() - 1));
    JSONObject data = new JSONObject(paid.substring(paid.indexOf('{'), paid.length() - 1));
    assertEquals(data.getString("purchaseToken"), json.getString("purchaseToken"));
    assertEquals(data.getString("orderId"), json.getString("orderID"));
    assertEquals(data.getLong("purchaseTime"), json.getLong("time"));
    // The receipt JSON carries sku, transactionID, state 1 and the package name, beside the token,
    // order id and time from the purchase data.
    assertEquals("gems t2 1 " + game.getPackageName(), json.getString("sku") + " "
        + json.getString("transactionID") + " " + json.getInt("state") + " " + json.getString("packageName"));
    // Pending purchase t3 gets code 9 and an empty receipt, after t1's code 1 and t2's two
    // deliveries.
    assertEquals(Arrays.asList("deliverPurchaseResponse(1, t1, gems, )", paid, receipt,
        "deliverPurchaseResponse(9, t3, coins, )"), Game.received().subList(1, 5));
  }

  @Test
  public void reportsAndConsumesAnAlreadyOwnedItem() {
    buy("gems", "t1", Purchase.PurchaseState.PURCHASED);
    // Buying an owned SKU again gives one history record on channel 34 and code 7 with an empty
    // transaction id; a third buy gives code 1.
    buy("gems", "t2", null);

    assertEquals(1, Game.received("deliverObject(34, PurchaseHistoryRecord gems ").size());
    assertTrue(Game.received().get(4).startsWith("deliverPurchaseResponse(7, , gems, {\"purchaseToken\""));
    buy("gems", "t3", null);
    assertEquals("deliverPurchaseResponse(1, t3, gems, )", Game.received().get(5));
  }

  @Test
  public void keepsTheInventoryAndEntitlements() {
    buy("gems", "t1", Purchase.PurchaseState.PURCHASED);
    buy("coins", "t2", Purchase.PurchaseState.PURCHASED);
    glue.QueryPurchases();
    assertEquals(2, Game.received("deliverPurchaseResponse(0, t1, gems, {").size());

    // Looked up as "GEMS", so the lookup is expected to ignore case.
    Purchase gems = glue.alreadyOwnSKU("GEMS");
    assertTrue(glue.removePurchaseFromInventory(gems));
    assertNull(glue.alreadyOwnSKU("gems"));
    // The consumption response echoes 42 as transaction id and as its last argument.
    glue.consumePurchase(gems, false, 42);
    glue.acknowledgePurchase(glue.alreadyOwnSKU("coins"), false, 43);
    Game.idle();
    assertEquals("deliverConsumptionResponse(0, 42, gems, " + gems + ", false, 42)",
        Game.received("deliverConsumptionResponse").get(0));

    // Marks where deliveries caused by the following calls begin.
    int before = Game.received().size();
    glue.QueryPurchases();
    glue.requestEntitlements();
    String entitled = Game.received().get(before);
    assertTrue(entitled, entitled.startsWith("deliverObject(72, Purchase {")
        && entitled.contains("\"acknowledged\":true"));
    assertEquals(Arrays.asList("deliverString(13, coins)", "deliverBoolean(14, true)"),
        Game.received().subList(before + 1, before + 3));
  }

  @Test
  public void sendsTheEmptyInventoryOnceThenCancelsAnOpenFlow() {
    glue.QueryPurchases();
    // The empty inventory on channel 4 is sent once across two queries; the query after
    // startTransaction cancels t1 with code 1.
    glue.QueryPurchases();
    glue.startTransaction("gems", "t1", "");
    glue.QueryPurchases();

    assertEquals(Arrays.asList("deliverString(4, )", "deliverPurchaseResponse(1, t1, gems, )"),
        Game.received().subList(1, 3));
  }
}
